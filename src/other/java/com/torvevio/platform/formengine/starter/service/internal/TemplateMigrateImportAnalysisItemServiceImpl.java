/*
 * Gives read and save access to import analysis items by delegating to the repository.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisItemEntity;
import com.torvevio.platform.formengine.starter.repository.TemplateMigrateImportAnalysisItemRepository;
import com.torvevio.platform.formengine.starter.service.migrate.TemplateMigrateImportAnalysisItemService;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "TemplateMigrateImportAnalysisItemService")
public class TemplateMigrateImportAnalysisItemServiceImpl implements TemplateMigrateImportAnalysisItemService {
	
	@Autowired
	private TemplateMigrateImportAnalysisItemRepository templateMigrateImportAnalysisItemRepository;

	@Override
	public List<TemplateMigrateImportAnalysisItemEntity> findByAnalysis(String analysisId) {
		// A blank id returns null rather than an empty list, so callers must check for null.
		if(StringUtils.isBlank(analysisId)){
			return null;
		}
		return templateMigrateImportAnalysisItemRepository.findByAnalysisEntity(analysisId);
	}

	@Override
	public List<TemplateMigrateImportAnalysisItemEntity> save(List<TemplateMigrateImportAnalysisItemEntity> items) {
		// The list returned by the repository replaces the argument.
		items = this.templateMigrateImportAnalysisItemRepository.save(items);
		// Flushing pushes pending writes to the database now, so constraint errors surface inside
		// this call rather than later.
		this.templateMigrateImportAnalysisItemRepository.flush();
		return items;
	}
	
}
