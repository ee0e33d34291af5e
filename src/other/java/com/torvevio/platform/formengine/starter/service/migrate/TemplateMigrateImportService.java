/*
 * Declares the template migration import operations: lookup by id, upload of a named file for an
 * account, create, paged search by application, name, status, relation and overwrite filters, and
 * execution of one import for an account.
 */
package com.torvevio.platform.formengine.starter.service.migrate;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportEntity;

import java.security.Principal;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

public interface TemplateMigrateImportService {

    TemplateMigrateImportEntity findById(String id);

    TemplateMigrateImportEntity upload(String name, String description, Principal account, MultipartFile file);

    TemplateMigrateImportEntity create(TemplateMigrateImportEntity entity);

    Page<TemplateMigrateImportEntity> findByConditions(Pageable pageable, String applicationId, String name, String status, Boolean hasRel, String overwrite);

    TemplateMigrateImportEntity execute(String importId, Principal account);
}
