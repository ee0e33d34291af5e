/*
 * Implements the empty custom dictionary-item repository interface, and so far holds only an
 * injected JPA entity manager for queries built by hand.
 */
package com.torvevio.platform.dictionary.service.local.repository.internal;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 字典项自定义方法实现类
 *
 */
@Repository("DictItemRepositoryImpl")
public class DictItemRepositoryImpl implements DictItemRepositoryCustom {
    /**
     * The persistence context gives a shared, transaction-scoped entity manager.
     */
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;







}
