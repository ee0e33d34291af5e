package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.InstanceEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/** 实例仓库
 * 
 */
@Repository("InstanceRepository")
public interface InstanceRepository extends JpaRepository<InstanceEntity, String>, JpaSpecificationExecutor<InstanceEntity> {

	/** 根据关联属性查询实例
	 * 
	 * @param instanceId 实例id
	 * @return 实例实体
	 */
	@Query("from InstanceEntity ins "
			+ " left join fetch ins.creator c "
			+ " left join fetch ins.template tep "
			+ " left join fetch ins.activities act "
			+ " where ins.id = :instanceId ")
	InstanceEntity findDetailsById(@Param("instanceId")String instanceId);

	/**
	 * 根据模板Id数组,统计实例数量
	 *
	 * @param templateIds 模板Id数组
	 * @return 实例数量
	 */
	@Query("select count(*) from InstanceEntity ins where ins.template.id in (:templateIds)")
	int countByTemplateIds(@Param("templateIds") String[] templateIds);

	/**
	 * 根据模板Id,统计实例数量
	 *
	 * @param templateId 模板Id
	 * @return 实例数量
	 */
	@Query("select count(*) from InstanceEntity ins where ins.template.id = :templateId")
	int countByTemplateId(@Param("templateId") String templateId);

	/**
	 * 根据id查询实例
	 * @param id 实例id
	 * @return 实例
	 */
	@Query("from InstanceEntity ins where ins.id=:id")
	InstanceEntity findById(@Param(value = "id") String id);


}
