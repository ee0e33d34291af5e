package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.RemoteServiceEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface RemoteServiceRepository extends JpaRepository<RemoteServiceEntity, String>, JpaSpecificationExecutor<RemoteServiceEntity> {
}
