/*
 * Reads the classpath resource unbusiness-table.json once, when the class is initialized, into a
 * set of table names, and answers whether a given table name is in that set.
 */
package com.torvevio.platform.core.common.constant;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnBusinessTableConst {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnBusinessTableConst.class);

    private static Set<String> UN_BUSINESS_TABLE;

    static {
        try (InputStream inputStream = UnBusinessTableConst.class.getClassLoader().getResourceAsStream("unbusiness-table.json");
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));){
            StringBuilder sb = new StringBuilder();
            String line= bufferedReader.readLine();
            // Lines are joined without separators, and reading stops at the first blank line, so
            // any text after one is not parsed.
            while (StringUtils.isNotBlank(line)) {
                sb.append(line);
                line= bufferedReader.readLine();
            }
            UN_BUSINESS_TABLE = JSON.parseObject(sb.toString(), HashSet.class);
        } catch (Exception e) {
            // A read or parse failure is only logged and leaves the set unassigned.
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * 是否为 业务表之外的表
     * @param tableName
     * @return
     */
    public static boolean isUnBusinessTable(String tableName) {
        // Matching against the parsed entries is exact and case-sensitive.
        return UN_BUSINESS_TABLE.contains(tableName);
    }
}
