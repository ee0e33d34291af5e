package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.saturn.model.PersistentClass;

import java.util.Set;

/**
 * Manages the visibilities of a template, each tied to a template by id. Static templates are
 * initialised from a persistent class, dynamic ones from the template itself.
 */
public interface TemplateVisibilityService {
	/**
	 * 保存模板可见性
	 * @param template
	 * @param templateVisibilities
	 */
	Set<TemplateVisibilityEntity> save(TemplateEntity template, Set<TemplateVisibilityEntity> templateVisibilities);


	/**
	 * 保存表单模板可见性初始化数据
	 * @param templateId
	 * @param persistentClass
	 */
	Set<TemplateVisibilityEntity> initStaticTemplateVisibilities(String templateId, PersistentClass persistentClass);

	/**
	 * 初始化动态模板可见性数据
	 * @param template
	 * @return
	 */
	Set<TemplateVisibilityEntity> initDynamicTemplateVisibilities(TemplateEntity template);

	/**
	 * 升级模板可见性
	 * @param templateId
	 * @param templateVisibilities
	 */
	Set<TemplateVisibilityEntity> upgrade(String templateId, Set<TemplateVisibilityEntity> templateVisibilities);

	/**
	 * Removes every visibility that belongs to the given template id.
	 */
	void deleteByTemplateId(String templateId);

    /**
     * Looks up one visibility by template id and visibility name. The details variants below also
     * filter by layout type.
     */
    TemplateVisibilityEntity findByTemplateIdAndVisibilityName(String templateId, String visibilityName);

	/**
	 * 根据模板id查询模板可见性
	 * @param templateId
	 * @return
	 */
	Set<TemplateVisibilityEntity> findDetailsByTemplateId(String templateId);

	/**
	 * 根据模板id和布局类型查询模板可见详情
	 * @param templateId
	 * @param layoutType
	 * @return
	 */
    Set<TemplateVisibilityEntity> findDetailsByTemplateIdAndLayoutType(String templateId, Integer layoutType);

	/**
	 * 根据模板id、模板可见名和布局类型查询模板可见详情
	 * @param templateId
	 * @param visibilityName
	 * @param layoutType
	 * @return
	 */
    TemplateVisibilityEntity findDetailsByTemplateIdAndVisibilityNameAndLayoutType(String templateId, String visibilityName, Integer layoutType);
    
    /**
	 * 根据模板code和版本查询模板可见详情
	 * @param templateCode
	 * @param version
	 * @return
	 */
    Set<TemplateVisibilityEntity> findByTemplateCodeAndVersion(String templateCode, String version);
	
}
