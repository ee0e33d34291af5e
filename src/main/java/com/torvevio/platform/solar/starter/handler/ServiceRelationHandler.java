/*
 * Turns a flat set of services and parent-to-child call relations into a forest of service trees
 * and returns the roots. handle drives everything: it links the nodes of each relation into trees
 * kept in rootServicesMap, removing roots that become reachable from another root. It then copies
 * the surviving roots into rootServices and runs handleCircular, handleServiceDeep and
 * handleSingle in that order, each working on the trees the step before it left. The trees are
 * built by changing the children of the passed ServiceEntity objects themselves, and the recursive
 * searches carry a set of visited service IDs so that cyclic relations cannot loop forever. The
 * result is cached after the first completed call.
 */
package com.torvevio.platform.solar.starter.handler;

import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.entity.ServiceRelationEntity;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

/**
 * 服务关系处理
 */
public class ServiceRelationHandler {

    private Set<ServiceRelationEntity> relations;
    private Set<ServiceEntity> services;
    private Set<ServiceEntity> rootServices;
    private Map<String, ServiceEntity> servicesMap;
    /**
     * IDs whose links were cut by handleCircular; calculateServiceMinDeep reads this set, so
     * handleCircular must run before handleServiceDeep.
     */
    private Set<String> circleServices = new HashSet<>();
    /**
     * Maps root ID to root node while relations are processed; as a HashMap, it gives the final
     * root order by hash order, not by insertion order.
     */
    private Map<String, ServiceEntity> rootServicesMap = new HashMap<>();
    /**
     * Set once handle finishes, so later calls return the cached roots without rebuilding.
     */
    private boolean handled = false;

    public ServiceRelationHandler(Set<ServiceRelationEntity> relations, Set<ServiceEntity> services) {
        this.relations = relations;
        this.services = services;
    }

    public synchronized Set<ServiceEntity> handle() {
        // When services is null this returns rootServices, which is still null if no earlier call
        // completed.
        if (handled || services == null) {
            return rootServices;
        }
        if (relations == null) {
            relations = Sets.newHashSet();
        }
        // 按服务ID索引所有服务
        servicesMap = services.stream()
                .collect(Collectors.toMap(ServiceEntity::getServiceId, v -> v));
        // 构建服务关联关系树
        Set<String> serviceIds = new HashSet<>();
        // The toMap call above throws IllegalStateException when two services share a serviceId.
        for (ServiceRelationEntity relation : relations) {
            // 若服务A调用服务B不存在服务列表中，则跳过该调用关系
            if (!servicesMap.containsKey(relation.getParent().getServiceId())
                    || !servicesMap.containsKey(relation.getChild().getServiceId())) {
                continue;
            }
            // 1,服务关联关系存在多根,整合多根为1根，以服务A为父、服务B为子存入 【根服务关联关系】
            ServiceEntity rootParent = getServiceFromRoot(relation.getParent().getServiceId());
            ServiceEntity child = getServiceFromRoot(relation.getChild().getServiceId());
            // A child that is not yet in any tree is taken from servicesMap.
            if (child == null) {
                child = servicesMap.get(relation.getChild().getServiceId());
            }
            if (rootParent != null) {
                rootParent.addChild(child);
            } else {
                // The parent was found in no tree, so it starts a new root.
                rootParent = servicesMap.get(relation.getParent().getServiceId());
                rootParent.addChild(child);
                rootServicesMap.put(relation.getParent().getServiceId(), rootParent);
            }

            // 2,服务关联关系存在循环依赖，BCD形成闭环,将父服务A作为[根服务]，递归打印出闭环中直接子服务B，并将闭环末端子服务D与首端子服务B形成依赖关系
            if (isArriveTo(child, rootParent, null) && rootServicesMap.size() > 1) {
                rootServicesMap.remove(relation.getChild().getServiceId());
            } else {
                // 被其它根节点依赖的为非根节点
				if (rootServicesMap.containsKey(relation.getParent().getServiceId())) {
					// The parent is itself a root, so any other root reachable beneath it loses
					// root status.
					removeRootParentByServiceChildren(rootParent, rootParent, null);
				} else if (!isArriveTo(child, rootParent, null)) {
					// A parent nested in another root's tree makes the child depended on, so the
					// child stops being a root.
					rootServicesMap.remove(relation.getChild().getServiceId());
				}
            }
            // Records both ends as linked, so handleSingle does not add them again as lone roots.
            serviceIds.add(rootParent.getServiceId());
            serviceIds.add(child.getServiceId());
        }

        // Snapshot of the roots; the later passes iterate and extend this set, not
        // rootServicesMap.
        rootServices = new LinkedHashSet<>();
        for (Map.Entry<String, ServiceEntity> entry : rootServicesMap.entrySet()) {
            rootServices.add(entry.getValue());
        }

        // 3，服务关联关系存在循环依赖，形成闭环,并被其它没有闭环关系的服务依赖，打印闭环直接子服务B，并将闭环末端子服务D与首端子服务B形成依赖关系
        handleCircular();
        // 4，服务关联关系存在 横向依赖和纵向依赖，使最多子服务依赖关系留存
        handleServiceDeep();
        // 5，服务没有任何关联，也存入到根节点集合中
        handleSingle(serviceIds);

        handled = true;
        return rootServices;
    }

