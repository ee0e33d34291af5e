/*
 * Keeps dynamic scheduled tasks stored through DynamicTaskSchedulerRepository in step with a
 * Spring ThreadPoolTaskScheduler, and runs each task either as a stored Groovy script or as a
 * public no-argument method on a named Spring bean. interrupt, start, create and update only
 * change stored rows. loading() is what turns those rows into scheduled futures or cancels them,
 * recording each future by task code in taskMapping, which unloading() empties. Lookups and status
 * writes by task code pass the configured application name, while findAll and findByConditions
 * filter by the platform context's app name instead.
 */
package com.torvevio.platform.core.service.scheduler;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.repository.DynamicTaskSchedulerRepository;
import com.torvevio.platform.core.service.DynamicTaskSchedulerLogService;
import com.torvevio.platform.core.service.DynamicTaskSchedulerService;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.executor.CronExpression;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 动态定时任务管理接口的实现类
 */
@Service("DynamicTaskSchedulerServiceImpl")
public class DynamicTaskSchedulerServiceImpl implements DynamicTaskSchedulerService {

	/**
	 * 容器中注册的定时任务执行器
	 */
	@Autowired
	@Qualifier("platform_dynamicTaskScheduler")
	private ThreadPoolTaskScheduler threadPoolTaskScheduler;
	@Autowired
	private DynamicTaskSchedulerRepository dynamicTaskSchedulerRepository;
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private NebulaToolkitService nebulaToolkitService;
	@Autowired
	private ScriptService scriptService;
	@Autowired
	private UserService userService;
	@Autowired
	private DynamicTaskSchedulerLogService dynamicTaskSchedulerLogService;
	@Autowired
	private PlatformContext platformContext;
	/**
	 * Falls back to "default" when spring.application.name is unset, and every lookup and status
	 * update by task code below passes it as a second filter.
	 */
	@Value("${spring.application.name:default}")
	private String applicationName;

	/**
	 * 任务映射队列，所有通过本系统启动的任务都必然须要加入到此队列中
	 */
	private Map<String, ScheduledFuture<?>> taskMapping = new ConcurrentHashMap<>();

	/**
	 * 周期性任务执行表单式,填入值超过了限定长度(32)
	 */
	private static final String ERROR_MESS = "周期性任务执行表单式,填入值超过了限定长度(32)，请检查!";

	/**
	 * 周期性任务执行corn表达式的中文,填入值超过了限定长度(256)
	 */
	private static final String ERROR_MESS_CHARSET = "周期性表单时的中文,填入值超过了限定长度(256)，请检查!";

	@Override
	@Transactional
	public void interrupt(String taskCode) {
		// 运行时校验
		Validate.notBlank(taskCode, "停止动态任务时，必须指定任务编号");
		// 执行业务逻辑：首先获得对应的动态任务调度定义，然后设置其workingStatus为"停止"，随后进行数据同步
		DynamicTaskSchedulerEntity current = dynamicTaskSchedulerRepository.findByTaskCodeAndApplicationName(taskCode, applicationName);
		// 数据校验
		Validate.notNull(current, "未发现任务编号对应的任务信息，请检查!!");
		// Only the stored working status changes to 1 (stopped). A future already in taskMapping
		// keeps running until loading() reaches its step 3, which cancels futures for rows with
		// working status 1.
		current.setWorkingStatus(1);
		dynamicTaskSchedulerRepository.save(current);
	}

	@Override
	@Transactional
	public void start(String taskCode) {
		// 运行时校验
		Validate.notBlank(taskCode, "启动动态任务时，必须指定任务编号");
		// 执行业务逻辑：首先获得对应的动态任务调度定义，然后设置其workingStatus为"等待"，随后进行数据同步
		DynamicTaskSchedulerEntity current = dynamicTaskSchedulerRepository.findByTaskCodeAndApplicationName(taskCode, applicationName);
		// 数据校验
		Validate.notNull(current, "未发现任务编号对应的任务信息，请检查!!");
		// 0 is one of the waiting states that loading() selects; together with tstatus 1 this
		// makes the row eligible at the next loading() pass, and no future is created here.
		current.setWorkingStatus(0);
		// 启动的时候, 状态一定变成启动
		current.setTstatus(1);
		dynamicTaskSchedulerRepository.save(current);
	}

