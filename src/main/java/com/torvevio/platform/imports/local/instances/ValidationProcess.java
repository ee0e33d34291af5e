package com.torvevio.platform.imports.local.instances;

import com.torvevio.platform.imports.local.dto.ImportDto;

import java.util.Map;

/**
 * 数据校验处理
 *
 *
 */
public interface ValidationProcess {

    /**
     *
     * 校验业务处理
     *
     * @param importDto     传入的对象
     * @param params        其他参数
     * @return              校验结果
     */
    Object validationHandle(ImportDto importDto, Map<String, Object> params);

    /**
     * 校验的类
     * @return  类元持有对应类
     */
    Class<?> getValidationBean();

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