    /**
     * Appends as a root every service whose ID never appeared in a kept relation, for example a
     * service whose only relation names a service missing from the list.
     */
    private void handleSingle(Set<String> serviceIds) {
        Set<String> allServiceIds = new HashSet<>();
        for (ServiceEntity service : services) {
            allServiceIds.add(service.getServiceId());
        }
        Sets.SetView<String> difference = Sets.difference(allServiceIds, serviceIds);
        for (String serviceName : difference) {
            ServiceEntity service = servicesMap.get(serviceName);
            rootServices.add(service);
        }
    }

    /**
     * Depth-first walk under parent that removes every descendant ID from rootServicesMap. The
     * visited set stops cycles from looping, and skipping the ID of rootParent keeps the root
     * itself from being removed.
     */
    private void removeRootParentByServiceChildren(ServiceEntity rootParent, ServiceEntity parent, Set<String> serviceStack) {
        if (null == serviceStack) {
            serviceStack = new HashSet<>();
        }
        serviceStack.add(parent.getServiceId());
        Set<ServiceEntity> children = parent.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (ServiceEntity child : children) {
            if (child.getServiceId().equals(rootParent.getServiceId()) || serviceStack.contains(child.getServiceId())) {
                continue;
            }
            if (rootServicesMap.containsKey(child.getServiceId())) {
                rootServicesMap.remove(child.getServiceId());
            }
            removeRootParentByServiceChildren(rootParent, child, serviceStack);
        }
    }

    /**
     * Computes minimum depths first, then walks every root from depth 1, moving the children of
     * cut circle services to their shallowest occurrence.
     */
    private void handleServiceDeep() {
        Map<String, ServiceEntity> haveChildRepeatService = new HashMap<>(16);
        Map<String, Integer> serviceMinDeep = calculateServiceMinDeep(haveChildRepeatService);
        for (ServiceEntity service : rootServices) {
            handleServiceDeep(service, haveChildRepeatService, serviceMinDeep, 1);
        }

    }

