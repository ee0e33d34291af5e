package com.torvevio.platform.core.common.enums;

public enum DataSourceTypeEnum {
}
