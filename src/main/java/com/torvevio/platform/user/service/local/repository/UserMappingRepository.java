package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.UserMappingEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * @description 映射信息操作仓库接口
 */
@Repository("UserMappingRepository")
public interface UserMappingRepository extends JpaRepository<UserMappingEntity, String> {
}
