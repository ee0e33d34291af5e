/*
 * Maintains competences and their bindings to roles and buttons, each write inside a transaction.
 * Rules are checked with Validate, which throws NullPointerException or IllegalArgumentException
 * and so aborts the write. Every write ends with a cache notification. Changes that touch only
 * competences or buttons call notifyCompetenceCache, which publishes for the current app code.
 * Role binding changes call notifyCaches, which also asks for a role-cache refresh for each tenant
 * whose roles were involved. Reads delegate to CompetenceRepository.
 */
package com.torvevio.platform.rbac2.server.starter.service.internal;

import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.rbac2.sdk.constant.Constants;
import com.torvevio.platform.rbac2.sdk.service.CompetenceVoService;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.server.starter.dto.CompetenceConditionDto;
import com.torvevio.platform.rbac2.server.starter.entity.ButtonEntity;
import com.torvevio.platform.rbac2.server.starter.entity.CompetenceEntity;
import com.torvevio.platform.rbac2.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac2.server.starter.repository.ButtonRepository;
import com.torvevio.platform.rbac2.server.starter.repository.CompetenceRepository;
import com.torvevio.platform.rbac2.server.starter.repository.RoleRepository;
import com.torvevio.platform.rbac2.server.starter.service.CompetenceService;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 功能（菜单、接口）的基本维护服务；功能或者其授权变化后，通知各节点刷新功能树缓存（及对应租户的角色缓存）
 */
public class CompetenceServiceImpl implements CompetenceService {

	@Autowired
	private CompetenceRepository competenceRepository;

	@Autowired
	private RoleRepository roleRepository;

	@Autowired
	private ButtonRepository buttonRepository;

	@Autowired
	private CompetenceVoService competenceVoService;

	@Autowired
	private RoleVoCacheService roleVoCacheService;

	@Override
	@Transactional
	public CompetenceEntity create(CompetenceEntity competence) {
		this.createValidation(competence);
		this.competenceRepository.save(competence);
		this.notifyCompetenceCache();
		return competence;
	}

	@Override
	@Transactional
	public List<CompetenceEntity> create(List<CompetenceEntity> competences) {
		// notEmpty rejects both a null list and an empty one.
		Validate.notEmpty(competences, "批量创建功能时，必须至少有一个功能");
		// Every entry is validated before anything is saved, so one invalid entry stops the whole
		// batch. The code check only queries stored rows.
		for (CompetenceEntity competence : competences) {
			this.createValidation(competence);
		}
		this.competenceRepository.saveAll(competences);
		this.notifyCompetenceCache();
		return competences;
	}

	/**
	 * Enforces the create rules: no id, a non-blank comment, and a non-null viewItem. It also sets
	 * defaults for code, status and sortIndex, and resolves the parent from the database.
	 */
	private void createValidation(CompetenceEntity competence) {
		Validate.notNull(competence, "功能信息必须传入");
		Validate.isTrue(StringUtils.isBlank(competence.getId()), "添加功能时，不能传入功能的主键信息");
		Validate.notBlank(competence.getComment(), "功能说明必须填写");
		Validate.notNull(competence.getViewItem(), "必须指定功能是否为菜单");
		// A blank code becomes a random UUID, so the uniqueness check below always has a code to
		// test.
		if (StringUtils.isBlank(competence.getCode())) {
			competence.setCode(UUID.randomUUID().toString());
		}
		Validate.isTrue(this.competenceRepository.countByCode(competence.getCode()) == 0, "功能编码[%s]已经存在", competence.getCode());
		if (competence.getTstatus() == null) {
			competence.setTstatus(NormalStatusEnum.ENABLE.getStatus());
		}
		if (competence.getSortIndex() == null) {
			competence.setSortIndex(Constants.DEFAULT_COMPETENCE_SORT_INDEX);
		}
		CompetenceEntity parent = competence.getParent();
		// The parent is identified only by id. A parent object with a blank id counts as no
		// parent. The stored parent entity replaces the one passed in, so other fields on the
		// passed parent are ignored.
		if (parent != null && StringUtils.isNotBlank(parent.getId())) {
			CompetenceEntity dbParent = this.competenceRepository.findById(parent.getId()).orElse(null);
			Validate.notNull(dbParent, "没有发现指定的上级功能");
			competence.setParent(dbParent);
		} else {
			competence.setParent(null);
		}
	}

