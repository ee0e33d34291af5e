/*
 * Maps the numeric administrative region levels 1, 2 and 3 to enum constants, each with a display
 * description.
 */
package com.torvevio.platform.user2.enums;

/**
 * 行政区域等级枚举
 */
public enum RegionLevelEnum {
	
	PROVINCE(1, "省"),
	CITY(2, "市"),
	AREA(3, "区/县")
	;

	private Integer level;
    private String desc;

    RegionLevelEnum(Integer level, String desc) {
        this.level = level;
        this.desc = desc;
    }

    /**
     * Scans the three constants in turn; a null level or any number outside 1 to 3, such as 4,
     * returns null.
     */
    public static RegionLevelEnum valueOfLevel(final Integer level) {
        if (level == null) {
            return null;
        }
        for (final RegionLevelEnum value : RegionLevelEnum.values()) {
            if (value.level.equals(level)) {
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
