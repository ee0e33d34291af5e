/*
 * Gives data access to user groups. CRUD and specification queries are inherited, and paged search
 * comes from UserGroupRepositoryCustom. Native SQL reads and writes the engine_group_user_mapping
 * join table directly by group and user ID. HQL lookups find groups by code, name, IDs or member
 * user.
 */
package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.UserGroupEntity;
import com.torvevio.platform.user.service.local.repository.internal.UserGroupRepositoryCustom;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 用户组的数据层
 */
@Repository("UserGroupV1Repository")
public interface UserGroupRepository extends
        JpaRepository<UserGroupEntity, String>, JpaSpecificationExecutor<UserGroupEntity>,
        UserGroupRepositoryCustom {

    @Modifying
    @Query(value = "insert into engine_group_user_mapping (group_id , user_id) values (:groupId , :userId)", nativeQuery = true)
    void bindUser(@Param("groupId") String groupId, @Param("userId") String userId);

    /**
     * Only the row that matches both IDs is deleted, and an unmapped pair changes nothing.
     */
    @Modifying
    @Query(value = "delete from engine_group_user_mapping where group_id = :groupId and user_id = :userId", nativeQuery = true)
    void unBindUser(@Param("groupId") String groupId, @Param("userId") String userId);

    /**
     * A result of 0 means the user is not in the group, so a caller can check this before calling
     * bindUser.
     */
    @Query(value = "select count(*) from engine_group_user_mapping where group_id = :groupId and user_id = :userId", nativeQuery = true)
    long countUserGroup(@Param("groupId") String groupId, @Param("userId") String userId);

    @Query(value = "select count(*) from engine_group_user_mapping where user_id = :userId", nativeQuery = true)
    long countGroupByUserId(@Param("userId") String userId);

    @Query(value = "select count(*) from engine_group_user_mapping where group_id = :groupId", nativeQuery = true)
    long countUserByGroupId(@Param("groupId") String groupId);

    /** 分组已绑定的用户id */
    @Query(value = "select user_id from engine_group_user_mapping where group_id = :groupId", nativeQuery = true)
    Set<String> findByGroupId(@Param("groupId") String groupId);

    /**
     * The return type is a single entity, so a code shared by several groups makes Spring Data
     * fail instead of picking one.
     */
    @Query("from UserGroupV1Entity g where g.groupCode = :groupCode")
    UserGroupEntity findByGroupCode(@Param("groupCode") String groupCode);

    @Query("from UserGroupV1Entity g where g.groupCode in :groupCodes")
    List<UserGroupEntity> findByGroupCodes(@Param("groupCodes") List<String> groupCodes);

    @Query("from UserGroupV1Entity g where g.groupName = :groupName")
    UserGroupEntity findByGroupName(@Param("groupName") String groupName);

    @Query("from UserGroupV1Entity g where g.id in :ids")
    Set<UserGroupEntity> findByIds(@Param("ids") List<String> ids);

    /**
     * The inner join keeps only groups that contain the user, so a user with no groups gives an
     * empty set.
     */
    @Query("select g from UserGroupV1Entity g inner join g.users u where u.id = :userId order by g.createTime desc")
    Set<UserGroupEntity> findByUserId(@Param("userId") String userId);

    /**
     * The fetch join loads the group's users in the same query. distinct folds the
     * one-row-per-user result back into one group, and the left join still returns a group that
     * has no users.
     */
    @Query("select distinct g from UserGroupV1Entity g left join fetch g.users where g.id = :id")
    UserGroupEntity findDetailsById(@Param("id") String id);
}
