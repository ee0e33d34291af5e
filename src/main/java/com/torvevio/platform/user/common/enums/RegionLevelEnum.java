/*
 * Maps the three administrative region tiers to levels 1 to 3 with a display label; valueOfLevel
 * turns a stored level back into its constant.
 */
package com.torvevio.platform.user.common.enums;

/**
 * 
 * 行政区域层级枚举  
 */
public enum RegionLevelEnum {
    /** 省*/
    PROVINCE(1, "省"),
    
    /** 市*/
    CITY(2, "市"),
    
    /** 区县*/
    AREA(3, "区/县");
    
    private Integer level;
    
    private String desc;
    
    private RegionLevelEnum(Integer level, String desc) {
        this.level = level;
        this.desc = desc;
    }
    
    /**
     * Compares with equals, so any boxed Integer matches by value; a null or an unlisted level
     * such as 4 returns null.
     */
    public static RegionLevelEnum valueOfLevel(Integer level) {
        if(level == null) {
            return null;
        }
        for(RegionLevelEnum value : RegionLevelEnum.values()) {
            if(value.level.equals(level)) {
                return value;
            }
        }
        return null;
    }
    
    public String getDesc() {
        return desc;
    }
    
    public Integer getLevel() {
        return level;
    }
}
