/*
 * Maps one document node to the venus_document index through Spring Data Elasticsearch. Text
 * fields are analyzed for full-text search, Keyword fields are stored as exact values, and dates
 * are stored as epoch milliseconds; DocumentServiceImpl converts between this and DocumentVo.
 */
package com.torvevio.platform.venus.service.local.entity;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.DateFormat;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;

/**
 * 文档结构（树形节点）信息，保存在Elasticsearch中。树形关系只记录父节点id，树由服务层组装
 */
@Document(indexName = "venus_document")
public class DocumentEntity implements Serializable {

  /**
   * Used by Java serialization; changing it stops earlier serialized forms from being read.
   */
  private static final long serialVersionUID = 3841906318236725145L;

  /** 文档id */
  @Id
  private String id;

  /** 文档标题，参与关键字搜索 */
  @Field(type = FieldType.Text)
  private String title;

  /** 同一父节点下的排序 */
  @Field(type = FieldType.Integer)
  private Integer sort;

  /** 父节点id，根节点为null */
  @Field(type = FieldType.Keyword)
  private String parentId;

  /** 文档内容，参与关键字搜索 */
  @Field(type = FieldType.Text)
  private String content;

  /**
   * Keyword, so account names are matched whole, not split into tokens.
   */
  @Field(type = FieldType.Keyword)
  private String createAccount;

  /**
   * Written once at create time, or copied from the file on import.
   */
  @Field(type = FieldType.Date, format = DateFormat.epoch_millis)
  private Date createTime;

  /**
   * Account of the last update, taken from the Principal name.
   */
  @Field(type = FieldType.Keyword)
  private String modifyAccount;

  /**
   * Stored as milliseconds since the epoch and refreshed on every update.
   */
  @Field(type = FieldType.Date, format = DateFormat.epoch_millis)
  private Date modifyTime;

  /**
   * Generated as a random UUID on create but kept as given on import, so re-importing an export
   * overwrites the same documents.
   */
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public Integer getSort() {
    return sort;
  }

  public void setSort(Integer sort) {
    this.sort = sort;
  }

  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  public String getCreateAccount() {
    return createAccount;
  }

  public void setCreateAccount(String createAccount) {
    this.createAccount = createAccount;
  }

  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  public String getModifyAccount() {
    return modifyAccount;
  }

  public void setModifyAccount(String modifyAccount) {
    this.modifyAccount = modifyAccount;
  }

  public Date getModifyTime() {
    return modifyTime;
  }

  public void setModifyTime(Date modifyTime) {
    this.modifyTime = modifyTime;
  }
}
