/*
 * Advances one rule instance's chain of runtime nodes by one step per call. doProcessNode takes
 * the chain's current node, or its founder on the first call, and fetches the Ruleable bean mapped
 * to that node's runtime class. On the first call a reloading start node is run by itself. On
 * later calls an END node completes the instance, and a start-able node is parked in the shared
 * delay queue, ending the chain. Otherwise the next node is resolved and handed to its Ruleable,
 * with this object passed along. Because count drives these choices and lives in the instance, the
 * bean is prototype-scoped so each chain needs its own object.
 */
package com.torvevio.platform.mars.policy.process.executor;

import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeDelayNode;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeStartAble;
import com.torvevio.platform.mars.policy.process.rule.Ruleable;
import com.torvevio.platform.mars.policy.process.runtime.RuleRunTimeStatus;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeNodeService;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeProcessorLinkedService;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.locks.LockSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 基于Runable接口的功能节点处理类
 * （从Runtime的任务中，推进整个任务节点的处理流程）
 */
@Primary
@Component("ProcessorLinkedChain")
@Scope("prototype")
public final class ProcessorLinkedChain implements ProcessorChain, Runnable {
    /**
     * 日志管理器
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessorLinkedChain.class);

    /**
     * 转包装单元下的当前线程，所处于的当前节点持有对象
     * 此对象为运行时结构，非设计时元数据结构
     */
    private RuntimeNode currentNode;

    /**
     * 当前线程持有的，流程运行实例的上下文
     */
    private RuleRuntimeContext ruleRuntimeContext;

    /**
     * 当前线程下的，决策过程链路节点数据
     */
    private RuntimeProcessorLinked runtimeProcessorLinked;

    /**
     * Shared queue bean "_delayTimerQueue". Start-able nodes reached after the first step are
     * added here, and TimerNotifyRunnable takes them out once their delay expires.
     */
    @Autowired
    @Qualifier("_delayTimerQueue")
    private DelayQueue<RuntimeDelayNode> delayQueue;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private RuntimeNodeService runtimeNodeService;

    @Autowired
    private RuntimeProcessorLinkedService runtimeProcessorLinkedService;

    /**
     * doProcessNode方法，被调用的次数
     */
    private int count = 0;

    /**
     * Used when Spring creates the component without arguments; the three state fields then stay
     * null.
     */
    public ProcessorLinkedChain() {
    }

    /**
     * Reached through ApplicationContext.getBean("ProcessorLinkedChain", node, context, chain), as
     * TimerNotifyRunnable does. doProcessNode itself works from its parameters.
     */
    public ProcessorLinkedChain(RuntimeNode currentNode, RuleRuntimeContext ruleRuntimeContext, RuntimeProcessorLinked runtimeProcessorLinked) {
        this.currentNode = currentNode;
        this.ruleRuntimeContext = ruleRuntimeContext;
        this.runtimeProcessorLinked = runtimeProcessorLinked;
    }

    @Override
    public void run() {
    }

