/*
 * Seeds a fixed set of seven rule template nodes into storage, each looked up by a unique code,
 * and gives the dynamic script node two parameter rows. doProcess runs the same lookups read-only
 * and reports whether anything is missing, so a caller can decide whether init is needed. init
 * repeats each lookup and creates only the nodes or parameter rows that are absent, so running it
 * again on complete data writes nothing. The dynamic script node counts as complete only when it
 * also has at least one parameter row.
 */
package com.torvevio.platform.mars.service.init;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.entity.RuleTemplateParamsEntity;
import com.torvevio.platform.mars.repository.RuleTemplateNodeEntityRepository;
import com.torvevio.platform.mars.repository.RuleTemplateParamsEntityRepository;
import com.torvevio.platform.mars.service.RuleTemplateParamsService;

import java.util.Date;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("RuleTemplateNodeInitProcessService")
public class RuleTemplateNodeInitProcessService implements InitProcessService {
	/**
	 * Node lookups and inserts go through this repository; parameter rows for the dynamic script
	 * node are saved through the params repository below.
	 */
	@Autowired
	private RuleTemplateNodeEntityRepository ruleTemplateNodeEntityRepository;
	@Autowired
	private RuleTemplateParamsEntityRepository ruleTemplateParamsEntityRepository;

	/**
	 * Used only to read back the parameter rows already attached to the dynamic script node.
	 */
	@Autowired
	private RuleTemplateParamsService ruleTemplateParamsService;

	/**
	 * Supplies the application name that is stamped as projectName on every created node.
	 */
	@Autowired
	private PlatformContext platformContext;

	/**
	 * These codes are the only identity checks: both doProcess and init treat a node as present
	 * exactly when findByCode returns non-null for its code.
	 */
	private static final String START_TEMPLATE_CODE = "defaultStart";
	private static final String END_TEMPLATE_CODE = "defaultEnd";
	private static final String CONDITION_TEMPLATE_CODE = "defaultCondition";
	private static final String DYNAMIC_SCRIPT_TEMPLATE_CODE = "dynamicScript";
	private static final String TIMER_CODE = "defaultTimer";
	private static final String CONCURRENT_AGGREGATION = "defaultConcurrentAggregation";
	private static final String PARALLEL_BRANCH = "defaultParallelBranch";

	/**
	 * Returns true if any node is missing or the dynamic script node has no parameters, and false
	 * only when all seven nodes exist and that node has parameters.
	 */
	@Override
	public boolean doProcess() {
		RuleTemplateNodeEntity defaultStart = ruleTemplateNodeEntityRepository.findByCode(START_TEMPLATE_CODE);
		RuleTemplateNodeEntity defaultEnd = ruleTemplateNodeEntityRepository.findByCode(END_TEMPLATE_CODE);
		RuleTemplateNodeEntity defaultCondition = ruleTemplateNodeEntityRepository.findByCode(CONDITION_TEMPLATE_CODE);
		RuleTemplateNodeEntity dynamicScript = ruleTemplateNodeEntityRepository.findByCode(DYNAMIC_SCRIPT_TEMPLATE_CODE);
		// Stays null when the dynamic script node is absent, and CollectionUtils.isEmpty treats
		// null as empty, so the check below needs no separate null guard.
		Set<RuleTemplateParamsEntity> paramsEntities = null;
		if (dynamicScript != null){
			// Parameters are fetched only when the node exists, because its id is needed for the
			// query.
			paramsEntities = ruleTemplateParamsService.findDetailsByTemplateNode(dynamicScript.getId());
		}
		RuleTemplateNodeEntity timerCode = ruleTemplateNodeEntityRepository.findByCode(TIMER_CODE);
		RuleTemplateNodeEntity concurrentAggregation = ruleTemplateNodeEntityRepository.findByCode(CONCURRENT_AGGREGATION);
		RuleTemplateNodeEntity parallelBranch = ruleTemplateNodeEntityRepository.findByCode(PARALLEL_BRANCH);
		// If the dynamic script node exists but its parameter set is empty, the grouped clause
		// alone makes the result true, and init later adds just the parameters.
		if (defaultStart == null || defaultEnd == null || defaultCondition == null 
				|| (dynamicScript == null || CollectionUtils.isEmpty(paramsEntities))
				|| timerCode == null || concurrentAggregation == null || parallelBranch == null) {
			return true;
		}
		return false;
	}

