/*
 * Wraps every public method annotated with TccTransactional in the try phase of a TCC transaction.
 * A call that finds no process record in TransactionInstanceProcessService creates one, together
 * with a new transaction instance, and later nested annotated calls reuse that record. One local
 * Spring transaction is opened per record. Each call registers a try task with its arguments,
 * proceeds, and moves a cycle counter up and down to track nesting depth. When the counter returns
 * to zero, the local transaction is committed or rolled back, the instance is committed or
 * cancelled, the record is cleared, and any thread registered for the try task is notified.
 */
package com.torvevio.platform.tcc.client.starter.aspect;

import com.torvevio.platform.tcc.client.service.TransactionInstanceService;
import com.torvevio.platform.tcc.client.service.TransactionTaskService;
import com.torvevio.platform.tcc.client.starter.interceptor.TccTransactionInstanceProcess;
import com.torvevio.platform.tcc.client.starter.service.TransactionInstanceProcessService;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.commons.lang3.Validate;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 使用注解方式的切面
 */
@Aspect
@Component
public class AnnotationTccTransactionAspect {

	@Autowired
	private TransactionInstanceService transactionInstanceService;

	@Autowired
	private TransactionTaskService transactionTaskService;

	@Autowired
	private PlatformTransactionManager platformTransactionManager;
	
	@Autowired
	private TransactionInstanceProcessService transactionInstanceProcessService;

	private static final Logger LOGGER = LoggerFactory.getLogger(AnnotationTccTransactionAspect.class);

	/**
	 * Matches the execution of any public method carrying the TccTransactional annotation, in any
	 * class and with any parameters.
	 */
	@Pointcut("execution(@com.torvevio.platform.tcc.client.annotation.TccTransactional public * *(..))")
	public void aspectHandle() {
	};

	@Around("aspectHandle()")
	public Object around(ProceedingJoinPoint point) {
		MethodSignature methodSignature = (MethodSignature) point.getSignature();
		Method method = methodSignature.getMethod();

		String fullMethodName = method.toString();

		// 判断处理
		Validate.isTrue(Modifier.isPublic(method.getModifiers()), "加载TccTransaction注解的方法访问级别必须是public，请检查[%s]", fullMethodName);
		// Validate.isTrue throws IllegalArgumentException with the full method signature, and it
		// does so before any transaction state is created.
		Validate.isTrue(!Modifier.isStatic(method.getModifiers()), "加载TccTransaction注解的方法不能使用static修饰，请检查[%s]", fullMethodName);
		Validate.isTrue(!Modifier.isNative(method.getModifiers()), "加载TccTransaction注解的方法不能使用native修饰，请检查[%s]", fullMethodName);
		Validate.isTrue(!Modifier.isAbstract(method.getModifiers()), "加载TccTransaction注解的方法不能使用abstract修饰，请检查[%s]", fullMethodName);

		// Builds the task key as the declaring class, '#', the method name and the parameter type
		// names, for example com.x.Svc#pay(java.lang.String,int); joinTry, setTryDone and
		// getTryThread all identify the task by this key.
		StringBuilder methodName = new StringBuilder();
		methodName.append(method.getDeclaringClass().getTypeName());
		methodName.append("#");
		methodName.append(method.getName());
		methodName.append("(");
		this.separateWithCommas(method.getParameterTypes(), methodName);
		methodName.append(")");

		String instanceId = null;
		TransactionStatus transactionStatus = null;
		
		TccTransactionInstanceProcess tccTransactionInstanceProcess = null;
		// A transaction instance is created only when no record exists yet; otherwise the uuid of
		// the existing record is used.
		if(!this.transactionInstanceProcessService.hasProcess()) {
			TransactionInstance transactionInstance = null;
			tccTransactionInstanceProcess = this.transactionInstanceProcessService.getAndCreate(true);
			try {
				transactionInstance = this.transactionInstanceService.create();
				instanceId = transactionInstance.getUuid();
				
				// transactionStatus is still null at this point, so the status stays unset and is
				// opened further down.
				tccTransactionInstanceProcess.setUuid(instanceId);
				tccTransactionInstanceProcess.setTransactionStatus(transactionStatus);
			} catch (RuntimeException | Error ex) {
				// Clearing the record on failure stops a half-built record from making later calls
				// look nested.
				this.transactionInstanceProcessService.clear();
				throw ex;
			} catch (Throwable thr) {
				this.transactionInstanceProcessService.clear();
				// Rethrower throws thr unchanged, so the IllegalStateException line is never
				// reached and only satisfies the compiler.
				Rethrower.rethrow(thr);
				throw new IllegalStateException("Should never get here: transactionInstanceService.create()", thr);
			}
		}
		
		// localProcess records whether this call created the record, so that only this call clears
		// it if opening the local transaction fails.
		boolean localProcess = tccTransactionInstanceProcess != null;
		tccTransactionInstanceProcess = this.transactionInstanceProcessService.get();
		// The local transaction is opened once per record, and nested calls share its status;
		// PROPAGATION_REQUIRED joins a Spring transaction that is already active.
		if(tccTransactionInstanceProcess.getTransactionStatus() == null) {
			DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
			transactionDefinition.setIsolationLevel(TransactionDefinition.ISOLATION_DEFAULT);
			transactionDefinition.setReadOnly(false);
			transactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);

			try {
				transactionStatus = platformTransactionManager.getTransaction(transactionDefinition);
			} catch (RuntimeException | Error ex) {
				if(localProcess) {
					this.transactionInstanceProcessService.clear();
				}
				throw ex;
			}
			
			tccTransactionInstanceProcess.setTransactionStatus(transactionStatus);
		}

