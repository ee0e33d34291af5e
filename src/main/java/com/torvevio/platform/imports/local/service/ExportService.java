package com.torvevio.platform.imports.local.service;

import com.torvevio.platform.imports.local.dto.ExportDto;
import com.torvevio.platform.imports.local.entity.ExportEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * exportAsync returns the saved record while the export still runs; exportSync runs the export
 * before returning. Reads, deletes, cancels and downloads act only on records whose executor is
 * the current account.
 */
public interface ExportService {

    /**
     * 异步导出
     *
     * @param exportDto 导出DTO
     * @param params    执行参数
     * @return 导出记录
     */
    ExportEntity exportAsync(ExportDto exportDto, Map<String, Object> params);

    /**
     * 同步导出
     *
     * @param exportDto 导出DTO
     * @param params    执行参数
     * @return 导出记录
     */
    ExportEntity exportSync(ExportDto exportDto, Map<String, Object> params);

    /**
     * 根据id查找
     *
     * @param id id
     * @return 导出记录
     */
    ExportEntity findById(String id);

    /**
     * 分页查找
     *
     * @param pageable pageable
     * @return 导出记录
     */
    Page<ExportEntity> queryPage(Pageable pageable);

    /**
     * 根据id删除
     *
     * @param id id
     */
    void deleteById(String id);

    /**
     * 删除所有
     */
    void deleteAll();

    /**
     * 取消导出
     *
     * @param id id
     */
    void cancel(String id);

    /**
     * 下载导出
     *
     * @param id id
     * @return 导出文件的字节数据
     */
    byte[] download(String id);
}
