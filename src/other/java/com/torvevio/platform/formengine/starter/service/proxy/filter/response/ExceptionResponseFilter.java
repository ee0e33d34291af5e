/*
 * Response filter that says it handles exceptions and sits at sort index 0. getReturn gives back
 * whatever was stored through setReturn. Its doFilter ignores the context and always lets the
 * chain continue.
 */
package com.torvevio.platform.formengine.starter.service.proxy.filter.response;

import com.torvevio.platform.formengine.starter.service.proxy.ServicableResponseFilter;
import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;

public class ExceptionResponseFilter implements ServicableResponseFilter {

    private Object result;

    @Override
    public int getSortIndex() {
        return 0;
    }

    @Override
    public boolean handleException() {
        return true;
    }

    @Override
    public Object getReturn() {
        return result;
    }

    public void setReturn(Object result) {
        this.result = result;
    }

    @Override
    public ChainLogic doFilter(ServicableContext context, Throwable e) {
        return ChainLogic.CONTINUE;
    }

}
