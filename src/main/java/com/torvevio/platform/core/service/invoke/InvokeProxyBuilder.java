/*
 * Collects request and response handles, either as ready objects or as classes, and build turns
 * them into a DefaultHandleChain wrapped in an InvokeProxy. Classes become objects only at build
 * time, through the binding set for that phase. Handles run in the order they were added, so
 * adding the same one twice makes it run twice.
 */
package com.torvevio.platform.core.service.invoke;

import com.torvevio.platform.core.service.invoke.binding.InvokeRequestHandleBinding;
import com.torvevio.platform.core.service.invoke.binding.InvokeResponseHandleBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.Validate;

public class InvokeProxyBuilder {

    // 请勿更改这里的List泛型，其中既存放handle对象，也存放handle的Class
    private List<? super Object> invokeRequestHandleCredentials = new ArrayList<>(16);
    /**
     * The order of adding here becomes the run order in the chain.
     */
    private List<? super Object> invokeResponseHandleCredentials = new ArrayList<>(16);
    private ClassLoader classLoader;
    private InvokeRequestHandleBinding invokeRequestHandleBinding;
    private InvokeResponseHandleBinding invokeResponseHandleBinding;

    public InvokeProxy build() {
        // Set by addClassLoader, otherwise the calling thread's context loader.
        ClassLoader currentClassLoader = this.classLoader;

        if (currentClassLoader == null) {
            currentClassLoader = Thread.currentThread().getContextClassLoader();
        }

        // Only both lists being empty fails, so a chain of just request handles or just response
        // handles can be built.
        if (invokeRequestHandleCredentials.isEmpty() && invokeResponseHandleCredentials.isEmpty()) {
            throw new IllegalArgumentException("没有发现调用中存在任何的Request Handle和Response Handle，请检查!!");
        }
        // request handles
        List<InvokeRequestHandle> requestHandles = new ArrayList<>(16);
        // Objects are used as given, and a Class is resolved through the request binding, which
        // must be set or Validate.notNull throws NullPointerException. Entries of any other type
        // are dropped.
        for (Object credentialItem : invokeRequestHandleCredentials) {
            if (credentialItem instanceof InvokeRequestHandle) {
                requestHandles.add((InvokeRequestHandle) credentialItem);
            }
            if (credentialItem instanceof Class) {
                Validate.notNull(invokeRequestHandleBinding, "根据设定，需要进行InvokeRequestHandle Class的绑定操作，但是未发现任何invokeRequestHandleBinding对象信息，请检查!!");
                requestHandles.add(invokeRequestHandleBinding.binding((Class<InvokeRequestHandle>) credentialItem));
            }
        }
        // response handles
        List<InvokeResponseHandle> responseHandles = new ArrayList<>(16);
        // Same resolution as above, using the response binding.
        for (Object credentialItem : invokeResponseHandleCredentials) {
            if (credentialItem instanceof InvokeResponseHandle) {
                responseHandles.add((InvokeResponseHandle) credentialItem);
            }
            if (credentialItem instanceof Class) {
                Validate.notNull(invokeResponseHandleBinding, "根据设定，需要进行InvokeResponseHandle Class的绑定操作，但是未发现任何invokeResponseHandleBinding对象信息，请检查!!");
                responseHandles.add(invokeResponseHandleBinding.binding((Class<InvokeResponseHandle>) credentialItem));
            }
        }

        // Each build makes a new chain and proxy, so proxies from one builder keep separate chain
        // state but share any handle objects that were added directly.
        DefaultHandleChain handleChain = new DefaultHandleChain();
        handleChain.setInvokeRequestHandles(requestHandles);
        handleChain.setInvokeResponseHandles(responseHandles);

        InvokeProxy containerProxy = new InvokeProxy();
        containerProxy.setTargetHandleChain(handleChain);

        return containerProxy;
    }

    /**
     * Appends the source's handle entries after this builder's own; the source's class loader and
     * bindings are not taken over.
     */
    public InvokeProxyBuilder copy(InvokeProxyBuilder source) {
        if (source.invokeRequestHandleCredentials != null && source.invokeRequestHandleCredentials.size() > 0) {
            this.invokeRequestHandleCredentials.addAll(source.invokeRequestHandleCredentials);
        }
        if (source.invokeResponseHandleCredentials != null && source.invokeResponseHandleCredentials.size() > 0) {
            this.invokeResponseHandleCredentials.addAll(source.invokeResponseHandleCredentials);
        }
        return this;
    }

    public InvokeProxyBuilder addClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
        return this;
    }

    /**
     * Repeated calls append after earlier entries, so handles run in the order of these calls.
     */
    public InvokeProxyBuilder addInvokeResponseFilter(InvokeResponseHandle... responses) {
        Arrays.stream(responses).forEach((InvokeResponseHandle filter) -> {
            this.invokeResponseHandleCredentials.add(filter);
        });
        return this;
    }

    /**
     * Stores only the classes, which become objects at build, so the response binding must be set
     * before build.
     */
    public InvokeProxyBuilder addInvokeResponseTypeFilter(Class<? extends InvokeResponseHandle>... responseTypes) {
        Arrays.stream(responseTypes).forEach((Class<? extends InvokeResponseHandle> filter) -> {
            this.invokeResponseHandleCredentials.add(filter);
        });
        return this;
    }

    public InvokeProxyBuilder addInvokeRequestFilter(InvokeRequestHandle... requests) {
        Arrays.stream(requests).forEach((InvokeRequestHandle filter) -> {
            this.invokeRequestHandleCredentials.add(filter);
        });
        return this;
    }

    public InvokeProxyBuilder addInvokeRequestTypeFilter(Class<? extends InvokeRequestHandle>... requestTypes) {
        Arrays.stream(requestTypes).forEach((Class<? extends InvokeRequestHandle> filter) -> {
            this.invokeRequestHandleCredentials.add(filter);
        });
        return this;
    }

    /**
     * Needed only when Class entries were added for the request phase.
     */
    public InvokeProxyBuilder setInvokeRequestHandleBinding(InvokeRequestHandleBinding invokeRequestHandleBinding) {
        this.invokeRequestHandleBinding = invokeRequestHandleBinding;
        return this;
    }

    public InvokeProxyBuilder setInvokeResponseHandleBinding(InvokeResponseHandleBinding invokeResponseHandleBinding) {
        this.invokeResponseHandleBinding = invokeResponseHandleBinding;
        return this;
    }
}
