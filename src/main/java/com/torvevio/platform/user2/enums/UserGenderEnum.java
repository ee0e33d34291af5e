/*
 * Looks up a gender constant either by its display description or by its integer code 0, 1 or 2.
 */
package com.torvevio.platform.user2.enums;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 用户性别枚举
 */
public enum UserGenderEnum {
	
	SECRECY("保密", 0),
	MAN("男", 1),
	WOMAN("女", 2)
	;

	private String desc;
	private Integer gender;
	
	/**
	 * Needs an exact, case-sensitive match on the description; a null, empty or whitespace-only
	 * argument returns null without scanning.
	 */
	public static UserGenderEnum valueOfDesc(String desc){
    	if(StringUtils.isNotBlank(desc)){
    		UserGenderEnum[] values = values();
    		for(UserGenderEnum anEnum : values){
    			if(anEnum.getDesc().equals(desc)){
    				return anEnum;
    			}
    		}
    	}
    	return null;
	}
	
	public static UserGenderEnum valueOfGender(Integer gender){
    	if(Objects.nonNull(gender)){
    		for(UserGenderEnum anEnum : values()){
    			if(anEnum.getGender().equals(gender)){
    				return anEnum;
    			}
    		}
    	}
    	return null;
	}
	
	UserGenderEnum(String desc, Integer gender){
		this.desc = desc;
		this.gender = gender;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Each constant is one shared instance, so a setter changes the value that every caller and
	 * both lookups see afterwards.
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
