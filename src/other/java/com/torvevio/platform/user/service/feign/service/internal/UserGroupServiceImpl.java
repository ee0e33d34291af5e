/*
 * Implements the user group service on the calling side by forwarding each operation to
 * UserGroupFeignClient and turning the returned ResponseModel into value objects. Write operations
 * validate their arguments first. They then call the client and reject an unsuccessful response
 * through Validate.isTrue, which throws IllegalArgumentException carrying the remote error
 * message. Lookup operations skip that success check. They read the response data with a fallback,
 * null for a single group and an empty set or list for collections, before JsonUtils converts it
 * to the declared type. The injected client is the only state the methods share.
 */
package com.torvevio.platform.user.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.PageUtils;
import com.torvevio.platform.user.common.service.userGroup.UserGroupService;
import com.torvevio.platform.user.common.vo.UserGroupVo;
import com.torvevio.platform.user.service.feign.UserGroupFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class UserGroupServiceImpl implements UserGroupService {

  /**
   * Remote client that every method below delegates to; no method checks it for null, so it must
   * be injected before any call.
   */
  @Autowired
  private UserGroupFeignClient userGroupFeignClient;

  @Override
  public UserGroupVo create(UserGroupVo userGroup) {
    Validate.notNull(userGroup, "分组信息不能为空，请检查");
    // A create request that already carries an id is rejected; only null, empty or whitespace-only
    // ids pass StringUtils.isBlank.
    Validate.isTrue(StringUtils.isBlank(userGroup.getId()), "添加分组时，不能传入分组id,请重新添加!!");
    String groupName = userGroup.getGroupName();
    Validate.notBlank(groupName, "分组名称不能为空，请检查!!");
    Validate.notBlank(userGroup.getGroupDescription(), "分组描述不能为空，请检查!!");
    // Status is only null-checked; its value is passed on unchanged.
    Validate.notNull(userGroup.getTstatus(), "分组状态不能为空，请检查!!");
    ResponseModel response = this.userGroupFeignClient.create(userGroup);
    // When the remote call reports failure, Validate.isTrue throws IllegalArgumentException with
    // the remote error message, so the conversion below runs only after a successful call.
    Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    return JsonUtils.convert(response.getSuccessDataOrElse(null), UserGroupVo.class);
  }

  @Override
  public UserGroupVo update(UserGroupVo userGroup) {
    Validate.notNull(userGroup, "分组信息不能为空，请检查");
    String groupId = userGroup.getId();
    // Update checks only the id, and only for null, so an empty-string id passes; the other fields
    // go to the remote call without validation.
    Validate.notNull(groupId, "分组id不能为空，请检查");
    ResponseModel response = this.userGroupFeignClient.update(userGroup);
    Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    return JsonUtils.convert(response.getSuccessDataOrElse(null), UserGroupVo.class);
  }

  @Override
  public UserGroupVo updateStatus(String groupId) {
    Validate.notNull(groupId, "分组id不能为空，请检查");
    ResponseModel response = this.userGroupFeignClient.updateStatus(groupId);
    Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    return JsonUtils.convert(response.getSuccessDataOrElse(null), UserGroupVo.class);
  }

  @Override
  public void bindUser(String groupId, String[] userIds) {
    Validate.notNull(groupId, "分组id不能为空，请检查");
    // Null and zero-length arrays are both rejected; duplicate ids inside the array are not
    // filtered here.
    Validate.isTrue(userIds != null && userIds.length > 0,
        "用户id不能为空（至少需要传入一个），请检查");
    ResponseModel response = this.userGroupFeignClient.bindUser(groupId, userIds);
    Validate.isTrue(response.getSuccess(), response.getErrorMsg());
  }

  @Override
  public void unBindUser(String groupId, String[] userIds) {
    Validate.notNull(groupId, "分组id不能为空，请检查");
    Validate.isTrue(userIds != null && userIds.length > 0,
        "用户id不能为空（至少需要传入一个），请检查");
    ResponseModel response = this.userGroupFeignClient.unBindUser(groupId, userIds);
    Validate.isTrue(response.getSuccess(), response.getErrorMsg());
  }

  @Override
  public UserGroupVo findByCode(String groupCode) {
    // Unlike the write methods, this never checks the success flag; whatever getSuccessDataOrElse
    // returns with a null fallback is converted.
    ResponseModel response = this.userGroupFeignClient.findByCode(groupCode);
    return JsonUtils.convert(response.getSuccessDataOrElse(null), UserGroupVo.class);
  }

  @Override
  public Set<UserGroupVo> findByUserId(String userId) {
    ResponseModel response = this.userGroupFeignClient.findByUserId(userId);
    // The empty HashSet fallback is used in place of null, and the anonymous TypeReference keeps
    // the element type UserGroupVo so JsonUtils can build typed elements.
    return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()),
        new TypeReference<Set<UserGroupVo>>() {
        });
  }

  @Override
  public Page<UserGroupVo> findByCondition(String groupName, String groupCode, Integer status,
      Pageable pageable) {
    // The Pageable is split into page number and page size; any sort it carries is not sent.
    ResponseModel response = this.userGroupFeignClient.findByCondition(groupName, groupCode, status,
        pageable.getPageNumber(), pageable.getPageSize());
    Object data = response.getSuccessDataOrElse(null);
    if (data == null) {
      // With no data, an empty page is built around the caller's own pageable with a total of 0,
      // so callers still receive a non-null Page.
      return new PageImpl(Lists.newArrayList(), pageable, 0L);
    }
    // Otherwise the data becomes a JSON object, and the TypeReference tells PageUtils that the
    // content list holds UserGroupVo.
    return PageUtils.convert2Page(JsonUtils.toJSONObject(data),
        new TypeReference<List<UserGroupVo>>() {
        });
  }

  @Override
  public UserGroupVo findDetailsById(String id) {
    ResponseModel response = this.userGroupFeignClient.findDetailsById(id);
    return JsonUtils.convert(response.getSuccessDataOrElse(null), UserGroupVo.class);
  }

  @Override
  public Set<UserGroupVo> findByIds(List<String> ids) {
    ResponseModel response = this.userGroupFeignClient.findByIds(ids);
    return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()),
        new TypeReference<Set<UserGroupVo>>() {
        });
  }

  @Override
  public UserGroupVo findByGroupName(String groupName) {
    ResponseModel response = this.userGroupFeignClient.findByGroupName(groupName);
    return JsonUtils.convert(response.getSuccessDataOrElse(null), UserGroupVo.class);
  }

  @Override
  public List<UserGroupVo> findAll() {
    ResponseModel response = this.userGroupFeignClient.findAll();
    return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),
        new TypeReference<List<UserGroupVo>>() {
        });
  }

  @Override
  public void reBindUser(String groupId, String[] userIds) {
    // Only the group id is checked, with notBlank, so whitespace-only ids fail too; unlike
    // bindUser, userIds goes to the client as given.
    Validate.notBlank(groupId, "用户与用户组的重新绑定时，用户组Id不能为空");

    ResponseModel response = this.userGroupFeignClient.reBindUser(groupId,userIds);
    Validate.isTrue(response.getSuccess(), response.getErrorMsg());
  }

  @Override
  public List<UserGroupVo> findByGroupCodes(List<String> groupCodes) {
    ResponseModel response = this.userGroupFeignClient.findByGroupCodes(groupCodes);
    // An empty list is the fallback here, converted with a TypeReference of List of UserGroupVo.
    return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),
        new TypeReference<List<UserGroupVo>>() {
        });
  }
}
