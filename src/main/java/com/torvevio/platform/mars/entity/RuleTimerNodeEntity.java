/*
 * Maps a timer node definition to the engine_timer_rule_nodes table, storing a pause as a count
 * paired with a time unit.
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
 * 时间节点的定义
 *
 */
@Entity
@Table(name = "engine_timer_rule_nodes")
@ApiModel(value = "RuleTimerNodeEntity", description = "时间节点定义信息")
@org.hibernate.annotations.Table(appliesTo = "engine_timer_rule_nodes", comment = "时间节点定义信息")
public class RuleTimerNodeEntity extends UuidEntity {

    private static final long serialVersionUID = -2495327454729570988L;
    
    /**
     * Read together with timeUnit: a count of 5 with unit 2 describes a five-minute pause, and the
     * smallest unit is seconds.
     */
    @ApiModelProperty(name = "timerCount", value = "需要暂停的时间数（配合单位使用，最小时间为秒）")
    @Column(name = "timer_count", nullable = false)
    @SaturnColumn(description = "锁表达式")
    private int timerCount = 0;
    
    /**
     * 时间单位：1：秒；2：分；3：小时；4：天；其它值无效
     */
    @ApiModelProperty(name = "timeUnit", value = "时间单位：1：秒；2：分；3：小时；4：天；其它值无效")
    @Column(name = "time_unit", nullable = false)
    @SaturnColumn(description = "时间单位：1：秒；2：分；3：小时；4：天；其它值无效")
    private int timeUnit;

    public int getTimerCount() {
        return timerCount;
    }

    public void setTimerCount(int timerCount) {
        this.timerCount = timerCount;
    }

    public int getTimeUnit() {
        return timeUnit;
    }

    /**
     * As a primitive field, timeUnit starts at 0, which is not among the units 1 to 4, so a new
     * timer has an invalid unit until this setter is called; nothing here rejects other values.
     */
    public void setTimeUnit(int timeUnit) {
        this.timeUnit = timeUnit;
    }
}
