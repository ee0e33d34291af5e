/*
 * Gives CRUD and Specification access to ImportTemplateEntity rows, keyed by a String id, plus a
 * lookup by template code.
 */
package com.torvevio.platform.imports.local.repository;

import com.torvevio.platform.imports.local.entity.ImportTemplateEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository("ImportTemplateRepository")
public interface ImportTemplateRepository extends JpaRepository<ImportTemplateEntity, String>, JpaSpecificationExecutor<ImportTemplateEntity> {
    /**
     * This is a derived query. It returns null when no row matches, and Spring Data throws if more
     * than one row has the code.
     */
    ImportTemplateEntity findByCode(String code);
}
