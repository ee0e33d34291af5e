package com.torvevio.platform.core.interceptor;

public interface DataViewAuthInterceptor {
}
