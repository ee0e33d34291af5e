package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewFilterEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface DataViewFilterRepository extends JpaRepository<DataViewFilterEntity, String>, JpaSpecificationExecutor<DataViewFilterEntity> {
}
