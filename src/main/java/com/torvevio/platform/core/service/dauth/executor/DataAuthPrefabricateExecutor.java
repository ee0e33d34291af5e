/*
 * Computes the value of a preset data-permission entry by dispatching on its type to one of four
 * strategies. These are a Spring bean implementing DataAuthPrefabricateCustomService, a data-view
 * query whose one field's values are collected, a named groovy script, or a serviceable method.
 * The public executor method is the entry point, and each branch first checks that the field it
 * needs is not blank. The bean, script and serviceable branches rethrow failures as
 * IllegalArgumentException, and the last two receive the ApplicationContext under the key ctx.
 */
package com.torvevio.platform.core.service.dauth.executor;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.common.enums.DataAuthPrefabricateTypeEnum;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthPrefabricateEntity;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.core.service.dataview.DataViewFieldService;
import com.torvevio.platform.core.service.dataview.executor.DataViewExecutor;
import com.torvevio.platform.core.service.dataview.model.ExecuteContextModel;
import com.torvevio.platform.core.service.dataview.model.ExecuteParamModel;
import com.torvevio.platform.core.service.dauth.DataAuthPrefabricateCustomService;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 执行预置权限的执行器
 *
 *
 */
@Component
public class DataAuthPrefabricateExecutor {

    /**
     * Used both to find custom preset beans by name and as the ctx value handed to scripts and
     * serviceable calls.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ScriptService scriptService;

    @Autowired
    private ServicableMethodService servicableMethodService;

    @Autowired
    private DataViewFieldService dataViewFieldService;

    @Autowired
    private DataViewExecutor dataViewExecutor;

    /**
     * 执行预置权限
     * @param dataAuthPrefabricateEntity
     * @return
     */
    public Object executor(DataAuthPrefabricateEntity dataAuthPrefabricateEntity) {
        Validate.notNull(dataAuthPrefabricateEntity, "数据权限预制值实体信息不能为空");
        // The default branch reports the raw stored type for any value outside the four handled
        // cases.
        DataAuthPrefabricateTypeEnum type = DataAuthPrefabricateTypeEnum.valueOfType(dataAuthPrefabricateEntity.getType());
        switch (type) {
            case IMPLEMENTATION:
                return execImplementation(dataAuthPrefabricateEntity);
            case DATAVIEW:
                return execDataView(dataAuthPrefabricateEntity);
            case GROOVY:
                return execGroovy(dataAuthPrefabricateEntity);
            case SERVICABL:
                return execServicabl(dataAuthPrefabricateEntity);
            default:
                throw new IllegalArgumentException(String.format("预制值类型错误,【%s】请检查！", dataAuthPrefabricateEntity.getType()));
        }
    }


    /**
     * 实现类
     *
     * @param dataAuthPrefabricateEntity
     */
    private Object execImplementation(DataAuthPrefabricateEntity dataAuthPrefabricateEntity) {
        Validate.notBlank(dataAuthPrefabricateEntity.getCustomClass(), "实现类不能为空");
        // customClass holds a qualified class name plus one trailing dot-separated segment; e.g.
        // a.b.FooService.run splits into a.b.FooService and run.
        String clz = StringUtils.substringBeforeLast(dataAuthPrefabricateEntity.getCustomClass(), ".");
        String method = StringUtils.substringAfterLast(dataAuthPrefabricateEntity.getCustomClass(), ".");
        Object value = null;
        try {
            // The bean name is the simple class name with its first letter lowered, e.g.
            // a.b.FooService gives fooService; the bean must also be a
            // DataAuthPrefabricateCustomService.
            DataAuthPrefabricateCustomService service = applicationContext.getBean(org.apache.commons.lang3.StringUtils.uncapitalize(
                    org.apache.commons.lang3.StringUtils.substringAfterLast(clz, ".")), DataAuthPrefabricateCustomService.class);
            value = service.getPresetValue(dataAuthPrefabricateEntity.getCode());
        } catch (Exception e) {
            // Any failure, including a missing or wrongly typed bean, surfaces as
            // IllegalArgumentException with the cause attached.
            throw new IllegalArgumentException("实现类执行错误", e);
        }
        return value;
    }

    /**
     * 数据视图
     *
     * @param dataAuthPrefabricateEntity
     */
    private Object execDataView(DataAuthPrefabricateEntity dataAuthPrefabricateEntity) {
        Validate.notBlank(dataAuthPrefabricateEntity.getDataViewFieldCode(), "数据视图字段编码不能为空");
        // The field entity supplies both the data view to run and the column whose values are
        // returned.
        DataViewFieldEntity dataViewFieldEntity = dataViewFieldService.findByCode(dataAuthPrefabricateEntity.getDataViewFieldCode());
        // Only the data-view code is set, so no other query parameters are passed.
        ExecuteParamModel executeParamModel = new ExecuteParamModel();
        executeParamModel.setDataViewCode(dataViewFieldEntity.getDataView().getCode());
        ExecuteContextModel executeContext = dataViewExecutor.buildContext(executeParamModel);
        List<JSONObject> jsonObjectList = dataViewExecutor.executeQuery(executeContext);
        // Collecting into a Set collapses duplicates; e.g. rows with field values 1, 2, 2 yield
        // {1, 2}.
        return jsonObjectList.stream().map(json -> json.get(dataViewFieldEntity.getFieldName())).collect(Collectors.toSet());
    }

    /**
     * groovy脚本
     *
     * @param dataAuthPrefabricateEntity
     */
    private Object execGroovy(DataAuthPrefabricateEntity dataAuthPrefabricateEntity) {
        Validate.notBlank(dataAuthPrefabricateEntity.getScriptName(), "groovy脚本名称不能为空");
        // The script is fetched by name and run with the single binding ctx, giving it the
        // application context.
        String scriptContent = this.scriptService.findContentByName(dataAuthPrefabricateEntity.getScriptName());
        Map<String, Object> params = Maps.newHashMap();
        params.put("ctx", this.applicationContext);
        Object value = null;
        try {
            value = this.scriptService.invoke(scriptContent, params);
        } catch (Exception e) {
            throw new IllegalArgumentException("groovy执行错误", e);
        }
        return value;
    }

    /**
     * 服务源执行
     *
     * @param dataAuthPrefabricateEntity
     */
    private Object execServicabl(DataAuthPrefabricateEntity dataAuthPrefabricateEntity) {
        Validate.notBlank(dataAuthPrefabricateEntity.getServiceName(), "服务源名称不能为空");
        InvokeParams invokeParams = new InvokeParams();
        // As in the groovy branch, the only parameter is the application context under ctx.
        invokeParams.putInvokeParam("ctx", this.applicationContext);
        Object value = null;
        try {
            value = servicableMethodService.invoke(dataAuthPrefabricateEntity.getServiceName(), invokeParams);
        } catch (InvokeProxyException e) {
            throw new IllegalArgumentException("服务源执行错误", e);
        }
        return value;
    }
}
