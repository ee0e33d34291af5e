/*
 * Discovers scheduled-task methods in the Spring context at startup, then registers them for an
 * application code on request. run walks every bean definition, keeps the public methods that
 * carry DynamicTaskService in a static map keyed by bean definition name, and submits three keeper
 * tasks to one thread pool, passing taskQueue to the master keeper. initForAppCode turns each
 * recorded method into a DynamicTaskSchedulerVo through analysisMethods, saves the batch, and then
 * enqueues an (applicationName, appCode) pair on that same queue. If initForAppCode runs before
 * run has filled the map, no tasks are saved and only the pair is queued.
 */
package com.torvevio.nebula.task.local.service.init;

import com.torvevio.platform.common.service.init.InitProcessEnvironmentService;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.nebula.task.annotations.DynamicTaskService;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.local.service.scheduler.DynamicMasterKeeperTask;
import com.torvevio.nebula.task.local.service.scheduler.DynamicNodeKeeperTask;
import com.torvevio.nebula.task.local.service.scheduler.DynamicShardingKeeperTask;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerVoService;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import javassist.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 定时任务初始化处理类，此类完成的操作有一下几个： 通过扫描方式<br/>
 * 1、扫描注册容器中的所有托管类
 * 2、判断出哪些class中是已经完成配置的定时任务 3、整理为标准的数据结构
 *
 */
@Component("_SchedulerTaskInitProcess")
public class SchedulerTaskInitProcess implements CommandLineRunner, InitProcessEnvironmentService {

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	@Qualifier("platform_dTaskMasterKeeperThreadExecutor")
	private ThreadPoolExecutor dynamicTaskMasterKeeperThreadExecutor;

	@Autowired
	private DynamicTaskSchedulerVoService dynamicTaskSchedulerVoService;

	@Autowired
	private DynamicTaskProperties dynamicTaskProperties;

	/**
	 * Bounded to 100 pairs, so the add in initForAppCode throws IllegalStateException once 100
	 * pairs are waiting.
	 */
	private BlockingQueue<Pair<String, String>> taskQueue = new ArrayBlockingQueue<Pair<String, String>>(100);

	/**
	 * Static, so every instance shares it; a bean name is stored only when it has at least one
	 * annotated method, and iteration follows scan order.
	 */
	private static Map<String, List<Method>> nebulaServiceMethodMapping = Maps.newLinkedHashMap();

	private static final Logger LOGGER = LoggerFactory.getLogger(SchedulerTaskInitProcess.class);

	@Override
	public void run(String... args) throws Exception {

		String[] definitionNames = this.applicationContext.getBeanDefinitionNames();

		for (String definitionName : definitionNames) {
			List<Method> methods = Lists.newLinkedList();
			// getType can return null when the bean type cannot be resolved; such beans are logged
			// and skipped.
			Class<?> beanClass = this.applicationContext.getType(definitionName);
			if (Objects.isNull(beanClass)) {
				LOGGER.warn("存在无法识别的class信息:{}", definitionName);
				continue;
			}
			String beanClassName = Objects.requireNonNull(beanClass).getName();
			// Drops everything from the first '$', so a proxy name like
			// com.x.Foo$$EnhancerBySpringCGLIB$$1 becomes com.x.Foo; a name starting with '$'
			// becomes blank and the bean is skipped.
			if (beanClassName.contains("$")) {
				beanClassName = beanClassName.substring(0, beanClassName.indexOf("$"));
			}
			if (StringUtils.isBlank(beanClassName)) {
				continue;
			}
			Method[] beanMethods;
			try {
				// getMethods returns public methods only, inherited ones included; a reflection
				// failure is logged and that bean is skipped rather than aborting the scan.
				beanMethods = beanClass.getMethods();
				if (beanMethods.length == 0) {
					continue;
				}
			} catch (Exception e) {
				LOGGER.warn(e.getMessage(), e);
				continue;
			}
			for (Method method : beanMethods) {
				// Spring's findAnnotation also looks at the same method on superclasses and
				// interfaces, so an annotation declared there is still found through a proxy
				// class.
				DynamicTaskService dynamicTaskService = AnnotationUtils.findAnnotation(method,
						DynamicTaskService.class);

				if (dynamicTaskService != null) {
					methods.add(method);
				}
			}
			if (!CollectionUtils.isEmpty(methods)) {
				nebulaServiceMethodMapping.put(definitionName, methods);
			}
		}

		// 启动监控线程
		DynamicMasterKeeperTask dynamicMasterKeeperTask = this.applicationContext.getBean(DynamicMasterKeeperTask.class,
				new Object[] { taskQueue });
		// getBean with arguments hands taskQueue to the master keeper's constructor, which is how
		// the pairs queued later by initForAppCode reach it.
		this.dynamicTaskMasterKeeperThreadExecutor.submit(dynamicMasterKeeperTask);
		DynamicNodeKeeperTask dynamicNodeKeeperTask = this.applicationContext.getBean(DynamicNodeKeeperTask.class);
		this.dynamicTaskMasterKeeperThreadExecutor.submit(dynamicNodeKeeperTask);
		DynamicShardingKeeperTask dynamicShardingKeeperTask = this.applicationContext
				.getBean(DynamicShardingKeeperTask.class);
		this.dynamicTaskMasterKeeperThreadExecutor.submit(dynamicShardingKeeperTask);
	}

