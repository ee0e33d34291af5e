/*
 * Manages operation buttons and their links to roles. Buttons are created, updated and deleted
 * through the repository, while role bindings are changed through the repository's bind and unbind
 * calls. Each create or delete converts the entity to a ButtonVo and passes it to any registered
 * ButtonEventListener. Updates, deletes and binding changes then ask the competence and role VO
 * services to refresh their caches. Every public method is @Transactional, so a Validate failure
 * in the middle of a loop rolls back the earlier writes of that call.
 */
package com.torvevio.platform.rbac2.server.starter.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.rbac2.sdk.event.ButtonEventListener;
import com.torvevio.platform.rbac2.sdk.service.CompetenceVoService;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.sdk.vo.ButtonVo;
import com.torvevio.platform.rbac2.server.starter.entity.ButtonEntity;
import com.torvevio.platform.rbac2.server.starter.entity.CompetenceEntity;
import com.torvevio.platform.rbac2.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac2.server.starter.repository.ButtonRepository;
import com.torvevio.platform.rbac2.server.starter.repository.CompetenceRepository;
import com.torvevio.platform.rbac2.server.starter.repository.RoleRepository;
import com.torvevio.platform.rbac2.server.starter.service.ButtonService;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ButtonServiceImpl implements ButtonService {

	@Autowired
	private ButtonRepository buttonRepository;

	@Autowired
	private RoleRepository roleRepository;

	@Autowired
	private CompetenceRepository competenceRepository;

	@Autowired
	private CompetenceVoService competenceVoService;

	@Autowired
	private RoleVoCacheService roleVoService;

	/**
	 * Optional injection: with no listener beans this stays null, and each use is guarded by
	 * CollectionUtils.isEmpty, which treats null as empty.
	 */
	@Autowired(required = false)
	private List<ButtonEventListener> buttonEventListeners;

	@Autowired
	private NebulaToolkitService nebulaToolkitService;

	/**
	 * Creates a single button; the caller's id, system flag and effective flag are overwritten, so
	 * a client cannot create a system or disabled button.
	 */
	@Override
	@Transactional
	public ButtonEntity create(ButtonEntity button) {
		Date nowDate = new Date();
		// The id is cleared before validation, so createValidation's "no ID" check always passes
		// on this path.
		button.setId(null);
		button.setCreateTime(nowDate);
		button.setModifyTime(nowDate);

		button.setSystem(false);
		button.setEffective(true);

		// 验证
		this.createValidation(button);

		// Listeners are notified only after save, so the VO they receive carries the id assigned
		// by the save.
		buttonRepository.save(button);
		// 将实体按钮对象转为vo按钮对象
		ButtonVo buttonVo = nebulaToolkitService.copyObjectByWhiteList(button, ButtonVo.class,
				LinkedHashSet.class, ArrayList.class);
		if (!CollectionUtils.isEmpty(buttonEventListeners)) {
			for (ButtonEventListener buttonEventListener : buttonEventListeners) {
				buttonEventListener.onCreated(buttonVo);
			}
		}
		return button;
	}

	/**
	 * Shared by create and batchCreate: requires a code, a name, and a top competence whose id
	 * exists, and rejects any code already counted in the database.
	 */
	private void createValidation(ButtonEntity button) {
		Validate.notNull(button, "保存的按钮对象不能为空!");
		Validate.notNull(button.getTopCompetence(), "菜单对象为空，请检查!");
		Validate.notBlank(button.getTopCompetence().getId(), "菜单ID不能为空");
		Validate.notBlank(button.getCode(), "按钮编码不能为空，请检查!");
		Validate.notBlank(button.getName(), "按钮名称不能为空，请检查!");
		Validate.isTrue(button.getId() == null, "创建数据不能有ID");
		CompetenceEntity competence = competenceRepository.findById(button.getTopCompetence().getId()).orElse(null);
		Validate.notNull(competence, "未查询到该菜单!");

		// 根据传入按钮的代码查询数据库中是否已存在
		long countByCode = buttonRepository.countByCode(button.getCode());
		Validate.isTrue(countByCode == 0, "按钮的编码重复，请检查!");
	}

	/**
	 * Unlike create, this path does not clear ids, so any element that arrives with an id fails
	 * validation and the whole batch is rejected.
	 */
	@Override
	@Transactional
	public void batchCreate(Set<ButtonEntity> buttons) {
		Validate.notEmpty(buttons, "批量创建按钮时，必须至少有一个按钮!!");
		// 最终要批量保存的数组
		Set<ButtonEntity> buttonSet = new HashSet<ButtonEntity>();
		// 对传入的数组循环进行验证，数据是否完整
		Set<String> codes = new HashSet<>();
		// The database check in createValidation cannot see codes from earlier elements of the
		// same batch, because those rows are not yet saved; the local codes set catches that case.
		// For example, two new buttons with code "x" both pass countByCode, and the second is then
		// stopped at the next check.
		for (ButtonEntity button : buttons) {
			this.createValidation(button);
			Validate.isTrue(!codes.contains(button.getCode()), "传入按钮数据（按钮业务编号）有重复，请检查！");
			codes.add(button.getCode());
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			// Without an authenticated user, the create and modify accounts fall back to "admin".
			String account = "admin";
			if (authentication != null) {
				account = authentication.getName();
			}
			button.setCreateTime(new Date());
			button.setCreateAccount(account);
			button.setModifyTime(new Date());
			button.setModifyAccount(account);
			button.setSystem(false);
			button.setEffective(true);
			buttonSet.add(button);
		}
		// 批量保存按钮
		buttonRepository.saveAll(buttonSet);

		// 将实体按钮对象转为vo按钮对象
		for (ButtonEntity button : buttonSet) {
			// Listener callbacks run once per saved button, after the entire batch is stored.
			ButtonVo buttonVo = nebulaToolkitService.copyObjectByWhiteList(button, ButtonVo.class,
					LinkedHashSet.class, ArrayList.class);
			if (!CollectionUtils.isEmpty(buttonEventListeners)) {
				for (ButtonEventListener buttonEventListener : buttonEventListeners) {
					buttonEventListener.onCreated(buttonVo);
				}
			}
		}
	}

	/**
	 * The update rejects system buttons. It overwrites name and code unconditionally but changes
	 * the description only when a non-null value is given, and it fires no listener event.
	 */
	@Override
	@Transactional
	public ButtonEntity update(ButtonEntity button) {
		this.updateValidation(button);
		ButtonEntity updateButton = buttonRepository.findById(button.getId()).orElse(null);
		Validate.notNull(updateButton, "未在数据层找到对应的按钮信息!!");
		Validate.isTrue(!updateButton.getSystem(), "系统按钮不能更新");
		if (button.getButtonDesc() != null) {
			updateButton.setButtonDesc(button.getButtonDesc());
		}
		updateButton.setName(button.getName());
		updateButton.setCode(button.getCode());
		updateButton.setModifyTime(new Date());
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		String account = "admin";
		if (authentication != null) {
			account = authentication.getName();
		}
		updateButton.setModifyAccount(account);
		buttonRepository.save(updateButton);
		// Role tenant codes are collected after the save, so each tenant whose role uses this
		// button gets its role cache refreshed.
		Set<RoleEntity> roles = updateButton.getRoles();
		Set<String> tenantCodes = Sets.newHashSet();
		if (!CollectionUtils.isEmpty(roles)) {
			roles.forEach(item -> tenantCodes.add(item.getTenantCode()));
		}
		notifyCacheClear(tenantCodes, updateButton);
		return updateButton;
	}

	/**
	 * countByCodeWithoutId leaves out the button's own row, so keeping the same code on update
	 * does not count as a duplicate.
	 */
	private void updateValidation(ButtonEntity button) {
		Validate.notBlank(button.getCode(), "按钮编码不能为空，请检查!");
		Validate.notBlank(button.getName(), "按钮名称不能为空，请检查!");
		Validate.notBlank(button.getId(), "修改数据必须要有ID");
		// 根据传入按钮的代码查询数据库中是否已存在
		long countByCode = buttonRepository.countByCodeWithoutId(button.getCode(), button.getId());
		Validate.isTrue(countByCode == 0, "按钮的编码重复，请检查!");
	}

	/**
	 * The competence cache is refreshed for the current application code on every call. Role
	 * caches are refreshed once per distinct tenant; an empty set only triggers the competence
	 * refresh.
	 */
	private void notifyCacheClear(Set<String> tenantCodes, ButtonEntity button) {
		String appCode = TenantUtils.getAppCode();
		competenceVoService.notifyCacheRefresh(appCode);
		// 通知各租户刷新角色缓存
		if (!CollectionUtils.isEmpty(tenantCodes)) {
			for (String tenantCode : tenantCodes) {
				roleVoService.notifyCacheRefresh(tenantCode);
			}
		}
	}

	/**
	 * Deletes one non-system button; a missing id or button aborts the call before anything is
	 * removed.
	 */
	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notNull(id, "删除必须要给定主键信息!");
		ButtonEntity button = buttonRepository.findById(id).orElse(null);
		Validate.notNull(button, "删除时，未找到指定的按钮信息，请检查!!");
		Validate.isTrue(!button.getSystem(), "系统按钮不能删除");
		// Tenant codes are read from the roles before the unbind calls run, so the later cache
		// refresh still knows which tenants were affected.
		Set<RoleEntity> roles = button.getRoles();
		Set<String> tenantCodes = Sets.newHashSet();
		if (!CollectionUtils.isEmpty(roles)) {
			roles.forEach(item -> tenantCodes.add(item.getTenantCode()));
		}
		buttonRepository.unbindAllByButtonId(id);
		buttonRepository.unbindAllRoleByButtonId(id);
		buttonRepository.delete(button);
		// The entity object is still in memory after delete, so the VO copy for onDeleted is built
		// from it.
		if (!CollectionUtils.isEmpty(buttonEventListeners)) {
			// 将实体按钮对象转为vo按钮对象
			ButtonVo buttonVo = nebulaToolkitService.copyObjectByWhiteList(button, ButtonVo.class,
					LinkedHashSet.class, ArrayList.class);
			for (ButtonEventListener buttonEventListener : buttonEventListeners) {
				buttonEventListener.onDeleted(buttonVo);
			}
		}
		notifyCacheClear(tenantCodes, button);
	}

	/**
	 * Each id goes through deleteById with its full checks. A missing or system button stops the
	 * loop, and the transaction rolls back the deletions already made.
	 */
	@Override
	@Transactional
	public void batchDelete(String[] ids) {
		Validate.isTrue(ids != null && ids.length > 0, "进行按钮删除时，必须传入要删除的按钮技术编号!!");

		for (String id : ids) {
			this.deleteById(id);
		}
	}

	/**
	 * 将一个角色绑定到指定的按钮上去，如果按钮或者角色不存在，将抛出异常
	 * 
	 * @param roleId
	 *            要绑定的角色的ID
	 * @param buttonIds
	 *            要绑定的按钮的ID
	 */
	@Transactional
	public void bindRole(String roleId, String[] buttonIds) {
		Validate.notBlank(roleId, "进行按钮和角色绑定时，必须指定当前角色编号!!");
		Optional<RoleEntity> op = roleRepository.findById(roleId);
		Validate.isTrue(op.isPresent(), "没有发现指定的角色信息");
		Validate.isTrue(buttonIds != null && buttonIds.length > 0, "进行按钮和角色绑定时，必须至少指定一个功能编号!!");
		// Every button id is checked for existence; an unknown id throws and undoes the bindings
		// made earlier in the loop.
		for (String buttonId : buttonIds) {
			Optional<ButtonEntity> opButton = buttonRepository.findById(buttonId);
			Validate.isTrue(opButton.isPresent(), "没有发现指定的按钮信息[%s]，请检查!!", buttonId);
			// 确定是否绑定关系已经存在，如果已经存在，则不要进行绑定操作
			long count = buttonRepository.countByRoleIdAndButtonId(roleId, buttonId);
			// Pairs that are already bound are skipped, so calling this twice with the same ids
			// adds no second binding.
			if (count == 0) {
				buttonRepository.bindRole(roleId, buttonId);
			}
		}
		// Only the bound role's tenant cache is refreshed; the competence cache is not touched
		// here.
		RoleEntity currentRole = op.get();
		roleVoService.notifyCacheRefresh(currentRole.getTenantCode());
	}

	/**
	 * 将一个角色重新绑定到指定的按钮上去，如果按钮或者角色不存在，将抛出异常
	 * 
	 * @param roleId
	 *            要绑定的角色的ID
	 * @param buttonIds
	 *            要绑定的按钮的ID
	 */
	@Transactional
	public void rebindRole(String roleId, String[] buttonIds) {
		// Replaces the role's whole button set. For example, a role bound to A and B, called with
		// [B, C], is first unbound from A and B, then bound to B and C.
		Validate.notBlank(roleId, "角色主键不能为空");
		RoleEntity currentRole = roleRepository.findById(roleId).orElse(null);
		Validate.notNull(currentRole, "没有发现指定的角色信息");

		Set<ButtonEntity> buttons = buttonRepository.findByRoleId(roleId);
		// 如果角色原来绑定了按钮，先删除原来按钮的绑定
		if (!CollectionUtils.isEmpty(buttons)) {
			String[] exsitButtonIds = buttons.stream().map(ButtonEntity::getId).toArray(String[]::new);
			if (exsitButtonIds != null) {
				for (String exsitButtonId : exsitButtonIds) {
					buttonRepository.unbindRole(roleId, exsitButtonId);
				}
			}
		}

		// A null array leaves the role with no buttons at all, and an empty array does the same;
		// the unbind step above has already run either way.
		if (buttonIds != null) {
			// 绑定新的按钮
			for (String buttonId : buttonIds) {
				Optional<ButtonEntity> opButton = buttonRepository.findById(buttonId);
				Validate.isTrue(opButton.isPresent(), "没有发现指定的按钮信息[%s]，请检查!!", buttonId);
				buttonRepository.bindRole(roleId, buttonId);
			}
		}

		roleVoService.notifyCacheRefresh(currentRole.getTenantCode());
	}

	/**
	 * 将一个和指定按钮绑定的角色解绑，如果按钮或者角色不存在，将抛出异常
	 * 
	 * @param roleId
	 *            要解绑的角色的ID
	 * @param buttonIds
	 *            要解绑的按钮的ID
	 */
	@Transactional
	public void unbindRole(String roleId, String[] buttonIds) {
		// Unbinding requires at least one id, and every button must exist; the call does not check
		// that the pair was bound before.
		Validate.notBlank(roleId, "进行按钮和角色解绑时，必须指定当前角色编号!!");
		Optional<RoleEntity> op = roleRepository.findById(roleId);
		Validate.isTrue(op.isPresent(), "没有发现指定的角色信息");
		Validate.isTrue(buttonIds != null && buttonIds.length > 0, "进行按钮和角色解绑时，必须至少指定一个功能编号!!");
		for (String buttonId : buttonIds) {
			Optional<ButtonEntity> opButton = buttonRepository.findById(buttonId);
			Validate.isTrue(opButton.isPresent(), "没有发现指定的按钮信息[%s]，请检查!!", buttonId);
			buttonRepository.unbindRole(roleId, buttonId);
		}
		RoleEntity currentRole = op.get();
		roleVoService.notifyCacheRefresh(currentRole.getTenantCode());
	}

	/**
	 * 解绑某个角色与所有按钮的关系
	 * 
	 * @param roleId
	 *            要解绑的角色的ID
	 */
	@Transactional
	public void unbindAllRoles(String roleId) {
		Validate.notBlank(roleId, "角色主键不能为空");
		Optional<RoleEntity> op = roleRepository.findById(roleId);
		Validate.isTrue(op.isPresent(), "没有发现指定的角色信息");
		Set<ButtonEntity> buttons = buttonRepository.findByRoleId(roleId);
		// A role with no bound buttons returns here without refreshing any cache.
		if (CollectionUtils.isEmpty(buttons)) {
			return;
		}
		String[] buttonIds = buttons.stream().map(ButtonEntity::getId).toArray(String[]::new);
		// Delegating to unbindRole re-checks the role and each button, and refreshes the tenant's
		// role cache inside that call.
		this.unbindRole(roleId, buttonIds);
		RoleEntity currentRole = op.get();
		roleVoService.notifyCacheRefresh(currentRole.getTenantCode());
	}

}
