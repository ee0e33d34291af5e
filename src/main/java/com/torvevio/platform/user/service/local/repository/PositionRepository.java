/*
 * Spring Data repository for positions. It combines derived finders, JPQL fetch-join queries that
 * load a position together with its organization, users, level, parent or children in one select,
 * and native SQL that binds and unbinds users in engine_position_user_mapping. The native writes
 * are @Modifying and go straight to the join table, so they need an active transaction and do not
 * update any users collections already loaded in the session. bindUser never checks for an
 * existing row, so countByUserAndPosition is how a caller avoids inserting the same pair twice.
 * Several fetch-join queries use distinct to collapse the root rows repeated once per joined user.
 */
package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.OrganizationEntity;
import com.torvevio.platform.user.service.local.entity.PositionEntity;
import com.torvevio.platform.user.service.local.repository.internal.PositionRepositoryCustom;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Title: PositionRepository
 * </p>
 * <p>
 * Description: 岗位仓库　　
 * </p>
 *
 */
@Repository("PositionV1Repository")
public interface PositionRepository extends
        JpaRepository<PositionEntity, String>, JpaSpecificationExecutor<PositionEntity>,
        PositionRepositoryCustom {

    /**
     * 根据岗位的名称获取对应的岗位对象
     *
     * @param name 岗位名称
     * @return 岗位对象
     */
    List<PositionEntity> findByName(@Param("name") String name);

    /**
     * Derived single-result query on code: it yields null when nothing matches and throws when
     * more than one position shares the code.
     */
    PositionEntity findByCode(@Param("code") String code);

    /**
     * 根据ID获取岗位对象的详细信息
     *
     * @param id 岗位ID
     * @return 岗位对象的详细信息
     */
    @Query("select distinct position from PositionV1Entity position left join fetch position.organization "
            + "left join fetch position.users left join fetch position.parent where position.id = :id")
    PositionEntity findDetailsById(@Param("id") String id);

    /**
     * 根据岗位编码获取岗位对象的详细信息
     *
     * @param code 岗位编码
     * @return 岗位对象的详细信息
     */
    @Query("select distinct position from PositionV1Entity position left join fetch position.organization "
            + "left join fetch position.users left join fetch position.positionLevel where position.code = :code ")
    PositionEntity findDetailsByCode(@Param("code") String code);

    /**
     * 根据组织节点查找相应的岗位集合
     *
     * @param organization 岗位的组织信息
     * @return 相应的岗位集合
     */
    List<PositionEntity> findALlByOrAndOrganization(OrganizationEntity organization);

    /**
     * Counts rows for the exact user and position pair. A result above 0 means bindUser would
     * create a duplicate row.
     */
    @Query(value = "SELECT COUNT(*) FROM engine_position_user_mapping WHERE user_id = :userId AND position_id = :positionId", nativeQuery = true)
    long countByUserAndPosition(@Param("userId") String userId,
                                @Param("positionId") String positionId);

    /**
     * 根据用户的ID，岗位的ID进行岗位与人的绑定
     *
     * @param userId     用户ID
     * @param positionId 岗位ID
     */
    @Modifying
    @Query(value = "insert into engine_position_user_mapping(user_id,position_id) values (:userId,:positionId)", nativeQuery = true)
    void bindUser(@Param("userId") String userId,
                  @Param("positionId") String positionId);

    /**
     * 根据用户的ID，岗位的ID进行岗位与人的解绑
     *
     * @param userId     用户ID
     * @param positionId 岗位ID
     */
    @Modifying
    @Query(value = "delete from engine_position_user_mapping where user_id = :userId and position_id = :positionId", nativeQuery = true)
    void unbindUser(@Param("userId") String userId,
                    @Param("positionId") String positionId);

    /**
     * 根据用户的ID解除该用户与所有岗位的绑定
     *
     * @param userId 用户ID
     */
    @Modifying
    @Query(value = "delete from engine_position_user_mapping where user_id = :userId", nativeQuery = true)
    void unbindusers(@Param("userId") String userId);

    /**
     * Returns only the positions whose ids exist; unknown ids are silently absent.
     */
    @Query("from PositionV1Entity m where m.id in :ids")
    Set<PositionEntity> findByIds(@Param("ids") List<String> ids);

    /**
     * 根据用户的ID获取对应的岗位信息的详细信息包含类名称
     *
     * @param userId 用户的ID
     * @return 获取对应的岗位信息的详细信息包含类名称
     */
    @Query("select p from PositionV1Entity p left join fetch p.users inner join p.users u left join fetch p.children " +
            "where u.id = :userId")
    Set<PositionEntity> findDetailsByUserId(@Param("userId") String userId);

    /**
     * Plain inner join with no fetch, so the returned positions' users and other associations stay
     * lazy and need an open session to read.
     */
    @Query("select p from PositionV1Entity p inner join p.users u where u.id = :userId order by p.createTime desc")
    Set<PositionEntity> findByUserId(@Param("userId") String userId);

    /**
     * Runs the same JPQL as findByAccount; both match on the user's account rather than the id.
     */
    @Query("select p from PositionV1Entity p inner join p.users u where u.account = :userAccount order by p.createTime desc")
    Set<PositionEntity> findByUserAccount(@Param("userAccount") String userAccount);

    /**
     * Counts all positions bound to one user, read directly from the join table.
     */
    @Query(value = "SELECT COUNT(*) FROM engine_position_user_mapping WHERE user_id = :userId", nativeQuery = true)
    long countPositionByUserId(@Param("userId") String userId);

    /**
     * Counts all users bound to one position.
     */
    @Query(value = "SELECT COUNT(*) FROM engine_position_user_mapping WHERE position_id = :positionId", nativeQuery = true)
    long countUserByPositionId(@Param("positionId") String positionId);

    /**
     * 根据状态查询岗位信息列表
     *
     * @param tstatus
     * @return PositionEntity
     */
    @Query("from PositionV1Entity m where m.tstatus =:tstatus order by m.createTime desc ")
    List<PositionEntity> findByTstatus(@Param("tstatus") int tstatus);

    /**
     * 根据岗位等级查找岗位名称的最大值
     *
     * @param levelId 岗位等级ID
     * @return 岗位名称的最大值
     */
    @Query(value = "SELECT MAX(name) FROM engine_position WHERE position_level_id = :levelId", nativeQuery = true)
    String findMaxName(@Param("levelId") String levelId);

    /**
     * 根据组织机构的编码查询岗位信息
     *
     * @param orgCode 组织机构的编码
     * @return 岗位列表信息
     * @Title: findDetailsByOrgCode
     */
    @Query("select distinct p from PositionV1Entity p left join fetch p.positionLevel left join fetch p.users left join fetch p.organization o "
            + "where o.code = :orgCode ")
    List<PositionEntity> findDetailsByOrgCode(@Param("orgCode") String orgCode);

    /**
     * Children of one parent position, with users and organization fetched. The path p.parent.id
     * is an inner join, so a null parentId matches nothing and top-level positions never appear.
     */
    @Query("select distinct p from PositionV1Entity p left join fetch p.users left join fetch p.organization o "
            + "where p.parent.id = :parentId ")
    List<PositionEntity> findDetailsByParentId(@Param("parentId") String parentId);

    /**
     * Identical to findByUserAccount. Neither query fetches any association.
     */
    @Query("select p from PositionV1Entity p inner join p.users u where u.account = :account order by p.createTime desc")
    Set<PositionEntity> findByAccount(@Param("account") String account);

    /**
     * Fetches level, organization and users without distinct, so the SQL returns one row per user
     * for each position. The session maps those rows to a single entity instance, and the Set
     * keeps one copy of it.
     */
    @Query("select p from PositionV1Entity p left join fetch p.positionLevel left join fetch p.organization left join fetch p.users where p.positionLevel.id in :positionLevelIds")
    Set<PositionEntity> findByPositionLevelIds(@Param("positionLevelIds") String[] positionLevelIds);

    /**
     * 查询所有的岗位
     *
     * @return
     */
    @Query("select distinct p from PositionV1Entity p left join fetch p.users left join fetch p.organization left join fetch p.positionLevel")
    Set<PositionEntity> findAllDetail();
}
