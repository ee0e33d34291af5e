package com.torvevio.platform.core.common.constant;

public class UnBusinessTableConst {
}
