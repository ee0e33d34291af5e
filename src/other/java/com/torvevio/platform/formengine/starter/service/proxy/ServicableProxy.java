/*
 * Runs one call through three ordered stages that share a single ServicableContext: request
 * filters, then handlers, then response filters. The nested Build collects the stages, checks that
 * each stage is non-empty and that a class loader is set, sorts each stage by ascending sort
 * index, and creates the context seeded with the class loader and the method entity. eve walks the
 * request filters until one ends the chain or fails. It runs the handlers unless that happened,
 * always runs the response filters to pick the return value, and on failure throws a
 * ServicableException wrapping the error or one of its causes.
 */
package com.torvevio.platform.formengine.starter.service.proxy;

import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;
import com.torvevio.platform.formengine.starter.service.proxy.exception.ServicableException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用代理器。本代理器将按照创建顺序依次执行调用器过滤器，其中可以有调用数据过滤器和调用结果过滤器。 如果调用过程中出现异常，也将自动调用异常处理过滤器。
 * 如果调用过程出现异常，那么异常将会被包装成 {@link ServicableException} 对象
 *
 */
public final class ServicableProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServicableProxy.class);

    /**
     * 调用过滤器
     */
    private List<ServicableHandler> currentServicableHandler;

    /**
     * 请求前置过滤器
     */
    private List<ServicableRequestFilter> currentServicableRequestFilters;

    /**
     * 请求后置过滤器
     */
    private List<ServicableResponseFilter> currentServicableResponseFilters;

    /**
     * 调用上下文
     */
    private ServicableContext servicableContext;

    /**
     * Private so instances come only from Build, which fills every field.
     */
    private ServicableProxy() {
    }

    /**
     * 回去调用结果，在这里，将按照链对象的逻辑顺序依次执行对象
     *
     * @return 返回结果对象
     */
    public Object eve() {
        // isException also picks up the context's own flag after each request filter, so a filter
        // can mark the call as failed without throwing.
        boolean isException = false;
        boolean isEnd = false;
        //设置数据请求拦截器，拦截器是做前置处理
        for (ServicableRequestFilter requestFilterItem : currentServicableRequestFilters) {
            ServicableRequestFilter.ChainLogic chainLogic = null;
            try {
                chainLogic = requestFilterItem.doFilter(servicableContext);
                isException = servicableContext.isException();
                // END skips the remaining request filters and every handler; BREAK only skips the
                // remaining request filters; any other value, including null, moves on to the next
                // filter.
                if (chainLogic == ServicableRequestFilter.ChainLogic.END) {
                    //说明后续的拦截器和调用处理器都不需要再执行，直接进行返回值处理即可。
                    isEnd = true;
                    break;
                } else if (chainLogic == ServicableRequestFilter.ChainLogic.BREAK) {
                    break;
                }
            } catch (Throwable e) {
                // The error and the failing filter are recorded on the context so response filters
                // can inspect them; the loop stops at the first failure.
                LOGGER.error(e.getMessage());
                servicableContext.setErrFilter(requestFilterItem);
                servicableContext.setErrMsg(e.getMessage());
                servicableContext.setException(true);
                servicableContext.setException(e);
                if (e instanceof ServicableException) {
                    servicableContext.setServicableException(true);
                }
                isException = true;
                break;
            }
        }
        //走到这里，只有三种情况，一种是前面调用过程执行了异常；二是前面的调用类型为 END 指明不需要执行后面的调用处理器直接返回结果；三是前面的调用过程正常结束，接下来需要继续调用后续的调用器
        if (!isException && !isEnd) {
            //在这里执行请求的动作
            for (ServicableHandler handlerItem : currentServicableHandler) {
                try {
                    // Handlers run in sort order on the same context; the first throwable is
                    // recorded like a request-filter error and stops the remaining handlers.
                    handlerItem.doHandler(servicableContext);
                } catch (Throwable e) {
                    LOGGER.error(e.getMessage());
                    servicableContext.setErrFilter(handlerItem);
                    servicableContext.setErrMsg(e.getMessage());
                    servicableContext.setException(true);
                    servicableContext.setException(e);
                    if (e instanceof ServicableException) {
                        servicableContext.setServicableException(true);
                    }
                    isException = true;
                    break;
                }
            }
        }
        //不论是否有异常，这一步都是需要被执行。
        //响应拦截器做后置处理，编制返回值
        Object currentReturn = null;
        // Response filters run whether or not a failure occurred; after a failure only filters
        // whose handleException is true are called, and their getReturn is not read.
        for (ServicableResponseFilter responseFilterItem : currentServicableResponseFilters) {
            try {
                ServicableResponseFilter.ChainLogic chainLogic = null;
                if (isException && responseFilterItem.handleException()) {
                    chainLogic = responseFilterItem.doFilter(servicableContext, servicableContext.getException());
                } else if (isException) {
                    continue;
                } else {
                    // On the success path the filter still receives the context's current
                    // exception.
                    chainLogic = responseFilterItem.doFilter(servicableContext, servicableContext.getException());
                    Object itemReturn = responseFilterItem.getReturn();
                    // A filter's return is taken only when it gave a non-null logic and a non-null
                    // value; a later filter's value replaces an earlier one, e.g. returns "a" then
                    // "b" leave "b" as the result.
                    if (chainLogic != null && itemReturn != null) {
                        currentReturn = itemReturn;
                        servicableContext.setResult(currentReturn);
                    }
                }
                // BREAK stops the remaining response filters in either branch.
                if (chainLogic == ServicableResponseFilter.ChainLogic.BREAK) {
                    break;
                }
            } catch (Throwable e) {
                throw e;
            }
        }
        if (isException) {
            Throwable currente = servicableContext.getException();
            // stackParent pushes the throwable and then each cause, so the deepest cause ends up
            // on top. With two or fewer entries the recorded throwable is wrapped as is; otherwise
            // the deepest cause is discarded and the one below it is wrapped. Example: A caused by
            // B caused by C gives [A, B, C], so C is popped and B is wrapped; A caused only by B
            // gives size 2, so A is wrapped.
            Stack<Throwable> exceptionStack = new Stack<>();
            ServicableProxy.stackParent(currente, exceptionStack);
            if (exceptionStack.size() <= 2) {
                throw new ServicableException(servicableContext, currente);
            }
            exceptionStack.pop();
            currente = exceptionStack.pop();
            throw new ServicableException(servicableContext, currente);
        }
        // Null when no response filter supplied a value.
        return currentReturn;
    }

    private static void stackParent(Throwable currentThrowable, Stack<Throwable> exceptionStack){
        // Recursion stops at a null cause or at a throwable that is its own cause.
        Throwable parent = currentThrowable.getCause();
        exceptionStack.push(currentThrowable);
        if(parent != null && parent != currentThrowable){
            stackParent(parent, exceptionStack);
        }
    }

    /**
     * Collects the stages and the method entity for one proxy; each add method appends in call
     * order and returns the builder for chaining.
     */
    public static class Build {
        /**
         * 调用过滤器
         */
        private List<ServicableHandler> servicableHandlers = new LinkedList<>();
        /**
         * 请求前置过滤器
         */
        private List<ServicableRequestFilter> servicableRequestFilters = new LinkedList<>();
        /**
         * 请求后置过滤器
         */
        private List<ServicableResponseFilter> servicableResponseFilters = new LinkedList<>();
        /**
         * 当前调用的方法
         */
        private ServicableMethodEntity servicableMethodEntity;
        /**
         * 类加载器。将指定统一的类加载器，来处理调用语义
         */
        private ClassLoader classLoader;

        public ServicableProxy build() {
            // build requires at least one handler, one request filter, one response filter and a
            // class loader; addServicableMethodEntity must also have been called, since the
            // entity's class is read below.
            Validate.isTrue(servicableHandlers != null && !servicableHandlers.isEmpty(), "调用器构建时，至少要有一个调用处理节点（ServicableHandler）");
            Validate.isTrue(servicableRequestFilters != null && !servicableRequestFilters.isEmpty(), "调用器构建时，至少要有一个请求处理节点（ServicableRequestFilter）");
            Validate.isTrue(servicableResponseFilters != null && !servicableResponseFilters.isEmpty(), "调用器构建时，至少要有一个响应处理节点（ServicableResponseFilter）");
            Validate.notNull(classLoader, "调用器构建时，需要指定统一的类加载器");
            // Sorting is ascending by getSortIndex and, because List.sort is stable, stages with
            // equal indexes keep the order in which they were added.
            servicableHandlers.sort((target, source) -> target.getSortIndex() - source.getSortIndex());
            servicableRequestFilters.sort((target, source) -> target.getSortIndex() - source.getSortIndex());
            servicableResponseFilters.sort((target, source) -> target.getSortIndex() - source.getSortIndex());
            ServicableProxy servicableProxy = new ServicableProxy();
            // The proxy keeps these same list objects rather than copies, so adding to this
            // builder after build also changes the built proxy.
            servicableProxy.currentServicableHandler = servicableHandlers;
            servicableProxy.currentServicableRequestFilters = servicableRequestFilters;
            servicableProxy.currentServicableResponseFilters = servicableResponseFilters;
            // Each build creates a fresh context; repeated eve calls on one proxy reuse it,
            // including any flags and result left by earlier calls.
            servicableProxy.servicableContext = new ServicableContext();
            servicableProxy.servicableContext.setClassLoader(classLoader);
            // The method entity is stored in chainParams under its runtime class name, e.g. the
            // fully qualified ServicableMethodEntity name when no subclass is passed.
            servicableProxy.servicableContext.getChainParams().put(servicableMethodEntity.getClass().getName(), servicableMethodEntity);
            return servicableProxy;
        }

        /**
         * 调用链中添加该方法的元数据对象
         *
         * @param servicableMethodEntity 方法的元数据对象
         * @return 修改后的构建器对象
         */
        public Build addServicableMethodEntity(ServicableMethodEntity servicableMethodEntity) {
            // Replaces any entity set earlier; only the last one reaches the context.
            this.servicableMethodEntity = servicableMethodEntity;
            return this;
        }

        /**
         * 调用过程中所使用的统一类加载器
         *
         * @param classLoader 类加载器
         * @return 修改后的构建器对象
         */
        public Build addClassLoader(ClassLoader classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        /**
         * 添加调用过滤器
         *
         * @param handlers 调用过滤器
         * @return 修改后的构建器对象
         */
        public Build addServicableHandler(ServicableHandler... handlers) {
            // Handlers are appended, and this order matters only among handlers with equal sort
            // indexes.
            Arrays.stream(handlers).forEach(filter -> servicableHandlers.add(filter));
            return this;
        }

        /**
         * 添加结果处理过滤器
         *
         * @param responses 结果处理过滤器
         * @return 修改后的构建器对象
         */
        public Build addServicableResponseFilter(ServicableResponseFilter... responses) {
            Arrays.stream(responses).forEach(filter -> servicableResponseFilters.add(filter));
            return this;
        }

        /**
         * 添加请求处理过滤器
         *
         * @param requests 请求过滤器
         * @return 修改后的构建器对象
         */
        public Build addServicableRequestFilter(ServicableRequestFilter... requests) {
            Arrays.stream(requests).forEach(filter -> servicableRequestFilters.add(filter));
            return this;
        }

    }
}
