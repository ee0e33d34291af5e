/*
 * Carries one user extension-field definition between layers and into the API description: a field
 * name, a description, and three Boolean flags for state, search display and whether it is
 * required. It adds only plain properties with getters and setters to UuidVo, so it holds no logic
 * and needs no call order.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 用户账号扩展字段VO
 */
@ApiModel(value = "UserExtentFieldVo", description = "用户扩展字段")
public class UserExtentFieldVo extends UuidVo {

	/**
	 * Kept fixed so serialized instances stay compatible across builds of this class; changing it
	 * breaks reading of previously serialized forms.
	 */
	private static final long serialVersionUID = 2241737876834755792L;

	/**
	 * 字段名称
	 */
	@ApiModelProperty(name = "fieldName", value = "字段名称")
	private String fieldName;

	/**
	 * 字段描述
	 */
	@ApiModelProperty(name = "fieldComment", value = "字段描述")
	private String fieldComment;

	/**
	 * 状态
	 */
	@ApiModelProperty(name = "state", value = "状态")
	private Boolean state;

	/**
	 * 是否显示搜索条件
	 */
	@ApiModelProperty(name = "showSearch", value = "是否显示搜索条件")
	private Boolean showSearch;

	/**
	 * 是否必填
	 */
	@ApiModelProperty(name = "required", value = "是否必填")
	private Boolean required;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldComment() {
		return fieldComment;
	}

	public void setFieldComment(String fieldComment) {
		this.fieldComment = fieldComment;
	}

	/**
	 * Returns the wrapper as stored, so null (never set) stays distinct from false; a caller that
	 * tests it directly in a condition must handle null first.
	 */
	public Boolean getState() {
		return state;
	}

	public void setState(Boolean state) {
		this.state = state;
	}

	public Boolean getShowSearch() {
		return showSearch;
	}

	public void setShowSearch(Boolean showSearch) {
		this.showSearch = showSearch;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}
}
