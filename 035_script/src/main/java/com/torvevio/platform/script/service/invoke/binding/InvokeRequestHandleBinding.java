package com.torvevio.platform.script.service.invoke.binding;

import com.torvevio.platform.script.service.invoke.InvokeRequestHandle;

public interface InvokeRequestHandleBinding {

    /**
     * Called once for each class entry on every build. The returned handle goes into the chain as
     * it is.
     */
    InvokeRequestHandle binding(Class<InvokeRequestHandle> clazz);
}
