/*
 * Source of rows for an export. From a page request, an optional keyword, a fastjson sort array,
 * an optional filter and a context map, it returns one page of T.
 */
package com.torvevio.platform.kuiper.starter.service.instances.imports;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 导出流程
 *
 */
public interface FormDetailsExportBoxProcess<T> {

    Page<T> exportProcess(Pageable pageable,
                          Optional<String> searchKeyword,
                          JSONArray searchOrder,
                          Optional<JSONArray> searchFilter,
               Map<String, Object> cxt);

    /**
     * Returns an empty name unless an implementation overrides it.
     */
    default String exportProcessName() {
        return "";
    }
}
