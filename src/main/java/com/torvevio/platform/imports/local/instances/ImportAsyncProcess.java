package com.torvevio.platform.imports.local.instances;

import java.util.Map;

/**
 * 数据导入异步处理
 *
 *
 */
public interface ImportAsyncProcess {

    /**
     *
     * 业务处理
     *
     * @param object        传入的对象
     * @param params        其他参数
     */
    void dataHandle(Object object, Map<String, Object> params);

    /**
     * 导入的类
     * @return  类元持有对应类
     */
    Class<?> getImportBean();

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
        // Without an override the name is an empty string, not null.
        return "";
    }


}
