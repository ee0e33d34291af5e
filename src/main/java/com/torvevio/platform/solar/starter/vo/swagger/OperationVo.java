/*
 * Holds one operation of a Swagger document, with field names that match the Swagger 2 operation
 * keys. Media types and tags are lists of strings, and parameters are ParameterVo items. Every
 * field stays null until it is set.
 */
package com.torvevio.platform.solar.starter.vo.swagger;

import java.util.List;

/**
 * swagger文档中一个路径下一种http方法的接口描述
 */
public class OperationVo {
    private String summary;
    private String description;
    /**
     * Null, not an empty list, when no value has been set.
     */
    private List<String> consumes;
    private List<String> produces;
    private List<String> tags;
    /**
     * Each element describes one parameter by name, location, type and whether it is required.
     */
    private List<ParameterVo> parameters;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getConsumes() {
        return consumes;
    }

    public void setConsumes(List<String> consumes) {
        this.consumes = consumes;
    }

    public List<String> getProduces() {
        return produces;
    }

    public void setProduces(List<String> produces) {
        this.produces = produces;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<ParameterVo> getParameters() {
        return parameters;
    }

    public void setParameters(List<ParameterVo> parameters) {
        this.parameters = parameters;
    }
}
