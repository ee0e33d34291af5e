/*
 * Claims Date parameters and Date arrays, with the same ServiceMethodParam requirement as the
 * other templates, so such parameters are not left for another template. Its mapping ignores
 * InvokeParams and returns null for every input, so a matched date parameter receives no value
 * from the call inputs.
 */
package com.torvevio.platform.core.service.serviceable.template;

import com.torvevio.platform.core.service.invoke.InvokeParams;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

/**
 * 日期/时间类型值映射处理器
 *
 */
@Component
public class DateValueMappingTemplate implements ValueMappingTemplate {

    @Override
    public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
        Class<?> parameterType = parameter.getType();
        boolean isArray = parameterType.isArray();
        // Unlike the String and BigDecimal templates, isAssignableFrom also lets Date subclasses
        // such as java.sql.Timestamp, and arrays of them, match.
        if (!isArray && (Date.class.isAssignableFrom(parameterType))) {
            Validate.isTrue(this.checkServiceMethodParamAnnotation(parameter), "设定服务源时Date日期类型的参数[%s]，必须携带ServiceMethodParam注解", targetMethod.toString());
            return true;
        }
        if (isArray && Date.class.isAssignableFrom(parameterType.getComponentType())) {
            Validate.isTrue(this.checkServiceMethodParamAnnotation(parameter), "设定服务源时Date日期类型的参数[%s]，必须携带ServiceMethodParam注解", targetMethod.toString());
            return true;
        }
        return false;
    }

    @Override
    public Object mapping(Class<?> targetComponentType, Method targetMethod, Parameter parameter, int index, String parameterName, InvokeParams invokeParams) {
        // 日期类型暂不进行值映射
        return null;
    }
}
