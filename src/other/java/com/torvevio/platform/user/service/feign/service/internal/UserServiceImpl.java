/*
 * Implements the user service contract by forwarding each call to a remote Feign client and
 * converting the ResponseModel payload into UserVo objects, lists, sets or pages through
 * JsonUtils. Write operations validate input first, and the password, login-time and status
 * changes also load the current user remotely. Only after the remote response reports success do
 * they notify the optional local event listeners. Most read operations skip validation and pass
 * null or an empty collection as the fallback to getSuccessDataOrElse. The map-based
 * findByConditions overload turns generic invocation parameters into a UserVo and reuses the typed
 * query.
 */
package com.torvevio.platform.user.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.PageUtils;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.service.user.UserEventListener;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.user.service.feign.UserFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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

/**
 * 用户接口的 Feign 服务化实现
 *
 */
public class UserServiceImpl implements UserService {

	/**
	 * 远端的接口
	 */
	@Autowired
	private UserFeignClient userFeignClient;

	/**
	 * 关于用户记录的修改、删除等操作的监听器，这里需要特别注意，仅仅是用于本地后台使用 <br/>
	 * 比如缓存数据的处理，处理比较简单无需实现服务化 <br/>
	 */
	@Autowired(required = false)
	private List<UserEventListener> localUserEventListeners;

	/**
	 * Checks run before any remote call, so a missing user, name or account throws
	 * IllegalArgumentException without contacting the remote side. Listeners get the caller's
	 * object, not the converted remote result, and run only after Validate.isTrue confirms
	 * success; a failed response throws with the remote error message and no listener is told.
	 */
	@Override
	public UserVo create(UserVo user) {
		Validate.notNull(user, "必须传入要添加的用户信息!");
		Validate.notBlank(user.getUserName(), "用户真实姓名必须传入!");
		Validate.notBlank(user.getAccount(), "用户账号信息（一般是手机号）必须传入!");
		ResponseModel response = this.userFeignClient.create(user);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		// The field stays null when no UserEventListener beans exist, because injection is
		// optional, so this check keeps the loop from failing in that setup.
		if (this.localUserEventListeners != null) {
			for (UserEventListener eventListener : localUserEventListeners) {
				eventListener.onUserCreated(user);
			}
		}
		return JsonUtils.convert(response.getSuccessDataOrElse(null), UserVo.class);
	}

	/**
	 * Same order as create (validate, call remotely, stop on failure, then notify), with an id
	 * also required.
	 */
	@Override
	public UserVo update(UserVo user) {
		Validate.notNull(user, "必须传入要修改的用户信息!");
		Validate.notBlank(user.getId(), "修改时，用户数据的编号信息必须传入!");
		Validate.notBlank(user.getUserName(), "用户真实姓名必须传入!");
		Validate.notBlank(user.getAccount(), "用户账号信息（一般是手机号）必须传入!");
		ResponseModel response = this.userFeignClient.update(user);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		doUpdateNotify(user);
		return JsonUtils.convert(response.getSuccessDataOrElse(null), UserVo.class);
	}

	/**
	 * 发布用户修改事件
	 *
	 * @param user
	 */
	private void doUpdateNotify(UserVo user) {
		// Used by every modifying method except create; an exception from one listener stops the
		// remaining ones and reaches the caller after the remote change has already been made.
		if (this.localUserEventListeners != null) {
			for (UserEventListener eventListener : localUserEventListeners) {
				eventListener.onUserUpgraded(user);
			}
		}
	}

	/**
	 * The user is fetched first so an unknown id fails locally with a clear message; that
	 * pre-change snapshot, not the remote result, is what listeners receive. This variant calls
	 * the remote method that does not take an old password.
	 */
	@Override
	public UserVo updatePassword(String userId, String newPassword) {
		Validate.notBlank(userId, "修改密码时 ,用户编号不能为空!!");
		Validate.notBlank(newPassword, "修改密码时 ,新的密码不能为空!!");
		UserVo userVo = this.findByUserId(userId);
		Validate.notNull(userVo, "未在远程系统中发现指定的用户信息，请检查!!");
		ResponseModel response = this.userFeignClient.updatePasswordIgnoreOld(userId, newPassword);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		doUpdateNotify(userVo);
		return JsonUtils.convert(response.getSuccessDataOrElse(null), UserVo.class);
	}

