/*
 * Reads the Titan competence definitions from the classpath resource titan-competences.json and
 * hands the stream to the inherited initCompetences. doProcess gates the run on the platform
 * context's Titan flag and the parent's check for "/flowcontrol".
 */
package com.torvevio.platform.titan.starter.service.init;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.service.init.AbstractCompetenceInitProcess;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Titan模块权限初始化过程类
 * @ClassName: TitanCompetenceInitProcess
 */
@Component("TitanCompetenceInitProcess")
public class TitanCompetenceInitProcess extends AbstractCompetenceInitProcess {

    private static final Logger LOGGER = LoggerFactory.getLogger(TitanCompetenceInitProcess.class);

    @Autowired
    private PlatformContext platformContext;

    @Override
    public boolean doProcess() {
        // Short-circuits, so the parent check is skipped entirely when Titan is disabled.
        return platformContext.isEnableTitan() && super.doProcess("/flowcontrol");
    }

    @Override
    public void init() {
        // Try-with-resources closes the stream after initCompetences returns or throws.
        try (InputStream is = TitanCompetenceInitProcess.class
                .getClassLoader().getResourceAsStream("titan-competences.json")) {
            super.initCompetences(is);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // Any IOException, including one raised on close, is logged and then rethrown
            // unchecked, so init fails instead of silently continuing.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

}
