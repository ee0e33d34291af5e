/*
 * Manages a tree of administrative regions kept through a repository and hands callers VO copies
 * made with the toolkit's white-list and blank-list copy methods. Creating a region validates it,
 * copies it to an entity, sets its depth from the parent chain and saves it. Condition search
 * keeps five allowed keys, then either returns every root with its loaded subtree or rebuilds
 * trees holding only the paths from the roots down to the matches. It strips empty child lists and
 * sorts the roots by id. The org-mapping level is stored in a Redisson map that
 * updateOrgMappingLevel writes and findByOrgId reads.
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.enums.RegionLevelEnum;
import com.torvevio.platform.user.common.service.region.AdministrativeRegionService;
import com.torvevio.platform.user.common.vo.AdministrativeRegionVo;
import com.torvevio.platform.user.service.local.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user.service.local.repository.AdministrativeRegionRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 行政区域接口实现
 */
@Service("AdministrativeRegionServiceImpl")
public class AdministrativeRegionServiceImpl implements AdministrativeRegionService {

	@Autowired
	private AdministrativeRegionRepository administrativeRegionRepository;
	
	@Autowired
	private RedissonClient redissonClient;

	@Autowired
	@Qualifier("nebulaToolkitService")
	private NebulaToolkitService nebulaToolkitService;
	
	/**
	 * White-list paths for findById, so the copy carries children and grandchildren: two levels
	 * below the region.
	 */
	private static final String CHILDREN = "children";
	private static final String CHILDREN_CHILDREN = "children.children";

	@Override
	@Transactional
	public AdministrativeRegionVo create(AdministrativeRegionVo region) {
		// Validation runs before any copy or save, so bad input throws an IllegalArgumentException
		// or NullPointerException from Validate and nothing is persisted.
		this.createValidation(region);

		// Only "parent" is white-listed, so the parent reference is copied and no child
		// collections are.
		AdministrativeRegionEntity dbRegion = nebulaToolkitService.copyObjectByWhiteList(region,
				AdministrativeRegionEntity.class, HashSet.class, ArrayList.class, new String[] { "parent" });
		// TODO 维度码
		dbRegion.setDimensionalityCode("");
		// Must run before save, because the level depends on the parent, which initLevel looks up
		// again by id.
		this.initLevel(dbRegion);

		this.administrativeRegionRepository.save(dbRegion);
		return nebulaToolkitService.copyObjectByWhiteList(dbRegion, AdministrativeRegionVo.class, HashSet.class,
				ArrayList.class, new String[] { "parent" });
	}

	/**
	 * Level is counted by walking the loaded parent chain, not read from the parent's stored
	 * regionLevel. A root gets 1. With the chain parent → grandparent → none, level is 1 + 1 for
	 * the parent + 1 for the grandparent = 3.
	 */
	private void initLevel(AdministrativeRegionEntity region) {
		int level = 1;
		// 判断是否是根节点,根节点从1开始
		AdministrativeRegionEntity parent = region.getParent();
		if (parent != null) {
			// 不是根节点，从上级节点开始加1
			AdministrativeRegionEntity dbParent = this.administrativeRegionRepository.findById(parent.getId())
					.orElse(null);
			// 判断上级节点是否存在
			Validate.notNull(dbParent, "未找到上级区域：%s", parent.getId());
			level = level + 1;
			while ((dbParent = dbParent.getParent()) != null) {
				level = level + 1;
			}
		}
		region.setRegionLevel(level);
	}

	/**
	 * 行政区域菜单新增数据校验
	 *
	 */
	private void createValidation(AdministrativeRegionVo region) {
		Validate.notNull(region, "行政区域数据不能为空！");
		// A new region may not carry an id, since the id is assigned on save.
		Validate.isTrue(region.getId() == null, "新增数据不能有主键ID");
		Validate.notBlank(region.getRegionCode(), "编码不能为空！");
		Validate.notBlank(region.getRegionName(), "名称不能为空！");
		Validate.notBlank(region.getLongitude(), "经度不能为空！");
		Validate.notBlank(region.getLatitude(), "纬度不能为空！");

		AdministrativeRegionVo parent = region.getParent();
		if (parent != null) {
			// A parent object without an id is rejected rather than treated as a root.
			Validate.notBlank(parent.getId(), "上级区域ID不能为空");
			// 根据ID查询行政区域
			AdministrativeRegionEntity dbParent = this.administrativeRegionRepository.findById(parent.getId())
					.orElse(null);
			// 判断是否存在
			Validate.notNull(dbParent, "未找到上级区域：%s", parent.getId());
		}

		// Region codes must be unique; an existing entity with the same code makes create fail.
		AdministrativeRegionEntity dbRegion = this.administrativeRegionRepository.findByRegionCode(region.getRegionCode());
		Validate.isTrue(dbRegion == null, "行政区域已存在: %s，请检查数据", region.getRegionCode());
	}

