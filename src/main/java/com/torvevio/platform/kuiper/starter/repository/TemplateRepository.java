/*
 * Data access for form template rows keyed by a string id. It combines the standard JPA and
 * Specification repositories with the condition searches of TemplateRepositoryCustom. On top of
 * these it adds lookups by code and version, detail loads that fetch properties and relations, and
 * counts. It also adds native updates and deletes on engine_form_template. A code has several
 * versions (cversion), and the default_version flag marks the one findByDefaultVersion returns;
 * the two updateDefaultVersion overloads set and clear that flag.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.starter.repository.internal.TemplateRepositoryCustom;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Title: TemplateRepository
 * </p>
 * <p>
 * Description: 自定义模板信息实体对象数据操作接口对象
 * </p>
 * 
 */
@Repository("TemplateRepository")
public interface TemplateRepository
    extends
      JpaRepository<TemplateEntity, String>,
      JpaSpecificationExecutor<TemplateEntity>,
      TemplateRepositoryCustom {

  /**
   * Marks the version matching code and cversion as default and stamps modify_time, without
   * clearing other versions. Running the code-only overload first therefore leaves a single
   * default per code, while the reverse order would clear the row just marked. As a native bulk
   * update, it leaves already loaded entities with their old values.
   */
  @Modifying
  @Query(value = "update engine_form_template set default_version = 1, modify_time = :modifyTime where code = :templateCode and cversion = :cversion", nativeQuery = true)
  public void updateDefaultVersion(@Param(value = "templateCode") String templateCode, @Param(value = "cversion") String cversion,
      @Param(value = "modifyTime") Date modifyTime);

  /**
   * Clears the default flag on every version of the code and leaves modify_time unchanged.
   */
  @Modifying
  @Query(value = "update engine_form_template set default_version = 0 where code = :templateCode", nativeQuery = true)
  public void updateDefaultVersion(@Param(value = "templateCode") String templateCode);

  /**
   * <p>
   * Description:根据id删除指定的模板信息
   * </p>
   * 
   *
   * @param templateId 模板id信息
   */
  @Modifying
  @Query(value = "delete from engine_form_template where engine_form_template.id = :templateId", nativeQuery = true)
  public void deleteByTemplateId(@Param(value = "templateId") String templateId);

  /**
   * 根据模板code和模板版本查询对应的模板信息
   * 
   *
   * @param code 模板code
   * @param cversion 版本
   * @return TemplateEntity 模板信息
   */
  public TemplateEntity findByCodeAndCversion(String code, String cversion);

  /**
   * 方法描述：根据模板code查询默认模板信息
   *
   * @param code - String 模板code
   * @return TemplateEntity 模板信息
   */
  @Query("from TemplateEntity te where te.code = :code and te.defaultVersion = true order by te.createTime desc ")
  public TemplateEntity findByDefaultVersion(@Param(value = "code") String code);

  /**
   * 根据模板code查询所有模板信息
   * 
   *
   * @param code 模板code
   * @return List<TemplateEntity> 模板信息集
   */
  @Query("from TemplateEntity te where te.code = :code order by te.createTime desc ")
  public List<TemplateEntity> findByCode(@Param(value = "code") String code);

  /**
   * Fetching both collections multiplies result rows: 3 properties and 2 relations give 6 rows.
   * distinct collapses these back to one template, and the left joins keep a template that has
   * neither collection.
   */
  @Query("select distinct template from TemplateEntity template "
      + " left join fetch template.properties p "
      + " left join fetch template.relations r "
      + " where template.id = :id ")
  public TemplateEntity findDetailsById(@Param(value = "id") String id);

  /**
   * Matches templates of the style whose project name is either empty or null, since equality with
   * '' never matches SQL NULL.
   */
  @Query("select t from TemplateEntity t where t.formStyle = :formStyle and (t.projectName = '' or  t.projectName is null)")
  public List<TemplateEntity> findByFormStyleAndBlankProjectName(@Param(value = "formStyle") String formStyle);

  /**
   * Counts the rows that exist among the given ids. For {a, b, c} with c missing the result is 2.
   * Repeated ids match only once, so comparing the result with the array length works only for
   * distinct ids.
   */
  @Query(value = "select count(*) from engine_form_template where id in (:ids) ", nativeQuery = true)
  public int countByIds(@Param(value = "ids") String[] ids);

  /**
   * Batch form of findDetailsById. distinct again removes the duplicates created by fetching both
   * collections, and ids with no row are simply absent from the list.
   */
  @Query("select distinct template from TemplateEntity template "
      + " left join fetch template.properties p "
      + " left join fetch template.relations r "
      + " where template.id in :ids ")
  public List<TemplateEntity> findDetailsByIds(@Param(value = "ids") String[] ids);

  /**
   * <p>
   * Description:根据code和版本查询模板
   * </p>
   * 
   *
   * @param code 模板code
   * @param cversion 模板版本
   * @return 满足查询添加的模板个数
   */
  @Query("select count(*) from TemplateEntity t where t.code = :code and t.cversion = :cversion")
  public long countByCodeAndVersion(@Param(value = "code") String code, @Param(value = "cversion") String cversion);

  /**
   * Derived from the method name, matching formStyle and projectName by equality, unlike the
   * blank-project variant above.
   */
  List<TemplateEntity> findByFormStyleAndProjectName(String formStyle, String projectName);

}
