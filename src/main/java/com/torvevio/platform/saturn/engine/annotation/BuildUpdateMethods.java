package com.torvevio.platform.saturn.engine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于配置额外更新方法的注解
 * 
 * 注解到entity类上面 <br/>
 * 表明类似于如下格式的更新接口需要额外构建 <code>
 * public interface EntityNameRepository extends JpaRepository<EntityName, String> {<br/>
 *     void changeUserCode(String username, String usercode);
 * }
 * <br/>
 * </code>
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Deprecated
public @interface BuildUpdateMethods {

	/**
	 * 设置需要构建的更新方法集合
	 */
	public SaturnUpdateMethod[] methods();
}
