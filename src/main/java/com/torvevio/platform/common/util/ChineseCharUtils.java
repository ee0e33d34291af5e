/*
 * Detects Chinese text by searching for any one character in the basic CJK ideograph range U+4E00
 * to U+9FA5; e.g. "abc中" matches, while full-width punctuation alone does not.
 */
package com.torvevio.platform.common.util;

import java.util.regex.Pattern;

/**
 * 中文字符工具
 */
public class ChineseCharUtils {

    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");

    private ChineseCharUtils() {
        throw new IllegalStateException("静态工具类不支持实例化");
    }

    /**
     * 判断字符串中是否包含中文字符
     *
     * @param str 字符串
     * @return 包含中文时为true，null或不含中文时为false
     */
    public static boolean hasChinese(String str) {
        if (str == null) {
            return false;
        }
        return CHINESE_PATTERN.matcher(str).find();
    }
}
