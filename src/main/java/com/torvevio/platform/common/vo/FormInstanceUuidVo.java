/*
 * Adds nothing to UuidVo beyond its own serialization version; only the id is inherited.
 */
package com.torvevio.platform.common.vo;

/**
 * 表单实例数据使用的UUID标识VO基类
 */
public class FormInstanceUuidVo extends UuidVo {

    private static final long serialVersionUID = -5902431839475120934L;

}
