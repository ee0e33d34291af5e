package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewSystemEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface DataViewSystemRepository extends JpaRepository<DataViewSystemEntity, String>, JpaSpecificationExecutor<DataViewSystemEntity> {
}
