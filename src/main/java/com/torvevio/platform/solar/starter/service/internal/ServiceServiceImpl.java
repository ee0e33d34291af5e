/*
 * Mirrors the services each registry reports into a relational repository and an Elasticsearch
 * index. Every five minutes init visits each registry and looks up a DiscoveryClient bean named
 * after it. It creates or re-enables services that discovery lists and refreshes their instances.
 * It disables stored services that are no longer listed, then refreshes call relations through
 * ServiceRelationService.init. Reads build a service tree from indexed services plus stored
 * relations. Deletes remove instances, relations, url traces and urls before the service rows and
 * index documents.
 */
package com.torvevio.platform.solar.starter.service.internal;

import com.torvevio.platform.core.annotations.DynamicTaskService;
import com.torvevio.platform.solar.starter.common.Constants;
import com.torvevio.platform.solar.starter.common.enums.NormalStateEnum;
import com.torvevio.platform.solar.starter.elasticsearch.repository.ServiceEsRepository;
import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.entity.ServiceInstanceEntity;
import com.torvevio.platform.solar.starter.entity.ServiceRelationEntity;
import com.torvevio.platform.solar.starter.handler.ServiceRelationHandler;
import com.torvevio.platform.solar.starter.repository.ServiceRepository;
import com.torvevio.platform.solar.starter.service.RegisterService;
import com.torvevio.platform.solar.starter.service.ServiceInstanceService;
import com.torvevio.platform.solar.starter.service.ServiceRelationService;
import com.torvevio.platform.solar.starter.service.ServiceService;
import com.torvevio.platform.solar.starter.service.ServiceUrlService;
import com.torvevio.platform.solar.starter.service.ServiceUrlTraceService;
import com.torvevio.platform.solar.starter.service.SolarToolkitService;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("ServiceServiceImpl")
public class ServiceServiceImpl implements ServiceService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceServiceImpl.class);

	@Autowired
	private ServiceRepository serviceRepository;
	@Autowired
	private ServiceEsRepository serviceEsRepository;
	@Autowired
	private ApplicationContext applicationContext;
	@Autowired
	private RegisterService registerService;
	@Autowired
	private ServiceUrlService serviceUrlService;

	@Autowired
	private SolarToolkitService solarToolkitService;
	@Autowired
	private ServiceUrlTraceService serviceUrlTraceService;
	@Autowired
	private ServiceInstanceService serviceInstanceService;
	@Autowired
	private ServiceRelationService serviceRelationService;

	/**
	 * The cron expression fires at second zero of every fifth minute. Registries are synced one
	 * after another, so an exception thrown for one registry leaves the loop and skips the
	 * registries after it.
	 */
	@Override
	@Transactional
	@DynamicTaskService(cornExpression = "0 */5 * * * ?", taskDesc = "定时拉取服务治理中心的服务信息")
	public void init() {
		LOGGER.info("============开始初始化注册服务=============");
		List<RegisterEntity> registers = registerService.findAll();
		// With no registries the method returns before the closing log line.
		if (CollectionUtils.isEmpty(registers)) {
			return;
		}
		for (RegisterEntity register : registers) {
			this.init(register);
		}
		LOGGER.info("============结束初始化注册服务=============");
	}

	@Override
	public Set<ServiceEntity> findByRegister(String registerId, String param) {
		if (StringUtils.isBlank(registerId)) {
			return Sets.newHashSet();
		}

		// Services come from the index, narrowed by param in whatever way the index repository
		// defines, not from the relational repository.
		List<ServiceEntity> serviceEntities = serviceEsRepository.findByRegister(registerId, param);
		if (CollectionUtils.isEmpty(serviceEntities)) {
			return Sets.newHashSet();
		}
		Set<ServiceEntity> services = Sets.newHashSet(serviceEntities);
		Set<ServiceRelationEntity> relations = this.serviceRelationService.findByRegister(registerId);
		// The handler combines the relations with the services. Its result is treated as a tree
		// whose nodes expose getChildren.
		ServiceRelationHandler handler = new ServiceRelationHandler(relations, services);
		Set<ServiceEntity> serviceTree = handler.handle();
		// Clears register, instances and serviceUrls on every node, children included, so the
		// returned tree carries none of them.
		this.handleServiceTree(serviceTree);
		return serviceTree;
	}

	@Override
	@Transactional
	public void deleteByRegister(String registerId) {
		// 1. 校验注册中心不能为空
		Validate.notBlank(registerId, "注册中心ID不能为空");
		// 2. 检验赋值服务是否存在，如果为空就直接放过
		Set<ServiceEntity> services = this.serviceRepository.findByRegister(registerId);
		// If the registry has no services, nothing is deleted, not even instances, relations,
		// traces or urls stored under that id.
		if (CollectionUtils.isEmpty(services)) {
			return;
		}
		// Dependents are removed before the service rows. The index documents go last, using the
		// set loaded before any deletion.
		this.serviceInstanceService.deleteByRegister(registerId);
		this.serviceRelationService.deleteByRegister(registerId);
		this.serviceUrlTraceService.deleteByRegister(registerId);
		this.serviceUrlService.deleteByRegister(registerId);
		this.serviceRepository.deleteByRegister(registerId);
		this.serviceEsRepository.deleteAll(services);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "主键ID不能为空");
		// An unknown id is a no-op rather than an error.
		ServiceEntity service = this.serviceRepository.findById(id).orElse(null);
		if (service == null) {
			return;
		}
		// 必须是禁用状态才能删除
		Validate.isTrue(service.getState().equals(NormalStateEnum.DISABLE.getState()),
				"该服务状态正常，不能删除!!");
		// Same cascade order as deleteByRegister, here keyed by a single service id.
		this.serviceInstanceService.deleteByService(id);
		this.serviceRelationService.deleteByService(id);
		this.serviceUrlTraceService.deleteByService(id);
		this.serviceUrlService.deleteByService(id);
		this.serviceRepository.delete(service);
		this.serviceEsRepository.delete(service);
	}

	@Override
	@Transactional
	public ServiceEntity update(ServiceEntity service) {
		updateValidation(service);
		// Only swaggerApi, serviceName and modifyTime are taken from the argument; every other
		// stored field stays as it was before the save and the index refresh.
		ServiceEntity oldService = this.serviceRepository.findById(service.getId()).orElse(null);
		Validate.notNull(oldService, "未找到更新的服务对象");
		oldService.setSwaggerApi(service.getSwaggerApi());
		oldService.setServiceName(service.getServiceName());
		oldService.setModifyTime(new Date());
		this.serviceRepository.save(oldService);
		this.saveEsService(oldService);
		return oldService;
	}

	/**
	 * Called after each repository save of a service in this class, so the index document follows
	 * the stored row.
	 */
	private void saveEsService(ServiceEntity service) {
		Validate.notNull(service, "保存对象不能为空");
		ServiceEntity document = this.solarToolkitService.copyObjectByWhiteList(service, ServiceEntity.class,
				HashSet.class, ArrayList.class, "register", "serviceUrls");
		this.serviceEsRepository.save(document);
	}

	private void updateValidation(ServiceEntity service) {
		Validate.notNull(service, "更新服务对象不能为空！！！");
		Validate.notBlank(service.getId(), "更新对象必须要有ID");
		Validate.notBlank(service.getServiceName(), "服务名称不能为空！！");
		Validate.notBlank(service.getSwaggerApi(), "swagger接口地址不能为空");
		// Length limits are 64 characters for the name and 255 for the swagger path; a
		// 65-character name throws IllegalArgumentException.
		Validate.isTrue(service.getServiceName().length() <= 64, "服务名称长度不能超过64，请检查！！！");
		Validate.isTrue(service.getSwaggerApi().length() <= 255, "swagger地址长度不能超过255，请检查！！！");
	}

	@Override
	public ServiceEntity findByServiceIdAndRegisterId(String serviceId, String registerId) {
		// A blank id on either side returns null instead of querying.
		if (StringUtils.isBlank(serviceId) || StringUtils.isBlank(registerId)) {
			return null;
		}
		return this.serviceRepository.findByServiceIdAndRegisterId(serviceId, registerId);
	}

	@Override
	public Set<ServiceEntity> findDetailsByRegister(String register) {
		if (StringUtils.isBlank(register)) {
			return Sets.newHashSet();
		}
		return this.serviceRepository.findDetailsByRegister(register);
	}

	private void handleServiceTree(Set<ServiceEntity> serviceTree) {
		// Recursion stops at a null or empty children set.
		if (CollectionUtils.isEmpty(serviceTree)) {
			return;
		}
		for (ServiceEntity service : serviceTree) {
			service.setRegister(null);
			service.setInstances(null);
			service.setServiceUrls(null);
			this.handleServiceTree(service.getChildren());
		}
	}

	@Override
	@Transactional
	public void init(RegisterEntity register) {
		// A registry named "consul" resolves to bean "consul-discover-client"; if no bean has that
		// name, getBean throws and the sync of this registry stops.
		String beanName = StringUtils.join(register.getName(), "-discover-client");
		DiscoveryClient client = (DiscoveryClient) this.applicationContext.getBean(beanName);
		List<String> services = client.getServices();
		Set<ServiceEntity> oldServices = serviceRepository.findDetailsByRegister(register.getId());
		// Keyed by serviceId; toMap throws IllegalStateException if two stored services of the
		// registry share one.
		Map<String, ServiceEntity> serviceMap = oldServices.stream()
				.collect(Collectors.toMap(ServiceEntity::getServiceId, v -> v));
		for (String serviceId : services) {
			// 过滤注册中心本身的服务
			if (Constants.isRegisterCenterName(serviceId)) {
				continue;
			}
			// remove instead of get, so services left in the map after the loop are the ones
			// discovery no longer reports.
			ServiceEntity service = serviceMap.remove(serviceId);
			if (service == null) {
				// A new service gets its defaults and is saved before its instances are synced.
				service = this.initServiceEntity(register, serviceId);
				this.serviceRepository.save(service);
			} else { // 说明已经存在，所以要更改状态
				// An already enabled service is not saved again here; only a disabled one is
				// switched back to enabled.
				if (service.getState().equals(NormalStateEnum.DISABLE.getState())) {
					service.setState(NormalStateEnum.ENABLE.getState());
					this.serviceRepository.save(service);
				}
			}
			// Instances are set on the entity before saveEsService runs, including for services
			// whose row was not saved again.
			Set<ServiceInstanceEntity> instances = this.serviceInstanceService.init(client, service);
			service.setInstances(instances);
			// 同步到ES中
			this.saveEsService(service);
		}
		// 说明当前注册中心下已经被删除的服务，需要更新下状态和同步到ES中
		serviceMap.forEach((k, v) -> {
			// Vanished services are disabled, not deleted, which is the state deleteById requires
			// before it will delete one.
			v.setState(NormalStateEnum.DISABLE.getState());
			this.serviceRepository.save(v);
			this.saveEsService(v);
		});
		// 链路数据拉取
		this.serviceRelationService.init(register);
	}

	@Override
	@Transactional
	public void saveUrlCount(ServiceEntity service, int urlCount) {
		Validate.notNull(service, "服务不能为空!!");
		// Only the repository row is saved here; the index document is not refreshed.
		service.setUrlCount(urlCount);
		this.serviceRepository.save(service);
	}

	private ServiceEntity initServiceEntity(RegisterEntity register, String serviceId) {
		ServiceEntity service = new ServiceEntity();
		service.setModifyTime(new Date());
		service.setRegister(register);
		service.setChecksCritical(0);
		service.setChecksPassing(0);
		service.setChecksWarning(0);
		service.setUrlCount(0);
		service.setServiceId(serviceId);
		service.setServiceName(serviceId);
		// A new service starts with "/v2/api-docs" as its swagger path, its serviceId as its name,
		// zero check and url counts, and the enabled state.
		service.setSwaggerApi("/v2/api-docs");
		service.setState(NormalStateEnum.ENABLE.getState());
		return service;
	}
}
