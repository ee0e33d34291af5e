package com.torvevio.platform.formengine.starter.service.proxy;

import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;

/**
 * 调用返回过滤器。具体见接口设计
 *
 */
public interface ServicableResponseFilter extends ServicableFilter {

	/**
	 * BREAK skips the remaining response filters. A null result moves on like CONTINUE. On the
	 * normal path getReturn() is read right after doFilter.
	 */
	public static enum ChainLogic {
		/**
		 * 本过滤器执行完成后，继续执行后续的调用流程
		 */
		CONTINUE,
		/**
		 * 本过滤器执行完成后，中断后续的调用流程
		 */
		BREAK
	}

	/**
	 * 是否处理异常信息
	 */
	public boolean handleException();

	/**
	 * 获取本过滤器的处理结果
	 * 
	 * @return 结果数据
	 */
	public Object getReturn();

	/**
	 * 执行调用器的内容。会有很多实现类来继承它。参考 chain of responsibility 模式
	 * 
	 * @param context 调用对象
	 * @param exception 调用过程中发生的异常对象，没有异常时为null
	 * @return 返回一个逻辑执行类型，共有两个值，{@link ChainLogic#CONTINUE} 和 {@link ChainLogic#BREAK}。
	 *         其中前者记过为可以继续执行下面的调用流程，后者则为中断后面
	 */
	public ChainLogic doFilter(ServicableContext context, Throwable exception);

}
