package com.torvevio.platform.user.common.service.user;

import com.torvevio.platform.user.common.vo.UserVo;

/**
 * 用户提醒/事件接口
 */
public interface UserEventListener {

    /**
     * 用户创建事件
     * 
     * @param userVo
     */
    public void onUserCreated(UserVo userVo);

    /**
     * 用户升级/扩展事件
     * 
     * @param userVo
     */
    public void onUserUpgraded(final UserVo userVo);
}
