/*
 * Consumer loop for the shared delay queue. It blocks until a RuntimeDelayNode's delay expires,
 * then finds that node's instance context by instance id. It asks the node's StarterRuleable to
 * build the chains that start there. Each chain goes to the "mars_extcutor_thread_pool" executor
 * as a new prototype ProcessorLinkedChain. The loop stops on thread interruption.
 */
package com.torvevio.platform.mars.policy.process.executor;

import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeDelayNode;
import com.torvevio.platform.mars.policy.process.rule.Ruleable;
import com.torvevio.platform.mars.policy.process.rule.starter.StarterRuleable;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.util.CollectionUtils;

public class TimerNotifyRunnable implements Runnable {

    @Autowired
    @Qualifier("_delayTimerQueue")
    private DelayQueue<RuntimeDelayNode> delayQueue;

    @Autowired
    private ApplicationContext applicationContext;

    private static final Logger LOGGER = LoggerFactory.getLogger(TimerNotifyRunnable.class);

    @Override
    public void run() {
        // The boxed counter caps the loop at Long.MAX_VALUE iterations, so in practice only
        // interruption ends it.
        Long count = 0L;
        while(true){
            if(count ++ >= Long.MAX_VALUE){
                break;
            }
            Thread currentThread = Thread.currentThread();
            // The interrupt flag is checked before each blocking take.
            if(currentThread.isInterrupted()){
                break;
            }

            RuntimeDelayNode currentNode = null;
            try {
                // take blocks until the head node's delay has expired.
                currentNode = this.delayQueue.take();
            } catch (InterruptedException e) {
                LOGGER.error(
                        "发现终止信号，请避免使用kill -9的方式强制终结进程，在后续版本中，mars模块将再退出前完成未处理任务的落盘备份处理!!");
                // The interrupt flag is restored before exiting, so the pool running this task can
                // still see it.
                Thread.currentThread().interrupt();
                return;
            }
            String instanceId = currentNode.getInstanceId();
            //基于runtimeDelayNode中的instanceId从运行时上下文中获取整个运行时
            RuleRuntimeContext ruleRuntimeContext = RuleRuntimeContext.getRuleRuntimeContext(instanceId);

            //通过节点类型从映射中获取对应的处理类
            Class<? extends Ruleable> starterRuleableClass = RuntimeRuleMapping.MAPPING.get(currentNode.getClass());
            // A failed check here, or in the two checks below, is logged and only this node is
            // skipped; the loop goes on.
            Set<RuntimeProcessorLinked> runtimeProcessorLinkeds;
            try {
                Validate.notNull(starterRuleableClass, "没发现指定节点定义类型[%s]，对应的执行器Runable，请检查!!", currentNode.getClass().getName());
                Ruleable currentRuleable = this.applicationContext.getBean(starterRuleableClass);
                Validate.isTrue(currentRuleable instanceof  StarterRuleable, "当前节点并不是一种链路开始节点，请检查设定!!");
                StarterRuleable<RuntimeDelayNode> currentStarterRuleable = (StarterRuleable<RuntimeDelayNode>) currentRuleable;
                runtimeProcessorLinkeds = currentStarterRuleable.createProcessorLinkeds(currentNode,ruleRuntimeContext);
                Validate.isTrue(!CollectionUtils.isEmpty(runtimeProcessorLinkeds), "未发现规则实例[%s]中，匹配任务规则链路的连线信息可以被执行!!", instanceId);
            } catch (RuntimeException e) {
                LOGGER.error("Timer node of instance [{}] was skipped.", instanceId, e);
                continue;
            }



            // The pool is looked up by bean name on every pass, after the node passed its checks.
            ThreadPoolExecutor marsExtcutorExecutor = this.applicationContext.getBean("mars_extcutor_thread_pool", ThreadPoolExecutor.class);

            for(RuntimeProcessorLinked runtimeProcessorLinked : runtimeProcessorLinkeds){
                // Each getBean call with arguments builds a fresh prototype through the
                // three-argument constructor, so every chain starts with count 0.
                ProcessorLinkedChain processorLinkedChain = (ProcessorLinkedChain) this.applicationContext.getBean("ProcessorLinkedChain", currentNode, ruleRuntimeContext, runtimeProcessorLinked);
                // submit only queues the task; the loop does not wait for it and goes back to the
                // delay queue.
                marsExtcutorExecutor.submit(processorLinkedChain);
            }
        }
    }
}
