/*
 * Carries a user's account data between layers. It holds login and identity strings, gender and
 * enable status as Integer codes, several Date points, ten free extension strings, the main
 * position and organization as Strings, and Sets of position, organization and user-group VOs.
 * Every field has both an ApiModelProperty and a SaturnColumn description, and the three Sets are
 * the only fields also marked as many-to-many relations. Getters and setters read and write the
 * fields directly, with no checks, copies or defaults, so every property is null until it is set.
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
 * 用户信息VO
 */
@SaturnDomain("user")
@SaturnEntity(name = "UserVo", description = "用户信息")
public class UserVo extends UuidVo {

	/**
	 * Kept fixed so serialized instances stay compatible across builds of this class; changing it
	 * breaks reading of previously serialized forms.
	 */
	private static final long serialVersionUID = -1544529753320612333L;

	/**
	 * 登录账号
	 */
	@ApiModelProperty(name = "account", value = "登录账号")
	@SaturnColumn(description = "登录账号")
	private String account;

	/**
	 * 用户名
	 */
	@ApiModelProperty(name = "userName", value = "用户名")
	@SaturnColumn(description = "用户名")
	private String userName;

	/**
	 * 登录密码
	 */
	@ApiModelProperty(name = "password", value = "登录密码")
	@SaturnColumn(description = "登录密码")
	private String password;

	/**
	 * 手机号
	 */
	@ApiModelProperty(name = "phone", value = "手机号")
	@SaturnColumn(description = "手机号")
	private String phone;

	/**
	 * 身份证号
	 */
	@ApiModelProperty(name = "idcard", value = "身份证号")
	@SaturnColumn(description = "身份证号")
	private String idcard;

	/**
	 * 性别
	 */
	@ApiModelProperty(name = "gender", value = "性别")
	@SaturnColumn(description = "性别")
	private Integer gender;

	/**
	 * 用户头像
	 */
	@ApiModelProperty(name = "userHead", value = "用户头像")
	@SaturnColumn(description = "用户头像")
	private String userHead;

	/**
	 * 启用状态
	 */
	@ApiModelProperty(name = "useStatus", value = "启用状态")
	@SaturnColumn(description = "启用状态")
	private Integer useStatus;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间")
	@SaturnColumn(description = "创建时间")
	private Date createTime;

	/**
	 * 入职时间
	 */
	@ApiModelProperty(name = "entryTime", value = "入职时间")
	@SaturnColumn(description = "入职时间")
	private Date entryTime;

	/**
	 * 最后登录时间
	 */
	@ApiModelProperty(name = "lastloginTime", value = "最后登录时间")
	@SaturnColumn(description = "最后登录时间")
	private Date lastloginTime;

	/**
	 * 有效期开始时间
	 */
	@ApiModelProperty(name = "startTime", value = "有效期开始时间")
	@SaturnColumn(description = "有效期开始时间")
	private Date startTime;

	/**
	 * 有效期结束时间
	 */
	@ApiModelProperty(name = "endTime", value = "有效期结束时间")
	@SaturnColumn(description = "有效期结束时间")
	private Date endTime;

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
	 * 主岗位
	 */
	@ApiModelProperty(name = "mainPosition", value = "主岗位")
	@SaturnColumn(description = "主岗位")
	private String mainPosition;

	/**
	 * 主组织
	 */
	@ApiModelProperty(name = "mainOrg", value = "主组织")
	@SaturnColumn(description = "主组织")
	private String mainOrg;

	/**
	 * 所属岗位
	 */
	@ApiModelProperty(name = "positions", value = "所属岗位")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToMany)
	@SaturnColumn(description = "所属岗位")
	private Set<PositionVo> positions;

	/**
	 * 所属组织
	 */
	@ApiModelProperty(name = "orgs", value = "所属组织")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToMany)
	@SaturnColumn(description = "所属组织")
	private Set<OrganizationVo> orgs;

	/**
	 * 所属用户组
	 */
	@ApiModelProperty(name = "groups", value = "所属用户组")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToMany)
	@SaturnColumn(description = "所属用户组")
	private Set<UserGroupVo> groups;

	/**
	 * Returns the stored value unchanged; no trimming or case folding is done here.
	 */
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stores the string exactly as passed; this class neither transforms nor checks it.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getIdcard() {
		return idcard;
	}

	public void setIdcard(String idcard) {
		this.idcard = idcard;
	}

	/**
	 * An Integer code, not a label. UserImportExcelVo reads gender as text but keeps its gender
	 * field as the same Integer type, so an imported value can be copied here without any type
	 * change.
	 */
	public Integer getGender() {
		return gender;
	}

	public void setGender(Integer gender) {
		this.gender = gender;
	}

	public String getUserHead() {
		return userHead;
	}

	public void setUserHead(String userHead) {
		this.userHead = userHead;
	}

	/**
	 * A code rather than a Boolean, so null and any integer can be stored; this class does not
	 * limit the range.
	 */
	public Integer getUseStatus() {
		return useStatus;
	}

	public void setUseStatus(Integer useStatus) {
		this.useStatus = useStatus;
	}

	/**
	 * Returns the stored Date instance itself, not a copy, so mutating the result changes this VO;
	 * the same holds for every other Date getter in this class.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getEntryTime() {
		return entryTime;
	}

	public void setEntryTime(Date entryTime) {
		this.entryTime = entryTime;
	}

	public Date getLastloginTime() {
		return lastloginTime;
	}

	public void setLastloginTime(Date lastloginTime) {
		this.lastloginTime = lastloginTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	/**
	 * No order between startTime and endTime is enforced here; a start later than the end is
	 * stored as given.
	 */
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * extend1 to extend10 are ten String slots of the same shape; adding an eleventh means a new
	 * field, its two annotations and an accessor pair in the same pattern.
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
	 * mainPosition and mainOrg are plain Strings kept apart from the positions and orgs Sets;
	 * nothing in this class ensures that the main value appears in the matching Set.
	 */
	public String getMainPosition() {
		return mainPosition;
	}

	public void setMainPosition(String mainPosition) {
		this.mainPosition = mainPosition;
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	/**
	 * Returns the live Set, or null if it was never set; adding to the result changes this VO's
	 * membership directly.
	 */
	public Set<PositionVo> getPositions() {
		return positions;
	}

	/**
	 * Keeps the caller's Set reference rather than copying it, so later changes the caller makes
	 * to that Set show up here.
	 */
	public void setPositions(Set<PositionVo> positions) {
		this.positions = positions;
	}

	public Set<OrganizationVo> getOrgs() {
		return orgs;
	}

	public void setOrgs(Set<OrganizationVo> orgs) {
		this.orgs = orgs;
	}

	/**
	 * Follows the same contract as getPositions: it returns the live Set of user-group VOs, or
	 * null until setGroups is called.
	 */
	public Set<UserGroupVo> getGroups() {
		return groups;
	}

	public void setGroups(Set<UserGroupVo> groups) {
		this.groups = groups;
	}
}
