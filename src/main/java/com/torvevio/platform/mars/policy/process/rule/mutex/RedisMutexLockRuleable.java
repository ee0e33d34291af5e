/*
 * Serializes execution of a rule-process branch across application instances: doProcess takes a
 * Redisson distributed lock keyed by application name, definition code and version, runs the rest
 * of the chain while holding it, and releases it in finally. mapping ties the rule to
 * RuntimeMutexNode.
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

@Component("redisMutexLockRuleable")
public class RedisMutexLockRuleable<T extends RuntimeMutexNode> implements MutexLockRuleable<RuntimeMutexNode> {

	@Autowired
	private RedissonClient redissonClient;

	@Value("${spring.application.name}")
	private String appName;

	private static final Logger LOGGER = LoggerFactory.getLogger(RedisMutexLockRuleable.class);

	@Override
	public void doProcess(RuntimeMutexNode currentNode, RuleRuntimeContext context,
						  RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
		RuntimeDefinition currentDefinition = context.getRuntimeDefinition();
		String code = currentDefinition.getCode().toString();
		String version = currentDefinition.getCverion().toString();
		// Joined with no separator, so appName "mars", code "R1" and version "2" give the key
		// "mars_R1_2"; every run of the same definition version in the same application contends
		// for one lock.
		String key = StringUtils.join(new String[]{this.appName, "_", code, "_", version});

		RLock lock = this.redissonClient.getLock(key);

		try{
			// Blocks with no timeout until the lock is free; Redisson locks are reentrant and
			// owned by the calling thread, so the unlock in finally has to run on this same
			// thread.
			lock.lock();
			processChain.doProcessNode(context, runtimeProcessorLinked);
		}catch(RuntimeException e){
			LOGGER.error(e.getMessage(), e);
			throw e;
		}finally{
			lock.unlock();
		}
	}
	
	@Override
	public String description() {
		return "基于redis的分布式锁实现，key = 应用名_规则定义code_规则定义version";
	}

	@Override
	public Class<RuntimeMutexNode> mapping() {
		return RuntimeMutexNode.class;
	}
}
