/*
 * Keeps the stored instances of one service in step with the instances a Spring Cloud
 * DiscoveryClient reports, and offers lookups and deletes by service or register. init matches
 * live and stored instances by instanceId, saves new ones built by initEntity, and deletes stored
 * rows no longer reported, all in one transaction. Rows that already exist are returned as stored,
 * so their host and port are not refreshed.
 */
package com.torvevio.platform.solar.starter.service.internal;

import com.torvevio.platform.solar.starter.common.enums.NormalStateEnum;
import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.entity.ServiceInstanceEntity;
import com.torvevio.platform.solar.starter.repository.ServiceInstanceRepository;
import com.torvevio.platform.solar.starter.service.ServiceInstanceService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import com.google.common.collect.Sets;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * ServiceInstance service interface implementation
 * </p>
 *
 */
@Service("ServiceInstanceServiceImpl")
public class ServiceInstanceServiceImpl implements ServiceInstanceService {

	@Autowired
	private ServiceInstanceRepository serviceInstanceRepository;

	@Override
	@Transactional
	public Set<ServiceInstanceEntity> init(DiscoveryClient client, ServiceEntity service) {
		// Validate.notNull throws NullPointerException, so a null argument fails before the
		// registry or repository is queried.
		Validate.notNull(client, "发现服务客户端不能为空!!!");
		Validate.notNull(service, "注册服务不能为空!!!");

		Set<ServiceInstanceEntity> savedInstances = new HashSet<>();

		// The registry is queried with service.getServiceId(), but stored rows are looked up by
		// the entity's own id, service.getId().
		List<ServiceInstance> instances = client.getInstances(service.getServiceId());
		Set<ServiceInstanceEntity> oldsInstances = this.serviceInstanceRepository.findByService(service.getId());
		// Collectors.toMap throws IllegalStateException if two stored instances share an
		// instanceId.
		Map<String, ServiceInstanceEntity> instanceMap = oldsInstances.stream()
				.collect(Collectors.toMap(ServiceInstanceEntity::getInstanceId, v -> v));
		for (ServiceInstance serviceInstance : instances) {
			// Removing matched entries leaves only the stale instances in the map, and those are
			// deleted after the loop.
			ServiceInstanceEntity instance = instanceMap.remove(serviceInstance.getInstanceId());
			// Example: stored {a, b} and live {b, c} reuse b, save c and delete a, so the method
			// returns {b, c}.
			if (instance == null) {
				instance = this.initEntity(serviceInstance, service);
				this.serviceInstanceRepository.save(instance);
			}
			savedInstances.add(instance);
		}
		// 删除没有同步过来的数据
		instanceMap.forEach((k, v) -> this.serviceInstanceRepository.delete(v));
		// The set holds both reused and newly saved entities, and it is empty when the registry
		// reports no instances.
		return savedInstances;
	}

	@Override
	public Set<ServiceInstanceEntity> findByService(String serviceId) {
		// A blank id returns an empty set without querying.
		if (StringUtils.isBlank(serviceId)) {
			return Sets.newHashSet();
		}
		return this.serviceInstanceRepository.findByService(serviceId);
	}

	@Override
	@Transactional
	public void deleteByService(String serviceId) {
		// A null id throws NullPointerException and a blank one throws IllegalArgumentException.
		Validate.notBlank(serviceId, "服务ID不能为空！！！");
		Set<ServiceInstanceEntity> instances = serviceInstanceRepository.findByService(serviceId);
		// With no stored rows, deleteAll is skipped.
		if (CollectionUtils.isEmpty(instances)) {
			return;
		}
		serviceInstanceRepository.deleteAll(instances);
	};

	/*
	 * @description: 根据注册中心删除具体服务实例
	 */
	@Override
	@Transactional
	public void deleteByRegister(String registerId) {
		Validate.notBlank(registerId, "注册中心不能为空！！");
		// Rows are removed by the register id in one repository call, without loading them first.
		this.serviceInstanceRepository.deleteByRegister(registerId);
	}

	/**
	 * Builds a new enabled instance with all check counters at zero. The instanceId is also used
	 * as the display name.
	 */
	private ServiceInstanceEntity initEntity(ServiceInstance serviceInstance, ServiceEntity service) {
		ServiceInstanceEntity instance = new ServiceInstanceEntity();
		instance.setHost(serviceInstance.getHost());
		instance.setChecksCritical(0);
		instance.setChecksPassing(0);
		instance.setChecksWarning(0);
		instance.setInstanceId(serviceInstance.getInstanceId());
		instance.setInstanceName(serviceInstance.getInstanceId());
		instance.setPort(serviceInstance.getPort());
		instance.setService(service);
		instance.setState(NormalStateEnum.ENABLE.getState());
		return instance;
	}
}
