/*
 * Holds one Zipkin dependency link between a caller and a callee service, with its call and error
 * counts.
 */
package com.torvevio.platform.solar.starter.vo.zipkin;

/**
 * zipkin依赖关系接口（dependencies）返回的一条服务调用关系
 */
public class ServiceRelationVo {
    /**
     * 调用方服务
     */
    private String parent;
    /**
     * 被调用方服务
     */
    private String child;
    /**
     * Boxed Long, so it stays null when the value is absent, rather than 0.
     */
    private Long callCount;
    /**
     * Also a boxed Long, kept separate from callCount; both count calls on the same link.
     */
    private Long errorCount;

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getChild() {
        return child;
    }

    public void setChild(String child) {
        this.child = child;
    }

    public Long getCallCount() {
        return callCount;
    }

    public void setCallCount(Long callCount) {
        this.callCount = callCount;
    }

    public Long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(Long errorCount) {
        this.errorCount = errorCount;
    }

    @Override
    public String toString() {
        // Prints all four fields, and null counts appear as "null".
        return "ServiceRelationVo{parent='" + parent + "', child='" + child + "', callCount=" + callCount
                + ", errorCount=" + errorCount + '}';
    }
}
