package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.RemoteServiceAddressEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 第三方服务地址对应的持久化对象仓库（自定义）
 */
@Repository("RemoteServiceAddressRepositoryCustom")
public interface RemoteServiceAddressRepositoryCustom {
    //通过第三方服务地址编号、第三方服务地址别名、分页条件分页查询
    Page<RemoteServiceAddressEntity> queryPage(Pageable pageable, Map<String, Object> postData);
}
