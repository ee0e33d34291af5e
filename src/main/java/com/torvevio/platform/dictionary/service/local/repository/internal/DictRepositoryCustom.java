package com.torvevio.platform.dictionary.service.local.repository.internal;

import com.torvevio.platform.dictionary.service.local.entity.DictEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 字典自定义方法接口类
 *
 */
@Repository("DictRepositoryCustom")
public interface DictRepositoryCustom {

    /**
     * 根据查询条件分页查询字典
     *
     * @param pageable   分页参数
     * @param conditions hql查询条件
     * @return 字典列表
     */
    Page<DictEntity> queryPage(Pageable pageable, Map<String, Object> conditions);

    /**
     * 根据字典编码和状态查询详细的字典信息
     *
     * @param dictCode 字典编码
     * @param status   字典项状态
     * @return 字典信息
     */
    DictEntity findDetailsByCodeAndStatus(String dictCode, Boolean status);

}
