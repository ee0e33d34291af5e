package com.torvevio.platform.core.service;

import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * script的业务逻辑接口
 *
 */
public interface ScriptService {

    /**
     * 根据条件分页查询
     * 
     * @param pageable
     *            分页类
     * @param name
     *            name
     * @param scriptCode
     *            脚本code
     * 
     * @return Page<Script>
     */
    public Page<ScriptEntity> findByConditions(Pageable pageable, String name, String scriptCode);

    /**
     * 根据id查询
     * 
     * @param id
     *            id
     * @return script
     */
    public ScriptEntity findById(String id);

    /**
     * 根据name查询
     * 
     * @param name
     *            name
     * 
     * @return script
     */
    public ScriptEntity findByName(String name);

    /**
     * 根据name查询内容
     * 
     * @param name
     *            name
     * @return script
     */
    public String findContentByName(String name);

    /**
     * 根据id查询内容
     * 
     * @param id
     *            id
     * 
     * @return String
     */
    public String findContentById(String id);

    /**
     * update实体类
     * 
     * @param entity
     *            参数
     * @param content
     *            String
     * 
     * @return Script
     */
    public ScriptEntity update(ScriptEntity entity, String content);

    /**
     * create实体类
     * 
     * @param entity
     *            参数
     * @param content
     *            String
     * 
     * @return Script
     */
    public ScriptEntity create(ScriptEntity entity, String content);

    /**
     * http调用多个script
     * 
     * @param names
     *            脚本名称数组
     * @param param
     *            参数
     * @throws InvokeProxyException 参数
     * 
     * @return Map
     */
    public Map<String, Object> invoke(String[] names, Map<String, Object> param) throws InvokeProxyException;

    /**
     * http调用单个script
     * 
     * @param name
     *            名称
     * @param param
     *            参数
     * 
     * @return Object
     */
    public Object invoke(String name, Map<String, Object> param);

}
