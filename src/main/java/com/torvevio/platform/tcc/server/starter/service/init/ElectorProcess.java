/*
 * Startup step that gathers every Spring bean implementing ElectListener, registers them all on
 * the elector in a single call, and then starts the cluster election asynchronously. Because
 * registration comes first, every collected listener is already attached when asyncElect is
 * invoked.
 */
package com.torvevio.platform.tcc.server.starter.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.tcc.server.elect.AbstractElector;
import com.torvevio.platform.tcc.server.elect.ElectListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("ElectorProcess")
public class ElectorProcess implements InitProcessService {

	@Autowired
	private AbstractElector elector;

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Returns true unconditionally, and all the work of this step is done in init.
	 */
	@Override
	public boolean doProcess() {
		return true;
	}

	/**
	 * The election must start here, with its listeners registered, before TccServerProcess (default
	 * sort) starts it.
	 */
	@Override
	public int sort() {
		return 2;
	}

	@Override
	public void init() {
		List<ElectListener> electListeners = new ArrayList<ElectListener>();

		// 以下，获取整个SpringContext环境当中的所有BeanDefinitionNames
		String[] beanDefinitions = this.applicationContext.getBeanDefinitionNames();
		for (String beanDefinition : beanDefinitions) {
			// getBean is called for every definition name, which makes Spring create any bean that
			// has not been instantiated yet.
			Object springObject = this.applicationContext.getBean(beanDefinition);

			Class<?> targetClass = springObject.getClass();
			// The check uses the runtime class of the bean instance, not the declared bean type.
			if (ElectListener.class.isAssignableFrom(targetClass)) {
				electListeners.add((ElectListener) springObject);
			}
		}

		this.elector.registListener(electListeners.toArray(new ElectListener[0]));

		// 注册完成后，开始进行集群选举
		this.elector.asyncElect();
	}

}
