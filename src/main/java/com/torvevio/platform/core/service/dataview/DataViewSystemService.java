/*
 * Declares the service for a data view's system parameters. Validation is a separate step from
 * create and update, and one create can skip it. Lookups are by view or id, and deletion is by id.
 * Batch create and update bind a set of parameters to a given view.
 */
package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import java.util.List;
import java.util.Set;

/**
 * 数据视图系统参数的服务
 */
public interface DataViewSystemService {

  void createValidation(DataViewSystemEntity dataViewSystemEntity);

  DataViewSystemEntity create(DataViewSystemEntity dataViewSystemEntity, boolean ignoreValidate);

  DataViewSystemEntity update(DataViewSystemEntity dataViewSystemEntity);

  void updateValidation(DataViewSystemEntity dataViewSystemEntity);

  List<DataViewSystemEntity> findByDataView(String dataViewId);

  DataViewSystemEntity findDetailsById(String id);

  void deleteById(String id);

  void create(Set<DataViewSystemEntity> systemFilters, DataViewEntity dataViewEntity);

  Set<DataViewSystemEntity> update(DataViewEntity dataView, Set<DataViewSystemEntity> filters);
}