	/**
	 * Checks each code in a fixed order and creates only what is missing; with every node present
	 * this performs seven lookups, one parameter query and no saves.
	 */
	@Override
	@Transactional
	public void init() {
		RuleTemplateNodeEntity defaultStart = ruleTemplateNodeEntityRepository.findByCode(START_TEMPLATE_CODE);
		if (defaultStart == null) {
			initDefaultStart();
		}

		RuleTemplateNodeEntity defaultEnd = ruleTemplateNodeEntityRepository.findByCode(END_TEMPLATE_CODE);
		if (defaultEnd == null) {
			initDefaultEnd();
		}

		RuleTemplateNodeEntity defaultCondition = ruleTemplateNodeEntityRepository.findByCode(CONDITION_TEMPLATE_CODE);
		if (defaultCondition == null) {
			initDefaultCondition();
		}

		RuleTemplateNodeEntity dynamicScript = ruleTemplateNodeEntityRepository.findByCode(DYNAMIC_SCRIPT_TEMPLATE_CODE);
		// A missing node is created together with its parameters, while an existing node without
		// parameters gets only the parameters. Both cases end with the node plus two parameter
		// rows, and no second node is created.
		if (dynamicScript == null) {
			initDefaultDynamicScript();
		} else {
			Set<RuleTemplateParamsEntity> paramsEntities = ruleTemplateParamsService
					.findDetailsByTemplateNode(dynamicScript.getId());
			if (CollectionUtils.isEmpty(paramsEntities)) {
				initDefaultDynamicScriptParams(dynamicScript);
			}
		}
		
		RuleTemplateNodeEntity timerCode = ruleTemplateNodeEntityRepository.findByCode(TIMER_CODE);
		if (timerCode == null) {
			initDefaultTimer();
		}

		RuleTemplateNodeEntity concurrentAggregation = ruleTemplateNodeEntityRepository.findByCode(CONCURRENT_AGGREGATION);
		if (concurrentAggregation == null){
			initDefaultConcurrentAggregation();
		}

		RuleTemplateNodeEntity parallelBranch = ruleTemplateNodeEntityRepository.findByCode(PARALLEL_BRANCH);
		if (parallelBranch == null){
			initDefaultParallelBranch();
		}
	}

	/**
	 * 初始化必需的默认开始节点
	 */
	private void initDefaultStart() {
		// One Date instance feeds both the create and modify stamps, so a freshly seeded node has
		// identical create and modify times.
		Date currentTime = new Date();
		RuleTemplateNodeEntity ruleTemplateNode = new RuleTemplateNodeEntity();
		ruleTemplateNode.setCode(START_TEMPLATE_CODE);
		ruleTemplateNode.setName("默认开始");
		ruleTemplateNode.setCreateAccount("admin");
		ruleTemplateNode.setCreateTime(currentTime);
		ruleTemplateNode.setModifyAccount("admin");
		ruleTemplateNode.setModifyTime(currentTime);
		// Every seeded node is saved with nodeStatus 1 and the account "admin"; each node differs
		// only in code, name and type value.
		ruleTemplateNode.setNodeStatus(1);
		ruleTemplateNode.setType(4);
		// The value comes from the running application's context, so seeded nodes carry whichever
		// app name is configured at startup.
		ruleTemplateNode.setProjectName(platformContext.getAppName());
		ruleTemplateNodeEntityRepository.save(ruleTemplateNode);
	}

	/**
	 * 初始化默认的结束节点
	 */
	private void initDefaultEnd() {
		Date currentTime = new Date();
		RuleTemplateNodeEntity ruleTemplateNode = new RuleTemplateNodeEntity();
		ruleTemplateNode.setCode(END_TEMPLATE_CODE);
		ruleTemplateNode.setName("默认结束");
		ruleTemplateNode.setCreateAccount("admin");
		ruleTemplateNode.setCreateTime(currentTime);
		ruleTemplateNode.setModifyAccount("admin");
		ruleTemplateNode.setModifyTime(currentTime);
		ruleTemplateNode.setNodeStatus(1);
		ruleTemplateNode.setType(5);
		ruleTemplateNode.setProjectName(platformContext.getAppName());
		ruleTemplateNodeEntityRepository.save(ruleTemplateNode);
	}

	/**
	 * 初始化默认的条件节点
	 */
	private void initDefaultCondition() {
		Date currentTime = new Date();
		RuleTemplateNodeEntity ruleTemplateNode = new RuleTemplateNodeEntity();
		ruleTemplateNode.setCode(CONDITION_TEMPLATE_CODE);
		ruleTemplateNode.setName("默认条件");
		ruleTemplateNode.setCreateAccount("admin");
		ruleTemplateNode.setCreateTime(currentTime);
		ruleTemplateNode.setModifyAccount("admin");
		ruleTemplateNode.setModifyTime(currentTime);
		ruleTemplateNode.setNodeStatus(1);
		ruleTemplateNode.setType(1);
		ruleTemplateNode.setProjectName(platformContext.getAppName());
		ruleTemplateNodeEntityRepository.save(ruleTemplateNode);
	}

	/**
	 * 初始化默认的动态脚本节点及其参数
	 */
	private void initDefaultDynamicScript() {
		// Built like the other nodes, but it alone also sets sourceType and gets parameter rows.
		Date currentTime = new Date();
		RuleTemplateNodeEntity ruleTemplateNode = new RuleTemplateNodeEntity();
		ruleTemplateNode.setCode(DYNAMIC_SCRIPT_TEMPLATE_CODE);
		ruleTemplateNode.setName("默认动态脚本逻辑");
		ruleTemplateNode.setCreateAccount("admin");
		ruleTemplateNode.setCreateTime(currentTime);
		ruleTemplateNode.setModifyAccount("admin");
		ruleTemplateNode.setModifyTime(currentTime);
		ruleTemplateNode.setNodeStatus(1);
		ruleTemplateNode.setType(2);
		ruleTemplateNode.setSourceType(5);
		ruleTemplateNode.setProjectName(platformContext.getAppName());
		// The node is saved before its parameters are built, because each parameter row references
		// it through setTemplateNode.
		ruleTemplateNodeEntityRepository.save(ruleTemplateNode);
		// The same in-memory node instance passed to save is handed on, so the parameters link to
		// the object that was just persisted.
		initDefaultDynamicScriptParams(ruleTemplateNode);
	}

