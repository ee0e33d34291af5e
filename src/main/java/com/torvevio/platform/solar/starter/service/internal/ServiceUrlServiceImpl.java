/*
 * Pulls API documents from services known to discovery registries and keeps the stored service
 * URLs, their tags and parameters, and a search-index copy in line with them; it also links URLs
 * into parent/child relations from trace trees and deletes URLs by service or registry. The hourly
 * init() walks all registries. init(register) looks up a DiscoveryClient bean named after the
 * registry and hands each service to initServiceUrlExecutor as an InitServiceUrlTask built with
 * this service, the client and the service. init(client, service) fetches the document from the
 * first instance that returns one. The private init overloads then match each path and HTTP method
 * to a stored URL by the key "path->METHOD", saving the row first, then tags, parameters and the
 * index document.
 */
package com.torvevio.platform.solar.starter.service.internal;

import com.torvevio.platform.core.annotations.DynamicTaskService;
import com.torvevio.platform.solar.starter.common.enums.SpanKindEnum;
import com.torvevio.platform.solar.starter.configuration.thread.InitServiceUrlTask;
import com.torvevio.platform.solar.starter.elasticsearch.repository.ServiceUrlEsRepository;
import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlParameterEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlTagEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlTraceEntity;
import com.torvevio.platform.solar.starter.repository.ServiceUrlRepository;
import com.torvevio.platform.solar.starter.service.RegisterService;
import com.torvevio.platform.solar.starter.service.ServiceService;
import com.torvevio.platform.solar.starter.service.ServiceUrlParameterService;
import com.torvevio.platform.solar.starter.service.ServiceUrlService;
import com.torvevio.platform.solar.starter.service.ServiceUrlTagService;
import com.torvevio.platform.solar.starter.service.SolarToolkitService;
import com.torvevio.platform.solar.starter.service.swagger.SwaggerRemoteService;
import com.torvevio.platform.solar.starter.vo.swagger.OperationVo;
import com.torvevio.platform.solar.starter.vo.swagger.PathVo;
import com.torvevio.platform.solar.starter.vo.swagger.SwaggerVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.swagger.models.HttpMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 
 * 实现类：服务接口服务实现类
 * @description
 * 服务接口服务实现类
 *
 */
