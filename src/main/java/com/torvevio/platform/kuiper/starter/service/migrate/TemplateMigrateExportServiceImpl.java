/*
 * Builds an in-memory zip archive that packages selected form templates, list templates and
 * front-end header function files so they can be migrated. export first checks the id arrays
 * against the database. Each handler then does two things: it adds the referenced stored files to
 * the zip under their storage paths, and it writes the matching entities into a second, in-memory
 * object stream. That stream's bytes are added last as the "serial.in" entry. Its write order is a
 * layout that a reader must follow: three counts, then forms with their layouts and excel items,
 * then list templates, then front files.
 */
package com.torvevio.platform.kuiper.starter.service.migrate;

import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.kuiper.entity.FrontFileEntity;
import com.torvevio.platform.kuiper.entity.ListTemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateEventEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemExcelEntity;
import com.torvevio.platform.kuiper.entity.TemplateLayoutEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.service.FrontFileSevice;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;
import com.torvevio.platform.kuiper.starter.service.ListTemplateService;
import com.torvevio.platform.kuiper.starter.service.TemplateEventService;
import com.torvevio.platform.kuiper.starter.service.TemplateItemExcelService;
import com.torvevio.platform.kuiper.starter.service.TemplateLayoutService;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityService;
import com.google.common.collect.Sets;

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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("TemplateMigrateExportServiceImpl")
public class TemplateMigrateExportServiceImpl implements TemplateMigrateExportService {

	private final static Logger LOGGER = LoggerFactory.getLogger(TemplateMigrateExportServiceImpl.class);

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
	/**
	 * Reads stored file bytes by relative path and file name; each handler calls it for every file
	 * it adds to the zip.
	 */
	@Autowired
	private VenusFileService nebulaFileService;
	@Autowired
	private FrontFileSevice frontFileSevice;
	@Autowired
	private TemplateItemExcelService templateItemExcelService;
	@Autowired
	private ListTemplateService listTemplateService;

