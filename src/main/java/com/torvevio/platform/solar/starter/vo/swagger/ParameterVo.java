/*
 * Holds one Swagger operation parameter: its name, its location, its description, whether it is
 * required, and its type as a string.
 */
package com.torvevio.platform.solar.starter.vo.swagger;

/**
 * swagger文档中接口的一个参数
 */
public class ParameterVo {
    private String name;
    /**
     * Named after the Swagger 2 key "in", which gives where the parameter is sent, such as query,
     * header or path.
     */
    private String in;
    private String description;
    /**
     * A primitive, so it reads false whenever it has not been set.
     */
    private boolean required;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
