/*
 * Startup step whose init call marks the shared platform context as having the solar module
 * enabled.
 */
package com.torvevio.platform.solar.starter.service.init;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.init.InitProcessService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("solar_platformContextInitProcess")
public class PlatformContextInitProcess implements InitProcessService {
	
	@Autowired
	private PlatformContext platformContext;

	@Override
	public int sort() {
		return -1;
	}

	@Override
	public boolean doProcess() {
		return true;
	}

	@Override
	public void init() {
		// Writes to the shared PlatformContext bean, so other components reading it see solar
		// enabled.
		this.platformContext.setEnableSolar(true);
	}

}
