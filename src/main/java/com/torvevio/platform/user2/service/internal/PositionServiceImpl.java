/*
 * Spring service that keeps position records, their parent links, their organization link and
 * their user bindings. Each write method validates its input with Validate and stops on the first
 * failed check. It then saves through PositionRepository and refreshes the position cache of the
 * affected tenant through PositionVoService. Create, update, enable/disable, parent changes and
 * user unbinding also pass a PositionVo copy to any registered PositionEventListener beans. The
 * organization-binding methods refresh the organization cache as well. A UserMappingSettingEntity
 * decides which user-position bindings are allowed.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.constant.Constants;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.CodeGeneratorService;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.torvevio.platform.user2.entity.PositionEntity;
import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.entity.UserMappingSettingEntity;
import com.torvevio.platform.user2.enums.UserRelationEnum;
import com.torvevio.platform.user2.repository.PositionRepository;
import com.torvevio.platform.user2.sdk.dto.PositionConditionDto;
import com.torvevio.platform.user2.sdk.event.PositionEventListener;
import com.torvevio.platform.user2.sdk.service.organization.OrganizationVoService;
import com.torvevio.platform.user2.sdk.service.position.PositionVoService;
import com.torvevio.platform.user2.sdk.vo.OrganizationVo;
import com.torvevio.platform.user2.sdk.vo.PositionVo;
import com.torvevio.platform.user2.sdk.vo.UserVo;
import com.torvevio.platform.user2.service.UserMappingSettingService;
import com.torvevio.platform.user2.service.position.PositionService;
import com.torvevio.platform.user2.service.user.UserService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 岗位基础信息表Service服务实现<br/>
 */
@Service
public class PositionServiceImpl implements PositionService {

	@Autowired
	private OrganizationVoService organizationVoService;
	@Autowired
	private UserService userService;
	@Autowired
	private PositionRepository positionRepository;
	@Autowired
	private CodeGeneratorService codeGeneratorService;
	@Autowired
	private UserMappingSettingService userMappingSettingService;
	@Autowired
	private PositionVoService positionVoService;
	/**
	 * Optional, so it stays null when no listener bean exists; every use goes through
	 * CollectionUtils.isEmpty, which treats null as empty and skips notification.
	 */
	@Autowired(required = false)
	private List<PositionEventListener> positionEventListeners;
	@Autowired
	private NebulaToolkitService nebulaToolkitService;

	@Override
	@Transactional
	public PositionEntity create(PositionEntity position) {
		// Creation requires a non-null position with no id and a non-blank name; the id is checked
		// blank so an existing row cannot be overwritten through create.
		Validate.notNull(position, "岗位信息不能为空，请检查");
		Validate.isTrue(StringUtils.isBlank(position.getId()), "添加岗位时，不能传入岗位id,请重新添加!!");
		Validate.notBlank(position.getName(), "岗位名称不能为空，请检查!!");
        //岗位状态默认为启用
		if(position.getTstatus() == null) {
			position.setTstatus(1);
		}

		// Account comes from the security context (falling back to admin), and one Date is used
		// for both create and modify times so a fresh record shows identical stamps.
		String tenantCode = TenantUtils.getTenantCode();
		String account = this.findAuthentication();
		Date now = new Date();
		position.setCreateAccount(account);
		position.setCreateTime(now);
		position.setModifyAccount(account);
		position.setModifyTime(now);
		position.setTenantCode(TenantUtils.getTenantCode());

		// A supplied parent is only checked for existence here; a new position has no id of its
		// own, so no cycle check is run as in update.
		if (position.getParent() != null) {
			Validate.notBlank(position.getParent().getId(), "未找到该岗位的上级岗位的id，请检查！");
			PositionEntity parent = positionRepository.findById(position.getParent().getId()).orElse(null);
			Validate.notNull(parent, "未找到该岗位的上级岗位，请检查！");
		}

		// The organization is checked through the organization VO service; the entity's
		// organization reference is saved as passed.
		if (position.getOrganization() != null) {
			String orgId = position.getOrganization().getId();
			Validate.notBlank(orgId, "未找到该岗位绑定的组织id，请检查！");
			OrganizationVo organization = organizationVoService.findById(orgId);
			Validate.notNull(organization, "没有获取到该岗位绑定的组织，请检查！");
		}
		// 生成编号
		String code = codeGeneratorService.generate(String.format("position:code:index:%s", tenantCode),
				"ZW", null, 1L, 6);
		// The counter key is per tenant, e.g. position:code:index:T1 for tenant T1, so numbering
		// runs separately per tenant.
		position.setCode(code);
		// 如果当前租户中已经存在了该编码，则重新生成
		while (positionRepository.findByTenantCodeAndCode(tenantCode, position.getCode()) != null) {
			code = codeGeneratorService.generate(String.format("position:code:index:%s", tenantCode),
					"ZW", null, 1L, 6);
			position.setCode(code);
		}
		positionRepository.save(position);
		if (!CollectionUtils.isEmpty(positionEventListeners)) {
			// One VO copy, using LinkedHashSet and ArrayList for collection fields, is built after
			// the save and shared by all listeners.
			PositionVo positionVo = nebulaToolkitService.copyObjectByWhiteList(position, PositionVo.class,
					LinkedHashSet.class, ArrayList.class);
			for (PositionEventListener listener : positionEventListeners) {
				listener.onPositionCreated(positionVo);
			}
		}
		positionVoService.notifyCacheRefresh(tenantCode);
		return position;
	}

