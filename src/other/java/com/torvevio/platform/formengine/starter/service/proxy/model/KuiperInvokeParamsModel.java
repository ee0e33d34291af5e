/*
 * One filter or sort parameter: a name, an optional sort direction and position, an operator code
 * with its comparison value, and a mapping type. The operator code is an OprtCharType name. The
 * predicates sort it into families (region bounds, BETWEEN, IN/NIN, LIKE variants, null tests),
 * which InputParamsModel.checkValid uses to decide what value is required. OprtCharType also maps
 * each code to its operator text.
 */
package com.torvevio.platform.formengine.starter.service.proxy.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class KuiperInvokeParamsModel implements Serializable {
    private static final long serialVersionUID = 6443685264441659712L;
    /**
     * Range family by exact name: BETWEEN, IN, NIN and the four region codes. Unlike the other
     * predicates, isRangeOprt matches case-sensitively, so "between" is not a member.
     */
    public static final List<String> RANGE_OPRT = Arrays.asList(new String[] {
            OprtCharType.BETWEEN.name(),
            OprtCharType.IN.name(),
            OprtCharType.NIN.name(),
            OprtCharType.LC_RC.name(),
            OprtCharType.LC_RO.name(),
            OprtCharType.LO_RC.name(),
            OprtCharType.LO_RO.name() });

    public enum SortType {
        // 升序、降序
        ASC, DESC
    }

    /**
     * Constant names are the codes stored in oprtType, and oprtValue is the text for each, e.g.
     * NIN maps to "NOT IN" and GE to ">=".
     */
    public enum OprtCharType {
        // 操作字符
        NEQ("!="), EQ("="), GT(">"), LT("<"), GE(">="), LE("<="), NULL("IS NULL"), NOTNULL("IS NOT NULL"),
        // 针对区间操作符
        LC_RC("LC_RC"), LO_RC("LO_RC"), LO_RO("LO_RO"), LC_RO("LC_RO"),
        // 针对between
        BETWEEN("BETWEEN"),
        // 针对in与not in
        IN("IN"), NIN("NOT IN"),
        // llike rlike like
        LLIKE("LLIKE"), RLIKE("RLIKE"), LIKE("LIKE");

        private String oprtValue;

        private OprtCharType(String oprtValue) {
            this.oprtValue = oprtValue;
        }

        /**
         * Scans every constant comparing names exactly. An unknown, lowercase or null code returns
         * null, e.g. "ge" gives null while "GE" gives ">=".
         */
        public static String getOprtValue(String code) {

            for (OprtCharType element : OprtCharType.values()) {
                if (StringUtils.equals(element.name(), code)) {
                    return element.oprtValue;
                }
            }
            return (String) null;
        }

    }

    private String paramName;
    private String sortType;
    private Integer sortIndex;
    /**
     * InputParamsModel.trans sets this to EQ when it is blank and a compareValue is present.
     */
    private String oprtType;
    private Object compareValue;
    // 筛选类型
    private String mappingType;

    /**
     * 是否为区间操作
     */
    public boolean isRangeOprt(String oprtType) {
        return RANGE_OPRT.contains(oprtType);
    }

    public boolean isInOprt(String oprtType) {
        return StringUtils.equalsIgnoreCase(OprtCharType.IN.name(), oprtType)
                || StringUtils.equalsIgnoreCase(OprtCharType.NIN.name(), oprtType);
    }

    public boolean isBetweenOprt(String oprtType) {
        return StringUtils.equalsIgnoreCase(OprtCharType.BETWEEN.name(), oprtType);
    }

    public boolean isLikeOprt(String oprtType) {
        return StringUtils.equalsIgnoreCase(OprtCharType.LIKE.name(), oprtType)
                || StringUtils.equalsIgnoreCase(OprtCharType.LLIKE.name(), oprtType)
                || StringUtils.equalsIgnoreCase(OprtCharType.RLIKE.name(), oprtType);
    }

    public boolean isRegionOprt(String oprtType) {
        return StringUtils.equalsIgnoreCase(OprtCharType.LC_RC.name(), oprtType)
                || StringUtils.equalsIgnoreCase(OprtCharType.LO_RC.name(), oprtType)
                || StringUtils.equalsIgnoreCase(OprtCharType.LO_RO.name(), oprtType)
                || StringUtils.equalsIgnoreCase(OprtCharType.LC_RO.name(), oprtType);
    }

    /**
     * True only when the operator is in RANGE_OPRT and the value is a Java array, e.g. IN with a
     * String[]. A List or a scalar value gives false.
     */
    public boolean isRangeArray(String oprtType, Object compareValue) {
        if (isRangeOprt(oprtType) && compareValue != null && compareValue.getClass().isArray()) {
            return true;
        }
        return false;
    }

    /**
     * Matches NULL and NOTNULL in any case; checkValid lets these operators go without a compare
     * value.
     */
    public boolean nullOprt(String oprtType) {
        return StringUtils.equalsIgnoreCase(oprtType, OprtCharType.NOTNULL.name())
                || StringUtils.equalsIgnoreCase(oprtType, OprtCharType.NULL.name());
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public String getOprtType() {
        return oprtType;
    }

    public void setOprtType(String oprtType) {
        this.oprtType = oprtType;
    }

    public Object getCompareValue() {
        return compareValue;
    }

    public void setCompareValue(Object compareValue) {
        this.compareValue = compareValue;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    /**
     * Treats an unset position as 0, the same position trans gives the first entry.
     */
    public int getSortIndexInt() {
        return sortIndex == null ? 0 : sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getMappingType() {
        return mappingType;
    }

    public void setMappingType(String mappingType) {
        this.mappingType = mappingType;
    }
}
