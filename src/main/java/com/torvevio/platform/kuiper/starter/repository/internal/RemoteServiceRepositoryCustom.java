package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.RemoteServiceEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 第三方服务对应的持久化对象仓库（自定义）
 */
@Repository("RemoteServiceRepositoryCustom")
public interface RemoteServiceRepositoryCustom {
    //通过分页条件查询第三方服务
    Page<RemoteServiceEntity> queryPage(Pageable pageable, Map<String, Object> postData);
}
