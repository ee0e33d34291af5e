/*
 * Declares the service for data-permission definitions. It covers create and update, and lookups
 * by id, code, data-view code, serviceable name or an array of data-view ids. Detail lookups
 * narrow by data-view code or serviceable name plus permission code, and optionally a pre-rule
 * code. It also declares delete by id and import of one or many definitions under a
 * MigrateImportModel.
 */
package com.torvevio.platform.core.service.dauth;

import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;

import java.util.List;
import java.util.Set;

public interface DataAuthService {

	public DataAuthEntity create(DataAuthEntity dataAuthEntity);
	
	public DataAuthEntity update(DataAuthEntity dataAuthEntity);
	
	public DataAuthEntity findById(String id);
	
	/**
	 * Detail lookup by permission code, whereas findById returns the plain entity.
	 */
	public DataAuthEntity findDetailsByCode(String code);
	
	/**
	 * A data view can have several permissions, hence a set.
	 */
	public Set<DataAuthEntity> findByDataViewCode(String dataViewCode);
	
	/**
	 * 根据可服务类名查询数据权限
	 * @param serviceableName
	 * @return
	 */
	public Set<DataAuthEntity> findByServiceableName(String serviceableName);
	
	/**
	 * 根据数据视图编码和数据权限编码查询明细信息
	 * 
	 * @param dataViewCode
	 * @param authCode
	 * @return
	 */
	public DataAuthEntity findDetailsByDataViewCodeAndAuthCode(String dataViewCode, String authCode);
	
	/**
	 * 根据数据视图编码、数据权限编码和前置规则编码查询明细信息
	 * 
	 * @param dataViewCode
	 * @param authCode
	 * @param preRuleCode
	 * @return
	 */
	public DataAuthEntity findDetailsByDataViewCodeAndAuthCodeAndPreRule(String dataViewCode, String authCode, String preRuleCode);
	
	/**
	 * 根据可服务名称、数据权限编码和前置规则编码查询明细信息
	 * 
	 * @param serviceableName
	 * @param authCode
	 * @param preRuleCode
	 * @return
	 */
	public DataAuthEntity findDetailsByServicableNameAndAuthCodeAndPreRule(String serviceableName, String authCode, String preRuleCode);
	
	public void deleteById(String id);
	
	/**
	 * Imports a single definition; importAuths takes a list under the same model.
	 */
	public void importAuth(DataAuthEntity dataAuthEntity, MigrateImportModel model);
	
	public void importAuths(List<DataAuthEntity> dataAuthEntitiess, MigrateImportModel model);
	
	/**
	 * Takes an array of data-view ids and returns the matching definitions with their details.
	 */
	public Set<DataAuthEntity> findDetailsByDataViewIds(String[] dataViewIds);
}
