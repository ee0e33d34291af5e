/*
 * Gives a yes/no verdict on a payload against a log template, using the invoked method and its
 * arguments.
 */
package com.torvevio.platform.core.service.log;

import com.torvevio.platform.core.entity.log.LoggerTemplateEntity;

import java.lang.reflect.Method;

public interface LoggerValidator {

	boolean validate(Object pojo, LoggerTemplateEntity loggerTemplateEntity, Method method, Object... parameters);

}
