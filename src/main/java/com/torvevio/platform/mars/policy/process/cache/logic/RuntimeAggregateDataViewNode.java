/*
 * Runtime form of a logic node whose source is an aggregating data view. mappingTransform first
 * fills the common node fields, then copies the view code, aggregated field, aggregate type and
 * scale from the template node's data view source. These four fields hold configuration only; no
 * aggregation is done in this class.
 */
package com.torvevio.platform.mars.policy.process.cache.logic;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.entity.RuleSourceAggregateDataViewEntity;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

import org.apache.commons.lang3.Validate;

/**
 * 运行时的数据视图（聚合）逻辑节点：对数据视图查询结果的一个字段做count/sum/avg/max/min
 */
public class RuntimeAggregateDataViewNode extends RuntimeLogicAble implements Mappable<RuleNodeEntity, RuntimeAggregateDataViewNode> {

  private String viewCode;

  private String aggregateField;

  private Integer aggregateType;

  private Integer scale;

  @Override
  public RuntimeAggregateDataViewNode mappingTransform(RuleNodeEntity ruleNode) {
    RuntimeAggregateDataViewNode runtimeNode = doMappingTransform(RuntimeAggregateDataViewNode.class, ruleNode);
    RuleTemplateNodeEntity templateNode = ruleNode.getTemplateNode();
    // A missing template node and a template without a data view both end as null here, so the
    // single check below covers both cases.
    RuleSourceAggregateDataViewEntity source = templateNode == null ? null : templateNode.getSourceAggregateDataView();
    // Fails with a NullPointerException whose message names the node code; for example, a node
    // coded X with no data view stops here before any of the four fields is copied.
    Validate.notNull(source, "解析处理源是“数据视图（聚集）”的节点定义[%s]时，未发现指定的数据视图信息", ruleNode.getCode());
    runtimeNode.setViewCode(source.getViewCode());
    runtimeNode.setAggregateField(source.getAggregateField());
    runtimeNode.setAggregateType(source.getAggregateType());
    runtimeNode.setScale(source.getScale());
    return runtimeNode;
  }

  public String getViewCode() {
    return viewCode;
  }

  public void setViewCode(String viewCode) {
    this.viewCode = viewCode;
  }

  public String getAggregateField() {
    return aggregateField;
  }

  public void setAggregateField(String aggregateField) {
    this.aggregateField = aggregateField;
  }

  public Integer getAggregateType() {
    return aggregateType;
  }

  public void setAggregateType(Integer aggregateType) {
    this.aggregateType = aggregateType;
  }

  public Integer getScale() {
    return scale;
  }

  public void setScale(Integer scale) {
    this.scale = scale;
  }
}
