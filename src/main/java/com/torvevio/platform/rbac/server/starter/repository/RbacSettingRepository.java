package com.torvevio.platform.rbac.server.starter.repository;

import com.torvevio.platform.rbac.server.starter.entity.RbacSettingEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * rbac映射关系的仓储操作
 *
 */
@Repository("RbacSettingRepository")
public interface RbacSettingRepository extends JpaRepository<RbacSettingEntity, String> {

}
