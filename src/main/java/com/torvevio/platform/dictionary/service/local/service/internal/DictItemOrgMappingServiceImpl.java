/*
 * Links organizations to dictionary items through mapping rows keyed by organization code, and
 * reads organizations back by an item's level. Create and update first persist the extended
 * organization, then call bindOrgDictItem inside the same transaction, so a failed bind rolls back
 * the organization change too. Query methods load the item, work out the level numbered one less,
 * fetch matching mapping rows, and resolve each row's code to an OrganizationVo through
 * OrganizationService. findDetailByCode flattens one mapping and its organization into a
 * JSONObject.
 */
package com.torvevio.platform.dictionary.service.local.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.dictionary.common.service.DictItemOrgMappingService;
import com.torvevio.platform.dictionary.common.service.dictItem.DictItemService;
import com.torvevio.platform.dictionary.common.vo.DictItemOrgMappingQueryVo;
import com.torvevio.platform.dictionary.common.vo.DictItemOrgMappingVo;
import com.torvevio.platform.dictionary.common.vo.DictItemVo;
import com.torvevio.platform.dictionary.service.local.entity.DictItemEntity;
import com.torvevio.platform.dictionary.service.local.entity.DictItemOrgMappingEntity;
import com.torvevio.platform.dictionary.service.local.repository.DictItemOrgMappingRepository;
import com.torvevio.platform.user.common.service.organization.OrganizationExtendService;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.vo.OrganizationExtendVo;
import com.torvevio.platform.user.common.vo.OrganizationVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import com.google.common.collect.Lists;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service("DictItemOrgMappingServiceImpl")
public class DictItemOrgMappingServiceImpl implements DictItemOrgMappingService {

	@Autowired
	private OrganizationService organizationService;

	@Autowired
	private DictItemService dictItemService;

	@Autowired
	private NebulaToolkitService nebulaToolkitService;

	@Autowired
	private DictItemOrgMappingRepository dictItemOrgMappingRepository;

	@Autowired
	private OrganizationExtendService organizationExtendService;

	@Transactional
	@Override
	public OrganizationExtendVo createAndBindDictItem(OrganizationExtendVo vo, String id) {
		Validate.notNull(vo, "扩展组织机构为空，请检查!");
		Validate.notNull(id, "数据字典值为空请检查!");
		Validate.notNull(vo.getOrganization(), "组织机构为空请检查!");
		OrganizationExtendVo organizationExtendVo = organizationExtendService.create(vo);
		this.bindOrgDictItem(vo.getOrganization().getCode(), id);
		return organizationExtendVo;
	}

	@Transactional
	@Override
	public OrganizationExtendVo updateAndBindDictItem(OrganizationExtendVo vo, String id) {
		Validate.notNull(vo, "扩展组织机构为空，请检查!");
		Validate.notNull(id, "数据字典值为空请检查!");
		Validate.notNull(vo.getOrganization(), "组织机构为空请检查!");

		// Old rows for the code are deleted before the new mapping is bound below.
		dictItemOrgMappingRepository.deleteByOrgCode(vo.getOrganization().getCode());

		// The update runs between the delete and the bind, so a failure here also restores the
		// deleted mapping rows.
		OrganizationExtendVo organizationExtendVo = organizationExtendService.update(vo);
		// bindOrgDictItem then inserts the single mapping row for the code.
		this.bindOrgDictItem(vo.getOrganization().getCode(), id);
		return organizationExtendVo;
	}

	@Transactional
	@Override
	public void bindOrgDictItem(String code, String dictItemId) {
		Validate.notBlank(code, "进行组织机构-层级绑定时，必须指定当前的组织机构信息!!");
		Validate.notBlank(dictItemId, "进行组织机构-层级绑定时,至少传入数据字典值一个信息!!");
		OrganizationVo organization = organizationService.findByCode(code);
		Validate.notNull(organization, "未找到组织机构：%s", code);
		DictItemVo vo = this.dictItemService.findDetailsById(dictItemId);
		Validate.notNull(vo, "未找到数据字典值");

		DictItemOrgMappingEntity mapping = new DictItemOrgMappingEntity();
		// The mapping refers to the existing item through this id; the other fields are copied
		// from the loaded vo.
		DictItemEntity current = new DictItemEntity();
		current.setId(dictItemId);
		current.setDictKey(vo.getDictKey());
		current.setDictValue(vo.getDictValue());
		current.setDictSort(vo.getDictSort());
		mapping.setDictItem(current);
		mapping.setOrgCode(code);

		this.dictItemOrgMappingRepository.save(mapping);
	}

