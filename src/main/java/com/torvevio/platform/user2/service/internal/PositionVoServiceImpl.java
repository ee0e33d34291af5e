/*
 * Keeps an in-memory cache of position trees for each tenant, built from the repository, and
 * answers position queries from it. Each tenant has a map from root code to root PositionVo tree,
 * guarded by its own read-write lock. Queries take the read lock, load the tenant on first use and
 * reload any root whose invalid flag is set, then run a PositionQueryStrategySimpleImpl over the
 * trees and return copies, either flattened or tree-shaped. Invalidation either drops a tenant's
 * map or flags nodes invalid under the write lock. Each user's main position is kept in a Redis
 * map through Redisson, and refresh notices are published on Redis topics.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.torvevio.platform.user2.entity.PositionEntity;
import com.torvevio.platform.user2.entity.PositionLevelEntity;
import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.repository.PositionRepository;
import com.torvevio.platform.user2.repository.UserRepository;
import com.torvevio.platform.user2.sdk.dto.PositionConditionDto;
import com.torvevio.platform.user2.sdk.service.position.PositionVoService;
import com.torvevio.platform.user2.sdk.vo.PositionVo;
import com.torvevio.platform.user2.sdk.vo.UserVo;
import com.torvevio.platform.user2.service.strategy.PositionQueryStrategy;
import com.torvevio.platform.user2.service.strategy.PositionQueryStrategySimpleImpl;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * 岗位 对应的多租户 业务层实现类
 *
 */
public class PositionVoServiceImpl implements PositionVoService {
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private PositionRepository positionRepository;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;
    @Autowired
    private RedissonClient redissonClient;
    /**
     * Tenant code to (root position code to fully built root PositionVo tree); a null entry means
     * not loaded yet, and an empty entry is removed after a failed load so the next query retries.
     */
    private Map<String, Map<String, PositionVo>> positionRootMappings = Maps.newConcurrentMap();
    /**
     * One read-write lock per tenant, created lazily; read for queries, write for loading and
     * invalidation.
     */
    private Map<String, ReentrantReadWriteLock> positionLockMapping = Maps.newConcurrentMap();
    /**
     * Per tenant, the root codes the loading thread is currently rebuilding; other threads compare
     * their request against it to skip duplicate reloads.
     */
    private Map<String, Set<String>> flashingInfoMapping = Maps.newConcurrentMap();
    /**
     * Per tenant, the single thread allowed to rebuild roots at a time; null when no rebuild is
     * running.
     */
    private Map<String, AtomicReference<Thread>> flashingAtomicReferenceMapping = Maps.newConcurrentMap();
    private static final Logger LOGGER = LoggerFactory.getLogger(PositionVoServiceImpl.class);

