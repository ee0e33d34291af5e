/*
 * Builds codes by taking the next counter value from RedisMutexService and joining it after an
 * optional prefix and a date formatted from the current time.
 */
package com.torvevio.platform.common.service.internal;

import com.torvevio.platform.common.service.CodeGeneratorService;
import com.torvevio.platform.common.service.redis.RedisMutexService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 基于RedisMutexService计数器的编号生成
 */
@Service("CodeGeneratorServiceImpl")
public class CodeGeneratorServiceImpl implements CodeGeneratorService {

    @Autowired
    private RedisMutexService redisMutexService;

    @Override
    public String generate(String key, String prefix, String datePattern, Long min, Integer length) {
        // Validate.notBlank throws NullPointerException for a null key and
        // IllegalArgumentException for an empty or whitespace key, before any counter is touched.
        Validate.notBlank(key, "编号计数器的键不能为空");
        // A null min becomes 0; padding to length is left to getAndIncrement, which already
        // returns the value as a string.
        String index = this.redisMutexService.getAndIncrement(key, min == null ? 0L : min, length);
        // A fresh SimpleDateFormat per call because that class is not thread-safe. Prefix "SO",
        // pattern "yyyyMMdd" and counter "0012" give "SO", then today's eight digits, then "0012".
        String date = StringUtils.isBlank(datePattern) ? "" : new SimpleDateFormat(datePattern).format(new Date());
        return StringUtils.join(StringUtils.defaultString(prefix), date, index);
    }
}
