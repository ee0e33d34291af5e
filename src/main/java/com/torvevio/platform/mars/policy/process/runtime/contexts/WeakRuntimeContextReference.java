/*
 * Declares an empty class with no fields or methods.
 */
package com.torvevio.platform.mars.policy.process.runtime.contexts;

public class WeakRuntimeContextReference {
}
