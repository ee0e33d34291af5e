/*
 * Wraps one shared Jackson ObjectMapper for conversion, parsing and serialising, and bridges into
 * fastjson's JSONObject. The mapper ignores unknown JSON fields and writes property-less objects
 * as {} instead of failing. Conversion and parsing log failures and return null, so null means
 * absent input or a failed conversion alike, while serialising rethrows.
 */
package com.torvevio.platform.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON转换工具（基于Jackson），输入可以是普通对象，也可以是fastjson的JSONObject/JSONArray
 */
public class JsonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * A configured ObjectMapper can be shared between threads, so one instance serves every call.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JsonUtils() {
        throw new IllegalStateException("静态工具类不支持实例化");
    }

    /**
     * 将对象转换为指定类型，null或转换失败时返回null
     */
    public static <T> T convert(Object source, Class<T> targetClass) {
        if (source == null) {
            return null;
        }
        try {
            // convertValue maps through Jackson's tree model, so a fastjson JSONObject, being a
            // Map, converts like any map, e.g. {"id":"1"} into a bean with setId.
            return OBJECT_MAPPER.convertValue(source, targetClass);
        } catch (IllegalArgumentException e) {
            LOGGER.warn(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 将对象转换为指定的泛型类型，null或转换失败时返回null
     */
    public static <T> T convert(Object source, TypeReference<T> typeReference) {
        if (source == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.convertValue(source, typeReference);
        } catch (IllegalArgumentException e) {
            LOGGER.warn(e.getMessage(), e);
            return null;
        }
    }

    /**
     * JSON字符串转为对象，空串或解析失败时返回null
     */
    public static <T> T json2Obj(String json, Class<T> targetClass) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json, targetClass);
        } catch (JsonProcessingException e) {
            LOGGER.warn(e.getMessage(), e);
            return null;
        }
    }

    /**
     * JSON字符串转为泛型对象，空串或解析失败时返回null
     */
    public static <T> T json2Obj(String json, TypeReference<T> typeReference) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json, typeReference);
        } catch (JsonProcessingException e) {
            LOGGER.warn(e.getMessage(), e);
            return null;
        }
    }

    /**
     * 对象转为JSON字符串
     */
    public static String obj2JsonString(Object source) {
        if (source == null) {
            return null;
        }
        try {
            // Unlike the readers, a serialisation failure is rethrown as IllegalArgumentException.
            return OBJECT_MAPPER.writeValueAsString(source);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * 对象转为fastjson的JSONObject
     */
    public static JSONObject toJSONObject(Object source) {
        if (source == null) {
            return null;
        }
        if (source instanceof JSONObject) {
            return (JSONObject) source;
        }
        // A String is parsed as JSON text, since serialising it would yield a quoted string that
        // cannot parse to an object; other objects go through Jackson first, so Jackson's naming
        // rules decide the keys.
        if (source instanceof String) {
            return JSON.parseObject((String) source);
        }
        return JSON.parseObject(obj2JsonString(source));
    }
}
