/*
 * Custom repository implementation for dynamic template drafts that holds a container-managed
 * EntityManager for its queries.
 */
package com.torvevio.platform.kuiper.starter.repository.dynamic;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * Title: DynamicTemplateDraftRepositoryImpl
 * </p>
 * <p>
 * Description: 动态模板草稿的自定义数据操作接口的实现对象
 * </p>
 * 
 */
@Repository(value = "DynamicTemplateDraftRepositoryImpl")
public class DynamicTemplateDraftRepositoryImpl implements DynamicTemplateDraftRepositoryCustom {

  /**
   * Transaction-bound EntityManager supplied by the JPA container through the persistence context.
   */
  @Autowired
  @PersistenceContext
  private EntityManager entityManager;

}