	@Override
	public boolean doInitForAppCode(String appCode) {
		return true;
	}

	@Override
	public void initForAppCode(String appCode) {
		String applicationName = dynamicTaskProperties.getApplicationName();
		if (!CollectionUtils.isEmpty(nebulaServiceMethodMapping)) {
			List<DynamicTaskSchedulerVo> currentScanTasks = Lists.newArrayList();
			for (Map.Entry<String, List<Method>> entry : nebulaServiceMethodMapping.entrySet()) {
				// Each method is analysed on its own, so one invalid annotation is logged and
				// dropped without losing the other tasks.
				entry.getValue().forEach(method ->{
					try {
						currentScanTasks.addAll(analysisMethods(method, entry.getKey(), applicationName, appCode));
					}catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
					}
				});
			}
			try {
				// A save failure is only logged; execution continues and the pair below is still
				// queued.
				dynamicTaskSchedulerVoService.saveIgnorePrefix(currentScanTasks, 2, applicationName, appCode);
			} catch (RuntimeException e) {
				LOGGER.error(String.format(
						"动态任务启动(初始化)时，发生严重错误，这个错误将导致本节点无法参与动态任务的管理，请重点检查数据库设定（applicationName+appCode+taskcode才能进行唯一键判定）:%s", e.getMessage()), e);
			}

		}

