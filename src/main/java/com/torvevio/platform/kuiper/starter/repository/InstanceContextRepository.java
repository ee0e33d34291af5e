/*
 * Looks up the context entries of one form instance through its instance association, either all
 * of them sorted by name or a single entry by name.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.InstanceContextEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 表单实例上下文的数据层
 */
@Repository("InstanceContextRepository")
public interface InstanceContextRepository extends JpaRepository<InstanceContextEntity, String>, JpaSpecificationExecutor<InstanceContextEntity> {

  /**
   * Sorting by name gives callers a stable order; an unknown instance id yields an empty list.
   */
  @Query("select e from InstanceContextEntity e where e.instance.id = :instanceId order by e.name")
  List<InstanceContextEntity> findByInstanceId(@Param("instanceId") String instanceId);

  /**
   * Returns null when no entry matches; if several entries share the name, Spring Data fails
   * because a single result is expected.
   */
  @Query("select e from InstanceContextEntity e where e.instance.id = :instanceId and e.name = :name")
  InstanceContextEntity findByInstanceIdAndName(@Param("instanceId") String instanceId, @Param("name") String name);
}
