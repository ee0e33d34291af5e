/*
 * Maps a JPA entity onto the engine_lock_rule_nodes table for a lock node of a rule, which extends
 * UuidEntity. Its only own state is a lock expression held as a plain string.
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
 * 锁节点定义的信息
 */
@Entity
@Table(name = "engine_lock_rule_nodes")
@ApiModel(value = "RuleLockNodeEntity", description = "锁节点定义的信息")
@org.hibernate.annotations.Table(appliesTo = "engine_lock_rule_nodes", comment = "锁节点定义的信息")
public class RuleLockNodeEntity extends UuidEntity {

  private static final long serialVersionUID = -5439498782054704168L;
  
  /**
   * A required column capped at 128 characters. The entity stores the expression as given and
   * neither parses nor validates it.
   */
  @ApiModelProperty(name = "expression", value = "锁表达式")
  @Column(name = "expression", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '锁表达式'")
  @SaturnColumn(description = "锁表达式")
  private String expression;

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }
  
}
