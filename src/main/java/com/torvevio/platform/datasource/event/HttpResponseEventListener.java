package com.torvevio.platform.datasource.event;

import com.alibaba.fastjson.JSON;

/**
 * HTTP事件监听器
 *
 */
public interface HttpResponseEventListener {
    /**
     * 响应成功
     *
     * @param success success
     * @return json
     */
    JSON onHttpSuccessResponse(Object success);

    /**
     * 响应失败
     * @param failure failure
     * @return json
     */
    JSON onHttpFailResponse(Throwable failure);
}
