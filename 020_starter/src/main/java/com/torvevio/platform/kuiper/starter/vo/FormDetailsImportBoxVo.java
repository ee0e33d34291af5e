package com.torvevio.platform.kuiper.starter.vo;

import java.io.Serializable;

/**
 * 表单明细导入盒子（导入任务）的展示信息
 */
public class FormDetailsImportBoxVo implements Serializable {

	private static final long serialVersionUID = 32502234978468L;


}