	@Override
	@Transactional
	public PositionEntity update(PositionEntity position) {
		Validate.notNull(position, "岗位信息不能为空，请检查");
		// Unlike create, update does not default the status, so the caller must send it.
		Validate.notNull(position.getTstatus(), "岗位状态不能为空，请检查");
		Validate.isTrue(!StringUtils.isBlank(position.getId()), "修改岗位时，必须传入岗位id,请重新修改!!");
		Validate.notBlank(position.getName(), "岗位名称不能为空，请检查!!");
        // Changes are applied to the stored entity, not the input. Only parent, organization,
        // name, status and extend1 to extend10 are copied; code, tenant and audit fields stay as
        // stored.
        PositionEntity currentPosition = positionRepository.findById(position.getId()).orElse(null);
		Validate.notNull(currentPosition, "未在数据层找到对应的岗位信息");
		if (position.getParent() != null) {
			String parentId = position.getParent().getId();
			Validate.notBlank(parentId, "未找到该岗位的上级岗位的id，请检查！");
			// Direct self-parenting is rejected here; deeper loops are caught by validateCircular
			// below.
			Validate.isTrue(!position.getId().equals(parentId), "禁止将该岗位本身设置为上级岗位");
			PositionEntity parent = positionRepository.findById(parentId).orElse(null);
			Validate.notNull(parent, "未找到该岗位的上级岗位，请检查！");
			// The parent is set before the check, but the walk starts from currentPosition's
			// children with the new parent id in the stack. Example: A has child B; setting A's
			// parent to B seeds {B}, finds B among A's children and throws.
			currentPosition.setParent(parent);
			// 防止父子岗位循环绑定的校验处理
			Set<String> positionStack = new HashSet<>();
            positionStack.add(parentId);
            validateCircular(currentPosition, positionStack);
		}else{
			// A null parent in the input clears the stored parent.
			currentPosition.setParent(null);
		}
		if (position.getOrganization() != null) {
			OrganizationVo organization = organizationVoService.findById(position.getOrganization().getId());
			Validate.notNull(organization, "没有获取到所属组织");
			// Only the id is set, so the saved position refers to the organization by id alone.
			OrganizationEntity organizationEntity = new OrganizationEntity();
			organizationEntity.setId(organization.getId());
			currentPosition.setOrganization(organizationEntity);
		}else{
			currentPosition.setOrganization(null);
		}
		currentPosition.setName(position.getName());
		currentPosition.setTstatus(position.getTstatus());
		currentPosition.setExtend1(position.getExtend1());
		currentPosition.setExtend2(position.getExtend2());
		currentPosition.setExtend3(position.getExtend3());
		currentPosition.setExtend4(position.getExtend4());
		currentPosition.setExtend5(position.getExtend5());
		currentPosition.setExtend6(position.getExtend6());
		currentPosition.setExtend7(position.getExtend7());
		currentPosition.setExtend8(position.getExtend8());
		currentPosition.setExtend9(position.getExtend9());
		currentPosition.setExtend10(position.getExtend10());
		positionRepository.save(currentPosition);
		// The cache is refreshed and listeners are told only after the save, so both see the new
		// values.
		positionVoService.notifyCacheRefresh(currentPosition.getTenantCode());
		doUpdateNotify(currentPosition);
		return currentPosition;
	}