	/**
	 * Same flow as the two-argument version, but all three values must be non-blank and the old
	 * password is sent for the remote side to check.
	 */
	@Override
	public UserVo updatePassword(String userId, String newPassword, String oldPassword) {
		Validate.notBlank(userId, "修改密码时 ,用户编号不能为空!!");
		Validate.notBlank(newPassword, "修改密码时 ,新的密码不能为空!!");
		Validate.notBlank(oldPassword, "修改密码时 ,原有的密码不能为空!!");
		UserVo userVo = this.findByUserId(userId);
		Validate.notNull(userVo, "未在远程系统中发现指定的用户信息，请检查!!");
		ResponseModel response = this.userFeignClient.updatePassword(userId, newPassword, oldPassword);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		doUpdateNotify(userVo);
		return JsonUtils.convert(response.getSuccessDataOrElse(null), UserVo.class);
	}

	/**
	 * Looks up by account rather than id and returns nothing; listeners get the user loaded before
	 * the update.
	 */
	@Override
	public void updateLastloginTime(String account) {
		Validate.notBlank(account, "修改最后登录时间时 ,用户账号不能为空!!");
		UserVo userVo = this.findByAccount(account);
		Validate.notNull(userVo, "未在远程系统中发现指定的用户信息，请检查!!");
		ResponseModel response = this.userFeignClient.updateLastloginTime(account);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		doUpdateNotify(userVo);
	}

	/**
	 * enabled and disable share this shape: require an account, confirm it exists remotely, change
	 * the status, notify with the earlier snapshot and return the converted payload.
	 */
	@Override
	public UserVo enabled(String account) {
		Validate.notBlank(account, "用户账号必须传入!!");
		UserVo userVo = this.findByAccount(account);
		Validate.notNull(userVo, "未在远程系统中发现指定的用户信息，请检查!!");
		ResponseModel response = this.userFeignClient.enabled(account);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		doUpdateNotify(userVo);
		return JsonUtils.convert(response.getSuccessDataOrElse(null), UserVo.class);
	}

	@Override
	public UserVo disable(String account) {
		Validate.notBlank(account, "用户账号必须传入!!");
		UserVo userVo = this.findByAccount(account);
		Validate.notNull(userVo, "未在远程系统中发现指定的用户信息，请检查!!");
		ResponseModel response = this.userFeignClient.disable(account);
		Validate.isTrue(response.getSuccess(), response.getErrorMsg());
		doUpdateNotify(userVo);
		return JsonUtils.convert(response.getSuccessDataOrElse(null), UserVo.class);
	}

	/**
	 * Unlike findByUserId, no blank check is done; the id goes to the remote client as given.
	 */
	@Override
	public UserVo findDetailsById(String userId) {
		ResponseModel response = this.userFeignClient.findDetailsById(userId);
		return JsonUtils.convert(response.getSuccessDataOrElse(null), UserVo.class);
	}

	@Override
	public UserVo findByAccount(String account) {
		ResponseModel response = this.userFeignClient.findByAccount(account);
		return JsonUtils.convert(response.getSuccessDataOrElse(null), UserVo.class);
	}

