/*
 * Response handler for the listener invocation chain. When an exception was recorded, it logs the
 * context's error message, and then it lets the chain continue.
 */
package com.torvevio.platform.titan.starter.service.invoke.handle.response;

import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 流程监听器调用链的响应处理：记录监听器执行中出现的异常（异常随后由调用链抛给流程引擎）
 *
 */
@Component("ListenerResponseHandle")
public class ListenerResponseHandle implements InvokeResponseHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerResponseHandle.class);

    @Override
    public boolean handleException(InvokeProxyContext context) {
        // Returns true for every context.
        return true;
    }

    @Override
    public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
        // Without an exception nothing is logged. The chain continues either way.
        if (context.isException()) {
            LOGGER.error("流程监听器执行失败：{}", context.getErrMsg());
        }
        chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
    }
}
