/*
 * Startup step that hands registry setup to RegisterManager.init inside a transaction; doProcess
 * returns true unconditionally.
 */
package com.torvevio.platform.solar.starter.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.solar.starter.service.register.RegisterManager;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 初始化注册中心
 *
 */
@Component("RegisterInitProcess")
public class RegisterInitProcess implements InitProcessService {

    @Autowired
    private RegisterManager registerManager;

    @Override
    public boolean doProcess() {
        return true;
    }


    @Override
    public int sort() {
        // Compared with -1 for the Solar platform-context step.
        return 6;
    }

    @Override
    @Transactional
    public void init() {
        // This runs inside the transaction from the @Transactional annotation, so a runtime
        // failure here rolls back the database writes made during registry setup.
        registerManager.init();
    }
}