	@Override
	@Transactional
	public void loading() {
		// 分步骤执行
		// 1、读取状态为"启用"、运行状态为"等待"的所有定时器列表
		int[] workingStatuses = { 0, 2 };
		// Selects rows with tstatus 1 and working status 0 or 2, the value checkDynamicOneTimeTask
		// treats as already picked up; both lists below are filled in the loop and written back in
		// bulk afterwards.
		Set<DynamicTaskSchedulerEntity> tasks = dynamicTaskSchedulerRepository.findByTstatusAndWorkingStatusAndApplicationName(1,
				workingStatuses, applicationName);
		// 接下来判断系统中是否存在此时间点以前失效的任务、保留有效的任务
		List<String> runningTaskCodes = new ArrayList<>(100);
		List<String> invalidTaskCodes = new ArrayList<>(100);
		if (!CollectionUtils.isEmpty(tasks)) {
			Date currentTime = new Date();
			for (DynamicTaskSchedulerEntity task : tasks) {
				String taskCode = task.getTaskCode();
				Date validityTime = task.getValidityTime();
				// Expiry uses strict less-than: with validityTime 10:00:00.000 and now 10:05, the
				// task is cancelled and listed as invalid, while a validity time equal to the
				// current millisecond still counts as valid. A null validity time never expires.
				if (validityTime != null && validityTime.getTime() < currentTime.getTime()) {
					// 此任务应该从队列中删除，并将其状态变为"停止"
					ScheduledFuture<?> scheduledFuture = this.taskMapping.get(taskCode);
					if (scheduledFuture != null) {
						// cancel(true) allows interrupting a run in progress, and the entry is
						// dropped so this code is not seen as already running on a later pass.
						scheduledFuture.cancel(true);
						this.taskMapping.remove(taskCode);
					}
					// Expired codes are marked invalid in step 2 whether or not this node had
					// scheduled them.
					invalidTaskCodes.add(taskCode);
				} else if (this.taskMapping.get(taskCode) != null) {
					// 此任务已经在队列中了，不需要处理
					runningTaskCodes.add(taskCode);
				} else {
					// 此时工作状态可能为等待或者未知
					DynamicTaskSchedulerEntity currentTask = nebulaToolkitService.copyObjectByWhiteList(task,
							DynamicTaskSchedulerEntity.class, LinkedHashSet.class, LinkedList.class, new String[] { "script" });
					// The DynamicTask receives the result of copyObjectByWhiteList with the white
					// list {"script"} rather than the row from the query set, together with the
					// application context.
					DynamicTask dynamicTask = new DynamicTask(currentTask, this.applicationContext);
					if (task.getTaskType() == 1) {
						// 一次性任务，检查是否某一个节点已经把此任务接走了并正在执行，如果存在，则将其置为失效
						boolean hasRunning = this.checkDynamicOneTimeTask(task);
						if (hasRunning) {
							invalidTaskCodes.add(taskCode);
							continue;
						}
						// 一次性任务，要么有开始时间，要么有执行表达式
						Date executePoint = task.getExecutePoint();
						String cornExpression = task.getExecuteExpression();
						// Either an execution point or a cron expression is accepted here; when
						// both are set, the execution point is used.
						Validate.isTrue(executePoint != null || !StringUtils.isBlank(cornExpression),
								"指定任务[%s]是一个一次性任务，但是却没有指定任务执行时间，请检查", task.getTaskCode());
						ScheduledFuture<?> scheduledFuture = null;
						if (executePoint != null) {
							// 直接用时间来指定
							scheduledFuture = this.threadPoolTaskScheduler.schedule(dynamicTask, executePoint);
						} else {
							// 基于corn表达式来指定
							CronTrigger cronTrigger = new CronTrigger(cornExpression);
							// With only a cron expression, CronTrigger keeps firing at each
							// matching time, so the future is not limited to a single run.
							scheduledFuture = this.threadPoolTaskScheduler.schedule(dynamicTask, cronTrigger);
						}
						this.taskMapping.put(taskCode, scheduledFuture);
						runningTaskCodes.add(taskCode);
					} else if (task.getTaskType() == 2) {
						// 周期性任务，一定是有cron表达式来描述的
						String cornExpression = task.getExecuteExpression();
						Validate.isTrue(StringUtils.isNotBlank(cornExpression), "指定动态任务[%s]是一个周期性任务，但是却没有指定有效的corn表达式，请检查",
								task.getTaskCode());
						CronTrigger cronTrigger = new CronTrigger(cornExpression);
						ScheduledFuture<?> scheduledFuture = this.threadPoolTaskScheduler.schedule(dynamicTask, cronTrigger);
						this.taskMapping.put(taskCode, scheduledFuture);
						runningTaskCodes.add(taskCode);
					} else {
						// Any task type other than 1 or 2 throws out of the loop, so step 2 is
						// skipped while futures already scheduled in this pass stay in
						// taskMapping.
						throw new IllegalArgumentException("错误的动态任务类型[" + task.getTaskCode() + "]，请检查");
					}
				}
			}
		}
		// 2、修改失效任务和运行中任务的状态
		if (!invalidTaskCodes.isEmpty()) {
			// Bulk status writes happen once per pass, after all scheduling decisions, and only
			// when the list is non-empty.
			this.dynamicTaskSchedulerRepository.updateInvalidByTaskCode(invalidTaskCodes.toArray(new String[0]), applicationName);
		}
		if (!runningTaskCodes.isEmpty()) {
			this.dynamicTaskSchedulerRepository.updateRunningByTaskCode(runningTaskCodes.toArray(new String[0]), applicationName);
		}
		// 3、将当前已经禁用和已经停止的动态任务根据队列编号取出所有的任务，调用任务取消接口，取消相应的队列
		Set<DynamicTaskSchedulerEntity> statusTasks = this.dynamicTaskSchedulerRepository.findByTstatusAndApplicationName(0, applicationName);
		// A null or empty result is replaced by a fresh HashSet so the rows with working status 1
		// can be added to it.
		if (CollectionUtils.isEmpty(statusTasks)) {
			statusTasks = new HashSet<>();
		}
		// Stopped rows (working status 1) are added to the disabled rows (tstatus 0) and handled
		// in the same loop.
		Set<DynamicTaskSchedulerEntity> invalidTasks = this.dynamicTaskSchedulerRepository.findByWorkingStatusAndApplicationName(new int[] { 1 },
				applicationName);
		if (!CollectionUtils.isEmpty(invalidTasks)) {
			statusTasks.addAll(invalidTasks);
		}
		for (DynamicTaskSchedulerEntity statusTask : statusTasks) {
			String invalidTaskCode = statusTask.getTaskCode();
			// remove returns the future and drops the mapping in one step; a code this node never
			// scheduled yields null and nothing is cancelled.
			ScheduledFuture<?> scheduledFuture = this.taskMapping.remove(invalidTaskCode);
			if (scheduledFuture != null) {
				scheduledFuture.cancel(true);
			}
			// The row is looked up again by code and, when found, marked invalid one code per
			// repository call, so every disabled or stopped row is rewritten on each pass.
			DynamicTaskSchedulerEntity cancelTask = this.findByTaskCode(invalidTaskCode);
			if (cancelTask != null) {
				this.dynamicTaskSchedulerRepository.updateInvalidByTaskCode(new String[] { invalidTaskCode }, applicationName);
			}
		}
	}

