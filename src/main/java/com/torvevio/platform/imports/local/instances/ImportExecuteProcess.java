package com.torvevio.platform.imports.local.instances;

import com.torvevio.platform.imports.local.dto.ImportDto;

import java.util.Map;

/**
 * 数据执行导入处理
 *
 *
 */
public interface ImportExecuteProcess {

    /**
     *
     * 同步导入处理
     *
     * @param importDto     导入DTO
     * @param params        其他参数
     */
    void handleSyncData(ImportDto importDto, Map<String, Object> params);

    /**
     *
     * 异步导入处理
     *
     * @param importDto     导入DTO
     * @param params        其他参数
     */
    void handleAsyncData(ImportDto importDto, Map<String, Object> params);

    /**
     *
     * 获取实现的Code
     *
     * @return              返回实现的Code
     */
    String getProcessCode();


}
