/*
 * Transfer form of a user, built on TenantOpVo. It carries account and profile data, plus the
 * user's memberships as business codes only. Organization, position, group and role links are sets
 * of strings, so a repeated code is kept once. Two role sets sit side by side: roleCodes for roles
 * bound directly to the user, and allRoleCodes, whose label also covers roles reached through
 * positions, organizations and role groups. This class fills neither set and keeps no link between
 * them.
 */
package com.torvevio.platform.user2.sdk.vo;

import com.torvevio.platform.common.vo.TenantOpVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

/**
 * <p>
 * Title: UserVo.java
 * </p>
 * <p>
 * Description: 用户信息（组织、岗位、用户组、角色以业务编号描述）
 * </p>
 */
@ApiModel("用户信息")
public class UserVo extends TenantOpVo {

    /**
     * A fixed serial version keeps serialized forms compatible as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = -1524966776275749574L;

    /**
     * 登录账号
     */
    @ApiModelProperty(name = "account", value = "登录账号")
    private String account;

    /**
     * 用户名
     */
    @ApiModelProperty(name = "userName", value = "用户名")
    private String userName;

    /**
     * 登录密码
     */
    @ApiModelProperty(name = "password", value = "登录密码")
    private String password;

    /**
     * 手机号
     */
    @ApiModelProperty(name = "phone", value = "手机号")
    private String phone;

    /**
     * 电子邮箱
     */
    @ApiModelProperty(name = "email", value = "电子邮箱")
    private String email;

    /**
     * 性别
     */
    @ApiModelProperty(name = "gender", value = "性别")
    private Integer gender;

    /**
     * 用户头像
     */
    @ApiModelProperty(name = "userHead", value = "用户头像")
    private String userHead;

    /**
     * 启用状态
     */
    @ApiModelProperty(name = "useStatus", value = "启用状态")
    private Integer useStatus;

    /**
     * 入职时间
     */
    @ApiModelProperty(name = "entryTime", value = "入职时间")
    private Date entryTime;

    /**
     * 主组织
     */
    @ApiModelProperty(name = "mainOrg", value = "主组织")
    private String mainOrg;

    /**
     * 主岗位
     */
    @ApiModelProperty(name = "mainPosition", value = "主岗位")
    private String mainPosition;

    /**
     * 所属组织业务编号
     */
    @ApiModelProperty(name = "orgCodes", value = "所属组织业务编号")
    private Set<String> orgCodes;

    /**
     * 所属岗位业务编号
     */
    @ApiModelProperty(name = "positionCodes", value = "所属岗位业务编号")
    private Set<String> positionCodes;

    /**
     * 所属用户组业务编号
     */
    @ApiModelProperty(name = "groupCodes", value = "所属用户组业务编号")
    private Set<String> groupCodes;

    /**
     * 用户直接绑定的角色编号
     */
    @ApiModelProperty(name = "roleCodes", value = "用户直接绑定的角色编号")
    private Set<String> roleCodes;

    /**
     * 用户拥有的所有角色编号（用户本身、岗位、组织、角色组）
     */
    @ApiModelProperty(name = "allRoleCodes", value = "用户拥有的所有角色编号（用户本身、岗位、组织、角色组）")
    private Set<String> allRoleCodes;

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

    /**
     * Returns the password exactly as stored; nothing in this class changes or hides it.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * A boxed Integer, so null means the gender was never set.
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

    public Integer getUseStatus() {
        return useStatus;
    }

    public void setUseStatus(Integer useStatus) {
        this.useStatus = useStatus;
    }

    public Date getEntryTime() {
        return entryTime;
    }

    public void setEntryTime(Date entryTime) {
        this.entryTime = entryTime;
    }

    /**
     * A single string kept separate from the orgCodes set; nothing here checks that it is one of
     * those codes.
     */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getMainPosition() {
        return mainPosition;
    }

    public void setMainPosition(String mainPosition) {
        this.mainPosition = mainPosition;
    }

    public Set<String> getOrgCodes() {
        return orgCodes;
    }

    public void setOrgCodes(Set<String> orgCodes) {
        this.orgCodes = orgCodes;
    }

    public Set<String> getPositionCodes() {
        return positionCodes;
    }

    public void setPositionCodes(Set<String> positionCodes) {
        this.positionCodes = positionCodes;
    }

    public Set<String> getGroupCodes() {
        return groupCodes;
    }

    public void setGroupCodes(Set<String> groupCodes) {
        this.groupCodes = groupCodes;
    }

    /**
     * Only roles bound directly to the user; the wider set is in allRoleCodes.
     */
    public Set<String> getRoleCodes() {
        return roleCodes;
    }

    public void setRoleCodes(Set<String> roleCodes) {
        this.roleCodes = roleCodes;
    }

    /**
     * The wider role set, stored independently of roleCodes, so it stays as set even when
     * roleCodes changes.
     */
    public Set<String> getAllRoleCodes() {
        return allRoleCodes;
    }

    /**
     * Keeps the given set reference, so later changes to that set by the caller are seen here.
     */
    public void setAllRoleCodes(Set<String> allRoleCodes) {
        this.allRoleCodes = allRoleCodes;
    }
}
