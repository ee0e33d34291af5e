/*
 * Maps a JPA entity onto the engine_aggregation_rule_nodes table for an A/B parallel branch node,
 * which extends UuidEntity. Its only own state is the name of the context parameter the split is
 * decided on. The same text is reused for the column comment, the Swagger model and the Saturn
 * column metadata.
 */
package com.torvevio.platform.mars.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A/B并行分支定义对应的实体信息
 */
@Entity
@Table(name = "engine_aggregation_rule_nodes")
@ApiModel(value = "RuleConcurrentAggregationEntity", description = "一个A/B并行分支节点定义")
@org.hibernate.annotations.Table(appliesTo = "engine_aggregation_rule_nodes", comment = "一个A/B并行分支节点定义")
public class RuleConcurrentAggregationEntity extends UuidEntity {

    private static final long serialVersionUID = 1532723296280769059L;

    /**
     * A required column of at most 64 characters. Per its description the named parameter must
     * hold a collection or an array, but the entity only stores the name and does no checking.
     */
    @ApiModelProperty(name = "paramName", value = "进行分流判定的上下文中参数依据," + "该参数只能是集合或者是数组。")
    @Column(name = "paramName", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '进行分流判定的上下文中参数依据'")
    @SaturnColumn(description = "进行分流判定的上下文中参数依据," + "该参数只能是集合或者是数组。")
    private String paramName;

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

}
