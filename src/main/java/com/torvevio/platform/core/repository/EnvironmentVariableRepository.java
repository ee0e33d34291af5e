/*
 * Spring Data repository for EnvironmentVariableEntity keyed by string id. It provides single
 * lookups by key or code, plus a count and a load by an array of ids. Extra methods come from
 * EnvironmentVariableRepositoryCustom.
 */
package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.EnvironmentVariableEntity;
import com.torvevio.platform.core.repository.internal.EnvironmentVariableRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 环境变量 repository
 */
@Repository("EnvironmentVariableRepository")
public interface EnvironmentVariableRepository extends JpaRepository<EnvironmentVariableEntity, String>, JpaSpecificationExecutor<EnvironmentVariableEntity>, EnvironmentVariableRepositoryCustom {

  EnvironmentVariableEntity findByParamKey(String paramKey);

  EnvironmentVariableEntity findByParamCode(String paramCode);

  /**
   * Counts matching rows, so duplicate or unknown ids push the result below ids.length: {a, a, x}
   * with only a stored gives 1.
   */
  @Query("select count(e) from EnvironmentVariableEntity e where e.id in (:ids)")
  long countByIds(@Param("ids") String[] ids);

  @Query("select e from EnvironmentVariableEntity e where e.id in (:ids)")
  List<EnvironmentVariableEntity> findDetailsByIds(@Param("ids") String[] ids);
}