	@Override
	@NebulaServiceMethod(
			name = "AdministrativeRegionService.findDetailsById", 
			desc = "根据ID查询明细", 
			scope = NebulaServiceMethod.ScopeType.READ, 
			returnPropertiesFilterB = "..children,..orgs"
	)
	public AdministrativeRegionVo findDetailsById(
			@ServiceMethodParam(name = "id") String id) {
		// A blank id returns null rather than throwing, and so does an unknown id.
		if (StringUtils.isBlank(id)) {
			return null;
		}

		AdministrativeRegionEntity current = this.administrativeRegionRepository.findDetailsById(id);
		if (current == null) {
			return null;
		}
		// The detail copy white-lists children so nested child regions come back; the returned
		// properties are further filtered by the annotation.
		return nebulaToolkitService.copyObjectByWhiteList(current, AdministrativeRegionVo.class, HashSet.class, ArrayList.class, new String[] {"..children"});
	}

	@Override
	public AdministrativeRegionVo findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}

		AdministrativeRegionEntity administrativeRegionEntity = this.administrativeRegionRepository.findById(id).orElse(null);
		if (administrativeRegionEntity == null) {
			return null;
		}
		// Unlike findDetailsById, this loads the region with the plain repository lookup and
		// copies two fixed levels of children.
		return nebulaToolkitService.copyObjectByWhiteList(administrativeRegionEntity, AdministrativeRegionVo.class, HashSet.class, ArrayList.class, new String[] { CHILDREN, CHILDREN_CHILDREN });
	}

	@Override
	@NebulaServiceMethod(
			name = "AdministrativeRegionService.findByParentIdOrConditions",
			desc = "根据上级组织ID或多条件查询",
			returnPropertiesFilterB = "..parent,..orgs",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	public List<AdministrativeRegionVo> findByParentIdOrConditions(InvokeParams invokeParams){

		 // The caller's params map is edited in place, so unknown or blank entries are removed
		 // from the caller's object too.
		 invokeParams = ObjectUtils.defaultIfNull(invokeParams,new InvokeParams());
		Map<String, Object> params = invokeParams.getInvokeParams();
		// 删除key，只保留指定的参数
		Set<String> keys = Sets.newHashSet("parentId", "regionName", "regionCode", "longitude", "latitude");
		// Drops keys outside the allowed set, null values, and blank strings; non-string values
		// such as numbers are kept.
		params.entrySet().removeIf(entry ->
				!keys.contains(entry.getKey()) || entry.getValue() == null || (CharSequence.class.isAssignableFrom(entry.getValue().getClass()) && StringUtils.isBlank((CharSequence) entry.getValue()))
		);
		// parentId is taken out before the decision. For example, {parentId: "p1"} gives
		// findByParent("p1"), while {parentId: "p1", regionName: "x"} gives
		// findByConditions({regionName: "x"}), so parentId is then ignored.
		String parentId = (String) params.get("parentId");
		params.remove("parentId");
		if(CollectionUtils.isEmpty(params)){
			return findByParent(parentId);
		} else {
			return findByConditions(params);
		}
	}

	@Override
	@NebulaServiceMethod(
			name = "AdministrativeRegionService.findByConditions",
			desc = "多条件查询，返回树结构",
			returnPropertiesFilterB = "..parent,..orgs",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	public List<AdministrativeRegionVo> findByConditions(InvokeParams invokeParams) {
		invokeParams = ObjectUtils.defaultIfNull(invokeParams,new InvokeParams());
		Map<String, Object> params = invokeParams.getInvokeParams();
		return this.findByConditions(params);
	}

	/**
	 * Entity list → trees → VO list. Unlike the InvokeParams entry point, parentId is kept here as
	 * a condition passed to the repository.
	 */
	public List<AdministrativeRegionVo> findByConditions(Map<String, Object> conditions) {
		// 方法先获取数据库数据，然后转树，最后转VO
		List<AdministrativeRegionEntity> regions;
		conditions = ObjectUtils.defaultIfNull(conditions,new HashMap<>());
		// 删除key，只保留指定的参数
		Set<String> keys = Sets.newHashSet("parentId", "regionName", "regionCode", "longitude", "latitude");
		conditions.entrySet().removeIf(entry ->
				!keys.contains(entry.getKey()) || entry.getValue() == null || (CharSequence.class.isAssignableFrom(entry.getValue().getClass()) && StringUtils.isBlank((CharSequence) entry.getValue()))
		);
		boolean emptyCondition = CollectionUtils.isEmpty(conditions);
		if(emptyCondition){
			// With no conditions, every region is loaded with its details; list2Tree then keeps
			// only the parentless ones, and their loaded children form the full tree.
			regions = administrativeRegionRepository.findAllDetails();
			if(CollectionUtils.isEmpty(regions)){
				return Lists.newArrayList();
			}
		} else {
			regions = administrativeRegionRepository.findByConditions(conditions);
			if(CollectionUtils.isEmpty(regions)){
				return Lists.newArrayList();
			}
			// The matches are copied with children and orgs blank-listed, so their child lists
			// start without loaded entries. handleChildren can then attach only the nodes on paths
			// to matches without touching the repository-loaded collections.
			Collection<AdministrativeRegionEntity> collection = nebulaToolkitService.copyCollectionByBlankList(regions, AdministrativeRegionEntity.class,  AdministrativeRegionEntity.class, LinkedHashSet.class, ArrayList.class, new String[] {"..children","..orgs"});
			regions = Lists.newArrayList(collection);
			this.handleChildren(regions);
		}
		List<AdministrativeRegionEntity> regionTree = this.list2Tree(regions, emptyCondition);
		// Parent and orgs are left out so the VO tree only points downward from each root.
		Collection<AdministrativeRegionVo> collection = nebulaToolkitService.copyCollectionByBlankList(regionTree, AdministrativeRegionEntity.class,  AdministrativeRegionVo.class, LinkedHashSet.class, ArrayList.class, new String[] {"..parent","..orgs"});
		// Empty child lists become null all the way down the tree.
		handleEmptyChildren(collection);
		// Only the top-level roots are sorted by id; child lists keep the order in which they were
		// built.
		return collection.stream().sorted(Comparator.comparing(AdministrativeRegionVo::getId)).collect(Collectors.toList());
	}

	/**
	 * Recurses depth-first; a leaf ends up with null children, not an empty list.
	 */
	private void handleEmptyChildren(Collection<AdministrativeRegionVo> collection) {
		for(AdministrativeRegionVo region : collection){
			List<AdministrativeRegionVo> children = region.getChildren();
			if(CollectionUtils.isEmpty(children)){
				region.setChildren(null);
				continue;
			}
			handleEmptyChildren(children);
		}
	}

	/**
	 * For every matched region, walks up its ancestor chain and adds each node to its parent's
	 * children list once, stopping at a node already added. The resulting trees then hold only the
	 * paths leading to matches. Note that
	 * the loop variable is reassigned as it climbs.
	 */
	private void handleChildren(List<AdministrativeRegionEntity> regions) {
		Set<AdministrativeRegionEntity> added = new HashSet<>();
		for(AdministrativeRegionEntity region : regions){
			AdministrativeRegionEntity parent = region.getParent();
			while (parent != null) {
				// When add fails, this node was already attached by an earlier match, and so was
				// the rest of its chain up to the root. For example, matches A and B both under P
				// under R: A attaches to P and P to R. B attaches to P, then P is already in the
				// set, so R gets P only once.
				if(!added.add(region)){
					break;
				}
				addChild(parent,region);
				region = parent;
				parent = region.getParent();
			}
		}
	}

	private void addChild(AdministrativeRegionEntity region,AdministrativeRegionEntity child) {
		List<AdministrativeRegionEntity> children = region.getChildren();
		// Creates the list when the parent has none yet.
		children = ObjectUtils.defaultIfNull(children,new ArrayList<>());
		children.add(child);
		region.setChildren(children);
	}

	@Override
	public Set<AdministrativeRegionVo> findByRegionLevel(Integer regionLevel) {
		// A null level gives an empty set, and so do no matches; neither case reaches the
		// repository for null.
		if (regionLevel == null) {
			return Sets.newHashSet();
		}
		List<AdministrativeRegionEntity> administrativeRegionEntities = administrativeRegionRepository.findByRegionLevel(regionLevel);
		if(CollectionUtils.isEmpty(administrativeRegionEntities)){
			return Sets.newHashSet();
		}
		// The empty white list means no relations are copied, only the regions' own fields.
		Collection<AdministrativeRegionVo> administrativeRegionVos = nebulaToolkitService.copyCollectionByWhiteList(administrativeRegionEntities, AdministrativeRegionEntity.class, AdministrativeRegionVo.class, LinkedHashSet.class, LinkedList.class,new String[]{});
		return Sets.newHashSet(administrativeRegionVos);
	}

	@Override
	@NebulaServiceMethod(
			name = "AdministrativeRegionService.findByOrgId",
			desc = "根据组织ID查询关联区域",
			returnPropertiesFilterB = "..children,..orgs",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	public List<AdministrativeRegionVo> findByOrgId(@ServiceMethodParam(name = "id")String orgId) {
		if(StringUtils.isBlank(orgId)){
			return Lists.newArrayList();
		}
		// When no level was ever stored in Redis, the AREA level is used.
		Integer level = findOrgMappingLevel();
		level = ObjectUtils.defaultIfNull(level, RegionLevelEnum.AREA.getLevel());

		// Returns the regions linked to the org at the configured level only, copied without
		// children or orgs.
		List<AdministrativeRegionEntity> regions = administrativeRegionRepository.findByOrgIdAndLevel(orgId, level);
		Collection<AdministrativeRegionVo> collection = nebulaToolkitService.copyCollectionByBlankList(regions, AdministrativeRegionEntity.class,  AdministrativeRegionVo.class, LinkedHashSet.class, ArrayList.class, new String[] {"..children","..orgs"});
		return Lists.newArrayList(collection);
	}

	@Override
	@NebulaServiceMethod(
			name = "AdministrativeRegionService.findByParent",
			desc = "根据父ID查询子区域",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	public List<AdministrativeRegionVo> findByParent(@ServiceMethodParam(name = "parentId")String parentId) {
		List<AdministrativeRegionEntity> regions;
		// A blank parentId lists the root regions, those with no parent.
		if(StringUtils.isBlank(parentId)){
			regions = administrativeRegionRepository.findByNullParent();
		}else{
			regions = administrativeRegionRepository.findByParentId(parentId);
		}
		if(CollectionUtils.isEmpty(regions)){
			return Lists.newArrayList();
		}
		// Direct children are copied without relations and sorted by id for a stable order.
		Collection<AdministrativeRegionVo> collection = nebulaToolkitService.copyCollectionByWhiteList(regions, AdministrativeRegionEntity.class,  AdministrativeRegionVo.class, LinkedHashSet.class, ArrayList.class);
		return collection.stream().sorted(Comparator.comparing(AdministrativeRegionVo::getId)).collect(Collectors.toList());
	}

	@Override
	@NebulaServiceMethod(
			name = "AdministrativeRegionService.findByCode",
			desc = "根据编码查询行政区域",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	public AdministrativeRegionVo findByCode(@ServiceMethodParam(name = "code")String code) {
		if(StringUtils.isBlank(code)){
			return null;
		}
		AdministrativeRegionEntity region = administrativeRegionRepository.findByRegionCode(code);
		if(region == null){
			return null;
		}
		// Copied with no white-listed relations, so neither parent nor children come back.
		return nebulaToolkitService.copyObjectByWhiteList(region, AdministrativeRegionVo.class, HashSet.class, ArrayList.class);
	}

	@Override
	@NebulaServiceMethod(
			name = "AdministrativeRegionService.updateOrgMappingLevel",
			desc = "更新组织机构关联行政区域的层级",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	public Integer updateOrgMappingLevel(@ServiceMethodParam(name = "level")Integer level) {
		Validate.notNull(level, "关联层级不能为空");
		// Only levels that RegionLevelEnum knows are stored; any other value is rejected before
		// Redis is touched.
		RegionLevelEnum regionLevelEnum = RegionLevelEnum.valueOfLevel(level);
		Validate.notNull(regionLevelEnum, "不支持的区域层级");
		// The map name and key must match those in findOrgMappingLevel, or the stored value is
		// never read back.
		RMap<Object, Object> map = redissonClient.getMap("org:region:level");
		map.put("level",level);
		return level;
	}

	@Override
	@NebulaServiceMethod(
			name = "AdministrativeRegionService.findOrgMappingLevel",
			desc = "获取组织机构关联行政区域的层级",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	public Integer findOrgMappingLevel() {
		RMap<Object, Object> map = redissonClient.getMap("org:region:level");
		// Returns null when the level was never set; findByOrgId falls back to AREA in that case.
		return (Integer)map.get("level");
	}



	/**
	 * Keyed by id, so a root reached through several matches appears once. With emptyCondition,
	 * only parentless regions become roots. Otherwise each region climbs to its top ancestor:
	 * matches A (under P under R) and a root R2 give roots R and R2. HashMap order is arbitrary,
	 * so the caller sorts.
	 */
	private List<AdministrativeRegionEntity> list2Tree(List<AdministrativeRegionEntity> list, boolean emptyCondition) {
		if(CollectionUtils.isEmpty(list)){
			return Lists.newArrayList();
		}
		Map<String, AdministrativeRegionEntity> rootMap = new HashMap<>(32);
		for(AdministrativeRegionEntity region : list){
			AdministrativeRegionEntity parent = region.getParent();
			if(parent == null){
				rootMap.put(region.getId(), region);
			}else {
				if(!emptyCondition){
					while (parent.getParent() != null){
						parent = parent.getParent();
					}
					rootMap.put(parent.getId(), parent);
				}
			}
		}

		return Lists.newArrayList(rootMap.values());
	}
}
