/*
 * Reads the set of scheduler nodes from Redis through RedisMutexService and describes the node
 * this process runs as. All nodes of an application are JSON DynamicNode values in one map named
 * after the application. The current tenant's master is a JSON string in map
 * REDIS_KEY_DYNAMICTASK_NODE_MASTER, under a key built from the application name and tenant code.
 * A node is matched by application name, internal IP and JVM process name together, the same three
 * fields findCurrentNode fills in.
 */
package com.torvevio.nebula.task.local.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.nebula.common.service.redis.RedisMutexService;
import com.torvevio.nebula.common.util.IpUtils;
import com.torvevio.nebula.common.util.tenant.TenantUtils;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.local.service.DynamicTaskNodeService;
import com.torvevio.nebula.task.local.service.scheduler.DynamicNode;
import com.google.common.collect.Lists;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 动态调度任务节点服务接口的默认实现
 */
@Service
public class DynamicTaskNodeServiceImpl implements DynamicTaskNodeService {

	@Autowired
	private DynamicTaskProperties dynamicTaskProperties;

	@Autowired
	private RedisMutexService redisMutexService;

	@Override
	public DynamicNode findMasterByCurrentTenantCode() {
		String applicationName = this.dynamicTaskProperties.getApplicationName();
		// E.g. application "order" gives map name "order_REDIS_KEY_DYNAMICTASK_NODE".
		String mapName = StringUtils.join(new String[] { applicationName, "_",
				"REDIS_KEY_DYNAMICTASK_NODE" });
		Set<Entry<Object, Object>> entrySets = this.redisMutexService.entrySet(mapName);
		// With no nodes registered, no master could match, so null is returned before the master
		// record is read.
		if (CollectionUtils.isEmpty(entrySets)) {
			return null;
		}
		String appCode = TenantUtils.getTenantCode();
		mapName = "REDIS_KEY_DYNAMICTASK_NODE_MASTER";
		// E.g. application "order" and tenant "t1" give key
		// "order_t1_REDIS_KEY_DYNAMICTASK_NODE_MASTER".
		String mapKey = StringUtils.join(
				new String[] { applicationName, "_", appCode, "_", "REDIS_KEY_DYNAMICTASK_NODE_MASTER" });

		// 获取当前租户的MASTER节点信息，获取不到时返回null
		String currentMaster = this.redisMutexService.getMCode(mapName, mapKey);
		if (StringUtils.isBlank(currentMaster)) {
			return null;
		}

		// 反向序列化成对象
		DynamicNode currentMasterNode = JSONObject.parseObject(currentMaster, DynamicNode.class);
		// 逐个比较可用节点
		for (Entry<Object, Object> entry : entrySets) {
			String value = entry.getValue().toString();
			DynamicNode dynamicNode = JSONObject.parseObject(value, DynamicNode.class);
			// The master is returned only while it is still among the registered nodes. The entry
			// from the node map is returned, not the parsed master record.
			if (StringUtils.equals(currentMasterNode.getApplicationName(), dynamicNode.getApplicationName())
					&& StringUtils.equals(currentMasterNode.getInternalIp(), dynamicNode.getInternalIp())
					&& StringUtils.equals(currentMasterNode.getProcessName(), dynamicNode.getProcessName())) {
				return dynamicNode;
			}
		}
		// A master record with no matching registered node gives null, the same result as having
		// no master.
		return null;
	}

	@Override
	public List<DynamicNode> findNodesByCurrentTenantCode() {
		String applicationName = this.dynamicTaskProperties.getApplicationName();
		String mapName = StringUtils.join(new String[] { applicationName, "_",
				"REDIS_KEY_DYNAMICTASK_NODE" });
		Set<Entry<Object, Object>> entrySets = this.redisMutexService.entrySet(mapName);
		if (CollectionUtils.isEmpty(entrySets)) {
			// Returns null rather than an empty list when no nodes are registered, so callers must
			// check for null.
			return null;
		}

		List<DynamicNode> dynamicNodes = Lists.newArrayList();
		// 逐个解析可用节点
		for (Entry<Object, Object> entry : entrySets) {
			String value = entry.getValue().toString();
			DynamicNode dynamicNode = JSONObject.parseObject(value, DynamicNode.class);
			dynamicNodes.add(dynamicNode);
		}
		return dynamicNodes;
	}

	@Override
	public DynamicNode findCurrentNode() {
		String applicationName = this.dynamicTaskProperties.getApplicationName();
		// Without an application name and an internal IP the node cannot be identified, so the
		// method throws instead of returning a partial node.
		Validate.notBlank(applicationName, "严重错误：当前应用系统并未指定系统名(spring.application.name)，调度任务功能将不能正常工作!!");
		String internalIp = IpUtils.findInternalIp();
		Validate.notBlank(internalIp, "严重错误：当前应用系统没有任何内网IP，调度任务功能将不能正常工作!!");
		RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
		// On common JVMs this name has the form pid@hostname, which tells apart processes that
		// share one IP.
		String processName = runtimeBean.getName();
		DynamicNode dynamicNode = new DynamicNode();
		dynamicNode.setApplicationName(applicationName);
		dynamicNode.setInternalIp(internalIp);
		dynamicNode.setProcessName(processName);
		return dynamicNode;
	}

}
