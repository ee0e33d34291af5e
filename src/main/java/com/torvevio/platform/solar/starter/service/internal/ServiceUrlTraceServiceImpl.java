/*
 * Pulls span data from a remote Zipkin-style service for each registry, rebuilds it into
 * parent/child trees of ServiceUrlTraceEntity, stores those trees, and serves or deletes them
 * later. The scheduled init() calls init(count, lookBack, register) for each registry, which
 * fetches span lists grouped by trace and passes them to save. save skips traces already stored
 * for that registry, builds a tree with buildServiceUrlTraceEntity, then saves each root before
 * its descendants and links every node to its parent and root. Reads climb from matching traces up
 * to their roots, and deletes walk each tree downward so that children go before parents.
 */
package com.torvevio.platform.solar.starter.service.internal;

import com.torvevio.platform.core.annotations.DynamicTaskService;
import com.torvevio.platform.solar.starter.common.enums.SpanKindEnum;
import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlTraceEntity;
import com.torvevio.platform.solar.starter.repository.ServiceUrlTraceRepository;
import com.torvevio.platform.solar.starter.service.RegisterService;
import com.torvevio.platform.solar.starter.service.ServiceService;
import com.torvevio.platform.solar.starter.service.ServiceUrlService;
import com.torvevio.platform.solar.starter.service.ServiceUrlTraceService;
import com.torvevio.platform.solar.starter.service.SolarToolkitService;
import com.torvevio.platform.solar.starter.service.zipkin.ZipkinServiceUrlTraceRemoteService;
import com.torvevio.platform.solar.starter.vo.service.ServiceUrlTraceVo;
import com.torvevio.platform.solar.starter.vo.zipkin.LocalEndpointVo;
import com.torvevio.platform.solar.starter.vo.zipkin.TagsVo;
import com.torvevio.platform.solar.starter.vo.zipkin.TraceVo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import com.google.common.collect.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * URL跟踪日志业务层接口实现类
 *
 */
