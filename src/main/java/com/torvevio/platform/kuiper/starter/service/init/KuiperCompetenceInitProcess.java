/*
 * Loads competence definitions from the classpath resource kuiper-competences.json and hands the
 * stream to the inherited initCompetences. doProcess reports the platform context's Kuiper flag,
 * and init opens the resource in try-with-resources so the stream is closed once loading ends.
 */
package com.torvevio.platform.kuiper.starter.service.init;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.service.init.AbstractCompetenceInitProcess;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Kuiper 工程初始化权限资源实现类
 */
@Component("KuiperCompetenceInitProcess")
public class KuiperCompetenceInitProcess extends AbstractCompetenceInitProcess {
	private static final Logger LOGGER = LoggerFactory.getLogger(KuiperCompetenceInitProcess.class);
	@Autowired
	private PlatformContext platformContext;

	@Override
	public boolean doProcess() {
		return platformContext.isEnableKuiper();
	}

	@Override
	public void init() {
		try (InputStream inputStream = KuiperCompetenceInitProcess.class.getClassLoader()
				.getResourceAsStream("kuiper-competences.json");) {
			super.initCompetences(inputStream);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

}
