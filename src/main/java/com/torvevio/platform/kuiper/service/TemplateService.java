/*
 * Contract for template lookup and upkeep. It covers single and list queries by key, code, form
 * style, version or conditions, paged search, status and default-version updates, bulk counting,
 * and import of migrated data.
 */
package com.torvevio.platform.kuiper.service;
import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.model.MigrateImportModel;

import com.torvevio.platform.kuiper.entity.TemplateEntity;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * <p>
 * 模板信息实体管理服务层接口
 * </p>
 */
public interface TemplateService {public TemplateEntity findById(String id);

  /**
   * Returns a list, so a code alone is not treated as unique; findByCodeAndCversion takes the code
   * together with a version.
   */
  public List<TemplateEntity> findByCode(String code);
public List<TemplateEntity> findByFormStyle(String formStyle);

  /**
   * 按照指定的模板主键，提起影响的模板定义详细信息
   * 
   * @param id
   *          模板主键
   * @return 影响的模板详细信息
   */
  public TemplateEntity findDetailsById(String id);
/**
 * Conditions arrive as a key-to-value map, and paging follows the Spring Data Pageable passed in.
 */
public Page<TemplateEntity> findByConditions(Map<String, Object> conditions, Pageable pageable);


  public void updateDefaultVersion(String templateId);
/**
 * The status is a boxed Integer, so a null value can reach the implementation.
 */
public void updateStatusById(String templateId, Integer tstatus);
public TemplateEntity findByDefaultVersion(String code);
public TemplateEntity findByCodeAndCversion(String templateCode, String cversion);
public TemplateEntity findDetailsByCodeAndVersion(String code, String version);
public TemplateEntity findDetailsByCodeAndDefaultVersion(String code);
public List<TemplateEntity> findAllByConditions(TemplateEntity condition);
public List<TemplateEntity> findDetailsByIds(String[] ids);
public void importData(MigrateImportModel importModel);
/**
 * Counts against a whole array of keys and returns the result as an int.
 */
public int countByIds(String[] ids);
public TemplateEntity update(TemplateEntity template);
/**
 * Takes one template key and returns a fastjson JSONArray.
 */
public JSONArray importTemplate(String templateEntityId);
}
