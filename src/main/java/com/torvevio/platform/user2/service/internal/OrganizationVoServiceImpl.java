/*
 * Keeps, per tenant, an in-memory forest of organization trees built from the organization
 * repository, and answers organization queries from it as flat sets, pruned branches or
 * ancestor-only trees. Each query takes the tenant's read lock, builds the forest on first use
 * through findDetailsFromRepository, reloads any root flagged invalid, then walks the roots with
 * an OrganizationQueryStrategySimpleImpl whose filterCompetence returns a copy of each matching
 * node. The clearCache methods take the tenant's write lock and either drop the tenant's forest or
 * flag one node with its ancestors and descendants as invalid. Loading releases the read lock,
 * lets one thread per tenant take the write lock and rebuild, and takes the read lock back before
 * returning. Main-organization lookups and refresh notices go to Redis through Redisson instead of
 * the cache.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.user2.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.torvevio.platform.user2.entity.PositionEntity;
import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.repository.OrganizationRepository;
import com.torvevio.platform.user2.repository.UserRepository;
import com.torvevio.platform.user2.sdk.dto.OrganizationConditionDto;
import com.torvevio.platform.user2.sdk.service.organization.OrganizationVoService;
import com.torvevio.platform.user2.sdk.vo.OrganizationVo;
import com.torvevio.platform.user2.sdk.vo.UserVo;
import com.torvevio.platform.user2.service.strategy.OrganizationQueryStrategy;
import com.torvevio.platform.user2.service.strategy.OrganizationQueryStrategySimpleImpl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.api.RMap;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 组织机构数据接口实现
 * </p>
 *
 */
public class OrganizationVoServiceImpl implements OrganizationVoService {

    /**
     * Read only by updateUserMainOrg, to check that the user exists.
     */
    @Autowired
    private UserRepository userRepository;
    /**
     * Source of every cached tree: the root lookups, the per-node child query in recursiveLoadOrg,
     * and the user-to-organization lookups for the main organization.
     */
    @Autowired
    private OrganizationRepository organizationRepository;
    /**
     * Used for the two refresh topics and for the per-user hash whose mainOrg field holds the
     * user's main organization id.
     */
    @Autowired
    private RedissonClient redissonClient;
    /**
     * Performs every entity-to-Vo and Vo-to-Vo copy in this class; the trailing string arguments
     * are passed as the white-list of each copy.
     */
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    /**
     * 存放租户和组织机构顶级机构映射关系的映射集
     */
    private Map<String, Map<String, OrganizationVo>> orgRootMappings = Maps.<String, Map<String, OrganizationVo>>newConcurrentMap();
    /**
     * 缓存组织机构树时，使用读写锁的目的是为了应对对组织机构树数据的附加加工，
     * 用读写锁的目的，主要是防止线程之间相互读取另外一个线程附近加工部分的数据内容
     */
    private Map<String, ReentrantReadWriteLock> orgLockMapping = Maps.<String, ReentrantReadWriteLock>newConcurrentMap();
    /**
     * 针对租户的机构，进行查询缓存的锁标记，具备独占性，目的是说：
     * 1、确保单台JVM中的单个租户在缓存查询从数据库读取信息时是独占的
     * 2、如果两个请求过来，发现多个查询请求都需要查询当前租户的所有组织信息，那么其中的其中一线程会对这个
     * 租户的service对象上一个锁状态，这就意味着其他的请求可能等待，
     * 3、在获得锁的线程上，去执行机构的缓存，任何进入锁状态的线程，都应该先测试自己所申请的机构是否已经被进行过了附近
     * 4、如果发现所有机构全部缓存成功，则直接释放锁，执行缓存刷新，如果发现被申请的机构还没有执行缓存加载的前置测试则添加
     * 置锁，并去执行缓存刷新，如果发现被申请的机构已经测试过了附近，则直接释放锁，执行缓存刷新
     * 5、解锁后的每次循环，都需要重新判定那些计划中的机构都已经执行缓存了
     */
    private Map<String, Map<String, FlashingInfo>> flashingInfoMapping = Maps.<String, Map<String, FlashingInfo>>newConcurrentMap();
    /**
     * 是否正在组织机构的缓存刷新的通知标记
     */
    private Map<String, AtomicReference<Thread>> flashingAtomicReferenceMapping = Maps.<String, AtomicReference<Thread>>newConcurrentMap();

