/*
 * Keeps the stored caller-to-callee relations of one registry in step with relation records
 * fetched through ZipkinServiceRelationRemoteService. init builds a time window, fetches the
 * records for it and passes them to save. save matches each record to a stored relation by a
 * "parent->child" service id key. It updates matches, creates new pairs only when both services
 * exist in that registry, and deletes stored relations the fetch did not return. The remaining
 * methods look up or delete relations by registry or by service.
 */
package com.torvevio.platform.solar.starter.service.internal;

import com.torvevio.platform.solar.starter.common.Constants;
import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.entity.ServiceRelationEntity;
import com.torvevio.platform.solar.starter.repository.ServiceRelationRepository;
import com.torvevio.platform.solar.starter.service.ServiceRelationService;
import com.torvevio.platform.solar.starter.service.ServiceService;
import com.torvevio.platform.solar.starter.service.zipkin.ZipkinServiceRelationRemoteService;
import com.torvevio.platform.solar.starter.vo.zipkin.ServiceRelationVo;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * ServiceRelation service interface implementation
 * </p>
 *
 */
@Service("ServiceRelationServiceImpl")
public class ServiceRelationServiceImpl implements ServiceRelationService {

	@Autowired
	private ServiceRelationRepository serviceRelationRepository;
	@Autowired
	private ServiceService serviceService;
	@Autowired
	private ZipkinServiceRelationRemoteService zipkinServiceRelationRemoteService;

	@Override
	public Set<ServiceRelationEntity> findByRegister(String registerId) {
		// A blank id gets a new empty set back without a repository query.
		if (StringUtils.isBlank(registerId)) {
			return Sets.newHashSet();
		}
		return serviceRelationRepository.findByRegister(registerId);

	}

	@Override
	@Transactional
	public void deleteByService(String serviceId) {
		Validate.notBlank(serviceId, "服务ID不能为空");
		Set<ServiceRelationEntity> relations = serviceRelationRepository.findByParentOrChild(serviceId);
		// An empty result returns early, so deleteAll is only called with relations to remove.
		if (CollectionUtils.isEmpty(relations)) {
			return;
		}
		this.serviceRelationRepository.deleteAll(relations);
	}

	@Override
	@Transactional
	public void init(RegisterEntity register) {
		Validate.notNull(register, "注册中心不能为空");

		// The window ends now and starts SERVICE_RELATION_LOOKBACK milliseconds earlier; with a
		// lookback of 3600000 and now at 1000000000, start is 996400000.
		long milliseconds = System.currentTimeMillis();
		init(milliseconds - Constants.SERVICE_RELATION_LOOKBACK, milliseconds, register);
	}

	@Override
	@Transactional
	public void init(Long start, Long end, RegisterEntity register) {
		Validate.notNull(start, "开始时间不能为空");
		Validate.notNull(end, "结束时间不能为空");
		Validate.notNull(register, "注册中心不能为空");

		List<ServiceRelationVo> list = this.zipkinServiceRelationRemoteService.findByStartAndEndAndRegister(start, end,
				register);
		this.save(list, register);
	}

	@Override
	public Set<ServiceRelationEntity> findDetailsByRegisterId(String registerId) {
		// This uses isEmpty, not isBlank as findByRegister does, so a whitespace-only id still
		// reaches the repository.
		if (StringUtils.isEmpty(registerId)) {
			return Sets.newHashSet();
		}
		return this.serviceRelationRepository.findDetailsByRegisterId(registerId);
	}

	@Override
	@Transactional
	public void deleteByRegister(String registerId) {
		Validate.notBlank(registerId, "注册中心ID不能为空！！");
		this.serviceRelationRepository.deleteByRegister(registerId);
	}

	private void save(List<ServiceRelationVo> list, RegisterEntity register) {
		// A null fetch counts as an empty list, so every stored relation of the registry ends up
		// deleted below.
		if (list == null) {
			list = new ArrayList<>();
		}
		Set<ServiceRelationEntity> relations = this.serviceRelationRepository
				.findDetailsByRegisterId(register.getId());
		// Key example: parent "order" and child "user" give "order->user". A relation missing
		// either end is keyed by its own id, never matches a fetched pair and so is deleted at the
		// end. Collectors.toMap throws IllegalStateException if two stored relations share a key.
		Map<String, ServiceRelationEntity> relationsMap = relations.stream().collect(Collectors.toMap(r -> {
			if (r.getParent() != null && r.getChild() != null) {
				return StringUtils.join(r.getParent().getServiceId(), "->", r.getChild().getServiceId());
			}
			return r.getId();
		}, r -> r));
		for (ServiceRelationVo li : list) {
			String key = StringUtils.join(li.getParent(), "->", li.getChild());
			// remove instead of get, so whatever is still in the map after the loop is exactly the
			// stored relations absent from this fetch.
			ServiceRelationEntity relation = relationsMap.remove(key);
			if (relation == null) {
				// A new pair needs both services stored under this registry. If either lookup
				// returns null, including for a blank id, the record is skipped and no relation is
				// created.
				ServiceEntity parent = this.serviceService.findByServiceIdAndRegisterId(li.getParent(), register.getId());
				if (parent == null) {
					continue;
				}
				ServiceEntity child = this.serviceService.findByServiceIdAndRegisterId(li.getChild(), register.getId());
				if (child == null) {
					continue;
				}
				relation = new ServiceRelationEntity();
				relation.setParent(parent);
				relation.setChild(child);
				relation.setRegister(register);
			}
			// Null counts are stored as 0, and the counts are overwritten on every sync, not added
			// up.
			relation.setCallCount(li.getCallCount() == null ? 0 : li.getCallCount().intValue());
			relation.setErrorCount(li.getErrorCount() == null ? 0 : li.getErrorCount().intValue());
			this.serviceRelationRepository.save(relation);
		}
		// 删除没有同步过来的数据
		relationsMap.forEach((k, v) -> this.serviceRelationRepository.delete(v));
	}
}
