package com.torvevio.platform.core.service;

import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * remote_service_address的业务逻辑接口
 *
 */
@Service
public interface RemoteServiceAddressService {

    /**
     * 查询分页列表
     * 
     * @param code
     *            服务名称
     * @param address
     *            服务地址
     * @param pageable
     *            分页条件
     * 
     * @return 分页列表
     */
    public Page<RemoteServiceAddressEntity> findByConditions(String code, String address, Pageable pageable);

    /**
     * 验证code
     * 
     * @param code
     *            服务名称
     * @param id
     *            id
     */
    public void valid(String code, String id);

    /**
     * 新增一个 服务地址
     * 
     * @param code
     *            remoteServiceCode
     * @param url
     *            服务地址
     * 
     * @return RemoteServiceAddressEntity服务地址实体
     */
    public RemoteServiceAddressEntity create(String code, String url);

    /**
     * 新增一个 服务地址
     * 
     * @param remoteServiceAddress
     *            服务地址实体
     * 
     * @return RemoteServiceAddressEntity服务地址实体
     */
    public RemoteServiceAddressEntity create(RemoteServiceAddressEntity remoteServiceAddress);

    /**
     * 修改一个 服务地址
     * 
     * @param id
     *            RemoteServiceAddress Id
     * @param url
     *            服务地址
     * 
     * @return RemoteServiceAddressEntity服务地址实体
     */
    public RemoteServiceAddressEntity update(String id, String url);

    /**
     * 启用确认
     * 
     * @param id
     *            RemoteServiceAddress Id
     * 
     * @return RemoteServiceAddressEntity服务地址实体
     */
    public RemoteServiceAddressEntity enable(String id);

    /**
     * 停用确认
     * 
     * @param id
     *            RemoteServiceAddress Id
     * 
     * @return RemoteServiceAddressEntity服务地址实体
     */
    public RemoteServiceAddressEntity disable(String id);

    /**
     * findByCode
     * 
     * @param code
     *            服务名称
     * 
     * @return RemoteServiceAddressEntity服务地址实体
     */
    public RemoteServiceAddressEntity findByCode(String code);

    /**
     * 根据地址状态查询
     * 
     * @param addressStatus
     *            addressStatus
     * 
     * @return List<RemoteServiceAddressEntity>服务地址实体集合
     */
    public List<RemoteServiceAddressEntity> findByAddressStatus(Integer addressStatus);
    
    /**
     * 查询
     * @param ids
     * @return
     */
    public int countByIds(String[] ids);
    
    /**
     * 查询
     * @param ids
     * @return
     */
    public List<RemoteServiceAddressEntity> findDetailsByIds(String[] ids);
    
    /**
     * 导入
     * @param model 模型
     */
    public void importData(MigrateImportModel model);
}
