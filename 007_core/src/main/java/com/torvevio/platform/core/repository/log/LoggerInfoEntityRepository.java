package com.torvevio.platform.core.repository.log;

import com.torvevio.platform.core.entity.log.LoggerInfoEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface LoggerInfoEntityRepository extends JpaRepository<LoggerInfoEntity, String>, JpaSpecificationExecutor<LoggerInfoEntity> {
}
