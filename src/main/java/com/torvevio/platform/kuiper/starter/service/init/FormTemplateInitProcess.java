/*
 * Seeds form templates at startup from files on the classpath. For each FormTemplateImportEnum
 * constant whose code has no stored template yet, init opens the constant's file under
 * templates/form/ and wraps the stream as a MultipartFile. It uploads that file through the
 * migration import service as FORM_TEMPLATE data and then executes the import in ADD mode. The
 * principal is set once, before the loop, so every upload and execute runs under that account.
 * doProcess always returns true, so whether anything is written is decided per constant inside
 * init.
 */
package com.torvevio.platform.kuiper.starter.service.init;

import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.enums.MigrateDataTypeEnum;
import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.common.util.FileUtils;
import com.torvevio.platform.core.entity.MigrateImportEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.common.enums.FormTemplateImportEnum;
import com.torvevio.platform.core.service.migrate.MigrateImportService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

@Component(value = "FormTemplateInitProcess")
public class FormTemplateInitProcess implements InitProcessService {
	private static final Logger LOGGER = LoggerFactory.getLogger(FormTemplateInitProcess.class);
	/**初始化地址*/
	private static final String INIT_FILE_PATH = "classpath:".concat("templates/form/");

	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private MigrateImportService templateImportService;
	@Autowired
	private TemplateService templateService;

	@Override
	public boolean doProcess() {
		return true;
	}

	@Override
	public void init() {
		// The upload and execute calls below read the account through
		// SecurityUtils.getUserAccount, so the principal must be set before the loop starts.
		SecurityUtils.setPrincipal("admin");
		FormTemplateImportEnum[] values = FormTemplateImportEnum.values();
		if (values == null) {
			return;
		}
		for (FormTemplateImportEnum value : values) {
			init(value);
		}
	}

	private void init(FormTemplateImportEnum formTemplateImportEnum){
		if (formTemplateImportEnum == null){
			return;
		}
		// Any existing template with this code, in any version, makes the constant a no-op, so
		// repeated startups do not import it twice.
		List<TemplateEntity> oldTemplates = templateService.findByCode(formTemplateImportEnum.getCode());
		if(!CollectionUtils.isEmpty(oldTemplates)){
			return;
		}
		// For example, a constant whose file name is F gives the resource path
		// classpath:templates/form/F.
		Resource resource = this.applicationContext.getResource(INIT_FILE_PATH.concat(formTemplateImportEnum.getFileName()));
		// An IOException, such as a missing classpath file, is logged and only this constant is
		// skipped; the loop in init() carries on with the rest.
		try(InputStream inputStream = resource.getInputStream()){
			MultipartFile multipartFile = FileUtils.transferMultipartFile(inputStream, formTemplateImportEnum.getFileName());
			MigrateImportEntity migrateImportEntity = templateImportService.upload(multipartFile, MigrateDataTypeEnum.FORM_TEMPLATE.getType(), SecurityUtils.getUserAccount());
			// A null upload result leaves no import id to execute.
			if (migrateImportEntity == null){
				return;
			}
			templateImportService.execute(migrateImportEntity.getId(), ImportExecuteModeEnum.ADD.getMode(), SecurityUtils.getUserAccount());
		} catch (IOException e){
			LOGGER.error(e.getMessage(),e);
		}
	}
}
