/*
 * Enumerates the built-in parameters a data view can use, each with a numeric category, a
 * parameter key and a description. The categories are 1 user, 2 role, 3 position, 4 user group, 5
 * organization and 100 current time. valuesOfType selects one category and valueOfParamKey finds
 * an entry by key. The toJson overloads turn one entry, a set or all entries into fastjson objects
 * with type, paramKey and descr properties, so a set from valuesOfType can be passed straight to
 * toJson.
 */
package com.torvevio.platform.core.common.enums;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 系统支持的内置参数枚举
 * <b>典型的:</b><br/>
 * 当前用户ID、当前登陆用户
 *
 */
public enum InnerPresetValuesEnum {
    /**
     * 用户信息维度常量
     */
    OPT_USER_ID(1, "userId", "当前用户ID"),
    OPT_USER_NAME(1, "userName", "当前用户姓名"),
    OPT_USER_ACCOUNT(1, "userAccount", "当前用户账户"),
    OPT_USER_CODE(1, "userCode", "当前用户编码"),
    OPT_USER_PHONE(1, "userPhone", "当前用户手机号"),
    OPT_USER_STATUS(1, "userStatus", "当前用户状态"),
    OPT_USER_IDCARD(1, "userIdcard", "当前用户身份证号码"),
    CURRENT_USER_LOGIN_TIME(1, "currentUserLoginTime", "当前用户登录时间"),
    /**
     * 用户角色维度常量
     */
    OPT_USER_ROLE(2, "userRole", "当前用户所属角色名称"),

    /**
     * 用户职位信息维度常量
     */
    OPT_USER_POSITION_ID(3, "userPositionId", "当前用户所在职位ID"),
    OPT_USER_POSITION(3, "userPosition", "当前用户所在职位名称"),
    OPT_USER_POSITION_CODE(3, "userPositionCode", "当前用户职位编码"),
    OPT_USER_POSITION_STATUS(3, "userPositionStatus", "当前用户职位状态"),

    /**
     * 用户组信息维度常量
     */
    OPT_USER_GROUP(4, "userGroup", "当前用户所在用户组名称"),

    /**
     * 用户所在组织机构信息维度常量
     */
    OPT_CUR_ORGS(5, "curOrgs", "当前用户所在组织机构"),
    OPT_PARENT_ORGS(5, "parentOrgs", "当前用户所在上级组织机构"),
    OPT_PARENT_ALL_ORGS(5, "parentAllOrgs", "当前用户所在上级所有组织机构"),
    OPT_CHILDREN_ORGS(5, "childrenOrgs", "当前用户所在下级组织机构"),
    OPT_CHILDREN_ALL_ORGS(5, "childrenAllOrgs", "当前用户所在下级所有组织机构"),

    /**
     * DataViewPresetParamKey has no constant for this key.
     */
    OPT_CURRENT_ORG_AND_ALL_CHILDREN(5, "curOrgAndAllChildren", "当前用户所在及下级所有组织机构"),

    OPT_PARENT_LEVEL_ORGS(5, "upOrgs", "当前用户所在上指定级组织机构"),
    OPT_CHILDREN_LEVEL_ORGS(5, "downOrgs", "当前用户所在下指定级组织机构"),

    OPT_USER_ORG_ID(5, "userOrgId", "当前用户所在组织机构ID"),
    OPT_USER_ORG(5, "userOrg", "当前用户所在组织机构"),
    OPT_USER_ORG_TYPE(5, "userOrgType", "当前用户所在组织机构类型"),
    OPT_USER_ORG_DESC(5, "userOrgDesc", "当前用户所在组织机构描述"),
    OPT_USER_ORG_STATUS(5, "userOrgStatus", "当前用户所在组织机构状态"),

    /**
     * 当前时间维度常量
     */
    NOW_DATE_MONTH(100, "nowDateMonth", "当前时间（当前月）"),
    NOW_DATE_DAY(100, "nowDateDay", "当前时间（当前日）"),
    NOW_DATE_SECOND(100, "nowDateSecond", "当前时间（精确到秒）"),
    NOW_DATE_MINUTE(100, "nowDateMinute", "当前时间（精确到分）"),

    ;

    private Integer type;

    private String paramKey;

    private String descr;

    /**
     * 将当前系统内置参数枚举转换为 Json 数组
     *
     * @return 返回代表当前系统所有内置参数的 json 数组
     */
    public static JSONArray toJson() {
        // The entries pass through a HashSet, so the array follows that set's iteration order, not
        // the declaration order.
        return toJson(Sets.newHashSet(InnerPresetValuesEnum.values()));
    }

    public static JSONArray toJson(Set<InnerPresetValuesEnum> presetValues) {
        JSONArray jsonArray = new JSONArray();
        // A null or empty set returns an empty array, not null.
        if (CollectionUtils.isEmpty(presetValues)) {
            return jsonArray;
        }
        // Each member becomes one object through the single-entry overload, so the array has
        // exactly one element per set member.
        presetValues.forEach(e -> {
            jsonArray.add(toJson(e));
        });
        return jsonArray;
    }

    public static JSONObject toJson(InnerPresetValuesEnum presetValue) {
        JSONObject json = new JSONObject();
        // A null entry returns an empty object, so a set that contains null still adds an empty
        // element to the array.
        if (presetValue == null) {
            return json;
        }
        json.put("type", presetValue.getType());
        json.put("paramKey", presetValue.getParamKey());
        json.put("descr", presetValue.getDescr());
        return json;
    }

    /**
     * 根据系统内置参数类型查找列表
     *
     * @param type 系统内置参数枚举类型
     * @return 对应的枚举集合
     */
    public static Set<InnerPresetValuesEnum> valuesOfType(Integer type) {
        if (type == null) {
            return Sets.newHashSet();
        }
        Set<InnerPresetValuesEnum> sets = Sets.newHashSet();
        for (InnerPresetValuesEnum e : InnerPresetValuesEnum.values()) {
            // Unboxed ints are compared, so any Integer equal in value matches. For example, 3
            // selects the four position entries, and an unused code such as 6 returns an empty
            // set.
            if (type.intValue() == e.getType().intValue()) {
                sets.add(e);
            }
        }
        return sets;
    }

    public static InnerPresetValuesEnum valueOfParamKey(String paramKey) {
        // A null, empty or whitespace-only key returns null without scanning.
        if (StringUtils.isBlank(paramKey)) {
            return null;
        }
        for (InnerPresetValuesEnum e : InnerPresetValuesEnum.values()) {
            // Keys are compared case-sensitively and the first match in declaration order is
            // returned. An unknown key returns null.
            if (StringUtils.equals(e.getParamKey(), paramKey)) {
                return e;
            }
        }
        return null;
    }

    private InnerPresetValuesEnum(Integer type, String paramKey, String descr) {
        this.type = type;
        this.paramKey = paramKey;
        this.descr = descr;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Each constant is one shared instance, so a setter call changes what every later lookup,
     * category filter and toJson result sees.
     */
    public void setType(Integer type) {
        this.type = type;
    }

    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }
}
