package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.InstanceActivityEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/** 实例活动仓库
 * 
 */
@Repository("InstanceActivityRepository")
public interface InstanceActivityRepository extends JpaRepository<InstanceActivityEntity, String>, JpaSpecificationExecutor<InstanceActivityEntity> {

	/** 根据实例活动id和实例活动中的其他对象属性列表查询实例活动
	 * 
	 * @param id 实例活动id
	 * @return 实例活动实体
	 */
	@Query("from InstanceActivityEntity insa "
			+ " left join fetch insa.creator c "
			+ " left join fetch insa.modifyer m "
			+ " left join fetch insa.instance ins "
			+ " left join fetch insa.previousActivity pa "
			+ " left join fetch insa.template tmp "
			+ " left join fetch insa.templateVisibility tmpv "
			+ " where insa.id = :id ")
	InstanceActivityEntity findDetailsById(@Param("id") String id);

	/** 根据id查询实例活动实体
	 * 
	 * @param id 实例活动id
	 * @return 实例活动实体
	 */
	@Query("from InstanceActivityEntity insa where insa.id = :id")
	InstanceActivityEntity findById(@Param("id") String id);
	
	/** 根据任务编码查询实例活动实体
	 * 
	 * @param taskCode 任务编码
	 * @return 实例活动实体
	 */
	@Query("from InstanceActivityEntity insa "
			+ " left join fetch insa.creator c "
			+ " left join fetch insa.modifyer m "
			+ " left join fetch insa.instance ins "
			+ " left join fetch insa.previousActivity pa "
			+ " left join fetch insa.template tmp "
			+ " left join fetch insa.templateVisibility tmpv "
			+ " where insa.taskCode = :taskCode ")
	InstanceActivityEntity findDetailsByTaskCode(@Param("taskCode")String taskCode);

	/**
	 * 根据任务编号查询实例活动实体类
	 * @param taskCode 任务编号
	 * @return 实例活动实体
	 */
	@Query("from InstanceActivityEntity insa "
			+ " where insa.taskCode = :taskCode ")
	InstanceActivityEntity findByTaskCode(@Param("taskCode") String taskCode);

	/** 根据实例id查询实例活动列表
	 * 
	 * @param instanceId 实例id
	 * @return 实例活动列表
	 */
	@Query("select distinct insa from InstanceActivityEntity insa "
			+ " left join fetch insa.creator c "
			+ " left join fetch insa.modifyer m "
			+ " left join fetch insa.instance ins "
			+ " left join fetch insa.previousActivity pa "
			+ " left join fetch insa.template tmp "
			+ " left join fetch insa.templateVisibility tmpv "
			+ " where ins.id = :instanceId order by insa.createTime desc ")
	Set<InstanceActivityEntity> findDetailsByInstanceId(@Param("instanceId")String instanceId);

	/**
	 * 仅仅根据实例id查询实例所对应的活动列表
	 * @param instanceId 实例id
	 * @return 实例活动列表
	 */
	@Query("select distinct insa from InstanceActivityEntity insa "
			+ " left join fetch insa.instance ins "
			+ " where ins.id = :instanceId order by insa.createTime desc ")
	Set<InstanceActivityEntity> findByInstanceId(@Param("instanceId") String instanceId);
	
	/**
	 * 根据实例id和最大的创建时间查询实例活动记录
	 * @param instanceId 实例id
	 * @return 实例活动的id和创建时间
	 */
	@Query(value = "select id,create_time from engine_form_instance_activity where instance_id = :instanceId order by create_time desc limit 1", nativeQuery = true)
	Object[][] findByInstanceIdAndMaxCreateTime(@Param("instanceId") String instanceId);

	/**
	 * 根据实例活动可见性统计实例活动个数
	 *
	 * @param visibilityId 实例活动可见性
	 * @return count
	 */
	@Query(value = "select count(*) from engine_form_instance_activity where template_visibility_id = :visibilityId", nativeQuery = true)
	int countByVisibilityId(@Param("visibilityId") String visibilityId);

}
