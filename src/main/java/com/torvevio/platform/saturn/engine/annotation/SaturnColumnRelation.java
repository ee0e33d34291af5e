/*
 * Field annotation, kept at runtime, marking a relation to another entity, with its cardinality,
 * an optional mappedBy name and whether this side is master.
 */
package com.torvevio.platform.saturn.engine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Deprecated
public @interface SaturnColumnRelation {
	public static enum RelationType {
		ManyToOne, ManyToMany, OneToMany, OneToOne
	};

	/**
	 * No default, so every use must choose one of the four kinds.
	 */
	public RelationType type();

	public String mappedBy() default "";

	/**
	 * 是否为主控方
	 */
	public boolean master() default false;
}
