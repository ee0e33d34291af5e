/*
 * Serves competence trees from in-memory caches and filters them for each caller. One cache is
 * keyed by appCode and filled by findDetailsFromRepository, which loads each node's buttons, roles
 * and children with separate queries per node. The other is keyed by tenantCode and filled by
 * findDetailsFromDb, which fetches buttons and roles in batches and keeps only that tenant's
 * roles. Each query method builds a CompetenceQueryStrategy, walks the cached nodes, and either
 * copies the accepted part of the tree (recursiveQueryCompetenceForTree) or flattens the accepted
 * nodes into a set (recursiveQueryCompetenceForList), so results hold strategy copies, never
 * cached nodes. A static read-write lock guards the appCode cache: queries hold the read lock,
 * while a load or clearCache takes the write lock, and one elected thread loads while the others
 * wait.
 */
package com.torvevio.platform.rbac2.server.starter.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.rbac2.sdk.config.RbacCustomProperties;
import com.torvevio.platform.rbac2.sdk.service.ButtonVoService;
import com.torvevio.platform.rbac2.sdk.service.CompetenceVoService;
import com.torvevio.platform.rbac2.sdk.vo.ButtonVo;
import com.torvevio.platform.rbac2.sdk.vo.CompetenceVo;
import com.torvevio.platform.rbac2.server.starter.entity.CompetenceEntity;
import com.torvevio.platform.rbac2.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac2.server.starter.repository.CompetenceRepository;
import com.torvevio.platform.rbac2.server.starter.repository.RoleRepository;
import com.torvevio.platform.rbac2.server.starter.service.strategy.CompetenceQueryStrategy;
import com.torvevio.platform.rbac2.server.starter.service.strategy.QueryByButtonCodeAndRoleCodes;
import com.torvevio.platform.rbac2.server.starter.service.strategy.QueryByParentNull;
import com.torvevio.platform.rbac2.server.starter.service.strategy.QueryByResourcesAndMethodAndRoleCodes;
import com.torvevio.platform.rbac2.server.starter.service.strategy.QueryByViewItemAndRoleCodes;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.api.RedissonClient;
import org.redisson.api.RTopic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;

public class CompetenceVoServiceImpl implements CompetenceVoService {

	@Autowired
	private CompetenceRepository competenceRepository;

	@Autowired
	private RoleRepository roleRepository;

	@Autowired
	private ButtonVoService buttonVoService;

	@Autowired
	private NebulaToolkitService nebulaToolkitService;

	@Autowired
	private RbacCustomProperties rbacCustomProperties;

	@Autowired
	private RedissonClient redisson;

	private volatile Thread flashingThread = null;

	/**
	 * Holds the thread elected to run findDetailsFromRepository, or null when no load is in
	 * progress. compareAndSet from null picks the single loader, and waiting threads spin until
	 * the slot returns to null.
	 */
	private AtomicReference<Thread> atomicReference = new AtomicReference<Thread>(null);

	/**
	 * Maps appCode to a map from competence code to cached node; each node carries its buttons,
	 * its children and a comma-joined roles string. Nodes that have a parent are stored as entries
	 * too, so queries that want roots must filter them.
	 */
	private static Map<String, Map<String, CompetenceVo>> competencesCacheMapping = Maps.newConcurrentMap();

	/**
	 * Maps tenantCode to a map built by findDetailsFromDb, where each node's roles string holds
	 * only roles of that tenant.
	 */
	private static Map<String, Map<String, CompetenceVo>> competencesCacheMappingForTenant = Maps.newConcurrentMap();

	/**
	 * Static, so every instance shares it with the caches. Readers hold the read lock while
	 * walking cached nodes; loading and clearCache take the write lock, which waits until every
	 * reader has released.
	 */
	private static ReentrantReadWriteLock competenceloadLock = new ReentrantReadWriteLock();

