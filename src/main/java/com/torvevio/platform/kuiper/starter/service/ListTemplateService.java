/*
 * Declares the template service operations: creating a template with the caller's Principal,
 * updating it, reading and replacing its JSON content by id or by code and cversion, paged and
 * filtered lookups, id counts, default-version handling, deletion and data import.
 */
package com.torvevio.platform.kuiper.starter.service;
import com.torvevio.platform.common.model.MigrateImportModel;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.kuiper.entity.ListTemplateEntity;

import java.security.Principal;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Single templates are looked up by id. Lookups by creator or code return Sets.
 */
public interface ListTemplateService {public ListTemplateEntity init(ListTemplateEntity listTemplateEntity, Principal principal);
	public ListTemplateEntity update(ListTemplateEntity listTemplateEntity);
/**
 * Content travels as a fastjson JSONObject here and in the code-and-cversion variant, instead of a
 * whole entity.
 */
public ListTemplateEntity updateContentById(String id, final JSONObject content);



    ListTemplateEntity findDetailsById(String id);
    
    Set<ListTemplateEntity> findByCode(String code);

    ListTemplateEntity findById(String id);

    /**
     * Conditions are read by key: code, cversion and name, matched exactly. A missing or null key
     * applies no filter.
     */


    void deleteById(String id);
public JSONObject findContentById(String id);
public Page<ListTemplateEntity> findByConditions(Pageable pageable, Map<String, Object> conditions);
/**
 * Returns int like the repository method of the same name, which counts only ids that exist.
 */
public int countByIds(String[] ids);
public JSONObject findContentByCodeAndCversion(String code, String cversion);
public ListTemplateEntity findByCodeAndCversion(String code, String cversion);
public ListTemplateEntity updateContentByCodeAndCversion(String code, String cversion, final JSONObject content);
public JSONObject findDefaultContentByCode(String code);
/**
 * Takes no timestamp, unlike the repository overload that also sets modifyTime for the version.
 */
public void updateDefaultVersion(String code, String cversion);
public ListTemplateEntity findDefaultByCode(String code);
public List<ListTemplateEntity> findAllByConditions(ListTemplateEntity condition);
public List<ListTemplateEntity> findByIds(String[] ids);
public void importData(MigrateImportModel importModel);
}
