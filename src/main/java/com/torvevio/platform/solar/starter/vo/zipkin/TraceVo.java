/*
 * Holds one Zipkin v2 span, with fields named after the span's JSON keys and a nested local
 * endpoint and tags. traceId groups spans into one trace, and id and parentId link each span to
 * its parent. toString prints every field, including the nested objects.
 */
package com.torvevio.platform.solar.starter.vo.zipkin;

/**
 * zipkin v2接口返回的一个span
 */
public class TraceVo {
    /**
     * Spans that share this value belong to the same trace.
     */
    private String traceId;
    private String id;
    /**
     * Holds the id of the calling span, and stays null for a root span, which has no parent.
     */
    private String parentId;
    /**
     * SERVER或CLIENT
     */
    private String kind;
    /**
     * 如"get /orders"
     */
    private String name;
    /**
     * 微秒时间戳
     */
    private Long timestamp;
    /**
     * In Zipkin v2 the duration is given in microseconds, the same unit as timestamp.
     */
    private Long duration;
    /**
     * Only the local endpoint's service name is kept, through LocalEndpointVo.
     */
    private LocalEndpointVo localEndpoint;
    /**
     * Null when the span has no tags; otherwise it holds the method and error tags.
     */
    private TagsVo tags;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public LocalEndpointVo getLocalEndpoint() {
        return localEndpoint;
    }

    public void setLocalEndpoint(LocalEndpointVo localEndpoint) {
        this.localEndpoint = localEndpoint;
    }

    public TagsVo getTags() {
        return tags;
    }

    public void setTags(TagsVo tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, and null ones print as "null".
        return "TraceVo{traceId='" + traceId + "', id='" + id + "', parentId='" + parentId + "', kind='" + kind
                + "', name='" + name + "', timestamp=" + timestamp + ", duration=" + duration + ", localEndpoint="
                + localEndpoint + ", tags=" + tags + '}';
    }
}
