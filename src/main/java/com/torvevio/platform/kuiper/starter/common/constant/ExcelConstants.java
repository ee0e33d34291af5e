/*
 * Builds a read-only lookup from upper-case column letters to their 1-based positions.
 */
package com.torvevio.platform.kuiper.starter.common.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Excel相关常量
 */
public class ExcelConstants {

    /**
     * Excel列字母（A-Z）与列序号（1-26）的对应关系
     */
    public static final Map<Character, Integer> columnMap;

    static {
        Map<Character, Integer> map = new HashMap<>();
        for (char c = 'A'; c <= 'Z'; c++) {
            // 'A' gives 1 and 'Z' gives 26; lower-case letters are not keys.
            map.put(c, c - 'A' + 1);
        }
        columnMap = Collections.unmodifiableMap(map);
    }

    private ExcelConstants() {
    }
}
