package com.torvevio.platform.solar.starter.service.register;

import com.torvevio.platform.solar.starter.entity.RegisterEntity;

/**
 * <p>Title: RegisterManager.java </p>
 * <p>注册中心管理类</p>
 */
public interface RegisterManager {
    /**
     * 初始化，可以在集成SolarStarter的时候调用
     *
     */
    public void init();

    /**
     * 新建注册中心
     *
     * @param register 注册中心
     */
    public void buildRegister(RegisterEntity register);
    /**
     * 重构注册中心
     *
     * @param register 注册中心
     */
    public void rebuildRegister(RegisterEntity register);

    /**
     *  删除注册中心
     * @param register 注册中心
     */
    public void destory(RegisterEntity register);
}
