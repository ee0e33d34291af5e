/*
 * Maps a row of engine_position_level to a JPA entity with a code, a name, a state, creator and
 * modifier names, two timestamps and ten extension strings, all read and written through plain
 * accessors. The only logic is the nested RoleCodesConverter, which JPA applies whenever roleCodes
 * is written to or read from the database. It turns the list into one comma-joined varchar(2048)
 * value and back. PositionEntity.positionLevel points at this entity from the many side, and
 * nothing here points back.
 */
package com.torvevio.platform.user.service.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

/**
 * 职位级别（user v1）。
 * 表 engine_position_level 与 user2 的 PositionLevelEntity 共用（code、name 两列一致），v1 多出的列可为空。
 * JPA 实体名为 PositionLevelV1Entity，以免与 user2 的 PositionLevelEntity 重名。
 */
@ApiModel(value = "PositionLevelEntity", description = "职位级别")
@Entity(name = "PositionLevelV1Entity")
@Table(name = "engine_position_level")
public class PositionLevelEntity extends UuidEntity {

    /**
     * Fixed serialization UID; change it only when older serialized instances should stop being
     * readable.
     */
    private static final long serialVersionUID = -8009624733413744571L;

    /**
     * Required and up to 128 characters. columnDefinition governs generated DDL, so keep it and
     * length in step.
     */
    @ApiModelProperty(name = "code", value = "职位级别编码", required = true)
    @Column(name = "code", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '职位级别编码'")
    @SaturnColumn(description = "职位级别编码")
    private String code;

    /**
     * Required and up to 64 characters; only the column checks this.
     */
    @ApiModelProperty(name = "name", value = "职位级别名称", required = true)
    @Column(name = "name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '职位级别名称'")
    @SaturnColumn(description = "职位级别名称")
    private String name;

    /**
     * Nullable, unlike PositionEntity.tstatus, so a level may be stored without a state. Readers
     * must handle null before unboxing to int.
     */
    @ApiModelProperty(name = "state", value = "状态（1启用；0禁用）")
    @Column(name = "state", nullable = true, columnDefinition = "int(11) COMMENT '状态'")
    @SaturnColumn(description = "状态")
    private Integer state;

    /** 职位级别关联的角色编码，以逗号分隔存于一列 */
    @ApiModelProperty(name = "roleCodes", value = "角色编码")
    @Column(name = "role_codes", nullable = true, columnDefinition = "varchar(2048) COMMENT '角色编码'")
    @Convert(converter = RoleCodesConverter.class)
    @SaturnColumn(description = "角色编码")
    private List<String> roleCodes;

    /**
     * Plain strings that the caller fills in; this class records no creator or modifier on its
     * own.
     */
    @ApiModelProperty(name = "createUser", value = "创建人")
    @Column(name = "create_user", nullable = true, columnDefinition = "varchar(255) COMMENT '创建人'")
    @SaturnColumn(description = "创建人")
    private String createUser;

    @ApiModelProperty(name = "modifyUser", value = "修改人")
    @Column(name = "modify_user", nullable = true, columnDefinition = "varchar(255) COMMENT '修改人'")
    @SaturnColumn(description = "修改人")
    private String modifyUser;

    /**
     * Nullable and never filled by this class; callers set it on insert.
     */
    @ApiModelProperty(name = "createTime", value = "创建时间")
    @Column(name = "create_time", nullable = true, columnDefinition = "datetime COMMENT '创建时间'")
    @SaturnColumn(description = "创建时间")
    private Date createTime;

    /**
     * Like createTime, set only by callers; nothing here updates it when the row changes.
     */
    @ApiModelProperty(name = "modifyDate", value = "修改时间")
    @Column(name = "modify_date", nullable = true, columnDefinition = "datetime COMMENT '修改时间'")
    @SaturnColumn(description = "修改时间")
    private Date modifyDate;

    /**
     * Free extension slots extend1 to extend10, up to 255 characters each, with no meaning fixed
     * here.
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
    /** roleCodes 与逗号分隔字符串之间的转换 */
    public static class RoleCodesConverter implements AttributeConverter<List<String>, String> {
        /**
         * Joins without escaping or trimming: [R1, R2] becomes "R1,R2", an empty list becomes an
         * empty string, and a null list becomes a null column. Commons Lang writes a null element
         * as empty text, so [R1, null] becomes "R1,". A code that contains a comma is split in two
         * on the way back, and the joined text must fit in 2048 characters.
         */
        @Override
        public String convertToDatabaseColumn(List<String> attribute) {
            return attribute == null ? null : StringUtils.join(attribute, ",");
        }

        /**
         * StringUtils.split treats a run of commas as one and drops empty pieces, so "R1,,R2,"
         * gives [R1, R2] and an empty string gives an empty list. Spaces are kept, so "R1, R2"
         * gives [R1, " R2"]. Wrapping the result in an ArrayList makes it resizable, which
         * Arrays.asList alone is not. A null column stays null, so null and empty lists each
         * survive a round trip unchanged.
         */
        @Override
        public List<String> convertToEntityAttribute(String dbData) {
            return dbData == null ? null : new ArrayList<>(Arrays.asList(StringUtils.split(dbData, ",")));
        }
    }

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
     * May return null, since the column allows it.
     */
    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    /**
     * Returns the held list itself, not a copy; it is null when the column is null.
     */
    public List<String> getRoleCodes() {
        return roleCodes;
    }

    /**
     * Every code must be free of commas, or the converter will split it when the row is read back.
     */
    public void setRoleCodes(List<String> roleCodes) {
        this.roleCodes = roleCodes;
    }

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

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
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
}