	@Override
	@Transactional
	public CompetenceEntity update(CompetenceEntity competence) {
		Validate.notNull(competence, "功能信息必须传入");
		Validate.notBlank(competence.getId(), "修改功能时，必须传入功能的主键信息");
		CompetenceEntity dbCompetence = this.competenceRepository.findById(competence.getId()).orElse(null);
		Validate.notNull(dbCompetence, "没有发现需要修改的功能信息");
		Validate.notBlank(competence.getComment(), "功能说明必须填写");
		// Uniqueness is checked only when the code actually changes, so resending the current code
		// does not collide with the competence itself.
		if (StringUtils.isNotBlank(competence.getCode()) && !StringUtils.equals(competence.getCode(), dbCompetence.getCode())) {
			Validate.isTrue(this.competenceRepository.countByCode(competence.getCode()) == 0, "功能编码[%s]已经存在", competence.getCode());
			dbCompetence.setCode(competence.getCode());
		}
		dbCompetence.setComment(competence.getComment());
		dbCompetence.setResource(competence.getResource());
		dbCompetence.setMethods(competence.getMethods());
		dbCompetence.setTag(competence.getTag());
		if (competence.getViewItem() != null) {
			dbCompetence.setViewItem(competence.getViewItem());
		}
		if (competence.getSortIndex() != null) {
			dbCompetence.setSortIndex(competence.getSortIndex());
		}
		if (competence.getExtractUri() != null) {
			dbCompetence.setExtractUri(competence.getExtractUri());
		}
		// A missing parent, or one without an id, clears the stored parent, so callers must resend
		// the parent on every update to keep it. The check below rejects only the case where the
		// parent is this same competence.
		CompetenceEntity parent = competence.getParent();
		if (parent != null && StringUtils.isNotBlank(parent.getId())) {
			Validate.isTrue(!StringUtils.equals(parent.getId(), dbCompetence.getId()), "功能的上级不能是自己");
			CompetenceEntity dbParent = this.competenceRepository.findById(parent.getId()).orElse(null);
			Validate.notNull(dbParent, "没有发现指定的上级功能");
			dbCompetence.setParent(dbParent);
		} else {
			dbCompetence.setParent(null);
		}
		this.competenceRepository.save(dbCompetence);
		this.notifyCompetenceCache();
		return dbCompetence;
	}

	@Override
	@Transactional
	public void updateStatus(String id, Boolean effective) {
		Validate.notBlank(id, "修改功能状态时，必须传入功能主键");
		Validate.notNull(effective, "修改功能状态时，必须传入状态");
		CompetenceEntity competence = this.competenceRepository.findById(id).orElse(null);
		Validate.notNull(competence, "没有发现指定的功能信息");
		// true maps to the ENABLE status and false to DISABLE.
		competence.setTstatus(effective ? NormalStatusEnum.ENABLE.getStatus() : NormalStatusEnum.DISABLE.getStatus());
		this.competenceRepository.save(competence);
		this.notifyCompetenceCache();
	}

	@Override
	@Transactional
	public void bindRole(String competenceId, String[] roleIds) {
		Validate.notBlank(competenceId, "进行功能和角色绑定时，必须指定功能");
		Validate.isTrue(roleIds != null && roleIds.length > 0, "进行功能和角色绑定时，必须至少指定一个角色");
		Validate.isTrue(this.competenceRepository.existsById(competenceId), "没有发现指定的功能信息");
		Set<String> tenantCodes = Sets.newHashSet();
		for (String roleId : roleIds) {
			RoleEntity role = this.roleRepository.findById(roleId).orElse(null);
			Validate.notNull(role, "没有发现指定的角色信息[%s]", roleId);
			if (this.competenceRepository.countByRoleIdAndCompetenceId(roleId, competenceId) == 0) {
				this.competenceRepository.bindRole(roleId, competenceId);
			}
			tenantCodes.add(role.getTenantCode());
		}
		this.notifyCaches(tenantCodes);
	}

