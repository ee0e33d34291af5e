package com.torvevio.platform.core.repository.script;

import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.repository.internal.ScriptRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * 脚本 repository
 */
@Repository("ScriptRepository")
public interface ScriptRepository extends JpaRepository<ScriptEntity, String>, JpaSpecificationExecutor<ScriptEntity>, ScriptRepositoryCustom {

    /**
     * Returns null when no script has this name; more than one match raises an exception.
     */
    public ScriptEntity findByName(String name);

}
