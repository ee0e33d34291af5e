/*
 * Type annotation, kept at runtime, giving an entity a name and a description; neither has a
 * default, so each use supplies both.
 */
package com.torvevio.platform.saturn.engine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Deprecated
public @interface SaturnEntity {
	public String name();

	public String description();
}
