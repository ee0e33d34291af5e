package com.torvevio.platform.core.repository.dynamic;

public interface DynamicDataSourceManager {
}
