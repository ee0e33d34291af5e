/*
 * Queries the approval log entries of workflow instance activities. The JPQL finders fetch-join
 * the owning activity (and, for findByInstanceId, its instance as well) so those associations are
 * loaded in the same select. The native queries walk the log, activity and instance tables and
 * return only the id of the newest log through LIMIT 1. deleteById is redeclared as a native
 * delete of a single row by id.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.InstanceActivityLogEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 实例节点日志持久层
 *
 */
@Repository("InstanceActivityLogRepository")
public interface InstanceActivityLogRepository extends JpaRepository<InstanceActivityLogEntity, String>, JpaSpecificationExecutor<InstanceActivityLogEntity> {

	/**
	 * 根据实例节点，查询对应的节点日志信息
	 *
	 * @param instanceActivityId 实例节点的主键ID
	 * @return 查询后的节点日志信息
	 */
	@Query("from InstanceActivityLogEntity log "
			+ " left join fetch log.instanceActivity inc "
			+ " where inc.id = :instanceActivityId order by log.createTime DESC ")
	Set<InstanceActivityLogEntity> findDetailsByInstanceActivity(@Param("instanceActivityId") String instanceActivityId);

	/**
	 * 根据实例节点，查询对应的节点日志信息
	 *
	 * @param instanceActivityId 实例节点的主键ID
	 * @return 查询后的节点日志信息
	 */
	@Query("from InstanceActivityLogEntity log "
			+ " left join fetch log.instanceActivity inc "
			+ " where inc.id = :instanceActivityId order by log.createTime DESC ")
	Set<InstanceActivityLogEntity> findByInstanceActivity(@Param("instanceActivityId") String instanceActivityId);

	/**
	 * 根据节点日志的ID，查询节点日志以及节点信息
	 *
	 * @param instanceActivityLogId 节点日志的主键ID
	 * @return 查询到的节点日志详细信息
	 */
	@Query(" from InstanceActivityLogEntity log "
			+ " left join fetch log.instanceActivity inc "
			+ " where log.id = :instanceActivityLogId ")
	InstanceActivityLogEntity findDetailsById(@Param("instanceActivityLogId") String instanceActivityLogId);

	/**
	 * Two chained fetch joins go from log to activity to instance; the where on inc.id keeps only
	 * logs whose activity belongs to that instance, so the left joins behave like inner ones here,
	 * and an unknown id gives an empty set.
	 */
	@Query(" from InstanceActivityLogEntity log "
			+ " left join fetch log.instanceActivity ina "
			+ " left join fetch ina.instance inc "
			+ " where inc.id = :instanceId order by log.createTime DESC ")
	Set<InstanceActivityLogEntity> findByInstanceId(@Param("instanceId") String instanceId);

	/** 
	* @description: 根据工作流实例id查询出最新的一条审批日志的id
	* @param: [instanceId] 
	* @return: String 
	**/ 
	@Query(value = "select l.id as id from engine_form_instance_activity_log l " +
			" left join engine_form_instance_activity ac on l.instance_activity_id = ac.id " +
			" left join engine_form_instance ins on ins.id = ac.instance_id " +
			" where ins.id = :instanceId order by l.create_time desc LIMIT 1",nativeQuery = true)
	String findTopByInstanceId(@Param("instanceId") String instanceId);

	/**
	* @description: 根据工作流实例节点id查询出最新的一条审批日志的id
	* @param: [instanceActivityId]
	* @return: String 
	**/ 
	@Query(value = "select l.id as id from engine_form_instance_activity_log l " +
			" left join engine_form_instance_activity ac on l.instance_activity_id = ac.id " +
			" where ac.id = :instanceActivityId order by l.create_time desc LIMIT 1",nativeQuery = true)
	String findTopByInstanceActivityId(@Param("instanceActivityId") String instanceActivityId);
	
	@Override
	@Modifying
	@Query(value = "delete from engine_form_instance_activity_log where id = :instanceActivityLogId" , nativeQuery = true)
	void deleteById(@Param("instanceActivityLogId") String instanceActivityLogId);

}
