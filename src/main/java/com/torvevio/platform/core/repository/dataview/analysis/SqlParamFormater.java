/*
 * Converts an incoming query parameter value to the Java type named by a view field's declared
 * class name, which is resolved through ClassTypeNameEnum.valueOfClassName. format picks a
 * conversion by that type and hands date and timestamp values to formatDate. formatDate accepts a
 * Date, epoch milliseconds given as a number or a digit string, or text in one of a fixed list of
 * patterns. Null values, unrecognised type names and unparseable dates come back unchanged.
 */
package com.torvevio.platform.core.repository.dataview.analysis;

import com.torvevio.platform.common.enums.ClassTypeNameEnum;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 将外部传入的查询参数值转换为数据视图字段声明的java类型（字段类型为类名，如java.lang.Integer）
 */
public class SqlParamFormater {

  /**
   * 支持的日期格式
   */
  private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

  private SqlParamFormater() {
    // Throws even when reached through reflection, so no instance is ever created.
    throw new IllegalStateException("静态类不能实例化");
  }

  /**
   * 按参数类型格式化参数值；未知类型或空值原样返回
   *
   * @param paramType 参数类型（类名）
   * @param value 参数值
   * @return 格式化后的值
   */
  public static Object format(String paramType, Object value) {
    ClassTypeNameEnum classType = ClassTypeNameEnum.valueOfClassName(paramType);
    // An unrecognised class name passes the value through untouched; format("com.x.Foo", "1")
    // returns the String "1".
    if (value == null || classType == null) {
      return value;
    }
    String text = value.toString();
    switch (classType) {
      case STRING:
      case CHAR:
      case CHAR_PACK:
        return text;
      case INT:
      case INTEGER:
      case SHORT:
      case SHORT_PACK:
      case BYTE:
      case BYTE_PACK:
        // Short and byte types also come back as Integer. Numbers are narrowed with intValue, so
        // 3.9 becomes 3. Text is trimmed first, so " 12 " gives 12, while non-numeric text throws
        // NumberFormatException.
        return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text.trim());
      case LONG:
      case LONG_PACK:
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text.trim());
      case DOUBLE:
      case DOUBLE_PACK:
      case FLOAT:
      case FLOAT_PACK:
        // Float types are widened to Double as well.
        return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text.trim());
      case BIG_DECIMAL:
        // Always parses the text form, so a Double 0.1 becomes BigDecimal "0.1" through
        // Double.toString.
        return new BigDecimal(text.trim());
      case BOOLEAN:
      case BOOLEAN_PACK:
        // Boolean.valueOf yields true only for "true" in any letter case; any other text gives
        // false.
        return value instanceof Boolean ? value : Boolean.valueOf(text.trim());
      case DATE:
      case TIMESTAMP:
        Object date = formatDate(value);
        // formatDate returns the original value when it cannot parse it, so the conversion to
        // Timestamp runs only when a Date actually came back.
        if (date instanceof Date && classType == ClassTypeNameEnum.TIMESTAMP) {
          return new java.sql.Timestamp(((Date) date).getTime());
        }
        return date;
      default:
        return value;
    }
  }

  /**
   * 将日期值（Date、毫秒数或日期字符串）转换为Date；无法识别时返回原值
   *
   * @param value 日期值
   * @return 转换后的日期
   */
  public static Object formatDate(Object value) {
    if (value == null || value instanceof Date) {
      return value;
    }
    if (value instanceof Number) {
      return new Date(((Number) value).longValue());
    }
    String text = value.toString().trim();
    // Blank text gives null rather than the original value.
    if (StringUtils.isBlank(text)) {
      return null;
    }
    // isNumeric accepts digits only, so "-5" or "1.5" skip this branch and go on to pattern
    // parsing.
    if (StringUtils.isNumeric(text)) {
      return new Date(Long.parseLong(text));
    }
    try {
      // The patterns are tried in array order, and the first one that parses wins.
      return DateUtils.parseDate(text, DATE_PATTERNS);
    } catch (ParseException e) {
      return value;
    }
  }
}
