/*
 * Makes the request handle object that build uses for a queued Class.
 */
package com.torvevio.platform.core.service.invoke.binding;

import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;

public interface InvokeRequestHandleBinding {

    InvokeRequestHandle binding(Class<InvokeRequestHandle> clazz);
}
