/*
 * Plain Spring Data repository giving CRUD access to user mapping settings by String id.
 */
package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.UserMappingSettingEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserMappingSettingRepository extends JpaRepository<UserMappingSettingEntity, String> {

}
