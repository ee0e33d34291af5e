/*
 * Holds the application name, internal IP and process name that identify one scheduling node, and
 * renders them as a JSON object through fastjson.
 */
package com.torvevio.nebula.task.local.service.scheduler;

import com.alibaba.fastjson.JSONObject;

/**
 * 一个参与动态任务调度的节点（应用程序名、内网IP、进程名）。toString给出JSON，
 * 它既是节点在redis中的key，也是主控节点在redis中记录的值，读取时由fastjson解析回来
 */
public class DynamicNode {

    private String applicationName;

    private String internalIp;

    private String processName;

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getInternalIp() {
        return internalIp;
    }

    public void setInternalIp(String internalIp) {
        this.internalIp = internalIp;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    @Override
    public String toString() {
        // fastjson builds the JSON from the getters, so renaming a getter changes a field name
        // that readers of the stored JSON rely on.
        return JSONObject.toJSONString(this);
    }
}
