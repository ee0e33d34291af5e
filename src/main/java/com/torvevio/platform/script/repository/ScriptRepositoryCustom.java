package com.torvevio.platform.script.repository;

import com.torvevio.platform.core.entity.ScriptEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * @Description  脚本相关的数据层操作 自定义接口
 * @className ScriptRepositoryCustom
 * @package com.torvevio.platform.script.repository
 */
@Repository("ScriptVoRepositoryCustom")
public interface ScriptRepositoryCustom {

    /**
     * 根据指定条件去查询脚本列表
     *
     * @param pageable 分页参数
     * @param conditions 查询条件
     * @return 满足条件的脚本实体列表
     */
    Page<ScriptEntity> findByConditions(Pageable pageable, Map<String, Object> conditions);

}
