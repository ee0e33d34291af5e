/*
 * Imports business data from a spreadsheet into form instances, and stores, per list template and
 * button, the spreadsheet used as the import template. For a data import, the caller's account and
 * a form template are resolved first, then a Spring bean is looked up by class name, and the
 * parsed workbook is passed to that bean's validate step. One form instance is created for each
 * returned entity before the bean's execute step receives them all. The template upload checks
 * that the bytes parse as a workbook and that the extension is xls or xlsx, saves the bytes
 * through the file service, and upserts one record keyed by list template code, version and button
 * code. A static set of process class names is also kept, filled and read through a separate pair
 * of methods.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.FormInstanceUuidEntity;
import com.torvevio.platform.kuiper.entity.FromDetailsImportEntity;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.service.InstanceService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.repository.FromDetailsImportRepository;
import com.torvevio.platform.kuiper.starter.service.FromDetailsImportService;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FromDetailsImportProcess;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 表单信息的批量导入功能实现类
 */
@Component("FromDetailsImportServiceImpl")
public class FormDetailsImportServiceImpl implements FromDetailsImportService {

	private static final Logger LOGGER = LoggerFactory.getLogger(FormDetailsImportServiceImpl.class);

	@Autowired
	private TemplateService templateService;

	@Autowired
	private InstanceService instanceService;

	@Autowired
	private UserService userService;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private VenusFileService venusFileService;

	@Autowired
	private FromDetailsImportRepository fromDetailsImportRepository;

	@Autowired
	private PlatformContext platformContext;

	/**
	 * Static, so one set is shared by every instance of this class; a repeated name is stored
	 * once.
	 */
	private static Set<String> processClassNamesMapping = new HashSet<>();

	@Override
	@Transactional
	public void imports(byte[] fileBytes, Map<String, Object> params, Principal principal, String templateCode, String templateVersion,
			String processClassName) {
		// Only null is rejected here; an empty array passes and fails later when the workbook is
		// read.
		Validate.notNull(fileBytes, "本次导出操作所基于的xls/xlsx文件内容不能为null");

		// A null params map becomes an empty map, so the process bean's validate and execute steps
		// never receive null.
		Map<String, Object> currentParams = params;
		if (currentParams == null) {
			currentParams = new HashMap<>();
		}

		// 取处理人信息
		Validate.notNull(principal, "当前操作者信息必须传入");
		String account = principal.getName();
		UserVo currentUser = userService.findByAccount(account);
		Validate.notNull(currentUser, "错误的操作者信息，请检查!!");

		// 取表单模板信息
		TemplateEntity currentTemplate = null;
		// A blank version selects the template flagged as default among those with this code;
		// otherwise the exact code and version pair must exist.
		if (StringUtils.isBlank(templateVersion)) {
			List<TemplateEntity> templetes = templateService.findByCode(templateCode);
			Validate.notNull(templetes, "未找到指定的表单模板信息[%s]，请检查!!", templateCode);

			// An empty list passes the null check above but yields no match here, so the next
			// check rejects it.
			Optional<TemplateEntity> templateOp = templetes.stream().filter(item -> item.getDefaultVersion()).findFirst();
			currentTemplate = templateOp.orElse(null);
			Validate.notNull(currentTemplate, "未找到指定的表单模板的默认版本信息[%s]，请检查!!", templateCode);
		} else {
			currentTemplate = templateService.findByCodeAndCversion(templateCode, templateVersion);
			Validate.notNull(currentTemplate, "未找到指定的表单模板信息[%s : %s]，请检查!!", templateCode, templateVersion);
		}

		// 取到processClassName对应的FromDetailsImportProcess接口实现类
		Validate.notBlank(processClassName, "指定的process Class name必须传入，请检查!!");
		Class<?> processClass = null;
		try {
			// The class is loaded through the context's class loader, and the interface is checked
			// before the bean lookup below.
			processClass = this.applicationContext.getClassLoader().loadClass(processClassName);
		} catch (ClassNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(String.format("在当前进程的spring ioc容器中，未发现指定的process Class[%s]，请检查!!", processClassName));
		}
		Validate.isTrue(FromDetailsImportProcess.class.isAssignableFrom(processClass),
				"当前给定的processClassName并没有正确实现FromDetailsImportProcess接口，请检查!!");

		// Looking a bean up by type, Spring fails when there is no bean of that class or more than
		// one.
		@SuppressWarnings("unchecked")
		FromDetailsImportProcess<FormInstanceUuidEntity> process = (FromDetailsImportProcess<FormInstanceUuidEntity>) this.applicationContext
				.getBean(processClass);

		// 使用apache poi进行excel文件的解析
		Set<FormInstanceUuidEntity> instanceUuidEntities = null;
		// Both the stream and the workbook are closed before the result is checked, so the process
		// bean must pull everything it needs out of the workbook inside validate.
		try (InputStream is = new ByteArrayInputStream(fileBytes); XSSFWorkbook workbook = new XSSFWorkbook(is)) {
			instanceUuidEntities = process.validate(workbook, currentParams, templateCode, templateVersion);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException("目前业务数据的批量导入和表单生成功能，只支持基于xls,xlsx文件的导入，请检查文件内容和文件格式!!");
		}
		// A null or empty result from validate stops the import before any form instance is
		// created.
		Validate.isTrue(!CollectionUtils.isEmpty(instanceUuidEntities),
				"本次导入操作，未发现任何需要导入的业务数据，请检查业务数据导入前的校验逻辑!!");

		// 生成对应的Instance实体
		for (FormInstanceUuidEntity instanceEntity : instanceUuidEntities) {
			// One form instance is created per parsed entity, before execute, so every entity
			// carries its formInstanceId when the process runs. The instance follows the template
			// version found above (the default one when no version is given).
			InstanceEntity instance = this.instanceService.createByTemplateCode(templateCode, currentTemplate.getCversion(), null, account);
			instanceEntity.setFormInstanceId(instance.getId());
		}

		// Because the method runs in a transaction, a runtime exception from execute also rolls
		// back the instances created above.
		process.execute(instanceUuidEntities, currentParams);
	}

