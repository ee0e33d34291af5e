/*
 * Stores and queries job positions and links each one to a parent position, an organization, a
 * position level and its users. Writes check their input with Validate first, then change entities
 * through PositionRepository. They tell the optional PositionEventListener beans when a position
 * is created or updated, or when a user is unbound. A Redis map keyed "rbac:user:" plus the user
 * id holds the user's main position under the field "mainPosition". changePosition and
 * findMainPositionByUserId write that field, and unbindUserAndPosition reads it to refuse
 * unbinding. The tree queries walk parent and children links one entity lookup at a time, and they
 * remove positions the user holds that already appear inside another held position's tree.
 * createByPositionLevelCode builds a numbered name under a Redis lock per position level, then
 * passes the new position to create.
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.enums.RbacRelationEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.service.UserMappingService;
import com.torvevio.platform.user.common.service.UserModelCodeGenerateService;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.service.position.PositionEventListener;
import com.torvevio.platform.user.common.service.position.PositionLevelService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.common.vo.PositionLevelVo;
import com.torvevio.platform.user.common.vo.PositionSimpleVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserMappingVo;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.user.service.local.entity.OrganizationEntity;
import com.torvevio.platform.user.service.local.entity.PositionEntity;
import com.torvevio.platform.user.service.local.entity.UserEntity;
import com.torvevio.platform.user.service.local.repository.PositionRepository;
import com.torvevio.platform.user.service.local.repository.UserRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.util.CollectionUtils;

public class PositionServiceImpl implements PositionService {

	private static final Logger LOGGER = LoggerFactory.getLogger(PositionServiceImpl.class);

	@Autowired
	private PositionRepository positionRepository;

	@Autowired
	private OrganizationService organizationService;

	@Autowired
	private UserService userService;

	@Autowired
	private UserMappingService userMappingService;

	@Autowired
	@Qualifier("nebulaToolkitService")
	private NebulaToolkitService nebulaToolkitService;

	/**
	 * Used only to open the per-user map "rbac:user:<userId>", whose "mainPosition" field holds
	 * the id of the user's current main position.
	 */
	@Autowired
	private RedissonClient redissonClient;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private PositionLevelService positionLevelService;

	/**
	 * buildName locks and unlocks this with the position level's id, so name numbering is
	 * serialized per level.
	 */
	@Autowired
	private RedisMutexService redisMutexService;

	@Autowired
	private UserModelCodeGenerateService userModelCodeGenerateService;

	/**
	 * Not required, so the field stays null when no listener bean exists; every notification loop
	 * checks CollectionUtils.isEmpty first for that reason.
	 */
	@Autowired(required = false)
	private List<PositionEventListener> positionLevelEventListeners;

	@Transactional
	@NebulaServiceMethod(name = "PositionService.create", desc = "创建一条模型为PositionVo的职位信息", scope = NebulaServiceMethod.ScopeType.WRITE, returnPropertiesFilter = "")
	public PositionVo create(PositionVo positionVo) {
		Validate.notNull(positionVo, "岗位信息不能为空，请检查");
		// A new position must not arrive with an id, because the repository assigns it on save and
		// the value is copied back after the save.
		Validate.isTrue(StringUtils.isBlank(positionVo.getId()), "添加岗位时，不能传入岗位id,请重新添加!!");
		Validate.notBlank(positionVo.getName(), "岗位名称不能为空，请检查!!");
		// A generated code still goes through the duplicate-code check below, just like a code the
		// caller supplies.
		if (StringUtils.isBlank(positionVo.getCode())) {
			positionVo.setCode(userModelCodeGenerateService.positionCodeGenerate());
		}
		positionVo.setCreateTime(new Date());

		// Codes must be unique across positions; a match on an existing entity rejects the create
		// before anything is written.
		PositionEntity currentPosition = positionRepository.findByCode(positionVo.getCode());
		Validate.isTrue(null == currentPosition, "存在重复的code,请重新输入岗位编码!!");

		// Parent and organization are optional, but when either is present it must carry a
		// non-blank id that resolves to a stored record; otherwise Validate throws.
		if (positionVo.getParent() != null) {
			Validate.notBlank(positionVo.getParent().getId(), "未找到该岗位的上级岗位的id，请检查！");
			PositionEntity parent = positionRepository.findById(positionVo.getParent().getId()).orElse(null);
			Validate.notNull(parent, "未找到该岗位的上级岗位，请检查！");
		}

		if (positionVo.getOrganization() != null) {
			Validate.notBlank(positionVo.getOrganization().getId(), "未找到该岗位绑定的组织id，请检查！");
			OrganizationVo organizationVo = this.organizationService.findById(positionVo.getOrganization().getId());
			Validate.notNull(organizationVo, "没有获取到该岗位绑定的组织，请检查！");
		}

		// Only the parent, organization and position level associations are named in the
		// whitelist; parent and organization were verified to exist above.
		PositionEntity positionEntity = this.nebulaToolkitService.copyObjectByWhiteList(positionVo, PositionEntity.class, HashSet.class, ArrayList.class, new String[] { "parent", "organization", "positionLevel" });
		positionRepository.save(positionEntity);
		// The id comes from the entity the repository saved, so listeners and the caller get the
		// stored id on the same VO they passed in.
		positionVo.setId(positionEntity.getId());
		// 触发岗位创建事件
		if (!CollectionUtils.isEmpty(this.positionLevelEventListeners)) {
			for (PositionEventListener listener : this.positionLevelEventListeners) {
				listener.onPositionCreated(positionVo);
			}
		}
		return positionVo;
	}

	@Transactional
	@NebulaServiceMethod(name = "PositionService.update", desc = "修改一条模型为PositionVo的职位信息", scope = NebulaServiceMethod.ScopeType.WRITE, returnPropertiesFilter = "")
	public PositionVo update(PositionVo positionVo) {
		Validate.notNull(positionVo, "岗位信息不能为空，请检查");
		// Update is the reverse of create: the id is required and it must resolve to an existing
		// entity.
		Validate.isTrue(!StringUtils.isBlank(positionVo.getId()), "修改岗位时，必须传入岗位id,请重新修改!!");
		Validate.notBlank(positionVo.getName(), "岗位名称不能为空，请检查!!");

		Optional<PositionEntity> op = this.positionRepository.findById(positionVo.getId());
		PositionEntity position = op.orElse(null);
		Validate.notNull(position, "未在数据层找到对应的岗位信息");
		// Parent and organization are replaced as a whole: a null parent or organization in the VO
		// clears the stored link rather than keeping it.
		if (positionVo.getParent() != null) {
			String parentId = positionVo.getParent().getId();
			Validate.notBlank(parentId, "未找到该岗位的上级岗位的id，请检查！");
			// A position cannot be its own parent; this cheap check runs before the parent lookup
			// and the descendant walk.
			Validate.isTrue(!positionVo.getId().equals(parentId), "禁止将该岗位本身设置为上级岗位");
			PositionEntity parent = positionRepository.findById(parentId).orElse(null);
			Validate.notNull(parent, "未找到该岗位的上级岗位，请检查！");
			position.setParent(parent);
			// 上级岗位不为空时，对循环依赖进行校验
			Set<String> positionStack = new HashSet<>();
			positionStack.add(parentId);
			validateCircular(position, positionStack);
		} else {
			position.setParent(null);
		}
		if (positionVo.getOrganization() != null) {
			OrganizationVo organizationVo = this.organizationService.findById(positionVo.getOrganization().getId());
			Validate.notNull(organizationVo, "没有获取到所属组织");
			// Only the id is set, so the saved position refers to the organization without copying
			// any of its other fields.
			OrganizationEntity organizationEntity = new OrganizationEntity();
			organizationEntity.setId(organizationVo.getId());
			position.setOrganization(organizationEntity);
		} else {
			position.setOrganization(null);
		}
		// Only the name and the ten extension fields are copied; code, status and position level
		// keep their stored values.
		position.setName(positionVo.getName());
		position.setExtend1(positionVo.getExtend1());
		position.setExtend2(positionVo.getExtend2());
		position.setExtend3(positionVo.getExtend3());
		position.setExtend4(positionVo.getExtend4());
		position.setExtend5(positionVo.getExtend5());
		position.setExtend6(positionVo.getExtend6());
		position.setExtend7(positionVo.getExtend7());
		position.setExtend8(positionVo.getExtend8());
		position.setExtend9(positionVo.getExtend9());
		position.setExtend10(positionVo.getExtend10());
		positionRepository.save(position);
		if (!CollectionUtils.isEmpty(this.positionLevelEventListeners)) {
			for (PositionEventListener listener : this.positionLevelEventListeners) {
				listener.onPositionUpdated(positionVo);
			}
		}
		// The result is copied from the saved entity with an empty whitelist, so no associations
		// such as parent or organization are filled in.
		return this.nebulaToolkitService.copyObjectByWhiteList(position, PositionVo.class, HashSet.class, ArrayList.class, new String[] {});
	}

	// 递归做循环依赖的校验
	private void validateCircular(PositionEntity parent, Set<String> positionStack) {
		// Depth-first check. Visited ids are added and never removed, so the set holds the seed id
		// plus every descendant seen so far. The walk stops at positions whose children collection
		// is null or empty.
		if (CollectionUtils.isEmpty(parent.getChildren())) {
			return;
		}
		for (PositionEntity positionEntity : parent.getChildren()) {
			Validate.isTrue(!positionStack.contains(positionEntity.getId()), "形成循环依赖，更新失败，请检查！");
			positionStack.add(positionEntity.getId());
			validateCircular(positionEntity, positionStack);
		}
	}

	@Transactional
	public PositionVo updateStatus(String positionId) {
		Validate.notBlank(positionId, "岗位id不能为空，请检查");
		Optional<PositionEntity> op = positionRepository.findById(positionId);
		PositionEntity position = op.orElse(null);
		Validate.notNull(position, "没有该岗位，请检查!!");
		Integer status = position.getTstatus();
		// Toggles the flag: 1 becomes 0, and any other stored value, such as 0 or 2, becomes 1.
		status = status == 1 ? 0 : 1;
		position.setTstatus(status);
		positionRepository.save(position);
		return this.nebulaToolkitService.copyObjectByWhiteList(position, PositionVo.class, HashSet.class, ArrayList.class, new String[] {});
	}

	@NebulaServiceMethod(name = "PositionService.findDetailsById", desc = "根据id查询职位详情", scope = NebulaServiceMethod.ScopeType.READ, returnPropertiesFilter = "organization,roles,users,parent")
	public PositionVo findDetailsById(@ServiceMethodParam(name = "id") String positionId) {
		// A blank id returns null. A non-blank id that matches nothing throws instead.
		if (StringUtils.isBlank(positionId)) {
			return null;
		}
		PositionEntity positionEntity = this.positionRepository.findDetailsById(positionId);
		Validate.notNull(positionEntity, "未找到指定的岗位信息，请检查传参!!");
		// LinkedHashSet keeps nested collections such as roles and users in the order the
		// repository loaded them; only the four named associations are copied.
		return this.nebulaToolkitService.copyObjectByWhiteList(positionEntity, PositionVo.class, LinkedHashSet.class, ArrayList.class, new String[] { "organization", "roles", "users", "parent" });
	}

	@Transactional
	@NebulaServiceMethod(name = "PositionService.bindOrg", desc = "职位绑定组织", scope = NebulaServiceMethod.ScopeType.WRITE, returnPropertiesFilter = "")
	public void bindOrg(@ServiceMethodParam(name = "orgId") String orgId, @ServiceMethodParam(name = "positionId") String positionId) {
		Validate.notBlank(orgId, "组织机构ID不能为空!");
		Validate.notBlank(positionId, "岗位ID不能为空!");
		OrganizationVo organizationVo = organizationService.findById(orgId);
		Validate.notNull(organizationVo, "未找到指定的组织机构!");
		// Converts the organization with no associations copied, only to attach it to the
		// position.
		OrganizationEntity organization = nebulaToolkitService.copyObjectByWhiteList(organizationVo, OrganizationEntity.class, HashSet.class, ArrayList.class, new String[] {});
		Optional<PositionEntity> op = positionRepository.findById(positionId);
		PositionEntity position = op.orElse(null);
		Validate.notNull(position, "未找到指定的岗位!");
		// bindOrg refuses a position that already has an organization; reBindOrg below overwrites
		// the link instead.
		Validate.isTrue(null == position.getOrganization(), "该岗位已绑定有组织机构，请检查！");
		position.setOrganization(organization);
		// saveAndFlush pushes the change to the database at once, not only when the transaction
		// commits.
		positionRepository.saveAndFlush(position);
	}

	@Transactional
	@NebulaServiceMethod(name = "PositionService.unbindOrg", desc = "职位解绑组织", scope = NebulaServiceMethod.ScopeType.WRITE, returnPropertiesFilter = "")
	public void unbindOrg(@ServiceMethodParam(name = "positionId") String positionId) {
		Validate.notBlank(positionId, "岗位ID不能为空!");
		Optional<PositionEntity> op = positionRepository.findById(positionId);
		PositionEntity position = op.orElse(null);
		Validate.notNull(position, "未找到指定的岗位!");
		// Clears the link whether or not an organization was set, so unbinding an unbound position
		// succeeds.
		position.setOrganization(null);
		positionRepository.saveAndFlush(position);
	}

	/**
	 * 清空之前的绑定关系 重新设置当前绑定的组织机构
	 * 
	 * @param orgId      组织机构id
	 * @param positionId 岗位id
	 */
	@Override
	@Transactional
	public void reBindOrg(String orgId, String positionId) {
		Validate.notBlank(orgId, "组织机构ID不能为空!");
		Validate.notBlank(positionId, "岗位ID不能为空!");
		OrganizationVo organizationVo = organizationService.findById(orgId);
		Validate.notNull(organizationVo, "未找到指定的组织机构");
		OrganizationEntity organization = nebulaToolkitService.copyObjectByWhiteList(organizationVo, OrganizationEntity.class, HashSet.class, ArrayList.class, new String[] {});
		Optional<PositionEntity> op = positionRepository.findById(positionId);
		PositionEntity position = op.orElse(null);
		Validate.notNull(position, "未找到指定的岗位!");
		position.setOrganization(organization);
		positionRepository.saveAndFlush(position);
	}

	@Transactional
	public void bindUsersAndPosition(List<String> userIds, String positionId) {
		Validate.isTrue(!CollectionUtils.isEmpty(userIds), "用户ID集合不能为空，请检查！");
		// The binding rule is read once and shared by every user in the batch. The first user that
		// fails a check throws, and the remaining users are not processed.
		final UserMappingVo mappingVo = this.userMappingService.findOne();
		userIds.stream().forEach(o -> {
			this.bindUserAndPosition(mappingVo, o, positionId);
		});
	}

	private void validateBindUser(UserMappingVo mappingVo, String positionId, String userId) {
		// 1、未定义绑定关系时，用户与岗位已经存在绑定关系则不能重复绑定
		if (mappingVo == null) {
			long count = positionRepository.countByUserAndPosition(userId, positionId);
			Validate.isTrue(count == 0, "在批量绑定时,指定用户[%s]已经绑定了，不能重复绑定，请检查!!", userId);
		} else {
			// 2、已定义绑定关系时，按关系类型对数据进行审核
			int bindRelation = mappingVo.getUserPositionRelation();
			if (bindRelation == RbacRelationEnum.MANY_TO_MANY.getRelation()) {
				long count = positionRepository.countByUserAndPosition(userId, positionId);
				Validate.isTrue(count == 0, "在批量绑定时,用户和岗位多对多，指定用户[%s]已经绑定了，不能重复绑定，请检查!!", userId);
			}
			if (bindRelation == RbacRelationEnum.MANY_TO_ONE.getRelation()) {
				// MANY_TO_ONE: a user may hold at most one position, so any existing position for
				// this user blocks the bind.
				long count = positionRepository.countPositionByUserId(userId);
				Validate.isTrue(count == 0, "在批量绑定时,用户和岗位多对一，指定用户[%s]已经绑定了岗位，不能继续绑定，请检查!!", userId);
			}
			if (bindRelation == RbacRelationEnum.ONE_TO_MANY.getRelation()) {
				// ONE_TO_MANY: a position may have at most one user, so any user already on this
				// position blocks the bind, whichever user is asked for.
				long count = positionRepository.countUserByPositionId(positionId);
				Validate.isTrue(count == 0, "在批量绑定时,用户和岗位一对多，指定岗位[%s]已经绑定了用户，不能继续绑定，请检查!!", positionId);
			}
			if (bindRelation == RbacRelationEnum.ONE_TO_ONE.getRelation()) {
				// ONE_TO_ONE combines both limits: the position must have no user and the user
				// must have no position.
				long countUser = positionRepository.countUserByPositionId(positionId);
				Validate.isTrue(countUser == 0, "在批量绑定时,用户和岗位一对一，指定岗位[%s]已经绑定了用户，不能继续绑定，请检查!!", positionId);

				long countPosition = positionRepository.countPositionByUserId(userId);
				Validate.isTrue(countPosition == 0, "在批量绑定时,用户和岗位一对一，指定用户[%s]已经绑定了岗位，不能继续绑定，请检查!!", userId);
			}
		}
	}

	private void bindUserAndPosition(UserMappingVo mappingVo, String userId, String positionId) {
		Validate.notBlank(userId, "用户ID不能为空!");
		Validate.notBlank(positionId, "岗位ID不能为空!");
		// Order of checks: user exists, position exists, relation rules pass, and only then does
		// the repository write the link.
		UserVo user = userService.findByUserId(userId);
		Validate.notNull(user, "未找到指定的用户!");
		Optional<PositionEntity> optional = positionRepository.findById(positionId);
		Validate.isTrue(optional.isPresent(), "未找到指定的岗位!");
		this.validateBindUser(mappingVo, positionId, userId);
		positionRepository.bindUser(userId, positionId);
	}

	@Transactional
	public void unbindUsersAndPosition(List<String> userIds, String positionId) {
		// Validate.notEmpty throws NullPointerException for a null list and
		// IllegalArgumentException for an empty one.
		Validate.notEmpty(userIds, "用户ID集合不能为空，请检查！");
		userIds.stream().forEach(o -> {
			this.unbindUserAndPosition(o, positionId);
		});
	}

	private void unbindUserAndPosition(String userId, String positionId) {
		Validate.notBlank(userId, "用户ID不能为空!");
		Validate.notBlank(positionId, "岗位ID不能为空!");
		UserVo user = userService.findByUserId(userId);
		Validate.notNull(user, "未找到指定的用户!");
		PositionEntity position = positionRepository.findById(positionId).orElse(null);
		Validate.notNull(position, "未找到指定的岗位!");
		// Unbinding needs an existing link; a pair that was never bound is rejected rather than
		// ignored.
		Validate.isTrue(0 != positionRepository.countByUserAndPosition(userId, positionId), "该用户与该岗位未有绑定关系，请检查！");
		// Same key layout that changePosition and findMainPositionByUserId use, so the guard below
		// sees their writes.
		String key = "rbac:user:" + userId;
		final Map<String, String> mainPosition = this.redissonClient.getMap(key);
		// The main position's id is read only from the Redis map written by changePosition and
		// findMainPositionByUserId. With no cached entry, any bound position can be unbound.
		Validate.isTrue(!positionId.equals(mainPosition.get("mainPosition")), "[%s]是用户的主岗位不能解绑", position.getName());
		this.positionRepository.unbindUser(userId, positionId);
		// 触发解绑用户事件
		if (!CollectionUtils.isEmpty(this.positionLevelEventListeners)) {
			// The VO is built only when at least one listener exists, and it carries no
			// associations.
			PositionVo dbPositionVo = this.nebulaToolkitService.copyObjectByWhiteList(position, PositionVo.class, LinkedHashSet.class, ArrayList.class, new String[] {});
			for (PositionEventListener positionLevelEventListener : this.positionLevelEventListeners) {
				positionLevelEventListener.onUnbindUser(dbPositionVo, user);
			}
		}
	}

	public List<PositionVo> findByUserId(String userId) {
		// Blank ids and users with no positions both give a new, empty, modifiable list, never
		// null.
		if (StringUtils.isBlank(userId)) {
			return Lists.newArrayList();
		}
		Set<PositionEntity> positions = positionRepository.findByUserId(userId);
		if (CollectionUtils.isEmpty(positions)) {
			return Lists.newArrayList();
		}
		// The repository returns a Set, so the list follows that set's iteration order.
		Collection<PositionVo> positionVos = nebulaToolkitService.copyCollectionByWhiteList(positions, PositionEntity.class, PositionVo.class, HashSet.class, ArrayList.class, new String[] {});
		return Lists.newArrayList(positionVos);
	}

	public List<PositionVo> findByUserAccount(String userAccount) {
		if (StringUtils.isBlank(userAccount)) {
			return Lists.newArrayList();
		}
		Set<PositionEntity> positions = positionRepository.findByUserAccount(userAccount);
		if (CollectionUtils.isEmpty(positions)) {
			return Lists.newArrayList();
		}
		Collection<PositionVo> positionVos = nebulaToolkitService.copyCollectionByWhiteList(positions, PositionEntity.class, PositionVo.class, HashSet.class, ArrayList.class, new String[] {});
		return Lists.newArrayList(positionVos);
	}

	public Set<PositionVo> findByIds(List<String> ids) {
		// Repeated ids give one position each, because both the query result and the returned
		// value are sets.
		if (CollectionUtils.isEmpty(ids)) {
			return Sets.newHashSet();
		}
		Set<PositionEntity> pos = this.positionRepository.findByIds(ids);
		if (CollectionUtils.isEmpty(pos)) {
			return Sets.newHashSet();
		}
		Collection<PositionVo> pvo = this.nebulaToolkitService.copyCollectionByWhiteList(pos, PositionEntity.class, PositionVo.class, HashSet.class, ArrayList.class, new String[] {});
		return Sets.newHashSet(pvo);
	}

	public Page<PositionVo> findByConditions(Map<String, Object> conditions, Pageable pageable) {
		// A null pageable falls back to the first page of 50 rows.
		if (pageable == null) {
			pageable = PageRequest.of(0, 50);
		}
		Page<PositionEntity> page = this.positionRepository.queryPage(pageable, conditions);
		List<PositionEntity> content = page.getContent();
		// When the requested page has no rows, Page.empty(pageable) is returned, which reports
		// zero total elements.
		if (CollectionUtils.isEmpty(content)) {
			return Page.empty(pageable);
		}
		// Only parent, organization and positionLevel are copied; the page keeps the repository's
		// total count.
		Collection<PositionVo> collection = this.nebulaToolkitService.copyCollectionByWhiteList(content, PositionEntity.class, PositionVo.class, LinkedHashSet.class, ArrayList.class, new String[] { "parent", "organization", "positionLevel" });
		return new PageImpl<PositionVo>(Lists.newArrayList(collection), pageable, page.getTotalElements());
	}

	@NebulaServiceMethod(name = "PositionService.findByConditions", desc = "条件查询职位列表", scope = NebulaServiceMethod.ScopeType.READ, returnPropertiesFilter = "positionLevel,parent,organization")
	public Page<PositionVo> findByConditions(@ServiceMethodParam(name = "pageable") Pageable pageable, InvokeParams invokeParams) {
		// Both defaults are built eagerly; the condition map taken from InvokeParams is passed to
		// the repository as it stands.
		pageable = ObjectUtils.defaultIfNull(pageable, PageRequest.of(0, 50));
		invokeParams = ObjectUtils.defaultIfNull(invokeParams, new InvokeParams());
		Map<String, Object> params = invokeParams.getInvokeParams();
		return this.findByConditions(params, pageable);
	}

	public PositionVo findByCode(String code) {
		// Blank codes and unknown codes both give null.
		if (StringUtils.isBlank(code)) {
			return null;
		}
		PositionEntity position = this.positionRepository.findByCode(code);
		if (position == null) {
			return null;
		}
		return this.nebulaToolkitService.copyObjectByWhiteList(position, PositionVo.class, HashSet.class, ArrayList.class, new String[] {});
	}

	public UserVo changePosition(String positionId, String userId) {
		Validate.notBlank(positionId, "切换岗位id不能为空");
		Validate.notBlank(userId, "用户id不能为空");
		UserVo user = this.userService.findByUserId(userId);
		Validate.notNull(user, "未获取到用户信息，请检查");
		PositionEntity positionEntity = this.positionRepository.findById(positionId).orElse(null);
		Validate.notNull(positionEntity, "未获取到岗位信息，请检查");
		// Switching is only allowed to a position the user is already bound to.
		Validate.isTrue(0 != this.positionRepository.countByUserAndPosition(userId, positionId), "该用户与该岗位未有绑定关系，请检查！");
		List<PositionVo> positionVos = this.findByUserId(userId);
		// The returned user gets all its positions from findByUserId; LinkedHashSet keeps that
		// list's order.
		user.setPositions(Sets.newLinkedHashSet(positionVos));
		user.setMainPosition(positionId);
		// Same key and field that findMainPositionByUserId and unbindUserAndPosition read (and
		// user2 too). The value is the position's id.
		Map<String, String> mainPosition = this.redissonClient.getMap("rbac:user:" + userId);
		// The cache write is the only lasting change made here; nothing in the database is
		// updated.
		mainPosition.put("mainPosition", positionId);
		return user;
	}

	@Override
	@NebulaServiceMethod(name = "PositionService.findMainPositionByUserId", desc = "查询人员当前登录职位", scope = NebulaServiceMethod.ScopeType.READ, returnPropertiesFilter = "")
	public PositionVo findMainPositionByUserId(@ServiceMethodParam(name = "userId") String userId) {
		Validate.notBlank(userId, "传入的用户id不能为空");
		// 先判断有没有缓存
		PositionVo positionVo = null;
		String key = "rbac:user:" + userId;
		final Map<String, String> mainPosition = this.redissonClient.getMap(key);
		String mainPositionId = mainPosition.get("mainPosition");
		// No cached id and a cached id whose position no longer exists are treated alike and fall
		// through to the lookup below.
		PositionEntity position = mainPositionId == null ? null : this.positionRepository.findById(mainPositionId).orElse(null);
		if (position != null) {
			positionVo = this.nebulaToolkitService.copyObjectByWhiteList(position, PositionVo.class, HashSet.class, ArrayList.class, new String[] {});
		}
		if (positionVo == null) {
			List<PositionVo> positionVoList = this.findByUserId(userId);
			if (CollectionUtils.isEmpty(positionVoList)) {
				return null;
			}
			// With no cache hit, the first position in findByUserId's order becomes the main
			// position and is written back, so later calls use the cache.
			positionVo = positionVoList.get(0);
			mainPosition.put("mainPosition", positionVo.getId());
		}
		return positionVo;
	}

	@Transactional
	public void rebindUsers(String[] userIds, String positionId) {
		Validate.notBlank(positionId, "岗位ID不能为空!");
		Set<UserVo> users = this.userService.findByPositionId(positionId);
		// A null result from the user service counts as "no users bound".
		if (users == null) {
			users = Sets.newHashSet();
		}
		// Users are compared by id. A null userIds array means the caller wants no users, so every
		// bound user is unbound.
		Set<String> bindedUserIds = users.stream().map(UuidVo::getId).collect(Collectors.toSet());

		Set<String> currentUserIds = new HashSet<>();
		if (userIds != null) {
			for (String userId : userIds) {
				currentUserIds.add(userId);
			}
		}

		// Sets.difference returns a view, so each set is worked out from the two id sets. Example:
		// bound {u1,u2}, requested [u2,u3] unbinds u1, binds u3 and leaves u2 as it is.
		Set<String> needUnbindsUserIds = Sets.difference(bindedUserIds, currentUserIds);
		if (!CollectionUtils.isEmpty(needUnbindsUserIds)) {
			for (String userId : needUnbindsUserIds) {
				// Blank ids are skipped rather than rejected.
				if (StringUtils.isBlank(userId)) {
					continue;
				}
				// Unbinding goes through the same checks as a single unbind, so a user whose
				// cached main position is this one makes the whole rebind fail.
				this.unbindUserAndPosition(userId, positionId);
			}
		}

		// Binds run after the unbinds, so the count-based relation checks for new users run after
		// the removals have been sent to the repository.
		Set<String> needbindsUserIds = Sets.difference(currentUserIds, bindedUserIds);
		UserMappingVo mappingVo = this.userMappingService.findOne();
		if (!CollectionUtils.isEmpty(needbindsUserIds)) {
			for (String userId : needbindsUserIds) {
				if (StringUtils.isBlank(userId)) {
					continue;
				}
				bindUserAndPosition(mappingVo, userId, positionId);
			}
		}

	}

	/**
	 * 查询所有岗位
	 */
	public List<PositionVo> findAll() {
		// Newest first by createTime; only the parent association is copied.
		Sort sort = Sort.by(Sort.Order.desc("createTime"));
		List<PositionEntity> positions = this.positionRepository.findAll(sort);
		if (CollectionUtils.isEmpty(positions)) {
			return Lists.newArrayList();
		}
		Collection<PositionVo> positionVos = this.nebulaToolkitService.copyCollectionByWhiteList(positions, PositionEntity.class, PositionVo.class, HashSet.class, ArrayList.class, new String[] { "parent" });
		return Lists.newArrayList(positionVos);
	}

	public List<PositionVo> findByStatus(Integer status) {
		// The status is passed to the repository as it stands, null included.
		List<PositionEntity> positions = this.positionRepository.findByTstatus(status);
		if (CollectionUtils.isEmpty(positions)) {
			return Lists.newArrayList();
		}
		Collection<PositionVo> collection = this.nebulaToolkitService.copyCollectionByWhiteList(positions, PositionEntity.class, PositionVo.class, HashSet.class, ArrayList.class, new String[] {});
		return Lists.newArrayList(collection);
	}

	/**
	 * 1:避免错误上传,判断类型存在的空指针问题 2.判断登录人是否存在，不存在，没有获取到登录人信息 3.根据不同类型查询岗位信息
	 */
	public Set<PositionVo> findByPrincipal(Integer type, Principal principal) {
		Validate.notNull(type, "传入类型不能为空，请检查");
		// The principal's name is used as the account to look up the user.
		String account = principal.getName();
		UserEntity user = userRepository.findByAccount(account);
		Validate.notNull(user, "未获取登陆人信息，请检查");
		Set<PositionVo> positions = null;
		// Types 1 to 4 give ancestors, descendants, both, or only the held positions. Any other
		// value leaves positions null, which is returned as an empty set.
		switch (type) {
		case 1:
			positions = this.findParent(user);
			break;
		case 2:
			positions = this.findChildren(user);
			break;
		case 3:
			positions = this.findParentAndChildren(user);
			break;
		case 4:
			positions = this.findPosition(user);
			break;
		default:
			break;
		}
		if (CollectionUtils.isEmpty(positions)) {
			return Sets.newHashSet();
		}
		return positions;
	}

	/**
	 * 获取所有上级岗位
	 * 
	 * @param user 用户信息
	 * @return 所有上级岗位
	 */
	private Set<PositionVo> findParent(UserEntity user) {
		// Each held position gets its ancestor chain nested under parent. parentMap gathers the id
		// of every ancestor met on the way.
		Set<PositionVo> result = new HashSet<>();
		Set<PositionVo> removes = new HashSet<>();
		Map<String, PositionVo> parentMap = new HashMap<>();
		Set<PositionVo> rootPositions = this.findPosition(user);
		for (PositionVo rootPosition : rootPositions) {
			rootPosition.setParent(this.findAllParent(rootPosition, parentMap));
			result.add(rootPosition);
		}
		// A held position that is an ancestor of another held position is dropped, so only the
		// lowest ones remain. Example: user holds A and B, A is B's parent; A is in parentMap, so
		// the result is {B} with parent A.
		for (PositionVo item : result) {
			if (parentMap.containsKey(item.getId())) {
				removes.add(item);
			}
		}
		// Removal runs after the scan, because removing from a HashSet while iterating it would
		// throw ConcurrentModificationException.
		for (PositionVo remove : removes) {
			result.remove(remove);
		}
		return result;
	}

	private Set<PositionVo> findPosition(UserEntity user) {
		Set<PositionEntity> positions = positionRepository.findByUserId(user.getId());
		// Held positions are copied with no associations; the tree helpers then load parents and
		// children themselves.
		Collection<PositionVo> result = nebulaToolkitService.copyCollectionByWhiteList(positions, PositionEntity.class, PositionVo.class, LinkedHashSet.class, ArrayList.class, new String[] {});
		return Sets.newHashSet(result);
	}

	/**
	 * 找到所有上级
	 * 
	 * @param rootPosition 岗位信息
	 * @return 父级岗位信息
	 */
	private PositionVo findAllParent(PositionVo rootPosition, Map<String, PositionVo> parentMap) {
		// The entity is looked up again by id at every level. Recursion stops at the first
		// position without a parent, which gets a null parent.
		PositionEntity currentPosition = positionRepository.findById(rootPosition.getId()).orElse(null);
		PositionEntity parent = currentPosition.getParent();
		if (parent == null) {
			return null;
		}
		PositionVo positionVo = this.nebulaToolkitService.copyObjectByWhiteList(parent, PositionVo.class, HashSet.class, ArrayList.class, new String[] {});
		parentMap.put(positionVo.getId(), positionVo);
		positionVo.setParent(this.findAllParent(positionVo, parentMap));
		return positionVo;
	}

	/**
	 * 查询所有下级岗位，并去除已作为其他岗位下级出现的登陆人岗位
	 */
	private Set<PositionVo> findChildren(UserEntity user) {
		// Mirror of findParent: a held position that sits below another held position is dropped.
		// Example: user holds A and B, B is A's child; B is in childMap, so only A remains, with B
		// nested among its children.
		Set<PositionVo> result = new HashSet<>();
		Set<PositionVo> removes = new HashSet<>();
		Map<String, PositionVo> childMap = new HashMap<>();
		Set<PositionVo> rootPositions = findPosition(user);
		for (PositionVo rootPosition : rootPositions) {
			rootPosition.setChildren(this.findAllChildren(rootPosition, childMap));
			result.add(rootPosition);
		}
		for (PositionVo item : result) {
			if (childMap.containsKey(item.getId())) {
				removes.add(item);
			}
		}
		for (PositionVo remove : removes) {
			result.remove(remove);
		}
		return result;
	}

	/**
	 * 根据岗位找下级岗位
	 */
	private Set<PositionVo> findAllChildren(PositionVo position, Map<String, PositionVo> childMap) {
		Set<PositionVo> result = new HashSet<>();
		// Each child is loaded through its parent entity, and recursion ends at a position whose
		// children collection is null or empty. childMap gathers every descendant id.
		PositionEntity currentPosition = positionRepository.findById(position.getId()).orElse(null);
		Set<PositionEntity> children = currentPosition.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return Sets.newHashSet();
		}
		for (PositionEntity child : children) {
			PositionVo positionVo = nebulaToolkitService.copyObjectByWhiteList(child, PositionVo.class, HashSet.class, ArrayList.class, new String[] {});
			childMap.put(positionVo.getId(), positionVo);
			positionVo.setChildren(this.findAllChildren(positionVo, childMap));
			result.add(positionVo);
		}
		return result;
	}

	private Set<PositionVo> findParentAndChildren(UserEntity user) {
		// Both trees are attached to each held position, but removal only uses childMap. Example:
		// A is B's parent and the user holds both; B is dropped as A's descendant, while A stays
		// even though it is B's ancestor.
		Set<PositionVo> result = new HashSet<>();
		Set<PositionVo> removes = new HashSet<>();
		Map<String, PositionVo> childMap = new HashMap<>();
		Map<String, PositionVo> parentMap = new HashMap<>();
		Set<PositionVo> rootPositions = this.findPosition(user);
		for (PositionVo rootPosition : rootPositions) {
			rootPosition.setChildren(this.findAllChildren(rootPosition, childMap));
			rootPosition.setParent(this.findAllParent(rootPosition, parentMap));
			result.add(rootPosition);
		}
		for (PositionVo item : result) {
			if (childMap.containsKey(item.getId())) {
				removes.add(item);
			}
		}
		for (PositionVo remove : removes) {
			result.remove(remove);
		}
		return result;
	}

	/**
	 * 根据指定层级，返回对应的岗位数据
	 */
	public Set<PositionVo> findByTypeAndLevel(Integer type, Principal principal, Integer level) {
		Validate.notNull(type, "传入类型不能为空，请检查");
		Validate.notNull(level, "传入层级不能为空，请检查");
		String account = principal.getName();
		UserEntity user = userRepository.findByAccount(account);
		Validate.notNull(user, "未获取登陆人信息，请检查");
		Set<PositionVo> positions = null;
		// The whitelist has one entry per level; a level of 0 gives an empty whitelist, so no
		// associations are copied.
		String[] propertiesFilter = new String[level];
		Set<PositionVo> newPositions = new HashSet<>();
		switch (type) {
		case 1:
			// 查询所有父级
			positions = this.findParent(user);
			// 设置父岗位查询的层级
			this.bindPropertiesFilter(level, propertiesFilter, "parent");
			break;
		case 2:
			// 查询所有子级
			positions = this.findChildren(user);
			// 设置子岗位查询的层级
			this.bindPropertiesFilter(level, propertiesFilter, "children");
			break;
		default:
			break;
		}
		// Types other than 1 and 2 give an empty set.
		if (CollectionUtils.isEmpty(positions)) {
			return Sets.newHashSet();
		}
		for (PositionVo position : positions) {
			// Each position is copied again with the level whitelist, which limits how far the
			// nested parent or children tree is carried into the result.
			PositionVo positionVo = this.nebulaToolkitService.copyObjectByWhiteList(position, PositionVo.class, HashSet.class, ArrayList.class, propertiesFilter);
			newPositions.add(positionVo);
		}
		return newPositions;
	}

	@Override
	public Set<PositionVo> findByPositionLevelIds(String[] positionLevelIds) {
		// A null or empty array returns an empty set without a query.
		if (ArrayUtils.isEmpty(positionLevelIds)) {
			return Sets.newHashSet();
		}
		Set<PositionEntity> positionEntities = this.positionRepository.findByPositionLevelIds(positionLevelIds);
		if (CollectionUtils.isEmpty(positionEntities)) {
			return Sets.newHashSet();
		}
		Collection<PositionVo> positionVos = this.nebulaToolkitService.copyCollectionByWhiteList(positionEntities, PositionEntity.class, PositionVo.class, LinkedHashSet.class, LinkedList.class, new String[] {});
		return Sets.newHashSet(positionVos);
	}

	@Transactional
	public void disableByIds(String[] ids) {
		// Null ids throw NullPointerException and an empty array throws IllegalArgumentException.
		// An unknown id stops the loop and throws, after the earlier ids were already set to 0.
		Validate.notEmpty(ids, "职级主键不能为空");
		for (String id : ids) {
			PositionEntity positionEntity = this.positionRepository.findById(id).orElse(null);
			Validate.notNull(positionEntity, "找不到主键对应的职位，请检查!");
			positionEntity.setTstatus(0);
			this.positionRepository.save(positionEntity);
		}
	}

	@Transactional
	public void enableByIds(String[] ids) {
		Validate.notEmpty(ids, "职位主键列表不能为空");
		for (String id : ids) {
			PositionEntity positionEntity = this.positionRepository.findById(id).orElse(null);
			Validate.notNull(positionEntity, "找不到主键对应的职位，请检查!");
			// Same loop as disableByIds, but it sets status 1.
			positionEntity.setTstatus(1);
			this.positionRepository.save(positionEntity);
		}
	}

	/**
	 * 职位绑定组织机构
	 */
	@Transactional
	public void reBindOrgCode(String[] codes, String orgCode) {
		Validate.notEmpty(codes, "岗位不能为空!");
		Validate.notBlank(orgCode, "组织机构不能为空!");
		// The organization is resolved by code, not by id, and attached to each position as a
		// reference holding only its id.
		OrganizationVo organizationVo = this.organizationService.findByCode(orgCode);
		Validate.notNull(organizationVo, "未找到指定的组织机构!");
		OrganizationEntity entity = new OrganizationEntity();
		entity.setId(organizationVo.getId());
		for (String code : codes) {
			PositionEntity position = this.positionRepository.findByCode(code);
			// Positions are processed in array order; the first unknown code throws, and earlier
			// positions were already flushed within the transaction.
			Validate.notNull(position, "未找到指定[%s]的岗位!", code);
			position.setOrganization(entity);
			this.positionRepository.saveAndFlush(position);
		}
	}

	public Page<PositionSimpleVo> findByPositionLevelAndConditions(Pageable pageable, Map<String, Object> conditions) {
		// A null condition map becomes an empty one; the pageable is passed on unchanged.
		if (conditions == null) {
			conditions = Maps.newHashMap();
		}
		return this.positionRepository.findByPositionLevelAndConditions(pageable, conditions);
	}

	@Override
	public List<PositionVo> findByUserIdStruDescendant(String userId) {
		// 通过用户id查询岗位信息
		Set<PositionEntity> positionEntities = positionRepository.findDetailsByUserId(userId);
		List<PositionEntity> resultList = Lists.newArrayList();
		if (CollectionUtils.isEmpty(positionEntities)) {
			return Lists.newArrayList();
		}
		// Collects the descendants of every held position, but not the held positions themselves.
		// If the user holds both a position and one of its descendants, the lower subtree is added
		// twice before the copy.
		positionEntities.forEach(p -> findStruDescendant(p, resultList));
		if (CollectionUtils.isEmpty(resultList)) {
			return Lists.newArrayList();
		}
		// Only the users association is copied for each descendant.
		return Lists.newArrayList(nebulaToolkitService.copyCollectionByWhiteList(resultList, PositionEntity.class, PositionVo.class, HashSet.class, ArrayList.class, new String[] { "users" }));

	}

	@Transactional
	public PositionVo bindParent(String id, String parentId) {
		Validate.notBlank(id, "当前职位id不能为空");
		Validate.notBlank(parentId, "需要绑定的父级职位id不能为空");
		// Same self-parent and cycle rules as update, but only the parent link changes here.
		Validate.isTrue(!id.equals(parentId), "禁止将该岗位本身设置为上级岗位");
		// 校验当前职位是否存在
		PositionEntity positionEntity = positionRepository.findById(id).orElse(null);
		Validate.notNull(positionEntity, "没有获取到当前职位信息");
		// 父级职位信息查询
		PositionEntity parent = positionRepository.findById(parentId).orElse(null);
		Validate.notNull(parent, "没有获取到父级职位信息");
		// 将父级信息设置
		positionEntity.setParent(parent);
		Set<String> positionStack = new HashSet<>();
		// The descendant walk is seeded with the new parent's id; finding it below this position
		// means the link would form a loop.
		positionStack.add(parentId);
		validateCircular(positionEntity, positionStack);
		// 职位信息保存
		positionRepository.saveAndFlush(positionEntity);
		// The returned VO carries organization, users, parent and positionLevel, unlike update's
		// result, which carries none.
		return nebulaToolkitService.copyObjectByWhiteList(positionEntity, PositionVo.class, HashSet.class, ArrayList.class, new String[] { "organization", "users", "parent", "positionLevel" });
	}

	/**
	 * 递归查询职位信息 使用 深度遍历 遍历多叉树
	 * 
	 * @param positionEntity 职位信息
	 * @param resultList     收集所有层级下级岗位的集合
	 */
	private void findStruDescendant(PositionEntity positionEntity, List<PositionEntity> resultList) {
		// Each child is added before its own descendants (pre-order). Example: A has child B,
		// which has child C; starting at A gives [B, C].
		if (positionEntity == null || resultList == null) {
			return;
		}
		Set<PositionEntity> children = positionEntity.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		children.forEach(p -> {
			resultList.add(p);
			findStruDescendant(p, resultList);
		});
	}

	@Transactional
	@Override
	public void unbindParent(String id) {
		Validate.notBlank(id, "职位ID不能为空");
		PositionEntity position = positionRepository.findById(id).orElse(null);
		Validate.notNull(position, "未找到指定的岗位!");
		// The position becomes a root; its own children stay attached and no listener is told.
		position.setParent(null);
		positionRepository.save(position);
	}

	private void bindPropertiesFilter(Integer level, String[] propertiesFilter, String type) {
		// Each entry adds one more segment, and only the last entry has its trailing dot cut.
		// Trace for level 3 and "parent": i=0 stores "parent.", i=1 stores "parent.parent.", i=2
		// cuts to "parent.parent.parent".
		String temp = "";
		for (int i = 0; i < level; i++) {
			temp += type + ".";
			if (i + 1 == level) {
				temp = temp.substring(0, temp.length() - 1);
			}
			propertiesFilter[i] = temp;
		}
	}

	@Transactional
	public PositionVo createByPositionLevelCode(String levelCode) {
		Validate.notBlank(levelCode, "职级编码不能为空");
		// The level must exist before any code or name is generated.
		PositionLevelVo positionLevel = this.positionLevelService.findByCode(levelCode);
		Validate.notNull(positionLevel, "职级信息不存在，请检查");
		PositionVo position = new PositionVo();
		position.setCode(this.userModelCodeGenerateService.positionCodeGenerate());
		position.setName(this.buildName(positionLevel));
		position.setCreateTime(new Date());
		position.setPositionLevel(positionLevel);
		// The new position starts enabled. create then checks code uniqueness, saves it with the
		// positionLevel association and notifies listeners.
		position.setTstatus(NormalStatusEnum.ENABLE.getStatus());
		return this.create(position);
	}

	public List<PositionVo> findDetailsByOrgCode(String orgCode) {
		if (StringUtils.isBlank(orgCode)) {
			return Lists.newArrayList();
		}
		List<PositionEntity> positions = this.positionRepository.findDetailsByOrgCode(orgCode);
		if (CollectionUtils.isEmpty(positions)) {
			return Lists.newArrayList();
		}
		// Organization, users and position level are copied because buildViewName needs the first
		// two.
		Collection<PositionVo> positionVos = this.nebulaToolkitService.copyCollectionByWhiteList(positions, PositionEntity.class, PositionVo.class, HashSet.class, ArrayList.class, new String[] { "positionLevel", "users", "organization" });
		if (CollectionUtils.isEmpty(positionVos)) {
			return Lists.newArrayList();
		}
		positionVos.forEach(p -> {
			this.buildViewName(p);
		});
		return Lists.newArrayList(positionVos);
	}

	private void buildViewName(PositionVo positionVo) {
		// Builds "organization/position/user1、user2". Example: org "Sales", position "Manager",
		// users u1 and u2 give "Sales/Manager/u1、u2"; without an organization or users, those
		// parts and their slashes are left out.
		OrganizationVo organizationVo = positionVo.getOrganization();
		Set<UserVo> userVos = positionVo.getUsers();
		StringBuilder viewName = new StringBuilder();
		if (organizationVo != null) {
			viewName.append(organizationVo.getOrgName()).append("/");
		}
		viewName.append(positionVo.getName());
		if (!CollectionUtils.isEmpty(userVos)) {
			viewName.append("/");
			Iterator<UserVo> userVoIterator = userVos.iterator();
			userVoIterator.forEachRemaining(u -> {
				// hasNext is checked after the current user has been taken, so the separator goes
				// only between names, never after the last one.
				viewName.append(u.getUserName()).append(userVoIterator.hasNext() ? "、" : "");
			});
		}
		positionVo.setViewName(viewName.toString());
	}

	public List<PositionVo> findDetailsByCode(String code) {
		if (StringUtils.isBlank(code)) {
			return Lists.newArrayList();
		}
		// Returns the direct children found by the parent's id, not the position with the given
		// code itself.
		PositionEntity parent = this.positionRepository.findByCode(code);
		if (parent == null) {
			return Lists.newArrayList();
		}
		List<PositionEntity> positions = this.positionRepository.findDetailsByParentId(parent.getId());
		if (CollectionUtils.isEmpty(positions)) {
			return Lists.newArrayList();
		}
		Collection<PositionVo> positionVos = this.nebulaToolkitService.copyCollectionByWhiteList(positions, PositionEntity.class, PositionVo.class, HashSet.class, ArrayList.class, new String[] { "positionLevel", "users", "organization" });
		return Lists.newArrayList(positionVos);
	}

	public PositionVo findPositionDetailByCode(String code) {
		if (StringUtils.isBlank(code)) {
			return null;
		}
		PositionEntity detailsByCode = this.positionRepository.findDetailsByCode(code);
		if (detailsByCode == null) {
			return null;
		}
		// Nested collections are LinkedHashSet and LinkedList, which keep loaded order; only
		// organization, users and positionLevel are copied.
		return this.nebulaToolkitService.copyObjectByWhiteList(detailsByCode, PositionVo.class, LinkedHashSet.class, LinkedList.class, new String[] { "organization", "users", "positionLevel" });
	}

	/**
	 * 在分布式锁内根据职级生成岗位名称
	 * 
	 * @param positionLevel 职级信息
	 * @return 职级名称加自增序号组成的岗位名称
	 */
	private String buildName(PositionLevelVo positionLevel) {
		Validate.notNull(positionLevel, "职级信息不能为空");
		Validate.notBlank(positionLevel.getName(), "职级名称不能为空");
		String positionName = "";
		try {
			// 获取锁
			redisMutexService.lock(positionLevel.getId());
			// 获取当前职级名称最大的岗位
			String maxName = positionRepository.findMaxName(positionLevel.getId());
			int maxNum = 1;
			int item = 0;
			// maxName数字部分自增
			if (StringUtils.isNotBlank(maxName)) {
				// Every non-digit is removed and the remaining digits are joined. Example:
				// "Engineer12" gives "12", so the new name ends in 13; "L2Eng7" gives "27", so it
				// ends in 28.
				String regEx = "[^0-9]";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(maxName);
				String trim = m.replaceAll("").trim();
				if(StringUtils.isNotBlank(trim)) {
					item = Integer.parseInt(trim);
				}
			}
			// With no existing name, or a name without digits, item stays 0 and numbering starts
			// at 1.
			maxNum = item + 1;
			positionName = positionLevel.getName() + maxNum;
		} catch (RuntimeException e) {
			PositionServiceImpl.LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e);
		} finally {
			// 释放锁
			redisMutexService.unlock(positionLevel.getId());
		}
		return positionName;
	}
}
