package com.torvevio.platform.rbac.security.starter.handle;

/**
 * 安全组件各处理器统一的响应输出：将ResponseModel以JSON（UTF-8）写入响应（与036的同名接口同一实现）
 */
public interface HandleOutPut extends com.torvevio.platform.security.local.service.handle.HandleOutPut {
}
