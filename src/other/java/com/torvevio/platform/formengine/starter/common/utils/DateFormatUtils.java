/*
 * Converts between Date values and text using caller-given patterns. getDateTimeString and
 * getDateTime return null for null input and otherwise hand off to transToString or transToDate.
 * Those treat a Number as epoch milliseconds and use a Date directly, and send any other value
 * through autoTrans. autoTrans accepts only CharSequence input and calls parseDate, which wraps
 * Commons Lang DateUtils and turns parse failures into IllegalArgumentException.
 */
package com.torvevio.platform.formengine.starter.common.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 自定义日期格式化工具类，基于 Apache Common Lang3的DateUtils 进行封装的
 *
 */
public class DateFormatUtils {

    /**
     * 基准定义的格式化字符串
     */
    public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
    public static final String DEFAULT_TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final String DATE_PATTERN = "yyyyMMdd";
    public static final String DATE_PATTERN_SLASH = "yyyy/MM/dd";
    public static final String DATE_PATTERN_CHINA = "yyyy年MM月dd日";
    public static final String DATE_PATTERN_YEAR = "yyyy";
    public static final String DATE_PATTERN_YEAR_MONTH_HORIZONTAL = "yyyy-MM";
    public static final String DATE_PATTERN_YEAR_MONTH_SLASH = "yyyy/MM";
    public static final String DATE_PATTERN_YEAR_MONTH = "yyyyMM";

    public static final String TIMESTAMP_PATTERN_HOR_MIN = "yyyy-MM-dd HH:mm";
    public static final String TIMESTAMP_PATTERN = "yyyyMMdd HHmmss";
    public static final String TIMESTAMP_PATTERN_CHINA = "yyyy年MM月dd日 HH时mm分ss秒";
    public static final String TIMESTAMP_PATTERN_HOR_MIN_CHINA = "yyyy年MM月dd日 HH时mm分";
    public static final String TIMESTAMP_PATTERN_TIME_CHINA = "HH时mm分ss秒";
    public static final String TIMESTAMP_PATTERN_TIME = "HH:mm:ss";

    /**
     * Matches the text produced by Date.toString: day and month names, day, time, zone
     * abbreviation, then year.
     */
    public static final String ZONE_DEFAULT_PATTERN = "EEE MMM dd HH:mm:ss z yyyy";

    /**
     * Private constructor: every member is static, so no instance is needed.
     */
    private DateFormatUtils() {
    }

    /**
     * 获取指定时间日期格式化后的值
     *
     * @param data : 传入的日期
     * @param pattern : 格式化模式字符串
     * @return : 格式化后的日期时间
     */
    public static String getDateTimeString(Object data, String pattern) {
        // Null input gives null without checking the pattern, even when the pattern is blank.
        if (data == null) {
            return null;
        }
        return transToString(data, pattern);
    }

    /**
     * 获取指定时间解析成日期后的值
     *
     * @param data : 传入的日期时间字符串
     * @param pattern : 格式化模式字符串
     * @return : 解析后的日期
     */
    public static Date getDateTime(Object data, String pattern) {
        if (data == null) {
            return null;
        }
        return transToDate(data, pattern);
    }

    /**
     * 自动完成日期字符串转换
     *
     * @param data : 输入的带转换日期
     * @param pattern : 转换格式
     * @param df : 日期格式化器
     * @param resultType : 结果类型， 1-返回字符串 2-返回日期， 其他-返回空
     * @return : 转换后的结果
     */
    private static Object autoTrans(Object data, String pattern, DateFormat df, int resultType) {
        // Only text input reaches parsing; any other type, such as a List, is rejected here with
        // an IllegalArgumentException naming its class.
        if (!CharSequence.class.isAssignableFrom(data.getClass())) {
            throw new IllegalArgumentException("转换日期类型时，发现不合法的类型信息，" + data.getClass());
        }
        // resultType 1 serves transToString, which has already checked the pattern and built df.
        // resultType 2 serves transToDate, which passes df as null and has not checked the
        // pattern, hence the check in that branch.
        if (resultType == 1) {
            Date date = parseDate(data.toString(), pattern);
            return df.format(date);
        } else if (resultType == 2) {
            Validate.notBlank(pattern, "传入的时间日期转换格式不能为空，请检查!!");
            return parseDate(data.toString(), pattern);
        } else {
            return null;
        }
    }

    /**
     * 数据转换为日期字符串
     *
     * @param data : 原始数据，可以是Number、日期或字符串
     * @param pattern : 转换格式
     * @return : 转换后的结果
     */
    private static final String transToString(Object data, String pattern) {
        Validate.notBlank(pattern, "传入的时间日期转换格式不能为空，请检查!!");
        // A new SimpleDateFormat is built per call, so no formatter instance is shared between
        // threads; it formats in the JVM default time zone.
        DateFormat df = new SimpleDateFormat(pattern);
        if (data instanceof Number) {
            // Numbers are read as milliseconds since the epoch; a Double 1500.9 becomes longValue
            // 1500, so any fraction is dropped.
            Long dateLong = ((Number) data).longValue();
            Date date = new Date(dateLong);
            try {
                return df.format(date);
            } catch (Exception e) {
                throw new IllegalArgumentException("根据" + data.toString() + "值，" + pattern + "转换格式，不能转换为日期类型字符串");
            }
        } else if (data instanceof Date) {
            Date date = (Date) data;
            try {
                return df.format(date);
            } catch (Exception e) {
                throw new IllegalArgumentException("根据" + data.toString() + "值，" + pattern + "转换格式，不能转换为日期类型字符串");
            }
        } else {
            // Text is first parsed with the same pattern and then formatted again, so it comes
            // back rewritten in the pattern's form, and text that does not match the pattern
            // throws IllegalArgumentException.
            return (String) autoTrans(data, pattern, df, 1);
        }
    }

    /**
     * 转换数据为日期
     *
     * @param data : 原始数据，可以是Number、日期或字符串
     * @param pattern : 转换格式
     * @return : 转换后的结果
     */
    public static final Date transToDate(Object data, String pattern) {
        // The pattern is used only for text input; Number and Date values convert without it, so a
        // blank pattern is accepted for them.
        if (data instanceof Number) {
            Long dateLong = ((Number) data).longValue();
            return new Date(dateLong);
        } else if (data instanceof Date) {
            return (Date) data;
        } else {
            return (Date) autoTrans(data, pattern, null, 2);
        }
    }

    /**
     * 解析日期
     *
     * @param data : 输入的待转换日期
     * @param pattern : 转换格式
     * @return : 转换后的结果
     */
    private static Date parseDate(String data, String pattern) {
        try {
            return DateUtils.parseDate(data, pattern);
        } catch (ParseException e) {
            // Converts the checked ParseException into an unchecked exception carrying the value
            // and the pattern, so callers need no throws clause.
            throw new IllegalArgumentException("根据" + data.toString() + "值，" + pattern + "转换格式，不能转换为日期类型");
        }
    }

}
