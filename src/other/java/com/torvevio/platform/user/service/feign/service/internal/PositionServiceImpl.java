/*
 * Implements the position service on the client side by sending every operation to a remote Feign
 * client and reading the untyped ResponseModel payload back as position or user value objects
 * through JsonUtils. Operations that change data check their arguments locally with Validate
 * first, then require the response success flag, so a failed remote call surfaces as an
 * IllegalArgumentException carrying the remote error message. Most lookups skip the success check
 * and give the conversion a fallback instead: null for single objects, an empty list or set for
 * collections. Map-based queries unpack known keys into separate client arguments together with
 * the page number and size. The injected client is the only shared state.
 */
package com.torvevio.platform.user.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.PageUtils;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.vo.PositionSimpleVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.user.service.feign.PositionFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;

/**
 * 远程用户中心接口实现类
 *
 */
public class PositionServiceImpl implements PositionService {

    /**
     * Injected by Spring and the only state in the class; every method except unbindParent calls
     * through it, so the class works only as a managed bean.
     */
    @Autowired
    private PositionFeignClient positionFeignClient;

    /**
     * Unpacks nine named filters from the map and passes them to the client with page number and
     * size as separate arguments. Absent keys become null arguments, and a null map becomes an
     * empty one, so every filter is null. pageable is dereferenced here and must be non-null; the
     * overload below supplies a default.
     */
    @Override
    public Page<PositionVo> findByConditions(Map<String, Object> conditions, Pageable pageable) {
        if (conditions == null) {
            conditions = Maps.newHashMap();
        }
        // Each value is cast to its expected type, so a caller who puts, say, a Long under tstatus
        // gets a ClassCastException before any remote call is made.
        String nameEqual = (String) conditions.get("nameEqual");
        Integer tstatus = (Integer) conditions.get("tstatus");
        Integer flag = (Integer) conditions.get("flag");
        List<String> ids = (List<String>) conditions.get("ids");
        List<String> codes = (List<String>) conditions.get("codes");
        String name = (String) conditions.get("name");
        String userName = (String) conditions.get("userName");
        String positionLevel = (String) conditions.get("positionLevel");
        String orgName = (String) conditions.get("orgName");

        ResponseModel response = this.positionFeignClient.findByConditions(nameEqual, tstatus, flag, ids, codes, name, userName, positionLevel, orgName, pageable.getPageNumber(), pageable.getPageSize());
        Object data = response.getSuccessDataOrElse(null);
        // 远端无数据时返回空分页
        if (data == null) {
            // The empty page keeps the caller's pageable with a total of 0, so its page number and
            // size still match the request.
            return new PageImpl<PositionVo>(Lists.newArrayList(), pageable, 0L);
        }
        // The payload is turned into a JSON object and handed to PageUtils.convert2Page; the
        // TypeReference makes it read the page content as a list of PositionVo.
        return PageUtils.convert2Page(JsonUtils.toJSONObject(data), new TypeReference<List<PositionVo>>() {
        });
    }

    /**
     * A READ-scoped method registered as PositionService.findByConditions. It takes its filter map
     * from InvokeParams and then follows the same path as the map-based overload.
     */
    @NebulaServiceMethod(name = "PositionService.findByConditions", desc = "条件查询职位列表", scope = NebulaServiceMethod.ScopeType.READ, returnPropertiesFilter = "positionLevel,parent,organization")
    @Override
    public Page<PositionVo> findByConditions(@ServiceMethodParam(name = "pageable") Pageable pageable, InvokeParams invokeParams) {
        // A missing pageable becomes page 0 of size 50, so a caller who omits paging gets at most
        // the first 50 matches.
        pageable = ObjectUtils.defaultIfNull(pageable, PageRequest.of(0, 50));

        // Substituting a fresh InvokeParams avoids a dereference of null; the map-based overload
        // also copes if the resulting map is null.
        invokeParams = ObjectUtils.defaultIfNull(invokeParams, new InvokeParams());
        Map<String, Object> params = invokeParams.getInvokeParams();

        return findByConditions(params, pageable);
    }


