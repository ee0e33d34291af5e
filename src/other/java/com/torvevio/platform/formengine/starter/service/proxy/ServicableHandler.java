package com.torvevio.platform.formengine.starter.service.proxy;

import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;
import com.torvevio.platform.formengine.starter.service.proxy.exception.ServicableException;

/**
 * 本接口时调用管理器的基础接口，它将设定调用的基础步骤和流程。参考 chain of responsibility 模式
 *
 */
public interface ServicableHandler extends ServicableFilter {

    /**
     * 执行调用器的内容。会有很多实现类来继承它。参考 chain of responsibility 模式
     *
     * @param context 调用对象
     * @throws ServicableException 异常对象
     */
    void doHandler(ServicableContext context) throws ServicableException;
}
