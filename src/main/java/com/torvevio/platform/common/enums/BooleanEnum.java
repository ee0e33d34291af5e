/*
 * Pairs each Boolean with a display label and looks up constants by either one, returning null
 * when nothing matches.
 */
package com.torvevio.platform.common.enums;

import java.util.Objects;

/**
 * true 或 false 枚举值
 */

public enum BooleanEnum {
	/**
	 * 真（true）
	 */
	RIGHT(true, "是"),
	/**
	 * 错（false）
	 */
	ERROR(false, "否");

	private Boolean status;

	private String desc;

	BooleanEnum(Boolean status, String desc) {
		this.status = status;
		this.desc = desc;
	}

	public static BooleanEnum valueOfStatus(Boolean status) {
		BooleanEnum[] booleanEnums = BooleanEnum.values();
		// values() never returns null, so only a null status ends the search early; Boolean.TRUE
		// finds RIGHT and FALSE finds ERROR.
		if (booleanEnums == null || status == null) {
			return null;
		}
		for (BooleanEnum booleanEnum : booleanEnums) {
			if (Objects.equals(booleanEnum.getStatus(), status)) {
				return booleanEnum;
			}
		}
		return null;
	}

	public static BooleanEnum valueOfDesc(String desc) {
		BooleanEnum[] booleanEnums = BooleanEnum.values();
		if (booleanEnums == null) {
			return null;
		}
		// Objects.equals lets a null desc be searched, but no constant has a null label, so that
		// search yields null.
		for (BooleanEnum booleanEnum : booleanEnums) {
			if (Objects.equals(booleanEnum.getDesc(), desc)) {
				return booleanEnum;
			}
		}
		return null;
	}

	public Boolean getStatus() {
		return status;
	}

	public String getDesc() {
		return desc;
	}
}
