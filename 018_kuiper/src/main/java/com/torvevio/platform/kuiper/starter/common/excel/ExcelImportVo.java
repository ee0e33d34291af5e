package com.torvevio.platform.kuiper.starter.common.excel;

import java.io.Serializable;

/**
 * Excel导入的结果：读出的对象与出错的行
 */
public class ExcelImportVo implements Serializable {

	private static final long serialVersionUID = 22178547312669L;


}
