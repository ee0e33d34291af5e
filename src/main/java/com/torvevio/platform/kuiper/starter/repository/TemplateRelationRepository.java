/*
 * Finds template relation records by the id of one of their three associations (current item,
 * current group or current template), fetching that association in the same query. The bean is
 * registered as MainModelRPropertyRepository, so any lookup by bean name must use that name.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Title: TemplateRelationRepository
 * </p>
 * <p>
 * Description: 模板关联数据存储接口
 * </p>
 * 
 */
@Repository(value = "MainModelRPropertyRepository")
public interface TemplateRelationRepository
    extends
      JpaRepository<TemplateRelationEntity, String>,
      JpaSpecificationExecutor<TemplateRelationEntity> {

  /**
   * Relations whose currentItem is absent fail the where clause, so only relations pointing at
   * this item are returned.
   */
  @Query("from TemplateRelationEntity r left join fetch r.currentItem c where c.id = :currentItemId ")
  public Set<TemplateRelationEntity> findByCurrentItem(@Param(value = "currentItemId") String currentItemId);

  /**
   * Same pattern, filtering on the currentGroup association.
   */
  @Query("from TemplateRelationEntity r left join fetch r.currentGroup p where p.id = :currentGroupId ")
  public Set<TemplateRelationEntity> findByCurrentGroup(@Param(value = "currentGroupId") String currentGroupId);

  /**
   * Same pattern for currentTemplate; an id with no match yields an empty set.
   */
  @Query("from TemplateRelationEntity r left join fetch r.currentTemplate t where t.id = :currentTemplateId ")
  public Set<TemplateRelationEntity> findByCurrentTemplate(@Param(value = "currentTemplateId") String currentTemplateId);
}