	@Override
	public void clearCache(String appCode) {
		Validate.notBlank(appCode, "要求清理功能树缓存时，必须传入appCode");
		// Taking the write lock waits for each query that holds the read lock, so no reader is
		// walking a map while it is emptied.
		WriteLock writeLock = competenceloadLock.writeLock();
		try {
			writeLock.lock();
			Map<String, CompetenceVo> competencesCache = competencesCacheMapping.get(appCode);
			if (competencesCache != null) {
				// The map is emptied in place rather than removed. The next query sees an empty
				// map and reloads it.
				competencesCache.clear();
			}
			// The tenant-keyed trees are built from the same competences; the message names the app,
			// not its tenants, so all of them are dropped and reload on their next query.
			competencesCacheMappingForTenant.clear();
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void notifyCacheRefresh(String appCode) {
		Validate.notBlank(appCode, "要求清理功能树缓存时，必须传入appCode");
		RTopic topic = redisson.getTopic("_ALL_COMPETENCE_NOTIFY");
		topic.publish(appCode);
	}

	/**
	 * 内部方法，当检测到当前appCode的功能树缓存为空时，载入全部功能树的入口方法；<br/>
	 * 多线程竞争时，只有1个{@link Thread}进行加载，其余线程等待加载完成。<br/>
	 * 方法外部必须进行读锁操作，在本方法内部会对读锁进行释放，待写锁操作完成之后再加读锁
	 * 
	 * <p>
	 * 通常来说，该方法的入口点有：
	 * {@link #findByViewItemAndRoleCodesAndStatus(Boolean, String, String[], Integer)}
	 * </p>
	 */
	private void findDetailsFromRepository() {
		String appCode = TenantUtils.getAppCode();
		ReadLock readLock = competenceloadLock.readLock();
		// A ReentrantReadWriteLock cannot upgrade a held read lock to a write lock, so the
		// caller's read hold is released first; asking for the write lock while still holding the
		// read lock would block forever.
		readLock.unlock();
		Thread currentThread = Thread.currentThread();
		boolean isFlashingThread = false;
		// compareAndSet from null succeeds for one thread only, which becomes the loader; every
		// thread arriving while the slot is taken becomes a waiter.
		if (isFlashingThread = atomicReference.compareAndSet(null, currentThread)) {
			flashingThread = currentThread;
		} else {
			Thread.yield();
		}
		// 如果已经有其余线程开始载入缓存，则当前线程仅需要等待缓存载入完毕即可
		if (!isFlashingThread) {
			// 如果正在加载数据的线程没有释放，则当前线程继续等待
			while (atomicReference.get() != null) {
				// Busy wait until the loader's finally block clears the election slot.
				Thread.yield();
			}
			// 缓存数据加载完毕之后，重新加读锁
			readLock.lock();
			// The finished load may have been for another appCode; load this one if still missing.
			if (CollectionUtils.isEmpty(competencesCacheMapping.get(appCode))) {
				// The recursive call again expects the read lock to be held, which it now is, and
				// it returns still holding it.
				findDetailsFromRepository();
			}
			// Returns holding the read lock, which matches the unlock in the caller's finally
			// block.
			return;
		}
		WriteLock writeLock = competenceloadLock.writeLock();
		try {
			// 在数据载入的过程中，一律使用写锁
			writeLock.lock();
			// The new map is built aside and stored only at the end, so a load that throws leaves
			// the entry empty and the next query tries again.
			Map<String, CompetenceVo> competenceCacheMapping = Maps.newConcurrentMap();

			/*************************************************************
			 * 查询所有功能
			 *************************************************************/
			List<CompetenceEntity> allCompetences = this.competenceRepository.findAll();
			// If the repository is empty, Validate throws IllegalArgumentException. The finally
			// block still frees the election slot and takes the read lock again, so the caller's
			// unlock stays balanced.
			Validate.isTrue(!CollectionUtils.isEmpty(allCompetences), "菜单信息为空，请联系管理员!!");
			/*************************************************************
			 * 将所有顶层节点通过递归查询，并构建成树
			 *************************************************************/
			List<CompetenceEntity> currentTopCompetences = allCompetences.stream().filter(e -> e.getViewItem() == 1)
					.collect(Collectors.toList());
			Validate.isTrue(!CollectionUtils.isEmpty(currentTopCompetences), "发现错误的顶层菜单信息，请联系管理员!!");
			// Every competence with viewItem 1 is taken here, not only roots. Each one becomes an
			// entry with its own subtree, and queries later keep only the entries that have no
			// parent id.
			List<CompetenceVo> topCompetences = Lists
					.newArrayList(this.nebulaToolkitService.copyCollectionByWhiteList(currentTopCompetences,
							CompetenceEntity.class, CompetenceVo.class, LinkedHashSet.class, ArrayList.class,
							"parent"));
			// Entries are keyed by code, so a blank code is rejected before anything is stored.
			Validate.isTrue(topCompetences.stream().noneMatch(item -> StringUtils.isBlank(item.getCode())),
					"发现错误的顶层菜单信息(没有唯一业务编号)，请联系管理员!!");

			// Each node is completed with its buttons, roles and children before it is put under
			// its code; a later node with the same code replaces an earlier one.
			for (CompetenceVo topCompetence : topCompetences) {
				this.recursiveLoadCompetence(topCompetence);
				competenceCacheMapping.put(topCompetence.getCode(), topCompetence);
			}
			// Competences with viewItem 0 go into the same map, after the viewItem 1 ones.
			List<CompetenceEntity> currentCompetenceEntitys = allCompetences.stream()
					.filter(e -> e.getViewItem() == 0).collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(currentCompetenceEntitys)) {
				topCompetences = Lists.newArrayList(this.nebulaToolkitService.copyCollectionByWhiteList(
						currentCompetenceEntitys, CompetenceEntity.class, CompetenceVo.class, LinkedHashSet.class,
						ArrayList.class));
				for (CompetenceVo currentCompetence : topCompetences) {
					this.recursiveLoadCompetence(currentCompetence);
					competenceCacheMapping.put(currentCompetence.getCode(), currentCompetence);
				}
			}

			// Replaces whatever map was held for appCode, including one that clearCache emptied.
			competencesCacheMapping.put(appCode, competenceCacheMapping);
		} finally {
			// The slot is cleared before the write lock is released. Waiters then leave their spin
			// loop and block on readLock.lock until the write lock below is released.
			atomicReference.compareAndSet(currentThread, null);
			flashingThread = null;
			// The write lock is released before the read lock is taken again, so the caller
			// returns to its read-locked section with one read hold, as it entered.
			writeLock.unlock();
			// 数据加载完毕之后，加读锁继续后续操作
			readLock.lock();
		}
	}

	/**
	 * 内部方法，按指定租户编码载入全部功能树，并放入租户维度的功能树缓存中
	 */
	private Map<String, CompetenceVo> findDetailsFromDb(String tenantCode) {
		// Runs under no lock of its own and with no loader election. It fills a new map and stores
		// it under tenantCode at the end, replacing any earlier one.
		Map<String, CompetenceVo> competenceCacheMapping = Maps.newConcurrentMap();

		/*************************************************************
		 * 查询所有功能
		 *************************************************************/
		List<CompetenceEntity> allCompetences = this.competenceRepository.findAll();
		Validate.isTrue(!CollectionUtils.isEmpty(allCompetences), "菜单信息为空，请联系管理员!!");
		/*************************************************************
		 * 将所有顶层节点构建成树
		 *************************************************************/
		List<CompetenceEntity> currentTopCompetences = allCompetences.stream().filter(e -> e.getViewItem() == 1)
				.collect(Collectors.toList());
		Validate.isTrue(!CollectionUtils.isEmpty(currentTopCompetences), "发现错误的顶层菜单信息，请联系管理员!!");
		List<CompetenceVo> topCompetences = Lists.newArrayList(this.nebulaToolkitService.copyCollectionByWhiteList(
				currentTopCompetences, CompetenceEntity.class, CompetenceVo.class, LinkedHashSet.class, ArrayList.class,
				"parent", "buttons"));
		Validate.isTrue(topCompetences.stream().noneMatch(item -> StringUtils.isBlank(item.getCode())),
				"发现错误的顶层菜单信息(没有唯一业务编号)，请联系管理员!!");

		// The whole viewItem 1 list is handled in one pass, with one button query and one role
		// query for all of its nodes, and children are linked only to parents inside that list.
		this.recursiveLoadCompetences(topCompetences, competenceCacheMapping, tenantCode);
		List<CompetenceEntity> currentCompetenceEntitys = allCompetences.stream().filter(e -> e.getViewItem() == 0)
				.collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(currentCompetenceEntitys)) {
			topCompetences = Lists
					.newArrayList(this.nebulaToolkitService.copyCollectionByWhiteList(currentCompetenceEntitys,
							CompetenceEntity.class, CompetenceVo.class, LinkedHashSet.class, ArrayList.class));
			// The viewItem 0 list is a separate batch, so a node here is linked only to a parent
			// in this same list.
			this.recursiveLoadCompetences(topCompetences, competenceCacheMapping, tenantCode);
		}

		// The stored map is also returned, so callers can use it without a second lookup.
		competencesCacheMappingForTenant.put(tenantCode, competenceCacheMapping);
		return competenceCacheMapping;
	}

