package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.RemoteServiceAddressEntity;
import com.torvevio.platform.kuiper.starter.repository.internal.RemoteServiceAddressRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * 第三方服务地址对应的持久化对象仓库
 */
@Repository("RemoteServiceAddressRepository")
public interface RemoteServiceAddressRepository extends JpaRepository<RemoteServiceAddressEntity, String>, JpaSpecificationExecutor<RemoteServiceAddressEntity>, RemoteServiceAddressRepositoryCustom {
    //通过编号寻找第三方服务地址对象
    RemoteServiceAddressEntity findByCode(String code);

    //通过别名寻找第三方服务地址对象
    RemoteServiceAddressEntity findByAlias(String alias);
}
