/*
 * Maps a row of engine_user to a JPA entity holding login data, personal details, a status,
 * several timestamps and ten extension strings, all read and written through plain accessors.
 * account is the only column declared unique, and account and password are the only columns
 * declared non-null. The collections orgs, groups and positions are inverse sides of many-to-many
 * links owned by OrganizationEntity, UserGroupEntity and PositionEntity. Membership is therefore
 * written from those entities and only read from here.
 */
package com.torvevio.platform.user.service.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * 用户信息（user v1）。
 * 表 engine_user 与 user2 的 UserEntity 共用：列名与 user2 一致，user2 多出的列（tenant_code 等）由 user2 映射且可为空。
 * JPA 实体名为 UserV1Entity，以免与 user2 的 UserEntity 重名。
 */
@ApiModel(value = "UserEntity", description = "用户信息")
@Entity(name = "UserV1Entity")
@Table(name = "engine_user")
public class UserEntity extends UuidEntity {

    /**
     * Fixed serialization UID; keep it unless older serialized instances should stop being
     * readable.
     */
    private static final long serialVersionUID = -2411870315063391428L;

    /**
     * Required and up to 64 characters. A second row with the same account violates the unique
     * constraint wherever the schema carries it.
     */
    @ApiModelProperty(name = "account", value = "用户账号", required = true)
    @SaturnColumn(description = "用户账号")
    @Column(name = "user_account", length = 64, nullable = false, unique = true, columnDefinition = "varchar(64) COMMENT '用户账号'")
    private String account;

    /**
     * Optional display name, up to 64 characters; unlike account, it may be null.
     */
    @ApiModelProperty(name = "userName", value = "用户姓名")
    @SaturnColumn(description = "用户姓名")
    @Column(name = "user_name", length = 64, nullable = true, columnDefinition = "varchar(64) COMMENT '用户姓名'")
    private String userName;

    /**
     * Required and up to 255 characters. The class stores exactly the string it is given and does
     * no hashing or checking. hidden only drops the field from the generated API docs; getPassword
     * still returns it.
     */
    @ApiModelProperty(name = "password", value = "用户密码", hidden = true)
    @SaturnColumn(description = "用户密码")
    @Column(name = "user_password", length = 255, nullable = false, columnDefinition = "varchar(255) COMMENT '用户密码'")
    private String password;

    /**
     * Free text up to 64 characters, with no format check here.
     */
    @ApiModelProperty(name = "phone", value = "联系电话")
    @SaturnColumn(description = "联系电话")
    @Column(name = "user_phone", length = 64, nullable = true, columnDefinition = "varchar(64) COMMENT '联系电话'")
    private String phone;

    /**
     * Free text up to 64 characters; this class checks no format before writing.
     */
    @ApiModelProperty(name = "idcard", value = "身份证号")
    @SaturnColumn(description = "身份证号")
    @Column(name = "idcard", length = 64, nullable = true, columnDefinition = "varchar(64) COMMENT '身份证号'")
    private String idcard;

    /**
     * Integer code with no values fixed in this class; null means unset.
     */
    @ApiModelProperty(name = "gender", value = "性别")
    @SaturnColumn(description = "性别")
    @Column(name = "gender", nullable = true, columnDefinition = "int(11) COMMENT '性别'")
    private Integer gender;

    /**
     * Stored as text up to 255 characters; what it refers to is left to callers.
     */
    @ApiModelProperty(name = "userHead", value = "头像")
    @SaturnColumn(description = "头像")
    @Column(name = "user_head", length = 255, nullable = true, columnDefinition = "varchar(255) COMMENT '头像'")
    private String userHead;

    /**
     * Nullable Integer, so null, 0 and 1 are three distinct states for callers to handle.
     */
    @ApiModelProperty(name = "useStatus", value = "用户状态（1正常；0禁用）")
    @SaturnColumn(description = "用户状态")
    @Column(name = "use_status", nullable = true, columnDefinition = "int(11) COMMENT '用户状态'")
    private Integer useStatus;

    /**
     * PositionEntity.users is ordered by this property ascending, so it sets a user's place in a
     * position's member list.
     */
    @ApiModelProperty(name = "createTime", value = "创建时间")
    @SaturnColumn(description = "创建时间")
    @Column(name = "create_time", nullable = true, columnDefinition = "datetime COMMENT '创建时间'")
    private Date createTime;

    /**
     * Nullable; no relation to createTime is enforced here.
     */
    @ApiModelProperty(name = "entryTime", value = "入职时间")
    @SaturnColumn(description = "入职时间")
    @Column(name = "entry_time", nullable = true, columnDefinition = "datetime COMMENT '入职时间'")
    private Date entryTime;

    /**
     * Changes only when a caller sets it; this class never updates it.
     */
    @ApiModelProperty(name = "lastloginTime", value = "最后登录时间")
    @SaturnColumn(description = "最后登录时间")
    @Column(name = "lastlogin_time", nullable = true, columnDefinition = "datetime COMMENT '最后登录时间'")
    private Date lastloginTime;

