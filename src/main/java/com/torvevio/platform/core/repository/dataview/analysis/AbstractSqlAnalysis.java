/*
 * Turns a data view's stored SQL into the statement that is actually run, working in a fixed order
 * on the shared ExecuteContextModel. System placeholders become bound parameters, and the SQL is
 * wrapped to select only permitted columns. Filter conditions are then added, plus horizontal
 * rules for non-admins. Last, a count statement is taken and dialect subclasses append paging. The
 * SQL text and its parameter list live in the model and must stay aligned: one parameter per ?, in
 * the same order.
 */
package com.torvevio.platform.core.repository.dataview.analysis;

import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.DataViewFilterEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.service.dataview.model.ExecuteContextModel;
import com.torvevio.platform.core.service.dataview.model.PageableModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

/**
 * 数据视图语句分析的公共流程：<br/>
 * 1、原始SQL中的系统参数（{:paramName}）替换为占位符并绑定参数值；<br/>
 * 2、按纵向权限包装输出字段（select 字段 from (原始SQL) 别名 where 1=1）；<br/>
 * 3、追加查询条件（过滤条件）与横向权限条件；<br/>
 * 4、生成统计总数的语句，并按数据库方言追加分页。
 */
public abstract class AbstractSqlAnalysis implements SqlAnalysis {

  /**
   * 系统参数在原始SQL中的写法：{:paramName}
   */
  private static final Pattern SYSTEM_PARAM_PATTERN = Pattern.compile("\\{\\s*:\\s*([a-zA-Z]\\w*)\\s*\\}");

  /**
   * 系统参数来源：外部传入
   */
  private static final int SOURCE_INPUT = 1;
  /**
   * 系统参数来源：固定值
   */
  private static final int SOURCE_FIXED = 2;
  /**
   * 系统参数来源：预制值
   */
  private static final int SOURCE_PRESET = 3;

  /**
   * Placeholders are replaced first because the wrapped SQL embeds that text. The count is taken
   * before paging, so it counts every matching row.
   */
  @Override
  public void analysis(ExecuteContextModel model) {
    DataViewEntity dataView = model.getDataView();
    Validate.notNull(dataView, "数据视图不能为空");
    Validate.notBlank(dataView.getSourceSql(), "数据视图原始SQL不能为空");
    // With no execute parameters, inputs is an empty map. Any SOURCE_INPUT system parameter then
    // fails, and every filter is treated as having no value.
    Map<String, Object> inputs = model.getExecuteParam() == null || model.getExecuteParam().getSystemParams() == null
        ? new HashMap<>() : model.getExecuteParam().getSystemParams();
    // 1、系统参数
    this.buildSystemParams(model, dataView.getSourceSql(), inputs);
    // 2、纵向权限（输出字段）
    SQLAuthVerticalAnalysis.buildSQLAuthVertical(model);
    // 3、查询条件和横向权限
    this.buildFilters(model, inputs);
    // Admins skip the horizontal rules here, and also skip column narrowing inside
    // SQLAuthVerticalAnalysis.
    if (!model.isAdmin()) {
      SQLAuthHorizontalAnalysis.buildSQLAuthHorizoncal(model);
    }
    // 4、总数和分页
    model.setExecuteCountSql(String.format("select count(*) from (%s) c01", model.getExecuteSql()));
    // Copied so that the page parameters buildPage adds to the execute list do not reach the count
    // list.
    model.setExecuteCountSqlParameters(new ArrayList<>(model.getExecuteSqlParameters()));
    PageableModel pageable = model.getExecuteParam() == null ? null : model.getExecuteParam().getPageable();
    if (pageable != null) {
      this.buildPage(model, pageable);
    }
  }

