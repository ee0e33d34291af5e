/*
 * Declares the import operations for form detail data. Uploaded file bytes are imported for a
 * template code and version through a named processing class, and the set of processing class
 * names can be read and extended. Import templates are stored and found by file location or by
 * list template code, version and button code.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.FromDetailsImportEntity;
import java.security.Principal;
import java.util.Map;
import java.util.Set;

/**
 * 表单明细数据导入的服务
 */
public interface FromDetailsImportService {

	public void imports(byte[] fileBytes, Map<String, Object> params, Principal principal, String templateCode, String templateVersion, String processClassName);

	public Set<String> findProcessClassNames();

	public void putProcessClassNames(String processClassNames);

	public FromDetailsImportEntity importTemplate(byte[] fileBytes, String listTemplateCode, String listTemplateVersion, String buttonCode, String originalFilename);

	public FromDetailsImportEntity findByFileNameAndRelativeLocal(String fileName, String relativeLocal);

	public FromDetailsImportEntity findByCodeAndVersionAndButtonCode(String listTemplateCode, String listTemplateVersion, String buttonCode);
}
