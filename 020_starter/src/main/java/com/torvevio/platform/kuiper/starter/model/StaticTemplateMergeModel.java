package com.torvevio.platform.kuiper.starter.model;

import java.io.Serializable;

/**
 * 静态模板合并的参数
 */
public class StaticTemplateMergeModel implements Serializable {

	private static final long serialVersionUID = 29264834576363L;


}
