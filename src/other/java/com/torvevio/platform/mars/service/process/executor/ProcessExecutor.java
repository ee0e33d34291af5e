package com.torvevio.platform.mars.service.process.executor;

import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.process.RuleRuntimeContext;

import java.util.Map;

/**
 * 用于处理节点处理的接口
 */
public interface ProcessExecutor {

    /**获得其能处理的源数据类型*/
    public int getSourceType();

    /**
     * 执行一个节点
     *
     * @param currentNode 当前正在执行的节点
     * @param inputParamValues 当前节点执行需要对应的入参值
     * @param context 整个流程执行节点中的上下文
     */
    public void execute(RuntimeNode currentNode, Map<String, Object> inputParamValues, RuleRuntimeContext context);
}
