/*
 * Seeds list templates and, optionally, their Excel import templates at startup. For each
 * ListTemplateImportEnum constant whose code has no list template yet, it uploads the file under
 * templates/list/ as LIST_TEMPLATE data and executes the import in ADD mode. It then re-reads the
 * template by code to get its code and cversion. If the constant names an Excel file, the Excel
 * bytes go to fromDetailsImportService. The template's stored layout is then deserialized and
 * converted to JSON, the import button's download URL is patched in, and the result is serialized
 * again and saved over the same file.
 */
package com.torvevio.platform.kuiper.starter.service.init;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.enums.MigrateDataTypeEnum;
import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.common.util.FileUtils;
import com.torvevio.platform.kuiper.entity.FromDetailsImportEntity;
import com.torvevio.platform.kuiper.entity.ListTemplateEntity;
import com.torvevio.platform.core.entity.MigrateImportEntity;
import com.torvevio.platform.kuiper.starter.common.enums.ListTemplateImportEnum;
import com.torvevio.platform.kuiper.starter.service.FromDetailsImportService;
import com.torvevio.platform.kuiper.starter.service.ListTemplateService;
import com.torvevio.platform.core.service.migrate.MigrateImportService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class ListTemplateInitProcess implements InitProcessService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ListTemplateInitProcess.class);
	/**初始化地址*/
	private static final String INIT_FILE_PATH = "classpath:".concat("templates/list/");
	/**
	 * Excel files live in a folder separate from the list template files, and each constant names
	 * both of them.
	 */
	private static final String INIT_EXCEL_PATH = "classpath:".concat("templates/excel/");

	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private ListTemplateService listTemplateService;
	@Autowired
	private FromDetailsImportService fromDetailsImportService;
	@Autowired
	private MigrateImportService listImportService;
	@Autowired
	private VenusFileService fileService;

	@Override
	public boolean doProcess() {
		return true;
	}

	@Override
	public void init() {
		// Both migration calls and the Excel import run under this principal, so it must be set
		// before the loop.
		SecurityUtils.setPrincipal("admin");
		ListTemplateImportEnum[] enums = ListTemplateImportEnum.values();
		if (enums == null) {
			return;
		}
		for (ListTemplateImportEnum en : enums) {
			init(en);
		}
	}

	private void init(ListTemplateImportEnum listTemplateImportEnum) {
		if (listTemplateImportEnum == null) {
			return;
		}
		// An existing list template with this code skips both the template import and the Excel
		// step.
		Set<ListTemplateEntity> oldList = listTemplateService.findByCode(listTemplateImportEnum.getCode());
		if (!CollectionUtils.isEmpty(oldList)) {
			return;
		}
		// Resolving a Resource does not open it, so a constant with a blank Excel name is harmless
		// here; the blank-name check below returns before the stream is opened.
		Resource excel = this.applicationContext.getResource(INIT_EXCEL_PATH.concat(listTemplateImportEnum.getExcelName()));
		Resource template = this.applicationContext.getResource(INIT_FILE_PATH.concat(listTemplateImportEnum.getFileName()));
		if (template == null) {
			return;
		}
		// These stay null when the template import fails or finds nothing. The check inside the
		// Excel block then stops that step.
		String templateCode = null;
		String templateVersion = null;
		ListTemplateEntity listTemplateEntity = null;
		try (InputStream inTemplate = template.getInputStream()) {
			if (inTemplate == null) {
				return;
			}
			MultipartFile multipartFile = FileUtils.transferMultipartFile(inTemplate, listTemplateImportEnum.getFileName());
			MigrateImportEntity migrateImportEntity = listImportService.upload(multipartFile, MigrateDataTypeEnum.LIST_TEMPLATE.getType(), SecurityUtils.getUserAccount());
			if (migrateImportEntity == null) {
				return;
			}
			listImportService.execute(migrateImportEntity.getId(), ImportExecuteModeEnum.ADD.getMode(), SecurityUtils.getUserAccount());
			// The import does not return the created entity, so the template is looked up again by
			// code, and the first element the set's iterator yields supplies the code and version.
			Set<ListTemplateEntity> nList = listTemplateService.findByCode(listTemplateImportEnum.getCode());
			if(CollectionUtils.isEmpty(nList)){
				return;
			}
			listTemplateEntity = nList.iterator().next();
			templateCode = listTemplateEntity.getCode();
			templateVersion = listTemplateEntity.getCversion();
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
		// Constants without an Excel name stop here, after their list template has already been
		// imported.
		if (StringUtils.isBlank(listTemplateImportEnum.getExcelName())) {
			return;
		}
		try (InputStream inExcel = excel.getInputStream()) {
			// Without a code and version from the import step there is no template to attach the
			// Excel file to.
			if (StringUtils.isBlank(templateCode) || StringUtils.isBlank(templateVersion)) {
				return;
			}
			FromDetailsImportEntity fromDetailsImportEntity = this.fromDetailsImportService.importTemplate(FileUtils.readBytes(inExcel, 10 * 1024),
					templateCode, templateVersion, listTemplateImportEnum.getImportBtnCode(), listTemplateImportEnum.getExcelViewName());
			if (fromDetailsImportEntity == null) {
				return;
			}
			// The layout file is read from the location recorded on the imported template entity.
			String relativePath = listTemplateEntity.getRelativePath();
			String fileName = listTemplateEntity.getFileName();
			byte[] bytes = fileService.readFileContent(relativePath, fileName);
			// If the bytes cannot be deserialized, the layout is left unchanged and nothing is
			// saved.
			JSONObject jsonObject = readBytesToJson(bytes);
			if (jsonObject == null) {
				return;
			}
			// Changes jsonObject in place, so the serialization on the next line already includes
			// the new URL.
			handleImportExcel(jsonObject, fromDetailsImportEntity);
			// The saved bytes are a Java-serialized JSONObject, whatever the concrete type of the
			// object that was read.
			byte[] nBytes = writeObjectToBytes(jsonObject);
			fileService.saveFile(relativePath,listTemplateEntity.getFileName(),
					listTemplateEntity.getFileName(),nBytes);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Finds the entry in content.btnOperates whose code equals the imported button code. Within
	 * that entry's events it takes the first event whose comment is 导入 and sets
	 * content.importTemplate.url on it. For example, relative path a/b and file name t.xlsx give
	 * /kuiper/fromDetailsImports/downloadTemplate?relativeLocal=a/b&fileName=t.xlsx, and the
	 * values are not URL-encoded.
	 */
	private void handleImportExcel(JSONObject jsonObject, FromDetailsImportEntity fromDetailsImportEntity) {
		if(jsonObject == null || fromDetailsImportEntity == null || StringUtils.isBlank(fromDetailsImportEntity.getRelativePath())
				|| StringUtils.isBlank(fromDetailsImportEntity.getFileName())){
			return;
		}
		System.out.println(jsonObject);
		JSONObject content = jsonObject.getJSONObject("content");
		JSONArray btnOperates = content.getJSONArray("btnOperates");
		JSONObject btnOperate = null;
		for (Object btnOperateObj : btnOperates){
			JSONObject tmp = (JSONObject) btnOperateObj;
			if(StringUtils.equals(tmp.getString("code"),fromDetailsImportEntity.getButtonCode())){
				btnOperate = tmp;
				break;
			}
		}
		// Validate throws runtime exceptions, which the IOException handlers in the caller do not
		// catch. A missing button or import event therefore ends the whole init() loop, not just
		// this constant.
		Validate.notNull(btnOperate,"没有获取到导入按钮");
		JSONArray events = btnOperate.getJSONArray("events");
		List<Object> comment = events.stream().filter(e -> {
			JSONObject tmp = (JSONObject) e;
			return "导入".equals(tmp.get("comment"));
		}).collect(Collectors.toList());
		Validate.notEmpty(comment);
		JSONObject commentJson = (JSONObject) comment.get(0);
		JSONObject importTemplate = commentJson.getJSONObject("content").getJSONObject("importTemplate");
		importTemplate.put("url","/kuiper/fromDetailsImports/downloadTemplate?relativeLocal="
				.concat(fromDetailsImportEntity.getRelativePath())
				.concat("&fileName=")
				.concat(fromDetailsImportEntity.getFileName()));
	}

	/**
	 * Uses standard Java serialization. On an IOException it returns an empty array, and the
	 * caller would then save that empty array.
	 */
	private byte[] writeObjectToBytes(Object entity) {
		byte[] data = new byte[0];
		try (ByteArrayOutputStream out = new ByteArrayOutputStream();
			 ObjectOutputStream sOut = new ObjectOutputStream(out);) {
			sOut.writeObject(entity);
			// Flushing pushes buffered block data into the byte stream before toByteArray reads
			// it.
			sOut.flush();
			data = out.toByteArray();

		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return data;
	}
	
	/**
	 * Returns null on any failure during deserialization, including an unknown class or null
	 * input, because every exception is caught.
	 */
	private JSONObject readBytesToJson( byte[] data) {
		Object layoutObject;
		try (ByteArrayInputStream in = new ByteArrayInputStream(data);
			 ObjectInputStream sIn = new ObjectInputStream(in);) {
			layoutObject = sIn.readObject();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
		if(layoutObject == null) {
			return null;
		}
		// Going through JSON text turns whatever type was deserialized, whether a map or a bean,
		// into a JSONObject that can be edited.
		return JSON.parseObject(JSON.toJSONString(layoutObject));
	}
}
