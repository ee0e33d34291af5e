/*
 * Lists the operations on import templates: create, update, lookup by id or by code, and download
 * of a template's bytes.
 */
package com.torvevio.platform.imports.local.service;

import com.torvevio.platform.imports.local.entity.ImportTemplateEntity;

import java.io.IOException;

public interface ImportTemplateService {
    ImportTemplateEntity create(ImportTemplateEntity entity);

    ImportTemplateEntity update(ImportTemplateEntity entity);

    ImportTemplateEntity findById(String id);

    ImportTemplateEntity findByCode(String code);

    byte[] download(String id) throws IOException;
}
