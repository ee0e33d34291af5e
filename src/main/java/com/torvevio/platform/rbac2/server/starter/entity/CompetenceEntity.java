/*
 * Maps a competence to the engine_competence table; it is either a menu (viewItem 1) or an API
 * endpoint (viewItem 0). It has a self-referencing parent link and inverse many-to-many views of
 * the roles and buttons that point at it. Both collections are mapped by the competences field on
 * the other side, so RoleEntity and ButtonEntity own the join tables and changes made here are not
 * saved. FrameworkEndpointInitProcess creates the API rows from Spring MVC handler mappings and
 * matches existing rows by resource and methods.
 */
package com.torvevio.platform.rbac2.server.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 功能（菜单或接口）
 */
@ApiModel(value = "CompetenceEntity", description = "功能")
@Entity
@Table(name = "engine_competence")
public class CompetenceEntity extends UuidEntity {

	private static final long serialVersionUID = -2693402236475917383L;

	/**
	 * Nullable and without a unique constraint; the endpoint sync fills it with a random UUID
	 * string for each row it creates.
	 */
	@ApiModelProperty(name = "code", value = "功能编码")
	@Column(name = "code", nullable = true, columnDefinition = "varchar(128) COMMENT '功能编码'")
	@SaturnColumn(description = "功能编码")
	private String code;

	@ApiModelProperty(name = "comment", value = "功能说明")
	@Column(name = "comment", nullable = true, columnDefinition = "varchar(512) COMMENT '功能说明'")
	@SaturnColumn(description = "功能说明")
	private String comment;

	/**
	 * Together with methods this forms the endpoint key resource+METHOD: /v1/users/{id} with GET
	 * gives /v1/users/{id}+GET. The sync compares that key to the handler mappings, so a changed
	 * format makes every endpoint look new.
	 */
	@ApiModelProperty(name = "resource", value = "功能资源（URL）")
	@Column(name = "resource", nullable = true, columnDefinition = "varchar(512) COMMENT '功能资源（URL）'")
	@SaturnColumn(description = "功能资源（URL）")
	private String resource;

	@ApiModelProperty(name = "methods", value = "请求方法")
	@Column(name = "methods", nullable = true, columnDefinition = "varchar(255) COMMENT '请求方法'")
	@SaturnColumn(description = "请求方法")
	private String methods;

	/**
	 * The endpoint sync skips rows whose value is 1 and unboxes this value to check, so a null
	 * here throws a NullPointerException during that run.
	 */
	@ApiModelProperty(name = "viewItem", value = "是否为菜单（1菜单；0接口）")
	@Column(name = "view_item", nullable = true, columnDefinition = "int(11) COMMENT '是否为菜单（1菜单；0接口）'")
	@SaturnColumn(description = "是否为菜单（1菜单；0接口）")
	private Integer viewItem;

	@ApiModelProperty(name = "tstatus", value = "状态（1正常；0禁用）")
	@Column(name = "tstatus", nullable = true, columnDefinition = "int(11) COMMENT '状态（1正常；0禁用）'")
	@SaturnColumn(description = "状态（1正常；0禁用）")
	private Integer tstatus;

	@ApiModelProperty(name = "sortIndex", value = "排序")
	@Column(name = "sort_index", nullable = true, columnDefinition = "int(11) COMMENT '排序'")
	@SaturnColumn(description = "排序")
	private Integer sortIndex;

	/**
	 * Set by the sync when the resource contains a placeholder matching {word}, so /v1/users/{id}
	 * gets 1 and /v1/users gets 0.
	 */
	@ApiModelProperty(name = "extractUri", value = "资源是否带有路径参数（1是；0否）")
	@Column(name = "extract_uri", nullable = true, columnDefinition = "int(11) COMMENT '资源是否带有路径参数（1是；0否）'")
	@SaturnColumn(description = "资源是否带有路径参数（1是；0否）")
	private Integer extractUri;

	/**
	 * Filled from the controller's first non-blank Api tag or, lacking one, the springfox group
	 * name; the sync writes it only while it is blank.
	 */
	@ApiModelProperty(name = "tag", value = "标签")
	@Column(name = "tag", nullable = true, columnDefinition = "varchar(255) COMMENT '标签'")
	@SaturnColumn(description = "标签")
	private String tag;

	/**
	 * Only the child-to-parent link is mapped; there is no children collection, so finding
	 * children takes a query on parent_id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_id", nullable = true, columnDefinition = "varchar(255) COMMENT '父级功能'")
	@SaturnColumn(description = "父级功能")
	private CompetenceEntity parent;

	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "competences")
	@SaturnColumn(description = "功能绑定的角色")
	private Set<RoleEntity> roles;

	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "competences")
	@SaturnColumn(description = "功能绑定的按钮")
	private Set<ButtonEntity> buttons;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getMethods() {
		return methods;
	}

	public void setMethods(String methods) {
		this.methods = methods;
	}

	public Integer getViewItem() {
		return viewItem;
	}

	public void setViewItem(Integer viewItem) {
		this.viewItem = viewItem;
	}

	public Integer getTstatus() {
		return tstatus;
	}

	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}

	public Integer getSortIndex() {
		return sortIndex;
	}

	public void setSortIndex(Integer sortIndex) {
		this.sortIndex = sortIndex;
	}

	public Integer getExtractUri() {
		return extractUri;
	}

	public void setExtractUri(Integer extractUri) {
		this.extractUri = extractUri;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public CompetenceEntity getParent() {
		return parent;
	}

	public void setParent(CompetenceEntity parent) {
		this.parent = parent;
	}

	public Set<RoleEntity> getRoles() {
		return roles;
	}

	public void setRoles(Set<RoleEntity> roles) {
		this.roles = roles;
	}

	public Set<ButtonEntity> getButtons() {
		return buttons;
	}

	public void setButtons(Set<ButtonEntity> buttons) {
		this.buttons = buttons;
	}
}
