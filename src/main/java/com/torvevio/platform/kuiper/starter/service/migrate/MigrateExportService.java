/*
 * Declares how export records are saved and listed by data type, and how list templates, page
 * flows, form templates or front files picked by id are packed into byte arrays.
 */
package com.torvevio.platform.kuiper.starter.service.migrate;

import com.torvevio.platform.core.entity.MigrateExportEntity;

import java.util.List;

public interface MigrateExportService {

	public MigrateExportEntity save(MigrateExportEntity migrateExport);

	public List<MigrateExportEntity> findDetailsByDataType(Integer dataType);

	public byte[] exportListTempate(String[] ids);

	public byte[] exportPageFlow(String[] ids);

	public byte[] exportFormTemplate(String[] ids);
	
	public byte[] exportFrontFile(String[] ids);
}
