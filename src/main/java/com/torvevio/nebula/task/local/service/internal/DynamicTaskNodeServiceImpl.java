/*
 * Works out which nodes take part in dynamic task scheduling, using two Redis hashes kept per
 * application. findNodesByCurrentTenantCode parses every entry of the node registry hash into a
 * DynamicNode. findMasterByCurrentTenantCode reads the current tenant's master record and returns
 * the registry entry that matches it. findCurrentNode describes this JVM from the configured
 * application name, its internal IP and the runtime name, which are the same three fields the
 * master match compares.
 */
package com.torvevio.nebula.task.local.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.util.IpUtils;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.local.service.DynamicTaskNodeService;
import com.torvevio.nebula.task.local.service.scheduler.DynamicNode;
import com.google.common.collect.Lists;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 动态任务节点信息服务
 */
@Service
public class DynamicTaskNodeServiceImpl implements DynamicTaskNodeService {

    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;
    @Autowired
    private RedisMutexService redisMutexService;

    @Override
    public DynamicNode findMasterByCurrentTenantCode() {
        String applicationName = dynamicTaskProperties.getApplicationName();
        // Registry hash name, e.g. application "order" gives "order:REDIS_KEY_DYNAMICTASK_NODE".
        String mapName = StringUtils.join(new String[]{applicationName, ":", "REDIS_KEY_DYNAMICTASK_NODE"});
        Set<Map.Entry<Object, Object>> entrySets = this.redisMutexService.entrySet(mapName);
        // An empty or absent registry yields null, so no master is looked up.
        if(CollectionUtils.isEmpty(entrySets)){
            return null;
        }
        String appCode = TenantUtils.getTenantCode();
        mapName = "REDIS_KEY_DYNAMICTASK_NODE_MASTER";
        // The master lives in a fixed-name hash, one field per application and tenant, e.g.
        // "order:T01_REDIS_KEY_DYNAMICTASK_NODE_MASTER" for tenant T01.
        String mapKey = StringUtils.join(new String[]{applicationName, ":", appCode, "_", "REDIS_KEY_DYNAMICTASK_NODE_MASTER"});
        String currentMaster = this.redisMutexService.getMCode(mapName, mapKey);
        if(StringUtils.isBlank(currentMaster)){
            return null;
        }
        // The master record is only used as a key; the registry's own copy is returned. A master
        // with no matching registry entry ends in null.
        DynamicNode currentMasterNode = JSONObject.parseObject(currentMaster, DynamicNode.class);
        for(Map.Entry<Object, Object> entry : entrySets){
            String value = entry.getValue().toString();
            DynamicNode dynamicNode = JSONObject.parseObject(value, DynamicNode.class);
            // A node counts as the same only when application name, internal IP and process name
            // all match.
            if(StringUtils.equals(currentMasterNode.getApplicationName(), dynamicNode.getApplicationName()) &&
                    StringUtils.equals(currentMasterNode.getInternalIp(), dynamicNode.getInternalIp()) &&
                    StringUtils.equals(currentMasterNode.getProcessName(), dynamicNode.getProcessName())){
                return dynamicNode;
            }
        }
        return null;
    }

    @Override
    public List<DynamicNode> findNodesByCurrentTenantCode() {
        String applicationName = dynamicTaskProperties.getApplicationName();
        String mapName = StringUtils.join(new String[]{applicationName, ":", "REDIS_KEY_DYNAMICTASK_NODE"});
        Set<Map.Entry<Object, Object>> entrySets = this.redisMutexService.entrySet(mapName);
        if(CollectionUtils.isEmpty(entrySets)){
            // An empty registry gives null rather than an empty list, so callers must check for
            // null.
            return null;
        }
        List<DynamicNode> dynamicNodes = Lists.newArrayList();
        for(Map.Entry<Object, Object> entry : entrySets){
            String value = entry.getValue().toString();
            DynamicNode dynamicNode = JSONObject.parseObject(value, DynamicNode.class);
            dynamicNodes.add(dynamicNode);
        }
        return dynamicNodes;
    }

    @Override
    public DynamicNode findCurrentNode() {
        String applicationName = dynamicTaskProperties.getApplicationName();
        // Commons Validate throws when the name is null or blank, so a node is never built without
        // an identity.
        Validate.notBlank(applicationName, "严重错误：当前应用系统并未指定系统名(spring.application.name)，调度任务功能将不能正常工作!!");
        String internalIp = IpUtils.findInternalIp();
        Validate.notBlank(internalIp, "严重错误：当前应用系统没有任何内网IP，调度任务功能将不能正常工作!!");

        //得到当前的进程名称
        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        // The JVM's runtime name, usually "pid@hostname", tells apart several processes on one IP.
        String processName = runtimeBean.getName();

        //构建当前节点信息
        DynamicNode dynamicNode = new DynamicNode();
        dynamicNode.setApplicationName(applicationName);
        dynamicNode.setInternalIp(internalIp);
        dynamicNode.setProcessName(processName);
        return dynamicNode;
    }
}
