/*
 * Supplies the Spring-specific pieces that AbstractJoinPoinContentHolder needs to find and run
 * join points of TCC-managed beans. It hands the base class the classes of all beans to scan and
 * resolves a join point's target by looking up a bean of its class. It also provides the value
 * mapping templates, the three executors, and factories for request, response and notify-mapping
 * tasks, each taken from the application context.
 */
package com.torvevio.platform.tcc.server.starter.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.tcc.common.joinpoint.AbstractJoinPoinContentHolder;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointer;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerRequestTask;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponseTask;
import com.torvevio.platform.tcc.common.joinpoint.notify.NotifyMappingConsumer;
import com.torvevio.platform.tcc.common.joinpoint.template.ValueMappingTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 被Tcc事务管理的类的切入点内容集合扫描类
 */
@Component("SpringAspectJoinPoinContentHolder")
public class SpringAspectJoinPoinContentHolder extends AbstractJoinPoinContentHolder implements InitProcessService {

	@Autowired
	private ApplicationContext applicationContext;
	/**
	 * Every ValueMappingTemplate bean in the context is injected as one list, which
	 * getRegisteredMappingTemplates returns unchanged.
	 */
	@Autowired
	private List<ValueMappingTemplate> valueMappingTemplates;
	/**
	 * Each of the three executors is selected by its qualifier, so the context must define an
	 * ExecutorService under exactly that qualifier.
	 */
	@Autowired
	@Qualifier(value = "joinPointerTaskExecutor")
	private ExecutorService joinPointerTaskExecutor;
	@Autowired
	@Qualifier(value = "responseConsumerExecutor")
	private ExecutorService responseConsumerExecutor;
	@Autowired
	@Qualifier(value = "notifyMappingConsumerExecutor")
	private ExecutorService notifyMappingConsumerExecutor;

	/**
	 * Every bean definition name is resolved to an instance, so this call instantiates any bean
	 * not yet created. The class is read from the instance, so a proxied bean contributes its
	 * proxy class, and two beans of one class add that class twice.
	 */
	@Override
	protected Class<?>[] scanClasses() {
		ArrayList<Class<?>> classes = new ArrayList<Class<?>>();
		String[] beanDefinitions = this.applicationContext.getBeanDefinitionNames();
		for (String beanDefinition : beanDefinitions) {
			Object springObject = this.applicationContext.getBean(beanDefinition);
			Class<?> targetClass = springObject.getClass();

			classes.add(targetClass);
		}

		return classes.toArray(new Class<?>[0]);
	}

	/**
	 * Validate.notNull throws a NullPointerException with the given message for a null join point.
	 * getBean by class fails if no bean has that type, or if several do and none is primary.
	 */
	@Override
	protected Object getTarget(JoinPointer joinPointer) {
		Validate.notNull(joinPointer, "joinpoint is null，please check!!");
		Class<?> targetClass = joinPointer.getJoinPointClass();
		return this.applicationContext.getBean(targetClass);
	}

	@Override
	protected List<ValueMappingTemplate> getRegisteredMappingTemplates() {
		return this.valueMappingTemplates;
	}

	@Override
	public boolean doProcess() {
		return true;
	}

	/**
	 * Scans the join points first: before ElectorProcess (2) and TccServerProcess (default sort).
	 */
	@Override
	public int sort() {
		return 1;
	}

	@Override
	protected ExecutorService getResponseConsumerExecutor() {
		return this.responseConsumerExecutor;
	}

	@Override
	protected ExecutorService getJoinPointerTaskExecutor() {
		return this.joinPointerTaskExecutor;
	}

	/**
	 * Whether each call yields a fresh task depends on the scope of the named bean, and the same
	 * holds for the response task and the notify mapping consumer below.
	 */
	@Override
	protected JoinPointerRequestTask newRequestTask() {
		return this.applicationContext.getBean("joinPointerRequestTask", JoinPointerRequestTask.class);
	}

	@Override
	protected JoinPointerResponseTask newResponseTask() {
		return this.applicationContext.getBean("joinPointerResponseTask", JoinPointerResponseTask.class);
	}

	@Override
	protected ExecutorService getNotifyMappingExecutor() {
		return this.notifyMappingConsumerExecutor;
	}

	@Override
	protected NotifyMappingConsumer newNotifyMappingConsumer() {
		return this.applicationContext.getBean("notifyMappingConsumer", NotifyMappingConsumer.class);
	}

}
