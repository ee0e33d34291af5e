/*
 * Stores the Excel import template attached to a form detail item, keeping the record in a
 * repository and the file itself in the file service. Saving a record for an item that already has
 * one first deletes the old record and its stored file. The import path rebinds records from an
 * import model to the ids of an already saved template by matching group and item property names.
 * It then saves each record and copies the file's bytes out of the model's zip into the file
 * service.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.common.util.ZipFileUtils;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemExcelEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.repository.TemplateItemExcelRepository;
import com.torvevio.platform.kuiper.starter.service.TemplateItemExcelService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("TemplateItemExcelServiceImpl")
public class TemplateItemExcelServiceImpl implements TemplateItemExcelService {

	private static final Logger LOGGER = LoggerFactory.getLogger(TemplateItemExcelServiceImpl.class);

	@Autowired
	private TemplateItemExcelRepository templateItemExcelRepository;
	
	@Autowired
	private TemplateService templateService;

	@Autowired
	private VenusFileService fileUpdateService;

	@Autowired
	private PlatformContext platformContext;

	@Override
	@Transactional
	public TemplateItemExcelEntity save(TemplateItemExcelEntity templateItemExcelEntity) {
		// Every listed field must be set, including the create date.
		Validate.notNull(templateItemExcelEntity, "创建时信息不能为空！");
		Validate.notBlank(templateItemExcelEntity.getTemplateId(), "创建时表单模板ID不能为空！");
		Validate.notBlank(templateItemExcelEntity.getTemplateItemId(), "创建时表单明细模板ID不能为空！");
		Validate.notBlank(templateItemExcelEntity.getFileName(), "创建时文件名称不能为空！");
		Validate.notBlank(templateItemExcelEntity.getOriginalFileName(), "创建时上传文件原始名称不能为空！");
		Validate.notBlank(templateItemExcelEntity.getFilePath(), "创建时上传文件相对路径不能为空！");
		Validate.notNull(templateItemExcelEntity.getCreateDate(), "创建时上传日期不能为空！");

		TemplateItemExcelEntity exist = templateItemExcelRepository
				.findByTemplateItemId(templateItemExcelEntity.getTemplateItemId());
		// An existing record for the same detail item is removed first, together with its stored
		// file, so saving through here leaves one record per detail item.
		if (null != exist) {
			delete(exist.getId());
		}

		templateItemExcelEntity.setProjectName(platformContext.getAppName());
		return templateItemExcelRepository.save(templateItemExcelEntity);
	}

	@Override
	public List<TemplateItemExcelEntity> findByTemplate(String templateId) {
		// A blank id returns an empty list without a query, whereas findByTemplateItem below
		// returns null instead.
		if (StringUtils.isBlank(templateId)) {
			return new ArrayList<TemplateItemExcelEntity>();
		}
		return templateItemExcelRepository.findByTemplateId(templateId);
	}

	@Override
	public List<TemplateItemExcelEntity> findByTemplateGroup(String templateGroupId) {
		if (StringUtils.isBlank(templateGroupId)) {
			return new ArrayList<TemplateItemExcelEntity>();
		}
		return templateItemExcelRepository.findByTemplateGroupId(templateGroupId);
	}

	@Override
	public TemplateItemExcelEntity findByTemplateItem(String templateItemId) {
		if (StringUtils.isBlank(templateItemId)) {
			return null;
		}
		return templateItemExcelRepository.findByTemplateItemId(templateItemId);
	}

	@Override
	@Transactional
	public void delete(String templateItemExcelEntityId) {
		TemplateItemExcelEntity excelEntity = templateItemExcelRepository.findById(templateItemExcelEntityId)
				.orElse(null);
		// An unknown id is silently ignored.
		if (excelEntity == null) {
			return;
		}
		// The stored file is removed before the row. Flush writes the delete straight away, ahead
		// of the insert that save performs next in the same transaction.
		fileUpdateService.deleteFile(excelEntity.getFilePath(), excelEntity.getOriginalFileName(),
				excelEntity.getFileName());
		templateItemExcelRepository.deleteById(templateItemExcelEntityId);
		templateItemExcelRepository.flush();
	}

	@Override
	@Transactional
	public void importData(TemplateEntity template, List<TemplateItemExcelEntity> templateItemExcels, MigrateImportModel importModel) {
		if (CollectionUtils.isEmpty(templateItemExcels)) {
			return;
		}
		// The saved template is reloaded with its details so that group and item ids are the ones
		// now stored, and the passed template supplies only its id.
		TemplateEntity dbTemplate= templateService.findDetailsById(template.getId());
		Validate.notNull(dbTemplate, "未获取到保存的模版对象");
		for (TemplateItemExcelEntity itemExcel : templateItemExcels) {
			importModel.appendLine("导入模版明细项excel模版：分组属性名=%s, 明细项属性名=%s", itemExcel.getGroupPropertyName(), itemExcel.getItemPropertyName());
			itemExcel.setTemplateId(dbTemplate.getId());
			// A blank group id marks a template hung directly on a detail item of the template.
			// Otherwise the incoming group id is only a marker, and the group is found by property
			// name.
			if (StringUtils.isBlank(itemExcel.getTemplateGroupId())) {
				importData(dbTemplate.getItemRelations(), itemExcel, importModel);
			} else {
				importDataByGroup(dbTemplate.getGroupRelations(), itemExcel, importModel);
			}
		}
	}

	private void importDataByGroup(Set<TemplateGroupEntity> groups, TemplateItemExcelEntity itemExcel, MigrateImportModel importModel) {
		Validate.notEmpty(groups, "表单模版的分组为空");
		// Example: a record with groupPropertyName "orders" matches the group whose propertyName
		// is "orders", and that group's current id replaces the record's group id.
		Set<TemplateGroupEntity> collect = groups.stream().filter(g -> g.getPropertyName().equals(itemExcel.getGroupPropertyName())).collect(Collectors.toSet());
		Validate.notEmpty(collect, "明细项导入模版未找到对应的分组属性：%s", itemExcel.getGroupPropertyName());
		// If several groups share the property name, which one is taken depends on the set's
		// iteration order.
		TemplateGroupEntity group = collect.iterator().next();
		itemExcel.setTemplateGroupId(group.getId());
		importData(group.getItemRelations(), itemExcel, importModel);
	}

	private void importData(Set<TemplateItemEntity> items, TemplateItemExcelEntity itemExcel, MigrateImportModel importModel) {
		Validate.notEmpty(items, "表单模版的明细项为空:分组属性=%s", itemExcel.getGroupPropertyName());
		// The detail item is matched by property name in the same way, and its id is written onto
		// the record.
		Set<TemplateItemEntity> excelItems = items.stream().filter(i -> i.getPropertyName()
				.equals(itemExcel.getItemPropertyName())).collect(Collectors.toSet());
		Validate.notEmpty(excelItems, "明细项导入模版未找到对应的明细项属性：分组属性名=%s, 明细项属性名=%s", itemExcel.getGroupPropertyName(),
				itemExcel.getItemPropertyName());
		TemplateItemEntity item = excelItems.iterator().next();
		itemExcel.setTemplateItemId(item.getId());
		// A fresh create date satisfies save's validation, and a null id makes it insert, after
		// any record already bound to this item has been deleted.
		itemExcel.setCreateDate(new Date());
		itemExcel.setId(null);
		save(itemExcel);
		// The zip must hold the file at the record's path and name. A read failure is logged and
		// rethrown as an IllegalArgumentException naming that path and file.
		ZipFile zipFile = importModel.getZipFile();
		try {
			byte[] bytes = ZipFileUtils.readZipFile(zipFile, itemExcel.getFilePath(), itemExcel.getFileName());
			fileUpdateService.saveFile(itemExcel.getFilePath(), itemExcel.getOriginalFileName(),
					itemExcel.getFileName(), bytes);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(String.format("读取明细项导入模版出错：%s/%s", itemExcel.getFilePath(), itemExcel.getFileName()), e);
		}
	}
}
