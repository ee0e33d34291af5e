/*
 * Wraps methods annotated with @Async whose value is exactly "dynamicExecutor" in a Hibernate
 * transaction on a data source chosen at run time. The before advice reads the method's one
 * non-null String argument as the data source code. It asks DynamicDataSourceManager for that
 * code's SessionFactory and begins a transaction on its current session. After a normal return the
 * code is read again and that session's active transaction is committed; after an exception it is
 * rolled back. Methods with any other @Async value pass through all three advices untouched.
 */
package com.torvevio.platform.formengine.starter.repository.dynamic;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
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

@Aspect
@Component
public class DynamicDataSourceTaskAspect {
    /**
     * Resolves a data source code to its SessionFactory; every advice looks the factory up again
     * by code instead of keeping state in this aspect.
     */
    @Autowired
    private DynamicDataSourceManager dynamicDataSourceManager;

    private static Logger LOGGER = LoggerFactory.getLogger(DynamicDataSourceTaskAspect.class);

    /**
     * 声明切面
     */
    @Pointcut(value = "@annotation(org.springframework.scheduling.annotation.Async)")
    public void aspectHandle() {
    }

    /**
     * Picks the data source code from the arguments: nulls are dropped, then exactly one remaining
     * argument must be a String. For args ("crm", null, 5) the non-null list is ["crm", 5], the
     * String index list is [0] and the code is "crm". For ("a", "b") an IllegalArgumentException
     * is thrown, and for (null) the Validate check fails because no non-null argument is left.
     */
    @Before(value = "aspectHandle() && @annotation(async)", argNames = "async")
    public void before(JoinPoint point, Async async) {
        if(!checkAsync(async)) {
            return;
        }
        // The cast relies on Spring AOP handing advice a MethodInvocationProceedingJoinPoint; any
        // other join point type would throw ClassCastException.
        final MethodInvocationProceedingJoinPoint methodJoinPoint = (MethodInvocationProceedingJoinPoint) point;
        final Object[] args = methodJoinPoint.getArgs();
        Validate.isTrue(ArrayUtils.isNotEmpty(args), "第三方数据源调用时，至少需要传入dataSourceCode(java.lang.String)参数值!!");
        // Indexes collected below point into this filtered list, not into the original argument
        // positions.
        final List<Object> notNullArgs = Arrays.stream(args).filter(item->item != null).collect(Collectors.toList());
        final List<Class<?>> notNullArgsClasses = notNullArgs.stream().map(Object::getClass).collect(Collectors.toList());
        Validate.isTrue(!notNullArgsClasses.isEmpty(), "第三方数据源调用时，至少需要传入dataSourceCode(java.lang.String)参数值!!");
        List<Integer> stringClassIndexs = new LinkedList<>();
        for (int index = 0; index < notNullArgsClasses.size(); index ++) {
            Class<?> notNullArgsClass = notNullArgsClasses.get(index);
            // This is an exact class comparison, so other CharSequence arguments such as a
            // StringBuilder are not taken as the code.
            if(notNullArgsClass == String.class) {
                stringClassIndexs.add(index);
            }
        }
        Validate.isTrue(!stringClassIndexs.isEmpty(), "第三方数据源调用时，至少需要传入dataSourceCode(java.lang.String)参数值!!");
        String dataSourceCode = null;
        if(stringClassIndexs.size() == 1) {
            dataSourceCode = notNullArgs.get(stringClassIndexs.get(0)).toString();
        } else {
            //此时存在一个获取有多个必须字符串参数的方法
            throw new IllegalArgumentException("目前版本支持的第三方数据源调用时，只支持传入一个字符串类型的参数dataSourceCode(java.lang.String)!!");
        }
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        // Validate.notNull throws a NullPointerException whose message includes the unmatched
        // code.
        Validate.notNull(sessionFactory, "未发现指定dataSourceCode(%s)对应的数据源信息,请检查", dataSourceCode);
        Session currentSession = sessionFactory.getCurrentSession();
        if(currentSession == null || ! currentSession.isOpen()) {
            currentSession = sessionFactory.openSession();
        }
        // afterReturning and afterThrowing look for an active transaction on the factory's current
        // session in order to finish it.
        currentSession.beginTransaction();
        LOGGER.info("before()");
    }

