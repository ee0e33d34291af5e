/*
 * Read-only button lookups by id, code, account, one or several top-level competences, or role
 * codes combined with a top competence. The set-returning queries follow the Set contract, so
 * equal ButtonVo values appear once.
 */
package com.torvevio.platform.rbac2.sdk.service;

import com.torvevio.platform.rbac2.sdk.vo.ButtonVo;

import java.util.List;
import java.util.Set;

public interface ButtonVoService {

	public ButtonVo findById(String id);
	
	public ButtonVo findByCode(String code);
	
	public Set<ButtonVo> findByAcconut(String account);
	
	public Set<ButtonVo> findByTopCompetenceId(String topCompetenceId);
	
	public Set<ButtonVo> findByTopCompetenceIds(Set<String> topCompetenceIds);
	
	/**
	 * Role codes come as a List but the result is a Set, so a button reachable through several
	 * roles is returned once.
	 */
	public Set<ButtonVo> findByRoleCodesAndTopCompetenceId(List<String> roleCodes,String topCompetenceId);
	
	
}
