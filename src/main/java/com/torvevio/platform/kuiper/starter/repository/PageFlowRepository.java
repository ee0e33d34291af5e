/*
 * Persists page flows and answers lookups by id, code, name and project; paged search comes from
 * PageFlowRepositoryCustom. The details queries fetch-join each flow's pages so they load with the
 * flow, and distinct collapses the duplicate parent rows that join produces. The count queries let
 * callers check that a code is unique across all flows and a name is unique within a project. The
 * WithoutId variants leave out the record being edited.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.PageFlowEntity;
import com.torvevio.platform.kuiper.starter.repository.internal.PageFlowRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 页面流的数据层
 */
@Repository("PageFlowRepository")
public interface PageFlowRepository extends JpaRepository<PageFlowEntity, String>, JpaSpecificationExecutor<PageFlowEntity>, PageFlowRepositoryCustom {

  /**
   * Derived query on code; returns null when no flow has it.
   */
  PageFlowEntity findByCode(String code);

  /**
   * Without distinct, a flow with three pages would come back as three joined rows of the same
   * entity.
   */
  @Query("select distinct pf from PageFlowEntity pf left join fetch pf.pages p where pf.id = :id")
  PageFlowEntity findDetailsById(@Param("id") String id);

  @Query("select distinct pf from PageFlowEntity pf left join fetch pf.pages p where pf.code = :code")
  PageFlowEntity findDetailsByCode(@Param("code") String code);

  /**
   * Ids with no matching flow are simply absent, so the list can be shorter than ids.
   */
  @Query("select distinct pf from PageFlowEntity pf left join fetch pf.pages p where pf.id in (:ids)")
  List<PageFlowEntity> findDetailsByids(@Param("ids") String[] ids);

  /**
   * Comparing this count with ids.length shows whether every id exists, provided ids holds no
   * duplicates.
   */
  @Query("select count(pf) from PageFlowEntity pf where pf.id in (:ids)")
  int countByIds(@Param("ids") String[] ids);

  long countByCode(String code);

  /**
   * Counts only other flows that hold the code, so a flow being updated does not clash with its
   * own code.
   */
  @Query("select count(pf) from PageFlowEntity pf where pf.code = :code and pf.id <> :id")
  long countByCodeWithoutId(@Param("code") String code, @Param("id") String id);

  long countByNameAndProjectName(String name, String projectName);

  /**
   * Same idea scoped to one project: a name clashes only with other flows that have the same
   * projectName.
   */
  @Query("select count(pf) from PageFlowEntity pf where pf.name = :name and pf.id <> :id and pf.projectName = :projectName")
  long countByNameWithoutIdAndProjectName(@Param("name") String name, @Param("id") String id, @Param("projectName") String projectName);
}
