package com.torvevio.platform.core.service.dauth;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.entity.dauth.DataAuthPrefabricateEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 数据权限预制值服务接口
 *
 *
 */
public interface DataAuthPrefabricateEntityService {

    /**
     * 批量保存
     *
     * @param dataAuthPrefabricates
     */
    public Set<DataAuthPrefabricateEntity> save(Set<DataAuthPrefabricateEntity> dataAuthPrefabricates);

    /**
     * 根据内置的权限类型内置编码 获取数据权限预是值中绑定了改内置权限类型级别的级别
     *
     * @param innerAuthType
     * @param authTypeCode
     * @return
     */
    public String findDataType(Integer innerAuthType, String authTypeCode);

    /**
     * 新增
     *
     * @param dataAuthPrefabricateVo
     * @param code
     * @return
     */
    public DataAuthPrefabricateEntity create(DataAuthPrefabricateEntity dataAuthPrefabricateVo, String code);

    /**
     * 编辑
     *
     * @param dataAuthPrefabricateVo
     * @param code
     * @return
     */
    public DataAuthPrefabricateEntity update(DataAuthPrefabricateEntity dataAuthPrefabricateVo, String code);

    /**
     * 更新状态
     *
     * @param id
     * @param status
     * @return
     */
    public DataAuthPrefabricateEntity updateStatusById(String id, Integer status);
    /**
     * 删除
     *
     * @param id
     */
    public void deleteById(String id);

    /**
     * 全部查询，不应该包括删除的数据
     *
     * @return
     */
    public List<DataAuthPrefabricateEntity> findAllOnlyNotDelete();

    /**
     * 通过code查询
     *
     * @param code
     * @return
     */
    public DataAuthPrefabricateEntity findByCode(String code);

    /**
     * 通过条件查询
     *
     * @param pageable
     * @param name
     * @param code
     * @param authType
     * @param status
     * @return
     */
    public Page<DataAuthPrefabricateEntity> findByConditions(Pageable pageable, String name, String code, Integer authType, Integer status);

    /**
     * 获取所有启用状态的数据
     *
     * @param name
     * @return
     */
    public List<DataAuthPrefabricateEntity> findByNameLikeOnlyExpand(String name);

    /***
     * 根据类型查询所有可用的 预置值配置
     * @param authTypeCode
     * @return
     */
    List<DataAuthPrefabricateEntity> findByAuthTypeCodeOnlyEnable(String authTypeCode);

    /**
     * 查询所有绑定的权限类型，不包括删除的权限类型
     *
     * @return
     */
    public JSONArray findAll();

    /**
     * 根据内置的权限类型的级别查询预置值
     *
     * @param authType
     * @return
     */
    public JSONArray findByAuthTypeInnerValue(Integer authType);

    /**
     * 查询所有预置值
     *
     * @return
     */
    public JSONObject findByParamKey(String key);

    /**
     * 根据内置权限类型查询当前为启用状态的数据权限预置值绑定的权限类型的级别
     *
     * @param entity
     * @param authType
     * @return
     */
    public Set<String> getCurrentPresetValueInnerType(UserVo entity, DataAuthTypeEntity authType);

    /**
     * 根据当前用户信息获取数据权限预制值的值
     * @param code            数据权限预制值实体编码
     * @param operartorSource 操作员来源 0：手动添加权限、1：审批数据权限
     * @return
     */
    public Object getCurrentPresetValue(String code, Integer operartorSource);
}
