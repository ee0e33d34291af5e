/*
 * Repository for user extension records: detail lookups fetch the user and both relation
 * collections in one select, and bulk JPQL updates set the delete flag and lock status. Those
 * updates go straight to the database, so entities already loaded keep their old values until they
 * are reloaded.
 */
package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.UserExtendEntity;
import com.torvevio.platform.user.service.local.repository.internal.UserExtendEntityRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 用户信息扩展的数据层
 */
@Repository("UserExtendEntityRepository")
public interface UserExtendEntityRepository extends
        JpaRepository<UserExtendEntity, String>, JpaSpecificationExecutor<UserExtendEntity>,
        UserExtendEntityRepositoryCustom {

    /**
     * Fetching two collections multiplies rows; distinct folds them, and the left join keeps a
     * record that has no user.
     */
    @Query("select distinct ue from UserExtendEntity ue left join fetch ue.user left join fetch ue.userRelation "
            + " left join fetch ue.customRelation where ue.id = :id")
    UserExtendEntity findDetailsById(@Param("id") String id);

    /**
     * The inner join on user is needed because the account filter sits on it; returns null when no
     * account matches and throws if several extensions share one.
     */
    @Query("select distinct ue from UserExtendEntity ue inner join fetch ue.user u left join fetch ue.userRelation "
            + " left join fetch ue.customRelation where u.account = :account")
    UserExtendEntity findDetailsByAccount(@Param("account") String account);

    /** 标记删除 */
    @Modifying
    @Query("update UserExtendEntity ue set ue.isDelete = 1 where ue.id in :ids")
    void updateIsDeleteById(@Param("ids") String[] ids);

    /** 按账号解锁 */
    @Modifying
    @Query("update UserExtendEntity ue set ue.lockStatus = 1 where ue.user.id in (select u.id from UserV1Entity u where u.account in :accounts)")
    void enable(@Param("accounts") String[] accounts);

    /** 按账号锁定 */
    @Modifying
    @Query("update UserExtendEntity ue set ue.lockStatus = 0 where ue.user.id in (select u.id from UserV1Entity u where u.account in :accounts)")
    void disable(@Param("accounts") String[] accounts);
}
