/*
 * Default method mixed into the security handlers. It serializes a ResponseModel with fastjson and
 * writes the result as UTF-8 JSON through the response writer.
 */
package com.torvevio.platform.security.local.service.handle;

import com.torvevio.platform.common.controller.model.ResponseModel;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;

/**
 * <p>
 *     安全组件各处理器统一的响应输出：将ResponseModel以JSON（UTF-8）写入响应
 * </p>
 */
public interface HandleOutPut {

    default void writeResponse(HttpServletResponse response, ResponseModel result) throws IOException {
        // The encoding is set before getWriter, because the writer's charset is fixed when the
        // writer is obtained.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json;charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.write(JSON.toJSONString(result));
        out.flush();
    }
}
