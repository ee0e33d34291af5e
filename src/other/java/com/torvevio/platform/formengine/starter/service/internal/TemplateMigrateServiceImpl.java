/*
 * Builds an in-memory zip holding each selected layout file of the requested form templates, plus
 * a final "serial.in" entry containing a Java-serialized description of them. export validates the
 * arguments and writes the form and list counts. handleTemplateFormExport then writes, for each
 * form, the template object, the number of exported layouts and each layout object, while adding
 * that layout's file to the zip. The serialized data goes to a separate buffer and is copied into
 * serial.in only after all layout entries. A reader therefore gets the two counts, then per form
 * the template, the layout count and the layouts. List template ids are only counted; no list data
 * is written.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateEventEntity;
import com.torvevio.platform.formengine.entity.TemplateLayoutEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityEntity;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.formengine.starter.service.TemplateEventService;
import com.torvevio.platform.formengine.starter.service.TemplateLayoutService;
import com.torvevio.platform.formengine.starter.service.TemplateMigrateService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.TemplateVisibilityService;
import com.torvevio.platform.formengine.starter.service.file.FormEngineFileService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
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
public class TemplateMigrateServiceImpl implements TemplateMigrateService {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(TemplateMigrateServiceImpl.class);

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

	@Override
	public byte[] export(String[] templateFormIds, String[] listTemplateIds,
			Boolean[] exportItems) {
		// 在该方法当中，首先必须满足的要求如下：
		// 1、表单模板编号列表和列表模板编号列表不允许同时为空
		// 2、如果表单模板编号存在，必须为每个表单模板定义三个是否导出的布尔值（表单模板编号.length X 3），否则抛出异常
		// 3、如果表单模板编号不存在，但是列表模板编号存在，会直接执行后续的内容
		// 4、你可以只指定列表模板数据编号，也可以只指定表单模板数据编号，也可以两个都指定
		Validate.isTrue((templateFormIds != null && templateFormIds.length > 0) ||
				(listTemplateIds != null && listTemplateIds.length > 0),
				"至少需要导出一个表单模板或者列表模板，请检查");
		// A null array counts as zero, the same as an empty one.
		int formSize = templateFormIds == null ? 0 : templateFormIds.length;
		int listSize = listTemplateIds == null ? 0 : listTemplateIds.length;

		//进一步校验模板定义的模板形式与导出过滤器是否是符合的
		if(formSize > 0){
			Validate.notNull(exportItems,
					"当进行表单模板的导出时，必须设定每一个表单需要导出的模板布局类型，请检查!!");
			// Three flags are needed per form, in PC, mobile, print order. For example, two forms
			// need six flags: indexes 0-2 for the first and 3-5 for the second.
			Validate.isTrue(formSize * 3 == exportItems.length,
					"当进行表单模板的导出时，必须设定每一个表单需要导出的模板布局类型，请检查!!");
		}
		//进一步校验完成

		byte[] fullZipBytes = null;
		// Resources close in reverse order, after the bytes have been taken. That is why finish
		// and toByteArray are called inside the block.
		try (ByteArrayOutputStream fullZipBis = new ByteArrayOutputStream();
				ZipOutputStream zipf = new ZipOutputStream(fullZipBis);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);) {
			//在此处进行第一层次的处理
			oos.writeInt(formSize);//注意写入的必须是表单模板的数量，而不是所有模板的数量
			oos.writeInt(listSize);//注意写入的是列表模板的数量
			this.handleTemplateFormExport(zipf, oos, templateFormIds, exportItems);
			String zipFileName = "serial.in";
			ZipEntry zipEntry = new ZipEntry(zipFileName);
			zipf.putNextEntry(zipEntry);
			// Flushing pushes any buffered serialized data into bos; otherwise the tail of the
			// stream could be missing from serial.in.
			oos.flush();
			byte[] bosBytes = bos.toByteArray();
			// The buffer only sets the chunk size of the copy; bytes are written in pieces of at
			// most maxLen.
			int maxLen = 9060;
			byte[] fileContents = new byte[maxLen];
			int realLen = 0;
			try (ByteArrayInputStream bis = new ByteArrayInputStream(bosBytes);) {
				while ((realLen = bis.read(fileContents, 0, maxLen)) != -1) {
					zipf.write(fileContents, 0, realLen);
				}
			}
			// finish writes the zip central directory, which must be in fullZipBis before
			// toByteArray. zipf is not closed until the block ends.
			zipf.finish();
			fullZipBytes = fullZipBis.toByteArray();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// Only the message is passed on; the cause is visible only in the log line above.
			throw new IllegalArgumentException(e.getMessage());
		}
		return fullZipBytes;
	}

	/**
	 * When templateFormIds is null the loop runs zero times, so a list-only export writes nothing
	 * here.
	 */
	private void handleTemplateFormExport(ZipOutputStream zipf, ObjectOutputStream oos, String[] templateFormIds, Boolean[] exportItems) throws IOException{
		for(int index = 0; templateFormIds != null && index < templateFormIds.length; index++){
			String templateFormId = templateFormIds[index];
			// 每个表单模板依序对应PC、移动端、打印三种布局的导出设定
			boolean exportPc = exportItems[index * 3];
			// For form index 1 this reads exportItems[3], [4] and [5]. A null element throws
			// NullPointerException on unboxing, which export turns into IllegalArgumentException.
			boolean exportMobile = exportItems[index * 3 + 1];
			boolean exportPrinter = exportItems[index * 3 + 2];

			//查询表单模板的基础数据信息
			TemplateEntity currentTemplate = templateService.findDetailsById(templateFormId);
			// One missing template aborts the whole export, not just that form.
			Validate.notNull(currentTemplate, "未找到指定的表单模板信息[%s]，请检查!!", templateFormId);
			String templateId = currentTemplate.getId();

			//优化表单模板的权限定义
			Set<TemplateVisibilityEntity> visibilites = templateVisibilityService.findDetailsByTemplateId(templateFormId);
			// A null lookup result is treated as an empty set, so the copy below still runs.
			if(visibilites == null){
				visibilites = Sets.newHashSet();
			}
			// The copies made through the toolkit's white-list call, with the names "template",
			// "attributes" and "buttons", replace the template's own visibility set before it is
			// serialized.
			Collection<TemplateVisibilityEntity> cvisibilites = kuiperToolkitService.copyCollectionByWhiteList(visibilites, TemplateVisibilityEntity.class, 
					TemplateVisibilityEntity.class, HashSet.class, ArrayList.class, 
					"template", "attributes", "buttons");
			currentTemplate.setVisibility(new HashSet<>(cvisibilites));
			//权限优化结束

			//优化表单模板的事件定义
			Set<TemplateEventEntity> events = templateEventService.findDetailsByTemplateId(templateFormId);
			if(events == null){
				events = Sets.newHashSet();
			}
			Collection<TemplateEventEntity> cevents = kuiperToolkitService.copyCollectionByWhiteList(events, TemplateEventEntity.class,
					TemplateEventEntity.class, HashSet.class, ArrayList.class, "template");
			currentTemplate.setEvent(new HashSet<>(cevents));
			//事件优化结束

			Set<TemplateLayoutEntity> templateLayouts = templateLayoutService.findByTemplateId(templateId);
			// A template with a null or empty layout set cannot be exported.
			Validate.notNull(templateLayouts, "表单模板[%s]未发现任何布局结构信息，无法进行导出，请检查!!", templateId);
			Validate.isTrue(templateLayouts.isEmpty() == false, "表单模板[%s]未发现任何布局结构信息，无法进行导出，请检查!!", templateId);

			//在此处进行模板的优化导出处理
			int exportLayoutSize = 0;
			// The selected layouts are counted in a first pass, because their count must precede
			// the layout objects in the serialized stream.
			for(TemplateLayoutEntity currentLayout: templateLayouts){
				if((currentLayout.getLayoutType() == 1 && exportPc) ||
						(currentLayout.getLayoutType() == 2 && exportMobile) ||
						(currentLayout.getLayoutType() == 3 && exportPrinter)){
					exportLayoutSize++;
				}
			}
			// For example, a template whose only layout is PC, exported with exportPc false, fails
			// here.
			Validate.isTrue(exportLayoutSize > 0, String.format("当前表单模板[%s]至少需要指定一个布局结构类型，请检查!!", currentTemplate.getName()));

			oos.writeObject(currentTemplate);//写入表单模板基础信息
			oos.writeInt(exportLayoutSize);//写入表单模板导出的模板布局信息的数量
			// Second pass: each layout whose type is deselected is skipped; the rest are
			// serialized and their files zipped.
			for(TemplateLayoutEntity currentLayout: templateLayouts){
				if((currentLayout.getLayoutType() == 1 && !exportPc) ||
						(currentLayout.getLayoutType() == 2 && !exportMobile) ||
						(currentLayout.getLayoutType() == 3 && !exportPrinter)){
					continue;
				}

				TemplateLayoutEntity current = kuiperToolkitService.copyObjectByWhiteList(
						currentLayout, TemplateLayoutEntity.class, HashSet.class, LinkedList.class);
				oos.writeObject(current);//写入表单模板布局信息

				//读取布局文件内容，并以相对路径（含文件名）写入zip文件
				String relativePath = current.getRelativePath();
				String fileRename = current.getFileName();
				byte[] templateLayoutContents = formEngineFileService.readFileContent(relativePath, fileRename);
				Validate.notNull(templateLayoutContents, "未获取到模板文件[%s]内容，请检查文件系统！！", fileRename);
				// One leading slash or backslash is removed so the entry name is relative. For
				// example, "/forms/a" with "x.html" becomes "forms/a/x.html".
				if (relativePath.indexOf("/") == 0 || relativePath.indexOf("\\") == 0) {
					relativePath = StringUtils.substring(relativePath, 1);
				}
				String fullRelativePath = StringUtils.join(new String[] { relativePath, "/", fileRename });
				try (InputStream layoutcis = new ByteArrayInputStream(templateLayoutContents);) {
					ZipEntry zipEntry = new ZipEntry(fullRelativePath);
					// Opening a new entry closes the previous one, so each layout's bytes land
					// only in its own entry.
					zipf.putNextEntry(zipEntry);
					int maxLen = 9060;
					byte[] fileContents = new byte[maxLen];
					int realLen = 0;
					while ((realLen = layoutcis.read(fileContents, 0, maxLen)) != -1) {
						zipf.write(fileContents, 0, realLen);
					}
				}
			}
		}
	}
}
