package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.starter.repository.internal.InstanceRepositoryCustom;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 实例
 *
 */
@Repository("InstanceRepository")
public interface InstanceRepository
		extends
		JpaRepository<InstanceEntity, String>,
		JpaSpecificationExecutor<InstanceEntity>,
		InstanceRepositoryCustom {

	/**
	 * 根据实例的ID，查询实例对应的所有信息
	 *
	 * @param instanceId 实例的主键ID
	 * @return 查询后的可用的实例信息
	 */
	@Query("from InstanceEntity ins "
			+ " left join fetch ins.template tep "
			+ " left join fetch ins.activities act "
			+ " where ins.id = :instanceId ")
	InstanceEntity findDetailsById(@Param("instanceId") String instanceId);

	/**
	 * 根据动态模板ID，查询对应的实例数量，并返回。
	 *
	 * @param templateIds 动态模板的主键ID
	 * @return 查询出模板对应的实例数
	 */
	@Query("select count(*) from InstanceEntity ins where ins.template.id in (:templateIds) ")
	int countByTemplateIds(@Param("templateIds") String[] templateIds);
	
	/**
	 * 根据动态模板ID，查询对应的实例数量，并返回。
	 *
	 * @param templateId 动态模板的主键ID
	 * @return 查询出模板对应的实例数
	 */
	@Query("select count(*) from InstanceEntity ins where ins.template.id = :templateId ")
	int countByTemplateId(@Param("templateId") String templateId);

	/**
	 * 根据模板编码查询实例
	 * 
	 * @param templateCode
	 * @return
	 */
	@Query("select i from InstanceEntity i inner join i.template t where t.code = :templateCode ")
	Set<InstanceEntity> findByTemplateCode(@Param("templateCode") String templateCode);
}
