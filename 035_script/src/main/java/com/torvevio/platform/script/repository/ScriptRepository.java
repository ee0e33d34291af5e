package com.torvevio.platform.script.repository;

import com.torvevio.platform.script.entity.ScriptEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * @Description  脚本相关的数据层操作
 * @className ScriptRepository
 * @package com.torvevio.platform.script.repository
 */
@Repository("ScriptRepository")
public interface ScriptRepository extends JpaRepository<ScriptEntity, String>, JpaSpecificationExecutor<ScriptEntity>, ScriptRepositoryCustom {

    /**
     * 根据指定的脚本名称来获取指定的脚本实体
     *
     * @param name 脚本名称
     * @return 对应的脚本实体
     */
    ScriptEntity findByName(String name);
}
