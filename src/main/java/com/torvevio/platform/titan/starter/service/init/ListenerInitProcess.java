/*
 * Seeds the process listener table from a JSON array bundled on the classpath, and only when the
 * table is empty. doProcess gates the run by counting existing listener rows. init reads the
 * resource, parses it into listener entities, stamps each with the application name and the
 * current time, and stores them with one saveAll call. A missing resource, a blank file or an
 * empty array ends init with nothing saved.
 */
package com.torvevio.platform.titan.starter.service.init;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.titan.starter.entity.ProcessListenerEntity;
import com.torvevio.platform.titan.starter.repository.ProcessListenerRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * <p>监听数据初始化</p>
 *
 */
@Component("ListenerInitProcess")
public class ListenerInitProcess implements InitProcessService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ListenerInitProcess.class);

    @Autowired
    private ProcessListenerRepository processListenerRepository;
    @Autowired
    private PlatformContext platformContext;

    @Override
    public boolean doProcess() {
        // True only while no listener row exists, so seeding happens at most once per database and
        // later startups skip init once any listener is stored.
        return processListenerRepository.count() == 0;
    }

    @Override
    public void init() {
        try (
                final InputStream input = ListenerInitProcess.class.getClassLoader().getResourceAsStream("listener-init.json");
        ) {
            // getResourceAsStream gives null when listener-init.json is not on the classpath; that
            // case is handled as nothing to seed, not as an error.
            if (input == null) {
                return;
            }
            final StringBuilder jsonContent = new StringBuilder();
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                // Lines are appended without their line breaks, which JSON parsing treats as
                // insignificant whitespace between tokens.
                String jsonString = reader.readLine();
                while (jsonString != null) {
                    jsonContent.append(jsonString);
                    jsonString = reader.readLine();
                }
            }
            final String content = jsonContent.toString();
            if (StringUtils.isBlank(content)) {
                return;
            }
            // fastjson maps each array element onto a ProcessListenerEntity; text that is not a
            // valid JSON array fails here with fastjson's own runtime exception, which the
            // IOException handler below does not catch.
            final List<ProcessListenerEntity> listenerEntities = JSON.parseArray(content, ProcessListenerEntity.class);
            if (CollectionUtils.isEmpty(listenerEntities)) {
                return;
            }
            // All seeded rows share one create and modify timestamp, and belong to this project as
            // created listeners do.
            final Date now = new Date();
            for (ProcessListenerEntity listenerEntity : listenerEntities) {
                listenerEntity.setProjectName(this.platformContext.getAppName());
                listenerEntity.setCreateTime(now);
                listenerEntity.setModifyTime(now);
            }
            processListenerRepository.saveAll(listenerEntities);
        } catch (IOException e) {
            // Read failures are logged and rethrown unchecked, so the failure reaches the caller
            // of init instead of being swallowed.
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

}
