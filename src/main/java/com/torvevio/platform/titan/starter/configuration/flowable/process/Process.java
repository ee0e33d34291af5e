/*
 * Marker annotation with no members; lacking @Retention, reflection cannot see it at runtime.
 */
package com.torvevio.platform.titan.starter.configuration.flowable.process;

public @interface Process {

}
