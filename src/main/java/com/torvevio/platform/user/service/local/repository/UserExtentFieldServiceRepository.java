package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.UserExtentFieldEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * @description 扩展字段信息service
 */
@Repository("UserExtentFieldServiceV1Repository")
public interface UserExtentFieldServiceRepository extends JpaRepository<UserExtentFieldEntity, String>, JpaSpecificationExecutor<UserExtentFieldEntity> {
}