	/**
	 * 递规构造功能树信息
	 * 
	 * @param competence 当前功能实体信息
	 */
	private void recursiveLoadCompetence(CompetenceVo competence) {
		// Three repository calls run per node (buttons, roles, children) and the recursion goes
		// depth first, so a load makes about three queries for each competence in the tree.
		String competenceId = competence.getId();

		/***************************
		 * 根据功能ID查询得到所有按钮信息
		 ***************************/
		Set<ButtonVo> buttonVos = buttonVoService.findByTopCompetenceId(competenceId);
		// Buttons are set only when some are found; otherwise the node keeps what the copy gave
		// it.
		if (!CollectionUtils.isEmpty(buttonVos)) {
			competence.setButtons(buttonVos);
		}

		/***************************
		 * 根据功能ID查询角色对象
		 ***************************/
		List<RoleEntity> roles = this.roleRepository.findByCompetenceId(competenceId);
		if (!CollectionUtils.isEmpty(roles)) {
			// StringUtils.join over the array concatenates without a separator. For example, roles
			// (t1, admin), (t1, admin), (t2, user) give "t1|admin" twice and "t2|user", and after
			// distinct the result is "t1|admin,t2|user".
			List<String> roleCodes = roles.stream().map(item -> StringUtils.join(
					new String[] { item.getTenantCode(), "|", item.getRoleCode() }))
					.distinct().collect(Collectors.toList());
			competence.setRoles(StringUtils.join(roleCodes, ","));
		}

		/***************************
		 * 根据功能ID查询子节点
		 ***************************/
		List<CompetenceEntity> childrens = this.competenceRepository.findByParentId(competenceId);
		// A leaf ends the recursion here, with its children left as the copy gave them.
		if (CollectionUtils.isEmpty(childrens)) {
			return;
		}
		Set<CompetenceVo> childrenVos = Sets.newLinkedHashSet(
				this.nebulaToolkitService.copyCollectionByWhiteList(childrens, CompetenceEntity.class,
						CompetenceVo.class, LinkedHashSet.class, ArrayList.class, "buttons"));
		// Each child gets its own subtree before its parent link is set, and the parent's child
		// set is assigned once, after all children are loaded.
		for (CompetenceVo childCompetence : childrenVos) {
			this.recursiveLoadCompetence(childCompetence);
			childCompetence.setParent(competence);
		}
		competence.setChildren(childrenVos);
	}

