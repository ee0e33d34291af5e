/*
 * Field annotation, kept at runtime, that records column metadata: a required description plus
 * primary-key, length, nullability, uniqueness, insert and update settings.
 */
package com.torvevio.platform.saturn.engine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defaults describe a plain column: not a key, length 255, nullable, not unique, insertable and
 * updatable.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Deprecated
public @interface SaturnColumn {

	/**
	 * 字段说明
	 */
	public String description();

	/**
	 * 是否是主键
	 */
	public boolean pkColumn() default false;

	/**
	 * 字段长度
	 */
	public int length() default 255;

	/**
	 * 是否允许为空
	 */
	public boolean nullable() default true;

	/**
	 * 字段内容唯一
	 */
	public boolean unique() default false;

	/**
	 * 是否允许插入
	 */
	public boolean insertable() default true;

	/**
	 * 是否允许更新
	 */
	public boolean updatable() default true;
}
