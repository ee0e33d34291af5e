/*
 * Carries one document node across the service boundary: its title, sort, parent id, optional
 * content and audit fields, plus a children set that DocumentServiceImpl.findTree fills to build
 * the tree.
 */
package com.torvevio.platform.venus.common.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

/**
 * 文档结构（树形节点）信息
 */
@ApiModel(value = "DocumentVo", description = "文档结构（树形节点）信息")
public class DocumentVo extends UuidVo {

	private static final long serialVersionUID = 6290914536410275816L;

	@ApiModelProperty(name = "title", value = "文档标题", required = true)
	private String title;

	/**
	 * Required on create, update and import; nodes are ordered by this ascending, nulls last, then
	 * by title.
	 */
	@ApiModelProperty(name = "sort", value = "文档排序", required = true)
	private Integer sort;

	/**
	 * The service trims a blank value to null, which makes the node a root.
	 */
	@ApiModelProperty(name = "parentId", value = "文档父节点id")
	private String parentId;

	/**
	 * Null in findTree nodes; on update a null here keeps the stored content.
	 */
	@ApiModelProperty(name = "content", value = "文档内容")
	private String content;

	/**
	 * Left null by single-node lookups; findTree gives every node a LinkedHashSet, empty for
	 * leaves, holding children in sort-then-title order.
	 */
	@ApiModelProperty(name = "children", value = "子文档")
	private Set<DocumentVo> children;

	/**
	 * Set from the Principal name on create and update, but copied as given on import.
	 */
	@ApiModelProperty(name = "createAccount", value = "创建人")
	private String createAccount;

	@ApiModelProperty(name = "createTime", value = "创建时间")
	private Date createTime;

	@ApiModelProperty(name = "modifyAccount", value = "最后修改人")
	private String modifyAccount;

	@ApiModelProperty(name = "modifyTime", value = "最后修改时间")
	private Date modifyTime;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Set<DocumentVo> getChildren() {
		return children;
	}

	public void setChildren(Set<DocumentVo> children) {
		this.children = children;
	}

	public String getCreateAccount() {
		return createAccount;
	}

	public void setCreateAccount(String createAccount) {
		this.createAccount = createAccount;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getModifyAccount() {
		return modifyAccount;
	}

	public void setModifyAccount(String modifyAccount) {
		this.modifyAccount = modifyAccount;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}
}