	/**
	 * 递规构造功能对象信息
	 * 
	 * @param competences            功能节点集合
	 * @param competenceCacheMapping 功能缓存映射
	 * @param tenantCode             租户编码
	 */
	private void recursiveLoadCompetences(List<CompetenceVo> competences,
			Map<String, CompetenceVo> competenceCacheMapping, String tenantCode) {
		// Buttons and roles are fetched once for all ids in the list, then matched back to the
		// nodes by code.
		Set<String> competenceIds = competences.stream().map(UuidVo::getId).collect(Collectors.toSet());
		// 根据功能ID查询得到所有按钮信息列表
		Set<ButtonVo> buttonVos = this.buttonVoService.findByTopCompetenceIds(competenceIds);
		if (!CollectionUtils.isEmpty(buttonVos)) {
			for (CompetenceVo cvo : competences) {
				// A button goes to each node whose code equals the button's topCompetenceCode, so
				// nodes without a match get an empty set, but only when the batch returned at
				// least one button.
				cvo.setButtons(buttonVos.stream()
						.filter(e -> StringUtils.equals(e.getTopCompetenceCode(), cvo.getCode()))
						.collect(Collectors.toSet()));
			}
		}

		// 根据功能ID查询角色对象
		List<RoleEntity> roles = this.roleRepository.findByCompetenceIds(competenceIds);
		if (!CollectionUtils.isEmpty(roles)) {
			for (RoleEntity roleEntity : roles) {
				// Roles of other tenants are skipped, so the roles string in this map holds only
				// roles of tenantCode.
				if (!StringUtils.equals(tenantCode, roleEntity.getTenantCode())) {
					continue;
				}
				Set<CompetenceEntity> competenceEntities = roleEntity.getCompetences();
				if (CollectionUtils.isEmpty(competenceEntities)) {
					continue;
				}
				Set<String> competenceCodes = competenceEntities.stream().map(CompetenceEntity::getCode)
						.collect(Collectors.toSet());
				// For example, a role (t1, admin) whose competences have codes A and B appends
				// "t1|admin" to nodes A and B; if A already held "t1|ops", it becomes
				// "t1|ops,t1|admin".
				for (CompetenceVo cvo : competences) {
					if (competenceCodes.contains(cvo.getCode())) {
						if (StringUtils.isBlank(cvo.getRoles())) {
							cvo.setRoles(
									StringUtils.join(roleEntity.getTenantCode(), "|", roleEntity.getRoleCode()));
						} else {
							cvo.setRoles(StringUtils.join(cvo.getRoles(), ",", StringUtils.join(roleEntity.getTenantCode(), "|",
									roleEntity.getRoleCode())));
						}
					}
				}
			}
		}
		// 将有父节点的功能挂载到父功能的子节点集合中
		List<CompetenceVo> hasParentCompetences = competences.stream().filter(e -> e.getParent() != null)
				.collect(Collectors.toList());
		// Each node with a parent is added to the children of the first node in this same list
		// whose code equals its parent's code; if the parent is not in the list, the node stays
		// unlinked.
		if (!CollectionUtils.isEmpty(hasParentCompetences)) {
			for (CompetenceVo hasParentCompetence : hasParentCompetences) {
				for (CompetenceVo cvo : competences) {
					if (StringUtils.equals(cvo.getCode(), hasParentCompetence.getParent().getCode())) {
						// The child set is created on first use, and an empty set is replaced by a
						// new one as well.
						if (CollectionUtils.isEmpty(cvo.getChildren())) {
							cvo.setChildren(Sets.newLinkedHashSet());
						}
						cvo.getChildren().add(hasParentCompetence);
						break;
					}
				}
			}
		}
		for (CompetenceVo cvo : competences) {
			if (StringUtils.isNotBlank(cvo.getRoles())) {
				// Duplicates are removed through a set. For example, "t1|a,t1|b,t1|a" becomes
				// "t1|a" and "t1|b" joined by a comma, in no fixed order.
				cvo.setRoles(StringUtils.join(Arrays.stream(StringUtils.split(cvo.getRoles(), ",")).collect(Collectors.toSet()), ","));
			}
			// Every node is stored under its code, children included; queries pick the roots out
			// by the parent test.
			competenceCacheMapping.put(cvo.getCode(), cvo);
		}
	}

