/*
 * Holds one customer link of a user extension: the customer name and code plus the role the user
 * has for that customer. Its userExtend field points back to the owning UserExtendVo, whose
 * customRelation set declares mappedBy userExtend. The class holds only getters and setters, with
 * no logic.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnDomain;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

/**
 * 关联客户Vo
 */
@SaturnDomain("user")
@SaturnEntity(description = "关联客户", name = "CustomRelationVo")
public class CustomRelationVo extends UuidVo {

	/**
	 * 用户扩展Vo
	 */
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne, mappedBy = "userRelation")
	@SaturnColumn(description = "用户信息")
	private UserExtendVo userExtend;

	/**
	 * 关联客户
	 */
	@ApiModelProperty(name = "custom", value = "关联客户", required = false)
	@SaturnColumn(description = "关联客户")
	private String custom;

	/**
	 * 客户编码
	 */
	@ApiModelProperty(name = "customCode", value = "关联客户编码", required = false)
	@SaturnColumn(description = "关联客户编码")
	private String customCode;

	/**
	 * Documented in the API model as role, while the field and its accessors use customRole, so
	 * clients reading the generated docs see the shorter name.
	 */
	@ApiModelProperty(name = "role", value = "客户角色", required = false)
	@SaturnColumn(description = "客户角色")
	private String customRole;

	/**
	 * Same split as above: documented as roleCode, but reached through getCustomRoleCode and
	 * setCustomRoleCode.
	 */
	@ApiModelProperty(name = "roleCode", value = "客户角色编码", required = false)
	@SaturnColumn(description = "客户角色编码")
	private String customRoleCode;

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	public String getCustomCode() {
		return customCode;
	}

	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}

	/**
	 * Returns the stored parent reference as it is, so changes made through it are seen by the
	 * owner.
	 */
	public UserExtendVo getUserExtend() {
		return userExtend;
	}

	public void setUserExtend(UserExtendVo userExtend) {
		this.userExtend = userExtend;
	}

	public String getCustomRole() {
		return customRole;
	}

	public void setCustomRole(String customRole) {
		this.customRole = customRole;
	}

	public String getCustomRoleCode() {
		return customRoleCode;
	}

	public void setCustomRoleCode(String customRoleCode) {
		this.customRoleCode = customRoleCode;
	}
}
