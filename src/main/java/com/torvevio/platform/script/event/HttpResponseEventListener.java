package com.torvevio.platform.script.event;

import com.alibaba.fastjson.JSON;

public interface HttpResponseEventListener {

    /**
     * http 请求成功后对响应数据的处理
     * 
     * @param response 响应对象
     * @return 解析的响应实体
     */
    public JSON onHttpSuccessResponse(Object response);

    /**
     * http 请求失败后对响应数据的处理
     *
     * @param throwable 失败时的异常
     */
    public JSON onHttpFailResponse(Throwable throwable);
}