	@Override
	public Set<CompetenceVo> findByViewItemAndRoleCodesAndStatus(Boolean viewItem, String tenantCode, String[] roleCodes,
			Integer status) {
		String appCode = TenantUtils.getAppCode();
		// Returns null, not an empty set, when no role codes are given or when tenantCode or
		// appCode is blank.
		if (roleCodes == null || roleCodes.length == 0 || StringUtils.isAnyBlank(tenantCode, appCode)) {
			return null;
		}
		ReadLock readLock = competenceloadLock.readLock();
		// 判断是否为管理员
		boolean isAdmin = comfirmAdmin(roleCodes);

		// 根据用户选择判断创建查询方法
		CompetenceQueryStrategy competenceQueryStrategy = new QueryByViewItemAndRoleCodes(viewItem, isAdmin, tenantCode,
				roleCodes, status, rbacCustomProperties.getIgnoreMethodCheckRoles());

		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		try {
			// The read lock is held across both the possible load and the walk, so clearCache
			// cannot empty the map while it is being read.
			readLock.lock();
			// An absent or emptied entry triggers the load, which hands the read lock back before
			// it returns.
			if (CollectionUtils.isEmpty(competencesCacheMapping.get(appCode))) {
				findDetailsFromRepository();
			}
			// 获取所有顶层功能数据集合
			Collection<CompetenceVo> topCompetences = competencesCacheMapping.get(appCode).values();
			// Roots are nodes with no parent, or whose parent has a blank id; they are walked in
			// ascending sortIndex.
			List<CompetenceVo> sortedTopCompetences = topCompetences.stream()
					.filter(e -> (e.getParent() == null) || StringUtils.isBlank(e.getParent().getId()))
					.sorted(Comparator.comparingInt(CompetenceVo::getSortIndex)).collect(Collectors.toList());
			for (CompetenceVo topCompetence : sortedTopCompetences) {
				CompetenceVo copyTopCompetence = this.recursiveQueryCompetenceForTree(competenceQueryStrategy,
						topCompetence);
				// A root rejected by the strategy is dropped together with its whole subtree.
				if (copyTopCompetence != null) {
					results.add(copyTopCompetence);
				}
			}
		} finally {
			readLock.unlock();
		}
		return results;
	}

	@Override
	public Set<CompetenceVo> findByViewItemAndRoleCodesAndStatusForTenant(Boolean viewItem, String tenantCode,
			String[] roleCodes, Integer status) {
		// Invalid input gives an empty set here, where the appCode variant gives null.
		if (roleCodes == null || roleCodes.length == 0 || StringUtils.isBlank(tenantCode)) {
			return Sets.newHashSet();
		}

		// 判断是否为管理员
		boolean isAdmin = comfirmAdmin(roleCodes);

		// 根据用户选择判断创建查询方法
		CompetenceQueryStrategy competenceQueryStrategy = new QueryByViewItemAndRoleCodes(viewItem, isAdmin, tenantCode,
				roleCodes, status, rbacCustomProperties.getIgnoreMethodCheckRoles());

		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		// This tenant path takes no lock and no loader election. A missing or empty entry is
		// loaded directly, and the map that comes back is used.
		Map<String, CompetenceVo> tenantCompetences = competencesCacheMappingForTenant.get(tenantCode);
		if (CollectionUtils.isEmpty(tenantCompetences)) {
			tenantCompetences = findDetailsFromDb(tenantCode);
		}
		// 获取所有顶层功能数据集合
		Collection<CompetenceVo> topCompetences = tenantCompetences.values();
		List<CompetenceVo> sortedTopCompetences = topCompetences.stream()
				.filter(e -> (e.getParent() == null) || StringUtils.isBlank(e.getParent().getId()))
				.sorted(Comparator.comparingInt(CompetenceVo::getSortIndex)).collect(Collectors.toList());
		for (CompetenceVo topCompetence : sortedTopCompetences) {
			CompetenceVo copyTopCompetence = this.recursiveQueryCompetenceForTree(competenceQueryStrategy, topCompetence);
			if (copyTopCompetence != null) {
				results.add(copyTopCompetence);
			}
		}
		return results;
	}

	@Override
	public Set<CompetenceVo> findByViewItemAndCurrentAccount(Boolean viewItem) {
		// 获取当前用户租户信息
		String tenantCode = TenantUtils.getTenantCode();

		// A missing security context, authentication or set of authorities gives null rather than
		// an empty set.
		SecurityContext securityContext = SecurityContextHolder.getContext();
		if (securityContext == null) {
			return null;
		}
		Authentication authentication = securityContext.getAuthentication();
		if (authentication == null) {
			return null;
		}
		// 获得当前用户所有角色
		Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
		if (CollectionUtils.isEmpty(authorities)) {
			return null;
		}
		// Authority strings are used as role codes unchanged, and status is passed as null, so no
		// status condition is given to the strategy.
		Set<String> roleCodes = authorities.stream().map(GrantedAuthority::getAuthority).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(roleCodes)) {
			return null;
		}

