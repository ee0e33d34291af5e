/*
 * Declares the service for a data view's filter conditions. Validation is a separate step from
 * create and update, and one create can skip it. Lookups are by view, field or id, and deletion is
 * by id or by field. Batch create receives the view's fields alongside the filters and the view,
 * and batch update replaces a view's filters.
 */
package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.DataViewFilterEntity;
import java.util.List;
import java.util.Set;

/**
 * 数据视图过滤条件的服务
 */
public interface DataViewFilterService {

  void createValidation(DataViewFilterEntity dataViewFilterEntity);

  DataViewFilterEntity create(DataViewFilterEntity dataViewFilterEntity, boolean ignoreValidate);

  DataViewFilterEntity update(DataViewFilterEntity dataViewFilterEntity);

  void updateValidation(DataViewFilterEntity dataViewFilterEntity);

  List<DataViewFilterEntity> findByDataView(String dataViewId);

  List<DataViewFilterEntity> findByField(String fieldId);

  DataViewFilterEntity findDetailsById(String id);

  void deleteById(String id);

  void deleteByField(String fieldId);

  void create(Set<DataViewFilterEntity> filters, Set<DataViewFieldEntity> fields, DataViewEntity dataViewEntity);

  Set<DataViewFilterEntity> update(DataViewEntity dataView, Set<DataViewFilterEntity> filters);
}
