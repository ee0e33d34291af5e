/*
 * Holds the top level of a Swagger document: the spec version string, the host, and a map of path
 * entries, each a PathVo with its per-method operations.
 */
package com.torvevio.platform.solar.starter.vo.swagger;

import java.util.Map;

public class SwaggerVo {
    private String swagger;
    private String host;
    /**
     * No key order is set here, so entries follow the iteration order of whichever Map is
     * supplied.
     */
    private Map<String,PathVo> paths;

    public String getSwagger() {
        return swagger;
    }

    public void setSwagger(String swagger) {
        this.swagger = swagger;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Map<String, PathVo> getPaths() {
        return paths;
    }

    public void setPaths(Map<String, PathVo> paths) {
        this.paths = paths;
    }

    @Override
    public String toString() {
        return "SwaggerVo{" +
                "swagger='" + swagger + '\'' +
                ", host='" + host + '\'' +
                ", paths=" + paths +
                '}';
    }
}
