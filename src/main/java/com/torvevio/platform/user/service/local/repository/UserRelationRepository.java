/*
 * Stores user relation entities by string ID and adds one derived lookup of the relations attached
 * to a given user extension.
 */
package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.UserRelationEntity;
import com.torvevio.platform.user.service.local.entity.UserExtendEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * 用户信息扩展关联信息的数据层
 */
@Repository("UserRelationRepository")
public interface UserRelationRepository extends JpaRepository<UserRelationEntity, String> {

    /**
     * Spring Data builds the query from the method name, matching the userExtend property against
     * the given entity.
     */
    Set<UserRelationEntity> findByUserExtend(UserExtendEntity userExtend);
}
