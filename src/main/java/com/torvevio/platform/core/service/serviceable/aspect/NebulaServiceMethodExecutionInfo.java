/*
 * Tracks the annotated methods running on one thread as a LIFO stack: push adds at the head and
 * rejects, with IllegalArgumentException, any method already present, and pop removes the head.
 * For A calling B calling A, the second push of A is rejected.
 */
package com.torvevio.platform.core.service.serviceable.aspect;

import java.lang.reflect.Method;
import java.util.ArrayDeque;

import org.apache.commons.lang3.Validate;

/**
 * 单元递归调用与多元递归调用信息
 */
public class NebulaServiceMethodExecutionInfo {
	
	/**
	 * 当前的执行方法列表数组，用以防止递归调用的
	 */
	private ArrayDeque<Method> currentExecutionMethods = new ArrayDeque<Method>();
	
	/**
	 * 检查当前执行方法队列中，是否存在了当前方法
	 * 
	 * @param method
	 * @return
	 */
	public boolean hasMethod(Method method){
		return currentExecutionMethods.contains(method);
	}
	
	/**
	 * 添加当前执行方法
	 * @param method
	 */
	public void push(Method method){
		Validate.isTrue(currentExecutionMethods.contains(method) == false, "基于业务逻辑安全性考虑，服务源调用过程不支持单元递归或多元递归方式，请检查调用逻辑!!");
		currentExecutionMethods.push(method);
	}
	
	/**
	 * 检查当前的方法数组是否为空
	 * @return
	 */
	public boolean isEmpty(){
		return currentExecutionMethods.isEmpty();
	}
	
	/**
	 * 弹出当前执行方法
	 * @return
	 */
	public Method pop(){
		return currentExecutionMethods.pop();
	}
}
