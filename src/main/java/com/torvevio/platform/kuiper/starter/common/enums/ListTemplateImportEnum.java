/*
 * Catalogues the list templates that can be imported. Each entry pairs a label and a list code
 * with the zip that holds its packaged template. Lists that support spreadsheet import also carry
 * the stored Excel template name, the code of the import button and the file name offered on
 * download. Entries without spreadsheet import pass empty strings for those last three values, so
 * callers get an empty string rather than null from the matching getters.
 */
package com.torvevio.platform.kuiper.starter.common.enums;

/**
 * @Description: 导入枚举值
 */
public enum ListTemplateImportEnum {

    /**
     * 用户列表
     */
    USER_LIST("用户列表", "user_manage", "user_list.zip", "user_import_template.xlsx", "user_manage-btnOprt-1604664772739","用户导入模板.xlsx"),

    /**
     * 用户组列表
     */
    USER_GROUP_LIST("用户组列表", "user_group", "user_group_list.zip", "", "",""),

    /**
     * 职位列表
     */
    POSITION_LIST("职位列表", "PosList", "position_list.zip", "position_import_template.xlsx", "PosList-btnOprt-1604543341345","职位导入模板.xlsx"),

    /**
     * 职级列表
     */
    POSITION_LEVEL_LIST("职级列表", "position_manage", "position_level_list.zip", "position_level_import_template.xlsx", "position_manage-btnOprt-1604287052272","职级导入模板.xlsx"),
    /**
     * 行政区域列表
     */
    AREA_LIST("行政区域列表", "administration_region", "area_list.zip", "area_import_template.xlsx", "administration_region-btnOprt-1604547370086","行政区域导入模板.xlsx"),
    /**
     * 角色列表
     */
    ROLE_LIST("角色列表", "RoleList", "role_list.zip", "role_import_template.xlsx", "RoleList-btnOprt-1604305684430","角色导入模板.xlsx"),

    /**
     * 组织列表
     */
    ORGANIZATION_LIST("组织列表", "org-management", "organization_list.zip", "organization_import_template.xlsx", "org-management-btnOprt-1604460314236","组织导入模板.xlsx"),
    /**
     * 未关联任何角色的职位列表
     */
    UNBIND_ANY_POSITION_LIST("未关联任何角色职位", "unbind_any_position", "unbind_any_position_list.zip", "", "",""),
    /**
     * 替换关联角色列表
     */
    REPLACE_ROLE_LIST("替换关联角色列表", "replace-role", "replace_role_list.zip", "", "",""),

    /**
     * 已关联当前角色的职位列表
     */
    FIND_BIND_POSITION_LIST("已关联该角色的职位", "find_bind_position", "find_bind_position_list.zip", "", "",""),

    /**
     * 未关联当前角色的职位列表
     */
    FIND_UNBIND_POSITION_LIST("未关联当前角色的职位", "find_unbind_position", "find_unbind_position_list.zip", "", "",""),

    /**
     * 组织/行政区域挂靠
     */
    REGION_IN_LIST("组织/行政区域挂靠", "RegionIn", "RegionIn.zip", "", "","");

    /**
     * 构造方法
     */
    private ListTemplateImportEnum(String desc, String code, String fileName, String excelName, String importBtnCode, String excelViewName){
        // The six arguments follow the order used in the constant declarations: label, list code,
        // zip name, system Excel name, import button code and download name.
        this.desc = desc;
        this.code = code;
        this.fileName = fileName;
        this.excelName = excelName;
        this.importBtnCode = importBtnCode;
        this.excelViewName = excelViewName;
    }

    private String desc;
    private String code;
    private String fileName;

    /**
     * 系统模板名称
     */
    private String excelName;

    /**
     * 导入按钮编码
     */
    private String importBtnCode;

    /**
     * 下载模板名称
     */
    private String excelViewName;

    public String getDesc() {
        return desc;
    }

    public String getCode() {
        return code;
    }

    public String getFileName() {
        return fileName;
    }

    public String getExcelName() {
        return excelName;
    }

    /**
     * Where it is set, the returned code begins with this entry's list code, as user_manage does
     * for USER_LIST.
     */
    public String getImportBtnCode() {
        return importBtnCode;
    }

    /**
     * This is the file name the user sees when downloading the template, while getExcelName gives
     * the name of the stored system file.
     */
    public String getExcelViewName() {
        return excelViewName;
    }
}
