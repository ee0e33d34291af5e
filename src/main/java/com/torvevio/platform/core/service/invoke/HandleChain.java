/*
 * Lets a handle pass control on by calling doHandle with its context: CONTINUE moves to the next
 * handle, and BREAK skips the rest of the request handles.
 */
package com.torvevio.platform.core.service.invoke;

import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;

public interface HandleChain {

    /**
     * 链输出逻辑
     */
    public static enum ChainLogic {

        /**
         * 继续处理逻辑，也就是说，处理完成当前的request或者response后，将流程提交给下一个request或者response节点继续处理，这种处理方式是真正处理链的方式
         */
        CONTINUE, 
        
        /**
         * 跳断当前的请求，直接进入到response前的最后一跳逻辑
         */
        BREAK;
    }

    void doHandle(InvokeProxyContext context, ChainLogic chainLogic) throws InvokeProxyException;
}
