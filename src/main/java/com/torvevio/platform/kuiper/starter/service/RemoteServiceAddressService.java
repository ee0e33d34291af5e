package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * 第三方服务地址服务接口
 */
@Service
public interface RemoteServiceAddressService {
    //通过第三方服务地址编号、别名、分页条件分页查找对应的第三方服务地址
    public Page<RemoteServiceAddressEntity> queryPage(String code, String alias, Pageable pageable);

    //验证第三方服务地址
    public void valid(String code, String alias);

    //创建第三方服务地址
    public RemoteServiceAddressEntity create(String code, String alias);

    //编辑第三方服务地址
    public RemoteServiceAddressEntity update(String id, String alias);

    //启用第三方服务地址
    public RemoteServiceAddressEntity enable(String id);

    //注销第三方服务地址
    public RemoteServiceAddressEntity disable(String id);
}
