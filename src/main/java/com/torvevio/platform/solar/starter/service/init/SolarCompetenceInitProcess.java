/*
 * Loads solar competence definitions from the classpath resource solar-competences.json and passes
 * the stream to the inherited initCompetences; doProcess reports whether the platform context has
 * solar enabled.
 */
package com.torvevio.platform.solar.starter.service.init;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.service.init.AbstractCompetenceInitProcess;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 能力初始化器
 *
 */
@Component("SolarCompetenceInitProcess")
public class SolarCompetenceInitProcess extends AbstractCompetenceInitProcess {
	private static final Logger LOGGER = LoggerFactory.getLogger(SolarCompetenceInitProcess.class);

	@Autowired
	private PlatformContext platformContext;

	/**
	 * 是否执行
	 */
	@Override
	public boolean doProcess() {
		return this.platformContext.isEnableSolar();
	}

	/**
	 * 初始化方法
	 */
	@Override
	public void init() {
		// Try-with-resources closes the stream once initCompetences returns or throws; a missing
		// resource yields null, which is passed on unchanged and not closed.
		try (InputStream is = SolarCompetenceInitProcess.class.getClassLoader()
				.getResourceAsStream("solar-competences.json")) {
			super.initCompetences(is);
		} catch (IOException exception) {
			LOGGER.error(exception.getMessage(), exception);
			// Logs the IOException, then rethrows it unchecked, so a failed load ends init with an
			// exception.
			throw new IllegalArgumentException(exception.getMessage(), exception);
		}
	}
}