    /**
     * startTime and endTime are stored independently, and both may be null. Any rule that one
     * comes before the other is left to callers.
     */
    @ApiModelProperty(name = "startTime", value = "生效时间")
    @SaturnColumn(description = "生效时间")
    @Column(name = "start_time", nullable = true, columnDefinition = "datetime COMMENT '生效时间'")
    private Date startTime;

    @ApiModelProperty(name = "endTime", value = "失效时间")
    @SaturnColumn(description = "失效时间")
    @Column(name = "end_time", nullable = true, columnDefinition = "datetime COMMENT '失效时间'")
    private Date endTime;

    /**
     * Free extension slots extend1 to extend10, 255 characters each, with no meaning fixed here.
     */
    @ApiModelProperty(name = "extend1", value = "扩展字段1")
    @SaturnColumn(description = "扩展字段1")
    @Column(name = "extend1", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段1'")
    private String extend1;

    @ApiModelProperty(name = "extend2", value = "扩展字段2")
    @SaturnColumn(description = "扩展字段2")
    @Column(name = "extend2", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段2'")
    private String extend2;

    @ApiModelProperty(name = "extend3", value = "扩展字段3")
    @SaturnColumn(description = "扩展字段3")
    @Column(name = "extend3", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段3'")
    private String extend3;

    @ApiModelProperty(name = "extend4", value = "扩展字段4")
    @SaturnColumn(description = "扩展字段4")
    @Column(name = "extend4", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段4'")
    private String extend4;

    @ApiModelProperty(name = "extend5", value = "扩展字段5")
    @SaturnColumn(description = "扩展字段5")
    @Column(name = "extend5", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段5'")
    private String extend5;

    @ApiModelProperty(name = "extend6", value = "扩展字段6")
    @SaturnColumn(description = "扩展字段6")
    @Column(name = "extend6", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段6'")
    private String extend6;

    @ApiModelProperty(name = "extend7", value = "扩展字段7")
    @SaturnColumn(description = "扩展字段7")
    @Column(name = "extend7", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段7'")
    private String extend7;

    @ApiModelProperty(name = "extend8", value = "扩展字段8")
    @SaturnColumn(description = "扩展字段8")
    @Column(name = "extend8", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段8'")
    private String extend8;

    @ApiModelProperty(name = "extend9", value = "扩展字段9")
    @SaturnColumn(description = "扩展字段9")
    @Column(name = "extend9", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段9'")
    private String extend9;

    @ApiModelProperty(name = "extend10", value = "扩展字段10")
    @SaturnColumn(description = "扩展字段10")
    @Column(name = "extend10", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段10'")
    private String extend10;
    /** 用户所属组织机构，由 OrganizationEntity.users 维护（engine_org_user_mapping） */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "users")
    @SaturnColumn(description = "所属组织机构")
    private Set<OrganizationEntity> orgs;

    /** 用户所属用户组，由 UserGroupEntity.users 维护（engine_group_user_mapping） */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "users")
    @SaturnColumn(description = "所属用户组")
    private Set<UserGroupEntity> groups;

    /** 用户所属岗位，由 PositionEntity.users 维护（engine_position_user_mapping） */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "users")
    @SaturnColumn(description = "所属岗位")
    private Set<PositionEntity> positions;

    public String getAccount() {
        return account;
    }

    /**
     * The value must be unique across engine_user when saved; this setter checks nothing.
     */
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
     * Returns the stored value exactly as set, with no masking.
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

    public String getIdcard() {
        return idcard;
    }

    public void setIdcard(String idcard) {
        this.idcard = idcard;
    }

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

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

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
     * Lazy inverse collection: loading it needs an open persistence context. A new instance
     * returns null until a set is assigned.
     */
    public Set<OrganizationEntity> getOrgs() {
        return orgs;
    }

    /**
     * Inverse side only: replacing this set writes nothing to engine_org_user_mapping. Change
     * OrganizationEntity.users to add or remove a membership.
     */
    public void setOrgs(Set<OrganizationEntity> orgs) {
        this.orgs = orgs;
    }

    /**
     * Same lazy, null-until-set behaviour as getOrgs.
     */
    public Set<UserGroupEntity> getGroups() {
        return groups;
    }

    /**
     * Inverse side only: group membership is stored from UserGroupEntity.users, so edits made here
     * alone are not saved.
     */
    public void setGroups(Set<UserGroupEntity> groups) {
        this.groups = groups;
    }

    public Set<PositionEntity> getPositions() {
        return positions;
    }

    /**
     * Inverse side only: to bind a user to a position, add the user to PositionEntity.users.
     * Update this set as well if the same object graph is read again before reloading.
     */
    public void setPositions(Set<PositionEntity> positions) {
        this.positions = positions;
    }
}
