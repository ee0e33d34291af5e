/*
 * Repository for process listeners. It combines Spring Data CRUD, specification queries and the
 * paged condition search from ProcessListenerRepositoryCustom, and adds two counts by listener
 * name.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessListenerEntity;
import com.torvevio.platform.titan.starter.repository.internal.ProcessListenerRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 流程监听器的Repository接口
 *
 */
@Repository("ProcessListenerRepository")
public interface ProcessListenerRepository extends JpaRepository<ProcessListenerEntity, String>,
    JpaSpecificationExecutor<ProcessListenerEntity>, ProcessListenerRepositoryCustom {

  /**
   * Counts listeners whose name equals the argument exactly. Zero means no listener has that name
   * yet.
   */
  @Query("select count(*) from ProcessListenerEntity pl where pl.name = :name")
  Long countByName(@Param("name") String name);

  /**
   * Same count, but it skips the row with the given id, so an edit that keeps its own name gets
   * zero.
   */
  @Query("select count(*) from ProcessListenerEntity pl where pl.name = :name and pl.id <> :id")
  Long countByNameExclusiveId(@Param("name") String name, @Param("id") String id);
}
