/*
 * Carries out one of five maintenance operations on stored dynamic tasks as a Callable, chosen by
 * the DynamicTaskOperation passed to a constructor. Each constructor fills only the fields its
 * operations read: a task view plus script text, a task code with new schedule values and
 * arguments, or an array of task codes. call() dispatches on the operation inside a transaction.
 * The two update paths converge on one method that validates, saves the scheduling fields,
 * refreshes the script or parameters, records an operator through the first converter that
 * applies, and flags the task for restart when needed. Invalidate, make-effective and delete first
 * require every requested code to be in a given state, then write, always scoped by the configured
 * application name and this instance's appCode.
 */
package com.torvevio.nebula.task.local.service.internal.task;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.script.service.ScriptVoService;
import com.torvevio.platform.script.event.ScriptVo;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.local.entity.DynamicTaskOperatorEntity;
import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.nebula.task.local.repository.DynamicTaskOperatorRepository;
import com.torvevio.nebula.task.local.repository.DynamicTaskParamRepository;
import com.torvevio.nebula.task.local.repository.DynamicTaskSchedulerRepository;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerLogVoService;
import com.torvevio.nebula.task.service.strategy.DynamicTaskOperatorConverter;
import com.torvevio.nebula.task.vo.DynamicTaskOperatorVo;
import com.torvevio.nebula.task.vo.DynamicTaskParamVo;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.executor.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.CollectionUtils;

/**
 * 动态任务修改、生效、失效以及删除的操作任务
 */