	@Override
	public Set<String> findProcessClassNames() {
		// The shared set itself is returned, not a copy, so callers see later additions.
		return FormDetailsImportServiceImpl.processClassNamesMapping;
	}

	@Override
	public void putProcessClassNames(String processClassNames) {
		// The whole string is added as one element; blank input is ignored.
		if (StringUtils.isBlank(processClassNames)) {
			return;
		}
		FormDetailsImportServiceImpl.processClassNamesMapping.add(processClassNames);
	}

	@Override
	@Transactional
	public FromDetailsImportEntity importTemplate(byte[] fileBytes, String listTemplateCode, String listTemplateVersion,
			String buttonCode, String originalFilename) {
		Validate.notNull(fileBytes, "模板文件内容必须传入");

		// 仅校验文件内容能否被解析为excel工作簿
		try (InputStream is = new ByteArrayInputStream(fileBytes)) {
			// The empty block only makes WorkbookFactory parse the bytes and then closes the
			// workbook; an IOException while reading becomes an IllegalArgumentException.
			try (Workbook workbook = WorkbookFactory.create(is)) {
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException("业务数据的导入模板文件，只支持基于xls,xlsx文件，请检查文件内容和文件格式!!");
		}

		Validate.notBlank(listTemplateCode, "数据导入模板上传时，列表模板编码信息必须传入!!");
		Validate.notBlank(listTemplateVersion, "数据导入模板上传时，列表模板版本信息必须传入!!");
		Validate.notBlank(buttonCode, "数据导入模板上传时，功能按钮编码信息必须传入!!");
		Validate.notBlank(originalFilename, "数据导入模板上传时，原始文件名必须传入!!");

		// For "orders.XLSX" the suffix is "XLSX", lowered to "xlsx", which passes; "orders" has no
		// dot, gives an empty suffix and is rejected.
		String filenameSuffix = StringUtils.substringAfterLast(originalFilename, ".");
		Validate.notBlank(filenameSuffix, "未发现上传的模板文件名的后缀信息，请检查!!");
		filenameSuffix = StringUtils.lowerCase(filenameSuffix);
		Validate.isTrue("xls".equals(filenameSuffix) || "xlsx".equals(filenameSuffix), "目前模板文件的扩展名仅支持xls和xlsx两类，请检查!!");

		// One record exists per code, version and button; an existing record is reused, so a new
		// upload overwrites its file fields.
		FromDetailsImportEntity currentFromDetailsImport = this.fromDetailsImportRepository
				.findByCodeAndVersionAndButtonCode(listTemplateCode, listTemplateVersion, buttonCode);
		if (currentFromDetailsImport == null) {
			currentFromDetailsImport = new FromDetailsImportEntity();
			currentFromDetailsImport.setButtonCode(buttonCode);
			currentFromDetailsImport.setListTempleteCode(listTemplateCode);
			currentFromDetailsImport.setListTempleteVersion(listTemplateVersion);
		}
		
		// 使用VenusFileService，把当前Excel的二进制内容保存在VFS中
		// 准备相应的路径、数据结构
		Date nowDate = new Date();
		String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
		String uuid = UUID.randomUUID().toString();
		String systemName = "fromDetailsImport";
		
		String fileRename = uuid + "." + filenameSuffix;
		// join concatenates its arguments with no separator. If nextInt returns 47, then 47 % 10 =
		// 7 and the path is "/fromDetailsImport/" + the yyyyMMdd folder + "/7". The last segment
		// is always 0 to 9.
		String relativePath = StringUtils.join("/", systemName, "/", folderName, "/", new Random().nextInt(100) % 10);

		// The stored name is the random UUID plus the lowered suffix, so files with the same
		// original name do not clash.
		venusFileService.saveFile(relativePath, originalFilename, fileRename, fileBytes);

		currentFromDetailsImport.setFileName(fileRename);
		currentFromDetailsImport.setRelativePath(relativePath);
		currentFromDetailsImport.setOriginalFilename(originalFilename);
		// The current application name is stored with the record.
		currentFromDetailsImport.setProjectName(platformContext.getAppName());

		this.fromDetailsImportRepository.save(currentFromDetailsImport);

		return currentFromDetailsImport;
	}

	@Override
	public FromDetailsImportEntity findByFileNameAndRelativeLocal(String fileName, String relativeLocal) {
		// Blank arguments return null without querying the repository.
		if (StringUtils.isBlank(fileName) || StringUtils.isBlank(relativeLocal)) {
			return null;
		}
		FromDetailsImportEntity fromDetailsImport = this.fromDetailsImportRepository.findByFileNameAndRelativePath(fileName,
				relativeLocal);
		if (fromDetailsImport == null) {
			return null;
		}
		return fromDetailsImport;
	}

	@Override
	public FromDetailsImportEntity findByCodeAndVersionAndButtonCode(String listTemplateCode, String listTemplateVersion,
			String buttonCode) {
		// Unlike the lookup above, arguments are passed straight to the repository without a blank
		// check.
		return this.fromDetailsImportRepository.findByCodeAndVersionAndButtonCode(listTemplateCode, listTemplateVersion,
				buttonCode);
	}

}
