/*
 * Declares a lookup that maps a third-party system's account identifier to a platform user view
 * object.
 */
package com.torvevio.platform.rbac.cas.starter.service.security;

import com.torvevio.platform.user.common.vo.UserVo;

public interface CasUserService {

    /**
     * 根据第三方系统的用户账号查询用户
     *
     * @param thirdId
     * @return UserVo
     */
    UserVo findByThird(String thirdId);

}