	/**
	 * The TypeReference lets JsonUtils build a typed List<UserVo> rather than raw maps; an empty
	 * ArrayList is the fallback.
	 */
	@Override
	public List<UserVo> findByAccountLikeOrNameLike(String param) {
		ResponseModel response = this.userFeignClient.findByAccountLikeOrNameLike(param);
		return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),
				new TypeReference<List<UserVo>>() {
				});
	}

	@Override
	public UserVo findByPhone(String phone) {
		ResponseModel response = this.userFeignClient.findByPhone(phone);
		return JsonUtils.convert(response.getSuccessDataOrElse(null), UserVo.class);
	}

	/**
	 * Each filter field of the UserVo is sent as its own argument, followed by page number and
	 * size, so PageRequest.of(2, 20) sends 2 and 20.
	 */
	@Override
	public Page<UserVo> findByConditions(UserVo userVo, Pageable pageable) {
		ResponseModel response = this.userFeignClient.findByConditions(userVo.getUserName(), userVo.getAccount(),
				userVo.getIdcard(), userVo.getPhone(), userVo.getCreateTime(), userVo.getEntryTime(),
				userVo.getLastloginTime(), userVo.getUseStatus(), userVo.getUserHead(), userVo.getGender(),
				userVo.getExtend1(), userVo.getExtend2(), userVo.getExtend3(), userVo.getExtend4(), userVo.getExtend5(),
				userVo.getExtend6(), userVo.getExtend7(), userVo.getExtend8(), userVo.getExtend9(),
				userVo.getExtend10(), pageable.getPageNumber(), pageable.getPageSize());
		Object data = response.getSuccessDataOrElse(null);
		// With no payload the result is an empty page that keeps the requested pageable and
		// reports a total of 0; otherwise the payload becomes a JSON object from which PageUtils
		// builds the page.
		if (data == null) {
			return new PageImpl(Lists.newArrayList(), pageable, 0);
		} else {
			return PageUtils.convert2Page(JsonUtils.toJSONObject(data), new TypeReference<List<UserVo>>() {
			});
		}
	}

	@Override
	public List<UserVo> findByAccountAndTypeStruDescendant(String userId, Integer type) {
		// A blank id returns an empty list without a remote call; type is passed through
		// unchecked, null included.
		if (StringUtils.isBlank(userId)) {
			return Lists.newArrayList();
		}
		ResponseModel response = this.userFeignClient.findByAccountAndTypeStruDescendant(userId, type);
		return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()),
				new TypeReference<List<UserVo>>() {
				});
	}

	@Override
	public UserVo findByUserId(String userId) {
		Validate.notBlank(userId, "传入的用户ID不能为空！");
		ResponseModel response = this.userFeignClient.findByUserId(userId);
		return JsonUtils.convert(response.getSuccessDataOrElse(null), UserVo.class);
	}

	/**
	 * Results land in a HashSet, so entries equal by UserVo equality collapse into one.
	 */
	@Override
	public Set<UserVo> findByIds(List<String> ids) {
		ResponseModel response = this.userFeignClient.findByIds(ids);
		return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()), new TypeReference<Set<UserVo>>() {
		});
	}

	@Override
	public Set<UserVo> findByOrgId(String orgId) {
		// Blank ids return a new empty set without a remote call, as in findByPositionId.
		if (StringUtils.isBlank(orgId)) {
			return Sets.newHashSet();
		}
		ResponseModel response = this.userFeignClient.findByOrgId(orgId);
		return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()), new TypeReference<Set<UserVo>>() {
		});
	}

	@Override
	public Set<UserVo> findByPositionId(String positionId) {
		if (StringUtils.isBlank(positionId)) {
			return Sets.newHashSet();
		}
		ResponseModel response = this.userFeignClient.findByPositionId(positionId);
		return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newHashSet()), new TypeReference<Set<UserVo>>() {
		});
	}

	@Override
	@NebulaServiceMethod(name = "UserService.findByConditions", desc = "条件查询用户列表", returnPropertiesFilter = "positions,groups,orgs,roles", scope = NebulaServiceMethod.ScopeType.READ)
	public Page<UserVo> findByConditions(@ServiceMethodParam(name = "pageable") Pageable pageable,
			InvokeParams invokeParams) {
		// Missing paging falls back to the first page with 50 rows, and missing invocation
		// parameters to an empty InvokeParams.
		pageable = ObjectUtils.defaultIfNull(pageable, PageRequest.of(0, 50));
		invokeParams = ObjectUtils.defaultIfNull(invokeParams, new InvokeParams());
		Map<String, Object> params = invokeParams.getInvokeParams();
		// Map keys are matched to UserVo properties by name, so a key such as userName fills the
		// userName filter before the typed overload runs the remote query.
		UserVo user = JsonUtils.convert(params, UserVo.class);
		return this.findByConditions(user, pageable);
	}
}
