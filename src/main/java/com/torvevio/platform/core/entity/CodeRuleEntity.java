/*
 * JPA mapping for the engine_code_rule table, one row per code rule, with its id and operator
 * columns coming from UuidOpEntity. Apart from plain string columns, it references a ScriptEntity
 * through the script foreign-key column. That reference is loaded lazily, so getScript called
 * outside an open persistence context may hand back an uninitialised proxy.
 */
package com.torvevio.platform.core.entity;

import com.torvevio.platform.common.entity.UuidOpEntity;
import java.util.Date;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "engine_code_rule")
public class CodeRuleEntity extends UuidOpEntity {

  /**
   * Rule identifier kept in rule_code; nothing in this class enforces uniqueness.
   */
  @Column(name = "rule_code")
  private String ruleCode;

  /**
   * 生成编码所执行的脚本
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "script")
  private ScriptEntity script;

  /**
   * Stored as a free string beside the script reference; this class does not check it against the
   * script.
   */
  @Column(name = "language")
  private String language;

  @Column(name = "rule_name")
  private String ruleName;

  @Column(name = "rule_type")
  private String ruleType;

  /**
   * A plain string naming the project, not a relation, so filtering by project is done through
   * queries on this column.
   */
  @Column(name = "project_name")
  private String projectName;

  public String getRuleCode() {
    return ruleCode;
  }

  public void setRuleCode(String ruleCode) {
    this.ruleCode = ruleCode;
  }

  public ScriptEntity getScript() {
    return script;
  }

  public void setScript(ScriptEntity script) {
    this.script = script;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getRuleName() {
    return ruleName;
  }

  public void setRuleName(String ruleName) {
    this.ruleName = ruleName;
  }

  public String getRuleType() {
    return ruleType;
  }

  public void setRuleType(String ruleType) {
    this.ruleType = ruleType;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
