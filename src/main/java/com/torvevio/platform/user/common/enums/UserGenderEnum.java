/*
 * Defines gender codes 0 (secret), 1 (male) and 2 (female) with display labels, and finds a
 * constant by label or by code, returning null when none matches.
 */
package com.torvevio.platform.user.common.enums;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 用户性别枚举
 */
public enum UserGenderEnum {

    /**
     * 性别类型
     */
    SECRECY("保密", 0),
    MAN("男", 1),
    WOMAN("女", 2);

    private String desc;
    private Integer gender;

    /**
     * Blank or whitespace-only text returns null without scanning; otherwise the label must match
     * exactly.
     */
    public static UserGenderEnum valueOfDesc(String desc) {
        if (StringUtils.isNotBlank(desc)) {
            UserGenderEnum[] values = UserGenderEnum.values();
            for (UserGenderEnum anEnum : values) {
            	if (anEnum.getDesc().equals(desc)) {
                    return anEnum;
                }
            }
        }
        return null;
    }
    
    /**
     * A null code returns null; other codes compare by value, so 3 finds nothing.
     */
    public static UserGenderEnum valueOfGender(Integer gender) {
        if (Objects.nonNull(gender)) {
            for (UserGenderEnum anEnum : UserGenderEnum.values()) {
                if (anEnum.getGender().equals(gender)) {
                    return anEnum;
                }
            }
        }
        return null;
    }

    UserGenderEnum(String desc, Integer gender) {
        this.desc = desc;
        this.gender = gender;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Setters change the shared constant itself, so every caller and every later lookup sees the
     * new value.
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }
}
