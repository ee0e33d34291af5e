/*
 * Implements the organization service by forwarding calls to the injected Feign client and turning
 * each returned ResponseModel into value objects through JsonUtils.convert with a TypeReference or
 * class. Write operations check their arguments locally with Validate, call the client, then
 * require response.getSuccess(). If the remote call failed, they throw an IllegalArgumentException
 * carrying the remote error message. Read operations mostly skip the success check and take
 * getSuccessDataOrElse with a fallback of null, an empty list or an empty set. The Feign client is
 * the only shared state, and findParentsByLevel is the one method that reuses another method of
 * this class instead of calling the client directly.
 */
package com.torvevio.platform.user.service.feign.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.NebulaServiceMethod.ScopeType;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.service.feign.OrganizationFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

public class OrganizationServiceImpl implements OrganizationService {

	/**
	 * Remote client that does the actual persistence and lookup work; Spring injects it, so the
	 * class must be used as a bean, not built with new.
	 */
	@Autowired
    private OrganizationFeignClient organizationFeignClient;
	@Override
	@NebulaServiceMethod(name = "OrganizationService.create", desc = "组织机构创建服务源", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	public OrganizationVo create(OrganizationVo organization) {
		// Create rejects any organization that already carries an id, then requires name,
		// description and type. The code is only checked for null, so an empty string code passes
		// locally.
		Validate.notNull(organization, "组织机构信息不能为空，请检查");
        Validate.isTrue(StringUtils.isBlank(organization.getId()), "添加组织机构时，不能传入组织机构id,请重新添加!!");
        String orgName = organization.getOrgName();
        Validate.notBlank(orgName, "组织机构名称不能为空，请检查!!");
        Validate.notBlank(organization.getDescription(), "组织机构描述不能为空，请检查!!");
        Validate.notNull(organization.getType(), "组织机构类型不能为空，请检查!!");
        String code = organization.getCode();
        Validate.notNull(code, "组织机构编号不能为空");
        ResponseModel response = organizationFeignClient.create(organization);
        // A failed remote create raises IllegalArgumentException with the remote error message, so
        // callers never see a result from a failed write.
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
        // The remote data is converted into an OrganizationVo; if the response has no data, null
        // is what gets passed to the converter.
        return JsonUtils.convert(response.getSuccessDataOrElse(null),OrganizationVo.class);
	}

	@Override
	@NebulaServiceMethod(name = "OrganizationService.update", desc = "组织机构更新服务源", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	public OrganizationVo update(OrganizationVo organization) {
		Validate.notNull(organization, "组织机构信息不能为空，请检查");
        // Unlike create, update demands an id and does not re-check type or code; only name and
        // description are required again.
        Validate.notBlank(organization.getId(), "修改组织机构时，id不能为空,请重新添加!!");
        String orgName = organization.getOrgName();
        Validate.notBlank(orgName, "组织机构名称不能为空，请检查!!");
        Validate.notBlank(organization.getDescription(), "组织机构描述不能为空，请检查!!");
        ResponseModel response = organizationFeignClient.update(organization);
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
        return JsonUtils.convert(response.getSuccessDataOrElse(null),OrganizationVo.class);
	}

	@Override
	public OrganizationVo updateStatus(String orgId) {
		// Only the id is validated; the remote side decides the new status, and the changed
		// organization is converted from the response.
		Validate.notBlank(orgId, "组织机构id不能为空，请检查");
		ResponseModel response = organizationFeignClient.updateStatus(orgId);
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
        return JsonUtils.convert(response.getSuccessDataOrElse(null),OrganizationVo.class);
	}

	@Override
	public Set<OrganizationVo> enables(String[] orgIds) {
		// Validate.notEmpty rejects both a null array and a zero-length array before anything is
		// sent.
		Validate.notEmpty(orgIds, "组织机构id不能为空，请检查");
		ResponseModel response = organizationFeignClient.enables(orgIds);
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
        // The anonymous TypeReference subclass keeps the generic type Set<OrganizationVo> at
        // runtime so the response data can be converted element by element. An empty HashSet is
        // the fallback when there is no data.
        return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()),new TypeReference<Set<OrganizationVo>>() {});
	}

