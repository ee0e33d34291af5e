/*
 * Records uploaded migration archives and later runs them through the importer for their data
 * type. upload stores the file through the file service and saves an unexecuted record. execute
 * reads the stored bytes back into a temporary zip and passes a shared MigrateImportModel to one
 * importer service. It then copies the model's counters and log into a detail entity, and marks
 * the record executed with a success or failure status. Queries are scoped to the application name
 * from PlatformContext, so each project sees only its own records.
 */
package com.torvevio.platform.core.service.migrate.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.enums.MigrateDataTypeEnum;
import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.common.util.FileUtils;
import com.torvevio.platform.core.entity.MigrateImportDetailEntity;
import com.torvevio.platform.core.entity.MigrateImportEntity;
import com.torvevio.platform.core.repository.migrate.MigrateImportDetailRepository;
import com.torvevio.platform.core.repository.migrate.MigrateImportRepository;
import com.torvevio.platform.core.service.CodeRuleService;
import com.torvevio.platform.core.service.EnvironmentVariableService;
import com.torvevio.platform.core.service.RemoteServiceAddressService;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.migrate.MigrateImportService;
import com.torvevio.platform.dictionary.common.service.dict.DictService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.service.FrontFileSevice;
import com.torvevio.platform.kuiper.starter.service.ListTemplateService;
import com.torvevio.platform.kuiper.starter.service.PageFlowService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.venus.common.service.image.FileUpdateService;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.springframework.web.multipart.MultipartFile;

