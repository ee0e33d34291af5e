package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateStyleEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Title: TemplateStyleRepository
 * </p>
 * <p>
 * Description: 模板风格实体对象数据操作接口对象
 * </p>
 * 
 */
@Repository(value = "TemplateStyleRepository")
public interface TemplateStyleRepository
    extends
      JpaRepository<TemplateStyleEntity, String>,
      JpaSpecificationExecutor<TemplateStyleEntity> {

  /**
   * 根据项目名称，获取所有的模板风格
   * 
   *
   * @param projectName 项目名称
   * @return 模板风格列表
   */
  @Query("from TemplateStyleEntity tse where tse.projectName = :projectName order by tse.createTime desc ")
  public List<TemplateStyleEntity> findAllByProjectName(@Param(value = "projectName") String projectName);

  /**
   * 根据模板状态和projectName查询所有风格
   * 
   *
   * @param status 模板状态
   * @param projectName 项目名称
   * @return 模板风格列表
   */
  @Query("from TemplateStyleEntity tse where tse.tstatus =:tstatus and tse.projectName = :projectName order by tse.createTime desc ")
  public List<TemplateStyleEntity> findByTstatusAndProjectName(@Param(value = "tstatus") Integer status,
      @Param(value = "projectName") String projectName);

  /**
   * 根据模板风格唯一标识进行查询
   * 
   *
   * @param id 模板风格id
   * @return 模板风格信息
   */
  @Query("from TemplateStyleEntity tse where tse.id = :id")
  public TemplateStyleEntity findDetailsById(@Param(value = "id") String id);

  /**
   * 根据模板风格编码进行查询
   * 
   *
   * @param code 模板风格编码
   * @return 模板风格信息
   */
  @Query("from TemplateStyleEntity tse where tse.code = :code ")
  public TemplateStyleEntity findDetailsByCode(@Param(value = "code") String code);
}
