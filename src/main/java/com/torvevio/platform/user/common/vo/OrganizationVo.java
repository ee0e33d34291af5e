/*
 * Describes one organization node for the Saturn engine and Swagger: scalar attributes, audit
 * fields, ten spare extension strings, and relations to a parent organization, child
 * organizations, users and positions. Accessors only read or write their own field, so no rule
 * linking related fields is enforced here. Two fields have starting values: sortIndex begins at
 * 100, and createTime is set to the moment the object is built. All other fields start null.
 * PositionVo.organization is the other side of positions, and this class does nothing to keep the
 * two sides in step.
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
 * 组织机构信息VO
 */
@SaturnDomain("organization")
@SaturnEntity(name = "OrganizationVo", description = "组织机构信息")
public class OrganizationVo extends UuidVo {

	/**
	 * Fixed serial version for serialized instances, which must stay aligned with the field
	 * layout.
	 */
	private static final long serialVersionUID = 4021755628788994730L;

	/**
	 * 组织机构编号
	 */
	@ApiModelProperty(name = "code", value = "组织机构编号")
	@SaturnColumn(description = "组织机构编号")
	private String code;

	/**
	 * 组织机构名称
	 */
	@ApiModelProperty(name = "orgName", value = "组织机构名称")
	@SaturnColumn(description = "组织机构名称")
	private String orgName;

	/**
	 * 组织机构类型
	 */
	@ApiModelProperty(name = "type", value = "组织机构类型")
	@SaturnColumn(description = "组织机构类型")
	private Integer type;

	/**
	 * 组织机构描述
	 */
	@ApiModelProperty(name = "description", value = "组织机构描述")
	@SaturnColumn(description = "组织机构描述")
	private String description;

	/**
	 * 排序
	 */
	@ApiModelProperty(name = "sortIndex", value = "排序")
	@SaturnColumn(description = "排序")
	private Integer sortIndex = 100;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间")
	@SaturnColumn(description = "创建时间")
	private Date createTime = new Date();

	/**
	 * 修改时间
	 */
	@ApiModelProperty(name = "updateTime", value = "修改时间")
	@SaturnColumn(description = "修改时间")
	private Date updateTime;

	/**
	 * 创建人
	 */
	@ApiModelProperty(name = "createUser", value = "创建人")
	@SaturnColumn(description = "创建人")
	private String createUser;

	/**
	 * 修改人
	 */
	@ApiModelProperty(name = "updateUser", value = "修改人")
	@SaturnColumn(description = "修改人")
	private String updateUser;

	/**
	 * 组织机构状态
	 */
	@ApiModelProperty(name = "tstatus", value = "组织机构状态")
	@SaturnColumn(description = "组织机构状态")
	private Integer tstatus;

	/**
	 * 组织机构层级
	 */
	@ApiModelProperty(name = "level", value = "组织机构层级")
	@SaturnColumn(description = "组织机构层级")
	private Integer level;

	/**
	 * 是否叶子节点
	 */
	@ApiModelProperty(name = "leaf", value = "是否叶子节点")
	@SaturnColumn(description = "是否叶子节点")
	private Boolean leaf;

	/**
	 * 降维编码
	 */
	@ApiModelProperty(name = "dimensionalityCode", value = "降维编码")
	@SaturnColumn(description = "降维编码")
	private String dimensionalityCode;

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
	 * 上级组织机构
	 */
	@ApiModelProperty(name = "parent", value = "上级组织机构")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne)
	@SaturnColumn(description = "上级组织机构")
	private OrganizationVo parent;

	/**
	 * 下级组织机构
	 */
	@ApiModelProperty(name = "child", value = "下级组织机构")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany)
	@SaturnColumn(description = "下级组织机构")
	private Set<OrganizationVo> child;

	/**
	 * 组织机构下的用户
	 */
	@ApiModelProperty(name = "users", value = "组织机构下的用户")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToMany)
	@SaturnColumn(description = "组织机构下的用户")
	private Set<UserVo> users;

	/**
	 * 组织机构下的岗位
	 */
	@ApiModelProperty(name = "positions", value = "组织机构下的岗位")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany)
	@SaturnColumn(description = "组织机构下的岗位")
	private Set<PositionVo> positions;

	/**
	 * code is a plain nullable string, and this class does not check it for uniqueness.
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

	/**
	 * type and tstatus are raw Integers; this class defines no allowed values for them and does
	 * not validate them.
	 */
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * description is a nullable string with no length limit applied in this class.
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns 100 for a freshly built instance unless setSortIndex has changed it; setting null
	 * makes it return null.
	 */
	public Integer getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(Integer sortIndex) {
		this.sortIndex = sortIndex;
	}

	/**
	 * Defaults to the construction time, so an object built long before it is saved carries that
	 * earlier time unless it is overwritten.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Unlike createTime, updateTime has no default and stays null until it is set.
	 */
	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * createUser and updateUser are plain strings filled in by callers; this class never reads the
	 * current login to set them.
	 */
	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public void setUpdateUser(String updateUser) {
		this.updateUser = updateUser;
	}

	public Integer getTstatus() {
		return tstatus;
	}

	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}

	/**
	 * level, leaf and dimensionalityCode are stored independently, so nothing here checks that
	 * leaf agrees with child or that level matches the depth reached through parent.
	 */
	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	/**
	 * This is a boxed Boolean, so it can hold null as well as true or false, and unboxing it
	 * without a null check can throw.
	 */
	public Boolean getLeaf() {
		return leaf;
	}

	public void setLeaf(Boolean leaf) {
		this.leaf = leaf;
	}

	public String getDimensionalityCode() {
		return dimensionalityCode;
	}

	public void setDimensionalityCode(String dimensionalityCode) {
		this.dimensionalityCode = dimensionalityCode;
	}

	/**
	 * extend1 through extend10 are untyped spare strings, and nothing in this class gives them a
	 * meaning.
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

	public OrganizationVo getParent() {
		return parent;
	}

	/**
	 * Setting parent does not add this node to the parent's child set, so callers must maintain
	 * both sides.
	 */
	public void setParent(OrganizationVo parent) {
		this.parent = parent;
	}

	public Set<OrganizationVo> getChild() {
		return child;
	}

	/**
	 * The set is stored by reference, so later changes to it are seen through getChild.
	 */
	public void setChild(Set<OrganizationVo> child) {
		this.child = child;
	}

	public Set<UserVo> getUsers() {
		return users;
	}

	/**
	 * users is many-to-many, so one user may appear in several organizations' sets.
	 */
	public void setUsers(Set<UserVo> users) {
		this.users = users;
	}

	public Set<PositionVo> getPositions() {
		return positions;
	}

	/**
	 * positions pairs with PositionVo.organization, but assigning the set here does not set that
	 * field on each position.
	 */
	public void setPositions(Set<PositionVo> positions) {
		this.positions = positions;
	}
}
