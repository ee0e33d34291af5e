/*
 * Request payload for invoking a servicable method: service name, context params, custom data,
 * form data, the form instance and activity ids, and a list of filter parameters. transAndKeys
 * validates each filter parameter, fills in defaults and collects the parameter names. fill copies
 * the parameters into a KuiperInvokeParams keyed by name. Within transAndKeys, checkValid runs
 * before trans for each entry, so validation sees the operator as the caller sent it, before EQ is
 * defaulted.
 */
package com.torvevio.platform.formengine.starter.service.proxy.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public class InputParamsModel implements Serializable {
    private static final long serialVersionUID = 1L;

    // 业务方法key
    private String serviceName;
    // 调用业务上下文
    private Map<String, Object> params;
    // 自定义数据
    private Map<String, Object> customData;
    // 调用的参数
    private List<KuiperInvokeParamsModel> filterParams;

    // 前端传入的formData
    private JSONObject formData;
    private String formInstanceId;
    private String instanceActivityId;

    /**
     * A null list and an empty list both count as absent.
     */
    public boolean isFilterParamsExist() {
        return filterParams == null ? false : !filterParams.isEmpty();
    }

    /**
     * 将kuiper完整入参信息注入到KuiperInvokeParams中
     */
    public void fill(KuiperInvokeParams params) {
        if (params == null) {
            return;
        }
        filterParams.forEach(e -> {
            params.add(e.getParamName(), e, false);
        });
    }

    /**
     * 保存入参中的key值，并对开发人员构造的Model数据格式校验
     */
    public Set<String> transAndKeys() {
        Set<String> keys = new HashSet<>();
        if (isFilterParamsExist()) {
            for (int index = 0; index < filterParams.size(); index++) {
                // 检验
                checkValid(filterParams.get(index));
                // 转换
                trans(filterParams.get(index), index);
                keys.add(filterParams.get(index).getParamName());
            }
        }
        return keys;
    }

    /**
     * Checks depend on the operator. Region and BETWEEN operators need a List of exactly two
     * non-null values, e.g. [10, 20]. IN and NIN need a non-null value. Any other entry needs a
     * value unless it is an ASC/DESC sort (any case) or a NULL/NOTNULL test. Failures surface as
     * NullPointerException or IllegalArgumentException from Validate.
     */
    public void checkValid(KuiperInvokeParamsModel model) {
        Validate.notNull(model, "传入的筛选参数不能为空，请检查!!");
        Validate.notBlank(model.getParamName(), "传入的参数名不能为空，请检查!!");
        if (model.isRegionOprt(model.getOprtType()) || model.isBetweenOprt(model.getOprtType())) {
            Validate.notNull(model.getCompareValue(), "区间范围以及between筛选条件，不能为空！！");
            Validate.isTrue(model.getCompareValue() instanceof List, "区间范围以及between筛选条件，请用数组方式传递！！");
            List<Object> list = (List<Object>) model.getCompareValue();
            Validate.isTrue(list.size() == 2, "区间范围以及between筛选条件，数组长度不为2，请检查!!");
            list.forEach(e -> {
                Validate.notNull(e, "区间范围以及between筛选条件传入的筛选参数不能为空，请检查!!");
            });
        } else if (model.isInOprt(model.getOprtType())) {
            Validate.notNull(model.getCompareValue(), "IN操作的筛选条件，不能为空！！");
            // 对inOprt的入参标准做要求
            if (model.getCompareValue() instanceof List) {
                List<Object> list = (List<Object>) model.getCompareValue();
                Validate.isTrue(list.size() >= 1, "IN操作的筛选条件，数组长度必须大于等于1，请检查!!");
                list.forEach(e -> {
                    Validate.notNull(e, "IN筛选条件传入的筛选参数不能为空，请检查!!");
                });
            }
        } else if (!StringUtils.equalsIgnoreCase(model.getSortType(), KuiperInvokeParamsModel.SortType.ASC.name())
                && !StringUtils.equalsIgnoreCase(model.getSortType(), KuiperInvokeParamsModel.SortType.DESC.name())
                && !model.nullOprt(model.getOprtType())) {
            Validate.notNull(model.getCompareValue(), "传入的筛选参数不能为空，请检查!!");
        }
    }

    public void trans(KuiperInvokeParamsModel model, int index) {
        // Any non-blank sortType gets the position, not only ASC or DESC.
        if (StringUtils.isNotBlank(model.getSortType())) {
            model.setSortIndex(index);
        }
        // 默认是相等操作
        if (StringUtils.isBlank(model.getOprtType()) && model.getCompareValue() != null) {
            model.setOprtType(KuiperInvokeParamsModel.OprtCharType.EQ.name());
        }
    }

    public String getInstanceActivityId() {
        return instanceActivityId;
    }

    public void setInstanceActivityId(String instanceActivityId) {
        this.instanceActivityId = instanceActivityId;
    }

    public List<KuiperInvokeParamsModel> getFilterParams() {
        return filterParams;
    }

    public void setFilterParams(List<KuiperInvokeParamsModel> filterParams) {
        this.filterParams = filterParams;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, Object> customData) {
        this.customData = customData;
    }

    public JSONObject getFormData() {
        return formData;
    }

    public void setFormData(JSONObject formData) {
        this.formData = formData;
    }

    public String getFormInstanceId() {
        return formInstanceId;
    }

    public void setFormInstanceId(String formInstanceId) {
        this.formInstanceId = formInstanceId;
    }
}
