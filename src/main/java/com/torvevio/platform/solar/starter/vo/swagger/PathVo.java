/*
 * Models the operations under one API path as a plain Jackson bean, with one OperationVo slot per
 * HTTP method. The class annotation fixes the JSON key order, so output lists methods as get,
 * head, post, put, delete, options, patch, whatever the field order.
 */
package com.torvevio.platform.solar.starter.vo.swagger;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

//http方法的排序
@JsonPropertyOrder({"get", "head","post","put","delete","options","patch"})
public class PathVo {
    // Fields are declared in a different order from the annotation; only toString follows this
    // declaration order.
    private OperationVo get;
    private OperationVo put;
    private OperationVo post;
    private OperationVo head;
    private OperationVo delete;
    private OperationVo patch;
    private OperationVo options;

    // Jackson takes each JSON property name from these accessor names, so getGet yields "get";
    // renaming an accessor would break its match with @JsonPropertyOrder.
    public OperationVo getGet() {
        return get;
    }

    public void setGet(OperationVo get) {
        this.get = get;
    }

    public OperationVo getPut() {
        return put;
    }

    public void setPut(OperationVo put) {
        this.put = put;
    }

    public OperationVo getPost() {
        return post;
    }

    public void setPost(OperationVo post) {
        this.post = post;
    }

    public OperationVo getHead() {
        return head;
    }

    public void setHead(OperationVo head) {
        this.head = head;
    }

    public OperationVo getDelete() {
        return delete;
    }

    public void setDelete(OperationVo delete) {
        this.delete = delete;
    }

    public OperationVo getPatch() {
        return patch;
    }

    public void setPatch(OperationVo patch) {
        this.patch = patch;
    }

    public OperationVo getOptions() {
        return options;
    }

    public void setOptions(OperationVo options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return "PathVo{" +
                "get=" + get +
                ", put=" + put +
                ", post=" + post +
                ", head=" + head +
                ", delete=" + delete +
                ", patch=" + patch +
                ", options=" + options +
                '}';
    }
}
