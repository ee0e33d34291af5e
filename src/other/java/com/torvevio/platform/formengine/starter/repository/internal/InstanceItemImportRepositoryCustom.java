/*
 * Declares a paged query for InstanceItemImportEntity that takes a Pageable and a map of filter
 * conditions and returns one Page of matching entities.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.InstanceItemImportEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("InstanceItemImportRepositoryCustom")
public interface InstanceItemImportRepositoryCustom {

    /**
     * 寻找到基础的实例数据引入模型，以分页对象的方式呈现
     *
     * @param pagination 分页对象
     * @return 分页的模型对象
     */
    Page<InstanceItemImportEntity> queryPage(Pageable pagination, Map<String,Object> conditions);
}
