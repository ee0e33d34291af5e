/*
 * Seeds user data at startup as an init step: doProcess reports work is needed when no account
 * named admin exists or the mapping service returns nothing. init then creates the admin only if
 * it is still missing, and always runs the mapping initialization.
 */
package com.torvevio.platform.user.service.local.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.user.common.service.UserMappingService;
import com.torvevio.platform.user.service.local.entity.UserEntity;
import com.torvevio.platform.user.service.local.repository.UserRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * @description 初始数据项
 */
@Component("UserInitProcess")
public class UserInitProcess implements InitProcessService {

    @Autowired
    private UserRepository userRepository;

    @Autowired
    @Qualifier("passwordEncoder")
    @Lazy
    private PasswordEncoder passwordEncoder;

    @Autowired
    private UserMappingService userMappingService;

    /**
     * The admin password comes from the user.admin-password property, falling back to the default
     * in the annotation when the property is unset.
     */
    @Value("${user.admin-password:12345678}")
    private String adminPassword;

    @Override
    public boolean doProcess() {
        // Either missing piece is enough to run init, which rechecks the admin account so an
        // existing one is not duplicated.
        return this.userRepository.findByAccount("admin") == null || userMappingService.findOne() == null;
    }

    @Override
    public int sort() {
        return 1;
    }

    @Override
    public boolean stopOnException() {
        return true;
    }

    @Override
    public void init() {
        if (this.userRepository.findByAccount("admin") == null) {
            this.initAdmin();
        }
        userMappingService.init();
    }

    /**
     * Only the encoded password is stored; saveAndFlush writes the row at once rather than waiting
     * for a later flush.
     */
    private void initAdmin() {
        UserEntity admin = new UserEntity();
        admin.setAccount("admin");
        admin.setGender(0);
        admin.setPassword(this.passwordEncoder.encode(this.adminPassword));
        admin.setPhone("12345678");
        admin.setUserName("后台超级管理员");
        admin.setUseStatus(1);
        this.userRepository.saveAndFlush(admin);
    }

}
