/*
 * Maps one rule definition to the engine_rule_definition table through JPA. Its columns hold the
 * business code and version, a description, the template file location, a return parameter name,
 * JSON extension text and a project name, and it also has a lazily loaded set of its nodes. The
 * node set is the inverse side of RuleNodeEntity.definition, so the link is stored in each node's
 * definition_id and is written only when that node's definition is set. Swagger annotations
 * describe each field for the API documentation.
 */
package com.torvevio.platform.mars.entity;

import com.torvevio.platform.core.entity.UuidOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * 规则定义信息（一个规则定义由多个规则节点和它们之间的连接线构成），code + cverion 唯一
 */
@Entity
@Table(name = "engine_rule_definition", indexes = {@Index(columnList = "code , cverion", unique = true)})
@ApiModel(value = "RuleDefinitionEntity", description = "规则定义信息")
@org.hibernate.annotations.Table(appliesTo = "engine_rule_definition", comment = "规则定义信息")
public class RuleDefinitionEntity extends UuidOpEntity {

  private static final long serialVersionUID = -8032717294938512614L;

  // Only the pair of code and cverion is unique under the table index. Saving code "A" with
  // cverion "1" and then with "2" gives two rows, while a second "A"/"1" row is rejected by the
  // database.
  @ApiModelProperty(name = "code", value = "规则定义业务编号")
  @Column(name = "code", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '规则定义业务编号'")
  @SaturnColumn(description = "规则定义业务编号")
  private String code;

  @ApiModelProperty(name = "cverion", value = "规则定义版本")
  @Column(name = "cverion", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '规则定义版本'")
  @SaturnColumn(description = "规则定义版本")
  private String cverion;

  @ApiModelProperty(name = "desc", value = "规则定义用途说明")
  @Column(name = "c_desc", length = 512, nullable = false, columnDefinition = "varchar(512) COMMENT '规则定义用途说明'")
  @SaturnColumn(description = "规则定义用途说明")
  private String desc;

  @ApiModelProperty(name = "templateFilename", value = "前端图形化展示结构描述文件的文件名")
  @Column(name = "template_filename", length = 256, nullable = false, columnDefinition = "varchar(256) COMMENT '前端图形化展示结构描述文件的文件名'")
  @SaturnColumn(description = "前端图形化展示结构描述文件的文件名")
  private String templateFilename;

  @ApiModelProperty(name = "templateRelativepath", value = "前端图形化展示结构描述文件的相对路径")
  @Column(name = "template_relativepath", length = 256, nullable = false, columnDefinition = "varchar(256) COMMENT '前端图形化展示结构描述文件的相对路径'")
  @SaturnColumn(description = "前端图形化展示结构描述文件的相对路径")
  private String templateRelativepath;

  // Nullable, as is extParams; every other column in this class is mapped not null. A definition
  // may therefore leave the return parameter unset.
  @ApiModelProperty(name = "returnParam", value = "规则执行完成后，作为返回值的上下文参数名")
  @Column(name = "return_param", length = 128, nullable = true, columnDefinition = "varchar(128) COMMENT '规则执行完成后，作为返回值的上下文参数名'")
  @SaturnColumn(description = "规则执行完成后，作为返回值的上下文参数名")
  private String returnParam;

  // Stored as unbounded text. Nothing in this class parses or checks the JSON, so callers
  // serialize and parse it themselves.
  @ApiModelProperty(name = "extParams", value = "扩展参数（JSON）")
  @Column(name = "ext_params", nullable = true, columnDefinition = "text COMMENT '扩展参数（JSON）'")
  @SaturnColumn(description = "扩展参数（JSON）")
  private String extParams;

  // Mapped not null. Because the entity maps this column, inserts carry the field's value, so set
  // it before saving instead of relying on the empty-string column default.
  @ApiModelProperty("项目名")
  @Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' comment '工程名'")
  @SaturnColumn(description = "工程名")
  private String projectName;

  // Loaded on first access, which needs an open persistence session. Adding a node to this set
  // alone does not persist the link, because RuleNodeEntity.definition owns the definition_id
  // column.
  @SaturnColumn(description = "规则定义下的所有节点")
  @ApiModelProperty(value = "规则定义下的所有节点")
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "definition")
  private Set<RuleNodeEntity> nodes;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getCverion() {
    return cverion;
  }

  public void setCverion(String cverion) {
    this.cverion = cverion;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public String getTemplateFilename() {
    return templateFilename;
  }

  public void setTemplateFilename(String templateFilename) {
    this.templateFilename = templateFilename;
  }

  public String getTemplateRelativepath() {
    return templateRelativepath;
  }

  public void setTemplateRelativepath(String templateRelativepath) {
    this.templateRelativepath = templateRelativepath;
  }

  public String getReturnParam() {
    return returnParam;
  }

  public void setReturnParam(String returnParam) {
    this.returnParam = returnParam;
  }

  public String getExtParams() {
    return extParams;
  }

  public void setExtParams(String extParams) {
    this.extParams = extParams;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public Set<RuleNodeEntity> getNodes() {
    return nodes;
  }

  public void setNodes(Set<RuleNodeEntity> nodes) {
    this.nodes = nodes;
  }
}
