/*
 * Flat, serializable row pairing one organization's details (id, codes, names, status, audit
 * fields) with one dictionary item's id and value, and the element type of the page returned by
 * the service's findByConditions. It holds data only: each field is a private property with a
 * plain getter and setter and no checks, so nulls pass straight through.
 */
package com.torvevio.platform.dictionary.common.vo;

import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * The Saturn entity name repeats the simple class name, and both annotations carry the same
 * description.
 */
@ApiModel(value = "数据字典明细与组织的映射vo")
@SaturnEntity(name = "DictItemOrgMappingQueryVo", description = "数据字典明细与组织的映射vo")
public class DictItemOrgMappingQueryVo implements Serializable {

	/**
	 * Fixed so serialized instances stay readable across compatible changes; changing it makes
	 * earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = -1482773975574316278L;

	/**
	 * 组织id
	 */ 
	@ApiModelProperty("组织id")
	@SaturnColumn(description = "组织id")
	private String id;

	/**
	 * 组织编码
	 */
	@ApiModelProperty("组织编码")
	@SaturnColumn(description = "组织编码")
	private String code;
	
	/**
	 * 组织名称
	 */
	@ApiModelProperty("组织名称")
	@SaturnColumn(description = "组织名称")
	private String orgName;
	
	/**
	 * 数据字典明细id
	 */
	@ApiModelProperty("数据字典明细id")
	@SaturnColumn(description = "数据字典明细id")
	private String dictItemId;
	
	/**
	 * 数据字典值
	 */
	@ApiModelProperty("数据字典值")
	@SaturnColumn(description = "数据字典值")
	private String dictValue;
	
	/**
	 * 组织编码
	 */
	@ApiModelProperty("组织编码")
	@SaturnColumn(description = "组织编码")
	private String orgCode;
	
	/**
	 * 父组织名称
	 */
	@ApiModelProperty("父组织名称")
	@SaturnColumn(description = "父组织名称")
	private String parentName;
	
	/**
	 * 组织状态
	 */
	@ApiModelProperty("组织状态")
	@SaturnColumn(description = "组织状态")
	private Integer tstatus;
	
	/**
	 * 组织创建人
	 */
	@ApiModelProperty("组织创建人")
	@SaturnColumn(description = "组织创建人")
	private String createUser;
	
	/**
	 * 创建时间
	 */
	@ApiModelProperty("创建时间")
	@SaturnColumn(description = "创建时间")
	private Date createTime;
	
	/**
	 * 修改人
	 */
	@ApiModelProperty("修改人")
	@SaturnColumn(description = "修改人")
	private String updateUser;
	
	/**
	 * 修改时间
	 */
	@ApiModelProperty("修改时间")
	@SaturnColumn(description = "修改时间")
	private String updateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * code and orgCode are separate fields with the same description, and nothing here keeps them
	 * equal, so whoever fills the row must set the one its readers use.
	 */
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getDictItemId() {
		return dictItemId;
	}

	public void setDictItemId(String dictItemId) {
		this.dictItemId = dictItemId;
	}

	public String getDictValue() {
		return dictValue;
	}

	public void setDictValue(String dictValue) {
		this.dictValue = dictValue;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	/**
	 * Integer rather than int, so an unset status reads as null; findByConditions takes its
	 * tstatus filter as the same boxed type.
	 */
	public Integer getTstatus() {
		return tstatus;
	}

	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	/**
	 * Returns the stored Date itself, so changing it through this reference changes the row.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	/**
	 * Held as a String while createTime is a Date, so any formatting has to happen before
	 * setUpdateTime is called.
	 */
	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
