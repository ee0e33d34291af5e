package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface DataViewRepository extends JpaRepository<DataViewEntity, String>, JpaSpecificationExecutor<DataViewEntity> {
}
