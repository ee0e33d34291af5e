package com.torvevio.platform.rbac.server.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.rbac.server.vo.RoleExtendVo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * RoleExtend 接口层
 */
public interface RoleExtendVoService {


    /**
     * 新增角色
     * @param roleExtendVo
     * @return
     */
    RoleExtendVo create(RoleExtendVo roleExtendVo);

    /**
     * 以表单方式新增一个角色
     * @param roleExtendVo
     * @return
     */
    RoleExtendVo createForm(RoleExtendVo roleExtendVo);

    /**
     *  更新
     * @param roleExtendVo
     * @return {@link RoleExtendVo}
     */
    public RoleExtendVo update(RoleExtendVo roleExtendVo);

    /**
     *  以表单方式更新
     * @param roleExtendVo
     * @return {@link RoleExtendVo}
     */
    public RoleExtendVo updateForm(RoleExtendVo roleExtendVo);

    /**
     * 通过主键编号查询获得对应的 RoleExtendVo 对象,并将其关联至主表对象中
     *
     * @param id 数据库主键
     * @return 查询成功的角色类
     * @see RoleExtendVo
     */
    RoleExtendVo findDetailsById(String id);

    /**
     * 角色分页
     * @param pageable
     * @return
     */
    public Page<JSONObject> queryPage(String search,String roleCode,Integer skipRoleCodeSequence, Pageable pageable);


    /**
     * 通过主键编号查询获得对应的 RoleExtendVo 对象,并将其关联至主表对象中
     *
     * @param id 数据库主键
     * @return 查询成功的角色类
     * @see RoleExtendVo
     */
    RoleExtendVo findById(String id);

    /**
     * 根据 roleCode 删除角色
     * @param roleCode
     *
     */
    public void deleteByRoleCode(String roleCode);

    /**
     * 删除多个角色
     * @param codes
     */
    public void deleteByCodes(String[] codes);


}