    /**
     * Drops the whole tenant map under the write lock, so the next query finds null and reloads
     * every root from the repository.
     */
    @Override
    public void clearCache(String tenantCode) {
        WriteLock writeLock = this.getWriteLockByTenantCode(tenantCode);
        writeLock.lock();
        try {
            this.positionRootMappings.remove(tenantCode);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Unlike the tenant-wide overload, nothing is removed: nodes are only flagged invalid, and
     * queries that check root flags rebuild the affected root later.
     */
    @Override
    public void clearCache(String tenantCode, String positionCode) {
        WriteLock writeLock = this.getWriteLockByTenantCode(tenantCode);
        writeLock.lock();
        try {
            this.recursiveInvalidPosition(tenantCode, positionCode);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 递归遍历岗位树
     * <p>
     * 1. 如果根岗位为空则结束方法
     * <p>
     * 2. 如果找到岗位code后，需要将该岗位的父岗位，以及该岗位的所有后继节点，改成无效
     *
     * @param tenantCode 需要失效缓存的租户code
     * @param positionCode 需要失效的岗位code
     */
    private void recursiveInvalidPosition(String tenantCode, String positionCode) {
        Map<String, PositionVo> positionRootMapping = this.positionRootMappings.get(tenantCode);
        if (positionRootMapping == null || positionRootMapping.isEmpty()) {
            return;
        }

        // The search starts from every cached root with an empty ancestor stack.
        Set<PositionVo> rootPositions = Sets.newHashSet(positionRootMapping.values());
        Deque<PositionVo> stack = new ArrayDeque<>();
        this.recursiveQueryPositionForInvalid(positionCode, rootPositions, stack);
    }

    /**
     * 递归遍历岗位树，找到岗位code后，将该岗位的父岗位，以及该岗位的所有后继节点，改成无效
     *
     * @param positionCode 需要找到的岗位code
     * @param positions 可以查询的岗位结构（实际上是上一层的后继节点的集合）
     * @param stack 栈，用来保存一级一级遍历的父岗位集合
     */
    private void recursiveQueryPositionForInvalid(String positionCode, Set<PositionVo> positions, Deque<PositionVo> stack) {
        // Depth-first walk; the stack holds the ancestors on the current path, pushed before
        // descending into a node's children and popped after.
        for (PositionVo position : positions) {
            if (StringUtils.equals(positionCode, position.getCode())) {
                // Ancestors are flagged too because queries only check the invalid flag of roots,
                // so the root must be flagged for the tree to be rebuilt.
                if (!CollectionUtils.isEmpty(stack)) {
                    for (PositionVo parentPositionItem : stack) {
                        parentPositionItem.setInvalid(true);
                    }
                }
                position.setInvalid(true);
                this.invalidChildPositions(position);
                // This return ends only the current level; the callers above pop and keep scanning
                // their siblings, so the same code in another subtree is also flagged.
                return;
            }

            stack.push(position);
            Set<PositionVo> children = position.getChildren();
            if (!CollectionUtils.isEmpty(children)) {
                recursiveQueryPositionForInvalid(positionCode, children, stack);
            }
            stack.pop();
        }
    }

    /**
     * 递归将岗位的所有子岗位改成无效
     *
     * @param position 需要将后继节点失效的岗位
     */
    private void invalidChildPositions(PositionVo position) {
        // Flags every descendant, depth first; a node with no children ends the recursion.
        Set<PositionVo> children = position.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (PositionVo child : children) {
                child.setInvalid(true);
                invalidChildPositions(child);
            }
        }
    }

    /**
     * 根据租户code获取写锁，防止在缓存未生成的阶段，多次初始化缓存
     *
     * @param tenantCode 租户code
     * @return 如果有岗位锁，那么直接返回该岗位锁，如果没有，那么创建岗位锁，并放在缓存中
     */
    private WriteLock getWriteLockByTenantCode(String tenantCode) {
        //如果为空，那么尝试对岗位锁进行初始化
        while (this.positionLockMapping.get(tenantCode) == null) {
            // Double-checked creation: the synchronized block keeps two threads from each
            // installing a different lock, which would let them lock separate objects for the same
            // tenant.
            synchronized (this.positionLockMapping) {
                if (positionLockMapping.get(tenantCode) == null) {
                    this.positionLockMapping.put(tenantCode, new ReentrantReadWriteLock());
                }
            }
        }
        ReentrantReadWriteLock lock = this.positionLockMapping.get(tenantCode);
        return lock.writeLock();
    }

    /**
     * 根据租户code获取读锁，防止在缓存未生成的阶段，多次初始化缓存
     *
     * @param tenantCode 租户code
     * @return 如果有岗位锁，那么直接返回该岗位锁，如果没有，那么创建岗位锁，并放在缓存中
     */
    private ReadLock getReadLockByTenantCode(String tenantCode) {
        //如果为空，那么尝试对岗位锁进行初始化
        while (this.positionLockMapping.get(tenantCode) == null) {
            // Same lazy creation as the write-lock lookup, so both share one
            // ReentrantReadWriteLock per tenant.
            synchronized (this.positionLockMapping) {
                if (positionLockMapping.get(tenantCode) == null) {
                    this.positionLockMapping.put(tenantCode, new ReentrantReadWriteLock());
                }
            }
        }
        ReentrantReadWriteLock lock = this.positionLockMapping.get(tenantCode);
        return lock.readLock();
    }

    @Override
    public void notifyCacheRefresh(String tenantCode) {
        // A blank tenant code publishes nothing.
        if (StringUtils.isBlank(tenantCode)) {
            return;
        }
        RTopic topic = redissonClient.getTopic("_TENANT_POSITION_ROOT_NOTIFY");
        topic.publish(tenantCode);
    }

    public void notifyCacheRefresh(String tenantCode, String positionCode) {
        if (StringUtils.isAnyBlank(tenantCode, positionCode)) {
            return;
        }
        RTopic topic = redissonClient.getTopic("_TENANT_POSITIONCODE_ROOT_NOTIFY");
        // The join has no separator, so tenant "t1" and position "p1" are sent as "t1|p1".
        topic.publish(StringUtils.join(new String[]{tenantCode, "|", positionCode}));
    }

    /**
     * 当没有数据缓存到内存时，获取全部的岗位权限树
     * <p>
     * 查找该租户对应的顶级岗位信息，如果没有，那么直接返回
     * <p>
     * 如果有，那么根据这些顶级岗位的code尝试对该租户进行缓存刷新
     *
     * @param tenantCode 租户code
     */
    private void findDetailsFromRepository(String tenantCode) {
        // Only entities with no parent are taken as roots; with none, no tenant map is created, so
        // the caller returns null and the next query hits the repository again.
        Set<PositionEntity> rootPositions = this.positionRepository.findByTenantCodeAndParentNull(tenantCode);
        if (CollectionUtils.isEmpty(rootPositions)) {
            return;
        }
        String[] rootPositionCodes = rootPositions.stream()
            .map(PositionEntity::getCode).toArray(String[]::new);
        this.findDetailsFromRepository(tenantCode, rootPositionCodes);
    }

    /**
     * 根据多个根岗位code，尝试重新构建对应的岗位权限树
     * <p>
     * 所有不符合条件的，直接跳出即可
     *
     * @param tenantCode 租户code
     * @param rootPositionCodes 需要获取根岗位的数组
     */
    private void findDetailsFromRepository(String tenantCode, String[] rootPositionCodes) {
        // Callers hold this tenant's read lock. It is released because a ReentrantReadWriteLock
        // read lock cannot be upgraded, and a thread holding it would wait forever on the write
        // lock below. Every exit path takes the read lock again so the caller's finally unlock
        // stays balanced.
        ReadLock readLock = this.getReadLockByTenantCode(tenantCode);
        // 1）首先解锁
        readLock.unlock();
        // 2）同步处理防止缓存的岗位集合未被创建
        if (this.flashingInfoMapping.get(tenantCode) == null) {
            synchronized (this.flashingInfoMapping) {
                while (this.flashingInfoMapping.get(tenantCode) == null) {
                    this.flashingInfoMapping.put(tenantCode, Sets.newConcurrentHashSet());
                }
            }
        }
        // 3）同步处理防止缓存的线程对象引用未被创建
        if (this.flashingAtomicReferenceMapping.get(tenantCode) == null) {
            synchronized (this.flashingAtomicReferenceMapping) {
                while (this.flashingAtomicReferenceMapping.get(tenantCode) == null) {
                    this.flashingAtomicReferenceMapping.put(tenantCode, new AtomicReference<>(null));
                }
            }
        }
        // 4）直接找出对应的所有根岗位
        Set<PositionEntity> rootPositions = null;
        try {
            // A repository failure is logged and swallowed; the caller then serves whatever is
            // already cached.
            rootPositions = this.positionRepository.findByTenantCodeAndCodes(tenantCode, Sets.newHashSet(rootPositionCodes));
        } catch (RuntimeException e) {
            LOGGER.error(StringUtils.join(new String[]{"顶级应用对应的数据库初始化结构可能存在错误（还可能是错误的数据关联信息）：", e.getMessage()}), e);
            //重新加读锁
            readLock.lock();
            return;
        }
        // 5）如果没有找到任何顶级岗位，直接放弃缓存
        if (CollectionUtils.isEmpty(rootPositions)) {
            readLock.lock();
            return;
        }
        // 6）对顶级岗位进行校验，如果发现顶级岗位还有父节点，则直接报错
        boolean validRootPositions = rootPositions.stream().filter(item -> item.getParent() != null).count() == 0;
        if (!validRootPositions) {
            readLock.lock();
        }
        Validate.isTrue(validRootPositions, "缓存加载时，发现错误的根岗位信息，请检查!!");

        // ！）开始正式处理缓存信息，首先获取当前租户正在刷新的岗位
        Set<String> flashingPositionsSet = null;
        AtomicReference<Thread> atomicReference = null;
        // a）这里会有大量线程进入该方法，所以需要必要的循环，用来控制线程延迟启动
        while (true) {
            flashingPositionsSet = this.flashingInfoMapping.get(tenantCode);
            // b）这里主要的目的是用来保证一致性，如果有相同请求，则本线程等待其完成后直接退出
            boolean repeatFlashingRequest = false;
            // When every requested code is already being rebuilt by another thread, this thread
            // waits for that rebuild rather than repeating it. With codes {A,B} in the flashing
            // set and a request for {A}, the intersection size 1 equals the length 1, so the
            // thread waits; a request for {A,C} gives 1 against 2 and goes on to compete for the
            // rebuild.
            while (Sets.intersection(flashingPositionsSet, Sets.newHashSet(rootPositionCodes)).size() == rootPositionCodes.length) {
                repeatFlashingRequest = true;
                Thread.yield();
            }
            // After the matching codes leave the set, this thread also waits for the set to empty,
            // then returns without loading and reads the rebuilt tree.
            if (repeatFlashingRequest) {
                while (!flashingPositionsSet.isEmpty()) {
                    Thread.yield();
                }
                // 重新加读锁
                readLock.lock();
                return;
            }
            // c）使用原子引用，保证同一时间只有一个线程进行缓存刷新
            Thread currentThread = Thread.currentThread();
            atomicReference = this.flashingAtomicReferenceMapping.get(tenantCode);
            // d）防止其他线程在获取到读锁，同时启动缓存刷新
            if (atomicReference.compareAndSet(null, currentThread)) {
                for (String rootPositionCode : rootPositionCodes) {
                    flashingPositionsSet.add(rootPositionCode);
                }
                // The codes are published to the flashing set before blocking on the write lock,
                // so threads arriving meanwhile see a rebuild in progress and wait instead of
                // queuing for their own.
                WriteLock writeLock = this.getWriteLockByTenantCode(tenantCode);
                // e）直接加写锁，防止在读锁和写锁切换的过程中，该租户的岗位缓存内容被修改
                writeLock.lock();
                // The tenant map is created here under the write lock when the first load runs.
                Map<String, PositionVo> positionRootMapping = positionRootMappings.get(tenantCode);
                if (positionRootMapping == null) {
                    positionRootMapping = Maps.newLinkedHashMap();
                    positionRootMappings.put(tenantCode, positionRootMapping);
                }
                try {
                    // f）循环加载岗位树，覆盖此前缓存的同code根岗位
                    for (PositionEntity rootPosition : rootPositions) {
                        PositionVo rootPositionVoVo = recursiveLoadPosition(rootPosition, rootPosition, 1);
                        positionRootMapping.put(rootPositionVoVo.getCode(), rootPositionVoVo);
                    }
                } finally {
                    //g) 清理数据，包括解开写锁，刷新缓存引用对象，以及重新加读锁
                    flashingPositionsSet.clear();
                    atomicReference.set(null);
                    // An empty map here means no root was stored, for example when the first root
                    // failed to load; removing it makes the next query try a full load rather than
                    // return null.
                    if (positionRootMapping.isEmpty()) {
                        positionRootMappings.remove(tenantCode);
                    }
                    writeLock.unlock();
                    readLock.lock();
                }
                return;
            } else {
                Thread.yield();
            }
        }
    }

    /**
     * 递归执行岗位树权限加载
     * <p>
     * 1、直接将当前岗位对象实体赋值给岗位VO
     * <p>
     * 2、如果当前节点存在父节点，则设置父节点ID
     * <p>
     * 3、如果当前岗位存在用户信息，则为当前岗位设置用户集合
     * <p>
     * 4、如果当前岗位存在组织信息，则为当前岗位设置组织信息
     * <p>
     * 5、如果当前岗位存在岗位级别，则为当前岗位设置岗位级别信息
     * <p>
     * 6、如果当前岗位存在子岗位信息，则递归查找后设置
     * <p>
     * 7、如果没有子岗位，则为当前岗位设置叶子结点标记
     *
     * @param positionEntity 当前操作的岗位
     * @param rootPosition 循环遍历指定的根岗位，如果当前方法是第一次被调用，那么需要传入自己的值
     * @param currentLevel 当前正在处理的树深度
     * @return 循环后，返回的岗位基本信息VO
     */
    private PositionVo recursiveLoadPosition(PositionEntity positionEntity, PositionEntity rootPosition, int currentLevel) {
        // The VO starts as the toolkit's white-list copy of the entity; the tree fields are filled
        // in below.
        PositionVo currentPosition = nebulaToolkitService.copyObjectByWhiteList(positionEntity, PositionVo.class, LinkedHashSet.class, ArrayList.class);
        // 1）如果当前节点存在父节点，则设置父节点ID
        if (positionEntity.getParent() != null) {
            PositionEntity parentEntity = positionEntity.getParent();
            // Only the parent id is kept, not the parent object, so the cached tree holds links
            // from parent to child only.
            currentPosition.setParentPositionId(parentEntity.getId());
        }
        // 2）如果当前岗位存在用户信息，则为当前岗位设置用户集合
        Set<UserEntity> users = positionEntity.getUsers();
        if (!CollectionUtils.isEmpty(users)) {
            Set<UserVo> userVos = Sets.newLinkedHashSet(
                    nebulaToolkitService.copyCollectionByWhiteList(users, UserEntity.class, UserVo.class, LinkedHashSet.class, ArrayList.class)
            );
            currentPosition.setUsers(userVos);
        }
        // 3）如果当前岗位存在组织信息，则为当前岗位设置组织信息
        OrganizationEntity organization = positionEntity.getOrganization();
        if (organization != null) {
            currentPosition.setOrganizationCode(organization.getCode());
        }
        // 4）如果当前岗位存在岗位级别，则为当前岗位设置岗位级别信息
        PositionLevelEntity positionLevelEntity = positionEntity.getPositionLevel();
        if (positionLevelEntity != null) {
            currentPosition.setPositionLevelCode(positionLevelEntity.getCode());
        }
        // 5）如果当前岗位存在子岗位信息，则递归查找后设置
        Set<PositionEntity> children = this.positionRepository.findByParent(positionEntity.getId());
        if (!CollectionUtils.isEmpty(children)) {
            Set<PositionVo> childrenVos = Sets.newLinkedHashSet();
            for (PositionEntity item : children) {
                PositionVo itemVo = recursiveLoadPosition(item, rootPosition, currentLevel + 1);
                childrenVos.add(itemVo);
            }
            currentPosition.setIsLeaf(false);
            currentPosition.setChildren(childrenVos);
        } else {
            // 6）如果没有子岗位，则为当前岗位设置叶子结点标记
            currentPosition.setIsLeaf(true);
        }
        // Level, validity and root fields are set on every node, so a rebuilt subtree always
        // starts valid.
        currentPosition.setLevel(currentLevel);
        currentPosition.setInvalid(false);
        currentPosition.setRootParentPositionCode(rootPosition.getCode());
        currentPosition.setRootParentPositionId(rootPosition.getId());
        return currentPosition;
    }

    /**
     * 查询岗位权限树 - 列表查询
     *
     * @param positionQueryStrategy 筛选的对象
     * @param position 需要进行筛选的岗位
     * @param queryResults 本轮循环中查询到的所有岗位权限信息
     */
    private void recursiveQueryPositionForList(PositionQueryStrategy positionQueryStrategy, PositionVo position, Set<PositionVo> queryResults){
        // The strategy returns a filtered copy or null; a node that fails the filter is left out,
        // but its children are still visited, so the result is a flat pre-order list.
        PositionVo copyPosition = positionQueryStrategy.filterCompetence(position);
        if(copyPosition != null){
            // The copy must be a different object from the cached node, so callers who change the
            // results cannot change the cache.
            Validate.isTrue(copyPosition != position, "进行岗位树查询和构建时，必须使用中拷副本");
            queryResults.add(copyPosition);
        }
        Set<PositionVo> children = position.getChildren();
        if(!CollectionUtils.isEmpty(children)){
            for(PositionVo child : children){
                this.recursiveQueryPositionForList(positionQueryStrategy, child, queryResults);
            }
        }
    }

    @Override
    public void changeMainPosition(String positionId, String userId) {
        // The tenant comes from the current context, not from the arguments.
        String tenantCode = TenantUtils.getTenantCode();
        Validate.notBlank(positionId, "切换岗位id不能为空");
        Validate.notBlank(userId, "用户id不能为空");
        UserEntity user = this.userRepository.findById(userId).orElse(null);
        Validate.notNull(user, "未获取到用户信息，请检查");
        PositionEntity position = this.positionRepository.findById(positionId).orElse(null);
        Validate.notNull(position, "未获取到岗位信息，请检查");

        //首先，查询该用户所有的岗位信息
        Set<PositionVo> positions = this.findByTenantCodeAndUserId(tenantCode, userId);
        Validate.isTrue(!CollectionUtils.isEmpty(positions), "未发现用户绑定任何岗位信息，请检查!");
        // The new main position must be one of the user's positions found through the cached tree
        // for this tenant.
        Validate.isTrue(positions.stream().filter(item -> StringUtils.equals(item.getId(), positionId)).count() != 0, "未发现用户绑定的岗位信息，不能进行主岗位切换，请检查!");

        // The main position lives in a Redis hash keyed "rbac:user:" plus the user id, field
        // "mainPosition"; findMainPositionByUserId reads the same key.
        String key = (new StringBuilder()).append("rbac:user:").append(userId).toString();
        Map<String, String> mainPosition = this.redissonClient.getMap(key);
        mainPosition.put("mainPosition", position.getId());
    }

    @Override
    public Set<PositionVo> findByTenantCodeAndParentNull(String tenantCode) {
        if(StringUtils.isBlank(tenantCode)){
            return null;
        }
        ReadLock readLock = this.getReadLockByTenantCode(tenantCode);
        readLock.lock();
        try{
            //目的就是明确，当用户进行多租户查询之前，一定先主动初始化缓存信息
            Map<String, PositionVo> positionRootMapping = this.positionRootMappings.get(tenantCode);
            if (positionRootMapping == null) {
                this.findDetailsFromRepository(tenantCode);
            } else if (positionRootMapping.isEmpty()) {
                return null;
            }
            positionRootMapping = this.positionRootMappings.get(tenantCode);
            if(positionRootMapping == null){
                return null;
            }
            // Unlike findByConditions, invalid roots are not reloaded and nodes are not copied:
            // the returned set holds the cached root objects themselves.
            Collection<PositionVo> rootPositionVos = positionRootMapping.values();
            return Sets.newLinkedHashSet(rootPositionVos);
        }finally{
            readLock.unlock();
        }
    }

    @Override
    public Set<PositionVo> findByTenantCodeAndStatus(String tenantCode, Integer status) {
        if(StringUtils.isBlank(tenantCode) || (status == null)){
            return null;
        }

        PositionConditionDto conditions = new PositionConditionDto();
        // The filter uses the tenantCode argument.
        conditions.setTenantCode(tenantCode);
        // Status filtering is left entirely to the query strategy through this condition.
        conditions.setTstatus(status);
        return this.findByConditions(conditions);
    }

    @Override
    public Set<PositionVo> findByTenantCodeAndUserId(String tenantCode, String userId) {
        if(StringUtils.isAnyBlank(tenantCode, userId)){
            return null;
        }

        PositionConditionDto conditions = new PositionConditionDto();
        conditions.setTenantCode(tenantCode);
        // The single user id is wrapped in an array because the condition takes several ids.
        conditions.setUserIds(new String[]{ userId });
        return this.findByConditions(conditions);
    }

    @Override
    public Set<PositionVo> findByTenantCodeAndUserAccount(String tenantCode, String userAccount) {
        if(StringUtils.isAnyBlank(tenantCode, userAccount)){
            return null;
        }

        PositionConditionDto conditions = new PositionConditionDto();
        conditions.setTenantCode(tenantCode);
        conditions.setAccount(userAccount);
        return this.findByConditions(conditions);
    }

    @Override
    public Set<PositionVo> findByTenantCodeAndOrgCodes(String tenantCode, String[] orgCodes) {
        if(StringUtils.isBlank(tenantCode) || (orgCodes == null) || (orgCodes.length == 0)){
            return null;
        }

        PositionConditionDto conditions = new PositionConditionDto();
        conditions.setTenantCode(tenantCode);
        conditions.setOrgCodes(orgCodes);
        return this.findByConditions(conditions);
    }

    @Override
    public PositionVo findByTenantCodeAndPositionCode(String tenantCode, String positionCode) {
        if(StringUtils.isAnyBlank(tenantCode, positionCode)){
            return null;
        }

        PositionConditionDto conditions = new PositionConditionDto();
        conditions.setTenantCode(tenantCode);
        conditions.setCode(positionCode);
        Set<PositionVo> results = this.findByConditions(conditions);
        if(CollectionUtils.isEmpty(results)){
            return null;
        }
        // When several nodes match, the first in pre-order across roots is returned.
        return results.iterator().next();
    }

    @Override
    public Set<PositionVo> findByTenantCodeAndPositionCodes(String tenantCode, String[] positionCodes) {
        if(StringUtils.isBlank(tenantCode) || (positionCodes == null) || (positionCodes.length == 0)){
            return null;
        }

        PositionConditionDto conditions = new PositionConditionDto();
        conditions.setTenantCode(tenantCode);
        conditions.setCodes(positionCodes);
        return this.findByConditions(conditions);
    }

    @Override
    public String findMainPositionByUserId(String userId) {
        // The tenant for the fallback lookup comes from the current context.
        String tenantCode = TenantUtils.getTenantCode();
        Validate.notBlank(userId, "传入的用户id不能为空");

        String key = (new StringBuilder()).append("rbac:user:").append(userId).toString();
        Map<String, String> mainPositionMapping = this.redissonClient.getMap(key);
        String positionId = null;
        if (mainPositionMapping.containsKey("mainPosition")) {
            positionId = mainPositionMapping.get("mainPosition");
            if (StringUtils.isNotBlank(positionId)) {
                // A stored id is returned only while that position still exists in the repository;
                // otherwise it is discarded and a new one is chosen below.
                Optional<PositionEntity> op = this.positionRepository.findById(positionId);
                if (op.isPresent()) {
                    return positionId;
                }
                positionId = null;
            }
        }

        // With nothing usable stored, the first position in the user's query result becomes the main
        // position and is saved for later calls.
        if (StringUtils.isBlank(positionId)) {
            Set<PositionVo> positions = this.findByTenantCodeAndUserId(tenantCode, userId);
            if (CollectionUtils.isEmpty(positions)) {
                return null;
            }

            // The first position is the first match in pre-order over the cached roots, so it is
            // stable for an unchanged tree.
            positionId = positions.iterator().next().getId();
            mainPositionMapping.put("mainPosition", positionId);
        }
        return positionId;
    }

    /**
     * Shared path for every condition-based lookup: returns copies of matching nodes from the
     * cached trees, or null when the tenant has no positions.
     */
    private Set<PositionVo> findByConditions(PositionConditionDto conditions){
        if((conditions == null) || StringUtils.isBlank(conditions.getTenantCode())){
            return null;
        }

        String tenantCode = conditions.getTenantCode();
        ReadLock readLock = this.getReadLockByTenantCode(tenantCode);
        readLock.lock();
        try{
            //目的就是明确，当用户进行多租户查询之前，一定先主动初始化缓存信息
            Map<String, PositionVo> positionRootMapping = this.positionRootMappings.get(tenantCode);
            // Same lazy first load as the root lookup; findDetailsFromRepository leaves this
            // thread holding the read lock again when it returns.
            if(positionRootMapping == null){
                this.findDetailsFromRepository(tenantCode);
            }else if(positionRootMapping.isEmpty()){
                return null;
            }
            positionRootMapping = this.positionRootMappings.get(tenantCode);
            if(positionRootMapping == null){
                return null;
            }
            Collection<PositionVo> rootPositionVos = positionRootMapping.values();
            if(CollectionUtils.isEmpty(rootPositionVos)){
                return null;
            }

            //检查所有的根岗位信息中的invalid是否为TRUE，如果是则重新查询
            String[] invalidRootPositionCodes = rootPositionVos.stream().filter(item -> item.getInvalid()).map(PositionVo::getCode).toArray(String[]::new);
            if((invalidRootPositionCodes != null) && (invalidRootPositionCodes.length > 0)){
                this.findDetailsFromRepository(tenantCode, invalidRootPositionCodes);
            }

            Set<PositionVo> queryResults = Sets.newLinkedHashSet();
            PositionQueryStrategy positionQueryStrategy = new PositionQueryStrategySimpleImpl(conditions);
            // rootPositionVos is a live view of the tenant map, so roots rebuilt just above are
            // the ones traversed.
            for(PositionVo rootPosition : rootPositionVos){
                this.recursiveQueryPositionForList(positionQueryStrategy, rootPosition, queryResults);
            }
            return queryResults;
        }finally{
            readLock.unlock();
        }
    }

    /**
     * 查询岗位权限树 - 树形查询
     *
     * @param positionQueryStrategy 筛选的对象
     * @param position 需要进行筛选的岗位
     */
    private PositionVo recursiveQueryPositionForTree(PositionQueryStrategy positionQueryStrategy, PositionVo position){
        // A node that fails the filter drops its whole subtree, unlike the flat list query, which
        // still visits its children.
        PositionVo copyPosition = positionQueryStrategy.filterCompetence(position);
        if(copyPosition == null){
            return null;
        }
        Validate.isTrue(copyPosition != position, "进行功能树查询和构建时，必须使用中拷副本");

        // Children are copied only when the cached node has some; a leaf copy keeps whatever
        // children the strategy gave it.
        Set<PositionVo> children = position.getChildren();
        Set<PositionVo> copyChildren = Sets.newLinkedHashSet();
        if(!CollectionUtils.isEmpty(children)){
            for(PositionVo child : children){
                PositionVo copyChild = this.recursiveQueryPositionForTree(positionQueryStrategy, child);
                if(copyChild != null){
                    copyChildren.add(copyChild);
                }
            }
            // Only matching children are attached, so the copy is a pruned tree that shares no
            // node objects with the cache.
            copyPosition.setChildren(copyChildren);
        }
        return copyPosition;
    }

    @Override
    public Set<PositionVo> findByTenantCodeAndParentNullForTree(String tenantCode) {
        if(StringUtils.isBlank(tenantCode)){
            return null;
        }
        PositionConditionDto conditions = new PositionConditionDto();
        // The condition has only the tenant set, so whatever the strategy keeps for such a
        // condition decides which nodes appear.
        conditions.setTenantCode(tenantCode);

        ReadLock readLock = this.getReadLockByTenantCode(tenantCode);
        readLock.lock();
        try{
            //目的就是明确，当用户进行多租户查询之前，一定先主动初始化缓存信息
            Map<String, PositionVo> positionRootMapping = this.positionRootMappings.get(tenantCode);
            if(positionRootMapping == null){
                this.findDetailsFromRepository(tenantCode);
            }else if(positionRootMapping.isEmpty()){
                return null;
            }
            positionRootMapping = this.positionRootMappings.get(tenantCode);
            if(positionRootMapping == null){
                return null;
            }
            Collection<PositionVo> rootPositionVos = positionRootMapping.values();
            if(CollectionUtils.isEmpty(rootPositionVos)){
                return null;
            }

            //检查所有的根岗位信息中的invalid是否为TRUE，如果是则重新查询
            String[] invalidRootPositionCodes = rootPositionVos.stream().filter(item -> item.getInvalid()).map(PositionVo::getCode).toArray(String[]::new);
            if((invalidRootPositionCodes != null) && (invalidRootPositionCodes.length > 0)){
                this.findDetailsFromRepository(tenantCode, invalidRootPositionCodes);
            }

            Set<PositionVo> queryResults = Sets.newLinkedHashSet();
            PositionQueryStrategy positionQueryStrategy = new PositionQueryStrategySimpleImpl(conditions);
            // Roots that fail the filter are left out, and with them their whole subtrees.
            for(PositionVo topPositionVo : rootPositionVos){
                PositionVo copyTopPositionVo = this.recursiveQueryPositionForTree(positionQueryStrategy, topPositionVo);
                if(copyTopPositionVo != null){
                    queryResults.add(copyTopPositionVo);
                }
            }
            return queryResults;
        }finally{
            readLock.unlock();
        }
    }
}
