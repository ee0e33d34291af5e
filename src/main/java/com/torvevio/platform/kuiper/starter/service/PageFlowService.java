/*
 * Declares page-flow management. It covers creating and updating a flow with the acting principal,
 * lookups by id or code in plain and detail forms, paged conditional search, deletion, bulk
 * lookups by arrays of ids, and importing migrated data from a MigrateImportModel.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.kuiper.entity.PageFlowEntity;
import java.security.Principal;
import java.util.List;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 页面流的服务
 */
public interface PageFlowService {

	public PageFlowEntity create(PageFlowEntity pageFlowEntity, Principal principal);

	public PageFlowEntity update(PageFlowEntity pageFlowEntity, Principal principal);

	public PageFlowEntity findDetailsById(String id);

	public PageFlowEntity findById(String id);

	public PageFlowEntity findByCode(String code);

	public PageFlowEntity findDetailsByCode(String code);

	public Page<PageFlowEntity> findByConditions(PageFlowEntity pageFlow, Pageable pageable);

	public void deleteById(String id);

	public List<PageFlowEntity> findAll();

	public long countByIds(String[] ids);

	public List<PageFlowEntity> findDetailsByIds(String[] ids);

	public void importData(MigrateImportModel importModel);
}