		Pair<String, String> pair = Pair.of(applicationName, appCode);
		taskQueue.add(pair);
	}

	/**
	 * Builds a list of at most one task from one annotated method; invalid annotation values raise
	 * IllegalArgumentException for the caller to log.
	 */
	private List<DynamicTaskSchedulerVo> analysisMethods(Method nebulaServiceMethod, String definitionName,
			String applicationName, String appCode) throws ClassNotFoundException, NotFoundException {
		List<DynamicTaskSchedulerVo> currentScanTasks = Lists.newArrayList();
		// A new formatter per call, because SimpleDateFormat keeps mutable state and must not be
		// shared across threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DynamicTaskService dynamicTaskService = AnnotationUtils.findAnnotation(nebulaServiceMethod,
				DynamicTaskService.class);
		// An empty list is returned when the annotation is not found.
		if (dynamicTaskService == null) {
			return currentScanTasks;
		}

		String cornExpression = dynamicTaskService.cornExpression();
		String executePoint = dynamicTaskService.executePoint();
		String taskDesc = dynamicTaskService.taskDesc();
		String validityPoint = dynamicTaskService.validityPoint();
		boolean onlyOnce = dynamicTaskService.onlyOnce();

		// 方法名称
		String methodName = nebulaServiceMethod.getName();
		// 业务服务类
		Class<?> declaringClass = nebulaServiceMethod.getDeclaringClass();
		String declaringClassName = declaringClass.getName();
		// Same '$' trimming as in run, so com.x.Foo$$Proxy with method work gives the task code
		// com.x.Foo.work.
		if (declaringClassName.contains("$")) {
			declaringClassName = StringUtils.substringBefore(declaringClassName, "$");
		}
		// 方法完整名称
		String methodLongName = StringUtils.join(declaringClassName, ".", methodName);
		// 参数类型
		Class<?>[] parameterTypes = nebulaServiceMethod.getParameterTypes();

		DynamicTaskSchedulerVo currentTask = new DynamicTaskSchedulerVo();
		// Only no-argument methods or a single InvokeProxyContext parameter pass; any other
		// signature throws here before anything is set on the task.
		Validate.isTrue(
				parameterTypes.length == 0 || (parameterTypes.length == 1
						&& StringUtils.equals(parameterTypes[0].getName(), InvokeProxyContext.class.getName())),
				"使用DynamicTaskService注解的方法，必须托管给Spring，并且目前只允许没有入参或者入参为com.torvevio.platform.core.service.invoke.InvokeProxyContext的方法，请检查%s",
				methodLongName);

		Validate.notBlank(taskDesc,
				"基于DynamicTaskService注解的定时器任务并没有说明其业务意义（expressionDesc），请检查%s!", methodLongName);

		// For a one-time task a non-blank executePoint wins over cornExpression; with neither set
		// the task is rejected.
		if (onlyOnce) {
			if (!StringUtils.isBlank(executePoint)) {
				Date executePointTime = null;
				try {
					executePointTime = dateFormat.parse(executePoint);
				} catch (ParseException e) {
					throw new IllegalArgumentException(
							String.format("一次性定时任务%s设定的日期格式存在问题，请检查", methodLongName));
				}
				currentTask.setExecutePoint(executePointTime);

				// The validity window defaults to 60 minutes after the execute point, e.g.
				// 10:00:00 gives 11:00:00; a non-blank validityPoint below replaces it.
				Date validityTime = DateUtils.addMinutes(executePointTime, 60);
				currentTask.setValidityTime(validityTime);
			} else if (!StringUtils.isBlank(cornExpression)) {
				try {
					// The trigger is built only to validate the expression; it throws on a
					// malformed cron and is then discarded.
					new CronTrigger(cornExpression);
				} catch (RuntimeException e) {
					LOGGER.error(e.getMessage(), e);
					throw new IllegalArgumentException(
							String.format("一次性任务%s设定的corn表达是存在格式问题，请检查", methodLongName));
				}

				currentTask.setExecuteExpression(cornExpression);
				currentTask.setExpressionDesc(cornExpression);
			} else {
				throw new IllegalArgumentException(
						String.format("当任务是一次性执行任务时，要么设定corn表达式（cornExpression），要么设定确定的执行时间点（executePoint），请检查任务%s",
								methodLongName));
			}

			// Task type 1 marks the one-time branch; the periodic branch below sets 2.
			currentTask.setTaskType(1);
		} else {
			// Periodic tasks accept only a cron expression; executePoint is ignored here.
			if (!StringUtils.isBlank(cornExpression)) {
				try {
					new CronTrigger(cornExpression);
				} catch (RuntimeException e) {
					LOGGER.error(e.getMessage(), e);
					throw new IllegalArgumentException(String.format("周期性执行任务%s设定的corn表达是存在格式问题，请检查：%s", methodLongName, e.getMessage()));
				}

				currentTask.setExecuteExpression(cornExpression);
				currentTask.setExpressionDesc(cornExpression);
			} else {
				throw new IllegalArgumentException(
						String.format("当任务是周期性执行任务时，要设定corn表达式（cornExpression），请检查任务%s", methodLongName));
			}
			currentTask.setTaskType(2);
		}

		// An explicit validityPoint overrides any window computed above, for one-time and periodic
		// tasks alike.
		if (!StringUtils.isBlank(validityPoint)) {
			Date validityPointTime = null;
			try {
				validityPointTime = dateFormat.parse(validityPoint);
			} catch (ParseException e) {
				throw new IllegalArgumentException(String.format("定时任务%s设定的失效时间日期格式存在问题，请检查", methodLongName));
			}
			currentTask.setValidityTime(validityPointTime);
		}

		currentTask.setTaskDesc(taskDesc);
		currentTask.setInvokeType(2);
		// The task code is the trimmed class name plus the method name, so two overloads of one
		// method in a class get the same code.
		currentTask.setTaskCode(methodLongName);
		currentTask.setScriptName("");
		// The bean definition name, not the class name, is stored as the bean to invoke, matching
		// the key used in the scan map.
		currentTask.setInvokeBeanName(definitionName);
		currentTask.setInvokeMethod(methodName);
		currentTask.setAppCode(appCode);
		currentTask.setApplicationName(applicationName);

		currentScanTasks.add(currentTask);
		return currentScanTasks;
	}
}
