/*
 * Maps each importable user-management form template to a display label, the fully qualified name
 * of its value-object class held as a plain string, and the zip file name of its packaged
 * template. Each value is fixed per constant and is read only through the getters.
 */
package com.torvevio.platform.kuiper.starter.common.enums;

/**
 * @Description: 内外部用户, 用户组, 组织,角色定义枚举
 */
public enum FormTemplateImportEnum {
    /**
     * 用户
     */
    USER_TEMPLATE("用户", "com.torvevio.platform.user.common.vo.UserVo", "user_template.zip"),

    /**
     * 用户组
     */
    USER_GROUP_TEMPLATE("用户组", "com.torvevio.platform.user.common.vo.UserGroupVo", "user_group_template.zip"),

    /**
     * 角色
     */
    ROLE_TEMPLATE("角色", "com.torvevio.platform.rbac.server.vo.RoleVo", "role_template.zip"),

    /**
     * 职位
     */
    POSITION_TEMPLATE("职位", "com.torvevio.platform.user.common.vo.PositionVo", "position_template.zip"),

    /**
     * 职级
     */
    POSITION_LEVEL_TEMPLATE("职级", "com.torvevio.platform.user.common.vo.PositionLevelVo", "position_level_template.zip"),

    /**
     * 组织
     */
    ORGANIZATION_TEMPLATE("组织", "com.torvevio.platform.user.common.vo.OrganizationVo", "organization_template.zip");

    /**
     * Arguments arrive in label, class name, file name order, matching the constant declarations,
     * and the fields are assigned nowhere else.
     */
    FormTemplateImportEnum(String des, String code, String fileName) {
        this.des = des;
        this.code = code;
        this.fileName = fileName;
    }

    public String getCode() {
        return code;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDes() {
        return des;
    }

    private String des;

    private String code;

    private String fileName;
}