	@Override
	public void unloading() {
		// 获得任务映射队列，并依次执行任务强制关闭
		if (this.taskMapping.isEmpty()) {
			// With nothing scheduled there is nothing to cancel or clear.
			return;
		}
		// Cancelled futures are removed from taskMapping, so a later loading() schedules those
		// tasks again.
		Collection<ScheduledFuture<?>> tasks = this.taskMapping.values();
		for (ScheduledFuture<?> task : tasks) {
			task.cancel(true);
		}
		// clear runs only after every future has been cancelled; values() is a live view of the
		// map, so clearing first would leave the loop with nothing to visit.
		this.taskMapping.clear();
	}

	/**
	 * 进行动态任务执行
	 * 
	 * @param currentTask 系统动态调用任务
	 */
	@Override
	public void invoke(DynamicTaskSchedulerEntity currentTask) throws InvokeProxyException {
		// A null task or a blank task code fails in Validate before any dispatch.
		Validate.notNull(currentTask, "在进行动态任务执行时，未发现指定的动态调用任务!");
		Validate.notBlank(currentTask.getTaskCode(), "在进行动态任务执行时，未发现指定的动态调用任务的code信息!");

		// 1、定义执行的环境变量
		Map<String, Object> params = new HashMap<>();
		params.put("currentTask", currentTask);

		// 2、根据调用类型来进行函数调用
		if (currentTask.getInvokeType() == 1) {
			// Invoke type 1 runs the Groovy script named on the task, which is the type create()
			// assigns.
			this.invokeGroovyScript(currentTask);
		} else if (currentTask.getInvokeType() == 2) {
			// Invoke type 2 calls a bean method, the type of the rows that updateExsitReflexTasks
			// compares against a scan.
			this.invokeAnnMethod(currentTask);
		} else {
			// Any other invoke type ends in NoSuchBeanDefinitionException naming the entity class.
			throw new NoSuchBeanDefinitionException(DynamicTaskSchedulerEntity.class);
		}
	}

