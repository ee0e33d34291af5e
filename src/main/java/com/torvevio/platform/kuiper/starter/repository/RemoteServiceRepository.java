package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.RemoteServiceEntity;
import com.torvevio.platform.kuiper.starter.repository.internal.RemoteServiceRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * 第三方服务对应的持久化对象仓库
 */
@Repository("RemoteServiceRepository")
public interface RemoteServiceRepository extends JpaRepository<RemoteServiceEntity, String>, JpaSpecificationExecutor<RemoteServiceEntity>, RemoteServiceRepositoryCustom {
}
