/*
 * Reads positions with their organization, roles and users, and edits the
 * engine_position_role_mapping and engine_position_user_mapping tables through native SQL. Each
 * bind or unbind takes the role or user id first and the position id second. The count queries
 * tell whether a pair already exists, since the inserts do not check, and every @Modifying
 * statement needs the caller's transaction.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.OrganizationEntity;
import com.torvevio.platform.formengine.entity.PositionEntity;
import com.torvevio.platform.formengine.starter.repository.internal.PositionRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 岗位信息持久层
 */
@Repository("PositionRepository")
public interface PositionRepository extends JpaRepository<PositionEntity, String>,
		JpaSpecificationExecutor<PositionEntity>, PositionRepositoryCustom {

	/**
	 * Derived query on code: null when nothing matches, an exception when several do.
	 */
	public PositionEntity findByCode(@Param("code") String code);

	public List<PositionEntity> findByName(@Param("name") String name);

	/**
	 * Fetches organization, roles and users so they stay readable outside the session; distinct
	 * collapses the repeated rows from the joins.
	 */
	@Query("select distinct position from PositionEntity position left join fetch position.organization "
			+ "left join fetch position.roles left join fetch position.users where position.id = :id")
	public PositionEntity findDetailsById(@Param("id") String id);

	/**
	 * Same fetch as findDetailsById, keyed on code.
	 */
	@Query("select distinct position from PositionEntity position left join fetch position.organization "
			+ "left join fetch position.roles left join fetch position.users where position.code = :code")
	public PositionEntity findDetailsByCode(@Param("code") String code);

	/**
	 * Derived from the method name, and takes the organization entity rather than its id.
	 */
	public List<PositionEntity> findALlByOrAndOrganization(OrganizationEntity organization);

	@Query(value = "SELECT COUNT(*) FROM engine_position_role_mapping WHERE role_id = :roleId AND position_id = :positionId", nativeQuery = true)
	public int countByRoleAndPosition(@Param("roleId") String roleId, @Param("positionId") String positionId);

	/**
	 * Role id comes first here, the reverse of OrganizationRepository.bindRole.
	 */
	@Modifying
	@Query(value = "insert into engine_position_role_mapping(role_id,position_id) values (:roleId,:positionId)", nativeQuery = true)
	public void bindRole(@Param("roleId") String roleId, @Param("positionId") String positionId);

	@Modifying
	@Query(value = "delete from engine_position_role_mapping where role_id = :roleId and position_id = :positionId", nativeQuery = true)
	public void unbindRole(@Param("roleId") String roleId, @Param("positionId") String positionId);
	
	/**
	 * Removes the role from every position.
	 */
	@Modifying
	@Query(value = "delete from engine_position_role_mapping where role_id = :roleId", nativeQuery = true)
	public void unbindRoles(@Param("roleId") String roleId);

	@Query(value = "SELECT COUNT(*) FROM engine_position_user_mapping WHERE user_id = :userId AND position_id = :positionId", nativeQuery = true)
	public int countByUserAndPosition(@Param("userId") String userId, @Param("positionId") String positionId);

	/**
	 * Adds one user-position row per call.
	 */
	@Modifying
	@Query(value = "insert into engine_position_user_mapping(user_id,position_id) values (:userId,:positionId)", nativeQuery = true)
	public void binduser(@Param("userId") String userId, @Param("positionId") String positionId);

	@Modifying
	@Query(value = "delete from engine_position_user_mapping where user_id = :userId and position_id = :positionId", nativeQuery = true)
	public void unbinduser(@Param("userId") String userId, @Param("positionId") String positionId);
	
	/**
	 * Removes the user from every position, unlike unbinduser, which removes one pair.
	 */
	@Modifying
	@Query(value = "delete from engine_position_user_mapping where user_id = :userId", nativeQuery = true)
	public void unbindusers(@Param("userId") String userId);

}
