package com.torvevio.platform.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.core.entity.RemoteServiceEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * remote_service的业务逻辑接口
 *
 */
public interface RemoteServiceService {

    /**
     * 验证code
     * 
     * @param code
     *            服务名称
     * @param id
     *            ID
     */
    public JSON valid(String code, String id);

    /**
     * 创建服务
     * 
     * @param name
     *            服务名称
     * @param code
     *            code
     * @return RemoteServiceEntity服务实体
     */
    public RemoteServiceEntity create(String name, String code);

    /**
     * 新增一个服务
     * 
     * @param remoteService
     *            服务实体
     * @return RemoteServiceEntity服务实体
     */
    public RemoteServiceEntity create(RemoteServiceEntity remoteService);

    /**
     * 修改一个服务
     * 
     * @param id
     *            id
     * @param name
     *            服务名称
     * @return RemoteServiceEntity服务实体
     */
    public RemoteServiceEntity update(String id, String name);

    /**
     * 停用一个服务
     * 
     * @param id
     *            id
     * @return RemoteServiceEntity服务实体
     */
    public RemoteServiceEntity disable(String id);

    /**
     * 导入服务
     * 
     * @param jsonpath
     *            jsonpath
     * @return json数组结果
     */
    public JSONArray importJson(String jsonpath);

    /**
     * 远程服务编码查询远程服务
     * 
     * @param remoteCode
     *            remoteCode
     * @param jsonStr
     *            jsonStr
     * @return json数组结果
     */
    public JSON execute(String remoteCode, String jsonStr);

    /**
     * 查询远程服务
     * 
     * @param remoteCode
     *            remoteCode
     * @return json数组结果
     */
    public JSON findCompleteByCode(String remoteCode);

    /**
     * 查询远程服务Json
     * 
     * @param remoteCode
     *            remoteCode
     * @return 结果
     */
    public String findJsonByCode(String remoteCode);

    /**
     * 查询远程服务
     * 
     * @param code
     *            Code
     * @return 结果
     */
    public RemoteServiceEntity findByCode(String code);

    /**
     * 根据主键ids构造远程服务实体
     * 
     * @param ids
     *            ids
     * @return 结果
     */
    public List<RemoteServiceEntity> findDetailsByIds(String[] ids);

    /**
     * 根据多个条件查询
     * 
     * @param type
     *            type 类型
     * @param code
     *            code
     * @param addressStatus
     *            addressStatus 地址状态
     * @param name
     *            name 名称
     * @param status
     *            status 状态
     * @param pageable 分页
     * @return page
     */
    public Page<RemoteServiceEntity> findByConditions(Integer type, String code, String name, String addressStatus, Integer status, Pageable pageable);

    /**
     * 统计数量
     * 
     * @param ids
     *            ids数据
     * @return 数量
     */
    public int countByIds(String[] ids);

    /**
     * 启用远程服务
     * @param id 主键
     * @return
     */
    public RemoteServiceEntity enable(String id);
    
    /**
     * 更新标识
     * @param code code
     * @param extendStatus extendStatus 拓展枚举(0默认1回写表地址2已刷新表地址 extendId refresh 同步goto_service)
     */
    public void updateRemoteService(String code,Integer extendStatus);
    
    /**
     *    查询
     */
    public List<RemoteServiceEntity> findAllByConditions(RemoteServiceEntity condition);
}
