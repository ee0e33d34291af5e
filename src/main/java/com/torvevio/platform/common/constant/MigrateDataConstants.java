/*
 * Names the fixed entry files used in data migration, one ".in" file per kind of item, such as
 * data views, remote services, templates, page flows, code rules, environment variables,
 * dictionaries and front-end files. ZIP_FILE_SUBFIX carries no leading dot. The export date
 * pattern gives fourteen digits, from year down to second.
 */
package com.torvevio.platform.common.constant;

/**
 * 静态资源类
 */
public final class MigrateDataConstants {

    /**
     * 数据视图文件名称
     */
    public static final String DATA_VIEW_FILENAME = "dataview.in";
    /**
     * 远程服务文件名称
     */
    public static final String REMOTE_SERVICE_FILENAME = "remoteService.in";
    /**
     * 列表模板文件名称
     */
    public static final String LIST_TEMPLATE_FILENAME = "listTemplate.in";
    /**
     * 页面流程文件名称
     */
    public static final String PAGE_FLOW_FILENAME = "pageFlow.in";
    /**
     * 表单模板文件名称
     */
    public static final String FORM_TEMPLATE_FILENAME = "formTemplate.in";
    /**
     * 压缩包的后缀
     */
    public static final String ZIP_FILE_SUBFIX = "zip";

    /**
     * 导出文件名为日期格式时，使用此格式
     */
    public static final String EXPORT_FILENAME_DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * 编码规则文件名称
     */
    public static final String CODE_RULE_FILENAME = "codeRule.in";

    /**
     * 环境变量文件名称
     */
    public static final String ENV_FILENAME = "env.in";

    /**
     * 字典文件名称
     */
    public static final String DICT_FILENAME = "dict.in";
    
    /**
     * 前端文件名称
     */
    public static final String FRONT_FILE_FILENAME = "frontFile.in";

    /**
     * Throwing blocks instantiation even through reflection, as the class only holds static
     * constants.
     */
    private MigrateDataConstants() {
        throw new IllegalStateException("静态资源类不能实例化");
    }
}
