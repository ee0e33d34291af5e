package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.DataSourceTableEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface DataSourceTableRepository extends JpaRepository<DataSourceTableEntity, String>, JpaSpecificationExecutor<DataSourceTableEntity> {
}
