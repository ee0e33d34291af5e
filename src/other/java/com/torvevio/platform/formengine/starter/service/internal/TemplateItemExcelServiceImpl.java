/*
 * Keeps at most one Excel file record per template item. Saving checks the required fields,
 * removes any existing record for the same item id, then stores the new one. Removing a record
 * first asks FileUpdateService to delete its stored file, then deletes the row. Lookups by
 * template, group or item return an empty list or null for a blank id instead of querying.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.TemplateItemExcelEntity;
import com.torvevio.platform.formengine.starter.repository.TemplateItemExcelRepository;
import com.torvevio.platform.formengine.starter.service.TemplateItemExcelService;
import com.torvevio.platform.formengine.starter.service.image.FileUpdateService;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 表单明细模板Excel文件服务接口实现类
 * </p>
 *
 */
@Service("TemplateItemExcelServiceImpl")
public class TemplateItemExcelServiceImpl implements TemplateItemExcelService {

    @Autowired
    private TemplateItemExcelRepository templateItemExcelRepository;

    @Autowired
    private FileUpdateService fileUpdateService;

    @Override
    @Transactional
    public TemplateItemExcelEntity save(TemplateItemExcelEntity templateItemExcelEntity) {
        // Every field checked here must be present: null values throw NullPointerException and
        // blank strings throw IllegalArgumentException.
        Validate.notNull(templateItemExcelEntity, "创建时信息不能为空！");
        Validate.notBlank(templateItemExcelEntity.getTemplateId(), "创建时表单模板ID不能为空！");
        Validate.notBlank(templateItemExcelEntity.getTemplateItemId(), "创建时表单明细模板ID不能为空！");
        Validate.notBlank(templateItemExcelEntity.getFileName(), "创建时文件名称不能为空！");
        Validate.notBlank(templateItemExcelEntity.getOriginalFileName(), "创建时上传文件原始名称不能为空！");
        Validate.notBlank(templateItemExcelEntity.getFilePath(), "创建时上传文件相对路径不能为空！");
        Validate.notNull(templateItemExcelEntity.getCreateDate(), "创建时上传日期不能为空！");

        // An earlier upload for the same item is deleted, file included, before the new record is
        // saved, keeping one record per item.
        TemplateItemExcelEntity exist = templateItemExcelRepository.findByTemplateItemId(templateItemExcelEntity.getTemplateItemId());
        if(null != exist) {
            this.delete(exist.getId());          // 确保这个地方的数据都是唯一的
        }
        return templateItemExcelRepository.save(templateItemExcelEntity);
    }

    @Override
    public List<TemplateItemExcelEntity> findByTemplate(final String templateId) {
        // A blank id returns a new empty list rather than null, so callers can iterate without a
        // check.
        if (StringUtils.isBlank(templateId)) {
            return new ArrayList<TemplateItemExcelEntity>();
        }

        return templateItemExcelRepository.findByTemplateId(templateId);
    }

    @Override
    public List<TemplateItemExcelEntity> findByTemplateGroup(final String templateGroupId) {
        if (StringUtils.isBlank(templateGroupId)) {
            return new ArrayList<TemplateItemExcelEntity>();
        }

        return templateItemExcelRepository.findByTemplateGroupId(templateGroupId);
    }

    @Override
    public TemplateItemExcelEntity findByTemplateItem(final String templateItemId) {
        if (StringUtils.isBlank(templateItemId)) {
            return null;
        }

        return templateItemExcelRepository.findByTemplateItemId(templateItemId);
    }

    @Override
    @Transactional
    public void delete(final String templateItemExcelEntityId) {
        // An id with no stored record returns quietly, so deleting twice does nothing.
        TemplateItemExcelEntity excelEntity = templateItemExcelRepository.findOne(templateItemExcelEntityId);
        if(excelEntity == null) return;

        String filePath = excelEntity.getFilePath();
        String fileName = excelEntity.getFileName();
        excelEntity.getOriginalFileName();
        // 定义json
        JSONObject fileJson = new JSONObject();
        // The file is described by its name and relative path, wrapped in a one-element array
        // because deleteFiles takes an array.
        fileJson.put("fileName", fileName);
        fileJson.put("relativeLocal", filePath);
        JSONArray fileJsonArray = new JSONArray();
        fileJsonArray.add(fileJson);
        // 调用服务进行删除服务器上的文件操作
        fileUpdateService.deleteFiles(fileJsonArray);

        // 执行删除操作
        templateItemExcelRepository.delete(templateItemExcelEntityId);
        // Flushing writes the delete at once, so when called from save the old row is gone before
        // the new one is stored.
        templateItemExcelRepository.flush();
    }

}
