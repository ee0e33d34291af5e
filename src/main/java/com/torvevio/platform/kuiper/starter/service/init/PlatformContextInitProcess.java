/*
 * Sets the enableKuiper flag on the shared PlatformContext during init, and doProcess always
 * returns true.
 */
package com.torvevio.platform.kuiper.starter.service.init;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.init.InitProcessService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "kuiper_platformContextInitProcess")
public class PlatformContextInitProcess implements InitProcessService {
	@Autowired
	private PlatformContext platformContext;
	/**
	 * This is the only process among these init classes that overrides sort(), and it returns -1.
	 */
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
		platformContext.setEnableKuiper(true);
	}
}
