/*
 * Field annotation, kept at runtime, choosing an input control type for a field, with optional
 * default key and value strings.
 */
package com.torvevio.platform.saturn.engine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Deprecated
public @interface SaturnDefaultController {
	public static enum Type {
		SELECT, RADIO, CHECKBOX, TEXTAREA, RICHTEXT, FILEUPLOAD, IMAGEUPLOAD;
	}

	public String defaultKeys() default "";

	public String defaultValues() default "";

	/**
	 * Required, because only the key and value strings default to empty.
	 */
	Type defaultType();
}
