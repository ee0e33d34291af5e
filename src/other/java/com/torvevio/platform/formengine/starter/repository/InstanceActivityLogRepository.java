/*
 * Spring Data repository for instance activity log entities. Its JPQL queries use left join fetch
 * so the owning activity, and in the Details variants also the creator, load in the same query as
 * the log. findByInstanceId reaches the instance through the activity. The two native queries
 * return only the id of the newest log, by sorting create_time descending with LIMIT 1, and return
 * null when no row matches. The native deleteById removes a row by primary key.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.InstanceActivityLogEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/** 实例活动记录仓库类
 * 
 */
@Repository("InstanceActivityLogRepository")
public interface InstanceActivityLogRepository extends JpaRepository<InstanceActivityLogEntity, String>, JpaSpecificationExecutor<InstanceActivityLogEntity> {
	
	/** 根据活动id查询日志列表
	 * 
	 * @param instanceActivityId 活动id
	 * @return 日志实体列表
	 */
	@Query("from InstanceActivityLogEntity log "
			+ " left join fetch log.instanceActivity inc "
			+ " left join fetch log.creator c "
			+ " where inc.id = :instanceActivityId order by log.createTime DESC ")
	Set<InstanceActivityLogEntity> findDetailsByInstanceActivity(@Param("instanceActivityId")String instanceActivityId);
	
	/** 仅根据活动查询实例活动日志
	 * 
	 * @param instanceActivityId 活动id
	 * @return 日志实体列表
	 */
	@Query("from InstanceActivityLogEntity log "
			+ " left join fetch log.instanceActivity inc "
			+ " where inc.id = :instanceActivityId order by log.createTime DESC ")
	Set<InstanceActivityLogEntity> findByInstanceActivity(@Param("instanceActivityId")String instanceActivityId);

	/** 根据活动日志id查询日志详情
	 * 
	 * @param instanceActivityLogId 活动日志id
	 * @return 日志实体
	 */
	@Query(" from InstanceActivityLogEntity log "
			+ " left join fetch log.instanceActivity inc "
			+ " left join fetch log.creator c "
			+ " where log.id = :instanceActivityLogId ")
	InstanceActivityLogEntity findDetailsById(@Param("instanceActivityLogId") String instanceActivityLogId);
		
	/**
	 * 仅仅根据实例id查询实例的历史日志列表
	 * @param instanceId 实例id
	 * @return 实例历史日志
	 */
	@Query(" from InstanceActivityLogEntity log "
			+ " left join fetch log.instanceActivity ina "
			+ " left join fetch ina.instance inc "
			+ " where inc.id = :instanceId order by log.createTime DESC ")
	Set<InstanceActivityLogEntity> findByInstanceId(@Param("instanceId")String instanceId);
	
	/**
	 * 根据实例id查询最新的实例日志
	 * @param instanceId
	 * @return String
	 */
	@Query(value = "select l.id as id from engine_form_instance_activity_log l "
			+ " left join engine_form_instance_activity ac on l.instance_activity_id = ac.id "
			+ " left join engine_form_instance ins on ins.id = ac.instance_id "
			+ " where ins.id = :instanceId order by l.create_time desc LIMIT 1", nativeQuery = true )
	String findTopByInstanceId(@Param("instanceId") String instanceId);

	/**
	 * 根据实例活动id查询最新的实例活动日志
	 * @param instanceActivityId
	 * @return String
	 */
	@Query(value = "select l.id as id from engine_form_instance_activity_log l "
			+ " left join engine_form_instance_activity ac on l.instance_activity_id = ac.id "
			+ " where ac.id = :instanceActivityId order by l.create_time desc LIMIT 1", nativeQuery = true )
	String findTopByInstanceActivityId(@Param("instanceActivityId") String instanceActivityId);
	
	@Modifying
	@Query(value = "delete from engine_form_instance_activity_log where id = :instanceActivityLogId", nativeQuery = true)
	void deleteById(@Param("instanceActivityLogId")String instanceActivityLogId);
}
