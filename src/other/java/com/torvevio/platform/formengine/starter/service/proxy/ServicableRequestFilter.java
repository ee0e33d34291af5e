package com.torvevio.platform.formengine.starter.service.proxy;

import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;
import com.torvevio.platform.formengine.starter.service.proxy.exception.ServicableException;

/**
 * 调用请求过滤器。该接口的设计是用于设定在转调子调用器之前的前置过滤器机制
 *
 */
public interface ServicableRequestFilter extends ServicableFilter {

    /**
     * The proxy treats a null result like CONTINUE. END is the only value that skips the handlers.
     */
    public static enum ChainLogic {
        /**
         * 本过滤器执行完成后，继续执行后续的调用流程
         */
        CONTINUE,
        /**
         * 本过滤器执行完成后，跳过后续的请求过滤器，继续执行调用处理器
         */
        BREAK,
        /**
         * 本过滤器执行完成后，直接开始进行返回值操作
         */
        END
    }


    /**
     * 执行调用器的内容。会有很多实现类来继承它。参考 chain of responsibility 模式
     *
     * @param context 调用对象
     * @return 返回一个逻辑执行类型，共有三个值，{@link ChainLogic#CONTINUE}、{@link ChainLogic#BREAK} 和 {@link ChainLogic#END}，含义见各枚举值说明
     * @throws ServicableException 异常对象
     */
    ChainLogic doFilter(ServicableContext context) throws ServicableException;
}
