/*
 * Keeps an in-memory, per-tenant map of role code to RoleVo, built on first use from the role
 * repository and reused by every lookup. Both maps are static, so all instances share one cache
 * and one ReentrantReadWriteLock per tenant. Lookups hold the tenant's read lock. To load or
 * reload data they drop the read lock, take the write lock, and take the read lock back before
 * returning. clearCache drops or invalidates entries so that later lookups reload them.
 * notifyCacheRefresh only publishes the tenant or tenant-role pair on a Redisson topic.
 */
package com.torvevio.platform.rbac2.server.starter.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.rbac2.sdk.config.RbacCustomProperties;
import com.torvevio.platform.rbac2.sdk.event.RoleEventListener;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.torvevio.platform.rbac2.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac2.server.starter.repository.RoleRepository;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RedissonClient;
import org.redisson.api.RTopic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class RoleVoCacheServiceImpl implements RoleVoCacheService {

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Autowired
    private RedissonClient redisson;

    /**
     * Optional, so it may be null when no listener beans exist; every use goes through
     * CollectionUtils.isEmpty, which treats null as empty.
     */
    @Autowired(required = false)
    private List<RoleEventListener> roleEventListeners;

    @Autowired
    private RbacCustomProperties rbacConfig;

    /**
     * 角色树的缓存内容，以租户编码为key
     */
    private static Map<String, Map<String, RoleVo>> roleCacheMapping = Maps.newConcurrentMap();

    /**
     * 角色树缓存内容的锁关系，以租户为单位，隔离自旋锁之间的锁定范围
     */
    private static Map<String, ReentrantReadWriteLock> roleLockMapping = Maps.newConcurrentMap();

    /**
     * Removes the tenant's whole map under the write lock, so the next lookup rebuilds it from the
     * repository; the tenant's lock entry is kept.
     */
    @Override
    public void clearCache(String tenantCode) {
        ReentrantReadWriteLock.WriteLock writeLock = getWriteLockByTenantCode(tenantCode);
        try {
            writeLock.lock();
            if (roleCacheMapping != null) {
                roleCacheMapping.remove(tenantCode);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Marks the cached role invalid instead of removing it, so the rest of the tenant map stays
     * and only this role is reloaded on its next lookup; an uncached role or tenant is ignored.
     */
    @Override
    public void clearCache(String tenantCode, String roleCode) {
        ReentrantReadWriteLock.WriteLock writeLock = getWriteLockByTenantCode(tenantCode);
        try {
            writeLock.lock();
            if (roleCacheMapping != null) {
                Map<String, RoleVo> cacheRoleMapping = roleCacheMapping.get(tenantCode);
                RoleVo cacheRole = null;
                if (cacheRoleMapping != null && (cacheRole = cacheRoleMapping.get(roleCode)) != null) {
                    cacheRole.setCacheInvalid(true);
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Creates the tenant's lock lazily, checking again inside the synchronized block so that two
     * racing threads cannot store different locks for one tenant; afterwards every caller gets the
     * same lock object.
     */
    private ReentrantReadWriteLock.WriteLock getWriteLockByTenantCode(String tenantCode) {
        while (roleLockMapping.get(tenantCode) == null) {
            synchronized (roleLockMapping) {
                if (roleLockMapping.get(tenantCode) == null) {
                    roleLockMapping.put(tenantCode, new ReentrantReadWriteLock());
                }
            }
        }
        ReentrantReadWriteLock lock = roleLockMapping.get(tenantCode);
        return lock.writeLock();
    }

    /**
     * Uses the same per-tenant ReentrantReadWriteLock as the write-lock helper, so readers and
     * writers of one tenant exclude each other while other tenants proceed independently.
     */
    private ReentrantReadWriteLock.ReadLock getReadLockByTenantCode(String tenantCode) {
        while (roleLockMapping.get(tenantCode) == null) {
            synchronized (roleLockMapping) {
                if (roleLockMapping.get(tenantCode) == null) {
                    roleLockMapping.put(tenantCode, new ReentrantReadWriteLock());
                }
            }
        }
        ReentrantReadWriteLock lock = roleLockMapping.get(tenantCode);
        return lock.readLock();
    }

    @Override
    public void notifyCacheRefresh(String tenantCode) {
        if (StringUtils.isBlank(tenantCode)) {
            return;
        }
        // Nothing in this class subscribes to this topic; it only publishes the tenant code for
        // listeners elsewhere.
        RTopic topic = redisson.getTopic("_TENANT_ROLE_NOTIFY");
        topic.publish(tenantCode);
    }

    public void notifyCacheRefresh(String tenantCode, String roleCode) {
        if (StringUtils.isAnyBlank(tenantCode, roleCode)) {
            return;
        }
        RTopic topic = redisson.getTopic("_TENANT_ROLE_IDENTITY_NOTIFY");
        // The join has no separator, so tenant "t1" and role "r1" are published as "t1|r1".
        topic.publish(StringUtils.join(new String[] {tenantCode, "|", roleCode }));
    }

    public String findBaseRoleCode() {
        return this.rbacConfig.getBaseRoleCode();
    }

    /**
     * Precondition: the calling thread holds this tenant's read lock. The method unlocks it and
     * always locks it again before returning, including on the early returns, which happen before
     * the unlock.
     */
    private void findDetailsFromRepository(String tenantCode) {
        if (StringUtils.isEmpty(tenantCode)) {
            return;
        }

        roleCacheMapping.remove(tenantCode);

        // Only root roles are queried here; every descendant is reached through recursiveLoadRole.
        Set<RoleEntity> rootRoles = this.roleRepository.findByTenantCodeAndParentIsNull(tenantCode);
        if (CollectionUtils.isEmpty(rootRoles)) {
            return;
        }

        // 先释放读锁，再锁定写锁，否则会产生死锁
        ReentrantReadWriteLock.ReadLock readLock = getReadLockByTenantCode(tenantCode);
        // Without this unlock, a thread holding the read lock would wait forever on the write
        // lock, because ReentrantReadWriteLock does not upgrade read to write.
        readLock.unlock();

        ReentrantReadWriteLock.WriteLock writeLock = getWriteLockByTenantCode(tenantCode);
        // Failing tryLock means another thread holds the read or write lock. This thread spins with
        // yield until it gets the lock. If another thread has meanwhile stored the map in
        // roleCacheMapping, it releases the lock at once and skips loading; otherwise it loads.
        if (!writeLock.tryLock()) {
            // 其它线程正在进行树的加载工作，等待即可，不需要再加载
            Thread.yield();
            while (!writeLock.tryLock()) {
                Thread.yield();
            }

            // A thread that had to wait finds the map already stored by the loading thread, so it
            // restores its read lock and skips a second load.
            if (roleCacheMapping.get(tenantCode) != null) {
                writeLock.unlock();
                readLock.lock();
                return;
            }
        }

        // 有且仅有一个线程能够走到这里来，所以这个线程可以直接执行树的加载工作，不担心重复的操作
        Map<String, RoleVo> cacheRolesMap = Maps.newLinkedHashMap();
        try {
            // 递归进行树节点的加载，此时已持有写锁，加载过程中不再单独加锁
            for (RoleEntity rootRoleEntity : rootRoles) {
                recursiveLoadRole(rootRoleEntity, cacheRolesMap);
            }
            // 所有节点都已经加载完毕，此时必须把缓存内容添加到缓存中
            roleCacheMapping.put(tenantCode, cacheRolesMap);
        } finally {
            // 释放写锁
            writeLock.unlock();
            // 重新获取读锁
            readLock.lock();
        }
    }

    /**
     * Runs while the write lock is already held, which is why it passes releaseLock as false. Each
     * node is stored before its children are fetched and walked.
     */
    private void recursiveLoadRole(RoleEntity roleEntity, Map<String, RoleVo> cacheRolesMap) {
        findDetailsFromRepository(roleEntity.getTenantCode(), roleEntity, cacheRolesMap, false);
        // 递归加载角色树的子节点列表
        Set<RoleEntity> children = this.roleRepository.findByTenantCodeAndParent(roleEntity.getTenantCode(), roleEntity.getId());
        if (!CollectionUtils.isEmpty(children)) {
            for (RoleEntity childRoleEntity : children) {
                recursiveLoadRole(childRoleEntity, cacheRolesMap);
            }
        }
    }

    /**
     * With releaseLock true, the caller holds the read lock and the method swaps it for the write
     * lock around the reload. With false, the caller must already hold the write lock. A null
     * entity returns null without touching locks.
     */
    private RoleVo findDetailsFromRepository(String tenantCode, RoleEntity roleEntity, Map<String, RoleVo> cacheRolesMap, boolean releaseLock) {
        if (roleEntity == null) {
            return null;
        }

        ReentrantReadWriteLock.ReadLock readLock = null;
        ReentrantReadWriteLock.WriteLock writeLock = null;
        if (releaseLock) {
            // 先释放读锁，再锁定写锁，否则会产生死锁
            readLock = getReadLockByTenantCode(tenantCode);
            readLock.unlock();

            writeLock = getWriteLockByTenantCode(tenantCode);
            if (!writeLock.tryLock()) {
                // 其它线程正在进行树的加载工作，等待即可，不需要再加载
                Thread.yield();
                while (!writeLock.tryLock()) {
                    Thread.yield();
                }

                // A thread that had to wait does not reload; it returns whatever entry the map now
                // holds for this role code.
                writeLock.unlock();
                readLock.lock();
                return cacheRolesMap.get(roleEntity.getRoleCode());
            }
        }

        RoleVo currentRole = null;
        try {
            currentRole = nebulaToolkitService.copyObjectByWhiteList(roleEntity, RoleVo.class, LinkedHashSet.class, ArrayList.class);
            // A freshly built VO is valid until clearCache(tenantCode, roleCode) flags it again.
            currentRole.setCacheInvalid(false);

            // Listeners that share a moduleName merge into one set. For example, lists [a,b] and
            // [b,c] under module "m" give m={a,b,c}. A listener returning null or empty adds
            // nothing, and the map is only set when at least one account was found.
            Map<String, Set<String>> userAccountMaps = Maps.newLinkedHashMap();
            if (!CollectionUtils.isEmpty(this.roleEventListeners)) {
                for (RoleEventListener roleEventListener : this.roleEventListeners) {
                    List<String> eachUserAccounts = null;
                    if (!CollectionUtils.isEmpty(eachUserAccounts = roleEventListener.onRequestUserAccount(currentRole.getRoleCode(), tenantCode))) {
                        String mouduleName = roleEventListener.moduleName();
                        Set<String> userAccounts = null;
                        if (CollectionUtils.isEmpty(userAccounts = userAccountMaps.get(mouduleName))) {
                            userAccounts = Sets.newLinkedHashSet(eachUserAccounts);
                            userAccountMaps.put(mouduleName, userAccounts);
                        } else {
                            userAccounts.addAll(eachUserAccounts);
                        }
                    }
                }
            }

            // 将提供好的用户账户集合设置给角色Vo对象
            if (!CollectionUtils.isEmpty(userAccountMaps)) {
                currentRole.setUserAccountMaps(userAccountMaps);
            }

            // 把父对象设置给它
            if (roleEntity.getParent() != null) {
                RoleEntity parentRoleEntity = roleEntity.getParent();
                // The parent is a separate copy made from the entity, not the cached RoleVo of the
                // parent.
                RoleVo parentRoleVo = nebulaToolkitService.copyObjectByWhiteList(parentRoleEntity, RoleVo.class, LinkedHashSet.class, ArrayList.class);
                currentRole.setParent(parentRoleVo);
            }

            // 然后再把children字段给它加上
            Set<RoleEntity> children = this.roleRepository.findByTenantCodeAndParent(tenantCode, roleEntity.getId());
            if (!CollectionUtils.isEmpty(children)) {
                // Children are likewise new copies, not links to the cached child VOs.
                Collection<RoleVo> childrenVos = nebulaToolkitService.copyCollectionByBlankList(children, RoleEntity.class, RoleVo.class, LinkedHashSet.class, ArrayList.class);
                currentRole.setChildren(Sets.newHashSet(childrenVos));
            }

            // 当前对象已经全部创建完成，可以把这个对象加入到缓存中了
            cacheRolesMap.put(currentRole.getRoleCode(), currentRole);
        } finally {
            // Locks are swapped back only when they were swapped at the start; with false, the
            // caller's write lock is left alone.
            if (releaseLock) {
                // 释放写锁
                writeLock.unlock();
                // 重新获取读锁
                readLock.lock();
            }
        }

        return currentRole;
    }

    /**
     * Caller must hold the tenant's read lock, since both reload paths release and reacquire it.
     */
    private RoleVo realFindByRoleCode(String tenantCode, String roleCode) {
        // 首先查看cacheRolesMapping中是否存在当前租户的角色数据
        RoleVo currentCacheRole = null;
        Map<String, RoleVo> cacheRolesMapping;
        if ((cacheRolesMapping = roleCacheMapping.get(tenantCode)) == null) {
            // 当前租户节点并不存在，此时需要从数据库中加载
            findDetailsFromRepository(tenantCode);

            cacheRolesMapping = roleCacheMapping.get(tenantCode);
        }

        // 如果此时cacheRolesMapping中依然无法查询到当前对象，说明当前租户节点本身就没有角色数据，查询完毕后，直接返回null即可
        if (cacheRolesMapping == null || cacheRolesMapping.isEmpty()) {
            return null;
        }

        currentCacheRole = cacheRolesMapping.get(roleCode);
        if (currentCacheRole == null) {
            // 有可能是新增的角色在cacheRolesMapping找不到，直接返回null即可
            return null;
        }

        // If the role no longer exists in the repository, the reload returns null, so null is
        // returned and the flagged entry stays in the map.
        if (currentCacheRole.isCacheInvalid()) {
            // 当前节点的缓存数据已经无效了，此时需要到数据库中重新加载，并覆盖此前的缓存
            RoleEntity roleEntity = this.roleRepository.findByTenantCodeAndRoleCode(tenantCode, roleCode);
            currentCacheRole = findDetailsFromRepository(tenantCode, roleEntity, cacheRolesMapping, true);
        }

        return currentCacheRole;
    }

    /**
     * Returns null for a blank argument. The read lock covers the whole lookup, including any
     * reload.
     */
    public RoleVo findByTenantCodeAndRoleCode(String tenantCode, String roleCode) {
        if (StringUtils.isAnyBlank(tenantCode, roleCode)) {
            return null;
        }

        ReentrantReadWriteLock.ReadLock readLock = getReadLockByTenantCode(tenantCode);
        readLock.lock();
        try {
            return realFindByRoleCode(tenantCode, roleCode);
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public Set<RoleVo> findByTenantCodeAndRoleCodes(String tenantCode, Set<String> roleCodes) {
        if (StringUtils.isBlank(tenantCode) || CollectionUtils.isEmpty(roleCodes)) {
            return null;
        }

        ReentrantReadWriteLock.ReadLock readLock = getReadLockByTenantCode(tenantCode);
        readLock.lock();

        Set<RoleVo> results = Sets.newLinkedHashSet();
        try {
            for (String roleCode : roleCodes) {
                RoleVo roleVo = realFindByRoleCode(tenantCode, roleCode);
                if (roleVo != null) {
                    results.add(roleVo);
                }
            }
        } finally {
            readLock.unlock();
        }
        return results;
    }

    @Override
    public Set<RoleVo> findByTenantCodeAndUserAccount(String tenantCode, String userAccount) {
        if (StringUtils.isAnyBlank(tenantCode, userAccount)) {
            return null;
        }

        ReentrantReadWriteLock.ReadLock readLock = getReadLockByTenantCode(tenantCode);
        readLock.lock();

        Set<RoleVo> currentCacheRoles = Sets.newLinkedHashSet();
        try {
            // 首先查看roleCacheMapping中是否存在当前租户的角色数据
            Map<String, RoleVo> cacheRolesMapping = roleCacheMapping.get(tenantCode);
            if (cacheRolesMapping == null) {
                // 当前租户节点并不存在，此时需要从数据库中加载
                findDetailsFromRepository(tenantCode);

                cacheRolesMapping = roleCacheMapping.get(tenantCode);
            }

            // 如果此时roleCacheMapping中依然无法查询到当前对象，说明当前租户节点本身就没有角色数据，查询完毕后，直接返回null即可
            if (cacheRolesMapping == null) {
                return null;
            }

            Collection<RoleVo> roles = cacheRolesMapping.values();
            if (CollectionUtils.isEmpty(roles)) {
                return null;
            }

            // 匹配用户账户信息，只要匹配上了其中一个，就将其对应的角色对象添加到currentCacheRoles中
            for (RoleVo roleVo : roles) {
                if (roleVo.isCacheInvalid()) {
                    // 当前节点的缓存数据已经无效了，此时需要到数据库中重新加载，并覆盖此前的缓存
                    RoleEntity roleEntity = this.roleRepository.findByTenantCodeAndRoleCode(tenantCode, roleVo.getRoleCode());
                    // Reloading writes the fresh VO back into cacheRolesMapping, so later lookups
                    // see it without reloading.
                    roleVo = findDetailsFromRepository(tenantCode, roleEntity, cacheRolesMapping, true);
                }

                // 角色在数据库中已不存在
                if (roleVo == null) {
                    continue;
                }

                Map<String, Set<String>> userAccountMaps = roleVo.getUserAccountMaps();
                if (userAccountMaps == null || userAccountMaps.size() == 0) {
                    continue;
                }

                Collection<Set<String>> userAccountValues = userAccountMaps.values();
                // A role matches when the account appears in any module's set; the break keeps a
                // role from being added once per module.
                for (Set<String> userAccountValue : userAccountValues) {
                    if (userAccountValue.contains(userAccount)) {
                        currentCacheRoles.add(roleVo);
                        break;
                    }
                }
            }
        } finally {
            readLock.unlock();
        }

        return currentCacheRoles;
    }

    @Override
    public Set<RoleVo> findRoleTree(String tenantCode) {
        return null;
    }

    public Set<RoleVo> findRoleTree(String tenantCode, String roleCode) {
        return null;
    }

}
