/*
 * Wraps each @Async method whose executor name is "dynamicExecutor" in a Hibernate transaction on
 * a data source chosen per call. Every advice first reads the dataSourceCode from the call's
 * ExecuteParamModel argument. It then asks DynamicDataSourceManager for that code's SessionFactory
 * and takes the current session, opening one if there is none or it is closed. before() begins a
 * transaction, afterReturning() commits it and afterThrowing() rolls it back; the last two close
 * the session instead when the transaction is not ACTIVE.
 */
package com.torvevio.platform.core.repository.dynamic;

import com.torvevio.platform.core.service.dataview.model.ExecuteParamModel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.MethodInvocationProceedingJoinPoint;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/***
 * 动态数据源的任务切面
 */
@Aspect
@Component
public class DynamicDataSourceTaskAspect{

	/**
	 * Maps a dataSourceCode to its SessionFactory; each advice looks the code up again rather than
	 * keeping any state between the before and after calls.
	 */
	@Autowired
	private DynamicDataSourceManager dynamicDataSourceManager;
	/**
	 * Format message for Validate.notNull: %s receives the dataSourceCode that had no
	 * SessionFactory, so the failure surfaces as a NullPointerException naming that code.
	 */
	private static final String ERROR_MESS_CODE = "未发现指定dataSourceCode(%s)对应的数据源信息,请检查";
	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicDataSourceTaskAspect.class);

	/***
	 * 切入点定义
	 */
	@Pointcut("@annotation(org.springframework.scheduling.annotation.Async)")
	public void aspectHandle() {
	}

	/***
	 * 切入点执行前
	 * 
	 * @param point  切点对象
	 * @param async  异步注解对象
	 */
	@Before(value = "aspectHandle() && @annotation(async)", argNames = "async")
	public void before(JoinPoint point, Async async) {
		String dataSourceCode = null;
		// Methods bound to any other @Async executor name fall through untouched, so calls on the
		// default async executor are never wrapped.
		if(!checkAsync(async)) {
			return;
		}
		dataSourceCode=this.getDataSourceCode(point);
		Validate.notBlank(dataSourceCode, "第三方数据源调用时,未找到传入的dataSourceCode");
    	SessionFactory sessionFactory=dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
    	Validate.notNull(sessionFactory, ERROR_MESS_CODE, dataSourceCode);
		Session currentSession = sessionFactory.getCurrentSession();
        // A missing or closed current session is replaced so beginTransaction has an open session
        // to act on.
        if (currentSession == null || !currentSession.isOpen()) {
            currentSession = sessionFactory.openSession();
        }
        currentSession.beginTransaction();
        LOGGER.debug("before()");
	}
	
	/**
	 * Returns true only when the annotation's value is exactly "dynamicExecutor" (case-sensitive);
	 * a null annotation, a blank value or any other name returns false.
	 */
	private boolean checkAsync(Async async) {
		if(async==null) {
			return false;
		}
		String asyncValue = async.value();
		//未定义的名称，不做处理
    	if(StringUtils.isBlank(asyncValue)||!StringUtils.equals(asyncValue.toString(), "dynamicExecutor")) {
    		return false;
    	}
    	return true;
	}

	/***
	 * 切入点正常返回
	 * 
	 * @param point  切点对象
	 * @param async  异步注解对象
	 */
	@AfterReturning(value = "aspectHandle() && @annotation(async)", argNames = "async")
	public void afterReturning(JoinPoint point, Async async) {
		String dataSourceCode = null;
		if(!checkAsync(async)) {
			return;
		}
		dataSourceCode=this.getDataSourceCode(point);
    	SessionFactory sessionFactory=dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
    	Validate.notNull(sessionFactory, ERROR_MESS_CODE, dataSourceCode);
		Session currentSession = sessionFactory.getCurrentSession();
        if (currentSession == null || !currentSession.isOpen()) {
            currentSession = sessionFactory.openSession();
        }
        // If even a freshly opened session is not open, there is nothing to commit or close, so
        // the advice ends without action.
        if(!currentSession.isOpen()) {
			return;
		}
		Transaction transaction = currentSession.getTransaction();
		// Only an ACTIVE transaction is committed; any other status just closes the session.
		if (transaction.getStatus()== TransactionStatus.ACTIVE) {
			transaction.commit();
		} else {
			currentSession.close();
		}
		LOGGER.debug("afterReturning()");
	}

	/***
	 * 切入点异常返回
	 * 
	 * @param point  切点对象
	 * @param async  异步注解对象
	 */
	@AfterThrowing(value = "aspectHandle() && @annotation(async)", argNames = "async")
	public void afterThrowing(JoinPoint point, Async async) {
		String dataSourceCode = null;
		if(!checkAsync(async)) {
			return;
		}
		dataSourceCode=this.getDataSourceCode(point);
    	SessionFactory sessionFactory=dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
    	Validate.notNull(sessionFactory, ERROR_MESS_CODE, dataSourceCode);
        Session currentSession = sessionFactory.getCurrentSession();
        if (currentSession == null || !currentSession.isOpen()) {
            currentSession = sessionFactory.openSession();
        }
        if(!currentSession.isOpen()) {
			return;
		}
		Transaction transaction = currentSession.getTransaction();
		// Mirrors afterReturning but rolls back; the method's exception still propagates to the
		// caller, because @AfterThrowing advice cannot swallow it.
		if (transaction.getStatus()== TransactionStatus.ACTIVE) {
			transaction.rollback();
		} else {
			currentSession.close();
		}
		LOGGER.debug("afterThrowing()");
	}

	/**
	 * 获取DataSourceCode
	 * 
	 * @param point 切点对象
	 * @return 参数中ExecuteParamModel携带的dataSourceCode
	 */
	private String getDataSourceCode(JoinPoint point) {
		// 这样就获得了参数
		MethodInvocationProceedingJoinPoint methodJoinPoint = (MethodInvocationProceedingJoinPoint) point;
		Object[] args = methodJoinPoint.getArgs();
		// Null arguments are dropped first so getClass can be called on each remaining one;
		// listArgs and classArgs stay index-aligned.
		List<Object> listArgs = Arrays.stream(args).filter(item -> item != null).collect(Collectors.toList());
		List<Class<?>> classArgs = listArgs.stream().map(Object::getClass).collect(Collectors.toList());
		String dataSourceCode = null;
		for (int i = 0; i < classArgs.size(); i++) {
			Class<?> clazz = classArgs.get(i);
			// Exact class comparison, so an instance of a subclass of ExecuteParamModel is not
			// matched. The first match wins: for args (null, "x", model) the filtered list is
			// ("x", model), and index 1 yields model's code.
			if (clazz == ExecuteParamModel.class) {
				ExecuteParamModel executeParamModel = (ExecuteParamModel) listArgs.get(i);
				dataSourceCode = executeParamModel.getDataSourceCode();
				break;
			}
		}
		// Throws NullPointerException when no ExecuteParamModel argument was found or its code is
		// null, and IllegalArgumentException when the code is blank, so callers never receive an
		// empty code.
		Validate.notBlank(dataSourceCode, "未找到dataSourceCode参数");
		return dataSourceCode;
	}
}
