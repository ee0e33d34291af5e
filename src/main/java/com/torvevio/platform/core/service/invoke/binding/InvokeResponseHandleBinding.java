/*
 * Makes the response handle object that build uses for a queued Class.
 */
package com.torvevio.platform.core.service.invoke.binding;

import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;

public interface InvokeResponseHandleBinding {

    InvokeResponseHandle binding(Class<InvokeResponseHandle> clazz);
}
