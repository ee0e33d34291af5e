/*
 * Serves administrative regions as value objects, either as a flat list filtered by conditions or
 * as a full tree under every level-1 region. The tree is built recursively with one detail query
 * per node. It is kept in a static map that all instances share, guarded by a static lock.
 * clearCache empties that map; AdministrativeRegionServiceImpl calls it after creating a region so
 * that the next findTree rebuilds.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.user2.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.torvevio.platform.user2.repository.AdministrativeRegionRepository;
import com.torvevio.platform.user2.sdk.dto.AdministrativeRegionConditionDto;
import com.torvevio.platform.user2.sdk.service.region.AdministrativeRegionVoService;
import com.torvevio.platform.user2.sdk.vo.AdministrativeRegionVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.CollectionUtils;

public class AdministrativeRegionVoServiceImpl implements AdministrativeRegionVoService {

    @Autowired
    private AdministrativeRegionRepository administrativeRegionRepository;

    // 顶级区域ID到区域树的缓存
    private static Map<String, AdministrativeRegionVo> cacheMapping = Maps.newLinkedHashMap();

    /**
     * Static like cacheMapping, so all instances share one lock, which serialises findTree's
     * check-and-fill with clearCache.
     */
    private static ReentrantLock lock = new ReentrantLock();

    @Autowired
    @Qualifier("nebulaToolkitService")
    private NebulaToolkitService nebulaToolkitService;

    @Override
    public List<AdministrativeRegionVo> findByConditions(AdministrativeRegionConditionDto conditions) {
        // With no conditions, the query is narrowed to level-1 regions only.
        if (conditions == null) {
            conditions = new AdministrativeRegionConditionDto();
            conditions.setRegionLevel(1);
        }
        List<AdministrativeRegionEntity> regions = administrativeRegionRepository.findByConditions(conditions);
        if (CollectionUtils.isEmpty(regions)) {
            return Lists.newArrayList();
        }
        // Entities are converted with a property list naming parent, children and orgs; the result
        // is a new ArrayList in the collection's order, or an empty list when nothing matches.
        Collection<AdministrativeRegionVo> collection = nebulaToolkitService.copyCollectionByBlankList(regions,
                AdministrativeRegionEntity.class,
                AdministrativeRegionVo.class, LinkedHashSet.class, ArrayList.class,
                new String[]{"parent", "children", "orgs"});
        return Lists.newArrayList(collection);
    }

    @Override
    public List<AdministrativeRegionVo> findTree() {
        // The lock is held through the whole build, including every query, so a concurrent
        // clearCache waits until the map is complete instead of clearing a half-filled one.
        lock.lock();
        try {
            // A non-empty map is taken as the complete tree; the returned list is new but holds
            // the cached VO objects themselves, so changes to them show in later calls.
            if (!cacheMapping.isEmpty()) {
                return Lists.newArrayList(cacheMapping.values());
            }
            // With no level-1 regions nothing is cached, so every call queries again.
            List<AdministrativeRegionEntity> regions = administrativeRegionRepository.findByRegionLevel(1);
            List<AdministrativeRegionVo> result = Lists.newArrayList();
            if (CollectionUtils.isEmpty(regions)) {
                return result;
            }
            for (AdministrativeRegionEntity administrativeRegion : regions) {
                AdministrativeRegionVo administrativeRegionVo = this.buildAdministrativeRegionVo(administrativeRegion.getId());
                result.add(administrativeRegionVo);
                // Keyed by top-level id; the linked map keeps the repository's order for later
                // cached reads.
                cacheMapping.put(administrativeRegion.getId(), administrativeRegionVo);
            }
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Drops the cached tree, so the next findTree reads the regions again.
     */
    static void clearCache() {
        lock.lock();
        try {
            cacheMapping.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Loads one node's details and recurses into its children, so a tree of N regions costs N
     * findDetailsById queries. The parent is copied shallowly with an empty property list, and org
     * codes come from the region's orgs.
     */
    private AdministrativeRegionVo buildAdministrativeRegionVo(String nodeId) {
        AdministrativeRegionVo node = new AdministrativeRegionVo();
        // 通过findDetailsById查询区域明细，再递归构建子节点
        AdministrativeRegionEntity administrativeRegion = administrativeRegionRepository.findDetailsById(nodeId);
        node = nebulaToolkitService.copyObjectByWhiteList(administrativeRegion, AdministrativeRegionVo.class, LinkedHashSet.class, ArrayList.class,
                new String[]{"parent", "children", "orgs"});
        Set<OrganizationEntity> orgs = administrativeRegion.getOrgs();
        if (!CollectionUtils.isEmpty(orgs)) {
            List<String> orgCodes = orgs.stream().map(OrganizationEntity::getCode).collect(Collectors.toList());
            node.setOrgCodes(orgCodes);
        }
        AdministrativeRegionEntity parent = administrativeRegion.getParent();
        if (parent != null) {
            AdministrativeRegionVo parentNode =
                    nebulaToolkitService.copyObjectByWhiteList(parent, AdministrativeRegionVo.class, LinkedHashSet.class, ArrayList.class, new String[0]);
            node.setParent(parentNode);
        }
        List<AdministrativeRegionEntity> children = administrativeRegion.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            List<AdministrativeRegionVo> childVos = Lists.newArrayList();
            for (AdministrativeRegionEntity childNode : children) {
                // Each child is re-read by id rather than converted from the loaded entity, so it
                // gets its own details query.
                AdministrativeRegionVo childVo = this.buildAdministrativeRegionVo(childNode.getId());
                childVos.add(childVo);
            }
            node.setChildren(childVos);
        }

        return node;
    }
}
