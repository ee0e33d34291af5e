package com.torvevio.platform.kuiper.starter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read these values from methods. Name, desc and scope have no
 * defaults, so every use must set them; the string members default to empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
@Documented
public @interface KuiperServiceMethod {

	public static enum ScopeType {
		READ, WRITE;
	}

	/**
	 * 当前方法服务名
	 * 
	 * @return 名称
	 */
	String name();

	/**
	 * 方法功能描述
	 * 
	 * @return 描述内容
	 */
	String desc();

	/**
	 * 返回结果的过滤字段
	 * 
	 * @return 字段列表
	 */
	String returnPropertiesFilter() default "";

	/**
	 * 当前服务方法所属的作用域
	 * 
	 * @return 作用域名称
	 */
	ScopeType scope();
	
	/**
	 * 当前为修改服务时，此项指修改成功后通过此查询方法来返回修改后结果，修改数据成功后将返回该查询结果
	 * 
	 * @return 查询方法名
	 */
	String recordQuery() default "";
	
	/**
	 * 恢复服务名，有些业务概念中，经常会有删除服务和恢复服务一对一对应，当前服务属于删除某个业务单元，而该属性则指向该业务单元的恢复服务
	 * 
	 * @return 恢复服务名
	 */
	String recoveryService() default "";
}
