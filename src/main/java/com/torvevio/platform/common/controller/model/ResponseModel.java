/*
 * Carries a uniform response: a payload, a status code, a success flag derived from that code, and
 * an error text. The four-argument constructor derives success and errorMsg once. The setters then
 * change each field on its own, so a caller that changes responseCode must also set success.
 */
package com.torvevio.platform.common.controller.model;

import io.swagger.annotations.ApiModel;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;

import org.hibernate.JDBCException;

@ApiModel("统一返回数据对象")
public class ResponseModel {
	private Long timestamp;
	private Object data;
	/**
	 * With these defaults, an instance built with no arguments reads as a success with code E0.
	 */
	private ResponseCode responseCode = ResponseCode.E0;
	private Boolean success = true;
	private String errorMsg;
	private String message;

	public ResponseModel() {

	}

	public ResponseModel(Long timestamp, Object data, ResponseCode responseCode, Throwable error) {
		this.timestamp = timestamp;
		this.data = data;
		this.responseCode = responseCode;
		// Only E0 counts as success; any other code, including null, gives false.
		if (this.responseCode == ResponseCode.E0) {
			this.success = true;
		} else {
			this.success = false;
		}
		if (error != null) {
			// Persistence exceptions get a fixed message instead of the driver's text. An
			// InvocationTargetException is unwrapped so that the message of the exception thrown
			// inside the reflective call is shown.
			if (error instanceof SQLException) {
				this.errorMsg = "数据持久层执行出现错误（SQLException），最可能的情况是传入了未被考虑到的参数或者数据层执行语句构造错误，请联系管理员！！";
			} else if (error instanceof JDBCException) {
				this.errorMsg = "数据持久层执行出现错误（JDBCException），最可能的情况是传入了未被考虑到的参数或者数据层执行语句构造错误，请联系管理员！！";
			} else if (error instanceof InvocationTargetException) {
				InvocationTargetException souce = (InvocationTargetException) error;
				Throwable target = souce.getTargetException();
				if (target != null) {
					this.errorMsg = target.getMessage();
				} else {
					this.errorMsg = error.getMessage();
				}
			} else {
				this.errorMsg = error.getMessage();
			}
		} else {
			// With no exception, a failing code falls back to the code's own description, and a
			// success leaves errorMsg null.
			if (!success) {
				this.errorMsg = this.responseCode.getDesc();
			}
		}
	}

	public Object getSuccessDataOrElse(Object def) {
		// A null success flag counts as failure, so def is returned.
		if (success != null && success) {
			return data;
		} else {
			return def;
		}
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public ResponseCode getResponseCode() {
		return responseCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public void setResponseCode(ResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
