/*
 * Builds one in-memory zip archive that packs form templates and front-end files for migration.
 * export checks the requested ids, then writes a Java-serialized stream of counts and entities
 * while handleTemplateFormExport and handleFrontFileExport add each referenced file's bytes to the
 * same zip through writeToZip. The serialized stream is stored last, as a root entry named
 * serial.in. A reader must follow its order: three counts; then for each form the template, its
 * layout count, its excel count, its layouts and its excel items; then the front files.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.FrontFileEntity;
import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateEventEntity;
import com.torvevio.platform.formengine.entity.TemplateItemExcelEntity;
import com.torvevio.platform.formengine.entity.TemplateLayoutEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityEntity;
import com.torvevio.platform.formengine.starter.service.FrontFileSevice;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.formengine.starter.service.TemplateEventService;
import com.torvevio.platform.formengine.starter.service.TemplateItemExcelService;
import com.torvevio.platform.formengine.starter.service.TemplateLayoutService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.TemplateVisibilityService;
import com.torvevio.platform.formengine.starter.service.file.FormEngineFileService;
import com.torvevio.platform.formengine.starter.service.migrate.TemplateMigrateExportService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.internal.impldep.org.testng.internal.annotations.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("TemplateMigrateServiceImpl")
public class TemplateMigrateExportServiceImpl implements TemplateMigrateExportService {

	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMigrateExportServiceImpl.class);

	@Autowired
	private KuiperToolkitService kuiperToolkitService;
	@Autowired
	private TemplateService templateService;
	@Autowired
	private TemplateLayoutService templateLayoutService;
	@Autowired
	private TemplateEventService templateEventService;
	@Autowired
	private TemplateVisibilityService templateVisibilityService;
	@Autowired
	private FormEngineFileService formEngineFileService;
	@Autowired
	private FrontFileSevice frontFileSevice;
	@Autowired
	private TemplateItemExcelService templateItemExcelService;

	/**
	 * Validation failures above the try block escape unchanged. Any exception inside it, including
	 * Validate's NullPointerException for a missing template, is logged and rethrown as
	 * IllegalArgumentException carrying only the message.
	 */
	@Override
	public byte[] export(String[] templateFormIds, String[] listTemplateIds, String[] frontFileIds, Boolean[] exportItems) {
		Validate.isTrue((templateFormIds != null && templateFormIds.length > 0) || (listTemplateIds != null && listTemplateIds.length > 0) || (frontFileIds != null && frontFileIds.length > 0),
				"至少需要导出一个表单模板或者列表模板或者前端头函数信息，请检查");
		int formSize = templateFormIds == null ? 0 : templateFormIds.length;
		int listSize = listTemplateIds == null ? 0 : listTemplateIds.length;
		int frontFileSize = frontFileIds == null ? 0 : frontFileIds.length;
		
		if(formSize > 0){
			Validate.notNull(exportItems, "当进行表单模板的导出时，必须设定每一个表单需要导出的模板布局类型，请检查!!");
			// exportItems holds three flags per form, in the order PC, mobile, printer. For
			// example, two forms need six entries, and the flags of form index 1 are at positions
			// 3, 4 and 5.
			Validate.isTrue(formSize * 3 == exportItems.length, "当进行表单模板的导出时，必须设定每一个表单需要导出的模板布局类型，请检查!!");
		}
		byte[] fullZipBytes = null;
		try (ByteArrayOutputStream fullZipBis = new ByteArrayOutputStream();
				ZipOutputStream zipf = new ZipOutputStream(fullZipBis);) {
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
				try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
					// The counts come first so a reader knows how many entries to expect before
					// reading the objects that follow.
					oos.writeInt(formSize);
					oos.writeInt(listSize);
					oos.writeInt(frontFileSize);
					if (formSize > 0) {
						handleTemplateFormExport(zipf, oos, templateFormIds, exportItems);
					}
					
					if(frontFileSize > 0){
						handleFrontFileExport(zipf, oos, frontFileIds);
					}
					
					String zipFileName = "serial.in";
					// Flushing is required before toByteArray, or bytes still buffered in the
					// object stream would be missing from serial.in.
					oos.flush();
					byte[] bosBytes = bos.toByteArray();
					writeToZip(zipf, "", zipFileName, bosBytes);
					// finish writes the zip's closing directory before the bytes are taken. The
					// streams themselves are only closed after toByteArray, so without it the
					// result would be an incomplete archive.
					zipf.finish();
					fullZipBytes = fullZipBis.toByteArray();
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage());
		}
		return fullZipBytes;
	}

	private void handleTemplateFormExport(ZipOutputStream zipf, ObjectOutputStream oos, String[] templateFormIds, Boolean[] exportItems) throws IOException {
		for(int index = 0; templateFormIds != null && index < templateFormIds.length; index++){
			String templateFormId = templateFormIds[index];
			// These unbox Boolean values, so a null element throws NullPointerException here.
			boolean exportPc = exportItems[index * 3];
			boolean exportMobile = exportItems[index * 3 + 1];
			boolean exportPrinter = exportItems[index * 3 + 2];
			// 开始进行请求导出表单的详细信息的查询
			TemplateEntity currentTemplate = templateService.findDetailsById(templateFormId);
			Validate.notNull(currentTemplate, "未找到指定的表单模板信息[%s]，请检查!!", templateFormId);
			String templateId = currentTemplate.getId();
			
			// 将当前模板的可见性信息写入到模板中
			Set<TemplateVisibilityEntity> visibilites = templateVisibilityService.findDetailsByTemplateId(templateFormId);
			// A null lookup is replaced by an empty set so the copy step and setVisibility always
			// receive a collection.
			if(visibilites == null){
				visibilites = Sets.newHashSet();
			}
			Collection<TemplateVisibilityEntity> cvisibilites = kuiperToolkitService.copyCollectionByWhiteList(visibilites,
					TemplateVisibilityEntity.class, TemplateVisibilityEntity.class, HashSet.class, ArrayList.class, "template", "attributes", "buttons");
			// The whitelisted copies, not the loaded entities, are attached to the template that
			// gets serialized.
			currentTemplate.setVisibility(new HashSet<>(cvisibilites));
			// 将当前模板的事件信息写入到模板中
			Set<TemplateEventEntity> events = templateEventService.findDetailsByTemplateId(templateFormId);
			if(events == null){
				events = Sets.newHashSet();
			}
			Collection<TemplateEventEntity> cevents = kuiperToolkitService.copyCollectionByWhiteList(events,
					TemplateEventEntity.class, TemplateEventEntity.class, HashSet.class, ArrayList.class, "template");
			currentTemplate.setEvent(new HashSet<>(cevents));
			// 获取当前模板的布局信息
			Set<TemplateLayoutEntity> templateLayouts = templateLayoutService.findByTemplateId(templateId);
			Validate.notNull(templateLayouts, "表单模板[%s]未发现任何布局结构信息，无法进行导出，请检查!!", templateId);
			Validate.isTrue(!templateLayouts.isEmpty(), "表单模板[%s]未发现任何布局结构信息，无法进行导出，请检查!!", templateId);
			// Layout types 1, 2 and 3 pair with the PC, mobile and printer flags. For example,
			// with flags true, false, false and layouts of types 1 and 2, the count is 1.
			int exportLayoutSize = 0;
			for(TemplateLayoutEntity currentLayout : templateLayouts){
				if( (currentLayout.getLayoutType() == 1 && exportPc) || (currentLayout.getLayoutType() == 2 && exportMobile) || (currentLayout.getLayoutType() == 3 && exportPrinter)){
					exportLayoutSize=exportLayoutSize+1;
				}
			}
			
			// This fails when no loaded layout matches a selected type, even though layouts of
			// unselected types exist.
			Validate.isTrue(exportLayoutSize > 0, String.format("当前表单模板[%s]至少需要指定一个布局结构类型，请检查!!", currentTemplate.getName()));
			// 将当前表单对象填充到导出
			oos.writeObject(currentTemplate);

			//将数量写入到文件中
			oos.writeInt(exportLayoutSize);
			// 查询当前模板包含的excel项
			List<TemplateItemExcelEntity> itemExcels = templateItemExcelService.findByTemplate(templateId);
			// The excel count is written before the layouts, although the excel objects follow
			// them in the stream. The reader must keep both counts.
			int itemExcelsCount = (itemExcels == null ? 0 : itemExcels.size());
			oos.writeInt(itemExcelsCount);
			
			// This loop skips the layouts whose type was deselected and serializes a copy of each
			// remaining one, immediately followed by its file in the zip.
			for(TemplateLayoutEntity currentLayout : templateLayouts){
				if( 
						((currentLayout.getLayoutType() == 1 && !exportPc)) || 
						(currentLayout.getLayoutType() == 2 && !exportMobile) || 
						(currentLayout.getLayoutType() == 3 && !exportPrinter)){
					continue;
				}
				TemplateLayoutEntity current = kuiperToolkitService.copyObjectByWhiteList(currentLayout, TemplateLayoutEntity.class, HashSet.class, LinkedList.class);
				oos.writeObject(current);
				
				// 将文件的内容写入到zip流中
				String relativePath = current.getRelativePath();
				String fileRename = current.getFileName();
				// The file is read with the same path and name that become the zip entry name, so
				// a stored layout's path points to its entry.
				byte[] templateLayoutContents = formEngineFileService.readFileContent(relativePath, fileRename);
				Validate.notNull(templateLayoutContents, "未获取到模板文件[%s]内容，请检查文件系统！！", fileRename);
				writeToZip(zipf, relativePath, fileRename, templateLayoutContents);
			}
			// A count of 0 was already written for this form, so moving to the next form keeps the
			// stream consistent.
			if(itemExcels == null){
				continue;
			}
			// 将所有excel项及其文件内容写入导出
			for(TemplateItemExcelEntity itemExcel : itemExcels){
				TemplateItemExcelEntity current = kuiperToolkitService.copyObjectByWhiteList(itemExcel, TemplateItemExcelEntity.class, HashSet.class, LinkedList.class);
				oos.writeObject(current);

				// The path and name come from the original entity, while the serialized object is
				// the whitelisted copy.
				String filePath = itemExcel.getFilePath();
				String fileRename = itemExcel.getFileName();
				byte[] itemExcelContents = formEngineFileService.readFileContent(filePath, fileRename);
				Validate.notNull(itemExcelContents, "未获取到excel模板文件[%s]内容，请检查文件系统！！", fileRename);
				writeToZip(zipf, filePath, fileRename, itemExcelContents);
			}
		}
	}
	
	private void handleFrontFileExport(ZipOutputStream zipf, ObjectOutputStream oos, String[] frontFileIds) throws IOException {
		// frontFileIds is non-null here because export only calls this when frontFileSize is
		// greater than 0.
		for(int index = 0; index < frontFileIds.length; index++){
			String frontFileId = frontFileIds[index];
			FrontFileEntity currentFrontFile = frontFileSevice.findById(frontFileId);
			Validate.notNull(currentFrontFile, "并未找到编号[%s]的前端头函数信息，请检查!!", frontFileId);
			// 将文件的内容写入到zip流中
			String relativePath = currentFrontFile.getFilePath();
			String fileRename = currentFrontFile.getFileName();
			// The content is read and checked before the entity is serialized, so a missing file
			// aborts the export before anything is written for this front file.
			byte[] templateLayoutContents = formEngineFileService.readFileContent(relativePath, fileRename);
			Validate.notNull(templateLayoutContents, "未找到指定文件的内容，请检查！！");
			oos.writeObject(currentFrontFile);
			writeToZip(zipf, relativePath, fileRename, templateLayoutContents);
		}
	}

	/**
	 * Builds the entry name from the path and file name and copies the bytes into a new entry.
	 * ZipOutputStream rejects a duplicate entry name, so two records sharing a path and name make
	 * the whole export fail.
	 */
	private void writeToZip(ZipOutputStream zipf, String relativePath, String fileRename, byte[] contents) throws IOException {
		String fullRelativePath = null;
		if(StringUtils.isBlank(relativePath)){
			fullRelativePath = fileRename;
		}else{
			// Only one leading separator is removed. For example, "/forms/a" and "x.html" give
			// "forms/a/x.html", while "//forms" would keep one slash.
			if(relativePath.indexOf("/") == 0 || relativePath.indexOf("\\") == 0){
				relativePath = StringUtils.substring(relativePath, 1);
			}
			fullRelativePath = StringUtils.join(new String[]{relativePath, "/", fileRename});
		}
		try (InputStream layoutcis = new ByteArrayInputStream(contents)) {
			ZipEntry zipEntry = new ZipEntry(fullRelativePath);
			zipf.putNextEntry(zipEntry);
			// The bytes are copied in chunks of up to 9060 bytes. The entry is left open; the next
			// putNextEntry or finish closes it.
			int maxLen = 9060, realLen = 0;
			byte[] fileContents = new byte[maxLen];
			while ((realLen = layoutcis.read(fileContents, 0, maxLen)) != -1) {
				zipf.write(fileContents, 0, realLen);
			}
		}
	}
}
