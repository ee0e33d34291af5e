/*
 * Describes one position level for the Saturn engine and Swagger: code, name, state, role codes,
 * audit fields and ten spare extension strings. It holds no relations of its own; PositionVo
 * points to it through positionLevel. Every accessor reads or writes only its own field, and all
 * fields start null, including createTime.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnDomain;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

/**
 * 职级信息VO
 */
@SaturnDomain("positionlevel")
@SaturnEntity(name = "PositionLevelVo", description = "职级信息")
public class PositionLevelVo extends UuidVo {

	/**
	 * Fixed serial version for serialized instances.
	 */
	private static final long serialVersionUID = 2361964425567353395L;

	/**
	 * 职级编码
	 */
	@ApiModelProperty(name = "code", value = "职级编码")
	@SaturnColumn(description = "职级编码")
	private String code;

	/**
	 * 职级名称
	 */
	@ApiModelProperty(name = "name", value = "职级名称")
	@SaturnColumn(description = "职级名称")
	private String name;

	/**
	 * 职级状态
	 */
	@ApiModelProperty(name = "state", value = "职级状态")
	@SaturnColumn(description = "职级状态")
	private Integer state;

	/**
	 * 角色编码
	 */
	@ApiModelProperty(name = "roleCodes", value = "角色编码")
	@SaturnColumn(description = "角色编码")
	private List<String> roleCodes;

	/**
	 * 角色编码（逗号分隔）
	 */
	@ApiModelProperty(name = "roleCodeStr", value = "角色编码（逗号分隔）")
	@SaturnColumn(description = "角色编码（逗号分隔）")
	private String roleCodeStr;

	/**
	 * 创建人
	 */
	@ApiModelProperty(name = "createUser", value = "创建人")
	@SaturnColumn(description = "创建人")
	private String createUser;

	/**
	 * 修改人
	 */
	@ApiModelProperty(name = "modifyUser", value = "修改人")
	@SaturnColumn(description = "修改人")
	private String modifyUser;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间")
	@SaturnColumn(description = "创建时间")
	private Date createTime;

	/**
	 * 修改时间
	 */
	@ApiModelProperty(name = "modifyDate", value = "修改时间")
	@SaturnColumn(description = "修改时间")
	private Date modifyDate;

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
	 * code and name are nullable strings, and this class checks neither their uniqueness nor their
	 * format.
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

	/**
	 * state is a raw Integer, and this class neither defines nor enforces its allowed values.
	 */
	public Integer getState() {
		return state;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	/**
	 * The two fields are stored independently: roleCodes as a list and roleCodeStr as one string
	 * described as comma-separated, for example [A, B] versus A,B. Neither setter updates the
	 * other, so a caller changing one must rebuild the other.
	 */
	public List<String> getRoleCodes() {
		return roleCodes;
	}

	/**
	 * The list is stored by reference, so edits made to it after the call are visible through
	 * getRoleCodes.
	 */
	public void setRoleCodes(List<String> roleCodes) {
		this.roleCodes = roleCodes;
	}

	/**
	 * roleCodeStr is returned exactly as stored, with no splitting or trimming.
	 */
	public String getRoleCodeStr() {
		return roleCodeStr;
	}

	public void setRoleCodeStr(String roleCodeStr) {
		this.roleCodeStr = roleCodeStr;
	}

	/**
	 * The audit fields here are named createUser, modifyUser, createTime and modifyDate, unlike
	 * OrganizationVo's updateUser and updateTime, so code copying audit data between the two
	 * cannot rely on matching names.
	 */
	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
	}

	/**
	 * createTime has no default here, unlike in OrganizationVo, so it stays null until a caller
	 * sets it.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * modifyDate is null until set, and no method updates it when other fields change.
	 */
	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	/**
	 * extend1 through extend10 are spare strings with no meaning assigned in this class.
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

	/**
	 * This is the last of the ten extension setters; an eleventh would need its own field,
	 * annotations and accessors in the same pattern.
	 */
	public void setExtend10(String extend10) {
		this.extend10 = extend10;
	}
}
