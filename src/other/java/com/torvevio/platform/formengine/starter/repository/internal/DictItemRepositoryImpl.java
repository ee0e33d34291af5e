/*
 * Implements the empty DictItemRepositoryCustom interface; it holds only an injected EntityManager
 * and defines no operations of its own.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * DictItemRepositoryImpl
 * </p>
 *
 */
@Repository("DictItemRepositoryImpl")
public class DictItemRepositoryImpl implements DictItemRepositoryCustom {

    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

}
