package com.torvevio.platform.imports.local.instances;

import java.util.Collection;
import java.util.Map;

/**
 * 数据导出同步处理
 *
 *
 */
public interface ExportSyncProcess {

    /**
     * 查询数据处理,组装数据
     *
     * @param params 入参
     * @return 组装完成数据
     */
    Collection<?> dataHandle(Map<String, Object> params);

    /**
     * 导出的类
     *
     * @return 类元持有对应类
     */
    Class<?> getExportBean();

    /**
     * 获取实现的Code
     *
     * @return 返回实现的Code
     */
    String getProcessCode();

    /**
     * 获取实现的名称
     *
     * @return 返回实现的名称
     */
    default String getProcessName() {
        // Without an override the name is an empty string, not null.
        return "";
    }

}
