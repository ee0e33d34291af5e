/*
 * Maps call inputs onto String and String[] parameters of service source methods. match claims
 * exactly those declared types and then requires ServiceMethodParam, throwing through Validate if
 * it is absent. mapping fetches the value named parameterName from InvokeParams and renders it
 * with toString, so numbers and other objects are taken as text. The declared type and the
 * supplied value must agree on being scalar or array.
 */
package com.torvevio.platform.core.service.serviceable.template;

import com.torvevio.platform.core.service.invoke.InvokeParams;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;

/**
 * String类型值映射处理器
 *
 */
@Component
public class StringValueMappingTemplate implements ValueMappingTemplate {

    @Override
    public boolean match(Class<?> targetClass, Method targetMethod, Parameter parameter, int index) {
        Class<?> parameterType = parameter.getType();
        boolean isArray = parameterType.isArray();
        if (!isArray && parameterType == String.class) {
            Validate.isTrue(this.checkServiceMethodParamAnnotation(parameter), "设定服务源时String类型的参数[%s]，必须携带ServiceMethodParam注解", targetMethod.toString());
            return true;
        }
        if (isArray && parameterType.getComponentType() == String.class) {
            Validate.isTrue(this.checkServiceMethodParamAnnotation(parameter), "设定服务源时String类型的参数[%s]，必须携带ServiceMethodParam注解", targetMethod.toString());
            return true;
        }
        return false;
    }

    @Override
    public Object mapping(Class<?> targetComponentType, Method targetMethod, Parameter parameter, int index, String parameterName, InvokeParams invokeParams) {
        Class<?> parameterType = parameter.getType();
        boolean isTypeArray = parameterType.isArray();

        // A blank name gives no lookup key, so the parameter is left null.
        if (StringUtils.isBlank(parameterName)) {
            return null;
        }

        Object values = invokeParams.getInvokeParam(parameterName);
        if (values == null) {
            return null;
        }
        boolean isValueArray = values.getClass().isArray();

        // Any non-array value becomes its text, e.g. Integer 42 gives "42".
        if (!isTypeArray && !isValueArray) {
            return values.toString();
        }
        // Mixed shapes throw IllegalArgumentException with the parameter index, e.g. a String
        // parameter given a String[] value.
        if (!isTypeArray && isValueArray) {
            throw new IllegalArgumentException(String.format("index[%d]索引位发现数组值，请检查!!", index));
        }
        if (isTypeArray && !isValueArray) {
            throw new IllegalArgumentException(String.format("index[%d]索引位未发现数组定义，请检查传值!!", index));
        }
        // 类型数组
        int length = Array.getLength(values);
        // Array.get also reads primitive arrays, e.g. int[]{7, 8} gives {"7", "8"}; null elements
        // stay null, and a new String[] is returned even when the input is already a String[].
        String[] valueContents = new String[length];
        for (int vindex = 0; vindex < length; vindex++) {
            Object item = Array.get(values, vindex);
            valueContents[vindex] = item == null ? null : item.toString();
        }
        return valueContents;
    }
}
