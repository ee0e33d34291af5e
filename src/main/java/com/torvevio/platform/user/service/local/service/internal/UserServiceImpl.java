/*
 * Local user service backed by UserRepository. It creates and edits users, changes passwords and
 * status, and answers lookups by id, account, phone, organization, position and filter conditions.
 * The writes check that account and phone are unique, encode passwords with the lazily injected
 * PasswordEncoder, and save through the repository. After saving they call every registered
 * UserEventListener: onUserCreated for create, and onUserUpgraded through doUpdateNotify for the
 * other writes. Reads copy entities into UserVo with NebulaToolkitService, and the detail lookups
 * also fill in the main position id and main org id from PositionService and OrganizationService.
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.service.user.UserEventListener;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.user.service.local.entity.UserEntity;
import com.torvevio.platform.user.service.local.repository.UserRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.CollectionUtils;

/**
 * 这里是系统服务 - UserService 的实现类.
 *
 */
public class UserServiceImpl implements UserService {

	@Autowired
	private UserRepository userRepository;

	@Autowired
	@Qualifier("passwordEncoder")
	@Lazy
	private PasswordEncoder passwordEncoder;

	@Autowired
	private PositionService positionService;

	@Autowired
	private OrganizationService organizationService;

	@Autowired
	@Qualifier("nebulaToolkitService")
	private NebulaToolkitService nebulaToolkitService;

	/**
	 * required = false leaves this field null when no listener bean exists. That is why create and
	 * doUpdateNotify check for null before looping.
	 */
	@Autowired(required = false)
	private List<UserEventListener> localUserEventListeners;

