/*
 * Wraps a handler's return value or thrown exception in a ResponseModel using the builders
 * inherited from BaseController, then converts it to a fastjson JSON tree, so every outcome leaves
 * in the same envelope.
 */
package com.torvevio.platform.common.controller.notifier;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.datasource.event.HttpResponseEventListener;

import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * tempus 通用数据库代码的HTTP响应对象输出定制的示例类
 *
 */
@Component
public class HttpResponseEventListenerImpl extends BaseController implements HttpResponseEventListener {

    /**
     * 如果客户端在调用的过程中，HTTP请求拦截器并没有拦截到任何的问题，则会触发此请求，此方法需要返回一个经过封装和处理之后的响应对象
     * 
     * @param appDataSources 当前Http请求的真实响应输出对象
     * @return JSON对象
     */
    @SuppressWarnings("unchecked")
    @Override
    public JSON onHttpSuccessResponse(Object appDataSources) {
        // A null result goes to the no-argument builder rather than being wrapped as data.
        if (appDataSources == null) {
            ResponseModel result = this.buildHttpResult();
            return (JSON) JSON.toJSON(result);
        } else {
            // Any Collection implementation, such as a List or Set, goes to the collection
            // overload with an empty string array, and every other object goes to the
            // single-object overload.
            if (Collection.class.isAssignableFrom(appDataSources.getClass())) {
                ResponseModel result = this.buildHttpResultW((Collection<Object>) appDataSources, new String[] {});
                return (JSON) JSON.toJSON(result);
            } else {
                ResponseModel result = this.buildHttpResultW(appDataSources);
                return (JSON) JSON.toJSON(result);
            }
        }
    }

    /**
     * 在处理方法时出现了异常，则会触发此方法
     * 
     * @param e 抛出的异常
     * @return JSON对象
     */
    @Override
    public JSON onHttpFailResponse(Throwable e) {
        ResponseModel result = this.buildHttpResultForException(e);
        return (JSON) JSON.toJSON(result);
    }

}
