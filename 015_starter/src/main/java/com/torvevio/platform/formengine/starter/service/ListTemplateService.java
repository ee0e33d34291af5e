package com.torvevio.platform.formengine.starter.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.ListTemplateEntity;

import java.security.Principal;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Single templates are looked up by id. Lookups by creator or code return Sets.
 */
public interface ListTemplateService {

	ListTemplateEntity init(ListTemplateEntity entity, Principal pincipal);
	
	ListTemplateEntity update(ListTemplateEntity template);

	ListTemplateEntity updateContentById(String id, JSONObject content);

	JSONObject findConentById(String id);
	
	Set<ListTemplateEntity> findDetailsByCreator(String id);

    ListTemplateEntity findDetailsById(String id);
    
    Set<ListTemplateEntity> findByCode(String code);

    ListTemplateEntity findById(String id);

    /**
     * Conditions are read by key: code, cversion and name, matched exactly. A missing or null key
     * applies no filter.
     */
    Page<ListTemplateEntity> queryPage(Pageable pageable, Map<String, Object> conditions);

    void deleteById(String id);

}
