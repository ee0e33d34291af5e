/*
 * Reads workflow instance activities in several shapes. The findDetails queries fetch-join the
 * instance, previous activity, template and template visibility so those associations arrive in
 * one select; the plain find variants fetch only the instance or nothing. The visibility lookups
 * use inner joins, so activities lacking an instance or visibility are left out. Native queries
 * count the activities that use a visibility id and return the id and create time of an instance's
 * newest activity as rows of an Object[][]. Methods returning a single entity expect at most one
 * match for their key.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 实例节点持久层
 *
 */
@Repository("InstanceActivityRepository")
public interface InstanceActivityRepository extends JpaRepository<InstanceActivityEntity, String>, JpaSpecificationExecutor<InstanceActivityEntity> {

	/**
	 * 根据实例节点的ID，查询对应的实例节点信息
	 *
	 * @param id         实例节点的主键ID
	 * @return 实例节点信息
	 */
	@Query("from InstanceActivityEntity insa " 
			+ " left join fetch insa.instance ins "
			+ " left join fetch insa.previousActivity pa " 
			+ " left join fetch insa.template tmp "
			+ " left join fetch insa.templateVisibility tmpv "
			+ " where insa.id = :id ")
	InstanceActivityEntity findDetailsById(@Param("id") String id);
	/**
	 * 根据实例节点的taskCode，查询对应的实例节点信息
	 *
	 * @param taskCode   实例节点的任务编号
	 * @return 实例节点信息
	 */
	@Query("from InstanceActivityEntity insa " 
			+ " left join fetch insa.instance ins "
			+ " left join fetch insa.previousActivity pa " 
			+ " left join fetch insa.template tmp "
			+ " left join fetch insa.templateVisibility tmpv "
			+ " where insa.taskCode = :taskCode ")
	InstanceActivityEntity findDetailsByTaskCode(@Param("taskCode") String taskCode);

	/**
	 * 查询所有实例的全部节点信息
	 *
	 * @param instanceId 实例主键ID
	 * @return 查询出所有的实例节点信息
	 */
	@Query("select distinct insa from InstanceActivityEntity insa " 
			+ " left join fetch insa.instance ins "
			+ " left join fetch insa.previousActivity pa "
			+ " left join fetch insa.template tmp "
			+ " left join fetch insa.templateVisibility tmpv "
			+ " where ins.id = :instanceId  order by insa.createTime desc ")
	Set<InstanceActivityEntity> findDetailsByInstanceId(@Param("instanceId") String instanceId);

	/**
	 * A lighter read than findDetailsByInstanceId: only the instance is fetched, and
	 * previousActivity, template and templateVisibility are not loaded by this query. The where on
	 * ins.id makes the left join act as an inner one, distinct keeps one entity per activity, and
	 * an unknown instance id gives an empty set.
	 */
	@Query("select distinct insa from InstanceActivityEntity insa " 
			+ " left join fetch insa.instance ins "
			+ " where ins.id = :instanceId order by insa.createTime desc ")
	Set<InstanceActivityEntity> findByInstanceId(@Param("instanceId") String instanceId);
	/** 
	* @description:  根据实例id和实例节点创建时间，查询出最新的一条数据的id和创建时间
	* @param: [instanceId] 
	* @return: Object[][] 
	**/ 
	@Query(value = "select id,create_time from engine_form_instance_activity where instance_id = :instanceId  order by create_time desc limit 1 " ,nativeQuery = true)
	Object [][] findByInstanceIdAndMaxCreateTime(@Param("instanceId") String instanceId);

	/**
	 * 查询某个工作流实例的下的某个节点
	 *
	 * @param instanceId
	 * @param taskCode
	 * @return
	 */
	@Query("select distinct insa from InstanceActivityEntity insa " 
			+ " left join fetch insa.instance ins "
			+ " where ins.id = :instanceId and insa.taskCode = :taskCode ")
	InstanceActivityEntity findByInstanceIdAndTaskCode(@Param("instanceId")String instanceId,@Param("taskCode")String taskCode);

	/** 
	* @description: 根据节点权限id查询是否有关联的节点数据
	* @param: [visibilityId] 
	* @return: int 
	**/ 
	@Query(value = "select count(*) from engine_form_instance_activity where template_visibility_id = :visibilityId ",nativeQuery = true)
	int countByVisibilityId(@Param("visibilityId")String visibilityId);

	/**
	 * 查询某个实例下指定权限的全部节点信息
	 *
	 * @param instanceId 实例主键ID
	 * @param visibility 节点权限名称
	 * @return 查询出所有的实例节点信息
	 */
	@Query("select ia from InstanceActivityEntity ia "
			+ " inner join ia.instance i "
			+ " inner join ia.templateVisibility tv "
			+ " where i.id = :instanceId and tv.visibilityName = :visibility ")
	Set<InstanceActivityEntity> findByInstanceIdAndVisibility(
			@Param("instanceId") String instanceId, 
			@Param("visibility") String visibility);
	
	/**
	 * 根据任务编号获取实例节点
	 * @param taskCode
	 * @return
	 */
	InstanceActivityEntity findByTaskCode(String taskCode);

	/**
	 * 查询某个实例下指定权限的全部节点详细信息
	 *
	 * @param instanceId 实例主键ID
	 * @param visibility 节点权限名称
	 * @return 查询出所有的实例节点信息
	 */
	@Query("select ia from InstanceActivityEntity ia "
			+ " inner join ia.instance i "
			+ " inner join fetch ia.templateVisibility tv " 
			+ " left join fetch ia.instance ins "
			+ " left join fetch ia.previousActivity pa "
			+ " left join fetch ia.template tmp "
			+ " where i.id = :instanceId and tv.visibilityName = :visibility ")
	Set<InstanceActivityEntity> findDetailsByInstanceIdAndVisibility(
			@Param("instanceId") String instanceId, 
			@Param("visibility") String visibility);
}
