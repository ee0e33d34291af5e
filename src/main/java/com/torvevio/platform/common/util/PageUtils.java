/*
 * Rebuilds a Spring Data page from the JSON shape of a serialized Page. It reads a pageable object
 * with pageNumber and pageSize, a totalElements count, and a content array that is converted to
 * the target element type. Missing parts fall back to page 0, the default page size, a total of 0
 * or an empty list.
 */
package com.torvevio.platform.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.torvevio.platform.common.constant.Constants;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * 分页工具类
 *
 */
public class PageUtils {

    private PageUtils() {
        throw new IllegalStateException("静态工具类不支持实例化");
    }

    /**
     * 转换成分页信息
     *
     * @param json 结果
     * @param typeReference 类型
     * @param <T> T
     * @return 分页
     */
    public static <T> Page<T> convert2Page(JSONObject json, TypeReference<List<T>> typeReference) {
        if (json == null) {
            return Page.empty(
                    PageRequest.of(0, Constants.DEFAULT_PAGE_SIZE)
            );
        }
        JSONObject pageableJson = json.getJSONObject("pageable");
        int pageNumber = 0;
        int pageSize = Constants.DEFAULT_PAGE_SIZE;
        if (pageableJson != null) {
            pageNumber = pageableJson.getIntValue("pageNumber");
            pageSize = pageableJson.getIntValue("pageSize");
        }
        // Covers both a missing pageSize, which getIntValue reads as 0, and an explicit 0, which
        // PageRequest.of would reject.
        if (pageSize == 0) {
            pageSize = Constants.DEFAULT_PAGE_SIZE;
        }
        Pageable pageable = PageRequest.of(pageNumber, pageSize);
        long total = json.getLongValue("totalElements");
        JSONArray content = json.getJSONArray("content");
        List<T> list = JsonUtils.convert(content, typeReference);
        // A null conversion result becomes an empty list, so the page content is never null.
        list = list == null ? Lists.newArrayList() : list;

        return new PageImpl<>(list, pageable, total);
    }
}
