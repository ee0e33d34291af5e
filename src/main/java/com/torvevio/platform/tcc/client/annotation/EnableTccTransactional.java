package com.torvevio.platform.tcc.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TCC分布式事务注解<br/>
 * 
 *
 */
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableTccTransactional {

	/**
	 * 普通提交方法的回调实现类
	 * 
	 * @return
	 */
	Class<?> commitService() default Void.class;

	/**
	 * 普通事务回滚实现方法的回调实现类
	 * 
	 * @return
	 */
	Class<?> cancelService() default Void.class;
}
