/*
 * Runs the handles of one proxy call as nested calls, where each handle gets this chain and moves
 * on by calling doHandle again. Request handles run first in list order, then response handles.
 * The shared indices and the remembered context tell each nested call which handle comes next. A
 * failing request handle or a BREAK cuts the request phase short and starts the response phase.
 */
package com.torvevio.platform.core.service.invoke;

import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;

import java.util.List;

public class DefaultHandleChain extends AbstractHandleChain {

    private List<InvokeRequestHandle> currentInvokeRequestHandles;
    private List<InvokeResponseHandle> currentInvokeResponseHandles;
    /**
     * Within one call both indices only move forward; a new context starts them again at 0.
     * Setting the request index to the list size is how the rest of the request phase is skipped.
     */
    private int currentRequestIndex = 0;
    private int currentResponseIndex = 0;
    private InvokeProxyContext currentContext;

    @Override
    public void doHandle(InvokeProxyContext context, ChainLogic chainLogic) throws InvokeProxyException {
        if ((currentInvokeRequestHandles == null || currentInvokeRequestHandles.isEmpty())
                && (currentInvokeResponseHandles == null || currentInvokeResponseHandles.isEmpty())) {
            throw new IllegalArgumentException("未发现任何request请求连处理节点、任何response请求连处理节点，请检查!!");
        }
        // The proxy gives each call a new context, so a context not seen yet begins a new run.
        if (this.currentContext != context) {
            this.currentContext = context;
            this.currentRequestIndex = 0;
            this.currentResponseIndex = 0;
        }
        int maxRequestHandlesSize = this.currentInvokeRequestHandles.size();
        int maxResponseHandlesSize = this.currentInvokeResponseHandles.size();
        // Reached when a handle calls the chain after every handle has been taken, such as the
        // last response handle passing on, so nothing more runs.
        if (this.currentRequestIndex >= maxRequestHandlesSize
                && this.currentResponseIndex >= maxResponseHandlesSize) {
            rethrowException(context);
            return;
        }
        if (this.currentRequestIndex < maxRequestHandlesSize
                && chainLogic == ChainLogic.CONTINUE) {
            // The index moves before the handle runs, so the handle's own doHandle call takes the
            // next one. With two request handles and one response handle, the calls nest as
            // request 0, request 1, then response 0.
            InvokeRequestHandle currentHandle = currentInvokeRequestHandles.get(this.currentRequestIndex++);
            // This try also wraps every later handle, since they run nested inside this call.
            try {
                currentHandle.doHandle(context, this);
            } catch (Exception e) {
                // request节点出现异常后，跳过剩余的request节点，直接进入response节点处理
                buildException(context, e);
                // Moving the index to the end makes the recursive call start the response phase
                // instead of running the next request handle.
                this.currentRequestIndex = maxRequestHandlesSize;
                this.doHandle(context, ChainLogic.CONTINUE);
            }
            rethrowException(context);
            return;
        }
        // 跳过剩余的request节点，直接进入response节点处理
        if (this.currentRequestIndex < maxRequestHandlesSize 
                && chainLogic == ChainLogic.BREAK) {
            this.currentRequestIndex = maxRequestHandlesSize;
            // A handle that passes BREAK lands here, and the response phase still runs; only the
            // remaining request handles are skipped.
            this.doHandle(context, ChainLogic.CONTINUE);
            rethrowException(context);
            return;
        }
        // BREAK matches nothing once requests are done, so a response handle passing BREAK ends
        // the chain without running later response handles.
        if (this.currentResponseIndex < maxResponseHandlesSize
                && this.currentRequestIndex >= maxRequestHandlesSize
                && chainLogic == ChainLogic.CONTINUE) {
            InvokeResponseHandle currentHandle = this.currentInvokeResponseHandles.get(this.currentResponseIndex++);
            // With an exception pending, a handle runs only if handleException returns true, and
            // whether later handles run depends on that handle calling the chain.
            if (context.isException() && currentHandle.handleException(context)) {
                currentHandle.doHandle(context, this);
                rethrowException(context);
                return;
            } else if (context.isException() && !currentHandle.handleException(context)) {
                // 当前response节点不处理异常，交给下一个response节点
                this.doHandle(context, chainLogic);
                rethrowException(context);
                return;
            } else {
                try {
                    currentHandle.doHandle(context, this);
                } catch (Exception e) {
                    // Without a pending exception, a failure in a response handle is wrapped and
                    // thrown instead of being passed on to later response handles.
                    buildException(context, e);
                    throw new InvokeProxyException(context, e);
                }
            }
        }
        rethrowException(context);
    }

    void setInvokeRequestHandles(List<InvokeRequestHandle> currentInvokeRequestHandles) {
        this.currentInvokeRequestHandles = currentInvokeRequestHandles;
    }

    void setInvokeResponseHandles(List<InvokeResponseHandle> currentInvokeResponseHandles) {
        this.currentInvokeResponseHandles = currentInvokeResponseHandles;
    }
}