public class DynamicTaskOperationUpdateTask extends AbstractDynamicTaskOperationTask implements Callable<Object> {
	/**
	 * None of the constructors set the injected fields, so they must be filled by the container
	 * before call() runs.
	 */
	@Autowired
	private ScriptVoService scriptService;
	@Autowired
	private DynamicTaskProperties dynamicTaskProperties;
	@Autowired
	private NebulaToolkitService nebulaToolkitService;
	@Autowired
	private DynamicTaskParamRepository dynamicTaskParamRepository;
	@Autowired
	private DynamicTaskOperatorRepository dynamicTaskOperatorRepository;
	@Autowired
	private DynamicTaskSchedulerRepository dynamicTaskSchedulerRepository;
	@Autowired
	private DynamicTaskSchedulerLogVoService dynamicTaskSchedulerLogService;
	@Autowired
	@Lazy
	private List<DynamicTaskOperatorConverter> dynamicTaskOperatorConverters;

	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskOperationUpdateTask.class);

	/**
	 * Set only by the first constructor, so it is null for the other operations.
	 */
	private DynamicTaskSchedulerVo task;
	private String scriptContent;
	/**
	 * These five fields are set only by the second constructor and feed the parameter-based
	 * update.
	 */
	private String taskCode;
	private String executeExpression;
	private Date validityTime;
	private String taskDesc;
	private Object[] args;
	/**
	 * Set by every constructor; it scopes every repository lookup and write in this class.
	 */
	private String appCode;
	/**
	 * Set only by the third constructor and read by invalid, effective and deleteByTaskcodes.
	 */
	private String[] taskCodes;
	private DynamicTaskOperation dynamicTaskOperation;

	/**
	 * Reads appCode from the task immediately, so a null task fails here rather than at the later
	 * null check.
	 */
	public DynamicTaskOperationUpdateTask(DynamicTaskSchedulerVo task, String scriptContent, DynamicTaskOperation dynamicTaskOperation) {
		this.task = task;
		this.appCode = task.getAppCode();
		this.scriptContent = scriptContent;
		this.dynamicTaskOperation = dynamicTaskOperation;
	}

	/**
	 * When no varargs are given, args is an empty array, which the update treats as "keep the
	 * stored parameters".
	 */
	public DynamicTaskOperationUpdateTask(String appCode, String taskCode, String executeExpression, Date validityTime,
			String taskDesc, DynamicTaskOperation dynamicTaskOperation, Object... args) {
		this.taskCode = taskCode;
		this.executeExpression = executeExpression;
		this.validityTime = validityTime;
		this.taskDesc = taskDesc;
		this.args = args;
		this.appCode = appCode;
		this.dynamicTaskOperation = dynamicTaskOperation;
	}

	public DynamicTaskOperationUpdateTask(String appCode, String[] taskCodes, DynamicTaskOperation dynamicTaskOperation) {
		this.taskCodes = taskCodes;
		this.appCode = appCode;
		this.dynamicTaskOperation = dynamicTaskOperation;
	}

	@Override
	@Transactional
	public Object call() throws Exception {
		// A null operation makes this switch throw NullPointerException; only the two update cases
		// return a value, all others return null.
		switch (this.dynamicTaskOperation) {
		case updateIgnorePrefix:
			return this.updateIgnorePrefix(task, scriptContent);
		case updateIgnorePrefixForParams:
			return this.updateIgnorePrefix(this.taskCode, this.executeExpression, this.validityTime, this.taskDesc,
					this.args);
		case invalid:
			this.invalid(this.taskCodes);
			break;
		case effective:
			this.effective(this.taskCodes);
			break;
		case deleteByTaskcodes:
			this.deleteByTaskcodes(this.taskCodes);
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Looks the task up by code, overwrites its expression, description and validity time on a
	 * view copy, optionally rebuilds its parameter list from args, then hands the copy to the
	 * object-based update.
	 */
	private DynamicTaskSchedulerVo updateIgnorePrefix(String taskCode, String executeExpression, Date validityTime,
			String taskDesc, Object... args) {
		Validate.notBlank(taskCode,
				"在进行动态任务修改时，任务业务编号必须传入（且必须存在）!", new Object[] {});
		Validate.notBlank(executeExpression,
				"在进行动态任务修改时，任务执行周期表达式必须传入", new Object[] {});
		Validate.notBlank(taskDesc,
				"在进行动态任务修改时，任务描述信息必须传入", new Object[] {});

		// The application name comes from configuration, while appCode comes from the constructor.
		String applicationName = dynamicTaskProperties.getApplicationName();
		DynamicTaskSchedulerVo currentTask = this.findByTaskCodeAndApplicationNameAndAppCode(taskCode, applicationName,
				appCode);
		// The lookup yields null both when any key is blank and when no row matches, so either
		// case stops here.
		Validate.notNull(currentTask, "未找到指定的动态任务，请检查!!", new Object[] {});
		// 调用类型：3为全动态任务，1为脚本任务
		Validate.isTrue(
				currentTask.getInvokeType().intValue() == 3
						|| currentTask.getInvokeType().intValue() == 1,
				"该方法只能修改全动态任务和脚本任务，请确认任务类型", new Object[] {});
		// These setters change only the view copy; nothing is persisted until the delegate saves
		// the entity.
		currentTask.setExecuteExpression(executeExpression);
		currentTask.setTaskDesc(taskDesc);
		currentTask.setValidityTime(validityTime);
		// Example: args ("a", null) gives index 0 with type String and value "a", and index 1 with
		// type Object and no value.
		if (args != null && args.length > 0) {
			List<DynamicTaskParamVo> taskParams = Lists.newArrayList();
			for (int index = 0; index < args.length; index++) {
				Object arg = args[index];
				DynamicTaskParamVo param = new DynamicTaskParamVo();
				if (arg != null) {
					param.setParamType(arg.getClass());
					param.setParamValue(arg);
				} else {
					param.setParamType(Object.class);
				}
				param.setParamIndex(index);
				taskParams.add(param);
			}
			currentTask.setParams(taskParams);
		}

		// Script content is null on this path; the delegate reloads the entity by the copy's id.
		return this.updateIgnorePrefix(currentTask, null);
	}

	/**
	 * Shared update: loads the stored entity by the view's id, rejects annotation-created tasks,
	 * validates the view, copies five scheduling fields, then branches on the stored invoke type.
	 */
	private DynamicTaskSchedulerVo updateIgnorePrefix(DynamicTaskSchedulerVo task, String scriptContent) {
		Validate.notNull(task, "进行当前操作时，动态任务对象必须传入!!", new Object[] {});
		SecurityContext securityContext = SecurityContextHolder.getContext();
		// Falls back to "admin" when no authentication is present, so the modify account is never
		// null.
		String userAccount = "admin";
		if (securityContext.getAuthentication() != null) {
			userAccount = securityContext.getAuthentication().getName();
		}
		Date currentTime = new Date();
		String currentId = task.getId();
		Optional<DynamicTaskSchedulerEntity> findResult = this.dynamicTaskSchedulerRepository.findById(currentId);
		DynamicTaskSchedulerEntity currentTask = findResult.orElse(null);
		Validate.notNull(currentTask, "未发现指定的原始模型对象信", new Object[] {});

		// 调用类型2为注解方式创建的任务
		Validate.isTrue(
				currentTask.getInvokeType().intValue() != 2,
				"使用注解方式创建的动态任务，不允许进行修改!!", new Object[] {});
		Validate.notBlank(currentTask.getApplicationName(),
				"错误数据，动态任务的applicationName不允许为空（这可能是脏数据造成的）!!", new Object[] {});
		Validate.notBlank(currentTask.getAppCode(), "错误数据，动态任务的appCode不允许为空（这可能是脏数据造成的）!!",
				new Object[] {});

		// Validation runs before any write, so a rejected view leaves the stored row untouched.
		this.updateValidation(task);

		// Only these five fields come from the view; task code, invoke type and statuses keep
		// their stored values.
		currentTask.setTaskDesc(task.getTaskDesc());
		currentTask.setExecutePoint(task.getExecutePoint());
		currentTask.setExecuteExpression(task.getExecuteExpression());
		currentTask.setExpressionDesc(task.getExpressionDesc());
		currentTask.setValidityTime(task.getValidityTime());

		currentTask.setModifyTime(currentTime);
		currentTask.setModifyAccount(userAccount);
		// The flush pushes the scheduling update to the database before the script and parameter
		// changes that follow.
		this.dynamicTaskSchedulerRepository.save(currentTask);
		this.dynamicTaskSchedulerRepository.flush();

		// Type 1 replaces the named script's content; type 3 may replace parameters; any other
		// stored type is rejected after the save above, relying on the transaction to undo it.
		if (currentTask.getInvokeType().intValue() == 1) {
			String scriptName = currentTask.getScriptName();
			Validate.notBlank(scriptName, "进行更新时，脚本内容必须传入!!", new Object[] {});
			ScriptVo script = this.scriptService.findByName(scriptName);
			Validate.notNull(script, "未找到指定的groovy脚本信息，请检查!!", new Object[] {});
			script = this.scriptService.update(script, scriptContent);
		} else if (currentTask
				.getInvokeType().intValue() == 3) {
			// Example: the object-based update always rebuilds parameters, while the code-based
			// update does so only when args had at least one element, since its operation is
			// updateIgnorePrefixForParams.
			if (this.dynamicTaskOperation == DynamicTaskOperation.updateIgnorePrefix
					|| (this.args != null && this.args.length > 0)) {
				// Old parameter rows are deleted and flushed before the new ones are created, so
				// the two sets are never both present.
				this.dynamicTaskParamRepository.deleteByDynamicTask(currentId);
				this.dynamicTaskSchedulerRepository.flush();
				this.createTaskParams(currentTask, task.getParams());
			}
		} else {
			throw new IllegalArgumentException("错误的动态任务执行类型，请检查!!");
		}

		// Converters are tried in ascending sort() order, and the first one that builds a non-null
		// operator wins.
		List<DynamicTaskOperatorConverter> sortDynamicTaskOperatorConverters = this.dynamicTaskOperatorConverters
				.stream().sorted((source, target) -> source.sort() - target.sort()).collect(Collectors.toList());
		DynamicTaskOperatorConverter matchedDynamicTaskOperatorConverter = null;
		for (DynamicTaskOperatorConverter dynamicTaskOperatorConverter : sortDynamicTaskOperatorConverters) {
			DynamicTaskOperatorVo dynamicTaskOperator = dynamicTaskOperatorConverter
					.buildDynamicTaskOperator(task);
			// A null result means this converter does not apply to the task, so the next one is
			// tried.
			if (dynamicTaskOperator == null) {
				continue;
			}

			// An existing operator row is updated in place rather than duplicated; only account,
			// roles and tenant code change.
			DynamicTaskOperatorEntity currentDynamicTaskOperator = this.dynamicTaskOperatorRepository
					.findByDynamicTaskCodeAndApplicationName(currentTask.getTaskCode(), currentTask.getAppCode(),
							currentTask.getApplicationName());
			if (currentDynamicTaskOperator == null) {
				DynamicTaskOperatorEntity dynamicTaskOperatorEntity = this.nebulaToolkitService.copyObjectByWhiteList(
						dynamicTaskOperator, DynamicTaskOperatorEntity.class, LinkedHashSet.class, ArrayList.class);
				// Roles are stored as one comma-joined string, e.g. ["a","b"] becomes "a,b".
				dynamicTaskOperatorEntity.setRoles(StringUtils.join(dynamicTaskOperator.getRoles(), ","));
				this.dynamicTaskOperatorRepository.save(dynamicTaskOperatorEntity);
			} else {
				currentDynamicTaskOperator.setAccount(dynamicTaskOperator.getAccount());
				currentDynamicTaskOperator.setRoles(StringUtils.join(dynamicTaskOperator.getRoles(), ","));
				currentDynamicTaskOperator.setTenantCode(dynamicTaskOperator.getTenantCode());
				this.dynamicTaskOperatorRepository.save(currentDynamicTaskOperator);
			}

			// Breaking here means at most one converter's operator is saved.
			matchedDynamicTaskOperatorConverter = dynamicTaskOperatorConverter;
			break;
		}
		// A missing operator only logs a warning; the update itself still stands.
		if (matchedDynamicTaskOperatorConverter == null) {
			LOGGER.warn("动态任务{}虽然维护成功，但是并没有找到该任务的操作者，该任务执行时将可能以匿名用户的形式进行运行，请注意!!",
					task.getTaskCode());
		}

		String applicationName = currentTask.getApplicationName();

		// 有效的任务，且工作状态不为1或3时，需要重启
		if (currentTask.getTstatus().intValue() == 1
				&& currentTask.getWorkingStatus().intValue() != 1
				&& currentTask.getWorkingStatus().intValue() != 3) {
			// Restart is flagged only when tstatus is 1 and working status is neither 1 nor 3;
			// e.g. tstatus 1 with working status 2 is flagged, while tstatus 0 never is.
			this.dynamicTaskSchedulerRepository.updateRestartByTaskCodesAndApplicationNameAndAppCode(
					new String[] { currentTask.getTaskCode() }, applicationName, appCode);
		}
		// Returns a fresh view copied from the saved entity, not the view that was passed in.
		return this.nebulaToolkitService.copyObjectByWhiteList(currentTask,
				DynamicTaskSchedulerVo.class, LinkedHashSet.class, ArrayList.class);
	}

	/**
	 * 验证传入的模型对象的是否合法
	 * 
	 * @param task
	 *            传入的动态任务
	 */
	private void updateValidation(DynamicTaskSchedulerVo task) {
		// Checks run in order and the first failure throws, so the caller only sees one message.
		Validate.isTrue(!StringUtils.isBlank(task.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！", new Object[] {});
		Validate.notBlank(task.getTaskCode(), "任务唯一编号（只能由英文、数字、下杠构成）不能为空！", new Object[] {});
		Validate.notBlank(task.getTaskDesc(), "任务中文说明不能为空！", new Object[] {});

		Validate.notNull(task.getTaskType(), "任务类型不能为空！", new Object[] {});
		Date currentTime = new Date();
		// Type 1 needs an execute point strictly after now; type 2 needs a non-blank expression
		// and description; any other type is rejected.
		if (task.getTaskType().intValue() == 1) {
			Validate.notNull(task.getExecutePoint(), "一次性任务的开始时间必须填写", new Object[] {});
			Validate.isTrue(task.getExecutePoint().getTime() > currentTime.getTime(),
					"一次性任务的开始时间，必须设定在当前时间点以后", new Object[] {});
		} else if (task.getTaskType().intValue() == 2) {// 说明是周期性任务
			// The limits are strict: a 127-character expression passes, and a 128-character one
			// fails.
			Validate.notBlank(task.getExecuteExpression(), "周期性任务必须给定有效的corn表达式!!", new Object[] {});
			Validate.notBlank(task.getExpressionDesc(), "周期性任务必须传入corn表达式的中文描述!!", new Object[] {});
			Validate.isTrue(task.getExecuteExpression() == null || task.getExecuteExpression().length() < 128,
					"周期性任务执行表单式,填入值超过了限定长度(128)，请检查!", new Object[] {});
			Validate.isTrue(task.getExpressionDesc() == null || task.getExpressionDesc().length() < 256,
					"周期性表单时的中文,填入值超过了限定长度(256)，请检查!", new Object[] {});
		} else {
			throw new IllegalArgumentException("动态任务只能是一次性任务或者周期性任务，请检查!!");
		}

		// The expression is parsed for any task type whenever it is non-blank; a parse failure
		// raised as IllegalArgumentException is rethrown with the parser's message.
		if (StringUtils.isNotBlank(task.getExecuteExpression())) {
			try {
				new CronExpression(task.getExecuteExpression());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(String.format("cron表达式有误，请检查!【%s】", e.getMessage()));
			}
		}

		String applicationName = dynamicTaskProperties.getApplicationName();

		// The task code may already exist only on this same record; a match with a different id
		// means the code is taken.
		DynamicTaskSchedulerEntity currentForTaskCode = this.dynamicTaskSchedulerRepository
				.findByTaskCodeAndApplicationNameAndAppCode(task.getTaskCode(), applicationName, this.appCode);
		Validate.isTrue(currentForTaskCode == null || StringUtils.equals(currentForTaskCode.getId(), task.getId()),
				"任务唯一编号（只能由英文、数字、下杠构成）已存在,请检查", new Object[] {});

		Validate.isTrue(task.getTaskCode() == null || task.getTaskCode().length() < 128,
				"任务唯一编号（只能由英文、数字、下杠构成）,填入值超过了限定长度(128)，请检查!", new Object[] {});
		Validate.isTrue(task.getTaskDesc() == null || task.getTaskDesc().length() < 256,
				"任务中文说明,填入值超过了限定长度(256)，请检查!", new Object[] {});
		Validate.isTrue(task.getExecuteExpression() == null || task.getExecuteExpression().length() < 128,
				"周期性任务执行表单式,填入值超过了限定长度(128)，请检查!", new Object[] {});
		Validate.isTrue(task.getExpressionDesc() == null || task.getExpressionDesc().length() < 256,
				"周期性表单时的中文,填入值超过了限定长度(256)，请检查!", new Object[] {});
	}

	/**
	 * Every given code must match a stored task with tstatus 1 and working status 3, otherwise
	 * nothing is changed.
	 */
	private void invalid(String[] taskCodes) {
		Validate.isTrue(taskCodes != null && taskCodes.length > 0,
				"变更任务为无效时，至少传入一个动态定时任务的编号code!!",
				new Object[] {});
		Validate.isTrue(taskCodes.length > 0, "变更任务为无效时，至少传入一个动态定时任务的编号code!!", new Object[] {});

		String applicationName = dynamicTaskProperties.getApplicationName();

		Set<DynamicTaskSchedulerEntity> dynamicTasks = this.dynamicTaskSchedulerRepository
				.findByTaskCodesAndApplicationNameAndAppCode(Lists.newArrayList(taskCodes), applicationName,
						this.appCode);

		// Stays an empty set when nothing is found, so any requested code then makes the
		// difference non-empty.
		Set<String> dbDynamicEffectiveTaskCodes = Sets.newHashSet();
		if (!CollectionUtils.isEmpty(dynamicTasks)) {
			dbDynamicEffectiveTaskCodes = dynamicTasks.stream().filter(item -> item
					.getTstatus().intValue() == 1
					&& item.getWorkingStatus().intValue() == 3)
					.map(DynamicTaskSchedulerEntity::getTaskCode).collect(Collectors.toSet());
		}
		// Example: codes {A, B} where only A qualifies leaves {B}, so the call fails; unknown
		// codes fail the same way, and duplicate codes collapse.
		Validate.isTrue(Sets.difference(Sets.newHashSet(taskCodes), dbDynamicEffectiveTaskCodes).isEmpty(),
				"变更任务为无效时，至少有一个任务的状态不为“有效”或不为“已停止”!!", new Object[] {});
		this.dynamicTaskSchedulerRepository.updateInvalidByTaskCodesAndApplicationNameAndAppCode(taskCodes,
				applicationName, this.appCode);
	}

	/**
	 * Requires every code to match a stored task with tstatus 0 before the bulk update marks them
	 * effective.
	 */
	private void effective(String[] taskCodes) {
		Validate.notNull(taskCodes, "变更任务为有效时，至少传入一个动态定时任务的编号code!!",
				new Object[] {});
		Validate.isTrue(taskCodes.length > 0, "变更任务为有效时，至少传入一个动态定时任务的编号code!!", new Object[] {});
		String applicationName = dynamicTaskProperties.getApplicationName();
		Set<DynamicTaskSchedulerEntity> dynamicTasks = this.dynamicTaskSchedulerRepository
				.findByTaskCodesAndApplicationNameAndAppCode(Lists.newArrayList(taskCodes), applicationName,
						this.appCode);
		Set<String> dbDynamicInvalidTaskCodes = Sets.newHashSet();
		if (!CollectionUtils.isEmpty(dynamicTasks)) {
			dbDynamicInvalidTaskCodes = dynamicTasks.stream().filter(item -> item
					.getTstatus().intValue() == 0)
					.map(DynamicTaskSchedulerEntity::getTaskCode).collect(Collectors.toSet());
		}
		Validate.isTrue(Sets.difference(Sets.newHashSet(taskCodes), dbDynamicInvalidTaskCodes).isEmpty(),
				"变更任务为有效时，至少有一个任务的状态不为“无效”!!", new Object[] {});
		this.dynamicTaskSchedulerRepository.updateEffectiveByTaskCodesAndApplicationNameAndAppCode(taskCodes,
				applicationName, this.appCode);
	}

	/**
	 * Deletion requires every code to match a task with working status 3, whatever its tstatus.
	 */
	private void deleteByTaskcodes(String[] taskCodes) {
		Validate.notNull(taskCodes, "删除任务时，至少传入一个动态定时任务的编号code!!", new Object[] {});
		Validate.isTrue(taskCodes.length > 0, "删除任务时，至少传入一个动态定时任务的编号code!!", new Object[] {});

		String applicationName = dynamicTaskProperties.getApplicationName();

		Set<DynamicTaskSchedulerEntity> dynamicTasks = this.dynamicTaskSchedulerRepository
				.findByTaskCodesAndApplicationNameAndAppCode(Lists.newArrayList(taskCodes), applicationName,
						this.appCode);

		Set<String> dbDynamicStopedTaskCodes = Sets.newHashSet();
		if (!CollectionUtils.isEmpty(dynamicTasks)) {
			dbDynamicStopedTaskCodes = dynamicTasks.stream().filter(item -> item
					.getWorkingStatus().intValue() == 3)
					.map(DynamicTaskSchedulerEntity::getTaskCode).collect(Collectors.toSet());
		}
		Validate.isTrue(Sets.difference(Sets.newHashSet(taskCodes), dbDynamicStopedTaskCodes).isEmpty(),
				"删除任务时，至少有一个任务的状态不为“已停止”状态，请检查!!", new Object[] {});

		// Dependent rows (logs, parameters, operator) are removed before the task row itself.
		for (DynamicTaskSchedulerEntity task : dynamicTasks) {
			this.dynamicTaskSchedulerLogService.deleteByDynamicTaskId(task.getId());
			this.dynamicTaskParamRepository.deleteByDynamicTask(task.getId());
			this.dynamicTaskOperatorRepository.deleteByApplicationNameAndAppCodeAndTaskCode(task.getTaskCode(),
					this.appCode, applicationName);

			this.dynamicTaskSchedulerRepository.delete(task);
		}
	}

	/**
	 * Returns null instead of throwing, leaving the caller to decide whether a missing task is an
	 * error.
	 */
	private DynamicTaskSchedulerVo findByTaskCodeAndApplicationNameAndAppCode(String taskCode, String applicationName,
			String appCode) {
		if (StringUtils.isAnyBlank(taskCode, applicationName, appCode)) {
			return null;
		}
		DynamicTaskSchedulerEntity dynamicTask = this.dynamicTaskSchedulerRepository
				.findByTaskCodeAndApplicationNameAndAppCode(taskCode, applicationName, appCode);
		if (dynamicTask == null) {
			return null;
		}
		return this.nebulaToolkitService.copyObjectByWhiteList(dynamicTask,
				DynamicTaskSchedulerVo.class, LinkedHashSet.class, ArrayList.class);
	}
}