    private void handleServiceDeep(ServiceEntity parent, Map<String, ServiceEntity> haveChildRepeatService,
                                   Map<String, Integer> serviceMinDeep, int deep) {

        if (CollectionUtils.isEmpty(parent.getChildren())) {
            return;
        }
        for (ServiceEntity service : parent.getChildren()) {
            Integer minDeep = serviceMinDeep.get(service.getServiceId());
            // Acts only on the occurrence at the service's shallowest depth. If X sits at depth 1
            // under a root and at depth 3 elsewhere, only the depth-1 node is changed.
            if (deep == minDeep) {
                ServiceEntity repeatService = haveChildRepeatService.get(service.getServiceId());
                // Only a node whose children set is null receives the repeat's children; a node
                // that already has children is left as it is.
                if (repeatService != null && service.getChildren() == null) {
                    // 复制repeatService的子依赖
                    copyChildren2MinDeep(service, repeatService);
                    // 将有子依赖的服务，将子依赖放到该服务最浅层父级下
                    setRepeatServiceChildren(repeatService);
                }
            }
            handleServiceDeep(service, haveChildRepeatService, serviceMinDeep, deep + 1);
        }
    }

    /**
     * Gives service the children of repeatService that have a non-null children set.
     * setRepeatServiceChildren then keeps the others on repeatService, so each child ends up on
     * exactly one of the two nodes.
     */
    private void copyChildren2MinDeep(ServiceEntity service, ServiceEntity repeatService) {
        Set<ServiceEntity> children = repeatService.getChildren();
        Set<ServiceEntity> newChildren = new HashSet<>();
        for (ServiceEntity child : children) {
            if (child.getChildren() != null) {
                newChildren.add(child);
            }
        }
        service.setChildren(newChildren);
    }

    private void setRepeatServiceChildren(ServiceEntity service) {
        Set<ServiceEntity> children = service.getChildren();
        Set<ServiceEntity> newChildren = new HashSet<>();
        for (ServiceEntity child : children) {
            if (child.getChildren() == null) {
                newChildren.add(child);
            }
        }
        service.setChildren(newChildren);
    }

    /**
     * Roots get depth 0 and each node reached gets the smallest depth seen. A node's subtree is
     * walked only on its first visit, so a later, shallower visit updates that node's depth but
     * not the depths of its descendants.
     */
    private Map<String, Integer> calculateServiceMinDeep(Map<String, ServiceEntity> haveChildRepeatService) {
        Map<String, Integer> serviceDeep = new HashMap<>(16);
        for (ServiceEntity service : rootServices) {
            serviceDeep.put(service.getServiceId(), 0);
            calculateServiceMinDeep(service, serviceDeep, haveChildRepeatService, 1);
        }
        return serviceDeep;
    }

    private void calculateServiceMinDeep(ServiceEntity parent, Map<String, Integer> serviceDeep,
                                         Map<String, ServiceEntity> haveChildRepeatService, int deep) {
        if (CollectionUtils.isEmpty(parent.getChildren())) {
            return;
        }
        for (ServiceEntity service : parent.getChildren()) {
            // Circle services that still carry children are remembered by ID; a later entry with
            // the same ID overwrites an earlier one.
            if (circleServices.contains(service.getServiceId())) {
                if (!CollectionUtils.isEmpty(service.getChildren())) {
                    haveChildRepeatService.put(service.getServiceId(), service);
                }
            }
            if (serviceDeep.containsKey(service.getServiceId())) {
                Integer oldDeep = serviceDeep.get(service.getServiceId());
                if (deep < oldDeep) {
                    serviceDeep.put(service.getServiceId(), deep);
                }
            } else {
                serviceDeep.put(service.getServiceId(), deep);
                this.calculateServiceMinDeep(service, serviceDeep, haveChildRepeatService, deep + 1);
            }
        }
    }

    /**
     * serviceStack is shared by all roots and never shrinks, so a service met a second time
     * anywhere, not only on the current path, is treated as a repeat.
     */
    private void handleCircular() {
        Set<String> serviceStack = new HashSet<>();
        for (ServiceEntity service : rootServices) {
            serviceStack.add(service.getServiceId());
            handleCircular(service, serviceStack);
        }
    }

