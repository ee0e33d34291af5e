/*
 * Spring bean named PlatformContext that carries mutable platform settings. Three feature switches
 * for Kuiper, Titan and Solar start false and change only through their setters. The application
 * name is injected from nebula.appName.
 */
package com.torvevio.platform.common.constant;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 平台默认上下文
 */
@Component("PlatformContext")
public class PlatformContext {

	/**
	 * 是否开启Kuiper相关功能
	 */
	private boolean enableKuiper = false;

	/**
	 * 是否开启Titan相关功能
	 */
	private boolean enableTitan = false;

	/**
	 * 是否开启Solar相关功能
	 */
	private boolean enableSolar = false;
	
	/**
	 * 当前应用名称
	 */
	@Value("${nebula.appName:}")
	private String appName;

	public boolean isEnableKuiper() {
		return enableKuiper;
	}

	public void setEnableKuiper(boolean enableKuiper) {
		this.enableKuiper = enableKuiper;
	}

	public boolean isEnableTitan() {
		return enableTitan;
	}

	public void setEnableTitan(boolean enableTitan) {
		this.enableTitan = enableTitan;
	}

	public boolean isEnableSolar() {
		return enableSolar;
	}

	public void setEnableSolar(boolean enableSolar) {
		this.enableSolar = enableSolar;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * Replaces the injected name for every caller, since the bean is a shared singleton.
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

}
