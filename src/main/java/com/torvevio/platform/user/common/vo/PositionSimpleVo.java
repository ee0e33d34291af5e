/*
 * Flattened position row for paged listings: the position's code and name, an optional user name
 * and code, an organization name and a creation time. Only code and name are marked required in
 * the Swagger metadata. The accessors are plain reads and writes.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnDomain;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 职位分页查询Vo
 * 
 *
 */
@SaturnEntity(name = "PositionSimpleVo", description = "职位分页查询Vo")
@SaturnDomain("position")
public class PositionSimpleVo extends UuidVo {

	/**
	 * Fixed serialization version; altering it invalidates previously serialized instances.
	 */
	private static final long serialVersionUID = 3653687341509833352L;

	/**
	 * 职位编码
	 */
	@ApiModelProperty(name = "code", value = "职位编码", required = true)
	@SaturnColumn(description = "职位编码")
	private String code;

	/**
	 * 职位名称
	 */
	@ApiModelProperty(name = "name", value = "职位名称", required = true)
	@SaturnColumn(description = "职位名称")
	private String name;
	/**
	 * 用户名称
	 */
	@ApiModelProperty(name = "userName", value = "用户名称", required = false)
	@SaturnColumn(description = "用户名称")
	private String userName;
	/**
	 * 用户编码
	 */
	@ApiModelProperty(name = "userCode", value = "用户编码", required = false)
	@SaturnColumn(description = "用户编码")
	private String userCode;
	/**
	 * 组织名称
	 */
	@ApiModelProperty(name = "orgName", value = "组织名称", required = false)
	@SaturnColumn(description = "组织名称")
	private String orgName;
	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间", required = false)
	@SaturnColumn(description = "创建时间")
	private Date createTime = new Date();

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * The user fields are optional in the API description, so they are often null for positions
	 * with no user.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public String getOrgName() {
		return orgName;
	}

	/**
	 * Holds only the organization name as text, not a reference to an organization object.
	 */
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	/**
	 * Unless setCreateTime replaces it, this returns the moment the object was constructed.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	/**
	 * Keeps the given Date reference without copying, so later mutation of that Date changes this
	 * value. Null is accepted.
	 */
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

}
