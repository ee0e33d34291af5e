/*
 * A response step that, while context.isException() is true, runs only if handleException returns
 * true.
 */
package com.torvevio.platform.core.service.invoke;

import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;

public interface InvokeResponseHandle {

    boolean handleException(InvokeProxyContext context);

    void doHandle(InvokeProxyContext invokeProxyContext, HandleChain chain) throws InvokeProxyException;
}
