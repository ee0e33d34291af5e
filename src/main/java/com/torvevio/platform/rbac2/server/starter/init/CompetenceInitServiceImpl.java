/*
 * Declares a class with no fields, methods or behavior of its own.
 */
package com.torvevio.platform.rbac2.server.starter.init;

public class CompetenceInitServiceImpl {
}
