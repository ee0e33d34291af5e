/*
 * Marker base with no fields; subclasses carry the data and must stay serializable too.
 */
package com.torvevio.platform.common.vo;

import java.io.Serializable;

/**
 * 当前请求的租户业务信息，由租户信息事件监听构建，并存入租户上下文
 */
public abstract class AbstractTenantInfo implements Serializable {

    private static final long serialVersionUID = 6006618542405623367L;

}
