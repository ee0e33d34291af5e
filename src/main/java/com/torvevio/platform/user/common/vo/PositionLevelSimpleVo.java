/*
 * Flattened position-level row for paged listings: the level's code and name, the code and name of
 * the role it maps to, a state and a creation time. The Swagger required flags on the first five
 * fields only mark them in the API description. Nothing in this class checks that they are set.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnDomain;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * 职级分页查询Vo
 * 
 *
 */
@SaturnEntity(name = "PositionLevelSimpleVo", description = "职级分页查询Vo")
@SaturnDomain("positionlevel")
public class PositionLevelSimpleVo extends UuidVo {

	/**
	 * Fixed serialization version; changing it breaks reading instances serialized before.
	 */
	private static final long serialVersionUID = -4063808489857078316L;

	/**
	 * 职级编码
	 */
	@ApiModelProperty(name = "code", value = "职级编码", required = true)
	@SaturnColumn(description = "职级编码")
	private String code;
	/**
	 * 职级名称
	 */
	@ApiModelProperty(name = "name", value = "职级名称", required = true)
	@SaturnColumn(description = "职级名称")
	private String name;
	/**
	 * 角色编码
	 */
	@ApiModelProperty(name = "roleCode", value = "角色编码", required = true)
	@SaturnColumn(description = "角色编码")
	private String roleCode;
	/**
	 * 角色名称
	 */
	@ApiModelProperty(name = "roleName", value = "角色名称", required = true)
	@SaturnColumn(description = "角色名称")
	private String roleName;
	/**
	 * 职级状态
	 */
	@ApiModelProperty(name = "state", value = "职级状态", required = true)
	@SaturnColumn(description = "职级状态")
	private Integer state;
	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间", required = false)
	@SaturnColumn(description = "创建时间")
	private Date createTime = new Date();

	public String getCode() {
		return code;
	}

	/**
	 * No check for null, blank or duplicate codes; whatever is passed is kept.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoleCode() {
		return roleCode;
	}

	/**
	 * The role code is stored separately from roleName. Setting one never updates the other, so
	 * callers must keep the pair consistent.
	 */
	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public Integer getState() {
		return state;
	}

	/**
	 * State is an Integer and may be null. No range of values is enforced here.
	 */
	public void setState(Integer state) {
		this.state = state;
	}

}
