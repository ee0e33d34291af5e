/*
 * Provides the shared machinery for the annotation aspect: a per-thread stack of the annotated
 * methods that are running, and a factory that turns a stored service method definition into an
 * invoke proxy builder. A subclass looks up the definition by name, builds the proxy, and wraps
 * each proxied call in a push and a pop on the stack. Each stack accessor creates the thread's
 * stack on first use, so no set-up call is needed before any of them.
 */
package com.torvevio.platform.core.service.serviceable.aspect;

import com.torvevio.platform.core.service.invoke.InvokeProxyBuilder;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * 实现了Nebula方法注解后，局部方法执行与多方法嵌套执行的逻辑
 */
public abstract class AbstractNebulaServiceMethodExecution {
	
	/**
	 * Holds one stack per thread, so concurrent requests through the same aspect instance cannot
	 * see each other's nested methods.
	 */
	private ThreadLocal<NebulaServiceMethodExecutionInfo> nebulaServiceMethodExecutionInfo = new ThreadLocal<NebulaServiceMethodExecutionInfo>();
	
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private ServicableMethodService servicableMethodService;
	
	/**
	 * 注入应用上下文
	 * @param applicationContext
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	/**
	 * 服务发布接口，注入该方法
	 * @param servicableMethodService
	 */
	public void setServicableMethodService(ServicableMethodService servicableMethodService) {
		this.servicableMethodService = servicableMethodService;
	}
	
	/**
	 * 根据指定的服务发布方法信息，生成调用代理构建器
	 * 
	 * @param servicableMethodInfo
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected InvokeProxyBuilder buildInvokeProxy(ServicableMethodInfo servicableMethodInfo){
		String requestHandleGroup = servicableMethodInfo.getRequestHandleGroup();
		Class<?>[] requestHandleTypes = servicableMethodInfo.getRequestHandleTypes();
		String responseHandleGroup = servicableMethodInfo.getResponseHandleGroup();
		Class<?>[] responseHandleTypes = servicableMethodInfo.getResponseHandleTypes();
		
		InvokeProxyBuilder invokeProxyBuilder = new InvokeProxyBuilder();
		invokeProxyBuilder.addClassLoader(applicationContext.getClassLoader());
		
		// Listed request handle types are added first, and the named group's builder is copied in
		// after them. A null array or a blank group name adds nothing, and the two sources may be
		// combined. The cast is unchecked, so listed classes are not checked here to be request
		// handles.
		for (int index = 0; (requestHandleTypes != null) && (index < requestHandleTypes.length); index++) {
			Class<InvokeRequestHandle> invokeRequestHandleType = (Class<InvokeRequestHandle>) requestHandleTypes[index];
			invokeProxyBuilder.addInvokeRequestTypeFilter(invokeRequestHandleType);
		}
		if (StringUtils.isBlank(requestHandleGroup) == false) {
			// The bean under this name must itself be an InvokeProxyBuilder, or the cast throws
			// ClassCastException.
			Object targetObject = this.applicationContext.getBean(requestHandleGroup);
			InvokeProxyBuilder sourceBuilder = (InvokeProxyBuilder) targetObject;
			invokeProxyBuilder.copy(sourceBuilder);
		}

		for (int index = 0; (responseHandleTypes != null) && (index < responseHandleTypes.length); index++) {
			Class<InvokeResponseHandle> invokeResponseHandleType = (Class<InvokeResponseHandle>) responseHandleTypes[index];
			invokeProxyBuilder.addInvokeResponseTypeFilter(invokeResponseHandleType);
		}
		if (StringUtils.isBlank(responseHandleGroup) == false) {
			Object targetObject = this.applicationContext.getBean(responseHandleGroup);
			InvokeProxyBuilder sourceBuilder = (InvokeProxyBuilder) targetObject;
			invokeProxyBuilder.copy(sourceBuilder);
		}

		// A Spring bean of the handle's type is used when one can be resolved. Otherwise a new
		// instance is made through its no-argument constructor, without injection. This also
		// happens when several beans match, because NoUniqueBeanDefinitionException extends the
		// caught exception.
		invokeProxyBuilder.setInvokeRequestHandleBinding((requestHandleClass) -> {
			try {
				return this.applicationContext.getBean(requestHandleClass);
			} catch (NoSuchBeanDefinitionException e) {
				return BeanUtils.instantiateClass(requestHandleClass);
			}
		});

		invokeProxyBuilder.setInvokeResponseHandleBinding((responseHandleClass) -> {
			try {
				return this.applicationContext.getBean(responseHandleClass);
			} catch (NoSuchBeanDefinitionException e) {
				return BeanUtils.instantiateClass(responseHandleClass);
			}
		});
		
		return invokeProxyBuilder;
	}
	
	/**
	 * 根据服务源方法名，获取服务源方法定义对象
	 * 
	 * @param servicableMethodName
	 * @return
	 */
	protected ServicableMethodInfo findByServicableMethodName(String servicableMethodName){
		// A null result is treated by the aspect as an unknown service name.
		return this.servicableMethodService.findDetailsByName(servicableMethodName);
	}
	
	/**
	 * 检查当前的执行方法信息是否为空，如果未初始化，则直接初始化
	 * 
	 * @return
	 */
	protected boolean isExecutionInfoEmpty(){
		if(this.nebulaServiceMethodExecutionInfo.get() == null){
			this.nebulaServiceMethodExecutionInfo.set(new NebulaServiceMethodExecutionInfo());
		}
		// True when no annotated method is running on this thread, so the next one is outermost.
		return this.nebulaServiceMethodExecutionInfo.get().isEmpty();
	}
	
	/**
	 * 检查当前是否拥有执行方法信息
	 * 
	 * @return
	 */
	protected boolean hasExecutionInfo(Method currentMethod){
		if(this.nebulaServiceMethodExecutionInfo.get() == null){
			this.nebulaServiceMethodExecutionInfo.set(new NebulaServiceMethodExecutionInfo());
		}
		// Checks the whole stack by Method equality, not just the top.
		return this.nebulaServiceMethodExecutionInfo.get().hasMethod(currentMethod);
	}
	
	/**
	 * 压入当前的调用堆栈信息
	 */
	protected void pushExecutionInfo(Method currentMethod){
		if(this.nebulaServiceMethodExecutionInfo.get() == null){
			this.nebulaServiceMethodExecutionInfo.set(new NebulaServiceMethodExecutionInfo());
		}
		this.nebulaServiceMethodExecutionInfo.get().push(currentMethod);
	}
	
	/**
	 * 弹出当前的调用堆栈信息
	 */
	protected void popExecutionInfo(){
		if(this.nebulaServiceMethodExecutionInfo.get() == null){
			this.nebulaServiceMethodExecutionInfo.set(new NebulaServiceMethodExecutionInfo());
		}
		// Must be paired with an earlier push; popping an empty ArrayDeque throws
		// NoSuchElementException.
		this.nebulaServiceMethodExecutionInfo.get().pop();
	}
}
