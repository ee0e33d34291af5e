/*
 * Describes one position for the Saturn engine and Swagger: identifying names, status, creation
 * time, ten spare strings, and relations to its organization, a parent position, child positions,
 * a position level and users. Positions form a tree through parent and children. Each position
 * belongs to one organization, whose positions set is the other side of that link. Accessors only
 * read or write their own field, so every relation must be kept consistent by the caller.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnDomain;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

/**
 * 岗位信息VO
 */
@SaturnDomain("position")
@SaturnEntity(name = "PositionVo", description = "岗位信息")
public class PositionVo extends UuidVo {

	/**
	 * Fixed serial version for serialized instances.
	 */
	private static final long serialVersionUID = -2370790346414562127L;

	/**
	 * 岗位编号
	 */
	@ApiModelProperty(name = "code", value = "岗位编号")
	@SaturnColumn(description = "岗位编号")
	private String code;

	/**
	 * 岗位名称
	 */
	@ApiModelProperty(name = "name", value = "岗位名称")
	@SaturnColumn(description = "岗位名称")
	private String name;

	/**
	 * 岗位显示名称
	 */
	@ApiModelProperty(name = "viewName", value = "岗位显示名称")
	@SaturnColumn(description = "岗位显示名称")
	private String viewName;

	/**
	 * 岗位状态
	 */
	@ApiModelProperty(name = "tstatus", value = "岗位状态")
	@SaturnColumn(description = "岗位状态")
	private Integer tstatus;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间")
	@SaturnColumn(description = "创建时间")
	private Date createTime;

	/**
	 * 扩展字段1
	 */
	@ApiModelProperty(name = "extend1", value = "扩展字段1")
	@SaturnColumn(description = "扩展字段1")
	private String extend1;

	/**
	 * 扩展字段2
	 */
	@ApiModelProperty(name = "extend2", value = "扩展字段2")
	@SaturnColumn(description = "扩展字段2")
	private String extend2;

	/**
	 * 扩展字段3
	 */
	@ApiModelProperty(name = "extend3", value = "扩展字段3")
	@SaturnColumn(description = "扩展字段3")
	private String extend3;

	/**
	 * 扩展字段4
	 */
	@ApiModelProperty(name = "extend4", value = "扩展字段4")
	@SaturnColumn(description = "扩展字段4")
	private String extend4;

	/**
	 * 扩展字段5
	 */
	@ApiModelProperty(name = "extend5", value = "扩展字段5")
	@SaturnColumn(description = "扩展字段5")
	private String extend5;

	/**
	 * 扩展字段6
	 */
	@ApiModelProperty(name = "extend6", value = "扩展字段6")
	@SaturnColumn(description = "扩展字段6")
	private String extend6;

	/**
	 * 扩展字段7
	 */
	@ApiModelProperty(name = "extend7", value = "扩展字段7")
	@SaturnColumn(description = "扩展字段7")
	private String extend7;

	/**
	 * 扩展字段8
	 */
	@ApiModelProperty(name = "extend8", value = "扩展字段8")
	@SaturnColumn(description = "扩展字段8")
	private String extend8;

	/**
	 * 扩展字段9
	 */
	@ApiModelProperty(name = "extend9", value = "扩展字段9")
	@SaturnColumn(description = "扩展字段9")
	private String extend9;

	/**
	 * 扩展字段10
	 */
	@ApiModelProperty(name = "extend10", value = "扩展字段10")
	@SaturnColumn(description = "扩展字段10")
	private String extend10;

