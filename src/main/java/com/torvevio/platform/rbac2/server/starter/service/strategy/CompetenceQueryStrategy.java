/*
 * Defines the per-node filter contract used by competence-tree queries, plus static helpers that
 * the implementations share. Each implementation decides on a competence or a button by returning
 * a detached copy or null. To do so it combines matchViewItem, matchStatus and matchRoles as
 * needed and ends with one of the copy overloads, so callers never hold the cached objects
 * themselves.
 */
package com.torvevio.platform.rbac2.server.starter.service.strategy;

import com.torvevio.platform.rbac2.sdk.vo.ButtonVo;
import com.torvevio.platform.rbac2.sdk.vo.CompetenceVo;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 功能树查询条件策略器：对缓存中的每一个功能（按钮）节点进行判定，符合条件时返回该节点的拷贝副本，否则返回null。<br/>
 * 返回的副本不带子节点和按钮（由调用者重新挂载），其父节点也是不带关联的浅拷贝，这样不会改动缓存中的功能树
 */
public interface CompetenceQueryStrategy {

	/**
	 * 判定功能节点
	 * 
	 * @param competence 缓存中的功能节点
	 * @return 符合条件时返回新的副本，否则返回null
	 */
	CompetenceVo filterCompetence(CompetenceVo competence);

	/**
	 * 判定按钮
	 * 
	 * @param button 缓存中的按钮
	 * @return 符合条件时返回新的副本，否则返回null
	 */
	ButtonVo filterButton(ButtonVo button);

	/**
	 * 功能节点的浅拷贝（不包括子节点、按钮），父节点同样为浅拷贝
	 */
	static CompetenceVo copy(CompetenceVo competence) {
		if (competence == null) {
			return null;
		}
		// Children and buttons are not copied. Field values such as strings are shared by
		// reference, but setters on the copy do not touch the cached node.
		CompetenceVo copy = new CompetenceVo();
		copy.setId(competence.getId());
		copy.setCode(competence.getCode());
		copy.setComment(competence.getComment());
		copy.setResource(competence.getResource());
		copy.setMethods(competence.getMethods());
		copy.setViewItem(competence.getViewItem());
		copy.setTstatus(competence.getTstatus());
		copy.setSortIndex(competence.getSortIndex());
		copy.setExtractUri(competence.getExtractUri());
		copy.setRoles(competence.getRoles());
		// The parent copy omits roles and its own parent, so any walk up the ancestry of the copy
		// stops one level up.
		CompetenceVo parent = competence.getParent();
		if (parent != null) {
			CompetenceVo copyParent = new CompetenceVo();
			copyParent.setId(parent.getId());
			copyParent.setCode(parent.getCode());
			copyParent.setComment(parent.getComment());
			copyParent.setResource(parent.getResource());
			copyParent.setMethods(parent.getMethods());
			copyParent.setViewItem(parent.getViewItem());
			copyParent.setTstatus(parent.getTstatus());
			copyParent.setSortIndex(parent.getSortIndex());
			copyParent.setExtractUri(parent.getExtractUri());
			copy.setParent(copyParent);
		}
		return copy;
	}

	/**
	 * 按钮的拷贝
	 */
	static ButtonVo copy(ButtonVo button) {
		if (button == null) {
			return null;
		}
		ButtonVo copy = new ButtonVo();
		copy.setId(button.getId());
		copy.setCode(button.getCode());
		copy.setName(button.getName());
		copy.setButtonDesc(button.getButtonDesc());
		copy.setSystem(button.getSystem());
		copy.setEffective(button.getEffective());
		copy.setTopCompetenceCode(button.getTopCompetenceCode());
		copy.setCreateTime(button.getCreateTime());
		copy.setCreateAccount(button.getCreateAccount());
		copy.setModifyTime(button.getModifyTime());
		copy.setModifyAccount(button.getModifyAccount());
		return copy;
	}

	/**
	 * 菜单标记判定：viewItem为null时不做限定；true对应菜单（1），false对应接口（0）
	 */
	static boolean matchViewItem(Boolean viewItem, CompetenceVo competence) {
		if (viewItem == null) {
			return true;
		}
		Integer competenceViewItem = competence.getViewItem();
		// Once a filter is given, a competence with a null viewItem never matches. For example,
		// viewItem=true needs a stored 1, false needs a stored 0, and a stored 2 matches neither.
		return competenceViewItem != null && competenceViewItem == (viewItem ? 1 : 0);
	}

	/**
	 * 状态判定：status为null时不做限定
	 */
	static boolean matchStatus(Integer status, CompetenceVo competence) {
		// Integer.equals compares values, so distinct boxed instances still match; a null stored
		// status fails whenever a status is given.
		return status == null || status.equals(competence.getTstatus());
	}

	/**
	 * 角色判定：功能的角色信息形如"租户编码|角色编码,租户编码|角色编码"；
	 * 给定的任一角色（在指定租户下，未指定租户时只比较角色编码）出现在其中即为符合
	 */
	static boolean matchRoles(String tenantCode, String[] roleCodes, CompetenceVo competence) {
		String roles = competence.getRoles();
		// No roles on either side means no match, so callers that want no role filter must skip
		// this method rather than pass empty roles.
		if (StringUtils.isBlank(roles) || ArrayUtils.isEmpty(roleCodes)) {
			return false;
		}
		// Entries are trimmed and de-duplicated, so "t1|a, t1|a" is checked once as "t1|a".
		Set<String> competenceRoles = Arrays.stream(StringUtils.split(roles, ",")).map(StringUtils::trim).collect(Collectors.toSet());
		for (String competenceRole : competenceRoles) {
			String roleTenantCode = StringUtils.substringBefore(competenceRole, "|");
			String roleCode = StringUtils.substringAfter(competenceRole, "|");
			// Example: roles "t1|admin,t2|user" with roleCodes [user]. With tenantCode t1, admin
			// is not asked for and the t2 entry is skipped, so the result is false. With a blank
			// tenantCode, "t2|user" matches and the result is true.
			if (StringUtils.isNotBlank(tenantCode) && !StringUtils.equals(tenantCode, roleTenantCode)) {
				continue;
			}
			// Role codes are compared exactly and case-sensitively.
			if (ArrayUtils.contains(roleCodes, roleCode)) {
				return true;
			}
		}
		return false;
	}
}