  /**
   * Example: with systems orgId and x, "a = {:orgId} and b = { : x }" becomes "a = ? and b = ?"
   * with parameters [orgId value, x value]. A name used twice gets two ? and two entries. If
   * several systems share a paramName, the last one wins.
   */
  private void buildSystemParams(ExecuteContextModel model, String sourceSql, Map<String, Object> inputs) {
    Map<String, DataViewSystemEntity> systems = new HashMap<>();
    if (!CollectionUtils.isEmpty(model.getSystemFilters())) {
      for (DataViewSystemEntity system : model.getSystemFilters()) {
        systems.put(system.getParamName(), system);
      }
    }
    List<Object> parameters = new ArrayList<>();
    Matcher matcher = SYSTEM_PARAM_PATTERN.matcher(sourceSql);
    StringBuffer sql = new StringBuffer();
    while (matcher.find()) {
      String paramName = matcher.group(1);
      DataViewSystemEntity system = systems.get(paramName);
      Validate.notNull(system, "原始SQL中的系统参数【%s】没有定义，请检查!!", paramName);
      parameters.add(SqlParamFormater.format(system.getParamType(), this.getSystemValue(model, system, inputs)));
      // The replacement is a bare ?, with no $ or backslash, so appendReplacement inserts it
      // literally.
      matcher.appendReplacement(sql, "?");
    }
    // Copies the text after the last placeholder; without this call, the end of the SQL would be
    // lost.
    matcher.appendTail(sql);
    // Overwrites the SQL and starts a new parameter list, so this must run before any step that
    // adds to them.
    model.setExecuteSql(sql.toString());
    model.setExecuteSqlParameters(parameters);
  }

  /**
   * sourceType is checked for null first because the switch unboxes it. A fixed value may be null.
   * Preset values come from the model's preset analysis, called with level null.
   */
  private Object getSystemValue(ExecuteContextModel model, DataViewSystemEntity system, Map<String, Object> inputs) {
    Integer sourceType = system.getParamSourceType();
    Validate.notNull(sourceType, "系统参数【%s】没有设置参数来源", system.getParamName());
    switch (sourceType) {
      case SOURCE_INPUT:
        Object value = inputs.get(system.getParamName());
        Validate.notNull(value, "外部传入的参数【%s】不能为空，请检查!!", system.getParamName());
        return value;
      case SOURCE_FIXED:
        return system.getParamValue();
      case SOURCE_PRESET:
        return model.getSqlPresetValueAnalysis().getPresetValue(system.getParamKey(), null);
      default:
        throw new IllegalArgumentException(String.format("不能识别参数来源：%s", sourceType));
    }
  }

  /**
   * Filters are applied in sortIndex order on a copy, leaving the model's collection as it was. An
   * input of null or an empty string counts as no value. Such a filter is skipped when nullable is
   * null or true, and fails otherwise.
   */
  private void buildFilters(ExecuteContextModel model, Map<String, Object> inputs) {
    if (CollectionUtils.isEmpty(model.getDataViewFilters())) {
      return;
    }
    List<DataViewFilterEntity> filters = new ArrayList<>(model.getDataViewFilters());
    // Example: sortIndex values 2, null, 1 give the order 1, 2, null.
    filters.sort(Comparator.comparing(DataViewFilterEntity::getSortIndex, Comparator.nullsLast(Comparator.naturalOrder())));
    for (DataViewFilterEntity filter : filters) {
      DataViewFieldEntity field = filter.getField();
      Validate.notNull(field, "过滤条件【%s】没有关联字段", filter.getParamName());
      Object value = inputs.get(filter.getParamName());
      if (value == null || (value instanceof String && ((String) value).isEmpty())) {
        Validate.isTrue(filter.getNullable() == null || filter.getNullable(), "查询条件【%s】不能为空", filter.getDisplayName());
        continue;
      }
      SqlParamAnalysis.handleParamCondition(model, field.getFieldName(), field.getFieldType(), filter.getOpType(), value);
    }
  }

  /**
   * 按数据库方言追加分页（页号从0开始）
   *
   * @param model 当前执行上下文
   * @param pageable 分页信息
   */
  protected abstract void buildPage(ExecuteContextModel model, PageableModel pageable);
}
