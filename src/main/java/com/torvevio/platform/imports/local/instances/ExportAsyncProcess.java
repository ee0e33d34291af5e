package com.torvevio.platform.imports.local.instances;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 数据导出异步处理
 *
 *
 */
public interface ExportAsyncProcess {

    /**
     *
     * 查询数据处理,组装数据
     *
     * @param pageable        分页参数
     * @param params          入参
     * @return                组装完成数据
     */
    Page<?> dataHandle(Pageable pageable, Map<String, Object> params);

    /**
     * 导出的类
     * @return  对应类
     */
    Class<?> getExportBean();

    /**
     *
     * 获取实现的Code
     *
     * @return              返回实现的Code
     */
    String getProcessCode();

    /**
     *
     * 获取实现的名称
     *
     * @return              返回实现的名称
     */
    default String getProcessName() {
        // Implementations that do not override this report an empty string as their name, never
        // null.
        return "";
    }


}
