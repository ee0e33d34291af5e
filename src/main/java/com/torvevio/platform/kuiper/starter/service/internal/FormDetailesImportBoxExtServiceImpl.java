/*
 * Creates a form instance for an import-box entry and writes the new instance id into the bean's
 * formInstanceId field by reflection. The template is chosen from the entry's template code: with
 * no version given, the template flagged as the default version is used; otherwise the exact code
 * and version are used. Nothing happens when the template code is blank or the bean's class has no
 * such field.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.service.InstanceService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.service.FormDetailesImportBoxExtService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ReflectionUtils;

/**
 * 表单实例详情导入箱每次导入操作的服务层接口实现类
 *
 */
@Service
public class FormDetailesImportBoxExtServiceImpl implements FormDetailesImportBoxExtService {
    @Autowired
    private TemplateService templateService;
    @Autowired
    private InstanceService instanceService;

    /**
     * With forceAccess true, FieldUtils.getField also searches superclasses and makes a non-public
     * field accessible. This is what lets ReflectionUtils.setField write to it below.
     */
    @Override
    public void fillFormInstanceId(FormDetailsImportBoxEntity entity, Object bean, String account) {
        //获取类字段
        Field field = FieldUtils.getField(bean.getClass(), "formInstanceId", true);
        // isNoneBlank with a single argument behaves like isNotBlank.
        if(StringUtils.isNoneBlank(entity.getTemplateCode()) && field != null){
            //未指定版本时使用默认版本，否则使用指定版本
            TemplateEntity currentTemplate = null;
            if(StringUtils.isBlank(entity.getTemplateVersion())){
                List<TemplateEntity> templetes = templateService.findByCode(entity.getTemplateCode());
                Validate.notNull(templetes, "未找到指定的表单模板信息[%s]，请检查!!",entity.getTemplateCode());
                // The first template in list order with the default flag wins; if none is flagged,
                // the next check throws.
                Optional<TemplateEntity> templateOp = templetes.stream().filter(item -> item.getDefaultVersion()).findFirst();
                currentTemplate = templateOp.orElse(null);
                Validate.notNull(currentTemplate, "未找到指定的表单模板的默认版本信息[%s]，请检查!!",entity.getTemplateCode());
            }else{
                currentTemplate = templateService.findByCodeAndCversion(
                        entity.getTemplateCode(), entity.getTemplateVersion());
                Validate.notNull(currentTemplate, "未找到指定的表单模板信息[%s : %s]，请检查!!",
                        entity.getTemplateCode(), entity.getTemplateVersion());
            }
            // The instance is built from the resolved template's own code and version, so the
            // default version found above is the one used.
            InstanceEntity instance = instanceService.createByTemplateCode(currentTemplate.getCode(), currentTemplate.getCversion(), null, account);
            // Overwrites any value already in the field; the field's type must accept the instance
            // id.
            ReflectionUtils.setField(field, bean, instance.getId());
        }

    }
}
