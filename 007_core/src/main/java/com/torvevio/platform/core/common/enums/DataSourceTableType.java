package com.torvevio.platform.core.common.enums;

public enum DataSourceTableType {
}
