/*
 * Describes one position of the user module, marked with Saturn entity and column annotations and
 * shaped as a tree. The parent is referenced only by id, while children are nested as a set of
 * this same class. Each position refers to its organization and its position level by business
 * code and binds users through a many-to-many relation. The leaf flag, level, invalid flag and
 * root id and code carry only API documentation annotations, not column annotations. Accessors
 * read and write fields directly.
 */
package com.torvevio.platform.user2.sdk.vo;

import com.torvevio.platform.common.vo.TenantOpVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

/**
 * <p>
 * Title: PositionVo.java
 * </p>
 * <p>
 * Description: 岗位信息
 * </p>
 */
@SaturnEntity(name = "PositionVo", description = "岗位信息")
public class PositionVo extends TenantOpVo {
	/**
	 * Fixed serialization version; changing it stops instances serialized under the old value from
	 * deserializing.
	 */
	private static final long serialVersionUID = -3499772778421693528L;

	/**
	* @enname code
	* @cnname 业务编号
	*/
	@SaturnColumn(description = "岗位的唯一编号", length = 128, nullable = false, unique = true)
	private String code;

	/**
	* @enname name
	* @cnname 岗位名称
	*/
	@SaturnColumn(description = "岗位名称", length = 64, nullable = false)
	private String name;

	/**
	 * @enname viewName
	 * @cnname 岗位名称（不带部门）
	 */
	@SaturnColumn(description = "冗余字段：下拉选拼接的名称字段")
	private String viewName;

	/**
	* @enname tstatus
	* @cnname 岗位状态
	*/
	@SaturnColumn(description = "岗位状态", nullable = false)
	private Integer tstatus;

	/**
	* @enname parentPositionId
	* @cnname 岗位父级
	*/
	@SaturnColumn(description = "岗位父级")
	private String parentPositionId;

	/**
	* @enname organizationCode
 	* @cnname 所属组织业务编号
	*/
	@SaturnColumn(description = "所属组织业务编号", nullable = true)
	private String organizationCode;

	/**
	 * 对应的职级业务编号
	 */
	@SaturnColumn(description = "对应的职级业务编号")
	private String positionLevelCode;

	/**
	 * @enname isLeaf
	 * @cnname 是否是叶子节点（1没有；0有）
	 */
	@ApiModelProperty("是否是叶子节点（1没有；0有）")
	private Boolean isLeaf;

	/**
	 * @enname level
	 * @cnname 层级，如果当前信息是父级节点信息，则该信息无效
	 */
	@ApiModelProperty("层级，如果当前信息是父级节点信息，则该信息无效")
	private Integer level;

	/**
	 * @enname invalid
	 * @cnname 该节点以及其父结点、子节点，在缓存中是否已经失效：true就是失效
	 */
	@ApiModelProperty("该节点以及其父结点、子节点，在缓存中是否已经失效：true就是失效")
	private Boolean invalid;

	/**
	 * @enname rootParentPositionId
	 * @cnname 当前岗位根组织的技术编号,如果该属性值和当前节点的id相同，则表示当前节点就是根节点
	 */
	@ApiModelProperty("当前岗位根组织的技术编号,如果该属性值和当前节点的id相同，则表示当前节点就是根节点")
	private String rootParentPositionId;

	/**
	 * @enname rootParentPositionCode
	 * @cnname 当前岗位根组织的业务编号,如果该属性值和当前节点的code相同，则表示当前节点就是根节点
	 */
	@ApiModelProperty("当前岗位根组织的业务编号,如果该属性值和当前节点的code相同，则表示当前节点就是根节点")
	private String rootParentPositionCode;

	/**
	 * 已经绑定的用户信息
	 */
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToMany, mappedBy = "positions", master = true)
	@SaturnColumn(description = "已经绑定的用户信息")
	private Set<UserVo> users;

	/**
	 * 岗位的子级
	 */
	@SaturnColumn(description = "岗位的子级")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany)
	private Set<PositionVo> children;

	/**
	 * The view name is set separately from name, and nothing in this class keeps the two in step,
	 * so whoever changes name must also reset the view name.
	 */
	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	/**
	 * Returns the live set, so adding to it changes this position's children without calling the
	 * setter.
	 */
	public Set<PositionVo> getChildren() {
		return children;
	}

	public void setChildren(Set<PositionVo> children) {
		this.children = children;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Accepts any value, including null or a string longer than 128 characters; the non-null,
	 * unique and length limits declared on the field are not checked here.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	/**
	 * Likewise, the 64-character, non-null limit declared on name is not enforced by this setter.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public Set<UserVo> getUsers() {
		return users;
	}

	/**
	 * The user relation is declared many-to-many with mappedBy "positions" and master true; this
	 * setter replaces the whole set by reference without copying it.
	 */
	public void setUsers(Set<UserVo> users) {
		this.users = users;
	}

	public Integer getTstatus() {
		return tstatus;
	}

	/**
	 * The field is declared not nullable, yet this setter takes an Integer and accepts null.
	 */
	public void setTstatus(Integer tstatus) {
		this.tstatus = tstatus;
	}

	public String getParentPositionId() {
		return parentPositionId;
	}

	/**
	 * Changing the parent id does not remove this position from the old parent's children set, so
	 * the caller must keep both sides consistent.
	 */
	public void setParentPositionId(String parentPositionId) {
		this.parentPositionId = parentPositionId;
	}

	public String getOrganizationCode() {
		return organizationCode;
	}

	/**
	 * This column is declared nullable, so a position may have no organization code.
	 */
	public void setOrganizationCode(String organizationCode) {
		this.organizationCode = organizationCode;
	}

	public String getPositionLevelCode() {
		return positionLevelCode;
	}

	public void setPositionLevelCode(String positionLevelCode) {
		this.positionLevelCode = positionLevelCode;
	}

	/**
	 * A Boolean wrapper that may be null when never set; check for null before unboxing.
	 */
	public Boolean getIsLeaf() {
		return isLeaf;
	}

	public void setIsLeaf(Boolean isLeaf) {
		this.isLeaf = isLeaf;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public Boolean getInvalid() {
		return invalid;
	}

	public void setInvalid(Boolean invalid) {
		this.invalid = invalid;
	}

	public String getRootParentPositionId() {
		return rootParentPositionId;
	}

	public void setRootParentPositionId(String rootParentPositionId) {
		this.rootParentPositionId = rootParentPositionId;
	}

	/**
	 * For example, a root with code P has rootParentPositionCode P, and each descendant also
	 * carries P.
	 */
	public String getRootParentPositionCode() {
		return rootParentPositionCode;
	}

	public void setRootParentPositionCode(String rootParentPositionCode) {
		this.rootParentPositionCode = rootParentPositionCode;
	}
}
