package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateOprtLogEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Title: TemplateOprtLogRepository
 * </p>
 * <p>
 * Description: 模板操作日志实体对象数据操作接口
 * </p>
 * 
 */
@Repository(value = "TemplateOprtLogRepository")
public interface TemplateOprtLogRepository
    extends
      JpaRepository<TemplateOprtLogEntity, String>,
      JpaSpecificationExecutor<TemplateOprtLogEntity> {

  /**
   * 方法描述：根据模板的唯一标识，按创建时间倒序查询所有的操作日志
   *
   * @param templateId - String 模板的唯一标识
   * @return Set<TemplateOprtLogEntity> 操作日志信息
   */
  @Query("from TemplateOprtLogEntity log "
      + " left join fetch log.template te "
      + " where te.id = :templateId "
      + " order by log.createTime desc")
  public Set<TemplateOprtLogEntity> findByTemplateId(@Param(value = "templateId") String templateId);

}
