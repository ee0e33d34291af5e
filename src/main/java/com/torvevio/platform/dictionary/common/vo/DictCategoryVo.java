/*
 * Holds one dictionary category and its place in a category tree. parentCategory points one level
 * up, and childCategory holds the categories whose parentCategory points back here. dicts holds
 * the DictVo records whose category field points at this object. Both collections are marked
 * master = false, so the owning reference lives on the child category or on the dict. Both
 * collections also ask, through @OrderBy, to be ordered by createTime when loaded. The Swagger
 * annotations describe each field for the API, and required = true marks the fields callers must
 * supply.
 */
package com.torvevio.platform.dictionary.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.OrderBy;

/**
 * 字典分组的记录信息
 */
@SaturnEntity(name = "字典分组信息", description = "DictCategoryVo")
@ApiModel(value = "DictCategoryVo", description = " 字典分组的记录信息")
public class DictCategoryVo extends UuidVo {

  /**
   * Fixed version id for Java serialization; changing it makes copies serialized under the old
   * value fail to deserialize.
   */
  private static final long serialVersionUID = 8118797910731290828L;

  /**
   * 分类编码
   */
  @ApiModelProperty(name = "cateCode", value = "字典分类编码", required = true)
  @SaturnColumn(description = "字典分类编码")
  private String cateCode;

  /**
   * 分类名称
   */
  @ApiModelProperty(name = "cateName", value = "字典分类名称", required = true)
  @SaturnColumn(description = "字典分类名称")
  private String cateName;

  /**
   * 分类描述
   */
  @ApiModelProperty(name = "cateDesc", value = "字典分类描述")
  @SaturnColumn(description = "字典分类描述")
  private String cateDesc;

  /**
   * 上级分类
   */
  @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne, master = false)
  @SaturnColumn(description = "父级分类")
  private DictCategoryVo parentCategory;

  /**
   * 下级分类
   */
  @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany, master = false, mappedBy = "parentCategory")
  @SaturnColumn(description = "子级组织")
  @OrderBy("createTime")
  private Set<DictCategoryVo> childCategory;

  /**
   * 字典维度下所有字典
   */
  @OrderBy("createTime")
  @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany, master = false, mappedBy = "category")
  @SaturnColumn(description = "该分组下所有字典")
  private Set<DictVo> dicts;

  /**
   * createAccount
   */
  @ApiModelProperty(name = "createAccount", value = "创建人", required = true)
  @SaturnColumn(description = "创建人")
  private String createAccount;

  /**
   * modifyAccount
   */
  @ApiModelProperty(name = "modifyAccount", value = "最后修改人", required = true)
  @SaturnColumn(description = "最后更新人")
  private String modifyAccount;

  /**
   * 创建时间
   */
  @ApiModelProperty(name = "createTime", value = "创建时间", required = true)
  @SaturnColumn(description = "创建时间")
  private Date createTime;

  /**
   * modifyTime
   */
  @ApiModelProperty(name = "modifyTime", value = "最后更新时间", required = true)
  @SaturnColumn(description = "最后更新时间")
  private Date modifyTime;

  /**
   * projectName
   */
  @ApiModelProperty(name = "projectName", value = "当前项目名工程名")
  @SaturnColumn(description = "工程名")
  private String projectName;

  /**
   * Project name is plain text with no relation to the tree; DictItemVo and DictVo carry the same
   * field.
   */
  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  /**
   * The category code is the key that DictCategoryService uses in bind, findByCode and
   * findCascadedDetailByCode, and create takes a parent's cateCode as well.
   */
  public String getCateCode() {
    return cateCode;
  }

  public void setCateCode(String cateCode) {
    this.cateCode = cateCode;
  }

  public String getCateName() {
    return cateName;
  }

  public void setCateName(String cateName) {
    this.cateName = cateName;
  }

  public String getCateDesc() {
    return cateDesc;
  }

  public void setCateDesc(String cateDesc) {
    this.cateDesc = cateDesc;
  }

  /**
   * Setting the parent here only assigns the reference; it does not add this object to the
   * parent's childCategory set, so callers must keep both sides in step themselves.
   */
  public DictCategoryVo getParentCategory() {
    return parentCategory;
  }

  public void setParentCategory(DictCategoryVo parentCategory) {
    this.parentCategory = parentCategory;
  }

  /**
   * Returns the stored set itself, not a copy, so changes made through it change this object; it
   * is null until a setter or loader fills it.
   */
  public Set<DictCategoryVo> getChildCategory() {
    return childCategory;
  }

  public void setChildCategory(Set<DictCategoryVo> childCategory) {
    this.childCategory = childCategory;
  }

  /**
   * The same live-set rule applies here: null until set, and setting a DictVo's category does not
   * add it to this set.
   */
  public Set<DictVo> getDicts() {
    return dicts;
  }

  public void setDicts(Set<DictVo> dicts) {
    this.dicts = dicts;
  }

  /**
   * Returns the stored Date instance itself; because Date is mutable, changing it also changes
   * this object's createTime, which is the key both collections are ordered by.
   */
  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  public Date getModifyTime() {
    return modifyTime;
  }

  public void setModifyTime(Date modifyTime) {
    this.modifyTime = modifyTime;
  }

  /**
   * The creator and last-modifier accounts are plain strings and are not validated in this class.
   */
  public String getCreateAccount() {
    return createAccount;
  }

  public void setCreateAccount(String createAccount) {
    this.createAccount = createAccount;
  }

  public String getModifyAccount() {
    return modifyAccount;
  }

  public void setModifyAccount(String modifyAccount) {
    this.modifyAccount = modifyAccount;
  }
}
