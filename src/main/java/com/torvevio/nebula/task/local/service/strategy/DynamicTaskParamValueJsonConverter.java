/*
 * Converts task method parameter values to and from JSON text with fastjson. canConverter claims
 * only non-JDK types: it excludes boxed primitives, Boolean and Character by identity, and any
 * type whose name contains "java." or "javax.". isDefault still marks it as the fallback for every
 * type. Serialization and parsing ignore the parameter index.
 */
package com.torvevio.nebula.task.local.service.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.torvevio.nebula.task.service.strategy.DynamicTaskParamValueConverter;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("_DynamicTaskParamValueJsonConverter")
public class DynamicTaskParamValueJsonConverter implements DynamicTaskParamValueConverter {

    /**
     * The name check matches anywhere in the type name. "com.example.Order" yields -1 and is
     * accepted; "java.time.LocalDate" yields 0 and "com.example.Page<java.lang.String>" also
     * matches, so both are declined.
     */
    @Override
    public boolean canConverter(int index, Type paramType) {
        if (paramType == Integer.class) {
            return false;
        }
        if (paramType == Double.class) {
            return false;
        }
        if (paramType == Float.class) {
            return false;
        }
        if (paramType == Long.class) {
            return false;
        }
        if (paramType == Short.class) {
            return false;
        }
        if (paramType == Byte.class) {
            return false;
        }
        if (paramType == Boolean.class) {
            return false;
        }
        if (paramType == Character.class) {
            return false;
        }
        if (paramType instanceof CharSequence) {
            return false;
        }
        if (paramType instanceof Iterable) {
            return false;
        }
        String paramClassName = paramType.getTypeName();
        if (StringUtils.indexOfAny(paramClassName, "java.", "javax.") != -1) {
            return false;
        }
        return true;
    }

    /**
     * The JSON form serves every type, so this converter is also the default for the types it
     * declines above (String, boxed primitives and other JDK types).
     */
    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    public String serialize(int index, Type paramType, Object value) {
        return JSONObject.toJSONString(value);
    }

    @Override
    public Object deserialize(int index, Type paramType, String value) {
        // Parsing into the full Type keeps generic element types; the empty feature array adds no
        // parser options.
        return JSONArray.parseObject(value, paramType, new Feature[0]);
    }
}
