/*
 * Looks up and unbinds the maintainers recorded for a template. findByTemplateId lists them
 * through their template association, and unbindByTemplateId deletes every maintainer row of a
 * template with native SQL on engine_form_template_maintainer.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateMaintainerEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Title: TemplateMaintainerRepository
 * </p>
 * <p>
 * Description: 模板消息维护者数据操作接口对象
 * </p>
 * 
 */
@Repository(value = "TemplateMaintainerRepository")
public interface TemplateMaintainerRepository
    extends
      JpaRepository<TemplateMaintainerEntity, String>,
      JpaSpecificationExecutor<TemplateMaintainerEntity> {

  /**
   * The template is joined only to filter by id and is not fetched. Rows come back ordered by
   * creation time, but whether callers see that order depends on the Set implementation returned.
   */
  @Query("select tm from TemplateMaintainerEntity tm "
      + " inner join tm.template t"
      + " where t.id = :templateId "
      + " order by tm.createTime")
  public Set<TemplateMaintainerEntity> findByTemplateId(@Param(value = "templateId") String templateId);

  /**
   * <p>
   * Title: unbindByTemplateId
   * </p>
   * <p>
   * Description: 根据模板Id来解除模板消息维护者的绑定关系
   * </p>
   * 
   *
   */
  @Modifying
  @Query(value = "delete from engine_form_template_maintainer where template_id = :templateId ", nativeQuery = true)
  public void unbindByTemplateId(@Param(value = "templateId") String templateId);

}
