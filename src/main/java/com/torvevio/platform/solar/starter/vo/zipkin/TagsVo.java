/*
 * Holds the two tags read from a Zipkin span, the HTTP method and the error text.
 */
package com.torvevio.platform.solar.starter.vo.zipkin;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * zipkin span的标签：http方法与错误信息
 */
public class TagsVo {
    /**
     * The JSON key "http.method" contains a dot, so it cannot be a Java field name and is mapped
     * here by JsonProperty.
     */
    @JsonProperty("http.method")
    private String httpMethod;
    /**
     * Null when the span carries no error tag.
     */
    private String error;

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "TagsVo{httpMethod='" + httpMethod + "', error='" + error + "'}";
    }
}
