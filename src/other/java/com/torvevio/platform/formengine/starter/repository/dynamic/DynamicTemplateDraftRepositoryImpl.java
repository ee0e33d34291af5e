/*
 * Implements the empty DynamicTemplateDraftRepositoryCustom interface; it holds only an injected
 * EntityManager and defines no operations of its own.
 */
package com.torvevio.platform.formengine.starter.repository.dynamic;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 表单模板持久化层动态操作层
 *
 */
@Repository("DynamicTemplateDraftRepositoryImpl")
public class DynamicTemplateDraftRepositoryImpl implements DynamicTemplateDraftRepositoryCustom {
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;
}
