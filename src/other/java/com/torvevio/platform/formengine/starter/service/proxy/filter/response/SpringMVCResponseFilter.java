/*
 * Response filter at sort index 0 that copies the invoked method's result out of the context so
 * getReturn can hand it back. When the context is flagged as an exception, it stops the chain with
 * BREAK instead.
 */
package com.torvevio.platform.formengine.starter.service.proxy.filter.response;

import com.torvevio.platform.formengine.starter.service.proxy.ServicableResponseFilter;
import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;

public class SpringMVCResponseFilter implements ServicableResponseFilter {

    private Object result;

    @Override
    public int getSortIndex() {
        return 0;
    }

    @Override
    public boolean handleException() {
        return false;
    }

    @Override
    public Object getReturn() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    @Override
    public ChainLogic doFilter(ServicableContext context, Throwable e) {
        // On failure the previously stored result is left as it was.
        if (context.isException()) {
            return ChainLogic.BREAK;
        } else {
            Object tempResult = context.getResult();
            setResult(tempResult);
            return ChainLogic.CONTINUE;
        }
    }
}
