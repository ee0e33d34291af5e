/*
 * Switches on the Titan flag in the shared PlatformContext during initialization. doProcess always
 * returns true, so init is never skipped, and sort reports -1 as its ordering value.
 */
package com.torvevio.platform.titan.starter.service.init;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.init.InitProcessService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("titan_platformContextInitProcess")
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
        platformContext.setEnableTitan(true);
    }

}