@Service("MigrateImportService")
public class MigrateImportServiceImpl implements MigrateImportService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MigrateImportServiceImpl.class);

	/**
	 * Directory where execute writes the temporary zip copy of a stored upload before opening it.
	 */
	@Value("${venus.file.fileRoot}")
	private String fileRoot;

	@Autowired
	private MigrateImportRepository migrateImportRepository;
	@Autowired
	private MigrateImportDetailRepository migrateImportDetailRepository;

	@Autowired
	private UserService userService;
	@Autowired
	private FileUpdateService fileUpdateService;
	@Autowired
	private VenusFileService venusFileService;

	@Autowired
	private DataViewService dataViewService;
	@Autowired
	private RemoteServiceAddressService remoteServiceAddressService;
	@Autowired
	private EnvironmentVariableService environmentVariableService;
	@Autowired
	private CodeRuleService codeRuleService;
	// The dictionary and form engine (kuiper) parts import their own data; a start without them has none.
	@Autowired(required = false)
	private DictService dictService;
	@Autowired(required = false)
	private TemplateService templateService;
	@Autowired(required = false)
	private ListTemplateService listTemplateService;
	@Autowired(required = false)
	private FrontFileSevice frontFileSevice;
	@Autowired(required = false)
	private PageFlowService pageFlowService;

	/**
	 * Supplies the application name that is stamped on every saved record and detail and used to
	 * filter the queries.
	 */
	@Autowired
	private PlatformContext platformContext;

	@Override
	@Transactional
	public MigrateImportEntity upload(MultipartFile file, Integer dataType, String account) {
		Validate.notNull(file, "上传文件不能为空！");
		Validate.notNull(dataType, "数据类型不能为空");
		MigrateDataTypeEnum dataTypeEnum = MigrateDataTypeEnum.valueOfType(dataType);
		Validate.notNull(dataTypeEnum, "不支持的数据类型：%d", dataType);

		MigrateImportEntity migrateImport = new MigrateImportEntity();
		migrateImport.setCreateTime(new Date());
		migrateImport.setExecuted(false);
		migrateImport.setDataType(dataType);
		migrateImport.setCreator(account);
		migrateImport.setOriginalFileName(file.getOriginalFilename());
		// 保存上传文件
		MultipartFile[] files = {file};
		// The single file is wrapped in an array because the upload service takes several; only
		// the first returned entry is used, and its stored name and relative path are what execute
		// later reads back.
		List<OrdinaryFileVo> ordinaryFileList = fileUpdateService.fileUpload("migrate", account, null, files);
		Validate.notEmpty(ordinaryFileList, "保存上传文件失败，请检查！");
		OrdinaryFileVo fileEntity = ordinaryFileList.get(0);
		Validate.notNull(fileEntity, "上次文件保存返回结果不能为空！");
		migrateImport.setFileName(fileEntity.getFileName());
		migrateImport.setRelativeLocal(fileEntity.getRelativeLocal());
		// 保存项目名称
		migrateImport.setProjectName(platformContext.getAppName());
		return this.create(migrateImport);
	}

	@Override
	@Transactional
	public MigrateImportEntity create(MigrateImportEntity migrateImport) {
		Validate.notNull(migrateImport.getCreateTime(), "保存记录时，导入时间不能为空！");
		Validate.notBlank(migrateImport.getRelativeLocal(), "迁入文件在本地路径不能为空！");
		Validate.notBlank(migrateImport.getFileName(), "迁入文件重命名后的文件名字不能为空！");
		Validate.notNull(migrateImport.getCreator(), "迁入文件上传人不能为空！");
		Validate.notNull(migrateImport.getCreateTime(), "迁入文件上传时间不能为空！");
		Validate.notNull(migrateImport.getExecuted(), "迁入文件任务是否被执行不能为空！");
		// 保存项目名称
		migrateImport.setProjectName(platformContext.getAppName());
		// Flushing makes the row and its generated id visible immediately, so the caller can pass
		// that id to execute.
		return migrateImportRepository.saveAndFlush(migrateImport);
	}

	@Override
	public List<MigrateImportEntity> findDetailsByDataType(Integer dataType) {
		if (dataType == null) {
			return Lists.newArrayList();
		}

		List<MigrateImportEntity> imports = null;
		String projectName = platformContext.getAppName();
		// An application with a blank name falls back to the query for records without a project
		// name, so unnamed deployments still see their own rows.
		if (StringUtils.isNotBlank(projectName)) {
			imports = migrateImportRepository.findByDataTypeAndProjectName(dataType, projectName);
		} else {
			imports = migrateImportRepository.findByDataTypeAndBlankProjectName(dataType);
		}
		if (CollectionUtils.isEmpty(imports)) {
			return Lists.newArrayList();
		}

		return this.loadUsers(imports);
	}

	/**
	 * Attaches creator and executor user objects to each record, filling the shared creator and
	 * executor fields in place and returning the same list. The account-keyed map is shared by
	 * both roles, so five records created and executed by the same account cost one user lookup
	 * instead of ten.
	 */
	private List<MigrateImportEntity> loadUsers(List<MigrateImportEntity> imports) {
		Map<String, UserVo> userCache = new HashMap<String, UserVo>();
		for (MigrateImportEntity anImport : imports) {
			String creator = anImport.getCreator();
			UserVo createUser = userCache.get(creator);
			if (createUser == null) {
				createUser = this.userService.findByAccount(creator);
				userCache.put(creator, createUser);
			}
			anImport.setCreateUser(createUser);

			String executor = anImport.getExecutor();
			// Unexecuted records have no executor, so only the creator is resolved for them.
			if (StringUtils.isNotBlank(executor)) {
				UserVo executeUser = userCache.get(executor);
				if (executeUser == null) {
					executeUser = this.userService.findByAccount(executor);
					userCache.put(executor, executeUser);
				}
				anImport.setExecuteUser(executeUser);
			}
		}

		return imports;
	}

	@Override
	public MigrateImportEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		MigrateImportEntity migrateImportEntity = migrateImportRepository.findById(id).orElse(null);
		if (migrateImportEntity == null) {
			return null;
		}
		if (migrateImportEntity.getDetail() == null) {
			return null;
		}
		return migrateImportEntity;
	}

	@Override
	@Transactional
	public MigrateImportEntity execute(String id, Integer mode, String account) {
		Validate.notBlank(id, "导入记录ID不能为空");
		Validate.notNull(this.userService.findByAccount(account), "没有获取到当前登录用户");
		ImportExecuteModeEnum executeMode;
		if (mode == null) {
			// 默认跳过
			executeMode = ImportExecuteModeEnum.SKIP;
		} else {
			executeMode = ImportExecuteModeEnum.valueOfMode(mode);
			Validate.notNull(executeMode, "不支持的执行模式：%s", mode);
		}

		MigrateImportEntity migrateImport = migrateImportRepository.findById(id).orElse(null);
		Validate.notNull(migrateImport, "未找到导入的记录");
		// A record can be executed only once; the flag is set at the end of this method.
		Validate.isTrue(!migrateImport.getExecuted(), "该导入已经执行过了！！");

		MigrateDataTypeEnum dataType = MigrateDataTypeEnum.valueOfType(migrateImport.getDataType());
		Validate.notNull(dataType, "不支持导入的数据类型:%s", migrateImport.getDataType());

		// 获取导入的文件内容
		byte[] bytes = this.venusFileService.readFileContent(migrateImport.getRelativeLocal(),
				migrateImport.getFileName());
		// An existing detail is reused so that its row is updated rather than duplicated.
		MigrateImportDetailEntity importDetail = migrateImport.getDetail();
		if (importDetail == null) {
			importDetail = new MigrateImportDetailEntity();
		}
		Validate.isTrue(bytes != null && bytes.length > 0, "导入的文件内容为空");
		// The bytes are copied to a local file because ZipFile needs a file on disk; the file is
		// removed in the outer finally.
		File tmpFile = FileUtils.writeLocalFile(bytes, fileRoot, "zip");
		// Starts as success and is switched to DISABLE only if the model reports an error.
		int executeResult = NormalStatusEnum.ENABLE.getStatus();

		// try-with-resources closes the zip before the temporary file is deleted in the finally
		// below.
		try (ZipFile zipFile = new ZipFile(tmpFile)) {
			MigrateImportModel importModel = new MigrateImportModel(zipFile, executeMode);
			importModel.appendLine("执行模式：%s", executeMode.getDesc());
			// Catching runtime failures here lets the record still be saved as executed with the
			// error text in its log, instead of the whole call failing.
			try {
				switch (dataType) {
				case DATA_VIEW:
					dataViewService.importData(importModel);
					break;
				case REMOTE_SERVICE:
					remoteServiceAddressService.importData(importModel);
					break;
				case ENVIRONMENT_VARIABLE:
					environmentVariableService.importData(importModel);
					break;
				case CODE_RULE:
					codeRuleService.importData(importModel);
					break;
				// The dictionary and kuiper services are optional; when one is absent the call
				// throws NullPointerException, which the catch below records as an import error.
				case DICT:
					dictService.importData(importModel);
					break;
				case FORM_TEMPLATE:
					templateService.importData(importModel);
					break;
				case LIST_TEMPLATE:
					listTemplateService.importData(importModel);
					break;
				case FRONT_FILE:
					frontFileSevice.importData(importModel);
					break;
				case PAGE_FLOW:
					pageFlowService.importData(importModel);
					break;
				// Reached for any enum value not listed above; it marks the run as failed without
				// throwing.
				default:
					importModel.setError(true);
					importModel.appendLine("导入错误：不支持的数据类型【%s】", dataType.name());
					break;
				}
				importModel.appendLine("导入完成！");
			} catch (RuntimeException e) {
				LOGGER.error(e.getMessage(), e);
				importModel.setError(true);
				importModel.append("导入错误：").appendLine(e.getMessage());
			} finally {
				importDetail.setCreateCount(importModel.getCreateCount());
				importDetail.setIgnoreCount(importModel.getSkipCount());
				importDetail.setTotalCount(importModel.getTotalCount());
				importDetail.setUpdateCount(importModel.getUpdateCount());
				importDetail.setExecuteLog(importModel.getExecuteLog().toString());
				if (importModel.isError()) {
					executeResult = NormalStatusEnum.DISABLE.getStatus();
				}
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(String.format("读取压缩文件出错：%s", e.getMessage()));
		} finally {
			// Deletes the temporary zip whether the import succeeded, failed inside the importer,
			// or failed to open.
			tmpFile.delete();
		}

		importDetail.setProjectName(platformContext.getAppName());
		// The detail is saved first so that it is persisted before the import record links to it.
		this.migrateImportDetailRepository.saveAndFlush(importDetail);

		migrateImport.setDetail(importDetail);
		// Marking the record executed here is what makes the earlier isTrue check reject any later
		// run.
		migrateImport.setExecuted(true);
		migrateImport.setExecutor(account);
		migrateImport.setExecuteTime(new Date());
		migrateImport.setExecuteResult(executeResult);
		this.migrateImportRepository.saveAndFlush(migrateImport);

		return migrateImport;
	}

	@Override
	public List<MigrateImportEntity> findByOriginalFileName(String originalFileName) {
		if (StringUtils.isBlank(originalFileName)) {
			return Lists.newArrayList();
		}
		return this.migrateImportRepository.findByOriginalFileNameAndProjectName(originalFileName, platformContext.getAppName());
	}

}
