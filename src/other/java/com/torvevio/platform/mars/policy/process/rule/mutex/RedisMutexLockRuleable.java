/*
 * Serializes the rest of a flow across processes with a Redisson lock whose key combines the
 * application name, the running definition's code and its version. As a result, only one run of a
 * given definition version proceeds past this node at a time. The lock is held while
 * processChain.doProcessNode runs and is released in the finally block whether that call returns
 * or throws.
 */
package com.torvevio.platform.mars.policy.process.rule.mutex;

import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.mutex.RuntimeMutexNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 互斥计算，基于redis进行互斥锁的实现，
 * 锁的key为：应用名_规则定义code_规则定义version
 */
@Component("redisMutexLockRuleable")
public class RedisMutexLockRuleable<T extends RuntimeMutexNode> implements MutexLockRuleable<T> {

	@Autowired
	private RedissonClient redissonClient;

	@Value("${spring.application.name}")
	private String appName;

	private static final Logger LOGGER = LoggerFactory.getLogger(RedisMutexLockRuleable.class);

	public RedisMutexLockRuleable() {
		super();
	}

	@Override
	public void doProcess(RuntimeMutexNode currentNode, RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
		RuntimeDefinition currentDefinition = context.getRuntimeDefinition();
		String code = currentDefinition.getCode().toString();
		String version = currentDefinition.getCverion().toString();

		// StringUtils.join with no separator concatenates the parts. For example, app
		// risk-service, code R1 and version 3 give risk-service_R1_3.
		String key = StringUtils.join(new String[] { this.appName, "_", code, "_", version });
		RLock lock = this.redissonClient.getLock(key);
		try {
			// lock() blocks until the lock is free.
			lock.lock();
			processChain.doProcessNode(context, runtimeProcessorLinked);
		} catch (RuntimeException e) {
			//在此处只记录日志，异常继续向上抛出
			LOGGER.error(e.getMessage(), e);
			throw e;
		} finally {
			//保障锁定模式下业务结束后，一定的会释放
			lock.unlock();
		}
	}

	@Override
	public String description() {
		return "基于redis的分布式锁实现，key = 应用名_规则定义code_规则定义version";
	}
}