		Object[] vars = point.getArgs();
		
		instanceId = tccTransactionInstanceProcess.getUuid();
		String methodFullName = methodName.toString();
		try {
			// The counter is incremented before joinTry, so the decrement in finally always
			// balances it, even when joinTry throws.
			tccTransactionInstanceProcess.incrementCycles();
			this.transactionTaskService.joinTry(instanceId, methodFullName, vars);

			return point.proceed(point.getArgs());
		} catch (RuntimeException | Error ex) {
			// The error flag marks the whole record as failed, so the outermost call rolls back
			// even if a caller caught an inner failure; only the first exception is kept as the
			// cancel cause.
			tccTransactionInstanceProcess.setError(true);
			if(tccTransactionInstanceProcess.getTargetCase() == null) {
				tccTransactionInstanceProcess.setTargetCase(ex);
			}
			throw ex;
		} catch (Throwable thr) {
			tccTransactionInstanceProcess.setError(true);
			if(tccTransactionInstanceProcess.getTargetCase() == null) {
				tccTransactionInstanceProcess.setTargetCase(thr);
			}
			
			Rethrower.rethrow(thr);
			throw new IllegalStateException("Should never get here: transactionTaskService.joinTry()", thr);
		} finally {
			this.transactionTaskService.setTryDone(instanceId, methodFullName);
			tccTransactionInstanceProcess.decrementCycles();
			int cycles = tccTransactionInstanceProcess.getCycles();
			// The counter reaches 0 only when the outermost level finishes. For example, if A
			// calls B the count goes 1 then 2; B's finally leaves 1 and does nothing, and A's
			// finally leaves 0 and completes.
			if(cycles == 0) {
				TransactionStatus currentTransactionStatus = tccTransactionInstanceProcess.getTransactionStatus();
				if(!tccTransactionInstanceProcess.isError()) {
					this.doCommit(currentTransactionStatus);
					
					// The instance commit is sent only when the record reports isLocalCreate.
					if(tccTransactionInstanceProcess.isLocalCreate()) {
						this.transactionInstanceService.doCommit(instanceId);
					}
				} else {
					this.doRollback(currentTransactionStatus);
					
					Throwable thr = tccTransactionInstanceProcess.getTargetCase();
					// doCancel receives the task key and the message of the first recorded
					// failure.
					this.transactionInstanceService.doCancel(instanceId, methodFullName, getErrorMsg(thr));
				}
				
				this.transactionInstanceProcessService.clear();
				Thread tryThread = this.transactionTaskService.getTryThread(instanceId, methodFullName);
				if(tryThread != null) {
					// notify requires the thread's monitor, so the call runs inside synchronized
					// on the same object.
					synchronized (tryThread) {
						tryThread.notify();
					}
				}
			}
		}
	}
	
	/**
	 * Commit failures of these two types are logged and reported as false; around ignores the
	 * return value.
	 */
	private boolean doCommit(TransactionStatus transactionStatus) {
		try {
			this.platformTransactionManager.commit(transactionStatus);
			return true;
		} catch (SecurityException | IllegalStateException e) {
			LOGGER.error(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Other exception types thrown by rollback propagate out of the finally block and replace the
	 * original outcome.
	 */
	private void doRollback(TransactionStatus transactionStatus) {
		try {
			this.platformTransactionManager.rollback(transactionStatus);
		} catch (SecurityException | IllegalStateException e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * No trailing comma is added, and an empty array appends nothing, which gives "()".
	 */
	private void separateWithCommas(Class<?>[] types, StringBuilder sb) {
		for (int j = 0; j < types.length; j++) {
			sb.append(types[j].getTypeName());
			if (j < (types.length - 1))
				sb.append(",");
		}
	}

	/**
	 * The generic cast is erased, so T is RuntimeException at the call site and no throws clause
	 * is needed, while the original checked throwable is thrown as it is.
	 */
	private static class Rethrower {
		/**
		 * Rethrows <code>exception</code>, even if it is a checked exception
		 * that the calling code would not normally be permitted to throw.
		 */
		public static void rethrow(Throwable exception) {
			class CheckedExceptionRethrower<T extends Throwable> {
				/**
				 * Rethrows <code>exception</code>
				 */
				@SuppressWarnings("unchecked")
				private void rethrow(Throwable exception) throws T {
					throw (T) exception;
				}
			}
			new CheckedExceptionRethrower<RuntimeException>().rethrow(exception);
		}
	}
	
	/**
	 * Unwraps an InvocationTargetException by one level when it has a cause; otherwise it returns
	 * the throwable's own localized message, which can be null.
	 */
	private String getErrorMsg(Throwable thr) {
		if(thr instanceof InvocationTargetException) {
			InvocationTargetException targetException = (InvocationTargetException) thr;
			if(targetException.getCause() != null) {
				return targetException.getCause().getLocalizedMessage();
			}
		}
		return thr.getLocalizedMessage();
	}
}