	/**
	 * 循环判断当前岗位的父岗位是否和当前岗位形成了一个环状结构
	 */
	private void validateCircular(PositionEntity parent, Set<String> positionStack) {
		// Ends the recursion at a leaf: null or empty children.
		if(CollectionUtils.isEmpty(parent.getChildren())){
			return;
		}
		// Depth-first walk that adds each visited id to the shared set and throws on any id seen
		// before. This catches the new parent appearing anywhere below the position, and also a
		// child reached twice.
		for (PositionEntity positionEntity : parent.getChildren()) {
			Validate.isTrue(!positionStack.contains(positionEntity.getId()), "形成循环父级绑定，更新失败，请检查！");
			positionStack.add(positionEntity.getId());
			validateCircular(positionEntity, positionStack);
		}
	}

	/**
	 * Builds one VO and calls onPositionUpdated on each listener; does nothing when there are
	 * none.
	 */
	private void doUpdateNotify(PositionEntity position) {
		if (!CollectionUtils.isEmpty(positionEventListeners)) {
			PositionVo positionVo = nebulaToolkitService.copyObjectByWhiteList(position, PositionVo.class,
					LinkedHashSet.class, ArrayList.class);
			for (PositionEventListener listener : positionEventListeners) {
				listener.onPositionUpdated(positionVo);
			}
		}
	}

	@Override
	@Transactional
	public void disableByIds(String[] ids) {
		// Sets status 0 for each id in order. An unknown id throws at that point, before the cache
		// refresh loop, so no cache is refreshed for that call.
		Validate.notEmpty(ids, "职级主键不能为空");
		// 更新完成后，刷新缓存
		Set<String> tenantCodes = Sets.newHashSet();
		for (String id : ids) {
			PositionEntity position = positionRepository.findById(id).orElse(null);
			Validate.notNull(position, "找不到主键对应的职位，请检查!");
			position.setTstatus(0);
			positionRepository.save(position);
			// Tenant codes are collected in a set so each tenant is refreshed once. Example: ids
			// from tenants T1, T1 and T2 give two refreshes.
			tenantCodes.add(position.getTenantCode());
			doUpdateNotify(position);
		}

		for (String tenantCode : tenantCodes) {
			positionVoService.notifyCacheRefresh(tenantCode);
		}
	}

    /**
     * Mirror of disableByIds with status 1, including the once-per-tenant cache refresh.
     */
    @Override
    @Transactional
    public void enableByIds(String[] ids) {
        Validate.notEmpty(ids, "职位主键列表不能为空");

        // 更新完成后，刷新缓存
        Set<String> tenantCodes = Sets.newHashSet();
        for (String id : ids) {
            PositionEntity position = positionRepository.findById(id).orElse(null);
            Validate.notNull(position, "找不到主键对应的职位，请检查!");
            position.setTstatus(1);
            positionRepository.save(position);
            tenantCodes.add(position.getTenantCode());
            doUpdateNotify(position);
        }

        for (String tenantCode : tenantCodes) {
            positionVoService.notifyCacheRefresh(tenantCode);
        }
    }

