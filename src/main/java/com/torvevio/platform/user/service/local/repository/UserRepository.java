package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.UserEntity;
import com.torvevio.platform.user.service.local.repository.internal.UserRepositoryCustom;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * @description 用户仓库接口
 */
@Repository("UserV1Repository")
public interface UserRepository extends JpaRepository<UserEntity, String>, JpaSpecificationExecutor<UserEntity>, UserRepositoryCustom {
    /**
     * 更新最后一次登录时间
     *
     * @param account       账号
     * @param lastloginTime 最后一次登录时间
     */
    @Modifying
    @Query(value = "update engine_user set lastlogin_time = :lastloginTime where user_account = :account ", nativeQuery = true)
    void updateLastloginTime(@Param("account") String account, @Param("lastloginTime") Date lastloginTime);

    /**
     * 根据用户账号查询用户信息
     *
     * @param account 用户账号
     * @return 用户信息实体对象
     */
    @Query("from UserV1Entity u where u.account = :account  ")
    UserEntity findByAccount(@Param("account") String account);

    /**
     * 根据用户账号模糊查询用户列表
     *
     * @param account 用户账号
     * @return 用户信息实体集合对象
     */
    @Query("from UserV1Entity  u where u.account like CONCAT(CONCAT('%',:account),'%')")
    List<UserEntity> findByAccountLike(@Param("account") String account);

    /**
     * 根据用户姓名模糊查询用户列表
     *
     * @param username 用户姓名
     * @return 用户实体集合对象
     */
    @Query("from UserV1Entity  u where u.userName like CONCAT(CONCAT('%',:username),'%')")
    List<UserEntity> findByUserNameLike(@Param("username") String username);

    /**
     * 通过用户ID查询用户详细信息
     *
     * @param id 用户ID
     * @return 用户信息实体对象
     */
    @Query("select distinct m from UserV1Entity m "
            + " left join fetch m.orgs "
            + " left join fetch m.groups "
            + " left join fetch m.positions "
            + "where m.id = :id ")
    UserEntity findDetailsById(@Param("id") String id);

    /**
     * 根据手机号查找用户实体信息
     *
     * @param phone 手机号
     * @return 用户实体信息
     */
    UserEntity findByPhone(String phone);

    /**
     * 根据用户id集合查询用户集合
     *
     * @param ids 用户id集合
     * @return 用户集合
     */
    @Query("from UserV1Entity m where m.id in :ids")
    Set<UserEntity> findByIds(@Param("ids") List<String> ids);

    /**
     * 根据组织机构编号查询用户列表
     *
     * @param orgId 组织机构id
     * @return 用户实体集合
     */
    @Query("select u from UserV1Entity u inner join u.orgs o where o.id = :orgId order by u.createTime desc")
    Set<UserEntity> findByOrgId(@Param("orgId") String orgId);

    /**
     * 根据岗位id查询用户列表
     *
     * @param positionId 岗位id
     * @return 用户集合
     */
    @Query("select u from UserV1Entity u inner join u.positions p where p.id = :positionId order by u.createTime desc ")
    Set<UserEntity> findByPositionId(@Param("positionId") String positionId);

    /**
     * 通过用户账号查询用户详细信息
     *
     * @param account 用户账号
     * @return 用户实体对象
     */
    @Query("select distinct m from UserV1Entity m "
            + " left join fetch m.orgs "
            + " left join fetch m.groups "
            + " left join fetch m.positions "
            + "where m.account = :account ")
    UserEntity findDetailsByAccount(@Param("account") String account);

    /**
     * 根据岗位ids查询所有用户列表
     *
     * @param positionIds 岗位ids
     * @return 用户实体集合
     */
    @Query("select distinct u from UserV1Entity u inner join u.positions p where p.id in (:positionIds) order by u.createTime desc ")
    List<UserEntity> findByPositionIds(@Param("positionIds") Set<String> positionIds);
}
