/*
 * Collects the keys of the built-in data view parameters as string constants, grouped by user,
 * position, organization, user group, role, current time, login time and organization detail. Most
 * values equal a paramKey in InnerPresetValuesEnum, so passing one to
 * InnerPresetValuesEnum.valueOfParamKey returns that entry's category and description. The enum's
 * curOrgAndAllChildren entry has no constant here.
 */
package com.torvevio.platform.core.common.constant;

/**
 * 数据视图内置参数key字典
 */
public class DataViewPresetParamKey {

    /**
     * 用户信息维度常量key字典
     */
    public static final String OPT_USER_ID = "userId";
    public static final String OPT_USER_NAME = "userName";
    public static final String OPT_USER_ACCOUNT = "userAccount";
    public static final String OPT_USER_CODE = "userCode";
    public static final String OPT_USER_PHONE = "userPhone";
    public static final String OPT_USER_STATUS = "userStatus";
    public static final String OPT_USER_IDCARD = "userIdcard";

    /**
     * 用户职位信息维度常量key字典
     */
    public static final String OPT_USER_POSITION_ID = "userPositionId";
    public static final String OPT_USER_POSITION = "userPosition";
    public static final String OPT_USER_POSITION_CODE = "userPositionCode";
    public static final String OPT_USER_POSITION_STATUS = "userPositionStatus";


    /**
     * 用户组织机构信息维度常量key字典
     */
    public static final String OPT_CUR_ORGS = "curOrgs";
    public static final String OPT_PARENT_ORGS = "parentOrgs";
    public static final String OPT_PARENT_ALL_ORGS = "parentAllOrgs";
    public static final String OPT_CHILDREN_ORGS = "childrenOrgs";
    public static final String OPT_CHILDREN_ALL_ORGS = "childrenAllOrgs";
    /**
     * The values are upOrgs and downOrgs, not the constant names, so match a parameter key against
     * the value.
     */
    public static final String OPT_PARENT_LEVEL_ORGS = "upOrgs";
    public static final String OPT_CHILDREN_LEVEL_ORGS = "downOrgs";

    /**
     * 用户用户组信息维度常量key字典
     */
    public static final String OPT_USER_GROUP = "userGroup";

    /**
     * 用户角色信息维度常量key字典
     */
    public static final String OPT_USER_ROLE = "userRole";

    /**
     * 当前日期时间信息维度常量key字典
     */
    public static final String NOW_DATE_MONTH = "nowDateMonth";
    /**
     * All four time keys belong to category 100 in InnerPresetValuesEnum.
     */
    public static final String NOW_DATE_DAY = "nowDateDay";
    public static final String NOW_DATE_SECOND = "nowDateSecond";
    public static final String NOW_DATE_MINUTE = "nowDateMinute";

    /**
     * 当前登录用户登录登出时间信息维度常量key字典
     */
    public static final String CURRENT_USER_LOGIN_TIME = "currentUserLoginTime";
    /**
     * No InnerPresetValuesEnum entry has this key, so valueOfParamKey returns null for it and the
     * enum's toJson output never lists it.
     */
    public static final String CURRENT_USER_LOG_OUT_TIME = "currentUserLogOutTime";

    /**
     * 用户所在组织机构详细信息维度常量key字典
     */
    public static final String OPT_USER_ORG_ID = "userOrgId";
    public static final String OPT_USER_ORG = "userOrg";
    public static final String OPT_USER_ORG_TYPE = "userOrgType";
    public static final String OPT_USER_ORG_DESC = "userOrgDesc";
    public static final String OPT_USER_ORG_STATUS = "userOrgStatus";

    /**
     * 私有化构造方法
     */
    private DataViewPresetParamKey() {
    }

}