	/**
	 * exportItems holds three flags per form id, in the order PC, mobile, printer; with two form
	 * ids it must have 6 entries, and the second form's flags sit at indices 3, 4 and 5.
	 */
	@Override
	public byte[] export(String[] templateFormIds, String[] listTemplateIds, String[] frontFileIds, Boolean[] exportItems) {
		// 检查条件
		Validate.isTrue((templateFormIds != null && templateFormIds.length > 0)
				|| (listTemplateIds != null && listTemplateIds.length > 0)
				|| (frontFileIds != null && frontFileIds.length > 0)
				, "至少需要导出一个表单模板或者列表模板或者前端头函数信息，请检查");

		// A null array counts as zero, so any one of the three kinds may be omitted as long as at
		// least one is present.
		final int formSize = (templateFormIds == null ? 0 : templateFormIds.length);
		final int listSize = (listTemplateIds == null ? 0 : listTemplateIds.length);
		final int frontFileSize = (frontFileIds == null ? 0 : frontFileIds.length);
		if (formSize > 0) {
			Validate.notNull(exportItems, "当进行表单模板的导出时，必须设定每一个表单需要导出的模板布局类型，请检查!!");
			// This length check keeps every index*3+2 lookup in handleTemplateFormExport inside
			// the array.
			Validate.isTrue(formSize * 3 == exportItems.length, "当进行表单模板的导出时，必须设定每一个表单需要导出的模板布局类型，请检查!!");
			// The database count must equal the array length, so any id not found in storage fails
			// the whole export before anything is written.
			Validate.isTrue(templateService.countByIds(templateFormIds) == formSize, "指定导出的表单模板信息与数据库存储的信息不符，请检查");
		}

		if (listSize > 0) {
			Validate.isTrue(listTemplateService.countByIds(listTemplateIds) == listSize, "指定导出的列表模板信息与数据库存储的信息不符，请检查");
		}
		if (frontFileSize > 0) {
			Validate.isTrue(frontFileSevice.countByIds(frontFileIds) == frontFileSize, "指定导出的前端头函数信息与数据库存储的信息不符，请检查");
		}

		byte[] data = null;

		// Resources close in reverse order (oos, serialBos, zipf, bos), after data has already
		// been copied out of bos.
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ZipOutputStream zipf = new ZipOutputStream(bos);
				ByteArrayOutputStream serialBos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(serialBos)) {

			// The counts go first so a reader knows how many objects of each kind follow, in this
			// order.
			oos.writeInt(formSize);
			oos.writeInt(listSize);
			oos.writeInt(frontFileSize);
			// 表单模板的导出
			if (formSize > 0 && templateFormIds != null) {
				//先导出表单文件定义, 再导出表单对应的事件文件
				handleTemplateFormExport(zipf, oos, templateFormIds, exportItems);
				// Event files only go into the zip; the event records themselves travel inside
				// each serialized template, attached by handleTemplateFormExport.
				handleTemplateEventFilesExport(zipf, templateFormIds);
			}
			// 列表模板的导出
			if (listSize > 0 && listTemplateIds != null) {
				handleListTemplateExport(zipf, oos, listTemplateIds);
			}

			// 前端头函数的导出
			if (frontFileSize > 0 && frontFileIds != null) {
				handleFrontFileExport(zipf, oos, frontFileIds);
			}

			// 导出整体对象序列化文件
			String zipFileName = "serial.in";
			// This is written after every handler, so "serial.in" is the last zip entry and, with
			// a blank path, sits at the archive root.
			byte[] bosBytes = serialBos.toByteArray();
			writeToZip(zipf, "", zipFileName, bosBytes);

			// finish completes the open entry and writes the central directory without closing
			// bos, so the bytes taken next form a complete archive.
			zipf.finish();
			data = bos.toByteArray();
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			// Callers see only an unchecked IllegalArgumentException carrying the I/O message; the
			// stack trace is logged here.
			throw new IllegalArgumentException(e.getMessage());
		}
		return data;
	}

	/**
	 * For each form the object stream gets, in order: the template, its selected layout count, its
	 * excel item count, the selected layout objects, then the excel item objects. The zip gets
	 * each layout file and each excel file.
	 */
	private void handleTemplateFormExport(ZipOutputStream zipf, ObjectOutputStream oos, String[] templateFormIds, Boolean[] exportItems) throws IOException {
		for (int index = 0; templateFormIds != null && index < templateFormIds.length; index++) {
			String templateFormId = templateFormIds[index];

			// Unboxing happens here, so a null element in exportItems throws a
			// NullPointerException.
			final boolean exportPc = exportItems[(index * 3)];
			final boolean exportMobile = exportItems[(index * 3 + 1)];
			final boolean exportPrinter = exportItems[(index * 3 + 2)];

			TemplateEntity currentTemplate = templateService.findDetailsById(templateFormId);
			Validate.notNull(currentTemplate, "未找到指定的表单模板信息[%s]，请检查!!", templateFormId);

			String templateId = currentTemplate.getId();

			/**
			 * 所有的模板类型都需要导出
			 * 1.可见性信息
			 */

			//需要复制对象
			Set<TemplateVisibilityEntity> visibilites = templateVisibilityService.findDetailsByTemplateId(templateFormId);
			if (visibilites == null) {
				visibilites = Sets.newHashSet();
			}
			//需要复制对象
			Collection<TemplateVisibilityEntity> cvisibilites = kuiperToolkitService.copyCollectionByWhiteList(
					visibilites,
					TemplateVisibilityEntity.class,
					TemplateVisibilityEntity.class,
					HashSet.class,
					ArrayList.class,
					"template", "attributes", "buttons"
			);
			// The copied visibility records replace the template's visibility set so that they are
			// serialized with it; a null lookup result becomes an empty set.
			currentTemplate.setVisibility(new HashSet<>(cvisibilites));

			//需要复制对象
			Set<TemplateEventEntity> events = templateEventService.findDetailsByTemplateId(templateFormId);
			if (events == null) {
				events = Sets.newHashSet();
			}
			//需要复制对象
			Collection<TemplateEventEntity> cevents = kuiperToolkitService.copyCollectionByWhiteList(
					events,
					TemplateEventEntity.class,
					TemplateEventEntity.class,
					HashSet.class,
					ArrayList.class,
					"template"
			);
			// Events are handled the same way as visibilities, with "template" as the only name
			// passed to the copy.
			currentTemplate.setEvent(new HashSet<>(cevents));

			Set<TemplateLayoutEntity> templateLayouts = templateLayoutService.findByTemplateId(templateId);
			/**
			 * 2.模板业务版、移动端、打印端中任意一个模板定义
			 */
			Validate.notNull(templateLayouts, "表单模板[%s]未发现任何布局结构信息，无法进行导出，请检查!!", templateId);
			Validate.isTrue(!templateLayouts.isEmpty(), "表单模板[%s]未发现任何布局结构信息，无法进行导出，请检查!!", templateId);
			// The layouts are counted in a separate pass because the count must be written before
			// the layout objects. For example, types 1, 2 and 3 with flags true, false, true give
			// a count of 2.
			int exportLayoutSize = 0;
			for (TemplateLayoutEntity currentLayout : templateLayouts) {
				//1:业务端；2:移动端；3:打印端
				if ((currentLayout.getLayoutType() == 1 && exportPc) || (currentLayout.getLayoutType() == 2 && exportMobile) || (currentLayout.getLayoutType() == 3 && exportPrinter)) {
					exportLayoutSize++;
				}
			}

			// Rejects a form when none of its stored layouts matches a selected flag, even if
			// flags were set.
			Validate.isTrue(exportLayoutSize > 0, String.format("当前表单模板[%s]至少需要指定一个布局结构类型，请检查!!", currentTemplate.getName()));

			/**
			 * 3.序列化表单模板定义对象
			 */
			oos.writeObject(currentTemplate);
			oos.writeInt(exportLayoutSize);
			
			List<TemplateItemExcelEntity> itemExcels = templateItemExcelService.findByTemplate(templateId);
			// A null lookup result is recorded as a count of zero.
			int itemExcelsCount = itemExcels == null ? 0 : itemExcels.size();
			oos.writeInt(itemExcelsCount);
			
			for (TemplateLayoutEntity currentLayout : templateLayouts) {
				//1:业务端；2:移动端；3:打印端，未选中导出的类型跳过
				if ((currentLayout.getLayoutType() == 1 && !exportPc) || (currentLayout.getLayoutType() == 2 && !exportMobile) || (currentLayout.getLayoutType() == 3 && !exportPrinter)) {
					continue;
				}
				//序列化前，先复制一份，然后将关联属性去除...
				TemplateLayoutEntity current = kuiperToolkitService.copyObjectByWhiteList(currentLayout, TemplateLayoutEntity.class, HashSet.class, LinkedList.class);
				/**
				 * 4.序列化布局对象，并写入对应的布局文件
				 */
				oos.writeObject(current);

				String relativePath = current.getRelativePath();
				String fileRename = current.getFileName();

				// A missing file aborts the export; the zip entry path mirrors the storage path so
				// it can be located again on import.
				byte[] templateLayoutContents = nebulaFileService.readFileContent(relativePath, fileRename);
				Validate.notNull(templateLayoutContents, "未获取到模板文件[%s]内容，请检查文件系统！！", fileRename);
				writeToZip(zipf, relativePath, fileRename, templateLayoutContents);
			}
			
			// Excel item objects follow all of this form's layout objects, matching the count
			// written earlier.
			for(TemplateItemExcelEntity itemExcel : itemExcels) {
				TemplateItemExcelEntity current = kuiperToolkitService.copyObjectByWhiteList(itemExcel, TemplateItemExcelEntity.class, HashSet.class, LinkedList.class);
				oos.writeObject(current);
				
				String filePath = itemExcel.getFilePath();
				String fileRename = itemExcel.getFileName();
				
				byte[] itemExcelContents = nebulaFileService.readFileContent(filePath, fileRename);
				Validate.notNull(itemExcelContents, "未获取到excel模板文件[%s]内容，请检查文件系统！！", fileRename);
				writeToZip(zipf, filePath, fileRename, itemExcelContents);
			}
		}
	}

	/**
	 * For every form id, adds the file of each event found for that template to the zip. It writes
	 * nothing to the object stream.
	 */
	private void handleTemplateEventFilesExport(ZipOutputStream zipf, String[] templateFormIds) throws IOException {
		if (ArrayUtils.isEmpty(templateFormIds)) {
			return;
		}
		for (String templateFormId : templateFormIds) {
			List<TemplateEventEntity> templateEvents = templateEventService.findByTemplateId(templateFormId);
			if (templateEvents == null) {
				break;
			}

			for (TemplateEventEntity templateEvent : templateEvents) {
				String relativePath = templateEvent.getRelativePath();
				String fileRename = templateEvent.getFileName();

				byte[] contents = nebulaFileService.readFileContent(relativePath, fileRename);
				writeToZip(zipf, relativePath, fileRename, contents);
			}
		}

	}


	/**
	 * Writes one copied list template object per id, then its file. No per-item count is written
	 * because listSize was already written in export.
	 */
	private void handleListTemplateExport(ZipOutputStream zipf, ObjectOutputStream oos, String[] listTemplateIds) throws IOException {
		for (int index = 0; listTemplateIds != null && index < listTemplateIds.length; index++) {
			String listTemplateId = listTemplateIds[index];
			ListTemplateEntity currentListTemplate = listTemplateService.findDetailsById(listTemplateId);
			Validate.notNull(currentListTemplate, "未找到指定的列表模板信息[%s]，请检查!!", listTemplateId);

			/**
			 * 2.序列化前，先复制一份，然后将关联属性去除
			 */
			currentListTemplate = kuiperToolkitService.copyObjectByWhiteList(currentListTemplate, ListTemplateEntity.class, HashSet.class, LinkedList.class);
			/**
			 * 3.序列化列表定义对象
			 */
			oos.writeObject(currentListTemplate);

			String fileName = currentListTemplate.getFileName();
			String relativePath = currentListTemplate.getRelativePath();

			byte[] contents = nebulaFileService.readFileContent(relativePath, fileName);
			writeToZip(zipf, relativePath, fileName, contents);
		}
	}

	/**
	 * Front files are serialized as loaded, without a copy. Their content is checked before
	 * writeObject, so a missing file fails before the object is written.
	 */
	private void handleFrontFileExport(ZipOutputStream zipf, ObjectOutputStream oos, String[] frontFileIds) throws IOException {
		for (int index = 0; index < frontFileIds.length; index++) {
			String frontFileId = frontFileIds[index];
			FrontFileEntity currentFrontFile = frontFileSevice.findById(frontFileId);
			Validate.notNull(currentFrontFile, "并未找到编号[%s]的前端头函数信息，请检查!!", frontFileId);

			String relativePath = currentFrontFile.getFilePath();
			String fileRename = currentFrontFile.getFileName();

			byte[] templateLayoutContents = nebulaFileService.readFileContent(relativePath, fileRename);

			Validate.notNull(templateLayoutContents, "未找到指定文件的内容，请检查！！");
			/**
			 * 2.序列化对象
			 */
			oos.writeObject(currentFrontFile);

			/**
			 * 3.写入对应的文件
			 */
			writeToZip(zipf, relativePath, fileRename, templateLayoutContents);
		}
	}

	/**
	 * 写入 Zip
	 */
	private void writeToZip(ZipOutputStream zipf, String relativePath, String fileRename, byte[] contents) throws IOException {
		// Builds the entry name as path + "/" + name. For example, "/forms/a" and "x.json" give
		// "/forms/a/x.json", which becomes "forms/a/x.json". A blank path yields just the name.
		String fullRelativePath;
		if (StringUtils.isBlank(relativePath)) {
			fullRelativePath = fileRename;
		} else {
			fullRelativePath = StringUtils.join(new String[]{relativePath, "/", fileRename});
		}
		// Only one leading separator is removed, either '/' or '\'.
		if (fullRelativePath.indexOf('/') == 0 || fullRelativePath.indexOf('\\') == 0) {
			fullRelativePath = StringUtils.substring(fullRelativePath, 1);
		}

		// Streams the bytes in 9060-byte chunks. The entry is not closed here; the next
		// putNextEntry or finish closes it.
		try (InputStream contentStream = new ByteArrayInputStream(contents)) {
			ZipEntry zipEntry = new ZipEntry(fullRelativePath);
			zipf.putNextEntry(zipEntry);
			int maxLen = 9060;
			byte[] fileContents  = new byte[maxLen];
			int realLen = 0;
			while ((realLen = contentStream.read(fileContents, 0, maxLen)) != -1) {
				zipf.write(fileContents, 0, realLen);
			}
		}
	}

}