	/**
	 * 基于dynamic注解来进行的调用
	 * 
	 * @param currentTask 系统动态调用任务
	 * @throws InvokeProxyException 进行调用时的异常
	 */
	private void invokeAnnMethod(DynamicTaskSchedulerEntity currentTask) throws InvokeProxyException {
		String taskCode = currentTask.getTaskCode();

		// 1、进行参数校验
		String invokeBeanName = currentTask.getInvokeBeanName();
		// Both the bean name and the method name must be non-blank; the task code goes into each
		// message to identify the failing row.
		Validate.notBlank(invokeBeanName, "执行动态调用任务时，发现基于DynamicTaskService注解的动态执行任务%s，其invokeBeanName信息非法", taskCode);
		String invokeMethod = currentTask.getInvokeMethod();
		Validate.notBlank(invokeMethod, "执行动态调用任务时，发现基于DynamicTaskService注解的动态执行任务%s，其invokeMethod信息非法", taskCode);

		// 2、校验通过以后，从当前容器中获取bean的实例
		Object currentBean = null;
		try {
			// A missing bean is reported as IllegalArgumentException naming the bean, not as the
			// Spring exception.
			currentBean = this.applicationContext.getBean(invokeBeanName);
		} catch (NoSuchBeanDefinitionException e) {
			throw new IllegalArgumentException(String.format("执行动态调用任务时，未发现名为%s的spring bean，请检查", invokeBeanName));
		}

		// 3、查询其方法并进行反射调用
		Class<?> beanClass = applicationContext.getType(invokeBeanName);
		Method beanClassMethod = null;
		try {
			// getMethod finds only public methods with no parameters, inherited ones included, so
			// a method that needs arguments fails as not found.
			beanClassMethod = beanClass.getMethod(invokeMethod);
			// The call passes no arguments and its return value is discarded.
			beanClassMethod.invoke(currentBean);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(String.format("执行动态调用任务时，未发现名为%s的spring bean中指定的方法%s，请检查", invokeBeanName, invokeMethod));
		} catch (InvocationTargetException | IllegalAccessException e) {
			// Reflective failures become IllegalArgumentException with the original exception as
			// cause, so an exception thrown by the method itself is reached through the cause of
			// the InvocationTargetException.
			throw new IllegalArgumentException("执行动态调用任务时," + "方法执行错误，请检查", e);
		}
	}

	/**
	 * 基于groovy脚本进行的调用
	 * 
	 * @param currentTask 系统动态调用任务
	 * @throws InvokeProxyException 进行调用时的异常
	 */
	private void invokeGroovyScript(DynamicTaskSchedulerEntity currentTask) throws InvokeProxyException {
		// 1、第一步：获得groovy脚本对应的代理函数
		String scriptName = currentTask.getScriptName();
		// The script is found by the name stored on the task, which create() sets to dynamicTask_
		// plus the task code; the failure message carries the task id, not the script name.
		ScriptEntity scriptEntity = this.scriptService.findByName(scriptName);
		Validate.notNull(scriptEntity, "在进行动态任务执行时，未发现指定的groovy脚本信息，请检查%s!", currentTask.getId());
		String scriptId = scriptEntity.getId();
		// 2、第二步：定义执行的游离参数
		Map<String, Object> params = new HashMap<>();
		// The script receives these objects under the keys userService, ctx and task.
		params.put("userService", this.userService);
		params.put("ctx", this.applicationContext);
		params.put("task", currentTask);
		// 3、调用scriptService服务来进行groovy脚本的调用
		this.scriptService.invoke(new String[] { scriptId }, params);
	}

	@Override
	@Transactional
	public DynamicTaskSchedulerEntity create(DynamicTaskSchedulerEntity task, String scriptContent, Principal principal) {
		// 1、执行合法性判断
		Validate.notNull(task, "进行当前操作时，动态任务对象必须传入!!");

		// principal must be non-null because its name is read directly, and the account has to
		// resolve to a user, otherwise creation stops before anything is written.
		String userAccount = principal.getName();
		UserVo user = this.userService.findByAccount(userAccount);
		Validate.notNull(user, "未找到当前用户信息");

		// 2、拼装参数
		Date currentTime = new Date();
		// Timestamps and accounts are filled before createValidation runs, because it requires
		// createTime and modifyTime to be present.
		task.setCreateTime(currentTime);
		task.setCreateAccount(userAccount);
		task.setModifyTime(currentTime);
		task.setModifyAccount(userAccount);
		// 调度任务启用状态为"有效"
		task.setTstatus(1);
		// 调度器工作状态为"等待"
		task.setWorkingStatus(0);
		// 调用类型为"groovy脚本类型"
		task.setInvokeType(1);
		// The row is tied to this application's name, which later lookups by task code filter on.
		task.setApplicationName(this.applicationName);

		// 3、校验
		this.createValidation(task);

		// 4、持久化
		// 4.1、把script保存为脚本
		ScriptEntity script = new ScriptEntity();
		// Validation has already passed, so a duplicate or invalid task leaves no script behind;
		// for task code sync_job the script is named dynamicTask_sync_job.
		String scriptName = "dynamicTask_" + task.getTaskCode();
		script.setLanguage("groovy");
		script.setName(scriptName);
		script = this.scriptService.create(script, scriptContent);
		task.setScriptName(scriptName);

		// projectName comes from the platform context's app name, the value findAll and
		// findByConditions filter on, while applicationName is the Spring property.
		task.setProjectName(this.platformContext.getAppName());
		// 4.2、持久化task
		this.dynamicTaskSchedulerRepository.save(task);

		// 5、返回
		return task;
	}

