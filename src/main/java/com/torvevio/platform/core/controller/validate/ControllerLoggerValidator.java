/*
 * Decides whether a controller call counts as successful for operation logging. A result that is
 * absent or is not a ResponseModel passes; otherwise the response's own success flag decides.
 */
package com.torvevio.platform.core.controller.validate;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.log.LoggerTemplateEntity;
import com.torvevio.platform.core.service.log.LoggerValidator;

import java.lang.reflect.Method;

import org.springframework.stereotype.Component;

/**
 * 日志记录使用的校验器
 * <p>
 * 如果当前接口没有返回值，或者，返回值不是 {@link ResponseModel} 类型，不予处理
 * 当前接口的返回值为 {@link ResponseModel}，且被标注为 false 的时候表明本次操作是失败的
 */
@Component
public class ControllerLoggerValidator implements LoggerValidator {

	@Override
	public boolean validate(Object returnValue, LoggerTemplateEntity loggerTemplate, Method method, Object... args) {
		// Void methods and other return types arrive here without a ResponseModel, so they are
		// always accepted.
		if(returnValue == null || !(returnValue instanceof ResponseModel)) {
			return true;
		}
		ResponseModel responseModel = (ResponseModel) returnValue;
		return responseModel.getSuccess(); 
	}

}
