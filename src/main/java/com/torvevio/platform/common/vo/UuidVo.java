/*
 * Serializable base carrying a single String id, stored as given with no format check; subclasses
 * inherit it.
 */
package com.torvevio.platform.common.vo;

import java.io.Serializable;

/**
 * 以UUID为标识的VO基类
 */
public class UuidVo implements Serializable {

    private static final long serialVersionUID = 2369105378416930231L;

    /**
     * 数据标识
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