@Service("ServiceUrlTraceServiceImpl")
public class ServiceUrlTraceServiceImpl implements ServiceUrlTraceService {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceUrlTraceServiceImpl.class);

    @Autowired
    private ServiceUrlTraceRepository serviceUrlTraceRepository;
    @Autowired
    private SolarToolkitService solarToolkitService;
    @Autowired
    private ServiceService serviceService;
    @Autowired
    private RegisterService registerService;
    @Autowired
    private ServiceUrlService serviceUrlService;
    @Autowired
    private ZipkinServiceUrlTraceRemoteService zipkinServiceUrlTraceRemoteService;

    /**
     * Returns each distinct root trace of the trees that contain a trace for the URL, ordered by
     * call time and copied into VOs. A blank id or no matches gives an empty list.
     */
    @Override
    public List<ServiceUrlTraceVo> findDetailsByUrl(String urlId) {
        if (StringUtils.isBlank(urlId)) {
            return Lists.newArrayList();
        }
        Set<ServiceUrlTraceEntity> urlTraces = serviceUrlTraceRepository.findDetailsByUrl(urlId);
        if (CollectionUtils.isEmpty(urlTraces)) {
            return Lists.newArrayList();
        }
        // Several traces of one tree lead to the same root, so this list can hold repeats until
        // the loop below removes them.
        List<ServiceUrlTraceEntity> rootUrlTraces = new ArrayList<>();
        for (ServiceUrlTraceEntity urlTrace : urlTraces) {
            findTraceRoot(urlTrace, rootUrlTraces);
        }
        Set<String> traceIds = new HashSet<>();
        // The iterator keeps the first occurrence of each root id and drops later ones in place,
        // so list order is kept before sorting.
        for (Iterator<ServiceUrlTraceEntity> iterator = rootUrlTraces.iterator(); iterator.hasNext(); ) {
            ServiceUrlTraceEntity trace = iterator.next();
            if (traceIds.contains(trace.getId())) {
                iterator.remove();
            } else {
                traceIds.add(trace.getId());
            }
        }
        // Ordering uses the natural order of getCallTime, so every root must have a call time set.
        List<ServiceUrlTraceEntity> sortedTraces = rootUrlTraces
                .stream().sorted(Comparator.comparing(ServiceUrlTraceEntity::getCallTime))
                .collect(Collectors.toList());
        // Only the listed associations are copied into the VOs, including the parent, URL and
        // service of each nested span. Other relations of the entities are left out.
        Collection<ServiceUrlTraceVo> serviceUrlTraceVos = solarToolkitService.
                copyCollectionByWhiteList(sortedTraces, ServiceUrlTraceEntity.class,
                        ServiceUrlTraceVo.class, HashSet.class, ArrayList.class,
                        "parent", "service", "serviceUrl", "spans", "spans.parent", "spans.serviceUrl", "spans.service");
        return Lists.newArrayList(serviceUrlTraceVos);
    }

    /**
     * Follows rootTrace links recursively until it reaches an entity that has none. Because save
     * points every descendant's rootTrace straight at the tree top, this usually ends after one
     * step.
     */
    private void findTraceRoot(ServiceUrlTraceEntity urlTrace, List<ServiceUrlTraceEntity> rootUrlTraces) {
        if (urlTrace.getRootTrace() == null) {
            rootUrlTraces.add(urlTrace);
            return;
        }
        findTraceRoot(urlTrace.getRootTrace(), rootUrlTraces);
    }

    /**
     * Returns the traces that have no parent, as the repository query name says.
     */
    @Override
    public Set<ServiceUrlTraceEntity> findByParentIsNull() {
        return serviceUrlTraceRepository.findByParentIsNull();
    }

    /**
     * The cron expression fires at second 0 of every tenth minute. Each registry is queried with
     * count 2000 and a look-back of 15 * 1000 * 60 = 900000 ms, which is 15 minutes. Windows
     * therefore overlap by about five minutes, and the traceId check in save keeps traces from
     * being stored twice.
     */
    @Override
    @Transactional
    @DynamicTaskService(cornExpression = "0 */10 * * * ?", taskDesc = "定时拉取服务治理中心的服务接口信息")
    public void init() {
        LOG.info("===================开始初始化链路跟踪信息=============");
        List<RegisterEntity> registerEntities = registerService.findAll();
        // Validate.notEmpty throws on a null or empty list, so the whole run stops when no
        // registry exists.
        Validate.notEmpty(registerEntities, "注册中心列表为空");
        for (RegisterEntity registerEntity : registerEntities) {
            init(2000, 15 * 1000 * 60L, registerEntity);
        }
        LOG.info("===================结束初始化链路跟踪信息=============");
    }

    /**
     * Checks that all three arguments are present, then fetches the span lists for this registry
     * and stores them. Each inner list belongs to one trace.
     */
    @Override
    @Transactional
    public void init(Integer count, Long lookBack, RegisterEntity register) {
        Validate.notNull(count, "查询数量不能为空");
        Validate.notNull(lookBack, "查询时间不能为空");
        Validate.notNull(register, "注册中心不能为空");

        List<List<TraceVo>> serviceRemoteVoList =
                zipkinServiceUrlTraceRemoteService.findByCountAndLookBackAndRegister(count, lookBack, register);
        LOG.info("zipkin接口链路列表请求结果:{}", serviceRemoteVoList);
        save(serviceRemoteVoList, register);
    }

    /**
     * Deletes every whole tree that contains a trace of the service, starting from its root.
     * Traces of other services in the same tree are removed as well.
     */
    @Override
    @Transactional
    public void deleteByService(String serviceId) {
        Validate.notBlank(serviceId, "服务ID不能为空！！");
        Set<ServiceUrlTraceEntity> traces = serviceUrlTraceRepository.findByServiceId(serviceId);
        if (CollectionUtils.isEmpty(traces)) {
            return;
        }
        Set<ServiceUrlTraceEntity> rootTraces = new HashSet<>();
        Set<String> rootTraceIds = new HashSet<>();
        for (ServiceUrlTraceEntity trace : traces) {
            ServiceUrlTraceEntity rootTrace;
            if (trace.getRootTrace() == null) {
                rootTrace = trace;
            } else {
                rootTrace = trace.getRootTrace();
            }
            // Set.add returns false for an id already seen, so a root is deleted only once even
            // when many of its traces match.
            if (rootTraceIds.add(rootTrace.getId())) {
                rootTraces.add(rootTrace);
            }
        }
        for (ServiceUrlTraceEntity rootTrace : rootTraces) {
            delete(rootTrace);
        }
    }

    /**
     * Parent and root links are cleared before the bulk delete, so the registry's rows no longer
     * point at each other when they are removed.
     */
    @Override
    @Transactional
    public void deleteByRegister(String registerId) {
        Validate.notBlank(registerId, "注册中心ID不能为kong！！");
        serviceUrlTraceRepository.updateParentAndRootTraceNullByRegister(registerId);
        serviceUrlTraceRepository.deleteByRegister(registerId);
    }

    /**
     * Deletes the node's descendants first and the node itself last. A null root does nothing.
     */
    private void delete(ServiceUrlTraceEntity rootTrace) {
        if (rootTrace == null) {
            return;
        }
        delete(rootTrace.getChildren());
        serviceUrlTraceRepository.delete(rootTrace);
    }

    /**
     * Depth-first: each trace's subtree is deleted before the trace itself, and a null or empty
     * set ends the recursion.
     */
    private void delete(Set<ServiceUrlTraceEntity> traces) {
        if (CollectionUtils.isEmpty(traces)) {
            return;
        }
        for (ServiceUrlTraceEntity trace : traces) {
            delete(trace.getChildren());
            serviceUrlTraceRepository.delete(trace);
        }
    }

    /**
     * The first span's traceId stands for its whole list. Lists that are empty or whose first span
     * has no traceId are skipped, as are traces already stored for this registry. The tree is
     * rebuilt from a separate detail request rather than from the listed spans.
     */
    private void save(List<List<TraceVo>> serviceRemoteVoList, RegisterEntity registerEntity) {
        if (CollectionUtils.isEmpty(serviceRemoteVoList)) {
            return;
        }
        for (List<TraceVo> serviceRemoteVos : serviceRemoteVoList) {
            if (CollectionUtils.isEmpty(serviceRemoteVos) || serviceRemoteVos.get(0).getTraceId() == null) {
                continue;
            }
            String traceId = serviceRemoteVos.get(0).getTraceId();
            long count = serviceUrlTraceRepository.countByTraceIdAndRegister(traceId, registerEntity.getId());
            if (count > 0) {
                continue;
            }
            Set<ServiceUrlTraceEntity> result = buildServiceUrlTraceEntity(traceId, registerEntity);
            if (CollectionUtils.isEmpty(result)) {
                continue;
            }
            save(result);
        }
    }

    /**
     * Each root is saved before its subtree. initUrlMapping runs only after the whole tree has
     * been saved with its links.
     */
    private void save(Set<ServiceUrlTraceEntity> traces) {
        for (ServiceUrlTraceEntity trace : traces) {
            serviceUrlTraceRepository.save(trace);
            save(trace, trace, trace.getChildren());
            serviceUrlService.initUrlMapping(trace);
        }
    }

    /**
     * Sets the direct parent on each node but always sets rootTrace to the top-level root. For a
     * chain A→B→C, B gets parent A and root A, and C gets parent B and root A.
     */
    private void save(ServiceUrlTraceEntity root, ServiceUrlTraceEntity parent, Set<ServiceUrlTraceEntity> traces) {
        if (CollectionUtils.isEmpty(traces)) {
            return;
        }
        for (ServiceUrlTraceEntity trace : traces) {
            trace.setParent(parent);
            trace.setRootTrace(root);
            serviceUrlTraceRepository.save(trace);
            save(root, trace, trace.getChildren());
        }
    }


    /**
     * Builds trees for one trace. If any span lacks an endpoint or tags, or has no matching stored
     * URL or service, the whole trace is dropped and an empty set is returned.
     */
    private Set<ServiceUrlTraceEntity> buildServiceUrlTraceEntity(String traceId, RegisterEntity register) {
        List<TraceVo> serviceRemoteVos = zipkinServiceUrlTraceRemoteService.findDetailsByTraceIdAndRegister(traceId, register);
        LOG.info("zipkin接口链路详情:{}", serviceRemoteVos);
        Map<String, ServiceUrlTraceEntity> rootMap = new HashMap<>(16);
        // Indexes the SERVER-kind spans by span id so that getPath can read a client span's parent
        // name. When ids repeat, the later span wins.
        Map<String, TraceVo> serverTraces = serviceRemoteVos.stream()
                .filter(traceVo -> SpanKindEnum.SERVER.name().equals(traceVo.getKind()))
                .collect(Collectors.toMap(TraceVo::getId, traceVo -> traceVo, (a, b) -> b, () -> new HashMap<>(16)));

        Set<ServiceUrlTraceEntity> traces = new HashSet<>();
        for (TraceVo spanVo : serviceRemoteVos) {
            LocalEndpointVo localEndpoint = spanVo.getLocalEndpoint();
            TagsVo tags = spanVo.getTags();

            if (localEndpoint == null || tags == null) {
                return Sets.newHashSet();
            }
            // Looks up the stored URL by registry, service name, HTTP method and the path taken
            // from the span name.
            String path = getPath(spanVo, serverTraces);
            ServiceUrlEntity url = serviceUrlService.findByRegisterIdAndServiceIdAndServiceAndMethodAndPath(register.getId(), localEndpoint.getServiceName(), tags.getHttpMethod(), path);
            if (url == null) {
                return Sets.newHashSet();
            }
            ServiceEntity service = serviceService.findByServiceIdAndRegisterId(localEndpoint.getServiceName(), register.getId());
            if (service == null) {
                return Sets.newHashSet();
            }
            ServiceUrlTraceEntity trace = initTraceEntity(spanVo, url, service);
            // For span id "b2", kind "CLIENT" and parent id "a1", traceKey is "b2|CLIENT" and
            // parentKey is "a1|SERVER". The parent is always assumed to be a SERVER span.
            String traceKey = StringUtils.join(spanVo.getId(), "|", spanVo.getKind());
            String parentKey = StringUtils.join(spanVo.getParentId(), "|", SpanKindEnum.SERVER.name());
            //从根下找到子集
            Set<ServiceUrlTraceEntity> children = findChildrenFromRoot(traceKey, rootMap);
            for (ServiceUrlTraceEntity child : children) {
                trace.addChild(child);
            }
            //从根下找到父亲
            ServiceUrlTraceEntity parent = findTraceFromRoot(parentKey, rootMap);
            if (parent != null) {
                parent.addChild(trace);
            } else {
                rootMap.put(traceKey, trace);
            }
        }
        // What remains in rootMap are the trees whose top span had no parent among the fetched
        // spans.
        rootMap.forEach((k, v) -> traces.add(v));
        return traces;
    }

    /**
     * A SERVER span supplies its own name, while any other span uses the name of its parent SERVER
     * span. The second space-separated token is the path, so "get /orders" gives "/orders". A name
     * without a space, or a missing parent, gives "".
     */
    private String getPath(TraceVo spanVo, Map<String, TraceVo> serverTraces) {
        String name = "";
        if (SpanKindEnum.SERVER.name().equals(spanVo.getKind())) {
            name = spanVo.getName();
        } else {
            TraceVo traceVo = serverTraces.get(spanVo.getParentId());
            if (traceVo != null) {
                name = traceVo.getName();
            }
        }
        String[] split = name.split(" ");
        if (split.length > 1) {
            return split[1];
        }
        return "";
    }

    /**
     * 从根下找到子集
     *
     * @param key     子集key
     * @param rootMap 根节点的map
     */
    private Set<ServiceUrlTraceEntity> findChildrenFromRoot(String key, Map<String, ServiceUrlTraceEntity> rootMap) {
        // Matching roots are removed through the iterator, which avoids a
        // ConcurrentModificationException and ensures they stop being roots once attached to the
        // new span. The match uses the stored parentSpanId combined with SERVER.
        Set<ServiceUrlTraceEntity> children = new HashSet<>(16);
        Iterator<Map.Entry<String, ServiceUrlTraceEntity>> iterator = rootMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ServiceUrlTraceEntity> next = iterator.next();
            ServiceUrlTraceEntity trace = next.getValue();
            String parentKey = StringUtils.join(trace.getParentSpanId(), "|", SpanKindEnum.SERVER.name());
            if (parentKey.equals(key)) {
                children.add(trace);
                iterator.remove();
            }
        }
        return children;
    }

    /**
     * 找出父亲
     *
     * @param key     父key
     * @param rootMap 根节点的map
     */
    private ServiceUrlTraceEntity findTraceFromRoot(String key, Map<String, ServiceUrlTraceEntity> rootMap) {
        // Top-level entries are matched by their map key, and deeper nodes by a key recomputed
        // from spanId and kind. The search is depth-first and returns the first hit.
        Set<Map.Entry<String, ServiceUrlTraceEntity>> entries = rootMap.entrySet();
        for (Map.Entry<String, ServiceUrlTraceEntity> entry : entries) {
            if (key.equals(entry.getKey())) {
                return entry.getValue();
            }
            ServiceUrlTraceEntity trace = findTraceFromChildren(key, entry.getValue().getChildren());
            if (trace != null) {
                return trace;
            }
        }
        return null;
    }

    /**
     * 从子级找父亲
     *
     * @param key      父key
     * @param children 子级
     */
    private ServiceUrlTraceEntity findTraceFromChildren(String key, Set<ServiceUrlTraceEntity> children) {
        // Null or empty children end this branch of the search. Each child's key is built in the
        // same "spanId|kind" form used for map keys.
        if (CollectionUtils.isEmpty(children)) {
            return null;
        }
        for (ServiceUrlTraceEntity child : children) {
            String traceKey = StringUtils.join(child.getSpanId(), "|", child.getKind());
            if (traceKey.equals(key)) {
                return child;
            }
            ServiceUrlTraceEntity trace = findTraceFromChildren(key, child.getChildren());
            if (trace != null) {
                return trace;
            }
        }
        return null;
    }

    /**
     * Copies the span fields into a new entity without setting parent or root links, which save
     * fills in later. The caller's null check on tags guarantees that getTags() is not null here.
     */
    private ServiceUrlTraceEntity initTraceEntity(TraceVo spanVo, ServiceUrlEntity url, ServiceEntity service) {
        ServiceUrlTraceEntity trace = new ServiceUrlTraceEntity();
        trace.setCallTime(spanVo.getTimestamp());
        trace.setDuration(spanVo.getDuration());
        trace.setKind(spanVo.getKind());
        trace.setTraceId(spanVo.getTraceId());
        trace.setError(spanVo.getTags().getError());
        trace.setParentSpanId(spanVo.getParentId());
        trace.setServiceUrl(url);
        trace.setService(service);
        trace.setName(spanVo.getName());
        trace.setSpanId(spanVo.getId());
        return trace;
    }


}