	/**
	 * 所属组织机构
	 */
	@ApiModelProperty(name = "organization", value = "所属组织机构")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne)
	@SaturnColumn(description = "所属组织机构")
	private OrganizationVo organization;

	/**
	 * 上级岗位
	 */
	@ApiModelProperty(name = "parent", value = "上级岗位")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne)
	@SaturnColumn(description = "上级岗位")
	private PositionVo parent;

	/**
	 * 下级岗位
	 */
	@ApiModelProperty(name = "children", value = "下级岗位")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany)
	@SaturnColumn(description = "下级岗位")
	private Set<PositionVo> children;

	/**
	 * 岗位职级
	 */
	@ApiModelProperty(name = "positionLevel", value = "岗位职级")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne)
	@SaturnColumn(description = "岗位职级")
	private PositionLevelVo positionLevel;

	/**
	 * 岗位下的用户
	 */
	@ApiModelProperty(name = "users", value = "岗位下的用户")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToMany)
	@SaturnColumn(description = "岗位下的用户")
	private Set<UserVo> users;

	/**
	 * code, name and viewName are three independent strings; getViewName does not fall back to
	 * name when viewName is null.
	 */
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

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	/**
	 * tstatus is a raw Integer, and no allowed values are defined or checked here.
	 */
	public Integer getTstatus() {
		return tstatus;
	}

	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}

	/**
	 * createTime starts null here, unlike in OrganizationVo, where it defaults to the construction
	 * time.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * extend1 through extend10 are spare strings with no meaning assigned here.
	 */
	public String getExtend1() {
		return extend1;
	}

	public void setExtend1(String extend1) {
		this.extend1 = extend1;
	}

	public String getExtend2() {
		return extend2;
	}

	public void setExtend2(String extend2) {
		this.extend2 = extend2;
	}

	public String getExtend3() {
		return extend3;
	}

	public void setExtend3(String extend3) {
		this.extend3 = extend3;
	}

	public String getExtend4() {
		return extend4;
	}

	public void setExtend4(String extend4) {
		this.extend4 = extend4;
	}

	public String getExtend5() {
		return extend5;
	}

	public void setExtend5(String extend5) {
		this.extend5 = extend5;
	}

	public String getExtend6() {
		return extend6;
	}

	public void setExtend6(String extend6) {
		this.extend6 = extend6;
	}

	public String getExtend7() {
		return extend7;
	}

	public void setExtend7(String extend7) {
		this.extend7 = extend7;
	}

	public String getExtend8() {
		return extend8;
	}

	public void setExtend8(String extend8) {
		this.extend8 = extend8;
	}

	public String getExtend9() {
		return extend9;
	}

	public void setExtend9(String extend9) {
		this.extend9 = extend9;
	}

	public String getExtend10() {
		return extend10;
	}

	public void setExtend10(String extend10) {
		this.extend10 = extend10;
	}

	/**
	 * Returns the organization as last set, which is null when no link has been assigned.
	 */
	public OrganizationVo getOrganization() {
		return organization;
	}

	/**
	 * Assigning organization does not add this position to that organization's positions set, so
	 * both sides need updating.
	 */
	public void setOrganization(OrganizationVo organization) {
		this.organization = organization;
	}

	public PositionVo getParent() {
		return parent;
	}

	/**
	 * parent is many-to-one and children is one-to-many over the same type; setting parent leaves
	 * the parent's children untouched.
	 */
	public void setParent(PositionVo parent) {
		this.parent = parent;
	}

	public Set<PositionVo> getChildren() {
		return children;
	}

	/**
	 * The given set is stored by reference and null is accepted, so getChildren may return null
	 * rather than an empty set.
	 */
	public void setChildren(Set<PositionVo> children) {
		this.children = children;
	}

	public PositionLevelVo getPositionLevel() {
		return positionLevel;
	}

	/**
	 * positionLevel is many-to-one, so several positions may share one PositionLevelVo, which has
	 * no field pointing back.
	 */
	public void setPositionLevel(PositionLevelVo positionLevel) {
		this.positionLevel = positionLevel;
	}

	public Set<UserVo> getUsers() {
		return users;
	}

	/**
	 * users is many-to-many, like OrganizationVo.users, so a user may sit in several positions;
	 * setting the set here changes nothing on the UserVo side.
	 */
	public void setUsers(Set<UserVo> users) {
		this.users = users;
	}
}
