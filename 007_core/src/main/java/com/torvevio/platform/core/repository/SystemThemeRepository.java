package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.SystemThemeEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface SystemThemeRepository extends JpaRepository<SystemThemeEntity, String>, JpaSpecificationExecutor<SystemThemeEntity> {
}