    private void handleCircular(ServiceEntity parent, Set<String> serviceStack) {
        if (CollectionUtils.isEmpty(parent.getChildren())) {
            return;
        }
        for (ServiceEntity service : parent.getChildren()) {
            if (serviceStack.contains(service.getServiceId())) {
                // The repeated child is replaced by a new entity that copies its plain fields but
                // none of its children, so the tree stops growing at this point.
                handleParentNewChildren(parent, service);

                serviceStack.add(service.getServiceId());
                circleServices.add(service.getServiceId());
            } else {
                serviceStack.add(service.getServiceId());
                this.handleCircular(service, serviceStack);
            }
        }
    }

    private void handleParentNewChildren(ServiceEntity parent, ServiceEntity child) {
        Set<ServiceEntity> oldChildren = parent.getChildren();
        // LinkedHashSet keeps the parent's child order. Replacing the set instead of editing it
        // leaves the loop in handleCircular iterating the old set.
        Set<ServiceEntity> newChildren = new LinkedHashSet<>();
        for (ServiceEntity service : oldChildren) {
            if (service.getServiceId().equals(child.getServiceId())) {
                ServiceEntity newService = new ServiceEntity();
                newService.setServiceId(child.getServiceId());
                newService.setId(child.getId());
                newService.setServiceName(child.getServiceName());
                newService.setSwaggerApi(child.getSwaggerApi());
                newService.setState(child.getState());
                newService.setUrlCount(child.getUrlCount());
                newChildren.add(newService);
            } else {
                newChildren.add(service);
            }
        }
        parent.setChildren(newChildren);
    }

    /**
     * 是否原服务引用了目标服务
     *
     * @param original 原服务
     * @param destination 目标服务
     * @param stack 已访问过的服务ID
     * @return 是否原服务引用了目标服务
     */
    private boolean isArriveTo(ServiceEntity original, ServiceEntity destination, Set<String> stack) {
        // Returns true as soon as any descendant of original has the ID of destination. Visited
        // IDs are skipped, so a cycle ends in false instead of endless recursion.
        if (stack == null) {
            stack = new HashSet<>();
        }
        stack.add(original.getServiceId());
        Set<ServiceEntity> children = original.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return false;
        }
        for (ServiceEntity child : children) {
            if (child.getServiceId().equals(destination.getServiceId())) {
                return true;
            }
            if (stack.contains(child.getServiceId())) {
                continue;
            }
            boolean arriveTo = isArriveTo(child, destination, stack);
            if (arriveTo) {
                return arriveTo;
            }
        }
        return false;
    }

    /**
     * Checks the root keys first, then each root's tree depth-first with a new visited set per
     * root. Returns the first match, or null when the ID is in no tree.
     */
    private ServiceEntity getServiceFromRoot(String serviceId) {
        for (Map.Entry<String, ServiceEntity> entry : rootServicesMap.entrySet()) {
            ServiceEntity value = entry.getValue();
            if (entry.getKey().equals(serviceId)) {
                return value;
            } else {
                Set<String> stack = new HashSet<>();
                ServiceEntity service = getServiceFromChildren(entry.getValue(), serviceId, stack);
                if (service != null) {
                    return service;
                }
            }
        }
        return null;
    }

    private ServiceEntity getServiceFromChildren(ServiceEntity service, String serviceId, Set<String> stack) {
        stack.add(service.getServiceId());
        Set<ServiceEntity> children = service.getChildren();
        if (CollectionUtils.isEmpty(children)) {
            return null;
        }
        for (ServiceEntity child : children) {
            if (child.getServiceId().equals(serviceId)) {
                return child;
            } else {
                if (stack.contains(child.getServiceId())) {
                    continue;
                }
                ServiceEntity oService = getServiceFromChildren(child, serviceId, stack);
                if (oService != null) {
                    return oService;
                }
            }
        }
        return null;
    }

    /**
     * Null until a call to handle has completed.
     */
    public Set<ServiceEntity> getRootServices() {
        return rootServices;
    }
}
