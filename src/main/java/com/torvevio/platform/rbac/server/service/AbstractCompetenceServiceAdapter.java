/*
 * Base class for custom competence services that only need lookups. Every create, update, status,
 * bind, unbind and delete-by-id method throws IllegalArgumentException naming the unimplemented
 * interface method, while unbindAllByRoleId, the counts and all find methods stay abstract for the
 * subclass.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.CompetenceVo;

import java.util.List;

public abstract class AbstractCompetenceServiceAdapter implements CompetenceService {

	@Override
	public CompetenceVo create(CompetenceVo comp) {
		// A subclass overrides just the write methods it needs. The rest fail at call time, not at
		// compile time.
		throw new IllegalArgumentException("自定义功能资源服务并未实现CompetenceService.create接口");
	}

	@Override
	public List<CompetenceVo> createAll(List<CompetenceVo> comps) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现CompetenceService.createAll接口");
	}

	@Override
	public CompetenceVo update(CompetenceVo comp) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现CompetenceService.update接口");
	}

	@Override
	public CompetenceVo updateStatus(String id, Boolean flag) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现CompetenceService.updateStatus接口");
	}

	@Override
	public void bindCompetence(String roleId, String[] competenceIds) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现CompetenceService.bindCompetence接口");
	}

	@Override
	public void unbindCompetence(String roleId, String[] competenceIds) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现CompetenceService.unbindCompetence接口");
	}

	@Override
	public void deleteById(String competenceId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现CompetenceService.deleteById接口");
	}

}
