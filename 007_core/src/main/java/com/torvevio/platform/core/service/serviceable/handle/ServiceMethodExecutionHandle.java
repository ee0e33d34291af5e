package com.torvevio.platform.core.service.serviceable.handle;

public class ServiceMethodExecutionHandle {
}