	@Override
	public Page<OrganizationVo> queryPage(String dictItem, Pageable pageable) {
		Page<OrganizationVo> page;
		if (StringUtils.isBlank(dictItem)) {
			page = new PageImpl<>(Lists.newArrayList(), pageable, 0);
			return page;
		}
		DictItemVo vo = this.dictItemService.findDetailsById(dictItem);
		// Example: an item with dictSort 3 gives sort 2, so rows whose item has dict_sort 2 are
		// returned; dictSort 1 or less gives an empty page.
		Integer sort = vo.getDictSort() - 1;
		if (sort < 1) {
			page = new PageImpl<>(Lists.newArrayList(), pageable, 0);
			return page;
		}
		Page<DictItemOrgMappingEntity> entityPage = this.dictItemOrgMappingRepository.queryPage(sort, pageable);
		List<DictItemOrgMappingEntity> content = entityPage.getContent();
		List<OrganizationVo> vos = new ArrayList<>();
		if (!content.isEmpty()) {
			for (DictItemOrgMappingEntity entity : content) {
				// One organization lookup per row; the total comes from the mapping count query,
				// not from these results.
				OrganizationVo organizationVo = this.organizationService.findByCode(entity.getOrgCode());
				vos.add(organizationVo);
			}
			page = new PageImpl<OrganizationVo>(new ArrayList<OrganizationVo>(vos), pageable,
					entityPage.getTotalElements());
		} else {
			page = new PageImpl<>(Lists.newArrayList(), pageable, 0);
		}
		return page;
	}

	@Override
	public Page<DictItemOrgMappingQueryVo> findByConditions(String id, String orgName, String code, String createUser,
			Integer tstatus, Pageable pageable) {
		// A null pageable falls back to the first page of 50.
		pageable = ObjectUtils.defaultIfNull(pageable, PageRequest.of(0, 50));
		Page<DictItemOrgMappingQueryVo> page;

		// All five keys are always present, even when null, and the custom repository decides how
		// each one filters.
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("id", id);
		parameters.put("code", code);
		parameters.put("tstatus", tstatus);
		parameters.put("orgName", orgName);
		parameters.put("createUser", createUser);

		page = dictItemOrgMappingRepository.findByConditions(parameters, pageable);
		return page;
	}

	@Override
	public List<OrganizationVo> findOrgByConditions(String dictItem, String name) {
		if (StringUtils.isBlank(dictItem)) {
			return Lists.newArrayList();
		}
		DictItemVo vo = this.dictItemService.findDetailsById(dictItem);
		Integer sort = Integer.parseInt(vo.getDictValue());
		Map<String, Object> parameters = new HashMap<>();
		// Example: dictValue "3" sends dictValue 2 with the name; "1" or lower returns an empty
		// list without querying.
		if (sort <= 1) {
			return Lists.newArrayList();
		} else {
			Integer dictValue = sort - 1;
			parameters.put("dictValue", dictValue);
			parameters.put("name", name);
		}

		List<DictItemOrgMappingEntity> entityList = this.dictItemOrgMappingRepository
				.findOrgByConditions(parameters);

		List<OrganizationVo> vos = new ArrayList<OrganizationVo>();
		if (!entityList.isEmpty()) {
			for (DictItemOrgMappingEntity entity : entityList) {
				// The result is unpaged, with one organization lookup for each matching row.
				OrganizationVo organizationVo = this.organizationService.findByCode(entity.getOrgCode());
				vos.add(organizationVo);
			}
		}
		return vos;
	}

	@Override
	public JSONObject findDetailByCode(String code) {
		// A null code fails here with NullPointerException; a code without a mapping fails on the
		// next check.
		Validate.notNull(code, "根据组织编码查询组织信息");
		DictItemOrgMappingEntity entity = this.dictItemOrgMappingRepository.findByOrgCode(code);
		Validate.notNull(entity, "未找到组织编码为[%s]的数据字典映射,请检查!", code);
		// dictItem is named in the white list, and buildProperty reads vo.getDictItem() for the
		// item id and key.
		DictItemOrgMappingVo vo = this.nebulaToolkitService.copyObjectByWhiteList(entity,
				DictItemOrgMappingVo.class, LinkedHashSet.class, ArrayList.class, "dictItem");
		return this.buildProperty(vo);
	}

	private JSONObject buildProperty(DictItemOrgMappingVo vo) {
		// The code lookup only supplies the id; findDetailsById then provides every field written
		// below, including the parent.
		OrganizationVo organization = this.organizationService.findByCode(vo.getOrgCode());
		Validate.notNull(organization, "不存在code为[%s]的组织机构,请检查!", vo.getOrgCode());
		OrganizationVo org1 = this.organizationService.findDetailsById(organization.getId());
		JSONObject jsonitem = new JSONObject();
		jsonitem.put("id", org1.getId());
		jsonitem.put("code", org1.getCode());
		jsonitem.put("orgName", org1.getOrgName());
		jsonitem.put("dictItemId", vo.getDictItem().getId());
		// The dictValue key carries the item's dictKey, not its dictValue.
		jsonitem.put("dictValue", vo.getDictItem().getDictKey());
		if (org1.getParent() != null) {
			jsonitem.put("parentName", org1.getParent().getOrgName());
		} else {
			// The key is written as null when there is no parent, so it is always present in the
			// map.
			jsonitem.put("parentName", null);
		}
		jsonitem.put("tstatus", org1.getTstatus());
		jsonitem.put("createUser", org1.getCreateUser());
		jsonitem.put("createTime", org1.getCreateTime());
		jsonitem.put("updateTime", org1.getUpdateTime());
		jsonitem.put("updateUser", org1.getUpdateUser());
		return jsonitem;
	}
}
