/*
 * Reads administrative region records through the repository and copies them into view objects,
 * along with the children and grandchildren paths. Lookups by id and by level query and then copy.
 * The condition search first builds a filter map from the view object's non-blank fields. When any
 * filter is set, it then drops every match that is also found among the descendants of another
 * match, so a region is not returned both alone and inside its parent's subtree.
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.user.common.service.region.AdministrativeRegionEntityService;
import com.torvevio.platform.user.common.vo.AdministrativeRegionVo;
import com.torvevio.platform.user.service.local.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user.service.local.repository.AdministrativeRegionEntityRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 行政区域数据表 service 实现接口
 */
@Service("AdministrativeRegionEntityServiceImpl")
public class AdministrativeRegionEntityServiceImpl implements AdministrativeRegionEntityService {

	@Autowired
	private AdministrativeRegionEntityRepository administrativeRegionEntityRepository;

	@Autowired
	@Qualifier("nebulaToolkitService")
	private NebulaToolkitService nebulaToolkitService;

	/**
	 * Property paths given to the whitelist copies so that direct children and the children of
	 * those children are carried into the view objects.
	 */
	private final String CHILDREN = "children";
	private final String CHILDREN_CHILDREN = "children.children";

	@Override
	public AdministrativeRegionVo findDetailsById(String id) {
		// A blank id, or no row found, yields null rather than an exception.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		AdministrativeRegionEntity current = this.administrativeRegionEntityRepository.findDetailsById(id);
		if (current == null) {
			return null;
		}
		return nebulaToolkitService.copyObjectByWhiteList(current, AdministrativeRegionVo.class, HashSet.class,
				ArrayList.class, new String[] { CHILDREN, CHILDREN_CHILDREN });
	}

	@Override
	public AdministrativeRegionVo findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		AdministrativeRegionEntity administrativeRegionEntity = this.administrativeRegionEntityRepository.findById(id)
				.orElse(null);
		return nebulaToolkitService.copyObjectByWhiteList(administrativeRegionEntity, AdministrativeRegionVo.class,
				HashSet.class, ArrayList.class, new String[] { CHILDREN, CHILDREN_CHILDREN });
	}

	@Override
	public List<AdministrativeRegionVo> findByConditions(AdministrativeRegionVo vo) {
		Map<String, Object> conditions = VoToMap(vo);
		List<AdministrativeRegionEntity> entities = this.administrativeRegionEntityRepository
				.findByConditions(conditions);
		List<AdministrativeRegionEntity> result = Lists.newArrayList(entities);
		// Deduplication runs only when a filter was given. Example: a filter matches province P
		// and its city C, so entities is [P, C]; walking P's subtree removes C, walking C's
		// removes nothing, and the result is [P].
		if (!CollectionUtils.isEmpty(conditions)) {
			// 数组去重
			for (AdministrativeRegionEntity entity : entities) {
				result = recursionRemoval(result, entity.getChildren());
			}
		}
		if (CollectionUtils.isEmpty(result)) {
			// An empty match returns a fresh empty list without calling the copy service.
			return Lists.<AdministrativeRegionVo>newLinkedList();
		}
		return (List<AdministrativeRegionVo>) nebulaToolkitService.copyCollectionByWhiteList(
				result, AdministrativeRegionEntity.class, AdministrativeRegionVo.class, HashSet.class, LinkedList.class,
				new String[] { CHILDREN, CHILDREN_CHILDREN });
	}

	@Override
	public Set<AdministrativeRegionVo> findByRegionLevel(Integer regionLevel) {
		if (regionLevel == null) {
			return Sets.newHashSet();
		}
		List<AdministrativeRegionEntity> administrativeRegionEntities = this.administrativeRegionEntityRepository
				.findByRegionLevel(regionLevel);
		if (CollectionUtils.isEmpty(administrativeRegionEntities)) {
			return Sets.newHashSet();
		}
		// The whitelist is empty here, so the named child paths are not copied for level queries,
		// and the copy is then rewrapped as a HashSet.
		Collection<AdministrativeRegionVo> administrativeRegionVos = nebulaToolkitService
				.copyCollectionByWhiteList(administrativeRegionEntities, AdministrativeRegionEntity.class,
						AdministrativeRegionVo.class, LinkedHashSet.class, LinkedList.class, new String[0]);
		return Sets.newHashSet(administrativeRegionVos);
	}

	/**
	 * A null view object gives an empty map, which also turns off the deduplication in
	 * findByConditions.
	 */
	private Map<String, Object> VoToMap(AdministrativeRegionVo vo) {
		Map<String, Object> conditions = Maps.newHashMap();
		if (vo == null) {
			return conditions;
		}
		String regionName = vo.getRegionName();
		if (StringUtils.isNotBlank(regionName)) {
			// The check is strictly below 255, so a 255-character value already fails Validate
			// with an IllegalArgumentException.
			Validate.isTrue(regionName.length() < 255, "区域名称,在进行修改时填入值超过了限定长度(255)，请检查!");
			conditions.put("regionName", regionName);
		}
		String longitude = vo.getLongitude();
		if (StringUtils.isNotBlank(longitude)) {
			Validate.isTrue(longitude.length() < 255, "经度,在进行修改时填入值超过了限定长度(255)，请检查!");
			conditions.put("longitude", longitude);
		}
		String latitude = vo.getLatitude();
		if (StringUtils.isNotBlank(latitude)) {
			Validate.isTrue(latitude.length() < 255, "纬度,在进行修改时填入值超过了限定长度(255)，请检查!");
			conditions.put("latitude", latitude);
		}
		String regionCode = vo.getRegionCode();
		if (StringUtils.isNotBlank(regionCode)) {
			Validate.isTrue(regionCode.length() < 255, "区域编码,在进行修改时填入值超过了限定长度(255)，请检查!");
			conditions.put("regionCode", regionCode);
		}
		return conditions;
	}

	// 移除算法
	private AdministrativeRegionEntity removal(List<AdministrativeRegionEntity> list,
			AdministrativeRegionEntity entity) {
		if (CollectionUtils.isEmpty(list)) {
			return null;
		}
		LinkedList<AdministrativeRegionEntity> result = Lists.<AdministrativeRegionEntity>newLinkedList(list);
		// Matching is by id, and the instance taken from the list is returned, so the later remove
		// call finds that same object.
		for (AdministrativeRegionEntity entity1 : result) {
			if (entity1.getId().equals(entity.getId())) {
				return entity1;
			}
		}
		return null;
	}

	// 递归关联层级去重方法
	private List<AdministrativeRegionEntity> recursionRemoval(List<AdministrativeRegionEntity> list,
			List<AdministrativeRegionEntity> children) {
		if (CollectionUtils.isEmpty(children)) {
			return list;
		}
		// Works on a copy, so the caller's list is left unchanged, while lookups use the incoming
		// list.
		List<AdministrativeRegionEntity> result = Lists.newLinkedList(list);
		for (AdministrativeRegionEntity entity : children) {
			AdministrativeRegionEntity removal = removal(list, entity);
			if (removal != null) {
				result.remove(removal);
			}
			List<AdministrativeRegionEntity> entityChildren = entity.getChildren();
			// Recurses into each child's own children at any depth, passing on the already reduced
			// result so that removals accumulate.
			result = recursionRemoval(result, entityChildren);
		}
		return result;
	}
}
