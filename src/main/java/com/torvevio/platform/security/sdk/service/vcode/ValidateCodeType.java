package com.torvevio.platform.security.sdk.service.vcode;

/**
 * 验证码生成的类型
 * 
 *
 */
public enum ValidateCodeType {
  /**
   * 数值型，仅仅包含ASCII字符表中的数字
   */
  NUMERICAL,
  /**
   * 字母型，其中包含大小写字母和一部分特殊符号
   */
  CHAR,
  /**
   * 仍然是字母型，但是要减除所有容易误读的字符
   */
  IGNORE_CHAR
}
