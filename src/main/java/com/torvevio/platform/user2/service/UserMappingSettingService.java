/*
 * Declares operations on one user-mapping setting entity: initialise it, update it and fetch the
 * stored one.
 */
package com.torvevio.platform.user2.service;

import com.torvevio.platform.user2.entity.UserMappingSettingEntity;

public interface UserMappingSettingService {
    public UserMappingSettingEntity init();

    public UserMappingSettingEntity update(UserMappingSettingEntity setting);

    public UserMappingSettingEntity findOne();
}
