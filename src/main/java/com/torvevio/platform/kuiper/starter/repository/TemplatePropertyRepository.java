package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * 表单模板一般属性的数据层
 */
@Repository("TemplatePropertyRepository")
public interface TemplatePropertyRepository extends JpaRepository<TemplatePropertyEntity, String>, JpaSpecificationExecutor<TemplatePropertyEntity> {

}