    /**
     * Returns true only when the annotation is present and its value equals "dynamicExecutor". A
     * blank value or any other executor name yields false, which makes the calling advice return
     * at once.
     */
    private boolean checkAsync(Async async) {
        if(async == null) {
            return false;
        }
        String asyncValue = async.value();

        if(StringUtils.isBlank(asyncValue) || ! StringUtils.equals(asyncValue, "dynamicExecutor")) {
            return false;
        }
        return true;
    }

    @AfterReturning(value = "aspectHandle() && @annotation(async)", argNames = "async")
    public void afterReturning(JoinPoint point, Async async) {
        if(!checkAsync(async)) {
            return;
        }
        // Takes the first non-null String argument; once before has accepted the call there is
        // only one, so both advices resolve the same code.
        String dataSourceCode = getDataSourceCode(point);
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        Validate.notNull(sessionFactory, "未发现指定dataSourceCode(%s)对应的数据源信息,请检查", dataSourceCode);
        Session currentSession = sessionFactory.getCurrentSession();
        if(currentSession == null || ! currentSession.isOpen()) {
            currentSession = sessionFactory.openSession();
        }
        if(! currentSession.isOpen()) {
            return;
        }
        Transaction transaction = currentSession.getTransaction();
        // Only an ACTIVE transaction is committed; in any other status the session is closed
        // instead.
        if(transaction.getStatus() == TransactionStatus.ACTIVE) {
            transaction.commit();
        } else {
            currentSession.close();
        }
        LOGGER.info("afterReturning()");
    }

    @AfterThrowing(value = "aspectHandle() && @annotation(async)", argNames = "async")
    public void afterThrowing(JoinPoint point, Async async) {
        if(!checkAsync(async)) {
            return;
        }
        String dataSourceCode = getDataSourceCode(point);
        SessionFactory sessionFactory = dynamicDataSourceManager.getCurrentSessionFactory(dataSourceCode);
        Validate.notNull(sessionFactory, "未发现指定dataSourceCode(%s)对应的数据源信息,请检查", dataSourceCode);
        Session currentSession = sessionFactory.getCurrentSession();
        if(currentSession == null || ! currentSession.isOpen()) {
            currentSession = sessionFactory.openSession();
        }
        if(! currentSession.isOpen()) {
            return;
        }
        Transaction transaction = currentSession.getTransaction();
        if(transaction.getStatus() == TransactionStatus.ACTIVE) {
            transaction.rollback();
        } else {
            currentSession.close();
        }
        LOGGER.info("afterThrowing()");
    }

    /**
     * Returns null when no argument is a non-null String, and the callers pass that null straight
     * on to getCurrentSessionFactory.
     */
    private String getDataSourceCode(JoinPoint point) {
        final MethodInvocationProceedingJoinPoint methodJoinPoint = (MethodInvocationProceedingJoinPoint) point;
        final Object[] args = methodJoinPoint.getArgs();
        final List<Object> notNullArgs = Arrays.stream(args).filter(item->item != null).collect(Collectors.toList());
        final List<Class<?>> notNullArgsClasses = notNullArgs.stream().map(Object::getClass).collect(Collectors.toList());
        String dataSourceCode = null;
        for (int index = 0; index < notNullArgsClasses.size(); index ++) {
            Class<?> notNullArgsClass = notNullArgsClasses.get(index);
            if(notNullArgsClass == String.class) {
                dataSourceCode = notNullArgs.get(index).toString();
                break;
            }
        }
        return dataSourceCode;
    }

}
