/*
 * Gives JPA access to the temporary parameters of a dynamic scheduled task, keyed by a String id.
 * One query reads a task's parameters in paramIndex order, and the other deletes all of a task's
 * parameters at once.
 */
package com.torvevio.nebula.task.local.repository;

import com.torvevio.nebula.task.local.entity.DynamicTaskTemporaryParamEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 临时参数操作仓库
 */
@Repository("DynamicTaskTemporaryParamRepository")
public interface DynamicTaskTemporaryParamRepository
		extends JpaRepository<DynamicTaskTemporaryParamEntity, String>, JpaSpecificationExecutor<DynamicTaskTemporaryParamEntity> {

	/**
	 * 根据动态调度任务查找所有的动态临时参数的集合
	 * 
	 * @param dynamicTaskId 动态调度任务主键
	 * @return 所有的动态临时任务实体集合
	 */
	@Query("from DynamicTaskTemporaryParamEntity t where t.dynamicTask.id = :dynamicTaskId order by t.paramIndex ")
	public List<DynamicTaskTemporaryParamEntity> findByDynamicTask(@Param("dynamicTaskId") String dynamicTaskId);
	
	@Modifying
	@Query(value = "delete from engine_dynamic_temporary_params where dynamic_task = :dynamicTaskId ",
			nativeQuery = true)
	public void deleteByDynamicTask(@Param("dynamicTaskId") String dynamicTaskId);
}