	/**
	 * 为动态脚本节点创建输入参数（_script）和输出参数（_result）
	 */
	private void initDefaultDynamicScriptParams(RuleTemplateNodeEntity ruleTemplateNode) {
		// Called from init on two paths: after creating the node, or for an existing node with no
		// parameters. It adds both rows without checking for rows already present.
		RuleTemplateParamsEntity inputRuleTemplateParams = new RuleTemplateParamsEntity();
		inputRuleTemplateParams.setParamName("_script");
		inputRuleTemplateParams.setParamLabel("动态脚本");
		inputRuleTemplateParams.setType(1);
		// The script input is marked non-nullable, while the output row below allows null.
		inputRuleTemplateParams.setNullable(false);
		inputRuleTemplateParams.setParamType("string");
		inputRuleTemplateParams.setParamDesc("动态脚本");
		inputRuleTemplateParams.setTemplateNode(ruleTemplateNode);
		// Each parameter row is saved on its own; a failure on the second save leaves only the
		// input row unless the surrounding transaction rolls back.
		ruleTemplateParamsEntityRepository.save(inputRuleTemplateParams);

		RuleTemplateParamsEntity outputRuleTemplateParams = new RuleTemplateParamsEntity();
		outputRuleTemplateParams.setParamName("_result");
		outputRuleTemplateParams.setParamLabel("默认动态脚本输出参数");
		outputRuleTemplateParams.setType(2);
		outputRuleTemplateParams.setNullable(true);
		outputRuleTemplateParams.setParamType("object");
		outputRuleTemplateParams.setParamDesc("默认动态脚本输出参数");
		outputRuleTemplateParams.setTemplateNode(ruleTemplateNode);
		ruleTemplateParamsEntityRepository.save(outputRuleTemplateParams);
	}

	/**
	 * 延时等待节点初始化
	 */
	private void initDefaultTimer() {
		// Same shape as the start and end nodes, with only the code, name and type value changed.
		Date currentTime = new Date();
		RuleTemplateNodeEntity ruleTemplateNode = new RuleTemplateNodeEntity();
		ruleTemplateNode.setCode(TIMER_CODE);
		ruleTemplateNode.setName("默认延迟等待节点");
		ruleTemplateNode.setCreateAccount("admin");
		ruleTemplateNode.setCreateTime(currentTime);
		ruleTemplateNode.setModifyAccount("admin");
		ruleTemplateNode.setModifyTime(currentTime);
		ruleTemplateNode.setNodeStatus(1);
		ruleTemplateNode.setType(8);
		ruleTemplateNode.setProjectName(platformContext.getAppName());
		ruleTemplateNodeEntityRepository.save(ruleTemplateNode);
	}

	/**
	 * 并发汇聚节点初始化
	 */
	private void initDefaultConcurrentAggregation() {
		// Same shape as the timer node, with its own code, name and type value.
		Date currentTime = new Date();
		RuleTemplateNodeEntity ruleTemplateNode = new RuleTemplateNodeEntity();
		ruleTemplateNode.setCode(CONCURRENT_AGGREGATION);
		ruleTemplateNode.setName("默认并发汇聚节点");
		ruleTemplateNode.setCreateAccount("admin");
		ruleTemplateNode.setCreateTime(currentTime);
		ruleTemplateNode.setModifyAccount("admin");
		ruleTemplateNode.setModifyTime(currentTime);
		ruleTemplateNode.setNodeStatus(1);
		ruleTemplateNode.setType(7);
		ruleTemplateNode.setProjectName(platformContext.getAppName());
		ruleTemplateNodeEntityRepository.save(ruleTemplateNode);
	}

	/**
	 * 并行分支节点初始化
	 */
	private void initDefaultParallelBranch() {
		// Last node created by init; like the others, it is only created when findByCode finds
		// nothing for its code.
		Date currentTime = new Date();
		RuleTemplateNodeEntity ruleTemplateNode = new RuleTemplateNodeEntity();
		ruleTemplateNode.setCode(PARALLEL_BRANCH);
		ruleTemplateNode.setName("默认随机A/B并行分支节点");
		ruleTemplateNode.setCreateAccount("admin");
		ruleTemplateNode.setCreateTime(currentTime);
		ruleTemplateNode.setModifyAccount("admin");
		ruleTemplateNode.setModifyTime(currentTime);
		ruleTemplateNode.setNodeStatus(1);
		ruleTemplateNode.setType(6);
		ruleTemplateNode.setProjectName(platformContext.getAppName());
		ruleTemplateNodeEntityRepository.save(ruleTemplateNode);
	}

}
