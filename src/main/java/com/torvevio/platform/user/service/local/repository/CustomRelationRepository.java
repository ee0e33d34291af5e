/*
 * Spring Data repository for custom relation records attached to a user extension.
 */
package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.CustomRelationEntity;
import com.torvevio.platform.user.service.local.entity.UserExtendEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * 用户信息扩展关联信息的数据层
 */
@Repository("CustomRelationRepository")
public interface CustomRelationRepository extends JpaRepository<CustomRelationEntity, String> {

    /**
     * Derived query on the userExtend association; returns an empty set when none exist.
     */
    Set<CustomRelationEntity> findByUserExtend(UserExtendEntity userExtend);
}