@Service("ServiceUrlServiceImpl")
public class ServiceUrlServiceImpl implements ServiceUrlService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceUrlServiceImpl.class);

	@Autowired
	private ServiceUrlRepository serviceUrlRepository;

	@Autowired
	private ServiceUrlEsRepository serviceUrlEsRepository;

	/**
	 * Runs one InitServiceUrlTask per service, so services of a registry are handled off the
	 * calling thread.
	 */
	@Autowired
	@Qualifier("initServiceUrlExecutor")
	private Executor initServiceUrlExecutor;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private ServiceService serviceService;

	@Autowired
	private RegisterService registerService;

	@Autowired
	private SolarToolkitService solarToolkitService;

	@Autowired
	private SwaggerRemoteService swaggerRemoteService;

	@Autowired
	private ServiceUrlTagService serviceUrlTagService;

	@Autowired
	private ServiceUrlParameterService serviceUrlParameterService;

	/**
	 * The cron expression fires at second 0, minute 0 of every hour.
	 */
	@Override
	@DynamicTaskService(cornExpression = "0 0 0/1 * * ?", taskDesc = "定时拉取服务治理中心的服务接口信息")
	@Transactional
	public void init() {
		LOGGER.info("===================开始初始化服务接口=================");
		List<RegisterEntity> registers = registerService.findAll();
		// With no registries the method returns early, so the closing log line is not written.
		if (CollectionUtils.isEmpty(registers)) {
			return;
		}
		registers.forEach(this::init);
		LOGGER.info("===================结束初始化服务接口=================");
	}

	@Override
	@Transactional
	public void init(RegisterEntity register) {
		Set<ServiceEntity> services = serviceService.findDetailsByRegister(register.getId());
		if (CollectionUtils.isEmpty(services)) {
			return;
		}
		// For a registry named alpha the bean looked up is "alpha-discover-client"; getBean throws
		// if no such bean exists, and the cast fails if the bean is not a DiscoveryClient.
		String beanName = StringUtils.join(register.getName(), "-discover-client");
		DiscoveryClient client = (DiscoveryClient) this.applicationContext.getBean(beanName);
		for (ServiceEntity service : services) {
			// Only tasks are queued here; this method returns without waiting for any service to
			// be refreshed.
			initServiceUrlExecutor.execute(new InitServiceUrlTask(this, client, service));
		}
	}

	@Override
	@Transactional
	public Set<ServiceUrlEntity> init(final DiscoveryClient client, final ServiceEntity service) {
		LOGGER.info("===================开始初始化【{}】服务接口=================", service.getServiceName());
		Validate.notNull(client, "发现服务不能为空");
		Validate.notNull(service, "服务对象不能为空");
		List<ServiceInstance> instances = client.getInstances(service.getServiceId());
		if (CollectionUtils.isEmpty(instances)) {
			LOGGER.warn("未找到服务【{}】的实例", service.getServiceId());
			return Sets.newHashSet();
		}
		SwaggerVo swagger = null;
		// Instances are tried in the order the client returns them; a RuntimeException is logged
		// and the next instance tried, and the loop stops at the first non-null document.
		for (ServiceInstance instance : instances) {
			try {
				String host = instance.getHost();
				int port = instance.getPort();
				swagger = swaggerRemoteService.findApiDocs(service, host, port);
				if (swagger != null) {
					break;
				}
			} catch (RuntimeException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
		// When no instance yields a document, stored URLs are left untouched and an empty set is
		// returned.
		if (swagger == null) {
			return Sets.newHashSet();
		}
		LOGGER.info("===================开始初始化【{}】服务接口=================", service.getServiceName());
		return this.init(service, swagger);
	}

	@Override
	public ServiceUrlEntity findByRegisterIdAndServiceIdAndServiceAndMethodAndPath(final String id,
			final String serviceId, final String httpMethod, final String httpPath) {
		// Any blank argument returns null without querying.
		if (StringUtils.isBlank(id) || StringUtils.isBlank(serviceId) || StringUtils.isBlank(httpMethod)
				|| StringUtils.isBlank(httpPath)) {
			return null;
		}
		return serviceUrlRepository.findByRegisterIdAndServiceIdAndServiceAndMethodAndPath(id, serviceId, httpMethod,
				httpPath);
	}

	@Override
	public List<ServiceUrlEntity> findDetailsByService(String serviceId, String param) {
		if (StringUtils.isBlank(serviceId)) {
			return Lists.newArrayList();
		}
		// Reads from the search index, not the database; param is passed through unchanged.
		return serviceUrlEsRepository.findByService(serviceId, param);
	}

	@Override
	public void initUrlMapping(ServiceUrlTraceEntity serviceUrlTraceEntity) {
		ServiceUrlEntity serviceUrlParent = serviceUrlTraceEntity.getServiceUrl();
		Validate.notNull(serviceUrlParent, "未获取到对应的服务接口," + "[" + serviceUrlTraceEntity.getId() + "]");
		Set<ServiceUrlTraceEntity> traceChildren = serviceUrlTraceEntity.getChildren();
		// The parent's URL is checked before the children, so a trace without a URL fails even
		// when it has no children.
		if (CollectionUtils.isEmpty(traceChildren)) {
			return;
		}
		for (ServiceUrlTraceEntity child : traceChildren) {
			// Only SERVER children are linked, and the subtree under any other child is not
			// visited at all.
			if (!SpanKindEnum.SERVER.name().equals(child.getKind())) {
				continue;
			}
			ServiceUrlEntity serviceUrlChild = child.getServiceUrl();
			// A SERVER child without a URL throws NullPointerException and stops the walk.
			Validate.notNull(serviceUrlChild, String.format("链路{%s}未获取到对应的服务接口", child.getId()));
			Set<ServiceUrlEntity> serviceUrlSet = serviceUrlChild.getParents();
			boolean flag = false;
			if (serviceUrlSet != null) {
				for (ServiceUrlEntity entity : serviceUrlSet) {
					// Membership is tested by id, so a different instance of the same parent row
					// counts as already linked.
					if (serviceUrlParent.getId().equals(entity.getId())) {
						flag = true;
						break;
					}
				}
			} else {
				// A null parents set is created and attached to the child before the parent is
				// added.
				serviceUrlSet = new HashSet<ServiceUrlEntity>();
				serviceUrlChild.setParents(serviceUrlSet);
			}
			if (!flag) {
				serviceUrlSet.add(serviceUrlParent);
				// The child is saved only when a new link was added, so repeated runs over the
				// same trace write nothing.
				serviceUrlRepository.save(serviceUrlChild);
			}
			// Recursion follows the trace depth-first, so each SERVER child's URL becomes the
			// parent for its own children.
			initUrlMapping(child);
		}
	}

	@Override
	public ServiceUrlEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return serviceUrlRepository.findDetailsById(id);
	}

	@Override
	@Transactional
	public void deleteByService(String serviceId) {
		Validate.notBlank(serviceId, "服务ID不能为空！！");
		Set<ServiceUrlEntity> urls = serviceUrlRepository.findByService(serviceId);
		if (CollectionUtils.isEmpty(urls)) {
			return;
		}
		for (ServiceUrlEntity url : urls) {
			// Children are handled before this URL's own tags, parameters, row and index document
			// are removed.
			delete(url, serviceId);
			serviceUrlTagService.deleteByUrl(url.getId());
			serviceUrlParameterService.deleteByUrl(url.getId());
			serviceUrlRepository.delete(url);
			serviceUrlEsRepository.deleteById(url.getId());
		}
	}

	/**
	 * 删除ES中的根据服务删除的接口
	 * 
	 * @param parent
	 * @param serviceId
	 */
	private void delete(ServiceUrlEntity parent, String serviceId) {
		// Walks the URL tree depth-first. A child of the same service is removed along with its
		// tags, parameters, descendants and index document. A child of another service survives,
		// losing only this parent from its parents.
		if (CollectionUtils.isEmpty(parent.getChildren())) {
			return;
		}
		Set<ServiceUrlEntity> children = parent.getChildren();
		for (ServiceUrlEntity url : children) {
			if (serviceId.equals(url.getService().getId())) {
				serviceUrlTagService.deleteByUrl(url.getId());
				serviceUrlParameterService.deleteByUrl(url.getId());
				// Recursing before the child row is deleted clears its own children first.
				delete(url, serviceId);
				serviceUrlRepository.delete(url);
				serviceUrlEsRepository.deleteById(url.getId());
			} else {
				Set<ServiceUrlEntity> parents = url.getParents();
				for (Iterator<ServiceUrlEntity> iterator = parents.iterator(); iterator.hasNext();) {
					ServiceUrlEntity next = iterator.next();
					// Matched by id, so every entry for this parent is removed from the set even
					// when they are different instances.
					if (next.getId().equals(parent.getId())) {
						iterator.remove();
					}
				}
				serviceUrlRepository.save(url);
			}
		}
	}

	@Override
	public Set<ServiceUrlEntity> findByParentServiceAndChildService(String parentServiceId, String childServiceId) {
		if (StringUtils.isBlank(parentServiceId) || StringUtils.isBlank(childServiceId)) {
			return Sets.newHashSet();
		}
		return serviceUrlRepository.findByParentServiceAndChildService(parentServiceId, childServiceId);
	}

	@Override
	@Transactional
	public void deleteByRegister(String registerId) {
		Validate.notBlank(registerId, "注册中心不能为空!!");
		Set<ServiceUrlEntity> urls = serviceUrlRepository.findByRegister(registerId);
		// When the registry has no URLs, no delete is issued, not even for parameters or tags.
		if (CollectionUtils.isEmpty(urls)) {
			return;
		}
		// Order matters: parameters and tags first, then the URL mappings, then the URL rows; the
		// index copies are removed last using the URLs loaded above.
		serviceUrlParameterService.deleteByRegister(registerId);
		serviceUrlTagService.deleteByRegister(registerId);
		serviceUrlRepository.deleteUrlMappingByRegister(registerId);
		serviceUrlRepository.deleteByRegister(registerId);
		serviceUrlEsRepository.deleteAll(urls);
	}

	/**
	 * 方法：初始化服务接口
	 *
	 * @param service
	 *            服务对象
	 * @param swagger
	 *            服务的swagger json 对象
	 * @return 初始化后的服务接口
	 */
	private Set<ServiceUrlEntity> init(ServiceEntity service, SwaggerVo swagger) {
		// Keys join path and method, e.g. "/users" and "GET" give "/users->GET"; two stored URLs
		// with the same key make toMap throw IllegalStateException.
		Set<ServiceUrlEntity> oldUrls = serviceUrlRepository.findByService(service.getId());
		Map<String, ServiceUrlEntity> oldUrlMap = oldUrls.stream()
				.collect(Collectors.toMap(u -> StringUtils.join(u.getPath(), "->", u.getMethod()), u -> u));
		// 返回值set
		Set<ServiceUrlEntity> serviceUrls = new HashSet<>();
		// 获得 paths 数据
		Map<String, PathVo> paths = swagger.getPaths();
		Set<Map.Entry<String, PathVo>> entries = paths.entrySet();
		for (Map.Entry<String, PathVo> entry : entries) {
			// 获取 path 值
			PathVo pathVo = entry.getValue();
			// 获取 url地址
			String path = entry.getKey();
			serviceUrls.addAll(init(service, path, pathVo, oldUrlMap));
		}
		// URLs still in the map are not in the document; they are kept, returned and counted, not
		// deleted.
		oldUrlMap.forEach((k, v) -> {
			serviceUrls.add(v);
		});
		// The count includes those leftovers: 3 stored URLs, of which the document has 2 plus 1
		// new one, give 3 refreshed + 1 leftover = 4.
		serviceService.saveUrlCount(service, serviceUrls.size());
		return serviceUrls;
	}

	/**
	 * 方法：初始化服务接口
	 *
	 * @param service
	 *            服务对象
	 * @param path
	 *            服务path
	 * @param pathVo
	 *            服务接口的详细信息
	 * @param oldUrlMap
	 * @return 一个服务接口的所有服务接口
	 */
	private Set<ServiceUrlEntity> init(ServiceEntity service, String path, PathVo pathVo,
			Map<String, ServiceUrlEntity> oldUrlMap) {
		// The seven methods are checked in a fixed order; each present operation yields its own
		// entity, and absent ones are skipped.
		Set<ServiceUrlEntity> serviceUrls = new HashSet<>();
		if (pathVo.getGet() != null) {
			ServiceUrlEntity serviceUrl = init(service, path, pathVo.getGet(), HttpMethod.GET.name(), oldUrlMap);
			serviceUrls.add(serviceUrl);
		}
		if (pathVo.getPut() != null) {
			ServiceUrlEntity serviceUrl = init(service, path, pathVo.getPut(), HttpMethod.PUT.name(), oldUrlMap);
			serviceUrls.add(serviceUrl);
		}
		if (pathVo.getPost() != null) {
			ServiceUrlEntity serviceUrl = init(service, path, pathVo.getPost(), HttpMethod.POST.name(), oldUrlMap);
			serviceUrls.add(serviceUrl);
		}
		if (pathVo.getHead() != null) {
			ServiceUrlEntity serviceUrl = init(service, path, pathVo.getHead(), HttpMethod.HEAD.name(), oldUrlMap);
			serviceUrls.add(serviceUrl);
		}
		if (pathVo.getDelete() != null) {
			ServiceUrlEntity serviceUrl = init(service, path, pathVo.getDelete(), HttpMethod.DELETE.name(), oldUrlMap);
			serviceUrls.add(serviceUrl);
		}
		if (pathVo.getPatch() != null) {
			ServiceUrlEntity serviceUrl = init(service, path, pathVo.getPatch(), HttpMethod.PATCH.name(), oldUrlMap);
			serviceUrls.add(serviceUrl);
		}
		if (pathVo.getOptions() != null) {
			ServiceUrlEntity serviceUrl = init(service, path, pathVo.getOptions(), HttpMethod.OPTIONS.name(),
					oldUrlMap);
			serviceUrls.add(serviceUrl);
		}
		return serviceUrls;
	}

	/**
	 * 方法：初始化服务接口
	 *
	 * @param service
	 *            服务对象
	 * @param path
	 *            服务path
	 * @param operation
	 *            接口详细信息
	 * @param method
	 *            接口method
	 * @param oldUrlMap
	 * @return 一个服务接口
	 */
	private ServiceUrlEntity init(ServiceEntity service, String path, OperationVo operation, String method,
			Map<String, ServiceUrlEntity> oldUrlMap) {
		// This key must be built the same way as the map keys in the caller, or every operation
		// would create a new URL.
		String key = StringUtils.join(path, "->", method);
		// Removing the match marks the stored URL as still present in the document.
		ServiceUrlEntity serviceUrl = oldUrlMap.remove(key);
		if (serviceUrl == null) {
			serviceUrl = new ServiceUrlEntity();
		}
		serviceUrl.setPath(path);
		serviceUrl.setMethod(method);
		serviceUrl.setService(service);
		serviceUrl.setSummary(operation.getSummary());
		serviceUrl.setDescription(operation.getDescription());
		// 消费格式
		String consumes = StringUtils.join(operation.getConsumes(), ",");
		serviceUrl.setConsumes(consumes);
		// 生产格式
		String produces = StringUtils.join(operation.getProduces(), ",");
		serviceUrl.setProduces(produces);
		// Saved before tags and parameters because those services read the URL's id to find its
		// existing rows and link new ones to it.
		serviceUrlRepository.save(serviceUrl);
		// 接口标签
		Set<ServiceUrlTagEntity> tags = serviceUrlTagService.save(serviceUrl, operation.getTags());
		serviceUrl.setTags(tags);
		// params
		Set<ServiceUrlParameterEntity> parameters = serviceUrlParameterService.save(serviceUrl,
				operation.getParameters());
		serviceUrl.setParameters(parameters);
		// 将数据保存到ES中
		saveEsServiceUrl(serviceUrl);
		return serviceUrl;
	}

	/**
	 * 方法：将数据保存到ES中
	 *
	 * @param serviceUrl
	 *            数据库中的一个对象
	 */
	private void saveEsServiceUrl(ServiceUrlEntity serviceUrl) {
		// The index receives the object built by solarToolkitService from the entity, given the
		// collection types and the names "service" and "tags", not the entity itself.
		ServiceUrlEntity document = solarToolkitService.copyObjectByWhiteList(serviceUrl, ServiceUrlEntity.class,
				HashSet.class, ArrayList.class, "service", "tags");
		serviceUrlEsRepository.save(document);
	}
}
