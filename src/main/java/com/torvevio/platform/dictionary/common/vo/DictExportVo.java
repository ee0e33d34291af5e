/*
 * Transfer object for one dictionary export record, built on UuidVo. It holds the exported items
 * as one string, plus who exported them and audit accounts and times. Swagger annotations only
 * document the fields. Setters assign without checks.
 */
package com.torvevio.platform.dictionary.common.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 字典导出的记录信息
 */
@ApiModel(value = "DictExportVo", description = "字典导出的记录信息")
public class DictExportVo extends UuidVo {

  /**
   * A fixed version id; changing it breaks deserialization of earlier serialized instances.
   */
  private static final long serialVersionUID = -3178204425146283710L;

  /**
   * 导出数据项
   */
  @ApiModelProperty(name = "datas", value = "导出数据项")
  private String datas;

  /**
   * 导出人
   */
  @ApiModelProperty(name = "creator", value = "导出人")
  private String creator;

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
   * The items are held as a single String, so whoever fills it must serialize them to text first,
   * and readers must parse them back.
   */
  public String getDatas() {
    return datas;
  }

  public void setDatas(String datas) {
    this.datas = datas;
  }

  /**
   * creator and createAccount are separate fields; nothing here keeps them equal.
   */
  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public String getCreateAccount() {
    return createAccount;
  }

  public void setCreateAccount(String createAccount) {
    this.createAccount = createAccount;
  }

  /**
   * Returns the stored Date itself; Date is mutable, so a caller's change alters this record.
   */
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
   * The same by-reference rule applies to modifyTime.
   */
  public Date getModifyTime() {
    return modifyTime;
  }

  public void setModifyTime(Date modifyTime) {
    this.modifyTime = modifyTime;
  }
}