	private void createValidation(DynamicTaskSchedulerEntity dynamicTaskSchedulerEntity) {
		// A blank id such as an empty string passes this check and is then set to null before the
		// row is saved.
		Validate.isTrue(StringUtils.isBlank(dynamicTaskSchedulerEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		dynamicTaskSchedulerEntity.setId(null);

		Validate.notBlank(dynamicTaskSchedulerEntity.getTaskCode(), "任务唯一编号（只能由英文、数字、下杠构成）不能为空！");
		Validate.notBlank(dynamicTaskSchedulerEntity.getTaskDesc(), "任务中文说明不能为空！");
		Validate.notNull(dynamicTaskSchedulerEntity.getTaskType(), "任务类型不能为空！");
		Validate.notNull(dynamicTaskSchedulerEntity.getCreateTime(), "创建时间不能为空！");
		Validate.notNull(dynamicTaskSchedulerEntity.getModifyTime(), "最后修改时间不能为空！");

		// Lengths are bounded with strict less-than, so a 128-character task code or a
		// 256-character description is rejected.
		Validate.isTrue(dynamicTaskSchedulerEntity.getTaskCode() == null || dynamicTaskSchedulerEntity.getTaskCode().length() < 128,
				"任务唯一编号（只能由英文、数字、下杠构成）,填入值超过了限定长度(128)，请检查!");
		Validate.isTrue(dynamicTaskSchedulerEntity.getTaskDesc() == null || dynamicTaskSchedulerEntity.getTaskDesc().length() < 256,
				"任务中文说明,填入值超过了限定长度(256)，请检查!");

		Date currentTime = new Date();
		// Type 1 needs an execution point, type 2 needs a cron expression and its description; any
		// other type is rejected.
		if (dynamicTaskSchedulerEntity.getTaskType() == 1) {
			Validate.notNull(dynamicTaskSchedulerEntity.getExecutePoint(), "一次性任务的开始时间必须填写");
			// The execution point must lie strictly after now, so a point equal to the current
			// millisecond is rejected.
			Validate.isTrue(dynamicTaskSchedulerEntity.getExecutePoint().getTime() > currentTime.getTime(), "一次性任务的开始时间，必须设定在当前时间点以后");
		} else if (dynamicTaskSchedulerEntity.getTaskType() == 2) {
			Validate.notBlank(dynamicTaskSchedulerEntity.getExecuteExpression(), "周期性任务必须给定有效的corn表达式!!");
			Validate.notBlank(dynamicTaskSchedulerEntity.getExpressionDesc(), "周期性任务必须传入corn表达式的中文描述!!");
			// With a bound of less than 32, a 31-character expression passes and a 32-character
			// one fails with ERROR_MESS.
			Validate.isTrue(
					dynamicTaskSchedulerEntity.getExecuteExpression() == null
							|| dynamicTaskSchedulerEntity.getExecuteExpression().length() < 32,
					ERROR_MESS);
			Validate.isTrue(
					dynamicTaskSchedulerEntity.getExpressionDesc() == null || dynamicTaskSchedulerEntity.getExpressionDesc().length() < 256,
					ERROR_MESS_CHARSET);
		} else {
			throw new IllegalArgumentException("动态任务只能是一次性任务或者周期性任务，请检查!!");
		}

		// 如果执行表达式存在，那么尝试一下看是否正确
		if (StringUtils.isNotBlank(dynamicTaskSchedulerEntity.getExecuteExpression())) {
			try {
				// Parsing with Redisson's CronExpression checks the syntax only; an
				// IllegalArgumentException from it is rethrown with the parser's message in the
				// text. This also runs for a one-time task that carries an expression.
				new CronExpression(dynamicTaskSchedulerEntity.getExecuteExpression());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(String.format("cron表达式有误，请检查!【%s】", e.getMessage()));
			}

		}

		// 任务编号只能是唯一
		DynamicTaskSchedulerEntity currentDynamicTaskSchedulerEntity = dynamicTaskSchedulerRepository
				.findByTaskCodeAndApplicationName(dynamicTaskSchedulerEntity.getTaskCode(), applicationName);
		// Any existing row with this task code under the same application name rejects the new
		// task.
		Validate.isTrue(currentDynamicTaskSchedulerEntity == null, "任务唯一编号（只能由英文、数字、下杠构成）已存在,请检查");
	}

	@Override
	@Transactional
	public DynamicTaskSchedulerEntity update(DynamicTaskSchedulerEntity task, String scriptContent, Principal principal) {
		// 1、执行合法性判断
		Validate.notNull(task, "进行当前操作时，动态任务对象必须传入!!");

		// As in create(), the principal must be non-null and its account must resolve to a user.
		String userAccount = principal.getName();
		UserVo uservo = this.userService.findByAccount(userAccount);
		Validate.notNull(uservo, "未找到当前用户信息");

		// 2、拼装参数
		Date currentTime = new Date();
		// Validation runs on the incoming object before the stored row is loaded, and includes the
		// check that no other row in this application holds the task code.
		this.updateValidation(task);

		String currentId = task.getId();
		Optional<DynamicTaskSchedulerEntity> op = this.dynamicTaskSchedulerRepository.findById(currentId);
		DynamicTaskSchedulerEntity currentTask = op.orElse(null);
		Validate.notNull(currentTask, "未发现指定的原始模型对象信");
		// Editing is allowed only when the stored row is both disabled (tstatus 0) and stopped
		// (working status 1), the states loading() cancels rather than schedules.
		Validate.isTrue(currentTask.getTstatus() == 0, "只有在调度任务被禁用/无效的情况下（tstatus == 0）,才能进行修改!!!");
		Validate.isTrue(currentTask.getWorkingStatus() == 1, "只有首先停止任务运行（workingStatus == 1），才能进行修改!!");

		// Only description, execution point, cron expression and its description, and validity
		// time are copied; task code, task type, invoke settings and status stay as stored.
		currentTask.setTaskDesc(task.getTaskDesc());
		currentTask.setExecutePoint(task.getExecutePoint());
		currentTask.setExecuteExpression(task.getExecuteExpression());
		currentTask.setExpressionDesc(task.getExpressionDesc());
		currentTask.setValidityTime(task.getValidityTime());
		currentTask.setModifyTime(currentTime);
		currentTask.setModifyAccount(userAccount);

		// The script is located through the name on the stored row, not the incoming task, and its
		// content is replaced with scriptContent.
		String scriptName = currentTask.getScriptName();
		Validate.notBlank(scriptName, "进行更新时，脚本内容必须传入!!");
		ScriptEntity script = this.scriptService.findByName(scriptName);
		Validate.notNull(script, "未找到指定的groovy脚本信息，请检查!!");
		script = this.scriptService.update(script, scriptContent);

		// 3、返回
		return currentTask;
	}

	private void updateValidation(DynamicTaskSchedulerEntity dynamicTaskSchedulerEntity) {
		// Update requires an existing id, the reverse of createValidation.
		Validate.isTrue(!StringUtils.isBlank(dynamicTaskSchedulerEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
		Validate.notBlank(dynamicTaskSchedulerEntity.getTaskCode(), "任务唯一编号（只能由英文、数字、下杠构成）不能为空！");
		Validate.notBlank(dynamicTaskSchedulerEntity.getTaskDesc(), "任务中文说明不能为空！");
		Validate.notNull(dynamicTaskSchedulerEntity.getTaskType(), "任务类型不能为空！");

		Date currentTime = new Date();
		if (dynamicTaskSchedulerEntity.getTaskType() == 1) {
			Validate.notNull(dynamicTaskSchedulerEntity.getExecutePoint(), "一次性任务的开始时间必须填写");
			Validate.isTrue(dynamicTaskSchedulerEntity.getExecutePoint().getTime() > currentTime.getTime(), "一次性任务的开始时间，必须设定在当前时间点以后");
		} else if (dynamicTaskSchedulerEntity.getTaskType() == 2) {
			Validate.notBlank(dynamicTaskSchedulerEntity.getExecuteExpression(), "周期性任务必须给定有效的corn表达式!!");
			Validate.notBlank(dynamicTaskSchedulerEntity.getExpressionDesc(), "周期性任务必须传入corn表达式的中文描述!!");
			Validate.isTrue(
					dynamicTaskSchedulerEntity.getExecuteExpression() == null
							|| dynamicTaskSchedulerEntity.getExecuteExpression().length() < 32,
					ERROR_MESS);
			Validate.isTrue(
					dynamicTaskSchedulerEntity.getExpressionDesc() == null || dynamicTaskSchedulerEntity.getExpressionDesc().length() < 256,
					ERROR_MESS_CHARSET);
		} else {
			throw new IllegalArgumentException("动态任务只能是一次性任务或者周期性任务，请检查!!");
		}

		// 如果执行表达式存在，那么尝试一下看是否正确
		if (StringUtils.isNotBlank(dynamicTaskSchedulerEntity.getExecuteExpression())) {
			try {
				new CronExpression(dynamicTaskSchedulerEntity.getExecuteExpression());
			} catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(String.format("cron表达式有误，请检查!【%s】", e.getMessage()));
			}

		}

		DynamicTaskSchedulerEntity currentForTaskCode = this.dynamicTaskSchedulerRepository
				.findByTaskCodeAndApplicationName(dynamicTaskSchedulerEntity.getTaskCode(), applicationName);
		// 任务编号只能是唯一
		Validate.isTrue(currentForTaskCode == null || StringUtils.equals(currentForTaskCode.getId(), dynamicTaskSchedulerEntity.getId()),
				"任务唯一编号（只能由英文、数字、下杠构成）已存在,请检查");

		// Here the length checks run after the database lookup, and the expression limits are
		// checked for every task type.
		Validate.isTrue(dynamicTaskSchedulerEntity.getTaskCode() == null || dynamicTaskSchedulerEntity.getTaskCode().length() < 128,
				"任务唯一编号（只能由英文、数字、下杠构成）,填入值超过了限定长度(128)，请检查!");
		Validate.isTrue(dynamicTaskSchedulerEntity.getTaskDesc() == null || dynamicTaskSchedulerEntity.getTaskDesc().length() < 256,
				"任务中文说明,填入值超过了限定长度(256)，请检查!");
		Validate.isTrue(
				dynamicTaskSchedulerEntity.getExecuteExpression() == null || dynamicTaskSchedulerEntity.getExecuteExpression().length() < 32,
				ERROR_MESS);
		Validate.isTrue(
				dynamicTaskSchedulerEntity.getExpressionDesc() == null || dynamicTaskSchedulerEntity.getExpressionDesc().length() < 256,
				ERROR_MESS_CHARSET);
	}

	@Override
	@Transactional
	public void updateInvalidByTaskCode(String[] taskCodes) {
		// Both a null array and an empty one are rejected before the bulk update.
		Validate.notNull(taskCodes, "在进行强制停止时，至少传入一个动态定时任务的编号code!!");
		Validate.isTrue(taskCodes.length > 0, "在进行强制停止时，至少传入一个动态定时任务的编号code!!");
		dynamicTaskSchedulerRepository.updateInvalidByTaskCode(taskCodes, applicationName);
	}

	@Override
	@Transactional
	public void updateExsitReflexTasks(List<DynamicTaskSchedulerEntity> currentScanTasks) {
		// Proceeds only while the scheduler's executor is not shut down.
		Validate.isTrue(!this.threadPoolTaskScheduler.getScheduledExecutor().isShutdown(),
				"当前定时任务执行器已经开始运行，不能通过updateExsitReflexTasks方法进行任务更新!");

		// One timestamp is shared by every row created or updated in this call.
		Date currentTime = new Date();
		// 将系统当前已经存在的任务取出
		Set<DynamicTaskSchedulerEntity> exsitDynamicTasks = this.dynamicTaskSchedulerRepository.findByInvokeTypeAndApplicationName(2,
				applicationName);
		// 调用nebulaToolkitService的工具方法进行比对
		if (exsitDynamicTasks == null) {
			// Only invoke type 2 rows are compared with the scan, so Groovy rows from create() are
			// not deleted or changed here.
			exsitDynamicTasks = Sets.newHashSet();
		}
		Set<DynamicTaskSchedulerEntity> deleteCollections = Sets.newHashSet();
		Set<DynamicTaskSchedulerEntity> updateCollections = Sets.newHashSet();
		Set<DynamicTaskSchedulerEntity> createCollections = Sets.newHashSet();
		// The three empty sets are handed to collectionDiscrepancy with getTaskCode as the
		// matching key, and are read below as the create, delete and update lists.
		this.nebulaToolkitService.collectionDiscrepancy(currentScanTasks, exsitDynamicTasks, DynamicTaskSchedulerEntity::getTaskCode,
				deleteCollections, updateCollections, createCollections);
		// 接下来进行新增列表、删除列表和修改列表的处理动作
		// 新增列表直接入表即可
		if (!createCollections.isEmpty()) {
			for (DynamicTaskSchedulerEntity createItem : createCollections) {
				// Rows created from the scan are recorded under the account admin, enabled and
				// waiting, so the next loading() pass can schedule them.
				createItem.setCreateAccount("admin");
				createItem.setCreateTime(currentTime);
				createItem.setModifyAccount("admin");
				createItem.setModifyTime(currentTime);
				createItem.setTstatus(1);
				createItem.setWorkingStatus(0);
				createItem.setProjectName(this.platformContext.getAppName());
				dynamicTaskSchedulerRepository.save(createItem);
			}
		}
		// 删除列表直接删除对应数据，同时相应的日志也删除
		if (!deleteCollections.isEmpty()) {
			for (DynamicTaskSchedulerEntity deleteItem : deleteCollections) {
				String dynamicTaskSchedulerId = deleteItem.getId();
				// Logs for the row are deleted and the repository is flushed before the row itself
				// is deleted.
				this.dynamicTaskSchedulerLogService.deleteByDynamicTaskSchedulerId(dynamicTaskSchedulerId);
				dynamicTaskSchedulerRepository.flush();
				dynamicTaskSchedulerRepository.delete(deleteItem);
			}
		}
		// 更新列表则按照本次扫描到的任务信息，逐一更新对应的数据项
		if (!updateCollections.isEmpty()) {
			// Collectors.toMap throws IllegalStateException if the scan holds two tasks with the
			// same code; each update item is then matched by its code.
			Map<String, DynamicTaskSchedulerEntity> targetTasksMapping = currentScanTasks.stream()
					.collect(Collectors.toMap(DynamicTaskSchedulerEntity::getTaskCode, item -> item));
			for (DynamicTaskSchedulerEntity updateItem : updateCollections) {
				String taskCode = updateItem.getTaskCode();
				DynamicTaskSchedulerEntity targetItem = targetTasksMapping.get(taskCode);
				// Schedule, target bean and method, context parameter, description and validity
				// come from the scan; id, status, creation fields and task type stay as stored.
				updateItem.setExecuteExpression(targetItem.getExecuteExpression());
				updateItem.setExecutePoint(targetItem.getExecutePoint());
				updateItem.setExpressionDesc(targetItem.getExpressionDesc());
				updateItem.setInvokeBeanName(targetItem.getInvokeBeanName());
				updateItem.setInvokeMethod(targetItem.getInvokeMethod());
				updateItem.setProxyContextParam(targetItem.getProxyContextParam());
				updateItem.setTaskDesc(targetItem.getTaskDesc());
				updateItem.setModifyAccount("admin");
				updateItem.setModifyTime(currentTime);
				updateItem.setValidityTime(targetItem.getValidityTime());
				updateItem.setProjectName(this.platformContext.getAppName());
				dynamicTaskSchedulerRepository.save(updateItem);
			}
		}
	}

	@Override
	public Set<DynamicTaskSchedulerEntity> findAll() {
		String projectName = this.platformContext.getAppName();
		// A non-blank app name selects rows with that project name; a null or blank one selects
		// rows whose project name is blank.
		if (StringUtils.isNotBlank(projectName)) {
			return dynamicTaskSchedulerRepository.findByProjectName(projectName);
		}
		return dynamicTaskSchedulerRepository.findByBlankProjectName();
	}

	@Override
	public DynamicTaskSchedulerEntity findByTaskCode(String taskCode) {
		// A blank code returns null without querying, which loading() step 3 treats as nothing to
		// mark.
		if (StringUtils.isBlank(taskCode)) {
			return null;
		}
		return this.dynamicTaskSchedulerRepository.findByTaskCodeAndApplicationName(taskCode, applicationName);
	}

	@Override
	public Page<DynamicTaskSchedulerEntity> findByConditions(Pageable pageable, Integer taskType, String taskCode, Integer tstatus,
			Integer workingStatus, String taskDesc, Integer invokeType) {
		// Only arguments that are present become conditions; taskCode and taskDesc are skipped
		// when null or empty, but a whitespace-only string is kept.
		Map<String, Object> conditions = new HashMap<>();

		if (taskType != null) {
			conditions.put("taskType", taskType);
		}
		if (StringUtils.isNotEmpty(taskCode)) {
			conditions.put("taskCode", taskCode);
		}
		if (tstatus != null) {
			conditions.put("tstatus", tstatus);
		}
		if (workingStatus != null) {
			conditions.put("workingStatus", workingStatus);
		}
		if (StringUtils.isNotEmpty(taskDesc)) {
			conditions.put("taskDesc", taskDesc);
		}
		if (invokeType != null) {
			conditions.put("invokeType", invokeType);
		}
		// projectName is always put, even when the app name is null.
		conditions.put("projectName", this.platformContext.getAppName());

		if (pageable == null) {
			// Without a pageable the first page of 50 rows is returned.
			pageable = PageRequest.of(0, 50);
		}

		return this.dynamicTaskSchedulerRepository.queryPage(pageable, conditions);
	}

	@Override
	@Transactional
	public void deleteByTaskcode(String taskcode) {
		// This lookup is scoped to taskCode and applicationName.
		DynamicTaskSchedulerEntity task = this.dynamicTaskSchedulerRepository.findByTaskCodeAndApplicationName(taskcode, applicationName);
		Validate.notNull(task, "没有指定的定时任务");
		// Only Groovy tasks (invoke type 1) that are disabled (tstatus 0) can be deleted;
		// bean-method rows are removed only through updateExsitReflexTasks.
		Validate.isTrue(task.getInvokeType() == 1, "删除类型错误，只能删除groovy类型的任务");
		Validate.isTrue(task.getTstatus() == 0, "任务状态错误，只有已停止的任务才能删除");

		// Logs are removed first, then the row.
		this.dynamicTaskSchedulerLogService.deleteByDynamicTaskSchedulerId(task.getId());
		this.dynamicTaskSchedulerRepository.delete(task);
	}

	/**
	 * 判断一次性任务是否已经被打点启动
	 */
	private boolean checkDynamicOneTimeTask(DynamicTaskSchedulerEntity task) {
		Integer workStatus = task.getWorkingStatus();
		// Working status 2 is the only value reported as running; null or any other value returns
		// false.
		return workStatus != null && workStatus == 2;
	}

}
