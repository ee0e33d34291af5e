/*
 * Manages front-end file records: each record's text content lives in the file store behind
 * VenusFileService, while the repository keeps its name, status, classification and the path and
 * name of the stored file. create and update parse an entity from JSON, write the content as a
 * UTF-8 file, then persist the entity; the content readers load bytes from that same path and name
 * pair. Every name lookup is scoped to platformContext.getAppName(), so names are unique per
 * application. Import reads a serialized entity list plus per-item content from a zip and replays
 * each item through create or update according to the execution mode.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.common.util.ZipFileUtils;
import com.torvevio.platform.kuiper.entity.FrontFileEntity;
import com.torvevio.platform.kuiper.starter.repository.FrontFileRepository;
import com.torvevio.platform.kuiper.starter.service.FrontFileSevice;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.transaction.Transactional;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("FrontFileServiceImpl")
public class FrontFileServiceImpl implements FrontFileSevice {

	private static final Logger LOGGER = LoggerFactory.getLogger(FrontFileServiceImpl.class);

	/**
	 * 导入数据文件中允许反序列化的类所在的包
	 */
	private static final String[] IMPORT_ALLOWED_PACKAGES = {"java.lang.", "java.util.", "java.sql.", "java.time.", "java.math.", "com.torvevio.platform."};

	@Autowired
	private VenusFileService venusFileService;
	@Autowired
	private FrontFileRepository frontFileRepository;
	@Autowired
	private PlatformContext platformContext;

	/**
	 * 根据实体json和文件内容，新建前端文件信息
	 *
	 * @param frontFileEntityStr 前端文件实体json
	 * @param fileContent        前端文件内容
	 * @return 前端文件实体
	 */
	@Override
	@Transactional
	public FrontFileEntity create(String frontFileEntityStr, String fileContent) {
		Validate.notBlank(frontFileEntityStr, "前端文件实体json不能为空！");
		Validate.notBlank(fileContent, "前端文件内容不能为空！");
		FrontFileEntity entity;
		try {
			// fastjson failures are rethrown as IllegalArgumentException, so malformed JSON is
			// reported like any other bad argument.
			JSON json = JSON.parseObject(frontFileEntityStr);
			entity = JSON.toJavaObject(json, FrontFileEntity.class);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException(e);
		}

		Validate.notNull(entity, "前端文件json转化实体不能为空！");
		Validate.notBlank(entity.getName(), "前端文件实体名称不能为空！");
		// The duplicate-name check runs before saveFile, so a rejected name leaves no stored file
		// behind.
		FrontFileEntity existNameEntity = frontFileRepository.findByNameAndProjectName(entity.getName(), platformContext.getAppName());
		Validate.isTrue(null == existNameEntity, "存在重复名称，请检查！");

		saveFile(entity, fileContent);

		entity.setCreateTime(new Date());
		// A created file always starts at status 0, the value enable() writes, whatever the JSON
		// carried; the project name is likewise overwritten with the current application.
		entity.setFileStatus(0);
		entity.setProjectName(platformContext.getAppName());
		return frontFileRepository.saveAndFlush(entity);
	}

	private FrontFileEntity saveFile(FrontFileEntity entity, String fileContent) {
		Date nowDate = new Date();
		// The bucket is nextInt(100) % 10, from 0 to 9; for example, 47 gives a path such as
		// /frontFile/<yyyyMMdd>/7.
		String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
		// A fresh UUID name per call keeps files in one bucket apart, and means every save,
		// including one from update, produces a new file rather than overwriting.
		String uuid = UUID.randomUUID().toString();
		String fileRename = uuid + ".txt";

		// 按日期目录加随机子目录存放
		String relativePath = StringUtils.join("/frontFile/", folderName, "/", new Random().nextInt(100) % 10);
		// Content is encoded as UTF-8, matching the UTF-8 decoding in the read methods and in
		// import; changing only one side corrupts non-ASCII text.
		byte[] content = fileContent.getBytes(StandardCharsets.UTF_8);

		// 物理文件保存
		venusFileService.saveFile(relativePath, fileRename, fileRename, content);

		// 实体信息
		entity.setFilePath(relativePath);
		// Only the location is set here; persisting the entity is left to the caller.
		entity.setFileName(fileRename);
		return entity;
	}

	/**
	 * 修改前端文件信息
	 *
	 * @param frontFileEntityStr 前端文件实体json
	 * @param fileContent        前端文件内容
	 * @return 前端文件实体
	 */
	@Override
	@Transactional
	public FrontFileEntity update(String frontFileEntityStr, String fileContent) {
		Validate.notBlank(frontFileEntityStr, "前端文件实体json不能为空！");
		Validate.notBlank(fileContent, "前端文件内容不能为空！");
		FrontFileEntity entity;
		try {
			JSON json = JSON.parseObject(frontFileEntityStr);
			entity = JSON.toJavaObject(json, FrontFileEntity.class);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}

		Validate.notNull(entity, "前端文件json转化实体不能为空！");
		Validate.notBlank(entity.getId(), "更新时，前端文件实体ID不能为空！");

		// Update requires the id of an existing row; the parsed entity is used only as a source of
		// values.
		Optional<FrontFileEntity> op = frontFileRepository.findById(entity.getId());
		FrontFileEntity existEntity = op.orElse(null);
		Validate.notNull(existEntity, "未根据ID找到现有实体，请检查！");

		Validate.notBlank(entity.getName(), "前端文件实体名称不能为空！");
		Validate.notNull(entity.getFileStatus(), "前端文件实体状态不能为空！");

		// New content goes to a new file and the existing row is repointed at it; of the parsed
		// entity only name, classification and description are copied.
		saveFile(existEntity, fileContent);

		existEntity.setName(entity.getName());
		existEntity.setFileClassify(entity.getFileClassify());
		existEntity.setFileDesc(entity.getFileDesc());
		return frontFileRepository.saveAndFlush(existEntity);
	}

	@Transactional
	@Override
	public FrontFileEntity saveEntity(FrontFileEntity frontFileEntity) {
		Validate.notNull(frontFileEntity, "前端文件信息不能为空！");
		// Unlike create, no content is written here: the entity must already carry a stored file's
		// path and name, and a non-blank id is rejected so the save is always an insert.
		Validate.isTrue(StringUtils.isBlank(frontFileEntity.getId()), "前端文件新建时ID必须为空！");
		Validate.notBlank(frontFileEntity.getName(), "前端文件名称不能为空！");
		FrontFileEntity existName = frontFileRepository.findByNameAndProjectName(frontFileEntity.getName(), platformContext.getAppName());
		Validate.isTrue(null == existName, "前端文件名不能重复！");
		Validate.notBlank(frontFileEntity.getFilePath(), "前端文件文件路径不能为空！");
		Validate.notBlank(frontFileEntity.getFileName(), "前端文件文件名不能为空！");
		Validate.notNull(frontFileEntity.getFileStatus(), "前端文件状态不能为空！");
		frontFileEntity.setCreateTime(new Date());
		frontFileEntity.setProjectName(platformContext.getAppName());
		return frontFileRepository.saveAndFlush(frontFileEntity);
	}

	@Transactional
	@Override
	public FrontFileEntity updateEntity(FrontFileEntity frontFileEntity) {
		Validate.notNull(frontFileEntity, "前端文件信息不能为空！");
		Validate.isTrue(StringUtils.isNotBlank(frontFileEntity.getId()), "更新文件新建时ID不能为空！");
		FrontFileEntity existFront = frontFileRepository.findById(frontFileEntity.getId()).orElse(null);
		Validate.notNull(existFront, "前端文件根据ID查询不到信息！");
		Validate.notBlank(frontFileEntity.getName(), "前端文件名称不能为空！");
		// The uniqueness lookup runs only when the name changes, so keeping the current name does
		// not collide with the row itself.
		if (!StringUtils.equals(frontFileEntity.getName(), existFront.getName())) {
			FrontFileEntity existName = frontFileRepository.findByNameAndProjectName(frontFileEntity.getName(), platformContext.getAppName());
			Validate.isTrue(existName == null, "修改后的前端文件名已重复，请修改");
		}

		// Each field below, createTime and fileStatus included, is taken from the argument as
		// given, null values included.
		existFront.setName(frontFileEntity.getName());
		existFront.setFileClassify(frontFileEntity.getFileClassify());
		existFront.setFileDesc(frontFileEntity.getFileDesc());
		existFront.setFilePath(frontFileEntity.getFilePath());
		existFront.setFileName(frontFileEntity.getFileName());
		existFront.setCreateTime(frontFileEntity.getCreateTime());
		existFront.setFileStatus(frontFileEntity.getFileStatus());

		return frontFileRepository.save(existFront);
	}

	/**
	 * 根据ID停用前端文件信息
	 *
	 * @param frontFileId 前端文件实体ID
	 * @return 前端文件实体
	 */
	@Override
	@Transactional
	public FrontFileEntity disable(String frontFileId) {
		Validate.notBlank(frontFileId, "传入前端文件ID不能为空!!");
		Optional<FrontFileEntity> op = frontFileRepository.findById(frontFileId);
		FrontFileEntity entity = op.orElse(null);
		Validate.notNull(entity, "查询前端文件为空，请检查!!");
		// Status 1 marks the file disabled; enable() writes 0 back.
		entity.setFileStatus(1);
		return frontFileRepository.save(entity);
	}

	/**
	 * 根据ID启用前端文件信息
	 *
	 * @param frontFileId 前端文件实体ID
	 * @return 前端文件实体
	 */
	@Override
	@Transactional
	public FrontFileEntity enable(String frontFileId) {
		Validate.notBlank(frontFileId, "传入前端文件ID不能为空！");
		Optional<FrontFileEntity> op = frontFileRepository.findById(frontFileId);
		FrontFileEntity entity = op.orElse(null);
		Validate.notNull(entity, "查询前端文件为空，请检查！");
		entity.setFileStatus(0);
		return frontFileRepository.save(entity);
	}

	/**
	 * 根据名称删除文件
	 *
	 * @param frontFileName 前端文件名称
	 */
	@Override
	@Transactional
	public void deleteByName(String frontFileName) {
		FrontFileEntity frontFileEntity = frontFileRepository.findByNameAndProjectName(frontFileName, platformContext.getAppName());
		// An unknown name is a no-op rather than an error.
		if (null == frontFileEntity) {
			return;
		}

		frontFileRepository.delete(frontFileEntity);
		// Flushing before deleteFile makes a database failure throw while the stored file still
		// exists.
		frontFileRepository.flush();

		venusFileService.deleteFile(frontFileEntity.getFilePath(), frontFileEntity.getFileName(), frontFileEntity.getFileName());
	}

	/**
	 * 根据ID查询文件信息，返回文件内容字符串
	 *
	 * @param frontFileId 前端文件实体ID
	 * @return 文件内容
	 */
	@Override
	public String findContentById(String frontFileId) {
		Validate.notBlank(frontFileId, "传入前端文件ID不能为空！");
		Optional<FrontFileEntity> op = frontFileRepository.findById(frontFileId);
		FrontFileEntity entity = op.orElse(null);
		Validate.notNull(entity, "查询前端文件为空，请检查！");

		byte[] content = venusFileService.readFileContent(entity.getFilePath(), entity.getFileName());
		return new String(content, StandardCharsets.UTF_8);
	}

	/**
	 * 根据名称查询文件，返回文件内容字符串
	 *
	 * @param frontFileName
	 * @return 文件内容
	 */
	@Override
	public String findContentByName(String frontFileName) {
		Validate.notBlank(frontFileName, "传入前端文件名称不能为空！");
		// Returns null when no record matches and an empty string when the store yields no bytes,
		// so callers can tell the two cases apart.
		FrontFileEntity entity = frontFileRepository.findByNameAndProjectName(frontFileName, platformContext.getAppName());
		if (null == entity) {
			return null;
		}

		byte[] content = venusFileService.readFileContent(entity.getFilePath(), entity.getFileName());
		if (null != content) {
			return new String(content, StandardCharsets.UTF_8);
		}

		return "";
	}

	/**
	 * 根据名称查询文件，返回前端文件信息
	 *
	 * @param name
	 * @return 前端信息表
	 */
	@Override
	public FrontFileEntity findByName(String name) {
		if (StringUtils.isBlank(name)) {
			return null;
		}
		return this.frontFileRepository.findByNameAndProjectName(name, platformContext.getAppName());
	}

	/**
	 * 根据ID查询文件，返回前端文件信息
	 *
	 * @param id
	 * @return 前端信息表
	 */
	@Override
	public FrontFileEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.frontFileRepository.findById(id).orElse(null);
	}

	/**
	 * 按分页查询文件信息
	 *
	 * @param pageable 分页数据对象，包括当前页码，及页面数量
	 * @param name
	 * @param fileClassify
	 * @param fileStatus
	 * @return 前端文件实体分页信息
	 */
	@Override
	public Page<FrontFileEntity> queryPage(Pageable pageable, String name, String fileClassify, Integer fileStatus) {
		Validate.notNull(pageable, "分页信息不能为空");

		// Only non-blank filters become map entries, so omitted criteria do not narrow the query;
		// a fileStatus of 0 still filters, because only null is skipped.
		Map<String, Object> conditions = new HashMap<>();
		if (StringUtils.isNotBlank(name)) {
			conditions.put("name", name);
		}
		if (StringUtils.isNotBlank(fileClassify)) {
			conditions.put("fileClassify", fileClassify);
		}
		if (null != fileStatus) {
			conditions.put("fileStatus", fileStatus);
		}
		return frontFileRepository.queryPage(pageable, conditions);
	}

	/**
	 * 根据ID数组，返回前端文件数量
	 *
	 * @param ids 前端文件ID数组
	 * @return 前端文件数量
	 */
	@Override
	public int countByIds(String[] ids) {
		// A null or empty array is answered without a query.
		if (null == ids || ids.length == 0) {
			return 0;
		}
		return this.frontFileRepository.countByIds(ids);
	}

	@Override
	public Set<FrontFileEntity> findByIds(String[] frontFileIds) {
		// Returns a new empty set rather than null, so callers can iterate without a check.
		if (ArrayUtils.isEmpty(frontFileIds)) {
			return Sets.newHashSet();
		}
		return this.frontFileRepository.findByIds(frontFileIds);
	}

	@Override
	public List<FrontFileEntity> findAll() {
		List<FrontFileEntity> frontFileEntities = frontFileRepository.findAll();
		if (!CollectionUtils.isEmpty(frontFileEntities)) {
			// The repository returns rows of every project; the application scope is applied here
			// in memory.
			frontFileEntities = frontFileEntities.stream().filter(frontFileEntity -> StringUtils.equals(frontFileEntity.getProjectName(), platformContext.getAppName())).collect(Collectors.toList());
		}
		return frontFileEntities;
	}

	/**
	 * 导入页面函数
	 *
	 * @param importModel
	 */
	@Override
	@Transactional(Transactional.TxType.REQUIRES_NEW)
	public void importData(MigrateImportModel importModel) {
		Validate.notNull(importModel, "导入信息不能为空");
		ZipFile zipFile = importModel.getZipFile();
		Validate.notNull(zipFile, "导入文件不能为空");
		Validate.notNull(importModel.getExecuteMode(), "执行模式不能为空");

		importModel.appendLine("开始导入数据");
		// The archive must hold an entry named frontFile.in containing a Java-serialized list of
		// entities; without it the import ends with a message and writes nothing.
		ZipEntry frontFile = zipFile.getEntry("frontFile.in");
		if (frontFile == null) {
			importModel.appendLine("导入压缩包中未发现数据文件，请检查");
			return;
		}

		try (InputStream is = zipFile.getInputStream(frontFile);) {
			// Deserialization goes through the class-restricted stream built below.
			ObjectInputStream ois = createImportObjectInputStream(is);
			List<FrontFileEntity> frontFiles = (List<FrontFileEntity>) ois.readObject();

			// 读取文件
			for (FrontFileEntity item : frontFiles) {
				// Each item's content is read from the zip entry addressed by its filePath and
				// fileName and decoded as UTF-8, all before any row is written.
				ZipEntry scriptFile = ZipFileUtils.getZipEntry(zipFile, item.getFilePath(), item.getFileName());
				try (InputStream inputStream = zipFile.getInputStream(scriptFile)) {
					byte[] bytes = IOUtils.toByteArray(inputStream);
					String content = new String(bytes, StandardCharsets.UTF_8);
					item.setContent(content);
				}
			}

			if (CollectionUtils.isEmpty(frontFiles)) {
				importModel.appendLine("导入的数据为空");
			} else {
				importData(frontFiles, importModel);
			}
		} catch (IOException | ClassNotFoundException e) {
			// Read and class failures are recorded in the import log instead of rethrown; they can
			// only arise in the reading phase, which precedes any create or update.
			LOGGER.error(e.getMessage(), e);
			importModel.append("读取业务数据失败：").append(e.getMessage()).append("<br/>");
		}
	}

	private ObjectInputStream createImportObjectInputStream(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// The regex strips array markers, e.g. "[Ljava.lang.String;" becomes
				// "java.lang.String" and "[I" becomes "I".
				String className = desc.getName().replaceAll("^\\[+L?|;$", "");
				// A one-character result is a primitive array's element code and passes; any other
				// class must start with one of IMPORT_ALLOWED_PACKAGES, or InvalidClassException
				// stops reading.
				if (className.length() != 1 && !StringUtils.startsWithAny(className, IMPORT_ALLOWED_PACKAGES)) {
					throw new InvalidClassException(desc.getName(), "不支持导入该类型的数据");
				}
				return super.resolveClass(desc);
			}
		};
	}

	private void importData(List<FrontFileEntity> frontFiles, MigrateImportModel importModel) {
		// The total is set to the full list size before any item is processed, whether items are
		// later skipped, created or updated.
		importModel.setTotalCount(frontFiles.size());

		for (int i = 0; i < frontFiles.size(); i++) {
			FrontFileEntity frontFile = frontFiles.get(i);
			importModel.appendLine(StringUtils.join("--------[", (i + 1), "]----------"));
			importData(frontFile, importModel);
		}
	}

	private void importData(FrontFileEntity frontFile, MigrateImportModel importModel) {
		importModel.appendLine(String.format("开始导入数据：文件名称=%s", frontFile.getName()));

		ImportExecuteModeEnum executeMode = importModel.getExecuteMode();
		FrontFileEntity dbFrontFile = frontFileRepository.findByNameAndProjectName(frontFile.getName(), platformContext.getAppName());
		// The archived id is cleared so it is never reused; UPDATE takes the database row's id
		// instead.
		frontFile.setId(null);
		// Matching is by name within the current application, not by id.
		if ((dbFrontFile != null) && (ImportExecuteModeEnum.SKIP == executeMode)) {
			importModel.appendLine("页面函数已存在，执行跳过");
			importModel.addSkipCount();
			return;
		}

		if ((dbFrontFile != null) && (ImportExecuteModeEnum.UPDATE == executeMode)) {
			importModel.appendLine("编码规则已存在，进行更新覆盖");
			handleUpdateData(frontFile, dbFrontFile, importModel);
			return;
		}

		// With an existing name and a mode other than SKIP or UPDATE, nothing is written and no
		// counter changes.
		if (dbFrontFile == null) {
			handleCreateData(frontFile, importModel);
		}
	}

	private void handleCreateData(FrontFileEntity frontFile, MigrateImportModel importModel) {
		importModel.appendLine("导入页面函数");
		importModel.appendLine("开始新增页面函数");
		// The entity is passed through JSON so create applies its full validation, file write and
		// status reset; this internal call runs inside the current import transaction.
		String frontFileEntityStr = JSON.toJSONString(frontFile);
		create(frontFileEntityStr, frontFile.getContent());
		importModel.addCreateCount();
	}

	private void handleUpdateData(FrontFileEntity frontFile, FrontFileEntity dbFrontFile, MigrateImportModel importModel) {
		// Reusing the database id makes update overwrite that row and give it a newly stored file.
		frontFile.setId(dbFrontFile.getId());
		String frontFileEntityStr = JSON.toJSONString(frontFile);
		update(frontFileEntityStr, frontFile.getContent());
		importModel.appendLine("更新成功");
		importModel.addUpdateCount();
	}

	@Override
	public List<FrontFileEntity> findAllByConditions(String name, String fileClassify, Integer fileStatus) {
		// Filters follow the same rules as queryPage: blank strings and a null status add no
		// condition.
		Map<String, Object> conditions = new HashMap<>();
		if (StringUtils.isNotBlank(name)) {
			conditions.put("name", name);
		}
		if (StringUtils.isNotBlank(fileClassify)) {
			conditions.put("fileClassify", fileClassify);
		}
		if (null != fileStatus) {
			conditions.put("fileStatus", fileStatus);
		}
		return frontFileRepository.findAllByConditions(conditions);
	}

	@Override
	public FrontFileEntity findByFilePathAndFileName(String filePath, String fileName) {
		// If either argument is blank, the method returns null without a query.
		if (StringUtils.isAnyBlank(filePath, fileName)) {
			return null;
		}
		return this.frontFileRepository.findByFilePathAndFileName(filePath, fileName);
	}

}
