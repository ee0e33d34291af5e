/*
 * Holds what is known about one parameter of a service source method: its position, the reflected
 * Parameter, whether it carries ServiceMethodParam, the qualified name read from that annotation,
 * and the ValueMappingTemplate picked to turn call inputs into its value. It is a mutable bean
 * with plain getters and setters and no checks, so keeping hasParamAnnotation and
 * annonQualifiedName consistent rests on whoever fills it.
 */
package com.torvevio.platform.core.service.serviceable.model;

import com.torvevio.platform.core.service.serviceable.template.ValueMappingTemplate;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.lang.reflect.Parameter;

/**
 * 服务源方法参数描述模型
 *
 */
@ApiModel(value = "ServicableMethodProperty", description = "nebula业务构建平台服务源方法详细属性描述")
public class ServicableMethodProperty {
    /**
     * 参数的索引号，0表示第一个位置的参数。<br/>
     * 注意index的顺序不一定连续，这是因为有一些参数不一定在调用时传入
     */
    @ApiModelProperty(name = "propertyIndex", value = "参数的索引号，0表示第一个位置的参数。注意index的顺序不一定连续，这是因为有一些参数不一定在调用时传入")
    private Integer propertyIndex;

    /**
     * 当前值的参数类型
     */
    @ApiModelProperty(name = "paramType", value = "参数类型")
    private Parameter parameter;
    /**
     * 当前参数是否有ServiceMethodParam注解
     */
    @ApiModelProperty(name = "hasParamAnnotation", value = "当前参数是否有ServiceMethodParam注解")
    private boolean hasParamAnnotation;
    /**
     * 参数限定名，只有在当前参数拥有ServiceMethodParam注解时，当前值才有且一定有值
     */
    @ApiModelProperty(name = "annonQualifiedName", value = "参数限定名，只有在当前参数拥有ServiceMethodParam注解时，当前值才有且一定有值")
    private String annonQualifiedName;

    /**
     * 该参数进行值映射使用的映射处理器
     */
    @ApiModelProperty(name = "valueMappingTemplate", value = "该参数进行值映射使用的映射处理器")
    private ValueMappingTemplate valueMappingTemplate;

    /**
     * Boxed Integer, so it is null until set; callers that unbox it must set it first or get a
     * NullPointerException.
     */
    public Integer getPropertyIndex() {
        return propertyIndex;
    }

    public void setPropertyIndex(Integer propertyIndex) {
        this.propertyIndex = propertyIndex;
    }

    /**
     * These accessors read and write the field called parameter under the bean property name
     * paramType, which matches the name in its ApiModelProperty, so tools that go by getters see
     * paramType rather than parameter.
     */
    public Parameter getParamType() {
        return parameter;
    }

    public void setParamType(Parameter paramType) {
        this.parameter = paramType;
    }

    /**
     * Primitive boolean, so it reads false when it was never set.
     */
    public boolean isHasParamAnnotation() {
        return hasParamAnnotation;
    }

    public void setHasParamAnnotation(boolean hasParamAnnotation) {
        this.hasParamAnnotation = hasParamAnnotation;
    }

    public String getAnnonQualifiedName() {
        return annonQualifiedName;
    }

    public void setAnnonQualifiedName(String annonQualifiedName) {
        this.annonQualifiedName = annonQualifiedName;
    }

    public ValueMappingTemplate getValueMappingTemplate() {
        return valueMappingTemplate;
    }

    public void setValueMappingTemplate(ValueMappingTemplate valueMappingTemplate) {
        this.valueMappingTemplate = valueMappingTemplate;
    }
}
