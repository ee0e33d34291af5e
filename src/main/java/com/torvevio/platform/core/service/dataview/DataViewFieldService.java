/*
 * Declares the service for a data view's output fields. Validation is a separate step from create
 * and update, and one create can skip it. Lookups are by view, id or code, and batch create and
 * update bind a set of fields to a given view.
 */
package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import java.util.List;
import java.util.Set;

/**
 * 数据视图输出字段的服务
 */
public interface DataViewFieldService {

  void createValidation(DataViewFieldEntity dataViewFieldEntity);

  DataViewFieldEntity create(DataViewFieldEntity dataViewFieldEntity, boolean ignoreValidate);

  DataViewFieldEntity update(DataViewFieldEntity dataViewFieldEntity);

  void updateValidation(DataViewFieldEntity dataViewFieldEntity);

  List<DataViewFieldEntity> findByDataView(String dataViewId);

  /**
   * Returns a Set of the view's fields used for authorization, unlike the List from
   * findByDataView.
   */
  Set<DataViewFieldEntity> findAuthTypeFieldsByDataView(String dataViewId);

  DataViewFieldEntity findDetailsById(String id);

  void deleteById(String id);

  DataViewFieldEntity findByCode(String code);

  void create(Set<DataViewFieldEntity> fields, DataViewEntity dataViewEntity);

  Set<DataViewFieldEntity> update(DataViewEntity dataView, Set<DataViewFieldEntity> fields);
}
