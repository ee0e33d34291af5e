/*
 * Carries the outcome of an import as a serializable bean: the objects read, the error messages,
 * the indexes of failed rows and an overall error text.
 */
package com.torvevio.platform.kuiper.starter.common.excel;

import java.io.Serializable;
import java.util.List;

/**
 * Excel导入的结果：读出的对象与出错的行
 */
public class ExcelImportVo implements Serializable {

	private static final long serialVersionUID = 22178547312669L;

	/**
	 * All four fields start as null until set, and each setter keeps the caller's list reference,
	 * so later changes by the caller show through.
	 */
	private List<Object> objects;

	private List<String> errorMsgs;

	private List<Integer> errorIndexs;

	private String totalError;

	public List<Object> getObjects() {
		return objects;
	}

	public void setObjects(List<Object> objects) {
		this.objects = objects;
	}

	public List<String> getErrorMsgs() {
		return errorMsgs;
	}

	public void setErrorMsgs(List<String> errorMsgs) {
		this.errorMsgs = errorMsgs;
	}

	public List<Integer> getErrorIndexs() {
		return errorIndexs;
	}

	public void setErrorIndexs(List<Integer> errorIndexs) {
		this.errorIndexs = errorIndexs;
	}

	public String getTotalError() {
		return totalError;
	}

	public void setTotalError(String totalError) {
		this.totalError = totalError;
	}
}
