package com.torvevio.platform.kuiper.starter.vo;

import java.io.Serializable;

/**
 * 表单明细导出盒子（导出任务）的展示信息
 */
public class FormDetailsExportBoxVo implements Serializable {

	private static final long serialVersionUID = 8402753773465L;


}
