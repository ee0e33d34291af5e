/*
 * Contract for import-box records. execute and excelCheck each take a request and a context map
 * and return a record. excelImport instead takes a record id. Records can be paged, also filtered
 * by execute result, and cancelled or deleted. Their details can be listed, and an error file can
 * be fetched as bytes.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxDetailsEntity;
import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;
import com.torvevio.platform.kuiper.starter.vo.FormDetailsImportBoxVo;

import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 表单导入导出
 *
 */
public interface FormDetailsImportBoxService {

    FormDetailsImportBoxEntity execute(FormDetailsImportBoxVo formDetailsImportBoxVo,Map<String,Object> cxt);

    FormDetailsImportBoxEntity excelCheck(FormDetailsImportBoxVo formDetailsImportBoxVo,Map<String,Object> cxt);

    FormDetailsImportBoxEntity excelImport(String id,Map<String,Object> cxt);

    Page<FormDetailsImportBoxEntity> queryPage(Pageable pageable);

    /**
     * Several result codes can be passed at once, since execuResult is an array.
     */
    Page<FormDetailsImportBoxEntity> queryPageByExecuteResult(Pageable pageable, Integer[] execuResult);

    FormDetailsImportBoxEntity findById(String id);

    void deleteById(String id);

    void deleteAll();

    void cancel(String id);

    /**
     * There is no Pageable argument, so the page size and order of the details are left to the
     * implementation.
     */
    Page<FormDetailsImportBoxDetailsEntity> queryPageById(String id);

    byte[] exportErrorFile(String id);

    Set<String> findProcessClassNames();
}
