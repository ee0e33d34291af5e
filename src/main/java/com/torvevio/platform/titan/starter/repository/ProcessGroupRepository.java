/*
 * Spring Data JPA repository for work groups, adding two counts that tell whether a group name is
 * already used within a project.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessGroupEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 工作组对象的Repository接口
 *
 */
@Repository("ProcessGroupRepository")
public interface ProcessGroupRepository
    extends JpaRepository<ProcessGroupEntity, String>, JpaSpecificationExecutor<ProcessGroupEntity> {

  /**
   * A result above zero means the name is taken in that project. Plain JPQL equality never matches
   * NULL, so a null name or project name always counts zero.
   */
  @Query("select count(*) from ProcessGroupEntity pg where pg.name = :name and pg.projectName= :projectName")
  long countByNameAndProjectName(@Param("name") String name, @Param("projectName") String projectName);

  /**
   * Same check but skipping the group with the given id. When renaming group "a1" to "Ops", a
   * count of 0 means only "a1" itself, or no group, holds that name in the project.
   */
  @Query("select count(*) from ProcessGroupEntity pg where pg.name = :name and pg.id <> :id and pg.projectName= :projectName")
  long countByNameAndExcludeIdAndProjectName(@Param("name") String name, @Param("id") String id, @Param("projectName") String projectName);

}
