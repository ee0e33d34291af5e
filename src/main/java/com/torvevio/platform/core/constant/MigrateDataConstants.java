/*
 * Holds the fixed names of the files that exported migration data is written to, one per kind of
 * data (data views, remote services, list and form templates, page flows, code rules, environment
 * variables, dictionaries and front-end files), plus the fourteen-digit date-time pattern used as
 * a suffix on export file names.
 */
package com.torvevio.platform.core.constant;

public final class MigrateDataConstants {
    /**
     * The private constructor throws, even when reached through reflection, so the class is only
     * ever used through its static fields.
     */
    private MigrateDataConstants() {
        throw new IllegalStateException("静态资源类不能实例化");
    }
    /**
     * 数据视图导出文件名称
     */
    public static final String DATA_VIEW_FILENAME = "dataview.in";
    /**
     * 远程服务导出文件名称
     */
    public static final String REMOTE_SERVICE_FILENAME = "remoteService.in";
    /**
     * 列表模板导出文件名称
     */
    public static final String LIST_TEMPLATE_FILENAME = "listTemplate.in";
    /**
     * 流程模板导出文件名称
     */
    public static final String PAGE_FLOW_FILENAME = "pageFlow.in";
    /**
     * 表单模板导出文件名称
     */
    public static final String FORM_TEMPLATE_FILENAME = "formTemplate.in";
    /**
     * 导出数据文件名称的日期后缀
     */
    public static final String EXPORT_FILENAME_DATE_FORMAT = "yyyyMMddHHmmss";
    /**
     * 编码规则导出文件名称
     */
    public static final String CODE_RULE_FILENAME = "codeRule.in";
    /**
     * 环境变量导出文件名称
     */
    public static final String ENV_FILENAME = "env.in";
    /**
     * 字典导出文件名称
     */
    public static final String DICT_FILENAME = "dict.in";
    /**
     * 前端文件导出文件名称
     */
    public static final String FRONT_FILE_FILENAME = "frontFile.in";
}