	@Override
	@Transactional
	public void reBindRole(String competenceId, String[] roleIds) {
		Validate.notBlank(competenceId, "进行功能和角色绑定时，必须指定功能");
		Validate.isTrue(this.competenceRepository.existsById(competenceId), "没有发现指定的功能信息");
		Set<String> tenantCodes = Sets.newHashSet();
		List<RoleEntity> exsitRoles = this.roleRepository.findByCompetenceId(competenceId);
		if (!CollectionUtils.isEmpty(exsitRoles)) {
			for (RoleEntity exsitRole : exsitRoles) {
				this.competenceRepository.unbindRole(exsitRole.getId(), competenceId);
				tenantCodes.add(exsitRole.getTenantCode());
			}
		}
		if (roleIds != null) {
			for (String roleId : roleIds) {
				RoleEntity role = this.roleRepository.findById(roleId).orElse(null);
				Validate.notNull(role, "没有发现指定的角色信息[%s]", roleId);
				this.competenceRepository.bindRole(roleId, competenceId);
				tenantCodes.add(role.getTenantCode());
			}
		}
		this.notifyCaches(tenantCodes);
	}

	@Override
	@Transactional
	public void unbindRole(String competenceId, String[] roleIds) {
		Validate.notBlank(competenceId, "进行功能和角色解绑时，必须指定功能");
		Validate.isTrue(roleIds != null && roleIds.length > 0, "进行功能和角色解绑时，必须至少指定一个角色");
		Set<String> tenantCodes = Sets.newHashSet();
		for (String roleId : roleIds) {
			RoleEntity role = this.roleRepository.findById(roleId).orElse(null);
			Validate.notNull(role, "没有发现指定的角色信息[%s]", roleId);
			this.competenceRepository.unbindRole(roleId, competenceId);
			tenantCodes.add(role.getTenantCode());
		}
		this.notifyCaches(tenantCodes);
	}

	@Override
	@Transactional
	public void bindButtons(String competenceId, String[] buttonIds) {
		Validate.notBlank(competenceId, "进行功能和按钮绑定时，必须指定功能");
		Validate.isTrue(buttonIds != null && buttonIds.length > 0, "进行功能和按钮绑定时，必须至少指定一个按钮");
		Validate.isTrue(this.competenceRepository.existsById(competenceId), "没有发现指定的功能信息");
		for (String buttonId : buttonIds) {
			Validate.isTrue(this.buttonRepository.existsById(buttonId), "没有发现指定的按钮信息[%s]", buttonId);
			if (this.buttonRepository.countByCompetenceIdAndButtonId(buttonId, competenceId) == 0) {
				this.buttonRepository.bindCompetence(buttonId, competenceId);
			}
		}
		// Button bindings only affect the competence tree, so no role cache is refreshed.
		this.notifyCompetenceCache();
	}

	@Override
	@Transactional
	public void unbindButtons(String competenceId, String[] buttonIds) {
		Validate.notBlank(competenceId, "进行功能和按钮解绑时，必须指定功能");
		Validate.isTrue(buttonIds != null && buttonIds.length > 0, "进行功能和按钮解绑时，必须至少指定一个按钮");
		for (String buttonId : buttonIds) {
			this.buttonRepository.unbindCompetence(buttonId, competenceId);
		}
		this.notifyCompetenceCache();
	}

	@Override
	@Transactional
	public void reBindButtons(String competenceId, String[] buttonIds) {
		Validate.notBlank(competenceId, "进行功能和按钮绑定时，必须指定功能");
		Validate.isTrue(this.competenceRepository.existsById(competenceId), "没有发现指定的功能信息");
		// existsById above guarantees a row. The buttons are read from the managed entity inside
		// this transaction.
		CompetenceEntity competence = this.competenceRepository.findById(competenceId).orElse(null);
		Set<ButtonEntity> exsitButtons = competence.getButtons();
		if (!CollectionUtils.isEmpty(exsitButtons)) {
			// The loop runs over a copy of the set, so any change to the entity's own collection
			// during unbinding cannot disturb the iteration.
			for (ButtonEntity exsitButton : Lists.newArrayList(exsitButtons)) {
				this.buttonRepository.unbindCompetence(exsitButton.getId(), competenceId);
			}
		}
		if (buttonIds != null) {
			for (String buttonId : buttonIds) {
				Validate.isTrue(this.buttonRepository.existsById(buttonId), "没有发现指定的按钮信息[%s]", buttonId);
				this.buttonRepository.bindCompetence(buttonId, competenceId);
			}
		}
		this.notifyCompetenceCache();
	}

