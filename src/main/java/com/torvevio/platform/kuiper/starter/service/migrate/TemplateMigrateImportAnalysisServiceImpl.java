/*
 * Reads a migration package stored by an earlier upload and records what importing it would do,
 * without writing any template. analysis loads the upload record and copies the stored bytes to a
 * temporary zip under fileRoot. It then reads the serial.in entry as an object stream, using the
 * reader from TemplateMigrateImportServiceImpl that limits which classes may be deserialized. Each
 * form and list template becomes an item whose status comes from validTemplateEntity,
 * validLayoutSize or validListEntity. Counts per status and per front-file result go on one
 * analysis entity. The analysis is saved before its items so they can point at it, and the
 * temporary zip is deleted whether or not parsing succeeds.
 */
package com.torvevio.platform.kuiper.starter.service.migrate;

import com.torvevio.platform.core.service.NebulaStaticPersistentService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.kuiper.entity.FrontFileEntity;
import com.torvevio.platform.kuiper.entity.ListTemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateMigrateImportAnalysisEntity;
import com.torvevio.platform.kuiper.entity.TemplateMigrateImportAnalysisItemEntity;
import com.torvevio.platform.kuiper.entity.TemplateMigrateImportEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.repository.table.TableOperateRepositoryCustom;
import com.torvevio.platform.kuiper.starter.repository.template.migrate.TemplateMigrateImportAnalysisRepository;
import com.torvevio.platform.kuiper.starter.service.ListTemplateService;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("TemplateMigrateImportAnalysisServiceImpl")
public class TemplateMigrateImportAnalysisServiceImpl implements TemplateMigrateImportAnalysisService {

	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMigrateImportAnalysisServiceImpl.class);

	/**
	 * Local directory where each analysis writes its temporary zip copy.
	 */
	@Value("${nebula.file.fileRoot}")
	private String fileRoot;
	@Autowired
	private TemplateMigrateImportAnalysisRepository templateMigrateImportAnalysisRepository;
	@Autowired
	private TemplateMigrateImportService templateMigrateImportService;
	@Autowired
	private TemplateService templateService;
	@Autowired
	private VenusFileService nebulaFileService;
	@Autowired
	private TemplateMigrateImportAnalysisItemService templateMigrateImportAnalysisItemService;
	@Autowired
	private NebulaStaticPersistentService nebulaStaticPersistentService;
	@Autowired
	private ListTemplateService listTemplateService;
	@Autowired
	private TableOperateRepositoryCustom tableOperateRepositoryCustom;

	@Override
	public List<TemplateMigrateImportAnalysisEntity> findByImport(String importId) {
		// A blank id returns an empty mutable list without querying the repository.
		if (StringUtils.isBlank(importId)) {
			return Lists.newArrayList();
		}
		return this.templateMigrateImportAnalysisRepository.findByImport(importId);
	}

	@Override
	public TemplateMigrateImportAnalysisEntity findDetailById(String id) {
		// A blank id returns null without querying the repository.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.templateMigrateImportAnalysisRepository.findDetailById(id);
	}

	@Override
	@Transactional
	public TemplateMigrateImportAnalysisEntity analysis(String templateMigrateImportId) {

		Validate.notBlank(templateMigrateImportId, "传入表单上传记录ID不能为空！");

		//获取文件
		TemplateMigrateImportEntity recordEntity = this.templateMigrateImportService.findById(templateMigrateImportId);
		Validate.notNull(recordEntity, "传入表单上传记录不能为空");

		String fileName = recordEntity.getFileName();
		String relativeLocal = recordEntity.getRelativeLocal();

		// Raw package bytes, fetched by the relative location and stored file name that the upload
		// step wrote on the record.
		byte[] fileBytes = this.nebulaFileService.readFileContent(relativeLocal, fileName);

		TemplateMigrateImportAnalysisEntity analysisEntity = new TemplateMigrateImportAnalysisEntity();

		TemplateMigrateImportEntity importEntity = this.templateMigrateImportService.findById(templateMigrateImportId);
		Validate.notNull(importEntity, "分析传入的迁移上传信息为空！");

		analysisEntity.setTemplateMigrateImportEntity(importEntity);

		// zip包中序列化数据所在的条目名
		String zipFileName = "serial.in";
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fileBytes);

		// A random UUID names the temporary copy, so concurrent analyses do not write to the same
		// file.
		String uuid = UUID.randomUUID().toString();
		File dir = new File(this.fileRoot);
		// File.mkdir creates only the last directory level, so the parent of fileRoot must already
		// exist; its result is not checked.
		if (!dir.exists()) {
			dir.mkdir();
		}
		// Example: fileRoot /data/files gives /data/files/<uuid>.zip.
		File localFile = new File(StringUtils.join(new String[] {this.fileRoot, "/", uuid, ".zip"}));
		try {
			if (!localFile.exists()) {
				// createNewFile returns false if the file already appeared, and that case fails
				// validation instead of reusing the file.
				Boolean createFlag = localFile.createNewFile();
				Validate.isTrue(createFlag, "创建文件失败，请检查！");
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		// 将内存中的字节数组写入磁盘
		try (FileOutputStream os = new FileOutputStream(localFile)) {
			int maxLen = 4096;
			byte[] contents = new byte[maxLen];
			int realLen;
			// read returns -1 once the array is exhausted; a 10000-byte package is copied as
			// chunks of 4096, 4096 and 1808.
			while ((realLen = byteArrayInputStream.read(contents, 0, maxLen)) != -1) {
				os.write(contents, 0, realLen);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("解析上传文件模板数据失败，原因：" + e.getMessage());
		}
//        解析zip文件，获取迁移数据
		try (ZipFile zipFile = new ZipFile(localFile)) {
			ZipEntry zipEntry = zipFile.getEntry(zipFileName);
			// A zip without serial.in is rejected before any item is built.
			Validate.notNull(zipEntry, "文件不合规，请检查！");

			InputStream is = zipFile.getInputStream(zipEntry);
			// Classes outside the reader's package prefixes fail with InvalidClassException, an
			// IOException that is rethrown below as IllegalArgumentException.
			ObjectInputStream ois = TemplateMigrateImportServiceImpl.createImportObjectInputStream(is);

			// The entry holds, in order: form count, list count and front-file count as ints; then
			// per form a TemplateEntity, a layout count, an excel count and that many layout and
			// excel objects; then the list templates; then the front-file entities.
			Integer formSize = ois.readInt();
			Validate.isTrue(formSize >= 0, "读取的表单数量异常，请检查！");

			Integer listSize = ois.readInt();
			Validate.isTrue(listSize >= 0, "读取的列表数量异常，请检查！");

			Integer frontFileSize = ois.readInt();
			Validate.isTrue(frontFileSize >= 0, "读取的前端函数数量异常，请检查！");

			List<TemplateMigrateImportAnalysisItemEntity> all = new ArrayList<>();

			List<TemplateMigrateImportAnalysisItemEntity> templates = new ArrayList<>();
//            表单校验
			analysisEntity.setTemplateTotalNum(formSize);
			for (int i = 0; i < formSize && formSize > 0; i++) {
				TemplateMigrateImportAnalysisItemEntity item = new TemplateMigrateImportAnalysisItemEntity();
				// 表单基本信息
				TemplateEntity templateEntity = (TemplateEntity) ois.readObject();
				// Validation runs before the item's code is set, and for static templates it
				// replaces the entity's code with its persistent class name, so the item records
				// that name as its code.
				this.validTemplateEntity(item, templateEntity);
				if (templateEntity != null) {
					item.setCode(templateEntity.getCode());
					item.setCversion(templateEntity.getCversion());
					item.setFormType(1);
					item.setName(templateEntity.getName());
				}
				// 表单布局信息
				Integer layoutSize = ois.readInt();
				Validate.isTrue(layoutSize >= 0, "读取的数量异常，请检查！");
				Integer excelEntitySize = ois.readInt();
				Validate.isTrue(excelEntitySize >= 0, "读取的数量异常，请检查！");
				// Only the layout count is judged; the excel count just decides how many objects
				// to skip.
				this.validLayoutSize(item, layoutSize);

				// Layout and excel objects are read and discarded, only to move the stream past
				// them to the next template.
				for (int layoutInt = 0; layoutSize != null && layoutInt < layoutSize; layoutInt++) {
					ois.readObject();
				}
				for (int excelInt = 0; excelEntitySize != null && excelInt < excelEntitySize; excelInt++) {
					ois.readObject();
				}
				templates.add(item);
			}

			all.addAll(templates);

			Integer templateCreateNum = 0;
			Integer templateUpdateNum = 0;
			Integer templateErrorNum = 0;
			// Status 1 counts as create, 2 as update and 3 as error. getMigrateStatus is unboxed,
			// so every item must carry a non-null status, and any other value is counted nowhere.
			for (TemplateMigrateImportAnalysisItemEntity item : templates) {
				if (item.getMigrateStatus() == 1) {
					templateCreateNum++;
				}
				if (item.getMigrateStatus() == 2) {
					templateUpdateNum++;
				}
				if (item.getMigrateStatus() == 3) {
					templateErrorNum++;
				}
			}
			analysisEntity.setTemplateCreateNum(templateCreateNum);
			analysisEntity.setTemplateUpdateNum(templateUpdateNum);
			analysisEntity.setTemplateErrorNum(templateErrorNum);

//            列表校验
			analysisEntity.setListTotalNum(listSize);
			List<TemplateMigrateImportAnalysisItemEntity> listTemplates = new ArrayList<>();
			for (int i = 0; i < listSize; i++) {
				TemplateMigrateImportAnalysisItemEntity item = new TemplateMigrateImportAnalysisItemEntity();
				ListTemplateEntity listTemplate = (ListTemplateEntity) ois.readObject();
				// validListEntity sets only 2 or 3; a new code or a differing version leaves the
				// status the item was created with.
				this.validListEntity(item, listTemplate);
				if (listTemplate != null) {
					item.setCode(listTemplate.getCode());
					item.setCversion(listTemplate.getCversion());
					item.setFormType(2);
					item.setName(listTemplate.getName());
				}
				listTemplates.add(item);
			}

			all.addAll(listTemplates);
			Integer listCreateNum = 0;
			Integer listUpdateNum = 0;
			Integer listErrorNum = 0;
			for (TemplateMigrateImportAnalysisItemEntity item : listTemplates) {
				if (item.getMigrateStatus() == 1) {
					listCreateNum++;
				}
				if (item.getMigrateStatus() == 2) {
					listUpdateNum++;
				}
				if (item.getMigrateStatus() == 3) {
					listErrorNum++;
				}
			}
			analysisEntity.setListCreateNum(listCreateNum);
			analysisEntity.setListUpdateNum(listUpdateNum);
			analysisEntity.setListErrorNum(listErrorNum);

//            前端函数校验
			Integer frontFileCreateNum = 0;
			Integer frontFileErrorNum = 0;
			// Front files are only checked for presence in the zip. A missing entry is counted as
			// an error instead of aborting, but a null entity fails validation.
			for (int j = 0; j < frontFileSize; j++) {
				FrontFileEntity frontFileEntity = (FrontFileEntity) ois.readObject();
				Validate.notNull(frontFileEntity, "读取前端文件Entity时出错，请检查！");
				// One leading slash or backslash is dropped; example: path /frontFile/js and name
				// app.js give the entry frontFile/js/app.js.
				Boolean startWith = StringUtils.startsWith(frontFileEntity.getFilePath(), "/") || StringUtils.startsWith(frontFileEntity.getFilePath(), "\\");
				String zipFrontFilePath = Boolean.TRUE.equals(startWith) ? frontFileEntity.getFilePath().substring(1) :
						frontFileEntity.getFilePath();
				String frontFileZipPath = StringUtils.join(new String[]{zipFrontFilePath, "/", frontFileEntity.getFileName()});
				ZipEntry frontFileEntry = zipFile.getEntry(frontFileZipPath);
				if (frontFileEntry == null) {
					frontFileErrorNum += 1;
				} else {
					frontFileCreateNum += 1;
				}
			}
			analysisEntity.setFrontFileCreateNum(frontFileCreateNum);
			analysisEntity.setFrontFileErrorNum(frontFileErrorNum);

			// saveAndFlush gives the analysis its id before the items reference it, and the
			// returned managed instance is what the method returns.
			analysisEntity = this.templateMigrateImportAnalysisRepository.saveAndFlush(analysisEntity);
			for (TemplateMigrateImportAnalysisItemEntity item : all) {
				item.setAnalysisEntity(analysisEntity);
			}

			// Items are saved in one call, and the saved instances replace the list, so the set
			// attached below holds persisted items.
			all = this.templateMigrateImportAnalysisItemService.save(all);

			Set<TemplateMigrateImportAnalysisItemEntity> setItems = new HashSet<>(all);
			analysisEntity.setAnalysisItemEntities(setItems);
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("解析上传文件模板数据失败，原因：" + e.getMessage());
		} finally {
			// Runs on success and on failure; a failed delete is only logged and leaves the
			// temporary zip under fileRoot.
			if (!localFile.delete()) {
				LOGGER.warn("删除文件失败：{}{}", localFile.getPath(), localFile.getName());
			}
		}
		return analysisEntity;
	}

	/**
	 * Checks run in order and later results overwrite earlier ones. For example, a template whose
	 * code and version already exist gets 2, but if it is static without a matching model, or
	 * dynamic with an existing table, it ends at 3. Messages are appended with concat, which needs
	 * the item's message to start non-null.
	 */
	public void validTemplateEntity(TemplateMigrateImportAnalysisItemEntity itemEntity, TemplateEntity templateEntity) {

		if (templateEntity == null) {
			itemEntity.setMigrateStatus(3);
			itemEntity.setMessage(itemEntity.getMessage().concat("此模板实体为空。"));
			return;
		}

		// findByCode returns every version of the code, and only the same cversion counts;
		// example: existing 1.0 and 2.0 with incoming 2.0 yields status 2.
		List<TemplateEntity> exist = this.templateService.findByCode(templateEntity.getCode());
		if (!CollectionUtils.isEmpty(exist)) {
			exist = exist.stream().filter(o -> StringUtils.equals(o.getCversion(), templateEntity.getCversion())).collect(Collectors.toList());
		}
		if (!CollectionUtils.isEmpty(exist)) {
			itemEntity.setMigrateStatus(2);
			itemEntity.setMessage(itemEntity.getMessage().concat("此模板编号已存在，将进行覆盖。"));
		}
		if (StringUtils.equals(templateEntity.getType(), "static")) {
			// The passed entity is changed here, and the caller copies this code onto the item
			// afterwards; a blank persistent class name makes the next check throw and abort the
			// whole analysis.
			templateEntity.setCode(templateEntity.getPersistentClassName());
			Validate.notBlank(templateEntity.getCode(), StringUtils.join(new String[]{"迁移时表单模板code不能为空！", "ID:", templateEntity.getId(), ",相关版本：", templateEntity.getCversion()}));

			String persistentClassName = templateEntity.getPersistentClassName();
			if (StringUtils.isBlank(persistentClassName)) {
				itemEntity.setMigrateStatus(3);
				itemEntity.setMessage(itemEntity.getMessage().concat("该静态表单模板在对应静态模型名为空，请检查。"));
			} else {
				// A static template is importable only if this system already has a persistent
				// model with that class name.
				PersistentClass persistentClass = this.nebulaStaticPersistentService.findByPersistentClass(persistentClassName);
				if (null == persistentClass) {
					itemEntity.setMigrateStatus(3);
					itemEntity.setMessage(itemEntity.getMessage().concat("未找到该静态表单模板在本系统内的对应静态模型，请检查。"));
				}
			}
		} else if (StringUtils.equals(templateEntity.getType(), "dynamic")) {
			// A dynamic template's table must not exist yet; this message replaces any earlier
			// text instead of appending to it.
			Boolean tableExist = this.tableOperateRepositoryCustom.existTableName(templateEntity.getTableName());
			if (Boolean.TRUE.equals(tableExist)) {
				itemEntity.setMigrateStatus(3);
				itemEntity.setMessage("该动态表单的数据库名在本环境已存在，将不做迁移。");
			}
		} else {
			// Any type other than static or dynamic, null included, is an error.
			itemEntity.setMigrateStatus(3);
			itemEntity.setMessage(itemEntity.getMessage().concat("该表单模板类型字段为空，请检查！"));
		}
	}

	/**
	 * Outcomes are 3 for a null entity and 2 for an existing code with the same version; otherwise
	 * the item is left unchanged.
	 */
	private void validListEntity(TemplateMigrateImportAnalysisItemEntity itemEntity, ListTemplateEntity listTemplate) {
		if (listTemplate == null) {
			itemEntity.setMigrateStatus(3);
			itemEntity.setMessage(itemEntity.getMessage().concat("此列表模板实体为空。"));
			return;
		}
		Set<ListTemplateEntity> existLists = this.listTemplateService.findByCode(listTemplate.getCode());
		if (CollectionUtils.isEmpty(existLists)) {
			return;
		}
		existLists = existLists.stream().filter(o -> StringUtils.equals(o.getCversion(), listTemplate.getCversion())).collect(Collectors.toSet());
		if (!CollectionUtils.isEmpty(existLists)) {
			itemEntity.setMigrateStatus(2);
			itemEntity.setMessage(itemEntity.getMessage().concat("此列表模板存在相同编号-版本，将更新。"));
		}
	}

	/**
	 * A form must have one to three layouts; example: 0 or 4 sets status 3 with a message, while 2
	 * leaves the status alone.
	 */
	private void validLayoutSize(TemplateMigrateImportAnalysisItemEntity itemEntity, Integer layoutSize) {
		if (null == layoutSize) {
			itemEntity.setMigrateStatus(3);
			itemEntity.setMessage(itemEntity.getMessage().concat("此模板缺少布局信息数量！"));
		} else if (layoutSize < 1 || layoutSize > 3) {
			itemEntity.setMigrateStatus(3);
			itemEntity.setMessage(itemEntity.getMessage().concat("此模板布局信息数量异常（不在1-3之间），请检查！"));
		}
	}
}
