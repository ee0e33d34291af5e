/*
 * Declares how a migration file is uploaded with its data type, how import records are saved and
 * found by data type or id, and how an import is executed by id with a result code.
 */
package com.torvevio.platform.kuiper.starter.service.migrate;

import com.torvevio.platform.core.entity.MigrateImportEntity;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service("MigrateImportService")
public interface MigrateImportService {

	public MigrateImportEntity upload(MultipartFile file, Integer dataType);

	public MigrateImportEntity create(MigrateImportEntity migrateImport);

	public List<MigrateImportEntity> findDetailsByDataType(Integer dataType);

	public MigrateImportEntity findDetailsById(String id);

	public MigrateImportEntity execute(String id, Integer result);
}