	@Transactional
	@NebulaServiceMethod(
			name = "UserService.create", desc = "创建一个新的UserVo模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	@Override
	public UserVo create(UserVo userVo) {
		Validate.notNull(userVo, "必须传入要添加的用户信息!");
		String userName = userVo.getUserName();
		String account = userVo.getAccount();

		Validate.notBlank(userName, "用户真实姓名必须传入!");
		Validate.notBlank(account, "用户账号信息（可能是手机号）必须传入!");

		//检查用户账号（手机号）在本系统中是否已经被使用过
		UserEntity currentUser = userRepository.findByAccount(account);
		// Any existing row with this account blocks creation. There is no same-user exception
		// here, because the new user has no id yet.
		Validate.isTrue(currentUser == null, "该账号信息在本地系统中已经被使用，请重新填写!");

		//检查手机号是否已被其他用户使用
		String phone = userVo.getPhone();
		if (!StringUtils.isBlank(phone)) {
			currentUser = userRepository.findByPhone(phone);
			Validate.isTrue(currentUser == null, "该手机信息在本例系统中已经被使用，请重新填写!");
		} else {
			// A blank phone is stored as null rather than as an empty or whitespace string. The
			// phone uniqueness lookup is skipped for blank values.
			userVo.setPhone(null);
		}

		userVo.setCreateTime(new Date());
		// The ENABLE status is applied only when the caller left useStatus null. Any value the
		// caller gave is kept.
		userVo.setUseStatus(ObjectUtils.defaultIfNull(userVo.getUseStatus(), NormalStatusEnum.ENABLE.getStatus()));

		String password = userVo.getPassword();
		// The password check runs after the uniqueness checks, so a taken account is reported
		// before a missing password.
		Validate.notBlank(password, "密码信息必须传入!");
		// The caller's VO is changed in place. After create returns, it holds the encoded
		// password, the create time and, once saved, the generated id.
		userVo.setPassword(passwordEncoder.encode(password));
		// 拷贝对象之间的数据
		currentUser = nebulaToolkitService.copyObjectByWhiteList(userVo, UserEntity.class, HashSet.class, ArrayList.class);
		// saveAndFlush writes the row right away, so the entity carries its generated id when the
		// next line copies it back to the VO.
		userRepository.saveAndFlush(currentUser);
		userVo.setId(currentUser.getId());

		// Listeners get the VO, which now holds the encoded password. An exception from one
		// listener stops the loop and propagates out of create.
		if (this.localUserEventListeners != null) {
			for (UserEventListener eventListener : this.localUserEventListeners) {
				eventListener.onUserCreated(userVo);
			}
		}
		return userVo;
	}

	/**
	 * 当修改用户底层信息时，触发底层的事件监听和通知操作
	 *
	 * @param user 修改之后的用户底层信息
	 */
	private void doUpdateNotify(UserVo user) {
		if (this.localUserEventListeners != null) {
			for (UserEventListener eventListener : this.localUserEventListeners) {
				eventListener.onUserUpgraded(user);
			}
		}
	}

	@Transactional
	@NebulaServiceMethod(
			name = "UserService.update", desc = "修改一个新的UserVo模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）",
			returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	@Override
	public UserVo update(UserVo user) {
		Validate.notNull(user, "必须传入要修改的用户信息!");

		String userId = user.getId();
		String userName = user.getUserName();
		String account = user.getAccount();

		Validate.notBlank(userId, "修改时，用户数据的编号信息必须传入!");
		Validate.notBlank(userName, "用户真实姓名必须传入!");
		Validate.notBlank(account, "用户账号信息（一般是手机号）必须传入!");

		//检查用户账号（手机号）在本系统中是否已经被使用过，且使用者不能是本人
		UserEntity currentUser = userRepository.findByAccount(account);
		// The account may belong only to the user being edited. If user A sends A's own account,
		// the lookup returns A, the ids are equal and the check passes. If the account belongs to
		// user B, the check fails.
		Validate.isTrue(currentUser == null || StringUtils.equals(currentUser.getId(), userId), "该账号信息已经被使用，请重新填写!");

		//检查手机号是否已被其他用户使用
		String phone = user.getPhone();
		// Unlike create, a blank phone is left unchanged on the VO here. It is turned into null
		// only on the entity below.
		if (!StringUtils.isBlank(phone)) {
			currentUser = userRepository.findByPhone(phone);
			Validate.isTrue(currentUser == null || StringUtils.equals(currentUser.getId(), userId), "指定的电话信息已被使用，请检查!!");
		}

		// The existence check comes after both uniqueness checks, so for an unknown id with a
		// taken account the account error is reported first.
		Optional<UserEntity> op = userRepository.findById(userId);
		UserEntity oldUser = op.orElse(null);
		Validate.notNull(oldUser, "未找到原始的用户信息，请检查!!");

		// These fields are copied without null checks, so a null in the VO clears the stored
		// value. Only useStatus is guarded. Account and password are not written by this method.
		oldUser.setEntryTime(user.getEntryTime());
		oldUser.setPhone(StringUtils.isBlank(phone) ? null : phone);
		oldUser.setUserHead(user.getUserHead());
		//设置用户基本属性
		oldUser.setUserName(userName);
		oldUser.setGender(user.getGender());

		//未传入状态时保留原有状态
		if (user.getUseStatus() != null) {
			oldUser.setUseStatus(user.getUseStatus());
		}

		oldUser.setExtend1(user.getExtend1());
		oldUser.setExtend2(user.getExtend2());
		oldUser.setExtend3(user.getExtend3());
		oldUser.setExtend4(user.getExtend4());
		oldUser.setExtend5(user.getExtend5());
		oldUser.setExtend6(user.getExtend6());
		oldUser.setExtend7(user.getExtend7());
		oldUser.setExtend8(user.getExtend8());
		oldUser.setExtend9(user.getExtend9());
		oldUser.setExtend10(user.getExtend10());
		userRepository.save(oldUser);

		// Listeners and the caller get the incoming VO, not the saved entity, so every field
		// appears exactly as the caller sent it.
		doUpdateNotify(user);
		return user;
	}

	/**
	 * 设置用户新的服务密码
	 *
	 * @param userId 要设定的用户记录主键
	 * @param newPassword 新的服务密码（明文）信息
	 */
	@Transactional
	@NebulaServiceMethod(
			name = "UserService.updatePassword", desc = "修改密码", returnPropertiesFilter = "",
			scope = NebulaServiceMethod.ScopeType.WRITE
	)
	@Override
	public UserVo updatePassword(
			@ServiceMethodParam(name = "userId") String userId,
			@ServiceMethodParam(name = "newPassword") String newPassword) {
		// This annotated overload does not check the old password. Both public overloads end in
		// the private updatePassword, which encodes, saves and notifies.
		Validate.notBlank(userId, "修改密码时 ,用户编号不能为空!!");
		Validate.notBlank(newPassword, "修改密码时 ,新的密码不能为空!!");

		Optional<UserEntity> op = userRepository.findById(userId);
		UserEntity user = op.orElse(null);

		Validate.notNull(user, "指定的用户没有被找到，请检查!!");
		return updatePassword(user, newPassword);
	}

	/**
	 * 修改特定用户的密码
	 *
	 * @param user 原始的用户信息
	 * @param newPassword 新的密码
	 * @return 修改密码之后的用户信息
	 */
	private UserVo updatePassword(UserEntity user, String newPassword) {
		// The plain-text password is encoded before saving. The VO given to listeners is then
		// copied from the saved entity, so it holds the encoded value.
		user.setPassword(passwordEncoder.encode(newPassword));
		userRepository.saveAndFlush(user);

		UserVo currentUserVo = nebulaToolkitService.copyObjectByWhiteList(user, UserVo.class, HashSet.class, ArrayList.class);
		//通知密码被修改了
		this.doUpdateNotify(currentUserVo);

		return currentUserVo;
	}

	/**
	 * (non-Javadoc).
	 *
	 * @see UserService#updatePassword(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Transactional
	@Override
	public UserVo updatePassword(String userId, String newPassword, String oldPassword) {
		Validate.notBlank(userId, "修改密码时 ,用户编号不能为空!!");
		Validate.notBlank(newPassword, "修改密码时 ,新的密码不能为空!!");
		Validate.notBlank(oldPassword, "修改密码时 ,原有的密码不能为空!!");

		Optional<UserEntity> op = userRepository.findById(userId);
		UserEntity user = op.orElse(null);

		Validate.notNull(user, "指定的用户没有被找到，请检查!!");
		// matches compares the plain old password with the stored encoded value. On a mismatch the
		// method fails before anything is written.
		Validate.isTrue(passwordEncoder.matches(oldPassword, user.getPassword()), "原始密码输入错误，请检查!!");

		return updatePassword(user, newPassword);
	}

	/**
	 * 修改最后一次登录时间到当前时间
	 *
	 * @param account 用户账号信息（可能是手机号）
	 */
	@Transactional
	@Override
	public void updateLastloginTime(String account) {
		Validate.notBlank(account, "修改最后登录时间时 ,用户账号不能为空!!");

		Date lastloginTime = new Date();

		// findByAccount is used only to check that the user exists and to get a VO for listeners.
		// The write itself is a repository update keyed by account.
		UserVo cuser = this.findByAccount(account);
		Validate.notNull(cuser, "未在本地系统中发现指定的用户信息，请检查!!");

		userRepository.updateLastloginTime(account, lastloginTime);
		// The flush sends the update before the listeners run. cuser was loaded before the update,
		// so listeners receive the user as it was read.
		userRepository.flush();

		doUpdateNotify(cuser);
	}

	/**
	 * 激活用户帐号<br/>
	 * 根据用户账号，将用户状态改为启用
	 *
	 * @param account 用户账号（可能是手机号）
	 * @return 操作之后的用户信息
	 */
	@Transactional
	@Override
	public UserVo enabled(String account) {
		Validate.notBlank(account, "用户账号必须传入!!");
		UserVo user = this.findByAccount(account);
		Validate.notNull(user, "未找到需要修改的用户信息，请检查!!");
		// Status 1 is written here for enabled, and disable writes 0.
		user.setUseStatus(1);

		// The saved row is rebuilt from the VO's fields through a new entity, instead of loading
		// the stored entity and changing only its status.
		UserEntity ruser = nebulaToolkitService.copyObjectByWhiteList(user, UserEntity.class, HashSet.class, ArrayList.class);
		userRepository.saveAndFlush(ruser);

		doUpdateNotify(user);
		return user;
	}

	/**
	 * 冻结用户帐号<br/>
	 * 根据用户账号，将用户状态改为禁用
	 *
	 * @param account 用户账号（可能是手机号）
	 * @return 操作之后的用户信息
	 */
	@Transactional
	@Override
	public UserVo disable(String account) {
		Validate.notBlank(account, "用户账号必须传入!!");
		UserVo user = this.findByAccount(account);
		Validate.notNull(user, "未找到需要修改的用户信息，请检查!!");
		// This mirrors enabled, with status 0 instead of 1.
		user.setUseStatus(0);

		UserEntity ruser = nebulaToolkitService.copyObjectByWhiteList(user, UserEntity.class, HashSet.class, ArrayList.class);
		userRepository.saveAndFlush(ruser);

		doUpdateNotify(user);
		return user;
	}

	/**
	 * 根据用户数据编号，查询用户的相关数据信息<br/>
	 * 查询将带出用户岗位和用户所属组织明细
	 */
	@NebulaServiceMethod(
			name = "UserService.findDetailsById",
			desc = "根据id查询明细记录",
			returnPropertiesFilter = "positions,groups,orgs",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	@Override
	public UserVo findDetailsById(@ServiceMethodParam(name = "id") String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}

		UserEntity currentUser = userRepository.findDetailsById(id);
		if (currentUser == null) {
			return null;
		}

		// The property names positions, orgs and groups are passed to the copy here, which puts
		// those associations into the result.
		UserVo userVo = nebulaToolkitService.copyObjectByWhiteList(currentUser, UserVo.class, HashSet.class, ArrayList.class, "positions", "orgs", "groups");

		// The main position and main org are looked up separately by user id. A null result leaves
		// the matching VO field unset.
		PositionVo mainPosition = positionService.findMainPositionByUserId(id);
		if (mainPosition != null) {
			userVo.setMainPosition(mainPosition.getId());
		}

		OrganizationVo mainOrg = organizationService.findMainOrgByUserId(id);
		if (mainOrg != null) {
			userVo.setMainOrg(mainOrg.getId());
		}

		return userVo;
	}

	/**
	 * 根据用户账号（可能是手机号等）查找到对应的用户的业务数据<br/>
	 * 查找的结果包含用户岗位和用户所属组织信息
	 *
	 * @param account 用户账号
	 */
	@Override
	public UserVo findByAccount(String account) {
		if (StringUtils.isBlank(account)) {
			return null;
		}
		UserEntity currentUser = userRepository.findDetailsByAccount(account);
		if (currentUser == null) {
			return null;
		}

		PositionVo mainPosition = positionService.findMainPositionByUserId(currentUser.getId());

		// 拷贝对象之间的数据
		UserVo userVo = nebulaToolkitService.copyObjectByWhiteList(currentUser, UserVo.class, HashSet.class, ArrayList.class, "positions", "orgs");
		if (mainPosition != null) {
			userVo.setMainPosition(mainPosition.getId());
		}

		OrganizationVo mainOrg = organizationService.findMainOrgByUserId(currentUser.getId());
		if (mainOrg != null) {
			userVo.setMainOrg(mainOrg.getId());
		}

		return userVo;
	}

	@Override
	public List<UserVo> findByAccountLikeOrNameLike(String param) {
		// The account and name searches run separately and their results are joined. distinct()
		// then drops entities found by both searches, using the entity's equals.
		List<UserEntity> accountLike = userRepository.findByAccountLike(param);
		List<UserEntity> nameLike = userRepository.findByUserNameLike(param);
		List<UserEntity> total = new ArrayList<UserEntity>();
		total.addAll(accountLike);
		total.addAll(nameLike);
		return total
				.stream().distinct()
				.map(o -> nebulaToolkitService.copyObjectByWhiteList(o, UserVo.class, HashSet.class, ArrayList.class))
				.collect(Collectors.toList());
	}

	/**
	 * (non-Javadoc).
	 *
	 * @see UserService#findByUserId(java.lang.String)
	 */
	@Override
	public UserVo findByUserId(String userId) {
		// A blank id throws here, whereas findDetailsById returns null. No property names are
		// passed to the copy.
		Validate.notBlank(userId, "传入的用户ID不能为空！");
		UserEntity user = this.userRepository.findDetailsById(userId);
		if (user == null) {
			return null;
		}
		return this.nebulaToolkitService.copyObjectByWhiteList(user, UserVo.class, HashSet.class, ArrayList.class);
	}

	/**
	 * (non-Javadoc).
	 *
	 * @see UserService#findByIds(java.util.List)
	 */
	@Override
	public Set<UserVo> findByIds(List<String> ids) {
		if (CollectionUtils.isEmpty(ids)) {
			// Null or empty ids give an empty set without touching the repository.
			return Sets.newHashSet();
		}
		Set<UserEntity> users = userRepository.findByIds(ids);
		if (CollectionUtils.isEmpty(users)) {
			return Sets.newHashSet();
		}
		return (Set<UserVo>) nebulaToolkitService.copyCollectionByWhiteList(users, UserEntity.class, UserVo.class, HashSet.class, ArrayList.class);
	}

	/**
	 * (non-Javadoc).
	 *
	 * @see UserService#findByOrgId(java.lang.String)
	 */
	@Override
	public Set<UserVo> findByOrgId(String orgId) {
		if (StringUtils.isBlank(orgId)) {
			return Sets.newHashSet();
		}
		Set<UserEntity> users = userRepository.findByOrgId(orgId);
		if (CollectionUtils.isEmpty(users)) {
			return Sets.newHashSet();
		}
		Collection<UserVo> collection = nebulaToolkitService.copyCollectionByWhiteList(users, UserEntity.class, UserVo.class, HashSet.class, ArrayList.class);
		// The copied collection is placed in a LinkedHashSet, which keeps the iteration order of
		// the copy.
		return Sets.newLinkedHashSet(collection);
	}

	/**
	 * (non-Javadoc).
	 *
	 * @see UserService#findByPhone(java.lang.String)
	 */
	@Override
	public UserVo findByPhone(String phone) {
		if (StringUtils.isBlank((phone))) {
			return null;
		}
		UserEntity user = userRepository.findByPhone(phone);
		if (user == null) {
			return null;
		}
		return nebulaToolkitService.copyObjectByWhiteList(user, UserVo.class, HashSet.class, ArrayList.class);
	}

	@Override
	public Set<UserVo> findByPositionId(String positionId) {
		if (StringUtils.isBlank((positionId))) {
			// A blank position id gives null here, whereas findByOrgId gives an empty set for a
			// blank id.
			return null;
		}
		Set<UserEntity> users = userRepository.findByPositionId(positionId);
		if (CollectionUtils.isEmpty(users)) {
			return Sets.newHashSet();
		}
		Collection<UserVo> collection = nebulaToolkitService.copyCollectionByWhiteList(users, UserEntity.class, UserVo.class, HashSet.class, ArrayList.class);
		return Sets.newHashSet(collection);
	}

	/**
	 * 根据条件筛选用户列表数据<br/>
	 * 前端传入的参数与UserVo参数类似.该方法并不带出相关具体的的用户岗位和用户所属组织信息明细<br/>
	 *
	 * @param user 用户查询参数
	 * @param pageable 分页器
	 */
	@Override
	public Page<UserVo> findByConditions(UserVo user, Pageable pageable) {
		// Only the page content is converted. The total comes from the repository page, so with a
		// page size of 50 and 120 matches the page holds 50 VOs and reports 120 in total.
		Page<UserEntity> userPage = userRepository.findByConditions(pageable, user);
		List<UserEntity> users = userPage.getContent();

		Page<UserVo> page;
		if (!users.isEmpty()) {
			Collection<UserVo> userVos =
					nebulaToolkitService.copyCollectionByWhiteList(users, UserEntity.class, UserVo.class, LinkedHashSet.class, ArrayList.class);
			page = new PageImpl<>(new ArrayList<>(userVos), pageable, userPage.getTotalElements());
		} else {
			// An empty page still carries the repository's total count, for example when the
			// requested page is past the last match.
			page = new PageImpl<>(Lists.newArrayList(), pageable, userPage.getTotalElements());
		}
		return page;
	}

	/**
	 * 根据条件筛选用户列表数据<br/>
	 * 前端传入的参数与UserVo参数类似.该方法并不带出相关具体的的用户岗位和用户所属组织信息明细<br/>
	 */
	@NebulaServiceMethod(
			name = "UserService.findByConditions",
			desc = "条件查询用户列表",
			returnPropertiesFilter = "positions,groups,orgs,roles",
			scope = NebulaServiceMethod.ScopeType.READ
	)
	public Page<UserVo> findByConditions(
			@ServiceMethodParam(name ="pageable") Pageable pageable,
			InvokeParams invokeParams) {
		// Without a pageable, the first page of 50 is used.
		pageable = ObjectUtils.defaultIfNull(pageable, PageRequest.of(0, 50));
		invokeParams = ObjectUtils.defaultIfNull(invokeParams, new InvokeParams());
		Map<String, Object> params = invokeParams.getInvokeParams();
		// Every invoke parameter is converted into UserVo fields, so only keys that match UserVo
		// properties act as filters.
		UserVo user = JsonUtils.convert(params, UserVo.class);

		return findByConditions(user, pageable);
	}

	/**
	 * 查询用户所在岗位下级层级中的用户数据
	 *
	 * @param type 方式，仅支持1或0，其余值返回空列表
	 */
	@Override
	public List<UserVo> findByAccountAndTypeStruDescendant(String account, Integer type) {
		if (StringUtils.isBlank(account)) {
			return Lists.newArrayList();
		}
		// Only 0 and 1 pass, and both take the same path, because type is not passed on. A null
		// type also gives an empty list, since Objects.equals(null, 1) is false.
		if (!(Objects.equals(type, new Integer(1)) || Objects.equals(type, new Integer(0)))) {
			return Lists.newArrayList();
		}
		return findByUserAccountAndPositionStrDescendant(account);
	}

	/**
	 * Finds the user by account, gets the positions from findByUserIdStruDescendant, and loads the
	 * users holding any of those positions. Each step that comes back empty ends with an empty
	 * list.
	 */
	private List<UserVo> findByUserAccountAndPositionStrDescendant(String account) {
		if (StringUtils.isBlank(account)) {
			return Lists.newArrayList();
		}
		UserEntity userEntity = userRepository.findByAccount(account);
		if (userEntity == null) {
			return Lists.newArrayList();
		}
		List<PositionVo> positionVos = positionService.findByUserIdStruDescendant(userEntity.getId());
		if (CollectionUtils.isEmpty(positionVos)) {
			return Lists.newArrayList();
		}
		// Collecting into a set removes duplicate position ids before the repository query.
		Set<String> positionIds = Sets.newHashSet();
		positionVos.forEach(p -> {
			positionIds.add(p.getId());
		});
		List<UserEntity> userEntities = userRepository.findByPositionIds(positionIds);
		if (CollectionUtils.isEmpty(userEntities)) {
			return Lists.newArrayList();
		}
		return Lists.newArrayList(nebulaToolkitService.copyCollectionByWhiteList(userEntities, UserEntity.class,
				UserVo.class, HashSet.class, ArrayList.class));
	}

}
