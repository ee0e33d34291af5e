package com.torvevio.platform.core.repository.dataview;

import com.torvevio.platform.core.entity.DataViewGroupEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface DataViewGroupRepository extends JpaRepository<DataViewGroupEntity, String>, JpaSpecificationExecutor<DataViewGroupEntity> {
}
