/*
 * Map from name to filter parameter model, filled by InputParamsModel.fill and read by key. Keys
 * must be non-blank and unique on add, and get and getValue reject blank keys. containsKey and
 * remove accept any key.
 */
package com.torvevio.platform.formengine.starter.service.proxy.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;

public class KuiperInvokeParams implements Serializable {
    private static final long serialVersionUID = -1420712485773640690L;

    private Map<String, KuiperInvokeParamsModel> kuiperInvokeParams = new HashMap<>();

    /**
     * A second add under the same key throws IllegalArgumentException rather than overwriting. A
     * null model is stored as given.
     */
    public void add(String key, KuiperInvokeParamsModel model, boolean existFilterParams) {
        Validate.notBlank(key, "KuiperInvokeParams中，key值不能为空，请检查!!");
        Validate.isTrue(!containsKey(key), "KuiperInvokeParams中，%s值重复，请检查!!", key);
        kuiperInvokeParams.put(key, model);
    }

    public KuiperInvokeParamsModel get(String key) {
        Validate.notBlank(key, "获取KuiperInvokeParams时，传入key值不能为空，请检查!!");
        return kuiperInvokeParams.get(key);
    }

    /**
     * Returns null both for an absent key and for a present model whose compareValue is null.
     */
    public Object getValue(String key) {
        Validate.notBlank(key, "获取KuiperInvokeParams时，传入key值不能为空，请检查!!");
        if (get(key) == null) {
            return null;
        }
        return kuiperInvokeParams.get(key).getCompareValue();
    }

    public boolean containsKey(String key) {
        return kuiperInvokeParams.containsKey(key);
    }

    public boolean isEmpty() {
        return kuiperInvokeParams.isEmpty();
    }

    /**
     * Returns the backing map's view, so removals through it change this object.
     */
    public Set<String> keySet() {
        return kuiperInvokeParams.keySet();
    }

    public Set<Map.Entry<String, KuiperInvokeParamsModel>> entrySet() {
        return kuiperInvokeParams.entrySet();
    }

    public KuiperInvokeParamsModel remove(String key) {
        return kuiperInvokeParams.remove(key);
    }
}
