/*
 * Keeps the tag entities stored for a service URL in line with a given list of tag names, and
 * deletes tags by URL id or by register id. save loads the current tags, reuses those whose names
 * are still listed, saves new entities for names not yet stored, and deletes stored tags no longer
 * listed, all in one transaction. Each delete method first checks that its id is not blank, then
 * passes it to the repository.
 */
package com.torvevio.platform.solar.starter.service.internal;

import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;
import com.torvevio.platform.solar.starter.entity.ServiceUrlTagEntity;
import com.torvevio.platform.solar.starter.repository.ServiceUrlTagRepository;
import com.torvevio.platform.solar.starter.service.ServiceUrlTagService;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 
 * 实现类：服务接口标签服务实现类
 * @description
 * 服务接口标签服务实现类
 *
 */
@Service("ServiceUrlTagServiceImpl")
public class ServiceUrlTagServiceImpl implements ServiceUrlTagService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceUrlTagServiceImpl.class);

	@Autowired
	private ServiceUrlTagRepository serviceUrlTagRepository;

	@Override
	@Transactional
	public Set<ServiceUrlTagEntity> save(ServiceUrlEntity serviceUrl, List<String> tags) {
		// Validate.notNull throws before any repository call, so a null URL changes nothing.
		Validate.notNull(serviceUrl, "服务接口不能为空");
		// A null or empty tag list deletes the stored tags and returns an empty set.
		if (CollectionUtils.isEmpty(tags)) {
			serviceUrlTagRepository.deleteAll(serviceUrlTagRepository.findByServiceUrl(serviceUrl.getId()));
			return Sets.newHashSet();
		}
		Set<ServiceUrlTagEntity> oldTags = serviceUrlTagRepository.findByServiceUrl(serviceUrl.getId());
		// For duplicate stored tag names the first entity is kept.
		Map<String, ServiceUrlTagEntity> oldTagsMap = oldTags.stream()
				.collect(Collectors.toMap(ServiceUrlTagEntity::getName, v -> v, (a, b) -> a));
		Set<ServiceUrlTagEntity> urlTags = new HashSet<>();
		// seenTags skips repeated input names; without it, the second "a" in [a, a, b] would miss
		// the map and be saved as a second entity.
		Set<String> seenTags = new HashSet<>();
		for (String tag : tags) {
			if (!seenTags.add(tag)) {
				continue;
			}
			// An existing tag is reused as is. Removing it leaves only tags no longer listed,
			// which are deleted below.
			ServiceUrlTagEntity urlTag = oldTagsMap.remove(tag);
			if (urlTag != null) {
				urlTags.add(urlTag);
				continue;
			}
			// Only tags that were not found are saved.
			urlTag = new ServiceUrlTagEntity();
			urlTag.setName(tag);
			urlTag.setServiceUrl(serviceUrl);
			serviceUrlTagRepository.save(urlTag);
			urlTags.add(urlTag);
		}
		// Whatever remains was stored but not listed: stored {a, b} with input [b, c] deletes a.
		oldTagsMap.forEach((k, v) -> {
			serviceUrlTagRepository.delete(v);
		});
		return urlTags;
	}

	@Override
	@Transactional
	public void deleteByUrl(String urlId) {
		Validate.notBlank(urlId, "接口ID不能为空!!");
		// An optimistic locking failure is only logged as a warning, so the caller sees a normal
		// return.
		try {
			serviceUrlTagRepository.deleteByUrl(urlId);
		} catch (ObjectOptimisticLockingFailureException e) {
			LOGGER.warn(e.getMessage(), e);
		}
	}

	@Override
	@Transactional
	public void deleteByRegister(String registerId) {
		Validate.notBlank(registerId, "注册中心不能为空!!");
		// Unlike deleteByUrl, any repository failure here is passed on to the caller.
		serviceUrlTagRepository.deleteByRegister(registerId);
	}

}
