/*
 * Defines the string keys for system parameters: attributes of the operating user, parts of the
 * current time, and the user's login and logout times.
 */
package com.torvevio.platform.formengine.starter.common.constant;

/**
 * Holds only public static String constants, and each constant's string value is the key itself;
 * the field name is only the Java handle, e.g. OPT_USER_ORG_ID carries the key userOrgId. Several
 * user entries stand for multiple positions, organizations, statuses or types joined into one
 * string, as their own comments state.
 */
public class DataViewSystemParamKey {
    /**
     * 用户Id
     */
    public static final String OPT_USER_ID = "userId";
    /**
     * 用户姓名
     */
    public static final String OPT_USER_NAME = "userName";
    /**
     * 用户账号
     */
    public static final String OPT_USER_ACCOUNT = "userAccount";
    /**
     * 三段码 或者 自定义的 CODE
     */
    public static final String OPT_USER_CODE = "userCode";
    /**
     * 用户登录手机号
     */
    public static final String OPT_USER_PHONE = "userPhone";
    /**
     * 用户状态
     */
    public static final String OPT_USER_STATUS = "userStatus";
    /**
     * 用户身份证号码
     */
    public static final String OPT_USER_IDCARD = "userIdcard";
    /**
     * 用户的岗位 ID 拼成字符串
     */
    public static final String OPT_USER_POSITION_ID = "userPositionId";
    /**
     * 用户的 岗位名称 拼成字符串
     */
    public static final String OPT_USER_POSITION = "userPosition";
    /**
     * 用户的岗位 编码 拼成字符串
     */
    public static final String OPT_USER_POSITION_CODE = "userPositionCode";
    /**
     * 用户的岗位状态 拼成字符串
     */
    public static final String OPT_USER_POSITION_STATUS = "userPositionStatus";
    /**
     * 用户的组织ID 拼成字符串
     */
    public static final String OPT_USER_ORG_ID = "userOrgId";
    /**
     * 用户的组织名称 拼成字符串
     */
    public static final String OPT_USER_ORG = "userOrg";
    /***
     * 用户的所属组织配置类型  拼成字符串
     */
    public static final String OPT_USER_ORG_TYPE = "userOrgType";
    /**
     * 用户的所属组织描述
     */
    public static final String OPT_USER_ORG_DESC = "userOrgDesc";
    /**
     * 用户的组织状态 拼成字符串
     */
    public static final String OPT_USER_ORG_STATUS = "userOrgStatus";
    /**
     * 用户的岗位组
     */
    public static final String OPT_USER_GROUP = "userGroup";
    /**
     * 用户的 多个单位角色
     */
    public static final String OPT_USER_ROLE = "userRole";
	/**
     * 当前时间 的月的第一天
     */
    public static final String NOW_DATE_MONTH = "nowDateMonth";
    /**
     * 返回当前时间的 天
     */
    public static final String NOW_DATE_DAY = "nowDateDay";
    /**
     * 返回当前时间的 秒
     */
    public static final String NOW_DATE_SECOND = "nowDateSecond";
    /**
     * 返回当前时间的 分钟
     */
    public static final String NOW_DATE_MINUTE = "nowDateMinute";

    /**
     * Key for the current user's login time, held as the literal currentUserLoginTime.
     */
    public static final String CURRENT_USER_LOGIN_TIME = "currentUserLoginTime";

    /**
     * Key for the current user's logout time; the value spells it with a capital O,
     * currentUserLogOutTime, so a lookup must use that exact casing.
     */
    public static final String CURRENT_USER_LOG_OUT_TIME = "currentUserLogOutTime";
}