		return this.findByViewItemAndRoleCodesAndStatus(viewItem, tenantCode, roleCodes.toArray(new String[0]), null);
	}

	@Override
	public Set<CompetenceVo> findByViewItemAndStatusAndParentNull(Boolean viewItem, String tenantCode, Integer status) {
		String appCode = TenantUtils.getAppCode();
		// Returns null when viewItem is null or when tenantCode or appCode is blank.
		if (viewItem == null || StringUtils.isAnyBlank(tenantCode, appCode)) {
			return null;
		}
		ReadLock readLock = competenceloadLock.readLock();
		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		try {
			readLock.lock();
			if (CollectionUtils.isEmpty(competencesCacheMapping.get(appCode))) {
				this.findDetailsFromRepository();
			}
			Collection<CompetenceVo> topCompetences = competencesCacheMapping.get(appCode).values();
			QueryByParentNull queryByParentNull = new QueryByParentNull(viewItem, tenantCode, status);
			List<CompetenceVo> sortedTopCompetences = topCompetences.stream()
					.filter(e -> (e.getParent() == null) || StringUtils.isBlank(e.getParent().getId()))
					.sorted(Comparator.comparingInt(CompetenceVo::getSortIndex)).collect(Collectors.toList());
			for (CompetenceVo topCompetence : sortedTopCompetences) {
				CompetenceVo copyTopCompetence = this.recursiveQueryCompetenceForTree(queryByParentNull, topCompetence);
				if (copyTopCompetence != null) {
					results.add(copyTopCompetence);
				}
			}
		} finally {
			readLock.unlock();
		}
		return results;
	}

	@Override
	public Set<CompetenceVo> findByViewItemAndStatusAndNullParent(Boolean viewItem, String tenantCode,
			Integer status) {
		// Invalid input gives an empty set here.
		if (viewItem == null || StringUtils.isBlank(tenantCode)) {
			return Sets.newHashSet();
		}
		ReadLock readLock = competenceloadLock.readLock();
		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		try {
			readLock.lock();
			// findDetailsFromDb takes no lock itself. Holding the read lock keeps clearCache,
			// which needs the write lock, from clearing the tenant map between this load and the
			// get below.
			if (CollectionUtils.isEmpty(competencesCacheMappingForTenant.get(tenantCode))) {
				this.findDetailsFromDb(tenantCode);
			}
			Collection<CompetenceVo> topCompetences = competencesCacheMappingForTenant.get(tenantCode).values();
			QueryByParentNull queryByParentNull = new QueryByParentNull(viewItem, tenantCode, status);
			List<CompetenceVo> sortedTopCompetences = topCompetences.stream()
					.filter(e -> (e.getParent() == null) || StringUtils.isBlank(e.getParent().getId()))
					.sorted(Comparator.comparingInt(CompetenceVo::getSortIndex)).collect(Collectors.toList());
			for (CompetenceVo topCompetence : sortedTopCompetences) {
				CompetenceVo copyTopCompetence = this.recursiveQueryCompetenceForTree(queryByParentNull, topCompetence);
				if (copyTopCompetence != null) {
					results.add(copyTopCompetence);
				}
			}
		} finally {
			readLock.unlock();
		}
		return results;
	}

	/**
	 * 递规查询出指定父节点下的所有符合条件的子节点树形结构
	 * 
	 * @param competenceQueryStrategy 功能查询条件策略器
	 * @param competence              当前功能
	 * @return 新的功能对象
	 */
	private CompetenceVo recursiveQueryCompetenceForTree(CompetenceQueryStrategy competenceQueryStrategy,
			CompetenceVo competence) {
		// The strategy returns a copy when it accepts the node and null when it rejects it. A
		// rejection prunes the whole subtree, because the children are never visited.
		CompetenceVo copyCompetence = competenceQueryStrategy.filterCompetence(competence);
		if (copyCompetence == null) {
			return null;
		}
		// The copy must differ from the cached node because its buttons and children are
		// overwritten below; writing them onto the cached node would change the cache for every
		// later query.
		Validate.isTrue(copyCompetence != competence, "进行功能树查询和构建时，必须使用中拷副本");

		Set<ButtonVo> buttons = competence.getButtons();
		Set<ButtonVo> copyButtons = Sets.newLinkedHashSet();
		if (!CollectionUtils.isEmpty(buttons)) {
			for (ButtonVo buttonVo : buttons) {
				ButtonVo copyButton = competenceQueryStrategy.filterButton(buttonVo);
				if (copyButton != null) {
					copyButtons.add(copyButton);
				}
			}
		}
		// The copy always gets a fresh button set, which is empty when no button passes.
		copyCompetence.setButtons(copyButtons);

		Set<CompetenceVo> children = competence.getChildren();
		Set<CompetenceVo> copyChildren = Sets.newLinkedHashSet();
		if (!CollectionUtils.isEmpty(children)) {
			for (CompetenceVo child : children) {
				CompetenceVo copyChild = this.recursiveQueryCompetenceForTree(competenceQueryStrategy, child);
				if (copyChild != null) {
					copyChildren.add(copyChild);
				}
			}
			// Children are set only when the cached node has some; the copy then gets a set that
			// is empty if every child was rejected.
			copyCompetence.setChildren(copyChildren);
		}
		return copyCompetence;
	}

	/**
	 * 判断角色中是否有管理员角色
	 * 
	 * @param roleCodes 角色CODE
	 * @return true表示有管理员
	 */
	private boolean comfirmAdmin(String[] roleCodes) {
		// For example, ignoreMethodCheckRoles {ADMIN} and roleCodes [USER, ADMIN] intersect in
		// ADMIN, so isAdmin is true; null or empty roleCodes always give false.
		boolean isAdmin = false;
		if (roleCodes != null && roleCodes.length > 0) {
			SetView<String> intersections = Sets.intersection(
					Sets.newHashSet(rbacCustomProperties.getIgnoreMethodCheckRoles()), Sets.newHashSet(roleCodes));
			isAdmin = !CollectionUtils.isEmpty(intersections);
		}
		return isAdmin;
	}

	@Override
	public Set<CompetenceVo> findByResource(String resource, Integer tstatus) {
		if (StringUtils.isBlank(resource)) {
			return null;
		}
		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		// No tenant or roles are passed, so comfirmAdmin receives null and isAdmin is false.
		this.findByResources(new String[] { resource }, null, tstatus, null, null, results);
		return results;
	}

	public Set<CompetenceVo> findByResourceLike(String resource, Integer status) {
		if (StringUtils.isBlank(resource)) {
			return null;
		}
		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		this.findByResources(new String[] { resource }, null, status, null, null, results);
		return results;
	}

	public Set<CompetenceVo> findByResources(String[] resources, String tenantCode, String[] roleCodes) {
		if (resources == null || resources.length == 0) {
			return null;
		}
		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		// Method and status are passed as null, and tenantCode and roleCodes are handed on.
		this.findByResources(resources, null, null, tenantCode, roleCodes, results);
		return results;
	}

	public CompetenceVo findByResourceAndMethods(String resource, String methods, Integer status) {
		if (StringUtils.isBlank(resource)) {
			return null;
		}
		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		this.findByResources(new String[] { resource }, methods, status, null, null, results);
		if (CollectionUtils.isEmpty(results)) {
			return null;
		}
		// The resource matches several competences' patterns; the one that fits it best decides, as
		// Spring orders the patterns that match a path (an equal resource before a pattern).
		return results.stream().min(Comparator.comparing(CompetenceVo::getResource, new AntPathMatcher().getPatternComparator(resource))).get();
	}

	@Override
	public Set<CompetenceVo> findByResourcesAndCurrentAccount(String[] resources) {
		if (resources == null || resources.length == 0) {
			return null;
		}
		// tenantCode comes from TenantUtils, and no role codes are passed, so isAdmin is false.
		String tenantCode = TenantUtils.getTenantCode();
		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		this.findByResources(resources, null, null, tenantCode, null, results);
		// No match gives null rather than the empty set.
		if (CollectionUtils.isEmpty(results)) {
			return null;
		}
		return results;
	}

	/**
	 * 根据资源集合查询功能，查询结果放入results中
	 * 
	 * @param resources  资源集合
	 * @param method     请求方法(可选)
	 * @param status     状态(可选)
	 * @param tenantCode 租户编码
	 * @param roleCodes  角色CODE数组(可选)
	 * @param results    结果集
	 */
	private void findByResources(String[] resources, String method, Integer status, String tenantCode,
			String[] roleCodes, Set<CompetenceVo> results) {
		String appCode = TenantUtils.getAppCode();
		if (resources == null || resources.length == 0) {
			return;
		}
		// 判断是否为管理员
		boolean isAdmin = comfirmAdmin(roleCodes);
		CompetenceQueryStrategy competenceQueryStrategy = new QueryByResourcesAndMethodAndRoleCodes(resources, false,
				method, status, tenantCode, roleCodes, isAdmin, rbacCustomProperties.getIgnoreMethodCheckRoles());

		ReadLock readLock = competenceloadLock.readLock();
		try {
			readLock.lock();
			// 缓存为空时，载入功能树
			if (CollectionUtils.isEmpty(competencesCacheMapping.get(appCode))) {
				this.findDetailsFromRepository();
			}
			Collection<CompetenceVo> topCompetences = competencesCacheMapping.get(appCode).values();
			// Unlike the tree queries, every cached entry is walked here, not only roots, in
			// ascending sortIndex, and accepted nodes from any depth go into results.
			List<CompetenceVo> sortedTopCompetences = topCompetences.stream()
					.sorted((source, target) -> {
						// The comparison subtracts sortIndex values; a null sortIndex throws
						// NullPointerException when it is unboxed.
						return source.getSortIndex().intValue() - target.getSortIndex().intValue();
					}).collect(Collectors.toList());
			for (CompetenceVo topCompetence : sortedTopCompetences) {
				this.recursiveQueryCompetenceForList(competenceQueryStrategy, topCompetence, results);
			}
		} finally {
			readLock.unlock();
		}
	}

	@Override
	public Set<CompetenceVo> findByButtonCode(String buttonCode) {
		if (StringUtils.isBlank(buttonCode)) {
			return null;
		}
		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		// Tenant, role codes and viewItem are all null, so only the button code is handed to the
		// strategy.
		this.findByButtonCodeAndRoleCodes(buttonCode, null, null, null, results);
		return results;
	}

	public Set<CompetenceVo> findByRoleCodes(String tenantCode, String[] roleCodes) {
		if (StringUtils.isBlank(tenantCode) || roleCodes == null || roleCodes.length == 0) {
			return null;
		}
		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		this.findByButtonCodeAndRoleCodes(null, tenantCode, roleCodes, null, results);
		return results;
	}

	public Set<CompetenceVo> findByRoleCodesAndParentNull(String tenantCode, String[] roleCodes) {
		if (StringUtils.isBlank(tenantCode) || roleCodes == null || roleCodes.length == 0) {
			return null;
		}
		Set<CompetenceVo> results = Sets.newLinkedHashSet();
		// viewItem is passed as true for the strategy.
		this.findByButtonCodeAndRoleCodes(null, tenantCode, roleCodes, true, results);
		if (!CollectionUtils.isEmpty(results)) {
			// 只保留没有父节点的功能
			return Sets.newLinkedHashSet(results.stream().filter((item) -> item.getParent() == null)
					.collect(Collectors.toList()));
		}
		return results;
	}

	private void findByButtonCodeAndRoleCodes(String buttonCode, String tenantCode, String[] roleCodes, Boolean viewItem, Set<CompetenceVo> results) {
		String appCode = TenantUtils.getAppCode();
		boolean isAdmin = comfirmAdmin(roleCodes);
		CompetenceQueryStrategy competenceQueryStrategy = new QueryByButtonCodeAndRoleCodes(tenantCode, roleCodes,
				viewItem, buttonCode, isAdmin, roleCodes);

		ReadLock readLock = competenceloadLock.readLock();
		try {
			readLock.lock();
			// 缓存为空时，载入功能树
			if (CollectionUtils.isEmpty(competencesCacheMapping.get(appCode))) {
				this.findDetailsFromRepository();
			}
			Collection<CompetenceVo> topCompetences = competencesCacheMapping.get(appCode).values();
			List<CompetenceVo> sortedTopCompetences = topCompetences.stream().sorted((source, target) -> {
				return source.getSortIndex() - target.getSortIndex();
			}).collect(Collectors.toList());
			for (CompetenceVo topCompetence : sortedTopCompetences) {
				this.recursiveQueryCompetenceForList(competenceQueryStrategy, topCompetence, results);
			}
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * 递规查询出指定父节点下的所有符合条件的子节点数组结构
	 * 
	 * @param competenceQueryStrategy 功能查询条件策略器
	 * @param competence              当前功能
	 * @param queryResult             结果集
	 */
	private void recursiveQueryCompetenceForList(CompetenceQueryStrategy competenceQueryStrategy, CompetenceVo competence,
			Set<CompetenceVo> queryResult) {
		// Unlike the tree variant, a rejected node does not stop the walk: its children are still
		// visited, so an accepted child under a rejected parent still enters the results.
		CompetenceVo copyCompetence = competenceQueryStrategy.filterCompetence(competence);
		if (copyCompetence != null) {
			Validate.isTrue(copyCompetence != competence, "进行功能树查询和构建时，必须使用中拷副本");
			queryResult.add(copyCompetence);
		}

		if (copyCompetence != null) {
			Set<ButtonVo> buttons = competence.getButtons();
			Set<ButtonVo> copyButtons = Sets.newLinkedHashSet();
			if (!CollectionUtils.isEmpty(buttons)) {
				for (ButtonVo buttonVo : buttons) {
					ButtonVo copyButton = competenceQueryStrategy.filterButton(buttonVo);
					if (copyButton != null) {
						copyButtons.add(copyButton);
					}
				}
			}
			// Only accepted nodes get buttons, and they receive a fresh set of the buttons the
			// strategy accepts.
			copyCompetence.setButtons(copyButtons);
		}

		Set<CompetenceVo> children = competence.getChildren();
		if (!CollectionUtils.isEmpty(children)) {
			for (CompetenceVo child : children) {
				this.recursiveQueryCompetenceForList(competenceQueryStrategy, child, queryResult);
			}
		}
	}

}
