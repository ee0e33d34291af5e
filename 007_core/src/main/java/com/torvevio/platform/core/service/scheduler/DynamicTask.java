package com.torvevio.platform.core.service.scheduler;

public class DynamicTask {
}
