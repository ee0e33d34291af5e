/*
 * Builds a serializable snapshot of one data-authorization definition for use in Java code. The
 * only way to fill it is the static factory newInstance, which records the current user, the admin
 * flag and the competence id. It then copies every horizontal and vertical rule of the entity into
 * the nested HorizontalAuth and VerticalAuth objects. The nested setters are package-private, so
 * callers outside this package can only read a built instance; the two rule sets are returned
 * live, not copied.
 */
package com.torvevio.platform.core.service.serviceable.dauth;

import com.torvevio.platform.core.common.enums.SqlOperatorEnum;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalRelationEntity;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 将DataAuthEntity的结构转化为方便Java代码使用的结构
 */
public class ServicableDataAuthInfo implements Serializable {
    private static final long serialVersionUID = -1L;
    private UserVo currentUser;
    /**
     * Starts as false, but newInstance always overwrites it with the caller's argument, which may
     * be null.
     */
    private Boolean hasAdminRole = false;
    private String servicableName;
    private String dataAuthCode;
    private String competenceId;

    /**
     * HorizontalAuth and VerticalAuth do not override equals or hashCode, so these sets compare by
     * identity and keep every rule. Iteration order is the hash order, not sortIndex order, so
     * consumers needing an order must sort by getSortIndex.
     */
    private final Set<HorizontalAuth> horizontalAuths = Sets.newHashSet();
    private final Set<VerticalAuth> verticalAuths = Sets.newHashSet();

    /**
     * The user is read from SecurityUtils when the instance is built, not when it is later used.
     * If dataAuth is null, the result has empty rule sets and null servicableName and
     * dataAuthCode.
     */
    public static ServicableDataAuthInfo newInstance(DataAuthEntity dataAuth, Boolean hasAdminRole, String competenceId) {
        ServicableDataAuthInfo info = new ServicableDataAuthInfo();
        info.currentUser = SecurityUtils.getCurrentUser();
        info.hasAdminRole = hasAdminRole;
        info.competenceId = competenceId;

        if (dataAuth == null) {
            return info;
        }

        info.servicableName = dataAuth.getSerivceableName();
        info.dataAuthCode = dataAuth.getCode();

        for (DataAuthHorizontalEntity horizontal : dataAuth.getHorizontalAuths()) {
            HorizontalAuth hauth = new HorizontalAuth();
            hauth.setFieldName(horizontal.getFieldName());
            hauth.setAuthType(horizontal.getAuthType());
            hauth.setSortIndex(horizontal.getSortIndex());
            hauth.setParamKey(horizontal.getParamKey());
            hauth.setLevel(horizontal.getLevel());
            // Enum valueOf needs the stored operator string to equal a constant name exactly. An
            // unknown or null value throws and aborts the whole conversion, not just this rule.
            hauth.setOprt(SqlOperatorEnum.valueOf(horizontal.getOprtType()));
            info.horizontalAuths.add(hauth);
        }

        for (DataAuthVerticalEntity vertical : dataAuth.getVerticalAuths()) {
            VerticalAuth vauth = new VerticalAuth();
            vauth.setAuthType(vertical.getAuthType());
            vauth.setOprt(SqlOperatorEnum.valueOf(vertical.getOprtType()));
            vauth.setSortIndex(vertical.getSortIndex());
            // Each relation row contributes its id string and the set drops repeats; rows with ids
            // "a", "b", "a" give the value {"a", "b"}.
            Set<String> value = vertical.getAuthRelations().stream().map(DataAuthVerticalRelationEntity::getAuthRelationIds).collect(Collectors.toSet());
            vauth.setValue(value);
            // The entity's display fields are kept as the single string it provides.
            vauth.setDisplayNames(vertical.getDisplayFields());
            info.verticalAuths.add(vauth);
        }
        return info;
    }

    public UserVo getCurrentUser() {
        return currentUser;
    }

    public Boolean getHasAdminRole() {
        return hasAdminRole;
    }

    public void setHasAdminRole(Boolean hasAdminRole) {
        this.hasAdminRole = hasAdminRole;
    }

    /**
     * Returns the internal set itself, so a caller's changes alter this instance.
     */
    public Set<HorizontalAuth> getHorizontalAuths() {
        return horizontalAuths;
    }

    public Set<VerticalAuth> getVerticalAuths() {
        return verticalAuths;
    }

    public String getServicableName() {
        return servicableName;
    }

    public String getDataAuthCode() {
        return dataAuthCode;
    }

    public String getCompetenceId() {
        return competenceId;
    }

    /**
     * One horizontal rule: the field it applies to, the auth type and operator, its sort position,
     * a parameter key and a level. It is filled only through the package-private setters.
     */
    public static class HorizontalAuth implements Serializable {
        private static final long serialVersionUID = -1L;

        public String fieldName;
        public DataAuthTypeEntity authType;
        public SqlOperatorEnum oprt;
        public Integer sortIndex;
        public String paramKey;
        public Integer level;

        public String getFieldName() {
            return fieldName;
        }

        void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public DataAuthTypeEntity getAuthType() {
            return authType;
        }

        void setAuthType(DataAuthTypeEntity authType) {
            this.authType = authType;
        }

        public SqlOperatorEnum getOprt() {
            return oprt;
        }

        void setOprt(SqlOperatorEnum oprt) {
            this.oprt = oprt;
        }

        public Integer getSortIndex() {
            return sortIndex;
        }

        void setSortIndex(Integer sortIndex) {
            this.sortIndex = sortIndex;
        }

        public String getParamKey() {
            return paramKey;
        }

        void setParamKey(String paramKey) {
            this.paramKey = paramKey;
        }

        public Integer getLevel() {
            return level;
        }

        void setLevel(Integer level) {
            this.level = level;
        }
    }

    /**
     * One vertical rule: an auth type and operator applied to the set of relation ids in value,
     * with a sort position and display names.
     */
    public static class VerticalAuth implements Serializable {
        private static final long serialVersionUID = -1L;

        private DataAuthTypeEntity authType;
        private SqlOperatorEnum oprt;
        private Integer sortIndex;
        private Set<String> value;
        private String displayNames;

        public DataAuthTypeEntity getAuthType() {
            return authType;
        }

        void setAuthType(DataAuthTypeEntity authType) {
            this.authType = authType;
        }

        public SqlOperatorEnum getOprt() {
            return oprt;
        }

        void setOprt(SqlOperatorEnum oprt) {
            this.oprt = oprt;
        }

        public Set<String> getValue() {
            return value;
        }

        void setValue(Set<String> value) {
            this.value = value;
        }

        public Integer getSortIndex() {
            return sortIndex;
        }

        void setSortIndex(Integer sortIndex) {
            this.sortIndex = sortIndex;
        }

        public String getDisplayNames() {
            return displayNames;
        }

        void setDisplayNames(String displayNames) {
            this.displayNames = displayNames;
        }
    }
}
