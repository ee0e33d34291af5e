package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewFieldEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface DataViewFieldRepository extends JpaRepository<DataViewFieldEntity, String>, JpaSpecificationExecutor<DataViewFieldEntity> {
}