    @Override
    public PositionVo create(PositionVo position) {
        // All checks run before any remote call. The position must be present, its id must be
        // blank because this is a create, its name must be non-blank, and its code must be
        // non-null; a blank code still passes.
        Validate.notNull(position, "岗位信息不能为空，请检查");
        Validate.isTrue(StringUtils.isBlank(position.getId()), "添加岗位时，不能传入岗位id,请重新添加!!");
        Validate.notBlank(position.getName(), "岗位名称不能为空，请检查!!");
        Validate.notNull(position.getCode(), "岗位编号不能为空");

        ResponseModel response = this.positionFeignClient.create(position);
        // If the success flag is false, Validate.isTrue throws IllegalArgumentException with the
        // remote error message, so the conversion below never sees a failed response.
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return JsonUtils.convert(response.getSuccessDataOrElse(null), PositionVo.class);
    }

    @Override
    public PositionVo update(PositionVo position) {
        Validate.notNull(position, "岗位信息不能为空，请检查");
        // This is the reverse of create: here the id is required, and the code is not checked at
        // all.
        Validate.isTrue(!StringUtils.isBlank(position.getId()), "修改岗位时，必须传入岗位id,请重新修改!!");
        Validate.notBlank(position.getName(), "岗位名称不能为空，请检查!!");

        ResponseModel response = this.positionFeignClient.update(position);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return JsonUtils.convert(response.getSuccessDataOrElse(null), PositionVo.class);
    }

    @Override
    public PositionVo updateStatus(String id) {
        Validate.notBlank(id, "岗位id不能为空，请检查");

        ResponseModel response = this.positionFeignClient.updateStatus(id);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return JsonUtils.convert(response.getSuccessDataOrElse(null), PositionVo.class);
    }