	@Override
	@Transactional
	public void unbindAllRoles(String roleId) {
		Validate.notBlank(roleId, "角色主键不能为空");
		RoleEntity role = this.roleRepository.findById(roleId).orElse(null);
		Validate.notNull(role, "没有发现指定的角色信息");
		List<CompetenceEntity> competences = this.competenceRepository.findByRoleId(roleId);
		if (CollectionUtils.isEmpty(competences)) {
			return;
		}
		for (CompetenceEntity competence : competences) {
			this.competenceRepository.unbindRole(roleId, competence.getId());
		}
		this.notifyCaches(Sets.newHashSet(role.getTenantCode()));
	}

	/**
	 * 只能删除没有下级功能、没有绑定角色的功能；功能和按钮的关联一并解除
	 */
	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "删除功能时，必须传入功能主键");
		CompetenceEntity competence = this.competenceRepository.findById(id).orElse(null);
		Validate.notNull(competence, "没有发现指定的功能信息");
		Validate.isTrue(CollectionUtils.isEmpty(this.competenceRepository.findByParentId(id)), "该功能还有下级功能，不能删除");
		Validate.isTrue(CollectionUtils.isEmpty(this.roleRepository.findByCompetenceId(id)), "该功能还绑定有角色，不能删除");
		Set<ButtonEntity> buttons = competence.getButtons();
		if (!CollectionUtils.isEmpty(buttons)) {
			for (ButtonEntity button : Lists.newArrayList(buttons)) {
				this.buttonRepository.unbindCompetence(button.getId(), id);
			}
		}
		this.competenceRepository.delete(competence);
		this.notifyCompetenceCache();
	}

	@Override
	public Page<CompetenceEntity> findByConditions(CompetenceConditionDto conditionDto, Pageable pageable) {
		// Defaults to page 0 with size 50. A null dto becomes an empty one, so the repository
		// applies no filters.
		pageable = pageable == null ? PageRequest.of(0, 50) : pageable;
		return this.competenceRepository.findByConditions(pageable, conditionDto == null ? new CompetenceConditionDto() : conditionDto);
	}

	@Override
	public CompetenceEntity findByCommentAndViewItemAndParent(String comment, int viewItem, String parentId) {
		// A non-blank parentId is required. Top-level competences are found through the ParentNull
		// variant.
		if (StringUtils.isAnyBlank(comment, parentId)) {
			return null;
		}
		return this.competenceRepository.findByCommentAndViewItemAndParent(comment, viewItem, parentId);
	}

	@Override
	public CompetenceEntity findByCommentAndViewItemAndParentNull(String comment, int viewItem) {
		if (StringUtils.isBlank(comment)) {
			return null;
		}
		return this.competenceRepository.findByCommentAndViewItemAndNullParent(comment, viewItem);
	}

	@Override
	public List<CompetenceEntity> findAll() {
		return this.competenceRepository.findAll();
	}

	@Override
	public long countByViewItem(int viewItem) {
		return this.competenceRepository.countByViewItem(viewItem);
	}

	@Override
	public long count() {
		return this.competenceRepository.count();
	}

	/**
	 * The app code is read from TenantUtils. When it is blank, no refresh message is sent at all.
	 */
	private void notifyCompetenceCache() {
		String appCode = TenantUtils.getAppCode();
		if (StringUtils.isNotBlank(appCode)) {
			this.competenceVoService.notifyCacheRefresh(appCode);
		}
	}

	/**
	 * The competence cache is refreshed first, then one role refresh per tenant. An empty set
	 * refreshes only the competence cache.
	 */
	private void notifyCaches(Set<String> tenantCodes) {
		this.notifyCompetenceCache();
		for (String tenantCode : tenantCodes) {
			this.roleVoCacheService.notifyCacheRefresh(tenantCode);
		}
	}
}
