/*
 * Reads and deletes the layout records attached to form templates. The three finders load layouts
 * by one template id, by a set of template ids, or by template id plus layout type, and each
 * fetches the owning template in the same query. deleteByTemplateId removes every layout row of a
 * template with native SQL on engine_form_layout, so layout entities already loaded in the
 * persistence context keep their old state.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateLayoutEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Title: TemplateLayoutRepository
 * </p>
 * <p>
 * Description: 模板布局数据操作接口对象
 * </p>
 * 
 */
@Repository
public interface TemplateLayoutRepository extends JpaRepository<TemplateLayoutEntity, String>, JpaSpecificationExecutor<TemplateLayoutEntity> {

  /**
   * Although written as a left join, the where clause on t.id drops layouts that have no template.
   * Fetching the template here saves a separate query per layout when callers read it.
   */
  @Query("select tle from TemplateLayoutEntity tle "
      + " left join fetch tle.template t"
      + " where t.id = :templateId ")
  public Set<TemplateLayoutEntity> findByTemplateId(@Param(value = "templateId") String templateId);

  /**
   * <p>
   * Description:根据模板id的集合查询布局
   * </p>
   * 
   *
   * @param templateIds 模板id的集合
   * @return 布局集合
   */
  @Query("select tle from TemplateLayoutEntity tle "
      + " left join fetch tle.template t"
      + " where t.id in (:templateIds) ")
  public Set<TemplateLayoutEntity> findByTemplateIds(
      @Param(value = "templateIds") Set<String> templateIds);

  /**
   * 根据模板id和布局类型查询布局
   * 
   *
   * @param templateId 模板id
   * @param layoutType 布局类型
   * @return 布局信息
   */
  @Query("select tle from TemplateLayoutEntity tle "
      + " left join fetch tle.template t"
      + " where t.id = :templateId and tle.layoutType = :layoutType ")
  public TemplateLayoutEntity findByTemplateIdAndType(@Param(value = "templateId") String templateId,
      @Param(value = "layoutType") Integer layoutType);

  /**
   * <p>
   * Description:删除指定模板的所有布局
   * </p>
   * 
   *
   * @param templateId 模板id
   */
  @Modifying
  @Query(value = "delete from engine_form_layout where engine_form_layout.template_id = :templateId ", nativeQuery = true)
  public void deleteByTemplateId(@Param(value = "templateId") String templateId);

}
