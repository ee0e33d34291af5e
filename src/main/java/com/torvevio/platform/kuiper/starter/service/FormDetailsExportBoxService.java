/*
 * Contract for export-box records. An export starts from a request and a context map and returns
 * the created record. That record can then be looked up, paged, cancelled, deleted alone or with
 * all others, and downloaded as bytes.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.FormDetailsExportBoxEntity;
import com.torvevio.platform.kuiper.starter.vo.FormDetailsExportBoxVo;

import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 表单导入导出
 *
 */
public interface FormDetailsExportBoxService {

    FormDetailsExportBoxEntity export(FormDetailsExportBoxVo formDetailsExportBoxVo,Map<String,Object> cxt);

    FormDetailsExportBoxEntity findById(String id);

    Page<FormDetailsExportBoxEntity> queryPage(Pageable pageable);

    void deleteById(String id);

    void deleteAll();

    void cancel(String id);

    byte[] download(String id);

    Set<String> findProcessClassNames();
}
