/*
 * Runtime form of a logic node backed by a back-end script. mappingTransform fills the common node
 * fields and then records only the id of the template node's script source. fileCode, fileName,
 * language and scriptContent are not touched by the mapping and stay null until their setters are
 * called.
 */
package com.torvevio.platform.mars.policy.process.cache.logic;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.entity.RuleSourceScriptEntity;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

import org.apache.commons.lang3.Validate;

/**
 * 运行时的后台脚本（groovy）逻辑节点，scriptId为节点模板处理源（RuleSourceScriptEntity）的编号
 */
public class RuntimeScriptNode extends RuntimeLogicAble implements Mappable<RuleNodeEntity, RuntimeScriptNode> {

  private String scriptId;

  private String fileCode;

  private String fileName;

  private String language;

  private String scriptContent;

  @Override
  public RuntimeScriptNode mappingTransform(RuleNodeEntity ruleNode) {
    RuntimeScriptNode runtimeScriptNode = doMappingTransform(RuntimeScriptNode.class, ruleNode);
    RuleTemplateNodeEntity templateNode = ruleNode.getTemplateNode();
    // A null template node and a null script source both give null here, so one check covers both.
    RuleSourceScriptEntity sourceScript = templateNode == null ? null : templateNode.getSourceScript();
    // Without a script source, mapping throws a NullPointerException whose message includes the
    // node code, and no node is returned.
    Validate.notNull(sourceScript, "解析处理源是“后台脚本”的节点定义[%s]时，未发现指定的脚本信息", ruleNode.getCode());
    // Only the id is copied, not the script content.
    runtimeScriptNode.setScriptId(sourceScript.getId());
    return runtimeScriptNode;
  }

  public String getScriptId() {
    return scriptId;
  }

  public void setScriptId(String scriptId) {
    this.scriptId = scriptId;
  }

  public String getFileCode() {
    return fileCode;
  }

  public void setFileCode(String fileCode) {
    this.fileCode = fileCode;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getScriptContent() {
    return scriptContent;
  }

  public void setScriptContent(String scriptContent) {
    this.scriptContent = scriptContent;
  }
}
