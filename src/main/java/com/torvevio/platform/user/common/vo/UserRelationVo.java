/*
 * Represents one organization and position assignment of a user extension, the child side of
 * UserExtendVo.userRelation, with userExtend pointing back to its parent. Alongside the
 * organization, position, level, role and superior values, it records an operation type and a
 * main-position flag, both as Integers. Fields are only stored and returned, with no checks.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnDomain;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

/**
 * 用户关联信息Vo
 */
@SaturnDomain("user")
@SaturnEntity(description = "用户关联信息", name = "UserRelationVo")
public class UserRelationVo extends UuidVo {

	/**
	 * 用户扩展Vo
	 */
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne, mappedBy = "userRelation")
	@SaturnColumn(description = "用户信息")
	private UserExtendVo userExtend;

	/**
	 * 所属组织机构
	 */
	@ApiModelProperty(name = "orgName", value = "组织名称", required = false)
	@SaturnColumn(description = "组织名称")
	private String orgName;

	/**
	 * 操作类型
	 */
	@ApiModelProperty(name = "operationType", value = "操作类型", required = false)
	@SaturnColumn(description = "操作类型")
	private Integer operationType;

	/**
	 * 职位等级名称
	 */
	@ApiModelProperty(name = "positionLevelName", value = "职位级别名称", required = false)
	@SaturnColumn(description = "职位级别名称")
	private String positionLevelName;

	/**
	 * 是否主岗位
	 */
	@ApiModelProperty(name = "mainPosition", value = "是否主职位", required = false)
	@SaturnColumn(description = "是否主职位")
	private Integer mainPosition;

	/**
	 * 权限角色名称
	 */
	@ApiModelProperty(name = "authorityRoleName", value = "权限角色名称", required = false)
	@SaturnColumn(description = "权限角色名称")
	private String authorityRoleName;

	/**
	 * 上级
	 */
	@ApiModelProperty(name = "superior", value = "上级", required = false)
	@SaturnColumn(description = "上级")
	private String superior;

	/**
	 * 组织机构编码
	 */
	@ApiModelProperty(name = "orgCode", value = "组织编码", required = false)
	@SaturnColumn(description = "组织编码")
	private String orgCode;

	/**
	 * 职位等级编码
	 */
	@ApiModelProperty(name = "positionLevelCode", value = "职位级别编码", required = false)
	@SaturnColumn(description = "职位级别编码")
	private String positionLevelCode;

	/**
	 * 权限角色编码
	 */
	@ApiModelProperty(name = "authorityRoleCode", value = "权限角色编码", required = false)
	@SaturnColumn(description = "权限角色编码")
	private String authorityRoleCode;

	/**
	 * 上级编码
	 */
	@ApiModelProperty(name = "superiorCode", value = "上级编码", required = false)
	@SaturnColumn(description = "上级编码")
	private String superiorCode;

	/**
	 * 职位名称
	 */
	@ApiModelProperty(name = "position", value = "职位名称", required = false)
	@SaturnColumn(description = "职位名称")
	private String positionName;

	/**
	 * 职位编码
	 */
	@ApiModelProperty(name = "positionCode", value = "职位编码", required = false)
	@SaturnColumn(description = "职位编码")
	private String positionCode;

	/**
	 * Each instance is one relation row of a user extension. It carries the organization,
	 * position, position level, authority role and superior data that UserExtendDetailVo flattens
	 * for listing. Names and codes are held in separate fields and are not derived from each
	 * other.
	 */
	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getPositionLevelName() {
		return positionLevelName;
	}

	public void setPositionLevelName(String positionLevelName) {
		this.positionLevelName = positionLevelName;
	}

	public String getAuthorityRoleName() {
		return authorityRoleName;
	}

	public void setAuthorityRoleName(String authorityRoleName) {
		this.authorityRoleName = authorityRoleName;
	}

	/**
	 * orgCode is the only organization identifier held here; the organization itself is not
	 * referenced as an object.
	 */
	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	/**
	 * Exposed in the API model under the name position, while the field and its accessors use
	 * positionName.
	 */
	public String getPositionName() {
		return positionName;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

	/**
	 * positionLevelCode and positionLevelName match the pair of the same names in
	 * UserExtendDetailVo, which carries them as one flat value per listed user.
	 */
	public String getPositionLevelCode() {
		return positionLevelCode;
	}

	public void setPositionLevelCode(String positionLevelCode) {
		this.positionLevelCode = positionLevelCode;
	}

	/**
	 * authorityRoleCode pairs with authorityRoleName; the getters return the stored values
	 * directly, with no fallback between them.
	 */
	public String getAuthorityRoleCode() {
		return authorityRoleCode;
	}

	public void setAuthorityRoleCode(String authorityRoleCode) {
		this.authorityRoleCode = authorityRoleCode;
	}

	public String getSuperiorCode() {
		return superiorCode;
	}

	public void setSuperiorCode(String superiorCode) {
		this.superiorCode = superiorCode;
	}

	/**
	 * Back reference to the parent; its ManyToOne annotation names userRelation as mappedBy, the
	 * field in UserExtendVo that holds these rows.
	 */
	public UserExtendVo getUserExtend() {
		return userExtend;
	}

	/**
	 * Setting this does not add the row to the parent's userRelation set, so the caller has to set
	 * both sides for them to agree in memory.
	 */
	public void setUserExtend(UserExtendVo userExtend) {
		this.userExtend = userExtend;
	}

	/**
	 * Integer with no constants or range check here, so any value or null is accepted.
	 */
	public Integer getOperationType() {
		return operationType;
	}

	public void setOperationType(Integer operationType) {
		this.operationType = operationType;
	}

	/**
	 * Also an Integer rather than a boolean; null, meaning unset, is distinct from any numeric
	 * flag value.
	 */
	public Integer getMainPosition() {
		return mainPosition;
	}

	public void setMainPosition(Integer mainPosition) {
		this.mainPosition = mainPosition;
	}

	/**
	 * superior and superiorCode are independent; the setter of one never clears the other.
	 */
	public String getSuperior() {
		return superior;
	}

	public void setSuperior(String superior) {
		this.superior = superior;
	}

}
