/*
 * Transfer object for one dictionary import task. It records where the uploaded file was stored
 * and under which names, and whether and when the import ran and by whom. It carries the result
 * code, a nested DictImportDetailVo with the counts, and audit accounts and times. Setters only
 * assign, and nested objects and dates are shared by reference.
 */
package com.torvevio.platform.dictionary.common.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 字典导入的记录信息
 */
@ApiModel(value = "DictImportVo", description = "字典导入的记录信息")
public class DictImportVo extends UuidVo {

  /**
   * A fixed version id; changing it breaks deserialization of earlier serialized instances.
   */
  private static final long serialVersionUID = 5206817358417740243L;

  /**
   * 文件在本地存储路径
   */
  @ApiModelProperty(name = "relativeLocal", value = "文件在本地存储路径")
  private String relativeLocal;

  /**
   * 重命名后的文件名字
   */
  @ApiModelProperty(name = "fileName", value = "重命名后的文件名字")
  private String fileName;

  /**
   * 上传文件原名
   */
  @ApiModelProperty(name = "originalFileName", value = "上传文件原名")
  private String originalFileName;

  /**
   * 本次任务是否最终执行,true:已执行，false：未执行
   */
  @ApiModelProperty(name = "executed", value = "本次任务是否最终执行,true:已执行，false：未执行")
  private Boolean executed;

  /**
   * 任务执行人
   */
  @ApiModelProperty(name = "executor", value = "任务执行人")
  private String executor;

  /**
   * 执行时间
   */
  @ApiModelProperty(name = "executeTime", value = "执行时间")
  private Date executeTime;

  /**
   * 执行结果，1：成功，0：失败
   */
  @ApiModelProperty(name = "executeResult", value = "执行结果，1：成功，0：失败")
  private Integer executeResult;

  /**
   * 导入明细
   */
  @ApiModelProperty(name = "detail", value = "导入明细")
  private DictImportDetailVo detail;

  /**
   * 创建人
   */
  @ApiModelProperty(name = "createAccount", value = "创建人")
  private String createAccount;

  /**
   * 创建时间
   */
  @ApiModelProperty(name = "createTime", value = "创建时间")
  private Date createTime;

  /**
   * 最后修改人
   */
  @ApiModelProperty(name = "modifyAccount", value = "最后修改人")
  private String modifyAccount;

  /**
   * 最后修改时间
   */
  @ApiModelProperty(name = "modifyTime", value = "最后修改时间")
  private Date modifyTime;

  /**
   * The local storage path, kept apart from the file names below.
   */
  public String getRelativeLocal() {
    return relativeLocal;
  }

  public void setRelativeLocal(String relativeLocal) {
    this.relativeLocal = relativeLocal;
  }

  /**
   * fileName is the renamed file; originalFileName below keeps the uploaded name, so both are
   * needed to map one to the other.
   */
  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getOriginalFileName() {
    return originalFileName;
  }

  public void setOriginalFileName(String originalFileName) {
    this.originalFileName = originalFileName;
  }

  /**
   * A Boolean with three states: null means unset, and using it directly in a condition throws
   * NullPointerException when it is null.
   */
  public Boolean getExecuted() {
    return executed;
  }

  public void setExecuted(Boolean executed) {
    this.executed = executed;
  }

  public String getExecutor() {
    return executor;
  }

  public void setExecutor(String executor) {
    this.executor = executor;
  }

  /**
   * Returns the stored Date itself; a caller who changes it alters this record.
   */
  public Date getExecuteTime() {
    return executeTime;
  }

  public void setExecuteTime(Date executeTime) {
    this.executeTime = executeTime;
  }

  /**
   * 1 and 0 are the documented values, but any Integer, including null, is accepted.
   */
  public Integer getExecuteResult() {
    return executeResult;
  }

  public void setExecuteResult(Integer executeResult) {
    this.executeResult = executeResult;
  }

  /**
   * The nested detail is returned by reference, so updating its counts updates this record too.
   */
  public DictImportDetailVo getDetail() {
    return detail;
  }

  public void setDetail(DictImportDetailVo detail) {
    this.detail = detail;
  }

  /**
   * createAccount and the executor above are separate fields; nothing here links them.
   */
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

  /**
   * The same by-reference rule as executeTime applies to modifyTime.
   */
  public Date getModifyTime() {
    return modifyTime;
  }

  public void setModifyTime(Date modifyTime) {
    this.modifyTime = modifyTime;
  }
}