    /**
     * 根据上下文中的链路和对应的节点
     * 根据链路和节点对自身进行处理
     *
     * @param context                执行上下文
     * @param runtimeProcessorLinked 规则链路
     */
    @Override
    public void doProcessNode(RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked) {
        // Both arguments are required. Validate.notNull throws NullPointerException with the given
        // message when either is null.
        Validate.notNull(context, "规则实例上下文信息不能为空!!");
        Validate.notNull(runtimeProcessorLinked, "规则链路信息不能为空!!");

        // Only the very first call (count 0) may start from an empty current node. It falls back
        // to the founder and stores it on the chain. On any later call a null current node fails
        // the notNull check.
        RuntimeNode currentNode = runtimeProcessorLinked.getCurrentNode();
        if (currentNode == null && count == 0) {
            currentNode = runtimeProcessorLinked.getFounder();
            runtimeProcessorLinked.setCurrentNode(currentNode);
        }else if(currentNode == null){
            Validate.notNull(currentNode, "没有找到规则链路定义的开始节点，这种情况一般由于规则定义结构受到破坏，请检查!!");
        }

        // Post-increment: the first call sees level 0, the second level 1, and so on. The level is
        // later stored as the exception level.
        Integer currentLevel = count ++;
        // The lookup uses the node's exact runtime class as the key.
        Class<? extends Ruleable> currentRuleableClass = RuntimeRuleMapping.MAPPING.get(currentNode.getClass());
        Ruleable currentRuleable = this.applicationContext.getBean(currentRuleableClass);

        //第一次执行节点，如果是需要重新加载的启动节点，就直接运行之后返回
        if (currentLevel == 0) {
            // On level 0 the node must implement RuntimeStartAble, or this cast throws
            // ClassCastException.
            RuntimeStartAble runtimeStartAble = (RuntimeStartAble) currentNode;
            if (runtimeStartAble.reloadStartNode()) {
                // A reloading start node runs its own Ruleable and returns early. Next-node
                // resolution and runtimeProcessorLinkedService.next are then skipped for this
                // call.
                currentRuleable.doProcess(currentNode, context, runtimeProcessorLinked, this);
                //由于是第一个节点，就不需要根据规则再进去找下一个符合条件的节点
                return;
            }
        }
        //执行到大于0的步骤，检查节点执行类型是否是END，end这种情况下，不需要执行节点内容
        else {
            //如果当前节点的类型是END，那么直接返回，不往下执行了
            if (currentNode.getType() == RuntimeNodeType.END) {

                // An instance already marked EXCEPTION does not finish normally: the stored
                // throwable is rethrown wrapped in IllegalArgumentException, and the status never
                // becomes DONE.
                if(context.getStatus() == RuleRunTimeStatus.EXCEPTION){
                    throw new IllegalArgumentException(context.getCurrentThrowable());
                }

                //执行到这一步，就代表着当前节点线程，已经被标记为执行成功
                context.setStatus(RuleRunTimeStatus.DONE);
                RuntimeDefinition currentDefinition = context.getRuntimeDefinition();
                //设定了返回参数时，将其值写入上下文的返回值
                String returnParam = currentDefinition.getReturnParam();
                // A null or blank returnParam leaves the return value untouched. For example,
                // returnParam "score" copies params.get("score") into the return value.
                if (!StringUtils.isBlank(returnParam)) {
                    context.set_return(context.getParams().get(returnParam));
                }
                //执行到这里的时候，如果有其他请求被静默挂起
                if (context.getRequestThread() != null) {
                    //那么需要将其唤醒
                    LockSupport.unpark(context.getRequestThread());
                }

                return;
            }
            //如果不是第一层，且节点是可启动节点，则放入延迟队列并结束当前链路
            else if(currentLevel != 0 && currentNode instanceof RuntimeStartAble){
                // A start-able node met after the first step must also be a RuntimeDelayNode for
                // this cast to succeed. The chain is ended here and resumes only through the delay
                // queue consumer.
                RuntimeDelayNode runtimeDelayNode = (RuntimeDelayNode) currentNode;
                delayQueue.add(runtimeDelayNode);

                runtimeProcessorLinkedService.end(runtimeProcessorLinked, currentNode);
                return;
            }
        }


        RuntimeNodeNexts runtimeNodeNext = null;
        //如果是开始节点，直接从runtimeProcessorLinked中获取对应的nextnode
        if (currentNode == runtimeProcessorLinked.getFounder()) {
            // From the founder, the next node comes from the chain's stored foundNext link. Its
            // target code is then resolved against the context.
            runtimeNodeNext = runtimeProcessorLinked.getFoundNext();
            Validate.notNull(runtimeNodeNext, "根据当前规则运行时上下文，没有找到符合条件的下一运行时节点，请检查!!");

            currentNode = this.runtimeNodeService.findByCodeAndContext(runtimeNodeNext.getToNodeCode(), context);
            Validate.notNull(currentNode, "根据当前规则运行时上下文，没有找到符合条件的下一运行时节点，请检查!!");
        }else{

            // Any other node asks the service for the next node that matches the current context.
            // No match fails the check.
            currentNode = this.runtimeNodeService.findNextByContext(currentNode, context);
            Validate.notNull(currentNode, "根据当前规则运行时上下文，没有找到符合条件的下一运行时节点，请检查!!");
        }

        currentRuleableClass = RuntimeRuleMapping.MAPPING.get(currentNode.getClass());
        currentRuleable = this.applicationContext.getBean(currentRuleableClass);
        try {
            // runtimeProcessorLinkedService.next advances the chain only when doProcess returns
            // normally.
            currentRuleable.doProcess(currentNode, context, runtimeProcessorLinked, this);
            //执行到这里，代表前一步执行好了，然后将runtimeProcessorLinked的节点状态向后推进一格
            runtimeProcessorLinkedService.next(runtimeProcessorLinked, currentNode);
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are caught, and they are not rethrown. Just the first
            // failure, while status is still NORMAL, is stored with its level and reported to the
            // chain service. Later failures are only logged.
            LOGGER.error(e.getMessage(), e);
            if (context.getStatus() == RuleRunTimeStatus.NORMAL) {
                Throwable currente = e;
                context.setCurrentThrowable(currente);
                context.setStatus(RuleRunTimeStatus.EXCEPTION);
                context.setExceptionLevel(currentLevel);
                runtimeProcessorLinkedService.exception(runtimeProcessorLinked, currentNode, e);
            }
        }

    }
}