    @Override
    public void bindOrg(String organizationId, String positionId) {
        Validate.notBlank(organizationId, "组织机构ID不能为空!");
        Validate.notBlank(positionId, "岗位ID不能为空!");

        ResponseModel response = this.positionFeignClient.bindOrg(organizationId, positionId);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    @Override
    public void unbindOrg(String positionId) {
        Validate.notBlank(positionId, "岗位ID不能为空!");

        ResponseModel response = this.positionFeignClient.unbindOrg(positionId);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    @Override
    public void reBindOrg(String rebindOrganizationId, String unbindPositionId) {
        Validate.notBlank(rebindOrganizationId, "组织机构ID不能为空!");
        Validate.notBlank(unbindPositionId, "岗位ID不能为空!");

        ResponseModel response = this.positionFeignClient.reBindOrg(rebindOrganizationId, unbindPositionId);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }
    @Override
    public void rebindUsers(String []userIds, String unbindPositionId) {
        // userIds is not checked here. It is passed after the position id, which is the argument
        // order the client method takes.
        Validate.notBlank(unbindPositionId, "岗位ID不能为空!");

        ResponseModel response = this.positionFeignClient.rebindUsers(unbindPositionId, userIds);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    @Override
    public void bindUsersAndPosition(List<String> userIds, String positionId) {
        Validate.isTrue((!CollectionUtils.isEmpty(userIds)), "用户ID集合不能为空，请检查！");
        // The list is copied into a String array of matching size because the client takes an
        // array; positionId goes through without a local check.
        String[] array = new String[userIds.size()];
        userIds.toArray(array);
        ResponseModel response = this.positionFeignClient.bindUsers(positionId, array);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    @Override
    public void unbindUsersAndPosition(List<String> userIds, String unbindPositionId) {
        Validate.isTrue((!CollectionUtils.isEmpty(userIds)), "用户ID集合不能为空，请检查！");
        String[] array = new String[userIds.size()];
        userIds.toArray(array);
        ResponseModel response = this.positionFeignClient.unbindUsersAndPosition(unbindPositionId, array);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());

    }

    @Override
    public PositionVo findDetailsById(String positionId) {
        // This lookup has neither an argument check nor a success check; the payload is converted
        // with null as the fallback value.
        ResponseModel response = this.positionFeignClient.findDetailsById(positionId);
        return JsonUtils.convert(response.getSuccessDataOrElse(null), PositionVo.class);
    }

    @Override
    public List<PositionVo> findByUserId(String userId) {
        Validate.notBlank(userId, "传入的用户ID不能为空！");
        ResponseModel response = this.positionFeignClient.findByUserId(userId);
        // An empty list is the fallback given to the conversion, whereas the single-object lookups
        // pass null.
        return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),
                new TypeReference<List<PositionVo>>() {
                });
    }

    @Override
    public List<PositionVo> findByUserAccount(String userAccount) {
        Validate.notBlank(userAccount, "传入的用户Account不能为空！");
        ResponseModel response = this.positionFeignClient.findByUserAccount(userAccount);
        return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),
                new TypeReference<List<PositionVo>>() {
                });
    }

    @Override
    public Set<PositionVo> findByIds(List<String> ids) {
        ResponseModel response = this.positionFeignClient.findByIds(ids);
        // The target type is a Set, so positions that PositionVo equality treats as the same
        // collapse into one entry.
        return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()),
                new TypeReference<Set<PositionVo>>() {
                });
    }

    public PositionVo findByCode(String code) {
        ResponseModel response = this.positionFeignClient.findByCode(code);
        return JsonUtils.convert(response.getSuccessDataOrElse(null), PositionVo.class);

    }

    @Override
    public UserVo changePosition(String positionId, String userId) {
        Validate.notBlank(positionId, "切换岗位id不能为空");
        Validate.notBlank(userId, "用户id不能为空");

        ResponseModel response = this.positionFeignClient.changePosition(positionId, userId);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        // The payload is read as a UserVo rather than a PositionVo.
        return JsonUtils.convert(response.getSuccessDataOrElse(null), UserVo.class);

    }

    @Override
    public PositionVo findMainPositionByUserId(String userId) {
        Validate.notBlank(userId, "传入的用户id不能为空");

        ResponseModel response = this.positionFeignClient.findMainPositionByUserId(userId);
        return JsonUtils.convert(response.getSuccessDataOrElse(null), PositionVo.class);

    }

    @Override
    public List<PositionVo> findAll() {
        ResponseModel response = this.positionFeignClient.findAll();
        return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<PositionVo>>() {

        });
    }

    @Override
    public List<PositionVo> findByStatus(Integer status) {
        Validate.notNull(status, "状态不能为空");
        ResponseModel response = this.positionFeignClient.findByStatus(status);
        return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<PositionVo>>() {

        });
    }

    @Override
    public Set<PositionVo> findByPrincipal(Integer organizationLevel, Principal principal) {
        Validate.notNull(organizationLevel, "传入类型不能为空，请检查");
        // Only organizationLevel is required; principal is forwarded as given, null included.
        ResponseModel response = this.positionFeignClient.findByPrincipal(organizationLevel, principal);
        return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()), new TypeReference<Set<PositionVo>>() {

        });
    }


    @Override
    public Set<PositionVo> findByTypeAndLevel(Integer organizationLevel, Principal principal, Integer positionLevel) {
        Validate.notNull(organizationLevel, "传入类型不能为空，请检查");
        Validate.notNull(positionLevel, "传入层级不能为空，请检查");

        ResponseModel response = this.positionFeignClient.findByTypeAndLevel(organizationLevel, principal, positionLevel);
        return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()), new TypeReference<Set<PositionVo>>() {

        });
    }

    @Override
    public PositionVo createByPositionLevelCode(String positionLevelCode) {
        // Only null is rejected, so an empty code still reaches the remote side, and the response
        // success flag is not checked.
        Validate.notNull(positionLevelCode, "传入层级编码不能为空，请检查");
        ResponseModel response = this.positionFeignClient.createByPositionLevelCode(positionLevelCode);
        return JsonUtils.convert(response.getSuccessDataOrElse(null), PositionVo.class);
    }

    @Override
    public List<PositionVo> findDetailsByOrgCode(String orgCode) {
        // A blank code returns an empty list straight away, without calling the remote side.
        if(StringUtils.isBlank(orgCode)) {
            return Lists.newArrayList();
        }
        ResponseModel response = this.positionFeignClient.findDetailsByOrgCode(orgCode);
        return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<PositionVo>>() {

        });
    }

    @Override
    public List<PositionVo> findDetailsByCode(String positionCode) {
        if (StringUtils.isBlank(positionCode)) {
            return Lists.newArrayList();
        }
        ResponseModel response = this.positionFeignClient.findDetailsByCode(positionCode);
        return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<PositionVo>>() {

        });
    }

    @Override
    public PositionVo findPositionDetailByCode(String positionCode) {
        ResponseModel response = this.positionFeignClient.findPositionDetailByCode(positionCode);
        return JsonUtils.convert(response.getSuccessDataOrElse(null), PositionVo.class);
    }

    @Override
    public Set<PositionVo> findByPositionLevelIds(String[] positionLevelIds) {
        ResponseModel response = this.positionFeignClient.findByPositionLevelIds(positionLevelIds);
        return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()), new TypeReference<Set<PositionVo>>() {

        });
    }

    @Override
    public void disableByIds(String[] ids) {
        // Validate.notEmpty rejects both a null array and a zero-length one before the remote
        // call.
        Validate.notEmpty(ids, "职位id不能为空，请检查");
        ResponseModel response = this.positionFeignClient.disableByIds(ids);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    @Override
    public void enableByIds(String[] ids) {
        Validate.notEmpty(ids, "职位id不能为空，请检查");
        ResponseModel response = this.positionFeignClient.enableByIds(ids);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());

    }

    @Override
    public void reBindOrgCode(String[] positionCodes, String organizationCode) {
        Validate.notEmpty(positionCodes, "岗位不能为空!");
        Validate.notBlank(organizationCode, "组织机构不能为空!");

        ResponseModel response = this.positionFeignClient.reBindOrgCode(positionCodes, organizationCode);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    @Override
    public Page<PositionSimpleVo> findByPositionLevelAndConditions(Pageable pageable, Map<String, Object> map) {
        if (map == null) {
            map = Maps.newHashMap();
        }
        String name = (String) map.get("name");
        String orgName = (String) map.get("orgName");
        String userName = (String) map.get("userName");
        // The map key positionLevel is forwarded as the position level code, the same key that
        // findByConditions reads for its positionLevel filter.
        String positionLevelCode = (String) map.get("positionLevel");
        ResponseModel response = this.positionFeignClient.findByPositionLevelAndConditions(name, orgName, userName, positionLevelCode, pageable.getPageNumber(), pageable.getPageSize());

        // Unlike findByConditions, the payload is converted straight into a Page through a
        // TypeReference with null as the fallback, so no empty PageImpl is built here when the
        // remote side returns no data.
        return JsonUtils.convert(response.getSuccessDataOrElse(null), new TypeReference<Page<PositionSimpleVo>>() {
        });
    }

    @Override
    public List<PositionVo> findByUserIdStruDescendant(String userId) {
        if (StringUtils.isBlank(userId)) {
            return Lists.newArrayList();
        }
        ResponseModel response = this.positionFeignClient.findByUserIdStruDescendant(userId);
        return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<PositionVo>>() {
        });
    }

    @Override
    public PositionVo bindParent(String id, String parentId) {
        Validate.notBlank(id, "当前职位不能为空");
        Validate.notBlank(parentId, "父级职位id不能为空");

        ResponseModel response = this.positionFeignClient.bindParent(id, parentId);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return JsonUtils.convert(response.getSuccessDataOrElse(null), PositionVo.class);
    }

    @Override
    public void unbindParent(String id) {
        // Always throws UnsupportedOperationException without contacting the remote side, so
        // bindParent cannot be undone through this client.
        throw new UnsupportedOperationException("暂不支持远端解绑父级职位");
    }
}