	/**
	 * Returns the current Authentication's name, or admin when there is no authentication or its
	 * name is blank.
	 */
	private String findAuthentication() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		String userAccount = null;
		if (authentication != null) {
			String name = authentication.getName();
			userAccount = name;
		}
		if (StringUtils.isBlank(userAccount)) {
			userAccount = "admin";
		}
		return userAccount;
	}

	/**
	 * Same parent and cycle checks as update, on just the parent link. saveAndFlush writes the
	 * change at once, before listeners and the cache refresh run.
	 */
	@Override
	@Transactional
	public void bindParent(String id, String parentId) {
		Validate.notBlank(id, "当前职位id不能为空");
		Validate.notBlank(parentId, "需要绑定的父级职位id不能为空");
		Validate.isTrue(!id.equals(parentId), "禁止将该岗位本身设置为上级岗位");

		PositionEntity position = positionRepository.findById(id).orElse(null);
		Validate.notNull(position, "没有获取到当前职位信息");
		PositionEntity parent = positionRepository.findById(parentId).orElse(null);
		Validate.notNull(parent, "没有获取到父级职位信息");

		position.setParent(parent);
		Set<String> positionStack = new HashSet<>();
		positionStack.add(parentId);
		validateCircular(position, positionStack);
		positionRepository.saveAndFlush(position);
		doUpdateNotify(position);
		positionVoService.notifyCacheRefresh(position.getTenantCode());
	}

	/**
	 * Clears the parent even if none was set; no check is made that one existed.
	 */
	@Override
	@Transactional
	public void unbindParent(String id) {
		Validate.notBlank(id, "职位ID不能为空");

		PositionEntity position = positionRepository.findById(id).orElse(null);
		Validate.notNull(position, "没有获取到当前职位信息");
		position.setParent(null);
		positionRepository.save(position);
		doUpdateNotify(position);
		positionVoService.notifyCacheRefresh(position.getTenantCode());
	}

	/**
	 * Unlike reBindOrg, this refuses a position that already has an organization. Note the
	 * argument order: positionId comes first here, while reBindOrg takes orgId first.
	 */
	@Override
	@Transactional
	public void bindOrg(String positionId, String orgId) {
		Validate.notBlank(orgId, "组织机构ID不能为空!");
		Validate.notBlank(positionId, "岗位ID不能为空!");

		OrganizationVo organization = organizationVoService.findById(orgId);
		Validate.notNull(organization, "未找到指定的组织机构!");
		PositionEntity position = positionRepository.findById(positionId).orElse(null);
		Validate.notNull(position, "未找到指定的岗位!");
		Validate.isTrue(null == position.getOrganization(), "该岗位已绑定有组织机构，请检查！");

		OrganizationEntity organizationEntity = new OrganizationEntity();
		organizationEntity.setId(orgId);
		position.setOrganization(organizationEntity);
		positionRepository.saveAndFlush(position);
		positionVoService.notifyCacheRefresh(position.getTenantCode());
		organizationVoService.notifyCacheRefresh(position.getTenantCode());
	}

	/**
	 * Replaces any existing organization unconditionally and refreshes both the position and
	 * organization caches.
	 */
	@Override
	@Transactional
	public void reBindOrg(String orgId, String positionId) {
		Validate.notBlank(orgId, "组织机构ID不能为空!");
		Validate.notBlank(positionId, "岗位ID不能为空!");

		OrganizationVo organization = organizationVoService.findById(orgId);
		Validate.notNull(organization, "未找到指定的组织机构");
		PositionEntity position = positionRepository.findById(positionId).orElse(null);
		Validate.notNull(position, "未找到指定的岗位!");
		OrganizationEntity organizationEntity = new OrganizationEntity();
		organizationEntity.setId(orgId);
		position.setOrganization(organizationEntity);
		positionRepository.saveAndFlush(position);
		positionVoService.notifyCacheRefresh(position.getTenantCode());
		organizationVoService.notifyCacheRefresh(position.getTenantCode());
	}

	/**
	 * Binds several positions to the organization with the given code, looked up per position in
	 * that position's own tenant.
	 */
	@Override
	@Transactional
	public void reBindOrgCode(String[] positionIds, String orgCode) {
		Validate.notEmpty(positionIds, "岗位编号不能为空!");
		Validate.notBlank(orgCode, "组织机构不能为空!");
		Set<PositionEntity> positions = positionRepository.findByIds(Lists.newArrayList(positionIds));
		Validate.isTrue(!CollectionUtils.isEmpty(positions), "未发现指定的岗位信息，请检查!!");
		// Sizes must match. Example: ids [p1, p1] load one entity against length 2 and fail; an
		// unknown id also makes the sizes differ and fails with the same message.
		Validate.isTrue(positions.size() == positionIds.length, "重复传入了编号相同的岗位信息，请检查!!");
		Set<String> tenantCodes = Sets.newHashSet();
		for (PositionEntity position : positions) {
			String tenantCode = position.getTenantCode();
			// The lookup uses the position's own tenant code, so positions from different tenants
			// each bind the organization with that code in their own tenant.
			OrganizationVo organization = organizationVoService.findByTenantCodeAndOrgCode(tenantCode, orgCode);
			Validate.notNull(organization, "未找到指定的组织机构!");
			Validate.isTrue(StringUtils.equals(organization.getTenantCode(), position.getTenantCode()),
					"组织机构和岗位信息存在于不同租户，请检查!!");
			OrganizationEntity organizationEntity = new OrganizationEntity();
			organizationEntity.setId(organization.getId());
			position.setOrganization(organizationEntity);
			positionRepository.saveAndFlush(position);
			tenantCodes.add(position.getTenantCode());
		}
		for (String tenantCode : tenantCodes) {
			positionVoService.notifyCacheRefresh(tenantCode);
			organizationVoService.notifyCacheRefresh(tenantCode);
		}
	}

	/**
	 * Clears the organization link and refreshes both caches; no listener is notified.
	 */
	@Override
	@Transactional
	public void unBindOrg(String positionId) {
		Validate.notBlank(positionId, "岗位ID不能为空!");
		Optional<PositionEntity> positionOptional = positionRepository.findById(positionId);
		PositionEntity position = positionOptional.orElse(null);
		Validate.notNull(position, "未找到指定的岗位!");
		position.setOrganization(null);
		positionRepository.saveAndFlush(position);
		positionVoService.notifyCacheRefresh(position.getTenantCode());
		organizationVoService.notifyCacheRefresh(position.getTenantCode());
	}

	/**
	 * The mapping setting is read once and applied to every user; a blank positionId is only
	 * rejected inside the per-user helper.
	 */
	@Override
	@Transactional
	public void bindUsers(String positionId, List<String> userIds) {
		Validate.isTrue(!CollectionUtils.isEmpty(userIds), "用户技术编号集合不能为空，请检查！");
		UserMappingSettingEntity userMappingSetting = userMappingSettingService.findOne();
		userIds.stream().forEach(userId -> {
			bindUserAndPosition(userMappingSetting, userId, positionId);
		});
	}

	/**
	 * Each user and the position must exist and pass the mapping rules before a row is written to
	 * the user-position link through the repository. The cache is refreshed per user, so binding n
	 * users refreshes n times.
	 */
	private void bindUserAndPosition(UserMappingSettingEntity userMappingSetting, String userId, String positionId) {
		Validate.notBlank(userId, "用户ID不能为空!");
		Validate.notBlank(positionId, "岗位ID不能为空!");
		UserEntity user = userService.findById(userId);
		Validate.notNull(user, "未找到指定的用户!");
		PositionEntity position = positionRepository.findById(positionId).orElse(null);
		Validate.notNull(position, "未找到指定的岗位!");

		//这里需要区分具体传入的映射规则处理
		this.validateBindUser(userMappingSetting, positionId, userId);

		// 直接在关联表中建立绑定关系
		positionRepository.bindUser(userId, positionId);

		positionVoService.notifyCacheRefresh(position.getTenantCode());
	}

	/**
	 * With no setting, only a repeated user-position pair is refused. MANY_TO_MANY does the same;
	 * MANY_TO_ONE refuses a user who already has any position. ONE_TO_MANY refuses a position that
	 * already has any user; ONE_TO_ONE refuses both. Any other relation value passes unchecked.
	 */
	private void validateBindUser(UserMappingSettingEntity userMappingSetting, String positionId, String userId) {
		if (userMappingSetting == null) {
			long count = positionRepository.countByUserAndPosition(userId, positionId);
			Validate.isTrue(count == 0, "在批量绑定时,指定用户[%s]已经绑定了，不能重复绑定，请检查!!", userId);
		} else {
			int bindRelation = userMappingSetting.getUserPositionRelation();
			if (bindRelation == UserRelationEnum.MANY_TO_MANY.getRelation()) {
				long count = positionRepository.countByUserAndPosition(userId, positionId);
				Validate.isTrue(count == 0, "在批量绑定时,用户和岗位多对多，指定用户[%s]已经绑定了，不能重复绑定，请检查!!", userId);
			}
			if (bindRelation == UserRelationEnum.MANY_TO_ONE.getRelation()) {
				long count = positionRepository.countPositionByUserId(userId);
				Validate.isTrue(count == 0, "在批量绑定时,用户和岗位多对一，指定用户[%s]已经绑定了岗位，不能继续绑定，请检查!!", userId);
			}
			if (bindRelation == UserRelationEnum.ONE_TO_MANY.getRelation()) {
				long count = positionRepository.countUserByPositionId(positionId);
				Validate.isTrue(count == 0, "在批量绑定时,用户和岗位一对多，指定岗位[%s]已经绑定了用户，不能继续绑定，请检查!!", positionId);
			}
			if (bindRelation == UserRelationEnum.ONE_TO_ONE.getRelation()) {
				long countUser = positionRepository.countUserByPositionId(positionId);
				Validate.isTrue(countUser == 0, "在批量绑定时,用户和岗位一对一，指定岗位[%s]已经绑定了用户，不能继续绑定，请检查!!", positionId);
				long countPosition = positionRepository.countPositionByUserId(userId);
				Validate.isTrue(countPosition == 0, "在批量绑定时,用户和岗位一对一，指定用户[%s]已经绑定了岗位，不能继续绑定，请检查!!", userId);
			}
		}
	}

	/**
	 * Makes the position's bound users equal the given ids. Example: bound {u1, u2} and input [u2,
	 * u3] unbinds u1 and binds u3. A null input unbinds everyone.
	 */
	@Override
	@Transactional
	public void reBindUsers(String positionId, String[] userIds) {
		Validate.notBlank(positionId, "岗位ID不能为空!");
		PositionEntity position = positionRepository.findById(positionId).orElse(null);
		Validate.notNull(position, "重绑定岗位-人员信息时，未找到指定的岗位信息，请检查!!");

		// 先取当前岗位下所有已经绑定的用户信息
		Set<UserEntity> users = userService.findByPositionId(positionId);
		// A null result from the user service is treated as no bound users.
		if (users == null) {
			users = Sets.newHashSet();
		}
		Set<String> bindedUserIds = users.stream().map(UuidEntity::getId).distinct().collect(Collectors.toSet());
		// 再取当前传递过来的用户IDS
		Set<String> currentUserIds = new HashSet<>();
		if (userIds != null) {
			currentUserIds = Sets.newHashSet(userIds);
		}
		// 先取已经绑定的用户IDS减去传递过来的用户IDS，进行解绑操作
		Set<String> view = Sets.difference(bindedUserIds, currentUserIds);
		// Unbinding runs first and flushes, so the counts checked during binding, e.g. the
		// ONE_TO_MANY user count of the position, no longer include the removed users.
		if (!CollectionUtils.isEmpty(view)) {
			unbindUsers(positionId, Lists.newArrayList(view));
		}
		// 再取传递过来的用户IDS减去已经绑定的用户IDS，进行绑定操作
		view = Sets.difference(currentUserIds, bindedUserIds);
		//这里也是传入用户和岗位的映射关系
		UserMappingSettingEntity userMappingSetting = userMappingSettingService.findOne();
		// The mapping setting is read once and applied to each new user.
		if (!CollectionUtils.isEmpty(view)) {
			for (String userId : view) {
				this.bindUserAndPosition(userMappingSetting, userId, positionId);
			}
		}
		positionVoService.notifyCacheRefresh(position.getTenantCode());
	}

	/**
	 * The position is loaded once and shared by every per-user unbind. An empty id list or an
	 * unknown position is rejected before anything changes.
	 */
	@Override
	@Transactional
	public void unbindUsers(String positionId, List<String> userIds) {
		Validate.notEmpty(userIds, "用户ID集合不能为空，请检查！");
		Validate.notBlank(positionId, "岗位ID不能为空!");
		PositionEntity position = positionRepository.findById(positionId).orElse(null);
		Validate.notNull(position, "未找到指定的岗位!");

		userIds.stream().forEach(userId -> {
			unbindUserAndPosition(userId, position);
		});

		positionVoService.notifyCacheRefresh(position.getTenantCode());
	}

	/**
	 * The user must exist and already be bound, otherwise an exception is thrown. The flush after
	 * unbinding writes the removal before listeners run.
	 */
	private void unbindUserAndPosition(String userId, PositionEntity position) {
		Validate.notBlank(userId, "用户ID不能为空!");
		UserEntity user = userService.findById(userId);
		Validate.notNull(user, "未找到指定的用户!");
		// 先判断当前岗位下，该用户是否已经绑定，没有绑定的话抛出错误提示。
		Validate.isTrue(0 != positionRepository.countByUserAndPosition(userId, position.getId()), "该用户与该岗位未有绑定关系，请检查！");

		// 直接在关联表中解除绑定关系
		positionRepository.unbindUser(userId, position.getId());
		positionRepository.flush();

		// 用户解绑岗位时通知事件监听器，以便于为业务扩展点提供支持
		if (!CollectionUtils.isEmpty(positionEventListeners)) {
			// VOs of the position and the user are built for each unbound user and passed to
			// onUnbindUser.
			PositionVo positionVo = nebulaToolkitService.copyObjectByWhiteList(position, PositionVo.class,
					LinkedHashSet.class, ArrayList.class);
			UserVo userVo = nebulaToolkitService.copyObjectByWhiteList(user, UserVo.class, LinkedHashSet.class,
					ArrayList.class);
			for (PositionEventListener positionEventListener : positionEventListeners) {
				positionEventListener.onUnbindUser(positionVo, userVo);
			}
		}
	}

	/**
	 * A blank id returns null instead of reaching the repository.
	 */
	@Override
	public PositionEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return positionRepository.findById(id).orElse(null);
	}

	/**
	 * Same blank guard; the loading of the details is left to the repository's findDetailsById
	 * query.
	 */
	@Override
	public PositionEntity findDetailsById(String positionId) {
		if (StringUtils.isBlank(positionId)) {
			return null;
		}
		return positionRepository.findDetailsById(positionId);
	}

	/**
	 * Never returns null: an empty or null id list, or no match, both give an empty set.
	 */
	@Override
	public Set<PositionEntity> findByIds(List<String> ids) {
		if (CollectionUtils.isEmpty(ids)) {
			return Sets.newHashSet();
		}
		Set<PositionEntity> pos = positionRepository.findByIds(ids);
		if (CollectionUtils.isEmpty(pos)) {
			return Sets.newHashSet();
		}
		return pos;
	}

	/**
	 * A null pageable falls back to Constants.DEFAULT_PAGEABLE and null conditions to an empty
	 * PositionConditionDto. The tenant code is always overwritten with the current tenant, so a
	 * caller cannot query another tenant.
	 */
	@Override
	public Page<PositionEntity> findByConditions(Pageable pageable, PositionConditionDto conditions) {
		pageable = ObjectUtils.defaultIfNull(pageable, Constants.DEFAULT_PAGEABLE);
		conditions = ObjectUtils.defaultIfNull(conditions, new PositionConditionDto());
		conditions.setTenantCode(TenantUtils.getTenantCode());
		return positionRepository.findByConditions(pageable, conditions);
	}

}