	@Override
	public Set<OrganizationVo> disables(String[] orgIds) {
		// Same contract as enables: a non-empty id array in, and the affected organizations back
		// as a set.
		Validate.notEmpty(orgIds, "组织机构id不能为空，请检查");
		ResponseModel response = organizationFeignClient.disables(orgIds);
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
        return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()),new TypeReference<Set<OrganizationVo>>() {});
	}

	@Override
	public void bindParent(String currentOrgId, String parentOrgId) {
		Validate.notBlank(currentOrgId, "指定的组织机构必须传入!!");
        Validate.notBlank(parentOrgId, "指定的父级组织机构必须传入!!");
        // StringUtils.equals is case-sensitive, so binding "A1" to "A1" is rejected here, while
        // "A1" and "a1" pass on to the remote call.
        Validate.isTrue(!StringUtils.equals(currentOrgId, parentOrgId), "绑定组织机构时，不能自己绑定自己!!");
        ResponseModel response = organizationFeignClient.bindParent(currentOrgId, parentOrgId);
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
	}

	@Override
	public void unbindParent(String currentOrgId) {
		Validate.notBlank(currentOrgId, "进行绑定结构消除时，必须指定当前的组织机构信息!!");
        ResponseModel response = organizationFeignClient.unbindParent(currentOrgId);
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
	}

	@Override
	public void rebindParent(String currentOrgId, String parentOrgId) {
		// No local checks: null or blank ids are forwarded as given, and only the remote success
		// flag can stop the operation.
		ResponseModel response = organizationFeignClient.reBindParent(currentOrgId, parentOrgId);
		Validate.isTrue(response.getSuccess(),response.getErrorMsg());
	}

	@Override
	public void bindUsers(String currentOrgId, String[] userIds) {
		Validate.notBlank(currentOrgId, "进行组织机构-人员绑定时，必须指定当前的组织机构信息!!");
        // Both null and zero-length arrays are rejected here, with the same effect as
        // Validate.notEmpty.
        Validate.isTrue(userIds != null && userIds.length > 0, "进行组织机构-人员绑定时,至少传入一个人员编号信息!!");
        ResponseModel response = organizationFeignClient.bindUsers(currentOrgId, userIds);
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
	}

	@Override
	public void rebindUsers(String currentOrgId, String[] userIds) {
		Validate.notBlank(currentOrgId, "进行组织机构-人员绑定时，必须指定当前的组织机构信息!!");
		// Only the organization id is checked; userIds may be null or empty and is forwarded
		// unchanged.
		ResponseModel response = organizationFeignClient.rebindUsers(currentOrgId, userIds);
		Validate.isTrue(response.getSuccess(),response.getErrorMsg());
	}

	@Override
	public void unbindUsers(String currentOrgId, String[] userId) {
		Validate.notBlank(currentOrgId, "进行组织机构-人员解绑时，必须指定当前的组织机构信息!!");
        // Only null is rejected, so an empty user id array still reaches the remote unbind call.
        Validate.notNull(userId, "进行组织机构-人员解绑时，必须指定当前的人员信息!!");
        ResponseModel response = organizationFeignClient.unbindUsers(currentOrgId, userId);
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
	}

	@Override
	public List<OrganizationVo> findByNullParent() {
		// Read methods like this one do not check the success flag; the result rests entirely on
		// getSuccessDataOrElse, with an empty list as the fallback.
		ResponseModel response = organizationFeignClient.findByNullParent();
		return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),new TypeReference<List<OrganizationVo>>() {});
	}

	@Override
	public List<OrganizationVo> findByParent(String parentId) {
		ResponseModel response = organizationFeignClient.findByParent(parentId);
		return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),new TypeReference<List<OrganizationVo>>() {});
	}

	@Override
	@NebulaServiceMethod(name = "OrganizationService.findTreeByConditions", desc = "根据条件查询组织机构树", returnPropertiesFilter = "parent", scope = ScopeType.READ)
	public List<OrganizationVo> findTreeByConditions(InvokeParams invokeParams) {
		// A null invokeParams is replaced by a fresh InvokeParams, so the method can be called
		// without any conditions.
		invokeParams = ObjectUtils.defaultIfNull(invokeParams, new InvokeParams());
		Map<String, Object> parameters = invokeParams.getInvokeParams();
		// For each condition, a missing key or a null value becomes null; any other value is
		// turned into text with toString, so an Integer code 1001 is sent as "1001".
		String id = parameters.get("id") == null ? null : parameters.get("id").toString();
		String code = parameters.get("code") == null ? null : parameters.get("code").toString();
		String orgName = parameters.get("orgName") == null ? null : parameters.get("orgName").toString();
		// tstatus is cast rather than converted, so its value must already be an Integer; a String
		// such as "1" throws ClassCastException here.
		Integer tstatus = parameters.get("tstatus") == null ? null : (Integer) parameters.get("tstatus");
		ResponseModel response = organizationFeignClient.findTreeByConditions(id, code, orgName, tstatus);
		return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),new TypeReference<List<OrganizationVo>>() {});
	}

	@Override
	@NebulaServiceMethod(name = "OrganizationService.findByNullParentAndStatus", desc = "根据状态查询组织机构的最顶级数据", returnPropertiesFilter = "", scope = ScopeType.READ)
	public List<OrganizationVo> findByNullParentAndStatus(@ServiceMethodParam(name = "status") Integer status) {
		ResponseModel response = organizationFeignClient.findByNullParentAndStatus(status);
		return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),new TypeReference<List<OrganizationVo>>(){});
	}

	@Override
	@NebulaServiceMethod(name = "OrganizationService.findByParentAndStatus", desc = "根据父级ID和状态查询组织机构的最顶级数据", returnPropertiesFilter = "", scope = ScopeType.READ)
	public List<OrganizationVo> findByParentAndStatus(@ServiceMethodParam(name = "parentId") String parentId,
			@ServiceMethodParam(name = "status") Integer status) {
		ResponseModel response = organizationFeignClient.findByParentAndStatus(parentId,status);
		return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),new TypeReference<List<OrganizationVo>>() {});
	}

	@Override
	public JSONArray findByOrgName(String orgName) {
		ResponseModel response = organizationFeignClient.findByOrgName(orgName);
		// Returns an empty fastjson array when the call failed or carried no data. Otherwise the
		// data is serialized to JSON text and re-parsed, which requires the data to serialize as a
		// JSON array.
		if(!response.getSuccess()||response.getData()==null)
			return new JSONArray();
		return JSON.parseArray(JSON.toJSONString(response.getData()));
	}

	@Override
	public JSONArray findByUserId(String userId) {
		ResponseModel response = organizationFeignClient.findByUserId(userId);
		// Unlike findByOrgName, only missing data is checked; the success flag is ignored before
		// the same serialize-then-parse round trip.
		if(response.getData()==null)return new JSONArray();
		return JSON.parseArray(JSON.toJSONString(response.getData()));
	}

	@Override
	@NebulaServiceMethod(name = "OrganizationService.findDetailsById", desc = "根据组织机构ID查询明细服务源", returnPropertiesFilter = "parent,child,roles,users,positions", scope = ScopeType.READ)
	public OrganizationVo findDetailsById(@ServiceMethodParam(name = "id") String id) {
		// A blank id returns null without a remote call.
		if (StringUtils.isBlank(id)) {
            return null;
        }
		ResponseModel response = organizationFeignClient.findDetailsById(id);
		return JsonUtils.convert(response.getSuccessDataOrElse(null),OrganizationVo.class);
	}

	@Override
	public Object[] findUnbindOrgById(String orgId) {
		ResponseModel response = organizationFeignClient.findUnbindOrgById(orgId);
		// Falls back to an empty Object array when the response has no data, before conversion.
		return JsonUtils.convert(response.getSuccessDataOrElse(new Object[0]),new TypeReference<Object[]>(){});
	}

	@Override
	public List<OrganizationVo> findAll() {
		ResponseModel response = organizationFeignClient.findAll();
		return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),new TypeReference<List<OrganizationVo>>(){});
	}

	@Override
	public OrganizationVo findMainOrgByUserId(String userId) {
		// A blank user id short-circuits to null with no remote lookup.
		if (StringUtils.isBlank(userId)) {
            return null;
        }
		ResponseModel response = organizationFeignClient.findMainOrgByUserId(userId);
		return JsonUtils.convert(response.getSuccessDataOrElse(null),OrganizationVo.class);
	}

	@Override
	public void updateUserMainOrg(String userId, String orgId) {
	    // Both ids must be non-blank. A failed remote update throws with the remote error message,
	    // just as the other write methods do.
	    Validate.notBlank(userId, "用户ID不能为空");
	    Validate.notBlank(orgId, "组织机构ID不能为空");
	    ResponseModel response = organizationFeignClient.updateUserMainOrg(userId, orgId);
	    Validate.isTrue(response.getSuccess(),response.getErrorMsg());
	}

	@Override
	public Set<OrganizationVo> findOrgByUserId(String userId) {
		// A blank user id yields a new empty mutable set instead of calling the remote service.
		if (StringUtils.isBlank(userId)) {
            return Sets.newHashSet();
        }
		ResponseModel response = organizationFeignClient.findOrgByUserId(userId);
		return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()),new TypeReference<Set<OrganizationVo>>(){});
	}

	@Override
	public Set<OrganizationVo> findByIds(List<String> ids) {
		// The id list is forwarded as is, with no null or empty check; the fallback is an empty
		// set.
		ResponseModel response = organizationFeignClient.findByIds(ids);
		return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()),new TypeReference<Set<OrganizationVo>>(){});
	}

	@Override
	public OrganizationVo findById(String id) {
		ResponseModel response = organizationFeignClient.findById(id);
		return JsonUtils.convert(response.getSuccessDataOrElse(null),OrganizationVo.class);
	}

	@Override
	public Set<OrganizationVo> findByOrgNameLike(String orgName) {
		ResponseModel response = organizationFeignClient.findByOrgNameLike(orgName);
		return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()),new TypeReference<Set<OrganizationVo>>(){});
	}

	@Override
	public OrganizationVo findByCode(String code) {
		ResponseModel response = organizationFeignClient.findByCode(code);
		return JsonUtils.convert(response.getSuccessDataOrElse(null),OrganizationVo.class);
	}

	@Override
	public OrganizationVo findByChild(String childId) {
		if (StringUtils.isBlank(childId)) {
            return null;
        }
		ResponseModel response = organizationFeignClient.findByChild(childId);
		return JsonUtils.convert(response.getSuccessDataOrElse(null),OrganizationVo.class);
	}

	@Override
	public Set<OrganizationVo> findByPrincipal(Integer type, Principal principal) {
        // Only type is required; the principal is forwarded even when it is null.
        Validate.notNull(type, "传入类型不能为空，请检查");
        ResponseModel response = organizationFeignClient.findByPrincipal(type, principal);
        return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()),new TypeReference<Set<OrganizationVo>>(){});
	}

	@Override
	public Set<OrganizationVo> findByTypeAndLevel(Integer type, String account, Integer level) {
		Validate.notNull(type, "传入类型不能为空，请检查");
        // account is checked for null only, so an empty account name still reaches the remote
        // query.
        Validate.notNull(account, "传入账号名不能为空，请检查");
        Validate.notNull(level, "传入层级不能为空，请检查");
        ResponseModel response = organizationFeignClient.findByTypeAndLevel(type, account, level);
        return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()),new TypeReference<Set<OrganizationVo>>(){});
	}

	@Override
	public void mergeOrgById(String id, String currentOrgId) {
	    // The remote call takes the arguments as (currentOrgId, id), the reverse of this method's
	    // parameter order. Keep that swap if either signature changes.
	    Validate.notBlank(currentOrgId, "合并指定的组织机构必须传入!!");
        Validate.notBlank(id, "被合并的组织机构必须传入!!");
        // Merging an organization into itself is refused locally, using the same case-sensitive
        // comparison as bindParent.
        Validate.isTrue(!StringUtils.equals(currentOrgId, id), "不能合并自己，请检查!");
        
        ResponseModel response = organizationFeignClient.mergeOrgById(currentOrgId, id);
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
	}

	@Override
	@NebulaServiceMethod(name = "OrganizationService.bindRegions", desc = "绑定指定组织机构的行政区域", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	public void bindRegions(@ServiceMethodParam(name = "orgId") String orgId,
			@ServiceMethodParam(name = "regionIds") String[] regionIds) {
		Validate.notBlank(orgId, "组织机构ID不能为空");
        // Binding needs at least one region id; a null or empty array fails before the remote
        // call.
        Validate.notEmpty(regionIds, "行政区域ID集合不能为空");
        ResponseModel response = organizationFeignClient.bindRegions(orgId, regionIds);
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
	}

	@Override
	@NebulaServiceMethod(name = "OrganizationService.rebindRegions", desc = "重新绑定指定组织机构的行政区域", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	public void rebindRegions(@ServiceMethodParam(name = "orgId") String orgId,
			@ServiceMethodParam(name = "regionIds") String[] regionIds) {
		Validate.notBlank(orgId, "组织机构ID不能为空");
		// Unlike bind and unbind, rebind leaves regionIds unchecked, so a null or empty array is
		// passed to the remote side unchanged.
		ResponseModel response = organizationFeignClient.rebindRegions(orgId, regionIds);
		Validate.isTrue(response.getSuccess(),response.getErrorMsg());
	}

	@Override
	@NebulaServiceMethod(name = "OrganizationService.unbindRegions", desc = "解绑指定组织机构的行政区域", returnPropertiesFilter = "", scope = ScopeType.WRITE)
	public void unbindRegions(@ServiceMethodParam(name = "orgId") String orgId,
			@ServiceMethodParam(name = "regionIds") String[] regionIds) {
		Validate.notBlank(orgId, "组织机构ID不能为空");
        // Unbinding likewise requires a non-empty region id array and a non-blank organization id.
        Validate.notEmpty(regionIds, "行政区域ID集合不能为空");
        ResponseModel response = organizationFeignClient.unbindRegions(orgId, regionIds);
        Validate.isTrue(response.getSuccess(),response.getErrorMsg());
	}

	@Override
	public List<OrganizationVo> findChildrenByIdsOrCodes(String[] ids, String[] codes) {
		// Both arrays are forwarded unchecked, and either may be null; the fallback result is an
		// empty list.
		ResponseModel response = organizationFeignClient.findChildrenByIdsOrCodes(ids, codes);
		return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),new TypeReference<List<OrganizationVo>>() {});
	}

	@Override
	@NebulaServiceMethod(name = "OrganizationService.findByIdStruSelfAndDescendant", desc = "根据ID查询当前组织及当前组织的所有下级,以一维数组的格式返回数据", returnPropertiesFilter = "parent", scope = ScopeType.READ)
	public List<OrganizationVo> findByIdStruSelfAndDescendant(@ServiceMethodParam(name = "id") String id) {
		// The id is not validated locally; an empty list is the fallback when the response has no
		// data.
		ResponseModel response = organizationFeignClient.findByIdStruSelfAndDescendant(id);
		return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),new TypeReference<List<OrganizationVo>>() {});
	}

	@Override
	@NebulaServiceMethod(name = "OrganizationService.findByLevel", desc = "根据组织层级查询组织机构", returnPropertiesFilter = "", scope = ScopeType.READ)
	public List<OrganizationVo> findByLevel(@ServiceMethodParam(name = "level") Integer level) {
		// A null level returns an empty list without a remote call.
		if(level==null)return Lists.newArrayList();
		ResponseModel response = organizationFeignClient.findByLevel(level);
		return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),new TypeReference<List<OrganizationVo>>() {});
	}

	@Override
	@NebulaServiceMethod(name = "OrganizationService.findParentsByLevel", desc = "根据层级查询上级组织机构", returnPropertiesFilter = "", scope = ScopeType.READ)
	public List<OrganizationVo> findParentsByLevel(@ServiceMethodParam(name = "level") Integer level) {
		// Levels below 2 have no parent level, so null, 1, 0 and negative values return an empty
		// list. Otherwise the level is lowered by one and findByLevel is reused; for example,
		// level 3 queries findByLevel(2).
		if(level==null||level<=1)return Lists.newArrayList();
		level--;
		return findByLevel(level);
	}

}
