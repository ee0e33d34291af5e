/*
 * Flat row used by the paged user query: UserExtendEntityService.findByConditions takes one
 * instance as its condition and returns a Page of them, so one type describes both the filter and
 * the listed rows. It combines user-level data (type, code, name, account, lock and use status)
 * with single organization, position, role, superior and customer values. UserRelationVo and
 * CustomRelationVo keep those values in separate per-user rows. There are only getters and
 * setters, with no derivation between fields.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnDomain;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

/**
 * 用户分页显示Vo
 */
@SaturnEntity(name = "UserExtendDetailVo", description = "用户分页查询使用vo")
@SaturnDomain("user")
public class UserExtendDetailVo extends UuidVo {

	/**
	 * 用户类型
	 */
	@ApiModelProperty(name = "userType", value = "用户类型", required = false)
	@SaturnColumn(description = "用户类型")
	private Integer userType;

	/**
	 * 用户编号
	 */
	@SaturnColumn(description = "用户编码")
	private String code;

	/**
	 * 用户名称
	 */
	@SaturnColumn(description = "用户名", length = 64, nullable = false)
	private String userName;

	/**
	 * 用户登录账号
	 */
	@SaturnColumn(description = "登录账号", length = 64, nullable = false, unique = true)
	private String account;

	/**
	 * 所属职位
	 */
	@ApiModelProperty(name = "positionCode", value = "职位编码", required = false)
	@SaturnColumn(description = "职位编码")
	private String positionCode;

	/**
	 * 职位名称
	 */
	@ApiModelProperty(name = "positionName", value = "职位名称", required = false)
	@SaturnColumn(description = "职位名称")
	private String positionName;

	/**
	 * 职位等级
	 */
	@ApiModelProperty(name = "positionLevelCode", value = "职位级别编码", required = false)
	@SaturnColumn(description = "职位级别编码")
	private String positionLevelCode;

	/**
	 * 职位级别名称
	 */
	@ApiModelProperty(name = "positionLevelName", value = "职位级别名称", required = false)
	@SaturnColumn(description = "职位级别名称")
	private String positionLevelName;

	/**
	 * 上级
	 */
	@ApiModelProperty(name = "superiorCode", value = "上级编码", required = false)
	@SaturnColumn(description = "上级编码")
	private String superiorCode;

	/**
	 * 上级
	 */
	@ApiModelProperty(name = "superior", value = "上级", required = false)
	@SaturnColumn(description = "上级")
	private String superior;

	/**
	 * 所属组织机构编码
	 */
	@ApiModelProperty(name = "orgCode", value = "组织编码", required = false)
	@SaturnColumn(description = "组织编码")
	private String orgCode;

	/**
	 * 所属组织机构名称
	 */
	@ApiModelProperty(name = "orgName", value = "组织名称", required = false)
	@SaturnColumn(description = "组织名称")
	private String orgName;

	/**
	 * 权限角色
	 */
	@ApiModelProperty(name = "authorityRoleCode", value = "权限角色编码", required = false)
	@SaturnColumn(description = "权限角色编码")
	private String authorityRoleCode;

	/**
	 * Display name paired with authorityRoleCode; both are set on their own, and nothing keeps
	 * them in step.
	 */
	@ApiModelProperty(name = "authorityRoleName", value = "权限角色名称", required = false)
	@SaturnColumn(description = "权限角色名称")
	private String authorityRoleName;

	/**
	 * 锁定状态
	 */
	@SaturnColumn(description = "锁定状态")
	private Integer lockStatus;

	/**
	 * 启用状态
	 */
	@SaturnColumn(description = "启用状态", nullable = false)
	private Integer useStatus;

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
	 * Documented under the same name as the field, unlike CustomRelationVo, which publishes this
	 * value as role.
	 */
	@ApiModelProperty(name = "customRole", value = "角色", required = false)
	@SaturnColumn(description = "客户角色")
	private String customRole;

	/**
	 * Code counterpart of customRole; it is published as customRoleCode here but as roleCode in
	 * CustomRelationVo, so clients mapping between the two types must rename it.
	 */
	@ApiModelProperty(name = "customRoleCode", value = "客户角色编码", required = false)
	@SaturnColumn(description = "客户角色编码")
	private String customRoleCode;

	public Integer getUserType() {
		return userType;
	}

	public void setUserType(Integer userType) {
		this.userType = userType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Declared unique and non-nullable in its column annotation, so it identifies one user; it is
	 * the key that findDetailsByAccount looks up by.
	 */
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPositionLevelCode() {
		return positionLevelCode;
	}

	public void setPositionLevelCode(String positionLevelCode) {
		this.positionLevelCode = positionLevelCode;
	}

	/**
	 * superiorCode and superior are separate fields with no link between them; a row may carry
	 * either, both or neither.
	 */
	public String getSuperiorCode() {
		return superiorCode;
	}

	public void setSuperiorCode(String superiorCode) {
		this.superiorCode = superiorCode;
	}

	public String getSuperior() {
		return superior;
	}

	public void setSuperior(String superior) {
		this.superior = superior;
	}

	public String getAuthorityRoleCode() {
		return authorityRoleCode;
	}

	public void setAuthorityRoleCode(String authorityRoleCode) {
		this.authorityRoleCode = authorityRoleCode;
	}

	/**
	 * Boxed Integer: null means no status was set, and a caller filtering or displaying this row
	 * has to handle that apart from any numeric value.
	 */
	public Integer getLockStatus() {
		return lockStatus;
	}

	public void setLockStatus(Integer lockStatus) {
		this.lockStatus = lockStatus;
	}

	/**
	 * Declared non-nullable in its column annotation, unlike lockStatus; the setter still accepts
	 * null, so no check is made here.
	 */
	public Integer getUseStatus() {
		return useStatus;
	}

	public void setUseStatus(Integer useStatus) {
		this.useStatus = useStatus;
	}

	/**
	 * These customer fields hold one customer per row, while UserExtendVo keeps a set of
	 * CustomRelationVo.
	 */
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

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	/**
	 * positionName and positionCode, like the other name and code pairs, are stored separately;
	 * setting one never updates the other.
	 */
	public String getPositionName() {
		return positionName;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}

	public String getPositionLevelName() {
		return positionLevelName;
	}

	public void setPositionLevelName(String positionLevelName) {
		this.positionLevelName = positionLevelName;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	/**
	 * Last accessor pair; every field in this class is read and written only through these plain
	 * accessors, with no validation or defaulting.
	 */
	public String getAuthorityRoleName() {
		return authorityRoleName;
	}

	public void setAuthorityRoleName(String authorityRoleName) {
		this.authorityRoleName = authorityRoleName;
	}

}
