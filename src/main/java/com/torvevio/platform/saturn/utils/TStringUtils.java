/*
 * Static string helpers for generated code. They change the case of a first letter, strip the
 * package from a class name and drop the last dotted segment. Each one handles null and empty
 * input without throwing.
 */
package com.torvevio.platform.saturn.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Saturn引擎生成代码时使用的字符串工具
 */
public final class TStringUtils {

  private TStringUtils() {
  }

  /**
   * 首字母大写，例如“userName”返回“UserName”；null或者空字符串原样返回
   */
  public static String letterUppercase(String value) {
    if (StringUtils.isEmpty(value)) {
      return value;
    }
    // Only the first char changes; the rest of the string is kept as it is.
    return Character.toUpperCase(value.charAt(0)) + value.substring(1);
  }

  /**
   * 首字母小写，例如“UserService”返回“userService”；null或者空字符串原样返回
   */
  public static String letterLowercase(String value) {
    if (StringUtils.isEmpty(value)) {
      return value;
    }
    return Character.toLowerCase(value.charAt(0)) + value.substring(1);
  }

  /**
   * 取得类的简单名称，例如“com.a.UserEntity”返回“UserEntity”；没有包路径的名称（例如int）原样返回。
   *
   * @param className 类的完整名称
   * @param nestedWithOuter 对于内部类（例如“com.a.Outer$Inner”），为true时返回“Outer.Inner”，为false时只返回“Inner”
   */
  public static String getSimpleClassName(String className, boolean nestedWithOuter) {
    if (StringUtils.isEmpty(className)) {
      return className;
    }
    // substringAfterLast gives an empty string both when there is no dot and when the name ends
    // with a dot, so "com.a." falls back to the whole input.
    String simpleClassName = StringUtils.substringAfterLast(className, ".");
    if (simpleClassName.isEmpty()) {
      simpleClassName = className;
    }
    if (simpleClassName.indexOf('$') != -1) {
      // With false, only the part after the last $ is kept, so A$B$C becomes C, while true gives
      // A.B.C.
      simpleClassName = nestedWithOuter ? simpleClassName.replace('$', '.') : StringUtils.substringAfterLast(simpleClassName, "$");
    }
    return simpleClassName;
  }

  /**
   * 取得上一级包路径，例如“com.a.b.UserEntity”返回“com.a.b”，“com.a.b”返回“com.a”；没有“.”时返回空字符串
   */
  public static String getPreviousPackage(String name) {
    if (StringUtils.isEmpty(name)) {
      return "";
    }
    int lastDot = name.lastIndexOf('.');
    // Can be applied repeatedly to climb the hierarchy: com.a.b.User gives com.a.b, then com.a,
    // then com, then "".
    return lastDot == -1 ? "" : name.substring(0, lastDot);
  }
}
