/*
 * JPA entity for dictionary categories, stored in table engine_category_dict. Categories form a
 * tree through a parent reference held in parent_id, with the children as the inverse side. A
 * category also has a one-to-many set of DictEntity, owned by that entity's category field. All
 * relations load lazily and no cascade is declared, so saving a category does not save its
 * children or dictionaries.
 */
package com.torvevio.platform.dictionary.service.local.entity;

import com.torvevio.platform.common.entity.UuidOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * 字典分类，分类可以形成树状结构，每个分类下挂多个字典
 */
@ApiModel(value = "DictCategoryEntity", description = "字典分类")
@Entity
@Table(name = "engine_category_dict")
public class DictCategoryEntity extends UuidOpEntity {

  /**
   * A fixed version id; changing it breaks deserialization of earlier serialized instances.
   */
  private static final long serialVersionUID = 8118797910731290828L;

  /**
   * A unique, non-null column, so a duplicate or missing code fails at the database constraint
   * when the row is written.
   */
  @ApiModelProperty(name = "cateCode", value = "分类编码", required = true)
  @Column(name = "cate_code", nullable = false, unique = true, columnDefinition = "varchar(255) COMMENT '分类编码'")
  @SaturnColumn(description = "分类编码")
  private String cateCode;

  /**
   * Required in the database but not unique, so two categories may share a name.
   */
  @ApiModelProperty(name = "cateName", value = "分类名称", required = true)
  @Column(name = "cate_name", nullable = false, columnDefinition = "varchar(255) COMMENT '分类名称'")
  @SaturnColumn(description = "分类名称")
  private String cateName;

  /**
   * Optional; null is allowed.
   */
  @ApiModelProperty(name = "cateDesc", value = "分类描述")
  @Column(name = "cate_desc", columnDefinition = "varchar(255) COMMENT '分类描述'")
  @SaturnColumn(description = "分类描述")
  private String cateDesc;

  /**
   * 父级分类
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "parent_id", columnDefinition = "varchar(255) COMMENT '父级分类'")
  @SaturnColumn(description = "父级分类")
  private DictCategoryEntity parentCategory;

  /**
   * 子级分类
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "parentCategory")
  @SaturnColumn(description = "子级分类")
  private Set<DictCategoryEntity> childCategory;

  /**
   * 分类下的字典
   */
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "category")
  @SaturnColumn(description = "分类下的字典")
  private Set<DictEntity> dicts;

  /**
   * A nullable column; the entity itself sets no default.
   */
  @ApiModelProperty(name = "projectName", value = "当前项目名工程名")
  @Column(name = "project_name", columnDefinition = "varchar(255) COMMENT '工程名'")
  @SaturnColumn(description = "工程名")
  private String projectName;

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
   * A lazy association, so reading it after the persistence context has closed can fail; a null
   * parent is allowed by the mapping.
   */
  public DictCategoryEntity getParentCategory() {
    return parentCategory;
  }

  /**
   * This side owns parent_id, so setting the parent here is what moves a category in the tree.
   */
  public void setParentCategory(DictCategoryEntity parentCategory) {
    this.parentCategory = parentCategory;
  }

  public Set<DictCategoryEntity> getChildCategory() {
    return childCategory;
  }

  /**
   * Inverse side, mapped by parentCategory: changing only this set does not change parent_id, so
   * each child's parentCategory must be set as well.
   */
  public void setChildCategory(Set<DictCategoryEntity> childCategory) {
    this.childCategory = childCategory;
  }

  public Set<DictEntity> getDicts() {
    return dicts;
  }

  /**
   * Inverse side owned by DictEntity's category field; adding to this set alone does not link a
   * dictionary in the database.
   */
  public void setDicts(Set<DictEntity> dicts) {
    this.dicts = dicts;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