    /**
     * 清空指定租户的所有组织机构缓存
     */
    @Override
    public void clearCache(String tenantCode) {
        // The write lock is granted only when no thread holds the read lock, so no query is
        // walking the forest while it is dropped; the next read of this tenant rebuilds it from
        // the repository.
        WriteLock writeLock = getWriteLockByTenantCode(tenantCode);
        writeLock.lock();
        try {
            this.orgRootMappings.remove(tenantCode);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 将指定租户下指定组织机构及其上下级机构的缓存标记为失效
     */
    @Override
    public void clearCache(String tenantCode, String orgCode) {
        // Nothing is reloaded here; the flags set under the write lock make the next condition or
        // tree query reload the affected roots. If the tenant has no cached forest the call does
        // nothing.
        WriteLock writeLock = getWriteLockByTenantCode(tenantCode);
        writeLock.lock();
        try {
            this.recursiveInvalidOrg(tenantCode, orgCode);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Searches every cached root of the tenant for orgCode, starting with an empty ancestor stack;
     * a tenant with no forest, or an empty one, is left alone.
     */
    private void recursiveInvalidOrg(String tenantCode, String orgCode) {
        Map<String, OrganizationVo> orgRootMapping = this.orgRootMappings.get(tenantCode);
        if (orgRootMapping == null || orgRootMapping.isEmpty()) {
            return;
        }
        Set<OrganizationVo> rootOrgs = Sets.newHashSet(orgRootMapping.values());
        Deque<OrganizationVo> stack = new ArrayDeque<OrganizationVo>();
        this.recursiveQueryOrgForInvalid(orgCode, rootOrgs, stack);
    }

    /**
     * Depth-first search in which the stack holds the ancestors of the node being looked at. On a
     * match the ancestors, the node and all its descendants are flagged, so the root of that path
     * is flagged too, and that root flag is what the queries check before reloading. The return
     * ends only the loop at the matching level; outer levels pop their node and keep scanning
     * their remaining siblings. Example: with A over B over C, clearing B pushes A, matches B with
     * stack [A], flags A, B and C, then A is popped.
     */
    private void recursiveQueryOrgForInvalid(String orgCode, Set<OrganizationVo> orgs, Deque<OrganizationVo> stack) {
        for (OrganizationVo org : orgs) {
            if (StringUtils.equals(orgCode, org.getCode())) {
                if (!CollectionUtils.isEmpty(stack)) {
                    for (OrganizationVo parentOrgItem : stack) {
                        parentOrgItem.setInvalid(true);
                    }
                }
                org.setInvalid(true);
                this.invalidChildOrgs(org);
                return;
            } else {
                // Pushed before descending and popped after, so the stack is back to the caller's
                // state when the next sibling is tried.
                stack.push(org);
                Set<OrganizationVo> children = org.getChild();
                if (!CollectionUtils.isEmpty(children)) {
                    this.recursiveQueryOrgForInvalid(orgCode, children, stack);
                }
            }
            stack.pop();
        }
    }

    /**
     * Flags every node below org, at any depth; org itself is flagged by the caller.
     */
    private void invalidChildOrgs(OrganizationVo org) {
        Set<OrganizationVo> children = org.getChild();
        if (!CollectionUtils.isEmpty(children)) {
            for (OrganizationVo child : children) {
                child.setInvalid(true);
                this.invalidChildOrgs(child);
            }
        }
    }

    /**
     * Creates the tenant's lock on first use; the second check inside the synchronized block keeps
     * two threads from storing two different locks, and both lock getters return halves of the
     * same per-tenant ReentrantReadWriteLock.
     */
    private WriteLock getWriteLockByTenantCode(String tenantCode) {
        while (this.orgLockMapping.get(tenantCode) == null) {
            synchronized (this.orgLockMapping) {
                if (this.orgLockMapping.get(tenantCode) == null) {
                    this.orgLockMapping.put(tenantCode, new ReentrantReadWriteLock());
                }
            }
        }
        ReentrantReadWriteLock lock = this.orgLockMapping.get(tenantCode);
        return lock.writeLock();
    }

    /**
     * Same lazy creation as getWriteLockByTenantCode, returning the read half of that lock, which
     * many queries can hold at once.
     */
    private ReadLock getReadLockByTenantCode(String tenantCode) {
        while (this.orgLockMapping.get(tenantCode) == null) {
            synchronized (this.orgLockMapping) {
                if (this.orgLockMapping.get(tenantCode) == null) {
                    this.orgLockMapping.put(tenantCode, new ReentrantReadWriteLock());
                }
            }
        }
        ReentrantReadWriteLock lock = this.orgLockMapping.get(tenantCode);
        return lock.readLock();
    }

    @Override
    public void notifyCacheRefresh(String tenantCode) {
        // A blank tenant publishes nothing. The message is only the tenant code, and the call
        // changes no cache in this instance.
        if (StringUtils.isBlank(tenantCode)) {
            return;
        }
        RTopic topic = redissonClient.getTopic("_TENANT_ORG_ROOT_NOTIFY");
        topic.publish(tenantCode);
    }

    @Override
    public void notifyCacheRefresh(String tenantCode, String orgCode) {
        // Both codes must be non-blank; the message joins them around a vertical bar, so tenant t1
        // and organization o9 give "t1|o9". No local cache is changed here either.
        if (StringUtils.isAnyBlank(tenantCode, orgCode)) {
            return;
        }
        RTopic topic = redissonClient.getTopic("_TENANT_ORGCODE_ROOT_NOTIFY");
        topic.publish(StringUtils.join(tenantCode, "|", orgCode));
    }

    /**
     * 从应用的默认组织机构仓储中查询指定租户下所有组织机构信息，同时将查询到的组织信息转换为OrganizationVo信息存放到缓存对象中
     *
     * @param tenantCode 租户ID
     */
    private void findDetailsFromRepository(String tenantCode) {
        // Roots are the tenant's organizations with no parent. With none, no tenant entry is
        // created, so the calling query finds no entry and returns null, and the next read queries
        // the repository again.
        Set<OrganizationEntity> rootOrgs = organizationRepository.findByTenantCodeAndParentNull(tenantCode);
        if (CollectionUtils.isEmpty(rootOrgs)) {
            return;
        }
        // Only the codes are passed on; the overload fetches the root entities again by those
        // codes.
        String[] rootOrgCodes = rootOrgs.stream().map(OrganizationEntity::getCode).toArray(String[]::new);
        this.findDetailsFromRepository(tenantCode, rootOrgCodes);
    }

    /**
     * Precondition: the caller holds this tenant's read lock. A ReentrantReadWriteLock read hold
     * cannot be upgraded, so taking the write lock below while still holding it would block
     * forever. The read lock is therefore released first and taken back on every exit, including
     * the exception and empty paths, so the caller's finally unlock stays balanced.
     */
    private void findDetailsFromRepository(String tenantCode, String[] rootOrgCodes) {
        ReadLock readLock = this.getReadLockByTenantCode(tenantCode);
        // 从应用的默认组织仓储中查询指定租户下所有组织机构信息之前，先释放读锁状态
        readLock.unlock();

        // Per-tenant map of root codes being loaded right now, and below it the holder of the one
        // thread allowed to load for the tenant; both are created once and reused.
        if (this.flashingInfoMapping.get(tenantCode) == null) {
            synchronized (this.flashingInfoMapping) {
                while (this.flashingInfoMapping.get(tenantCode) == null) {
                    this.flashingInfoMapping.put(tenantCode, Maps.newConcurrentMap());
                }
            }
        }
        if (this.flashingAtomicReferenceMapping.get(tenantCode) == null) {
            synchronized (this.flashingAtomicReferenceMapping) {
                while (this.flashingAtomicReferenceMapping.get(tenantCode) == null) {
                    this.flashingAtomicReferenceMapping.put(tenantCode, new AtomicReference<Thread>(null));
                }
            }
        }
        Set<OrganizationEntity> rootOrgs = null;
        try {
            // Roots are re-read by code, so a reload after clearCache picks up their current
            // state.
            rootOrgs = organizationRepository.findByTenantCodeAndCodes(tenantCode, Sets.newHashSet(rootOrgCodes));
        } catch (RuntimeException e) {
            readLock.lock();
            throw e;
        }
        // When none of the codes exist any more, nothing is rebuilt and the flagged trees stay
        // cached, so the next query tries again.
        if (CollectionUtils.isEmpty(rootOrgs)) {
            readLock.lock();
            return;
        }
        try {
            // Every entity fetched here must be a root; one with a parent stops the load with an
            // exception, after the read lock is taken back.
            Validate.isTrue(rootOrgs.stream().filter(item -> item.getParent() != null).count() == 0, "缓存加载时，发现错误的根组织机构信息，请检查!!");
        } catch (RuntimeException e) {
            readLock.lock();
            throw e;
        }
        Map<String, FlashingInfo> flashingOrgsMapping = null;
        AtomicReference<Thread> atomicReference = null;
        // Repeats until this thread either sees another thread loading all the requested roots and
        // waits for it, or wins the tenant's loader slot.
        while (true) {
            flashingOrgsMapping = this.flashingInfoMapping.get(tenantCode);
            boolean repeatFlashingRequest = false;
            // The request counts as already in progress only when every requested code is in the
            // flashing map. Example: thread T1 loads {A, B}; T2 asking for {A, B} sees an
            // intersection of 2 equal to its 2 codes and spins here; T3 asking for {A, C} sees 1
            // of 2, so it goes on to compete for the loader slot and retries until T1 releases it.
            while (Sets.intersection(flashingOrgsMapping
                    .values()
                    .stream()
                    .map(FlashingInfo::getRootOrgCode)
                    .collect(Collectors.toSet()), Sets.newHashSet(rootOrgCodes)).size() == rootOrgCodes.length) {
                // 表示发现多个查询请求都需要查询当前租户的所有组织信息，那么其中的其中一线程会对这个租户的service对象上锁
                // 这就意味着其他的请求可能等待。
                repeatFlashingRequest = true;
                Thread.yield();
            }
            // The loader clears the flashing map in one call when it finishes, so after this wait
            // the roots are rebuilt and this thread returns without loading them itself.
            if (repeatFlashingRequest) {
                // 其他线程正在刷新这些根机构的缓存，等待刷新完毕后直接返回
                while (!flashingOrgsMapping.isEmpty()) {
                    Thread.yield();
                }
                readLock.lock();
                return;
            }
            // 尝试成为当前租户唯一进行缓存刷新的线程
            Thread currentThread = Thread.currentThread();
            atomicReference = this.flashingAtomicReferenceMapping.get(tenantCode);
            // Only one thread per tenant can move the reference from null to itself; the rest
            // yield and re-run the whole check, since by then another loader may already cover
            // their codes.
            if (!atomicReference.compareAndSet(null, currentThread)) {
                // 表示当前已经有线程正在刷新缓存，那么应该等待当前状态所有的重刷缓存操作全部完毕，并重复进行缓存映像是否已经建立的逻辑
                Thread.yield();
                continue;
            }
            break;
        }
        // Registered before the write lock is taken, so threads asking for the same codes see this
        // load in progress and wait for it instead of loading again.
        for (String rootOrgCode : rootOrgCodes) {
            FlashingInfo flashingInfo = new FlashingInfo(rootOrgCode);
            flashingOrgsMapping.put(rootOrgCode, flashingInfo);
        }
        WriteLock writeLock = this.getWriteLockByTenantCode(tenantCode);
        writeLock.lock();
        // The tenant map is a LinkedHashMap, so roots keep the order in which they were loaded,
        // and a reloaded root replaces the flagged tree under the same code.
        Map<String, OrganizationVo> orgRootMapping = this.orgRootMappings.get(tenantCode);
        if (orgRootMapping == null) {
            orgRootMapping = Maps.<String, OrganizationVo>newLinkedHashMap();
            this.orgRootMappings.put(tenantCode, orgRootMapping);
        }
        try {
            for (OrganizationEntity rootOrg : rootOrgs) {
                OrganizationVo rootOrgVo = this.recursiveLoadOrg(rootOrg, rootOrg, 1);
                orgRootMapping.put(rootOrgVo.getCode(), rootOrgVo);
            }
        } finally {
            // Runs even if building a tree fails: the flashing map and loader slot are freed so
            // waiting threads can go on, a tenant map left empty is removed so the next read loads
            // again, and the read lock is retaken after the write lock is released.
            flashingOrgsMapping.clear();
            atomicReference.set(null);
            if (orgRootMapping.isEmpty()) {
                this.orgRootMappings.remove(tenantCode);
            }
            writeLock.unlock();
            readLock.lock();
        }
    }

    /**
     * 闪存加载信息中每个instance的信息标记信息
     */
    private static class FlashingInfo {
        /**
         * 正在刷新的根组织Code
         */
        private String rootOrgCode;

        /**
         * Holds only the root code; each instance is stored under that same code in the tenant's
         * flashing map and read back through getRootOrgCode when checking for a load in progress.
         */
        public FlashingInfo(String rootOrgCode) {
            this.rootOrgCode = rootOrgCode;
        }

        public String getRootOrgCode() {
            return rootOrgCode;
        }
    }

    /**
     * 递归加载Org与Org树之间的关系
     *
     * @param orgEntity 当前组织结构对象
     * @param rootOrg   当前所属的根组织结构对象
     * @param level     层级
     * @return 当前组织机构对应的树节点
     */
    private OrganizationVo recursiveLoadOrg(OrganizationEntity orgEntity, OrganizationEntity rootOrg, int level) {
        // Builds the Vo for one node and, by recursing on the children fetched from the
        // repository, the whole subtree below it; the tree fields are filled by hand after the
        // plain copy.
        OrganizationVo currentOrg = nebulaToolkitService.copyObjectByWhiteList(orgEntity, OrganizationVo.class, LinkedHashSet.class, ArrayList.class, new String[0]);
        // Roots have no parent, so their parentOrgId and parentOrgCode stay null.
        if (orgEntity.getParent() != null) {
            OrganizationEntity parentEntity = orgEntity.getParent();
            currentOrg.setParentOrgId(parentEntity.getId());
        }

        Set<UserEntity> users = orgEntity.getUsers();
        if (!CollectionUtils.isEmpty(users)) {
            // Users are copied into UserVo objects; positions and regions below are reduced to
            // their distinct codes.
            Set<UserVo> userVos = Sets.newLinkedHashSet(nebulaToolkitService.copyCollectionByWhiteList(users, UserEntity.class, UserVo.class, LinkedHashSet.class, ArrayList.class, new String[0]));
            currentOrg.setUsers(userVos);
        }
        Set<PositionEntity> positions = orgEntity.getPositions();
        if (!CollectionUtils.isEmpty(positions)) {
            Set<String> positionCodes = positions.stream().map(PositionEntity::getCode).distinct().collect(Collectors.toSet());
            currentOrg.setPositionCodes(positionCodes);
        }
        Set<AdministrativeRegionEntity> administrativeRegions = orgEntity.getRegions();
        if (!CollectionUtils.isEmpty(administrativeRegions)) {
            Set<String> regionCodes = administrativeRegions.stream().map(AdministrativeRegionEntity::getRegionCode).distinct().collect(Collectors.toSet());
            currentOrg.setRegionCodes(regionCodes);
        }
        // Children come from a repository query rather than from the entity, one query per node,
        // so loading a tree of n organizations runs n child queries.
        Set<OrganizationEntity> children = organizationRepository.findByParent(orgEntity.getId());
        if (!CollectionUtils.isEmpty(children)) {
            Set<OrganizationVo> childrenVos = Sets.newLinkedHashSet();
            for (OrganizationEntity item : children) {
                OrganizationVo itemVo = this.recursiveLoadOrg(item, rootOrg, level + 1);
                childrenVos.add(itemVo);
            }
            // isLeaf is false only when the repository returned at least one child.
            currentOrg.setIsLeaf(false);
            currentOrg.setChild(childrenVos);
        } else {
            currentOrg.setIsLeaf(true);
        }
        currentOrg.setParentOrgCode(orgEntity.getParent() != null ? orgEntity.getParent().getCode() : null);
        // Depth counts from 1 at the root. Example: root R, child X and grandchild Y get levels 1,
        // 2 and 3, and all three get R's code and id as their root values.
        currentOrg.setLevel(level);
        // New nodes start valid, which is what clears the flags set by clearCache once a root is
        // reloaded.
        currentOrg.setInvalid(false);
        currentOrg.setRootParentOrgCode(rootOrg.getCode());
        currentOrg.setRootParentOrgId(rootOrg.getId());
        return currentOrg;
    }

    /**
     * 依据入参<code>organizationQueryStrategy</code>查询组织机构树，并以线性方式返回
     *
     * @param organizationQueryStrategy 对组织机构进行查询的条件
     * @param organization              当前操作的组织机构结构体，采用递归操作
     * @param queryResults              查询到的最终结果存放容器
     */
    private void recursiveQueryOrgForList(OrganizationQueryStrategy organizationQueryStrategy, OrganizationVo organization, Set<OrganizationVo> queryResults) {
        // The strategy returns a copy for a matching node, or null; the identity check keeps
        // cached nodes out of the results handed to callers. Descent continues whether or not the
        // node matched, so matches at every depth land in one flat set in pre-order, and a node
        // and its descendant can both appear.
        OrganizationVo copyOrganization = organizationQueryStrategy.filterCompetence(organization);
        if (copyOrganization != null) {
            Validate.isTrue(copyOrganization != organization, "进行组织结构树查询和构建时，必须使用中拷贝本");
            queryResults.add(copyOrganization);
        }
        Set<OrganizationVo> children = organization.getChild();
        if (!CollectionUtils.isEmpty(children)) {
            for (OrganizationVo child : children) {
                this.recursiveQueryOrgForList(organizationQueryStrategy, child, queryResults);
            }
        }
    }

    /**
     * 依据入参<code>organizationQueryStrategy</code>查询组织机构树，并以树形方式返回
     *
     * @param organizationQueryStrategy 对组织机构进行查询的条件
     * @param organization              当前操作的组织机构结构体，采用递归操作
     */
    private void recursiveQueryOrgForTree(OrganizationQueryStrategy organizationQueryStrategy, OrganizationVo organization, Set<OrganizationVo> queryResults) {
        OrganizationVo copyOrganization = organizationQueryStrategy.filterCompetence(organization);
        // A node that does not match is skipped and its children are searched; a matching node is
        // returned with a copy of its branch and nothing below it is searched on its own, so a
        // match under another match appears only inside that branch.
        if (copyOrganization == null) {
            Set<OrganizationVo> children = organization.getChild();
            if (!CollectionUtils.isEmpty(children)) {
                for (OrganizationVo child : children) {
                    this.recursiveQueryOrgForTree(organizationQueryStrategy, child, queryResults);
                }
            }
        } else {
            Validate.isTrue(copyOrganization != organization, "进行组织结构树查询和构建时，必须使用中拷贝本");
            // The tree form returns the matching node with its branch, so the branch is copied too.
            if (organization.getChild() != null) {
                copyOrganization.setChild(Sets.newLinkedHashSet(nebulaToolkitService.copyCollectionByWhiteList(organization.getChild(), OrganizationVo.class, OrganizationVo.class, LinkedHashSet.class, ArrayList.class, "..child", "..users", "..positionCodes", "..regionCodes")));
            }
            queryResults.add(copyOrganization);
        }
    }

    /**
     * 依据入参<code>organizationQueryStrategy</code>查询组织机构树，并以树形方式返回
     *
     * @param organizationQueryStrategy 对组织机构进行查询的条件
     * @param organization              当前操作的组织机构结构体，采用递归操作
     * @param result                    组织上层组织机构信息
     */
    private boolean recursiveQueryOrgForReverseTree(OrganizationQueryStrategy organizationQueryStrategy, OrganizationVo organization, OrganizationVo result) {
        // Returns true when this node or any node below it matches. result is the copy being built
        // for this node, and its child set is made here, so even a matched leaf ends with an empty
        // set rather than null.
        Set<OrganizationVo> resultChildren = null;
        if ((resultChildren = result.getChild()) == null) {
            resultChildren = Sets.newLinkedHashSet();
            result.setChild(resultChildren);
        }
        // Only whether a copy came back is used; the nodes placed in the result are separate
        // copies taken from the cached nodes.
        OrganizationVo copyOrganization = organizationQueryStrategy.filterCompetence(organization);
        if (copyOrganization != null) {
            Validate.isTrue(copyOrganization != organization, "进行组织结构树查询和构建时，必须使用中拷贝本");
        }
        Set<OrganizationVo> organizationChildren = null;
        if (!CollectionUtils.isEmpty((organizationChildren = organization.getChild()))) {
            boolean foundChild = false;
            // Each child gets a fresh holder; only children whose subtree matched are copied and
            // given the holder's children, so branches with no match are dropped. Example: A over
            // B over C with only C matching gives A-B-C, while a sibling of B that matches nothing
            // is left out.
            for (OrganizationVo child : organizationChildren) {
                OrganizationVo recursiveChild = new OrganizationVo();
                if (this.recursiveQueryOrgForReverseTree(organizationQueryStrategy, child, recursiveChild)) {
                    OrganizationVo copyChild = nebulaToolkitService.copyObjectByWhiteList(child, OrganizationVo.class, LinkedHashSet.class, ArrayList.class, new String[]{"users", "positionCodes", "regionIds"});
                    copyChild.setChild(recursiveChild.getChild());
                    foundChild = true;
                    resultChildren.add(copyChild);
                }
            }
            // A matched node whose descendants match nothing still returns true, but it keeps no
            // children.
            return foundChild || copyOrganization != null;
        } else {
            return copyOrganization != null;
        }
    }

    /**
     * 更新用户的主组织机构
     *
     * @param userId 用户ID
     * @param orgId  组织机构Id
     */
    @Override
    public void updateUserMainOrg(String userId, String orgId) {
        Validate.notBlank(userId, "用户ID不能为空");
        Validate.notBlank(orgId, "组织机构ID不能为空");
        UserEntity user = userRepository.findById(userId).orElse(null);
        Validate.notNull(user, "用户不存在");
        // The organization must be linked to this user; the choice is then stored only in the
        // user's Redis hash under mainOrg, and no repository is written.
        OrganizationEntity org = organizationRepository.findByIdAndUserId(orgId, userId);
        Validate.notNull(org, "未找到用户关联的组织机构");
        RMap<String, String> userMap = redissonClient.getMap("rbac:user:" + userId);
        userMap.put("mainOrg", org.getId());
    }

    /**
     * @api {RPC} OrganizationVoService#findAll 系统机构接口-按租户返回树形集合
     * @apiGroup ORGANIZATION_AUTO
     * @apiDescription 系统机构接口-按租户返回树形集合
     * @apiSuccess {Object} responses 接口返回说明
     * @apiSuccess {Object} responses.[] 系统机构对象[OrganizationVo]集合
     */
    @Override
    public Set<OrganizationVo> findAll(String tenantCode) {
        // Returns null for a blank tenant or a tenant with no roots, and never an empty set.
        if (StringUtils.isBlank(tenantCode)) {
            return null;
        }
        ReadLock readLock = this.getReadLockByTenantCode(tenantCode);
        readLock.lock();
        try {
            Map<String, OrganizationVo> orgRootMapping = this.orgRootMappings.get(tenantCode);
            if (orgRootMapping == null) {
                // Unlike the condition queries, roots flagged invalid are not reloaded here.
                this.findDetailsFromRepository(tenantCode);
            } else if (orgRootMapping.isEmpty()) {
                return null;
            }
            orgRootMapping = this.orgRootMappings.get(tenantCode);
            if (orgRootMapping == null) {
                return null;
            }
            // The set is new, but it holds the cached root objects themselves rather than copies.
            return Sets.newLinkedHashSet(orgRootMapping.values());
        } finally {
            readLock.unlock();
        }
    }

    /**
     * @api {RPC} OrganizationVoService#findMainOrgByUserId 系统机构接口-根据用户ID获取默认组织机构
     * @apiGroup ORGANIZATION_AUTO
     * @apiDescription 系统机构接口-根据用户ID获取默认组织机构
     * @apiParam {String} userId 用户ID
     * @apiSuccess {Object} responses 接口返回说明
     * @apiSuccess {String} responses.organizationId 组织机构ID
     */
    @Override
    public String findMainOrgByUserId(String userId) {
        Validate.notBlank(userId, "用户ID不能为空");
        RMap<String, String> userMap = redissonClient.getMap("rbac:user:" + userId);
        String redisValue = userMap.get("mainOrg");
        // A stored id is used only if that organization still exists; otherwise, or when none is
        // stored, the first organization the repository returns for the user becomes the main one
        // and is written back.
        if (StringUtils.isNotBlank(redisValue)) {
            Optional<OrganizationEntity> op = organizationRepository.findById(redisValue);
            if (op.isPresent()) {
                return redisValue;
            }
        }
        String mainOrgId = null;
        Set<OrganizationEntity> orgs = organizationRepository.findByUserId(userId);
        if (!CollectionUtils.isEmpty(orgs)) {
            // Which organization comes first depends on the iteration order of the set the
            // repository returns. A user with no organizations gets null and nothing is stored.
            mainOrgId = orgs.iterator().next().getId();
            userMap.put("mainOrg", mainOrgId);
        }
        return mainOrgId;
    }

    @Override
    public Set<OrganizationVo> findByTenantCodeAndOrgName(String tenantCode, String orgName) {
        if (StringUtils.isAnyBlank(tenantCode, orgName)) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(tenantCode);
        // Only orgName is set; how it is matched is up to OrganizationQueryStrategySimpleImpl.
        conditions.setOrgName(orgName);
        return this.findByTenantCodeAndConditions(conditions);
    }

    public Set<OrganizationVo> findByTenantCodeAndOrgNameLike(String tenantCode, String orgName) {
        if (StringUtils.isAnyBlank(tenantCode, orgName)) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(tenantCode);
        // Same as findByTenantCodeAndOrgName, except the name goes into orgLikeName.
        conditions.setOrgLikeName(orgName);
        return this.findByTenantCodeAndConditions(conditions);
    }

    @Override
    public OrganizationVo findByTenantCodeAndOrgCode(String tenantCode, String orgCode) {
        if (StringUtils.isAnyBlank(tenantCode, orgCode)) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(tenantCode);
        conditions.setOrgCode(orgCode);
        Set<OrganizationVo> resutls = this.findByTenantCodeAndConditions(conditions);
        if (CollectionUtils.isEmpty(resutls)) {
            return null;
        }
        // When several nodes match, the first in pre-order across the roots is returned.
        return resutls.iterator().next();
    }

    /**
     * @api {RPC} OrganizationVoService#findByTenantCodeAndOrgCodes 系统机构接口-通过租户代码和机构代码查询对象
     * @apiGroup ORGANIZATION_AUTO
     * @apiDescription 系统机构接口-通过租户代码和机构代码查询对象
     * @apiParam {String} tenantCode 租户代码
     * @apiParam {String[]} orgCodes 机构代码
     * @apiSuccess {Object} responses 接口返回说明
     * @apiSuccess {Object[]} responses.[] 返回的组织机构对象集合
     */
    @Override
    public Set<OrganizationVo> findByTenantCodeAndOrgCodes(String tenantCode, String[] orgCodes) {
        // A null or empty array returns null without touching the cache.
        if (StringUtils.isBlank(tenantCode) || orgCodes == null || orgCodes.length == 0) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(tenantCode);
        conditions.setOrgCodes(Lists.newArrayList(orgCodes));
        return this.findByTenantCodeAndConditions(conditions);
    }

    /**
     * @api {RPC} OrganizationVoService#findByTenantCodeAndLevel 系统机构接口-通过租户代码和机构层级查询对象
     * @apiGroup ORGANIZATION_AUTO
     * @apiDescription 系统机构接口-通过租户代码和机构层级查询对象
     * @apiParam {String} tenantCode 租户代码
     * @apiParam {Integer} level 机构层级
     * @apiSuccess {Object} responses 接口返回说明
     * @apiSuccess {Object[]} responses.[] 返回的组织机构对象集合
     */
    @Override
    public Set<OrganizationVo> findByTenantCodeAndLevel(String tenantCode, Integer level) {
        if (StringUtils.isBlank(tenantCode) || level == null) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(tenantCode);
        conditions.setLevel(level);
        return this.findByTenantCodeAndConditions(conditions);
    }

    @Override
    public Set<OrganizationVo> findByTenantCodeAndLevelAndType(String tenantCode, Integer level, Integer type, String account) {
        // Only the tenant is required; level, type and account may each be null and are passed to
        // the strategy as they are.
        if (StringUtils.isBlank(tenantCode)) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(tenantCode);
        conditions.setLevel(level);
        conditions.setType(type);
        conditions.setAccount(account);
        return this.findByTenantCodeAndConditions(conditions);
    }

    @Override
    public Set<OrganizationVo> findByTenantCodeAndUserId(String tenantCode, String userId) {
        if (StringUtils.isAnyBlank(tenantCode, userId)) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(tenantCode);
        conditions.setUserId(userId);
        return this.findByTenantCodeAndConditions(conditions);
    }

    @Override
    public Set<OrganizationVo> findByTenantCodeAndAccount(String tenantCode, String account) {
        if (StringUtils.isAnyBlank(tenantCode, account)) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(tenantCode);
        conditions.setAccount(account);
        return this.findByTenantCodeAndConditions(conditions);
    }

    /**
     * Shared path of the flat queries. Returns null for a tenant with no organizations, and an
     * empty set, not null, when the tenant has organizations but none match.
     */
    private Set<OrganizationVo> findByTenantCodeAndConditions(OrganizationConditionDto conditions) {
        if (conditions == null || StringUtils.isBlank(conditions.getTenantCode())) {
            return null;
        }
        String tenantCode = conditions.getTenantCode();
        ReadLock readLock = this.getReadLockByTenantCode(tenantCode);
        readLock.lock();
        try {
            Map<String, OrganizationVo> orgRootMapping = this.orgRootMappings.get(tenantCode);
            if (orgRootMapping == null) {
                this.findDetailsFromRepository(tenantCode);
            } else if (orgRootMapping.isEmpty()) {
                return null;
            }
            orgRootMapping = this.orgRootMappings.get(tenantCode);
            if (orgRootMapping == null) {
                return null;
            }
            Collection<OrganizationVo> rootOrganizationVos = orgRootMapping.values();
            if (CollectionUtils.isEmpty(rootOrganizationVos)) {
                return null;
            }
            // Only root flags are checked, which is enough because clearCache flags the whole path
            // up to the root. rootOrganizationVos is a view of the tenant map, so after the reload
            // the walk below sees the rebuilt roots.
            String[] invalidRootOrgCodes = rootOrganizationVos.stream().filter(item -> item.getInvalid()).map(OrganizationVo::getCode).toArray(String[]::new);
            if (invalidRootOrgCodes != null && invalidRootOrgCodes.length > 0) {
                this.findDetailsFromRepository(tenantCode, invalidRootOrgCodes);
            }
            Set<OrganizationVo> queryResults = Sets.newLinkedHashSet();
            // A new strategy per call carries the conditions, and the roots are walked in the
            // map's insertion order.
            OrganizationQueryStrategy organizationQueryStrategy = new OrganizationQueryStrategySimpleImpl(conditions);
            for (OrganizationVo rootOrganization : rootOrganizationVos) {
                this.recursiveQueryOrgForList(organizationQueryStrategy, rootOrganization, queryResults);
            }
            return queryResults;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public List<OrganizationVo> findByNullParent(String tenantCode) {
        // A null status means no status filter.
        return this.findByNullParentAndStatus(tenantCode, null);
    }

    @Override
    public List<OrganizationVo> findByNullParentAndStatus(String tenantCode, Integer status) {
        if (StringUtils.isBlank(tenantCode)) {
            return null;
        }
        ReadLock readLock = this.getReadLockByTenantCode(tenantCode);
        readLock.lock();
        try {
            Map<String, OrganizationVo> orgRootMapping = this.orgRootMappings.get(tenantCode);
            if (orgRootMapping == null) {
                this.findDetailsFromRepository(tenantCode);
            } else if (orgRootMapping.isEmpty()) {
                return null;
            }
            orgRootMapping = this.orgRootMappings.get(tenantCode);
            if (orgRootMapping == null) {
                return null;
            }
            Collection<OrganizationVo> rootOrganizationVos = orgRootMapping.values();
            if (CollectionUtils.isEmpty(rootOrganizationVos)) {
                return null;
            }
            String[] invalidRootOrgCodes = rootOrganizationVos.stream().filter(item -> item.getInvalid()).map(OrganizationVo::getCode).toArray(String[]::new);
            if (invalidRootOrgCodes != null && invalidRootOrgCodes.length > 0) {
                this.findDetailsFromRepository(tenantCode, invalidRootOrgCodes);
            }
            Collection<OrganizationVo> queryResults = null;
            // The roots, or only those whose tstatus equals status, are copied before being
            // returned, whereas findAll returns the cached roots.
            if (status != null) {
                queryResults = nebulaToolkitService.copyCollectionByWhiteList(rootOrganizationVos.stream().filter(item -> item.getTstatus().intValue() == status.intValue()).collect(Collectors.toList()), OrganizationVo.class, OrganizationVo.class, LinkedHashSet.class, ArrayList.class, new String[0]);
            } else {
                queryResults = nebulaToolkitService.copyCollectionByWhiteList(rootOrganizationVos, OrganizationVo.class, OrganizationVo.class, LinkedHashSet.class, ArrayList.class, new String[0]);
            }
            return Lists.<OrganizationVo>newArrayList(queryResults);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public Set<OrganizationVo> findByParent(String parentId) {
        if (StringUtils.isBlank(parentId)) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        // The tenant comes from TenantUtils for the current call rather than from an argument, as
        // in the other parent and id lookups below.
        conditions.setTenantCode(TenantUtils.getTenantCode());
        conditions.setParentId(parentId);
        return this.findByTenantCodeAndConditions(conditions);
    }

    /**
     * @api {RPC} OrganizationVoService#findByParents 系统机构接口-通过父机构系列获取所有子机构
     * @apiGroup ORGANIZATION_AUTO
     * @apiDescription 系统机构接口-通过父机构系列获取所有子机构
     * @apiParam {String[]} parentIds 父机构系列
     * @apiSuccess {Object} responses 接口返回说明
     * @apiSuccess {Object[]} responses.[] 子机构列表
     */
    public Set<OrganizationVo> findByParents(String[] parentIds) {
        if (parentIds == null || parentIds.length <= 0) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(TenantUtils.getTenantCode());
        conditions.setParentIds(Lists.newArrayList(parentIds));
        return this.findByTenantCodeAndConditions(conditions);
    }

    @Override
    public Set<OrganizationVo> findByParentAndStatus(String parentId, Integer status) {
        // Both the parent and the status are required here, unlike findByParent.
        if (StringUtils.isBlank(parentId) || status == null) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(TenantUtils.getTenantCode());
        conditions.setParentId(parentId);
        conditions.setStatus(status);
        return this.findByTenantCodeAndConditions(conditions);
    }

    /**
     * @api {RPC} OrganizationVoService#findByParentAndOrgCodes 系统机构接口-通过父机构系列或机构代码系列获取机构
     * @apiGroup ORGANIZATION_AUTO
     * @apiDescription 系统机构接口-通过父机构系列或机构代码系列获取机构
     * @apiParam {String[]} parentIds 父机构ID系列
     * @apiParam {String[]} orgCodes 机构代码系列
     * @apiSuccess {Object} responses 接口返回说明
     * @apiSuccess {Object[]} responses.[] 机构列表集合
     */
    public Set<OrganizationVo> findByParentAndOrgCodes(String[] parentIds, String[] orgCodes) {
        if ((parentIds == null || parentIds.length <= 0) && (orgCodes == null || orgCodes.length <= 0)) {
            return null;
        }
        // When parent ids are given, the organization codes are ignored.
        if (parentIds != null && parentIds.length > 0) {
            return this.findByParents(parentIds);
        }
        return this.findByTenantCodeAndOrgCodes(TenantUtils.getTenantCode(), orgCodes);
    }

    @Override
    public OrganizationVo findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(TenantUtils.getTenantCode());
        conditions.setId(id);
        // The first match in pre-order is returned, or null when none matches.
        Set<OrganizationVo> results = this.findByTenantCodeAndConditions(conditions);
        if (CollectionUtils.isEmpty(results)) {
            return null;
        }
        return results.iterator().next();
    }

    @Override
    public Set<OrganizationVo> findByIds(List<String> ids) {
        // An empty list returns null, which is also what findParentsByLevel returns when none of
        // its matches has a parent.
        if (CollectionUtils.isEmpty(ids)) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(TenantUtils.getTenantCode());
        conditions.setIds(ids);
        return this.findByTenantCodeAndConditions(conditions);
    }

    /**
     * @api {RPC} OrganizationVoService#findParentsByLevel 系统机构接口-通过层级查找所有父级机构
     * @apiGroup ORGANIZATION_AUTO
     * @apiDescription 系统机构接口-通过层级查找所有父级机构
     * @apiParam {Integer} level 层级
     * @apiSuccess {Object} responses 接口返回说明
     * @apiSuccess {Object[]} responses.[] 返回所有父级机构
     */
    public Set<OrganizationVo> findParentsByLevel(Integer level) {
        if (level == null) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(TenantUtils.getTenantCode());
        conditions.setLevel(level);
        Set<OrganizationVo> results = this.findByTenantCodeAndConditions(conditions);
        if (CollectionUtils.isEmpty(results)) {
            return null;
        }
        // Roots have no parentOrgId, so they add nothing. Example: level 3 finds the third-level
        // nodes, and their parent ids return the second-level nodes with children at level 3;
        // level 1 finds only roots, so the id list is empty and the result is null.
        return this.findByIds(results.stream().filter(item -> StringUtils.isNotBlank(item.getParentOrgId())).map(OrganizationVo::getParentOrgId).collect(Collectors.toList()));
    }

    /**
     * @api {RPC} OrganizationVoService#findByIdForTree 系统机构接口-通过ID获取树结构
     * @apiGroup ORGANIZATION_AUTO
     * @apiDescription 系统机构接口-通过ID获取树结构
     * @apiParam {String} id 机构ID
     * @apiSuccess {Object} responses 接口返回说明
     * @apiSuccess {Object[]} responses.[] 返回的树结构集合
     */
    @Override
    public Set<OrganizationVo> findByIdForTree(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(TenantUtils.getTenantCode());
        conditions.setId(id);
        // Each matching node comes back with its branch, through findByConditionsForTree.
        return this.findByConditionsForTree(conditions);
    }

    public Set<OrganizationVo> findByUserIdForTree(String userId) {
        if (StringUtils.isBlank(userId)) {
            return null;
        }
        OrganizationConditionDto conditions = new OrganizationConditionDto();
        conditions.setTenantCode(TenantUtils.getTenantCode());
        conditions.setUserId(userId);
        // Same as findByIdForTree, but the strategy matches on the user.
        return this.findByConditionsForTree(conditions);
    }

    /**
     * @api {RPC} OrganizationVoService#findByConditionsForTree 系统机构接口-通过入参查询树结构
     * @apiGroup ORGANIZATION_AUTO
     * @apiDescription 系统机构接口-通过入参查询树结构
     * @apiParam {OrganizationConditionDto} conditions 查询参数，包含租户代码，机构ID，机构名字，机构代码，用户ID
     * @apiSuccess {Object} responses 接口返回说明
     * @apiSuccess {Object[]} responses.[] 返回的组织机构树集合
     */
    @Override
    public Set<OrganizationVo> findByConditionsForTree(OrganizationConditionDto conditions) {
        // Same cache steps as findByTenantCodeAndConditions; only the walk differs.
        if (conditions == null || StringUtils.isBlank(conditions.getTenantCode())) {
            return null;
        }
        String tenantCode = conditions.getTenantCode();
        ReadLock readLock = this.getReadLockByTenantCode(tenantCode);
        readLock.lock();
        try {
            Map<String, OrganizationVo> orgRootMapping = this.orgRootMappings.get(tenantCode);
            if (orgRootMapping == null) {
                this.findDetailsFromRepository(tenantCode);
            } else if (orgRootMapping.isEmpty()) {
                return null;
            }
            orgRootMapping = this.orgRootMappings.get(tenantCode);
            if (orgRootMapping == null) {
                return null;
            }
            Collection<OrganizationVo> rootOrganizationVos = orgRootMapping.values();
            if (CollectionUtils.isEmpty(rootOrganizationVos)) {
                return null;
            }
            String[] invalidRootOrgCodes = rootOrganizationVos.stream().filter(item -> item.getInvalid()).map(OrganizationVo::getCode).toArray(String[]::new);
            if (invalidRootOrgCodes != null && invalidRootOrgCodes.length > 0) {
                this.findDetailsFromRepository(tenantCode, invalidRootOrgCodes);
            }
            // Matches come in pre-order across the roots; an empty set, not null, means nothing
            // matched.
            Set<OrganizationVo> queryResults = Sets.newLinkedHashSet();
            OrganizationQueryStrategy organizationQueryStrategy = new OrganizationQueryStrategySimpleImpl(conditions);
            for (OrganizationVo rootOrganization : rootOrganizationVos) {
                this.recursiveQueryOrgForTree(organizationQueryStrategy, rootOrganization, queryResults);
            }
            return queryResults;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public Set<OrganizationVo> findByConditionsForReverseTree(OrganizationConditionDto conditions) {
        if (conditions == null || StringUtils.isBlank(conditions.getTenantCode())) {
            return null;
        }
        String tenantCode = conditions.getTenantCode();
        ReadLock readLock = this.getReadLockByTenantCode(tenantCode);
        readLock.lock();
        try {
            Map<String, OrganizationVo> orgRootMapping = this.orgRootMappings.get(tenantCode);
            if (orgRootMapping == null) {
                this.findDetailsFromRepository(tenantCode);
            } else if (orgRootMapping.isEmpty()) {
                return null;
            }
            orgRootMapping = this.orgRootMappings.get(tenantCode);
            if (orgRootMapping == null) {
                return null;
            }
            Collection<OrganizationVo> rootOrganizationVos = orgRootMapping.values();
            Set<OrganizationVo> queryResults = Sets.newLinkedHashSet();
            if (!CollectionUtils.isEmpty(rootOrganizationVos)) {
                String[] invalidRootOrgCodes = rootOrganizationVos.stream().filter(item -> item.getInvalid()).map(OrganizationVo::getCode).toArray(String[]::new);
                if (invalidRootOrgCodes != null && invalidRootOrgCodes.length > 0) {
                    this.findDetailsFromRepository(tenantCode, invalidRootOrgCodes);
                }
                OrganizationQueryStrategy organizationQueryStrategy = new OrganizationQueryStrategySimpleImpl(conditions);
                for (OrganizationVo rootOrganization : rootOrganizationVos) {
                    // Each root is copied first and filled in by the walk; the copy is kept only
                    // when something in that root's tree matched.
                    OrganizationVo copyRoot = nebulaToolkitService.copyObjectByWhiteList(rootOrganization, OrganizationVo.class, LinkedHashSet.class, ArrayList.class, new String[]{"users", "positionCodes", "regionIds"});
                    if (this.recursiveQueryOrgForReverseTree(organizationQueryStrategy, rootOrganization, copyRoot)) {
                        queryResults.add(copyRoot);
                    }
                }
            }
            // Unlike the flat and branch queries, no match here gives null rather than an empty
            // set.
            if (CollectionUtils.isEmpty(queryResults)) {
                return null;
            }
            return queryResults;
        } finally {
            readLock.unlock();
        }
    }
}
