package com.torvevio.platform.core.repository.log;

import com.torvevio.platform.core.entity.log.LoggerFiledMappingEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface LoggerFiledMappingEntityRepository extends JpaRepository<LoggerFiledMappingEntity, String>, JpaSpecificationExecutor<LoggerFiledMappingEntity> {
}
