/*
 * Maps call inputs onto BigDecimal and BigDecimal[] parameters of service source methods. match
 * claims only those two declared types, and once it claims one it requires the ServiceMethodParam
 * annotation, with Validate throwing IllegalArgumentException if it is absent. mapping then looks
 * up the value in InvokeParams by parameter name, turns it into text with toString, and builds
 * BigDecimals, keeping the value's array shape in step with the declared type.
 */
package com.torvevio.platform.core.service.serviceable.template;

import com.torvevio.platform.core.service.invoke.InvokeParams;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

/**
 * BigDecimal类型值映射处理器
 *
 */
@Component
public class BigDecimalValueMappingTemplate implements ValueMappingTemplate {

    @Override
    public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
        // Types are compared with ==, so BigDecimal subclasses and other numeric types are not
        // claimed here; the annotation check runs only after a type match, so other parameters
        // never fail in this method.
        Class<?> parameterType = parameter.getType();
        boolean isArray = parameterType.isArray();
        if (!isArray && parameterType == BigDecimal.class) {
            Validate.isTrue(this.checkServiceMethodParamAnnotation(parameter), "设定服务源时BigDecimal类型的参数[%s]，必须携带ServiceMethodParam注解", targetMethod.toString());
            return true;
        }
        if (isArray && parameterType.getComponentType() == BigDecimal.class) {
            Validate.isTrue(this.checkServiceMethodParamAnnotation(parameter), "设定服务源时BigDecimal类型的参数[%s]，必须携带ServiceMethodParam注解", targetMethod.toString());
            return true;
        }
        return false;
    }

    @Override
    public Object mapping(Class<?> targetComponentType, Method targetMethod, Parameter parameter, int index, String parameterName, InvokeParams invokeParams) {
        Class<?> parameterType = parameter.getType();
        boolean isTypeArray = parameterType.isArray();

        // A blank name leaves no lookup key, so the parameter gets null instead of an error.
        if (StringUtils.isBlank(parameterName)) {
            return null;
        }

        Object values = invokeParams.getInvokeParam(parameterName);
        if (values == null) {
            return null;
        }
        // The declared type and the supplied value must both be scalar or both be arrays; the two
        // mixed cases below throw and report the parameter index.
        boolean isValueArray = values.getClass().isArray();

        if (!isTypeArray && !isValueArray) {
            // Any value whose toString is a numeric literal works: Integer 12 gives 12, String
            // "3.50" gives 3.50; text such as "abc" throws NumberFormatException from the
            // constructor.
            return new BigDecimal(values.toString());
        }
        if (!isTypeArray && isValueArray) {
            throw new IllegalArgumentException(String.format("index[%d]索引位发现数组值，请检查!!", index));
        }
        if (isTypeArray && !isValueArray) {
            throw new IllegalArgumentException(String.format("index[%d]索引位未发现数组定义，请检查传值!!", index));
        }
        // 类型数组
        int length = Array.getLength(values);
        // Array.getLength and Array.get also read primitive arrays, so int[]{1, 2} becomes "1",
        // "2" here; null elements stay null.
        String[] valueContents = new String[length];
        for (int vindex = 0; vindex < length; vindex++) {
            Object item = Array.get(values, vindex);
            valueContents[vindex] = item == null ? null : item.toString();
        }
        // Second pass converts each text, e.g. {"1.5", null} gives BigDecimal[]{1.5, null}.
        BigDecimal[] results = new BigDecimal[valueContents.length];
        for (int rindex = 0; rindex < valueContents.length; rindex++) {
            results[rindex] = valueContents[rindex] == null ? null : new BigDecimal(valueContents[rindex]);
        }
        return results;
    }
}
