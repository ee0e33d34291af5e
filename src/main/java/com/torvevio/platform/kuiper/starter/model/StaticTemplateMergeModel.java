/*
 * Holds the inputs of a static-template merge (two template ids, the new name and version, and the
 * operator account) together with the intermediate results filled in while merging. These results
 * are the loaded templates, per-path property maps, the path sets splitting them, layout JSON
 * fragments and a merge record. The class is a mutable holder with no logic of its own. The three
 * maps are set together through setMaps and the three sets through setSets. The JSON objects and
 * the merge record start empty and have only getters, so callers fill them in place.
 */
package com.torvevio.platform.kuiper.starter.model;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.model.PersistentProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 静态模板合并的参数与合并过程中的中间结果
 */
public class StaticTemplateMergeModel {

  /** 基准模板的编号 */
  private String referenceTemplateId;

  /** 待合并模板的编号 */
  private String mergedTemplateId;

  /** 合并后新模板的名称 */
  private String newTemplateName;

  /** 合并后新模板的版本 */
  private String newTemplateVersion;

  /** 操作者账号 */
  private String account;

  /** 基准模板 */
  private TemplateEntity referenceTemplate;

  /** 待合并模板 */
  private TemplateEntity mergedTemplate;

  /** 合并生成的新模板 */
  private TemplateEntity newTemplate;

  /** 模板对应的静态模型 */
  private PersistentClass currentPersistentClass;

  /** 基准模板的属性（按属性路径） */
  private Map<String, TemplatePropertyEntity> refMap;

  /** 待合并模板的属性（按属性路径） */
  private Map<String, TemplatePropertyEntity> mergedMap;

  /** 静态模型的属性（按属性路径） */
  private Map<String, PersistentProperty> persistentPropertyMap;

  /** 两个模板都有的属性 */
  private Set<String> intersections;

  /** 基准模板独有的属性 */
  private Set<String> refMergedDiff;

  /** 待合并模板独有的属性 */
  private Set<String> mergedRefDiff;

  /** 基准模板布局的解析信息 */
  private JSONObject refJsonResolveInfo = new JSONObject();

  /** 待合并模板布局的解析信息 */
  private JSONObject mergedJsonResolveInfo = new JSONObject();

  /** 基准模板布局中的标签信息 */
  private JSONObject refLabelJsonInfo = new JSONObject();

  /** 待合并模板布局中的标签信息 */
  private JSONObject mergedLabelJsonInfo = new JSONObject();

  /** 基准模板布局中的字段信息 */
  private JSONObject refFieldJsonInfo = new JSONObject();

  /** 待合并模板布局中的字段信息 */
  private JSONObject mergedFieldJsonInfo = new JSONObject();

  /** 合并记录：属性路径 -> 是否为新增 */
  private Map<String, Boolean> mergeInfo = new HashMap<>();

  public String getReferenceTemplateId() {
    return referenceTemplateId;
  }

  public void setReferenceTemplateId(String referenceTemplateId) {
    this.referenceTemplateId = referenceTemplateId;
  }

  public String getMergedTemplateId() {
    return mergedTemplateId;
  }

  public void setMergedTemplateId(String mergedTemplateId) {
    this.mergedTemplateId = mergedTemplateId;
  }

  public String getNewTemplateName() {
    return newTemplateName;
  }

  public void setNewTemplateName(String newTemplateName) {
    this.newTemplateName = newTemplateName;
  }

  public String getNewTemplateVersion() {
    return newTemplateVersion;
  }

  public void setNewTemplateVersion(String newTemplateVersion) {
    this.newTemplateVersion = newTemplateVersion;
  }

  public String getAccount() {
    return account;
  }

  public void setAccount(String account) {
    this.account = account;
  }

  /**
   * Null until a caller sets it; the model never loads a template from referenceTemplateId by
   * itself.
   */
  public TemplateEntity getReferenceTemplate() {
    return referenceTemplate;
  }

  public void setReferenceTemplate(TemplateEntity referenceTemplate) {
    this.referenceTemplate = referenceTemplate;
  }

  public TemplateEntity getMergedTemplate() {
    return mergedTemplate;
  }

  public void setMergedTemplate(TemplateEntity mergedTemplate) {
    this.mergedTemplate = mergedTemplate;
  }

  /**
   * Null until a caller sets it; nothing here builds it from the new name and version.
   */
  public TemplateEntity getNewTemplate() {
    return newTemplate;
  }

  public void setNewTemplate(TemplateEntity newTemplate) {
    this.newTemplate = newTemplate;
  }

  public PersistentClass getCurrentPersistentClass() {
    return currentPersistentClass;
  }

  public void setCurrentPersistentClass(PersistentClass currentPersistentClass) {
    this.currentPersistentClass = currentPersistentClass;
  }

  /**
   * Null until setMaps runs. After that it is the same map object the caller passed, not a copy,
   * so changes on either side are shared.
   */
  public Map<String, TemplatePropertyEntity> getRefMap() {
    return refMap;
  }

  public Map<String, TemplatePropertyEntity> getMergedMap() {
    return mergedMap;
  }

  public Map<String, PersistentProperty> getPersistentPropertyMap() {
    return persistentPropertyMap;
  }

  /**
   * Null until setSets runs, since it has no setter of its own.
   */
  public Set<String> getIntersections() {
    return intersections;
  }

  public Set<String> getRefMergedDiff() {
    return refMergedDiff;
  }

  public Set<String> getMergedRefDiff() {
    return mergedRefDiff;
  }

  /**
   * Created empty with the model and never replaced, so callers fill this object in place. The
   * other five layout objects behave the same way.
   */
  public JSONObject getRefJsonResolveInfo() {
    return refJsonResolveInfo;
  }

  public JSONObject getMergedJsonResolveInfo() {
    return mergedJsonResolveInfo;
  }

  public JSONObject getRefLabelJsonInfo() {
    return refLabelJsonInfo;
  }

  public JSONObject getMergedLabelJsonInfo() {
    return mergedLabelJsonInfo;
  }

  public JSONObject getRefFieldJsonInfo() {
    return refFieldJsonInfo;
  }

  public JSONObject getMergedFieldJsonInfo() {
    return mergedFieldJsonInfo;
  }

  /**
   * A HashMap keyed by property path. A path recorded twice keeps only its last flag, and
   * iteration order does not follow the order of the merge.
   */
  public Map<String, Boolean> getMergeInfo() {
    return mergeInfo;
  }

  /**
   * Sets all three maps in one call. A null argument leaves that map null, and nothing checks that
   * their keys line up.
   */
  public void setMaps(Map<String, TemplatePropertyEntity> refMap, Map<String, TemplatePropertyEntity> mergedMap, Map<String, PersistentProperty> persistentPropertyMap) {
    this.refMap = refMap;
    this.mergedMap = mergedMap;
    this.persistentPropertyMap = persistentPropertyMap;
  }

  /**
   * For paths a and b in the reference and b and c in the merged template, the field descriptions
   * give intersections b, refMergedDiff a and mergedRefDiff c. This setter stores the sets as
   * given, without computing or checking them.
   */
  public void setSets(Set<String> intersections, Set<String> refMergedDiff, Set<String> mergedRefDiff) {
    this.intersections = intersections;
    this.refMergedDiff = refMergedDiff;
    this.mergedRefDiff = mergedRefDiff;
  }
}
