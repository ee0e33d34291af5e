/*
 * Manages users of a tenant: it creates, updates, activates, enables and disables them, changes
 * passwords, and looks them up by tenant, account, phone, status, organization, position or role.
 * Writes go to UserRepository and are then announced to any UserEventListener beans with a UserVo
 * copy of the entity: onCreated after creation, onUpgraded after every later change. Passwords
 * from update and the password-change methods arrive AES-encrypted with the configured key and are
 * decrypted before the PasswordEncoder hashes them, while active hashes its password argument as
 * given. Create and update also pass organization, position and group links to their own services,
 * and create binds the tenant's base role.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.util.Aes128Utils;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.torvevio.platform.user2.entity.PositionEntity;
import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.entity.UserGroupEntity;
import com.torvevio.platform.user2.repository.UserRepository;
import com.torvevio.platform.user2.sdk.config.UserCustomProperties;
import com.torvevio.platform.user2.sdk.dto.UserConditionDto;
import com.torvevio.platform.user2.sdk.enums.UserStatusEnum;
import com.torvevio.platform.user2.sdk.event.UserEventListener;
import com.torvevio.platform.user2.sdk.vo.UserVo;
import com.torvevio.platform.user2.service.organization.OrganizationService;
import com.torvevio.platform.user2.service.position.PositionService;
import com.torvevio.platform.user2.service.user.RoleUserMappingService;
import com.torvevio.platform.user2.service.user.UserService;
import com.torvevio.platform.user2.service.userGroup.UserGroupService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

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
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 用户服务实现
 * 
 */
@Service
public class UserServiceImpl implements UserService {

	@Autowired
	private UserRepository userRepository;
	@Autowired
	private OrganizationService organizationService;
	@Autowired
	private PositionService positionService;
	@Autowired
	private UserGroupService userGroupService;
	/**
	 * Role cache service, used to find the base role for new users and to resolve a role's user
	 * accounts in findBaseRoleVoService.
	 */
	@Autowired
	private RoleVoCacheService roleVoService;
	@Autowired
	private RedisMutexService redisMutexService;
	/**
	 * Optional injection: with no UserEventListener beans this list stays null, which is why
	 * create and doUpdateNotify check it before looping.
	 */
	@Autowired(required = false)
	private List<UserEventListener> localUserEventListeners;
	@Autowired
	@Qualifier(value = "passwordEncoder")
	@Lazy
	private PasswordEncoder passwordEncoder;
	/**
	 * Supplies the default password given to new users and the AES key used for every decrypt call
	 * in this class.
	 */
	@Autowired
	private UserCustomProperties userCustomProperties;
	@Autowired
	private RoleUserMappingService roleUserMappingService;
	@Autowired
	private NebulaToolkitService nebulaToolkitService;
	/**
	 * Used as the field name when reading the stored verification code in
	 * updatePasswordByValidCode.
	 */
	protected static final String LOG_SUBSYSTEM = "login";
	/**
	 * Joined with the decrypted mobile number to form the key under which the password-reset code
	 * is read.
	 */
	private static final String VCODE_PREFIX = "_VCODE_";

	@Override
	@Transactional
	public UserEntity create(UserEntity currentUser) {
		// The context tenant is stamped on the new user and is also the tenant for the base-role
		// lookup and binding below.
		String tenantCode = TenantUtils.getTenantCode();
		String userAccount = null;
		// The audit account is the authenticated name, or the literal "admin" when there is no
		// authentication or its name is blank.
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication != null) {
			userAccount = authentication.getName();
		}
		if (StringUtils.isBlank(userAccount)) {
			userAccount = "admin";
		}

		Date now = new Date();
		//启用状态默认不启用
		if (currentUser.getUseStatus() == null) {
			// Only a null status is defaulted, so a status set by the caller is kept.
			currentUser.setUseStatus(UserStatusEnum.NOT_ACTIVATED.getStatus());
		}
		currentUser.setTenantCode(tenantCode);
		currentUser.setCreateAccount(userAccount);
		currentUser.setCreateTime(now);
		currentUser.setModifyAccount(userAccount);
		currentUser.setModifyTime(now);
		// Any password on the incoming entity is replaced: every new user starts with the
		// configured default password, hashed.
		currentUser.setPassword(passwordEncoder.encode(this.userCustomProperties.getDefaultPassword()));
		//完成基本参数填充后执行添加校验
		this.createValidation(currentUser);
		// Flushing writes the row before the binding services below run with this user's id, all
		// inside the same transaction.
		this.userRepository.saveAndFlush(currentUser);
		//事件监听
		if (this.localUserEventListeners != null) {
			// Listeners get a UserVo built from the saved entity rather than the entity itself.
			UserVo userVo = nebulaToolkitService.copyObjectByWhiteList(
					currentUser, UserVo.class, LinkedHashSet.class, ArrayList.class, new String[]{});
			for (UserEventListener eventListener : this.localUserEventListeners) {
				eventListener.onCreated(userVo);
			}
		}

		String userId = currentUser.getId();
		Set<OrganizationEntity> orgs = currentUser.getOrgs();
		if (!CollectionUtils.isEmpty(orgs)) {
			orgs.stream().forEach((OrganizationEntity org) -> {
				// A blank organization id throws, and since this is a runtime exception inside the
				// transaction, the saved user and earlier bindings roll back.
				Validate.notBlank(org.getId(), "绑定组织ID编号不能为空，请检查", new Object[]{});
				// Organizations are bound one at a time, each call passing a one-element array
				// holding the new user's id.
				this.organizationService.bindUsers(org.getId(), new String[] { userId });
			});
		}

		Set<PositionEntity> positions = currentUser.getPositions();
		if (!CollectionUtils.isEmpty(positions)) {
			positions.stream().forEach((PositionEntity position) -> {
				Validate.notBlank(position.getId(), "绑定岗位ID编号不能为空，请检查", new Object[]{});
				// The position service takes a list instead of an array, so the id is wrapped with
				// Lists.newArrayList.
				this.positionService.bindUsers(position.getId(), Lists.newArrayList(userId));
			});
		}

		Set<UserGroupEntity> userGroups = currentUser.getGroups();
		if (!CollectionUtils.isEmpty(userGroups)) {
			userGroups.stream().forEach((UserGroupEntity userGroup) -> {
				Validate.notBlank(userGroup.getId(), "绑定用户组ID编号不能为空，请检查", new Object[]{});
				this.userGroupService.bindUser(userGroup.getId(), new String[] { userId });
			});
		}

		//为新添加的用户直接分配本地租户基础角色
		String baseRoleCode = this.roleVoService.findBaseRoleCode();
		// Every new user receives the tenant's base role; if that role is not found the Validate
		// call throws and the whole creation rolls back.
		RoleVo baseRole = this.roleVoService.findByTenantCodeAndRoleCode(tenantCode, baseRoleCode);
		String msg = "未在本地系统发现特定的基础角色%s的信息，请检查本地系统角色配置情况!!";
		Validate.notNull(baseRole, msg, new Object[]{ baseRoleCode });
		this.roleUserMappingService.bindUserRoles(tenantCode, userId, new String[] { baseRoleCode });
		return currentUser;
	}

	/**
	 * 添加数据校验
	 *
	 * @param user 用户实体
	 */
	private void createValidation(UserEntity user) {
		String msg = "必须传入要添加的用户信息!";
		Validate.notNull(user, msg, new Object[]{});
		
		// The account is always overwritten with the phone number, so for created users account
		// and phone hold the same value and the account blank check also covers a blank phone.
		user.setAccount(user.getPhone());
		
		String userName = user.getUserName();//真实姓名
		String account = user.getAccount();
		msg = "用户真实姓名必须传入!";
		Validate.notBlank(userName, msg, new Object[]{});
		msg = "用户账号信息（可能是手机号）必须传入!";
		Validate.notBlank(account, msg, new Object[]{});
		String tenantCode = TenantUtils.getTenantCode();
		//效验用户是否存在
		UserEntity currentUser = this.userRepository.findByTenantCodeAndAccount(tenantCode, account);
		msg = "该账号信息在本地系统中已经被使用，请重新填写!";
		Validate.isTrue(currentUser == null, msg, new Object[]{});
		
		String phone = user.getPhone();
		msg = "手机号码不能为空";
		Validate.notBlank(phone, msg, new Object[]{});
		currentUser = this.userRepository.findByTenantCodeAndPhone(tenantCode, phone);
		msg = "该手机信息在本例系统中已经被使用，请重新填写!";
		Validate.isTrue(currentUser == null, msg, new Object[]{});
		//效验用户名称是否存在
		currentUser = this.userRepository.findByTenantCodeAndUserName(tenantCode, userName);
		msg = "该用户名信息在本例系统中已经被使用，请重新填写!";
		Validate.isTrue(currentUser == null, msg, new Object[]{});
	}

	@Override
	@Transactional
	public UserEntity update(UserEntity user) {
		// Validation runs before the stored user is loaded, so invalid input changes nothing.
		this.updateValidation(user);
		Optional<UserEntity> op = this.userRepository.findById(user.getId());
		UserEntity oldUser = op.orElse(null);
		Validate.notNull(oldUser, "未找到原始的用户信息，请检查!!", new Object[]{});
		// Only the fields copied below change; account, tenant, status and creation data keep
		// their stored values, even though updateValidation requires an account.
		oldUser.setEntryTime(user.getEntryTime());
		oldUser.setPhone(user.getPhone());
		oldUser.setUserHead(user.getUserHead());
		oldUser.setUserName(user.getUserName());
		oldUser.setGender(user.getGender());
		oldUser.setEmail(user.getEmail());
		oldUser.setUserHead(user.getUserHead());
		// A blank password keeps the stored hash; a non-blank one must be AES-encrypted (CBC,
		// PKCS7) with the configured key, and is decrypted then hashed.
		if (StringUtils.isNotBlank(user.getPassword())) {
			String decrptNewPassword = Aes128Utils.decrypt(user.getPassword(), this.userCustomProperties.getAes128key(),
					Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
			oldUser.setPassword(this.passwordEncoder.encode(decrptNewPassword));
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
		this.userRepository.save(oldUser);

		// Relations are rebound only for non-empty collections; a null or empty set leaves the
		// user's existing links as they are.
		Set<OrganizationEntity> orgs = user.getOrgs();
		if (!CollectionUtils.isEmpty(orgs)) {
			orgs.stream().forEach((OrganizationEntity orgItem) -> {
				Validate.notBlank(orgItem.getId(), "绑定组织ID编号为空，请检查", new Object[]{});
				// Each organization is rebound separately with a one-element array holding this
				// user's id.
				this.organizationService.rebindUsers(orgItem.getId(), new String[] { oldUser.getId() });
			});
		}

		Set<PositionEntity> positions = user.getPositions();
		if (!CollectionUtils.isEmpty(positions)) {
			positions.stream().forEach((PositionEntity positionItem) -> {
				Validate.notBlank(positionItem.getId(), "绑定岗位ID编号为空，请检查", new Object[]{});
				this.positionService.reBindUsers(positionItem.getId(), new String[] { oldUser.getId() });
			});
		}

		Set<UserGroupEntity> userGroups = user.getGroups();
		if (!CollectionUtils.isEmpty(userGroups)) {
			userGroups.stream().forEach((UserGroupEntity userGroupItem) -> {
				Validate.notBlank(userGroupItem.getId(), "绑定用户组ID编号为空，请检查", new Object[]{});
				this.userGroupService.reBindUser(userGroupItem.getId(), new String[] { oldUser.getId() });
			});
		}

		//通知修改
		this.doUpdateNotify(oldUser);
		// The returned object is the stored entity with the copied fields, not the argument.
		return oldUser;
	}

	/**
	 * 修改的数据校验
	 */
	private void updateValidation(UserEntity currentUser) {
		String msg = "必须传入要修改的用户信息!";
		Validate.notNull(currentUser, msg, new Object[]{});
		String userId = currentUser.getId();
		String userName = currentUser.getUserName();//真实姓名
		String account = currentUser.getAccount();
		msg = "修改时，用户数据的编号信息必须传入!";
		Validate.notBlank(userId, msg, new Object[]{});
		msg = "用户真实姓名必须传入!";
		Validate.notBlank(userName, msg, new Object[]{});
		msg = "用户账号信息（一般是手机号）必须传入!";
		Validate.notBlank(account, msg, new Object[]{});

		//效验账号是否存在
		String tenantCode = TenantUtils.getTenantCode();
		UserEntity exsitUser = this.userRepository.findByTenantCodeAndAccount(tenantCode, account);
		msg = "该账号信息已经被使用，请重新填写!";
		// A match on the account passes only when it is the same user, so resubmitting one's own
		// account is allowed.
		Validate.isTrue(exsitUser == null || StringUtils.equals(exsitUser.getId(), userId), msg, new Object[]{});

		String phone = currentUser.getPhone();
		msg = "手机号码不能为空";
		Validate.notBlank(phone, msg, new Object[]{});
		exsitUser = this.userRepository.findByTenantCodeAndPhone(tenantCode, phone);
		msg = "指定的电话信息已被使用，请检查!!";
		// Phone uniqueness follows the same rule: a match must carry this user's id.
		Validate.isTrue(exsitUser == null || StringUtils.equals(exsitUser.getId(), userId), msg, new Object[]{});
	}

	/**
	 * Shared by every change except creation; it fires onUpgraded on each listener and does
	 * nothing when the list is null or empty.
	 */
	private void doUpdateNotify(UserEntity user) {
		//事件监听
		if (!CollectionUtils.isEmpty(this.localUserEventListeners)) {
			UserVo userVo = nebulaToolkitService.copyObjectByWhiteList(
					user, UserVo.class, LinkedHashSet.class, ArrayList.class, new String[]{});
			for (UserEventListener eventListener : this.localUserEventListeners) {
				eventListener.onUpgraded(userVo);
			}
		}
	}

	@Override
	@Transactional
	public UserEntity active(String tenantCode, String phone, String password, String validCode) {
		String msg = "经销商编码不能为空";
		Validate.notBlank(tenantCode, msg, new Object[]{});
		msg = "手机号码不能为空";
		Validate.notBlank(phone, msg, new Object[]{});
		msg = "验证码不能为空";
		Validate.notBlank(validCode, msg, new Object[]{});
		msg = "密码不能为空且不能小于6位";
		Validate.isTrue(password != null && password.length() >= 6, msg, new Object[]{});
		// The code is read from the key "user:active:" plus tenant and phone joined by colons,
		// under the field "code", and compared case-sensitively.
		String redisKey = String.format("user:active:%s:%s", tenantCode, phone);
		String code = this.redisMutexService.getMCode(redisKey, "code");
		msg = "验证码不正确";
		Validate.isTrue(validCode.equals(code), msg, new Object[]{});
		// Delegates to the three-argument active, which repeats the argument checks and performs
		// the activation.
		return this.active(tenantCode, phone, password);
	}

	@Override
	@Transactional
	public UserEntity active(String tenantCode, String phone, String password) {
		String msg = "经销商编码不能为空";
		Validate.notBlank(tenantCode, msg, new Object[]{});
		msg = "手机号码不能为空";
		Validate.notBlank(phone, msg, new Object[]{});
		msg = "密码不能为空且不能小于6位";
		Validate.isTrue(password != null && password.length() >= 6, msg, new Object[]{});
		// The user is looked up by the tenant passed in, not the context tenant.
		UserEntity user = this.userRepository.findByTenantCodeAndPhone(tenantCode, phone);
		Validate.notNull(user, "未找到账户", new Object[]{});
		// Only a user still in NOT_ACTIVATED passes, so a second activation of the same account
		// throws.
		Validate.isTrue(user.getUseStatus().equals(UserStatusEnum.NOT_ACTIVATED.getStatus()),
				"账户已激活，请勿重复激活", new Object[]{});
		// Entry and start times are both set to the activation moment.
		user.setEntryTime(new Date());
		user.setStartTime(new Date());
		user.setUseStatus(UserStatusEnum.ENABLE.getStatus());
		// Unlike the password-change paths, this password is hashed as passed, with no AES
		// decryption.
		user.setPassword(this.passwordEncoder.encode(password));
		this.userRepository.save(user);
		this.doUpdateNotify(user);
		return user;
	}

	@Override
	public boolean validActive(String tenantCode, String phone) {
		// Blank input or an unknown phone yields false rather than an exception.
		if (StringUtils.isAnyBlank(tenantCode, phone)) {
			return false;
		}
		UserEntity user = this.userRepository.findByTenantCodeAndPhone(tenantCode, phone);
		if (user == null) {
			return false;
		}
		return user.getUseStatus() != UserStatusEnum.NOT_ACTIVATED.getStatus();
	}

	@Override
	@Transactional
	public void updatePasswordByValidCode(String mobile, String validCode, String newPassword) {
		String msg = "修改密码时,手机号码不能为空!!";
		Validate.notBlank(mobile, msg, new Object[]{});
		msg = "修改密码时,验证不能为空!!";
		Validate.notBlank(validCode, msg, new Object[]{});
		msg = "修改密码时,新的密码不能为空!!";
		Validate.notBlank(newPassword, msg, new Object[]{});

		// Both the mobile number and the code arrive AES-encrypted and are decrypted before the
		// verification-code lookup.
		mobile = Aes128Utils.decrypt(mobile, this.userCustomProperties.getAes128key(),
				Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
		validCode = Aes128Utils.decrypt(validCode, this.userCustomProperties.getAes128key(),
				Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);

		String target = this.redisMutexService.getMCode(StringUtils.join(VCODE_PREFIX, mobile), LOG_SUBSYSTEM);
		msg = "验证码不正确，请检查!!";
		// The code comparison ignores case.
		Validate.isTrue(StringUtils.equalsIgnoreCase(validCode, target), msg, new Object[]{});
		//根据手机号码查询到指定的用户,并进行密码信息的设置
		UserEntity user = this.findByTenantCodeAndPhone(TenantUtils.getTenantCode(), mobile);
		msg = "指定的用户没有被找到，请检查!!";
		Validate.notNull(user, msg, new Object[]{});
		msg = "指定的用户不是启用状态无法修改密码，请检查!!";
		Validate.isTrue(Objects.equals(user.getUseStatus(), UserStatusEnum.ENABLE.getStatus()), msg, new Object[]{});
		this.updatePassword(user, newPassword);
	}

	@Override
	@Transactional
	public void updatePassword(String userId, String newPassword) {
		String msg = "修改密码时 ,用户编号不能为空!!";
		Validate.notBlank(userId, msg, new Object[]{});
		msg = "修改密码时 ,新的密码不能为空!!";
		Validate.notBlank(newPassword, msg, new Object[]{});
		// No old-password check is made on this path; only the user id and new password are
		// required.
		UserEntity user = this.userRepository.findById(userId).orElse(null);
		msg = "指定的用户没有被找到，请检查!!";
		Validate.notNull(user, msg, new Object[]{});
		this.updatePassword(user, newPassword);
	}

	@Override
	@Transactional
	public void updatePassword(String userId, String newPassword, String oldPassword) {
		String msg = "修改密码时 ,用户编号不能为空!!";
		Validate.notBlank(userId, msg, new Object[]{});
		msg = "修改密码时 ,新的密码不能为空!!";
		Validate.notBlank(newPassword, msg, new Object[]{});
		msg = "修改密码时 ,原始密码不能为空!!";
		Validate.notBlank(oldPassword, msg, new Object[]{});
		Optional<UserEntity> op = this.userRepository.findById(userId);
		UserEntity user = op.orElse(null);
		msg = "指定的用户没有被找到，请检查!!";
		Validate.notNull(user, msg, new Object[]{});
		String decrptOldPassword = Aes128Utils.decrypt(oldPassword, this.userCustomProperties.getAes128key(),
				Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
		msg = "原始密码不正确，请检查!!";
		// The old password is decrypted and matched against the stored hash; a null decrypt result
		// fails the check.
		Validate.isTrue(decrptOldPassword != null && this.passwordEncoder.matches(decrptOldPassword, user.getPassword()), msg, new Object[]{});
		this.updatePassword(user, newPassword);
	}

	//密码修改操作
	private void updatePassword(UserEntity user, String newPassword) {
		// All three public password methods end here, so each of them must receive the new
		// password AES-encrypted with the configured key.
		String decrptNewPassword = Aes128Utils.decrypt(newPassword, this.userCustomProperties.getAes128key(),
				Aes128Utils.EncodeType.CBC, Aes128Utils.Padding.PKCS_7_PADDING);
		user.setPassword(this.passwordEncoder.encode(decrptNewPassword));
		// Flushing writes the new hash before listeners are notified.
		this.userRepository.saveAndFlush(user);

		//通知修改
		this.doUpdateNotify(user);
	}

	@Override
	@Transactional
	public void updateLastloginTime(String tenantCode, String account) {
		String msg = "修改最后登录时间时 ,用户账号不能为空!!";
		Validate.notBlank(account, msg, new Object[]{});
		//效验账号是否存在
		UserEntity user = this.userRepository.findByTenantCodeAndAccount(tenantCode, account);
		msg = "未在本地系统中发现指定的用户信息，请检查!!";
		Validate.notNull(user, msg, new Object[]{});
		Date lastLoginTime = new Date();
		// The login time is written by a repository update on tenant and account rather than by
		// saving the loaded entity.
		this.userRepository.updateLastloginTime(tenantCode, account, lastLoginTime);
		//通知修改
		this.doUpdateNotify(user);
	}

	@Override
	@Transactional
	public void enabled(String tenantCode, String account) {
		String msg = "用户账号必须传入!!";
		Validate.notBlank(account, msg, new Object[]{});
		// The lookup uses the context tenant; the tenantCode argument is not read in this method.
		UserEntity user = this
				.findByTenantCodeAndAccount(TenantUtils.getTenantCode(), account);
		msg = "未找到需要修改的用户信息，请检查!!";
		Validate.notNull(user, msg, new Object[]{});
		msg = "账户未激活，请先激活账户";
		// A user who was never activated cannot be enabled here; activation goes through active.
		Validate.isTrue(user.getUseStatus().intValue() != UserStatusEnum.NOT_ACTIVATED.getStatus().intValue(), msg, new Object[]{});

		// The status is set to the literal 1, not through UserStatusEnum.
		user.setUseStatus(1);
		this.userRepository.saveAndFlush(user);
		//通知修改
		this.doUpdateNotify(user);
	}

	@Override
	@Transactional
	public void disable(String tenantCode, String account) {
		String msg = "用户账号必须传入!!";
		Validate.notBlank(account, msg, new Object[]{});
		UserEntity user = this
				.findByTenantCodeAndAccount(TenantUtils.getTenantCode(), account);
		msg = "未找到需要修改的用户信息，请检查!!";
		Validate.notNull(user, msg, new Object[]{});
		msg = "账户未激活，请先激活账户";
		// The same activation check as enabled: a not-yet-activated user cannot be disabled
		// either.
		Validate.isTrue(user.getUseStatus().intValue() != UserStatusEnum.NOT_ACTIVATED.getStatus().intValue(), msg, new Object[]{});
		// The status is set to the literal 0, not through UserStatusEnum.
		user.setUseStatus(0);
		this.userRepository.saveAndFlush(user);
		//通知修改
		this.doUpdateNotify(user);
	}

	@Override
	public long countByTenantCode(String tenantCode) {
		if (StringUtils.isBlank(tenantCode)) {
			// A blank tenant returns zero without querying.
			return 0l;
		}
		return this.userRepository.countByTenantCode(tenantCode);
	}

	@Override
	public UserEntity findById(String userId) {
		String msg = "传入的用户ID不能为空！";
		Validate.notBlank(userId, msg, new Object[]{});
		// A missing id gives null, while a blank id throws from the check above.
		UserEntity user = this.userRepository.findById(userId).orElse(null);
		if (user == null) {
			return null;
		}
		return user;
	}

	@Override
	public Set<UserEntity> findByIds(List<String> ids) {
		// Blank input and no results both return an empty HashSet, never null.
		if (CollectionUtils.isEmpty(ids)) {
			return Sets.newHashSet();
		}
		Set<UserEntity> users = this.userRepository.findByIds(ids);
		if (CollectionUtils.isEmpty(users)) {
			return Sets.newHashSet();
		}
		return users;
	}

	@Override
	public UserEntity findDetailsById(String userId) {
		String msg = "传入的用户ID不能为空！";
		Validate.notBlank(userId, msg, new Object[]{});
		// Uses the repository's details query; a missing user gives null.
		UserEntity user = this.userRepository.findDetailsById(userId);
		if (user == null) {
			return null;
		}
		return user;
	}

	@Override
	public UserEntity findByTenantCodeAndUserName(String tenantCode, String userName) {
		if (StringUtils.isAnyBlank(tenantCode, userName)) {
			return null;
		}

		return this.userRepository.findByTenantCodeAndUserName(tenantCode, userName);
	}

	@Override
	public UserEntity findByTenantCodeAndAccount(String tenantCode, String account) {
		if (StringUtils.isAnyBlank(tenantCode, account)) {
			return null;
		}
		// A single account is looked up through the multi-account query with a one-element list;
		// if several rows match, the first from the set's iterator is returned.
		Set<UserEntity> users = this.userRepository.findByTenantCodeAndAccounts(tenantCode,
				Lists.newArrayList(account));
		if (CollectionUtils.isEmpty(users)) {
			return null;
		}
		return users.iterator().next();
	}

	@Override
	public UserEntity findByTenantCodeAndAccountAndStatus(String tenantCode, String account, Integer status) {
		if ((StringUtils.isAnyBlank(tenantCode, account)) || (status == null)) {
			return null;
		}
		// Same single-account pattern as above, further filtered by status.
		Set<UserEntity> users = this.userRepository.findByTenantCodeAndAccountsAndStatus(tenantCode,
				Lists.newArrayList(account), status);
		if (CollectionUtils.isEmpty(users)) {
			return null;
		}
		return users.iterator().next();
	}

	@Override
	public UserEntity findByTenantCodeAndAccountAndType(String tenantCode, String account, Integer type) {
		if ((StringUtils.isAnyBlank(tenantCode, account)) || (type != null)) {
			return null;
		}
		return null;
	}

	/**
	 * Blank tenant or phone returns null without querying.
	 */
	@Override
	public UserEntity findByTenantCodeAndPhone(String tenantCode, String phone) {
		if (StringUtils.isAnyBlank(tenantCode, phone)) {
			return null;
		}

		UserEntity user = this.userRepository.findByTenantCodeAndPhone(tenantCode, phone);
		if (user == null) {
			return null;
		}
		return user;
	}

	@Override
	public Set<UserEntity> findByTenantCodeAndUseStatus(String tenantCode, Integer useStatus) {
		// Missing arguments give an empty LinkedHashSet rather than null.
		if ((StringUtils.isBlank(tenantCode)) || (useStatus == null)) {
			return Sets.newLinkedHashSet();
		}
		return this.userRepository.findByTenantCodeAndUseStatus(tenantCode, useStatus);
	}

	@Override
	public Set<UserEntity> findByTenantCodeAndAccountLikeOrNameLike(String tenantCode, String param) {
		// Blank input returns null; otherwise account matches come first and name matches follow,
		// merged in a LinkedHashSet, so duplicates drop out as UserEntity's equals decides.
		if (StringUtils.isAnyBlank(tenantCode, param)) {
			return null;
		}
		Set<UserEntity> accountLike = this.userRepository.findByTenantCodeAndAccountLike(tenantCode,
				param);
		Set<UserEntity> nameLike = this.userRepository.findByTenantCodeAndUserNameLike(tenantCode, param);
		Set<UserEntity> total = Sets.newLinkedHashSet();
		total.addAll(accountLike);
		total.addAll(nameLike);
		return total;
	}

	@Override
	public Set<UserEntity> findByTenantCodeAndAccounts(String tenantCode, List<String> accounts) {
		// Blank tenant or empty accounts return null, but a query with no results returns an empty
		// set, so callers must handle both.
		if ((StringUtils.isBlank(tenantCode)) || (CollectionUtils.isEmpty(accounts))) {
			return null;
		}
		List<UserEntity> users = this.userRepository.findDetailsByTenantCodeAndAccounts(tenantCode, accounts);
		if (CollectionUtils.isEmpty(users)) {
			return Sets.newLinkedHashSet();
		}
		return Sets.newLinkedHashSet(users);
	}

	@Override
	public Set<UserEntity> findByPhoneAndStatus(String phone, Integer status) {
		// This query is not limited to a tenant; it matches the phone and status across all
		// tenants.
		if ((StringUtils.isBlank(phone)) || (status == null)) {
			return Sets.newLinkedHashSet();
		}
		List<UserEntity> users = this.userRepository.findByPhoneAndUseStatus(phone, status);
		if (CollectionUtils.isEmpty(users)) {
			return Sets.newLinkedHashSet();
		}
		return Sets.newLinkedHashSet(users);
	}

	@Override
	public Set<UserEntity> findByAccountAndStatus(String account, Integer status) {
		// Like the phone query, this one is not limited to a tenant.
		if ((StringUtils.isBlank(account)) || (status == null)) {
			return Sets.newLinkedHashSet();
		}
		return this.userRepository.findByAccountAndStatus(account, status);
	}

	@Override
	public Set<UserEntity> findByAccountAndDefaultAccount(String account, Boolean defaultAccount) {
		// Missing arguments return null here, not an empty set.
		if ((StringUtils.isBlank(account)) || (defaultAccount == null)) {
			return null;
		}
		return this.userRepository.findByAccountAndDefaultAccount(account, defaultAccount);
	}

	@Override
	public Set<UserEntity> findByOrgId(String orgId) {
		if (StringUtils.isBlank(orgId)) {
			return null;
		}
		// The organization's users are read within the context tenant; a blank id returns null and
		// no match returns an empty set.
		Set<UserEntity> users = this.userRepository.findByTenantCodeAndOrgId(TenantUtils.getTenantCode(),orgId);
		if (CollectionUtils.isEmpty(users)) {
			return Sets.newLinkedHashSet();
		}
		return users;
	}

	@Override
	public Set<UserEntity> findByPositionId(String positionId) {
		if (StringUtils.isBlank(positionId)) {
			return null;
		}
		// Same pattern for positions, returning an empty HashSet when nothing matches.
		Set<UserEntity> users = this.userRepository.findByTenantCodeAndPositionId(TenantUtils.getTenantCode(),positionId);
		if (CollectionUtils.isEmpty(users)) {
			return Sets.newHashSet();
		}
		return users;
	}

	@Override
	public Page<UserEntity> findByConditions(
			UserConditionDto userCondition,
			Pageable pageable) {
		// A null pageable becomes the first page of 20 rows; the condition is passed on as given,
		// without setting the tenant.
		pageable = ObjectUtils.defaultIfNull(pageable, PageRequest.of(0, 20));
		Page<UserEntity> userPage = this.userRepository.findByConditions(pageable, userCondition);
		List<UserEntity> users = userPage.getContent();
		Page<UserEntity> page;
		if (!users.isEmpty()) {
			// The content is copied into a new PageImpl that keeps the repository's total count.
			page = new PageImpl<>(Lists.newArrayList(users), pageable, userPage.getTotalElements());
		} else {
			page = new PageImpl<>(Lists.newArrayList(), pageable, userPage.getTotalElements());
		}
		return page;
	}

	@Override
	public List<UserEntity> findByConditions(UserConditionDto userCondition) {
		// A null condition is replaced by an empty one, and the tenant is always overwritten with
		// the context tenant, whatever the caller set.
		userCondition = ObjectUtils.defaultIfNull(userCondition, new UserConditionDto());
		userCondition.setTenantCode(TenantUtils.getTenantCode());
		List<UserEntity> users = this.userRepository.findByConditions(userCondition);
		if (CollectionUtils.isEmpty(users)) {
			return Lists.newArrayList();
		}
		return users;
	}

	@Override
	public Set<UserEntity> findByTenantCode(String tenantCode) {
		// A blank tenant returns an empty set.
		if (StringUtils.isBlank(tenantCode)) {
			return Sets.newHashSet();
		}
		return this.userRepository.findByTenantCode(tenantCode);
	}

	@Override
	public Set<UserEntity> findByTenantCodeAndRoleCode(String tenantCode, String roleCode) {
		// Resolves users through the role's cached user-account mapping, not through a join on
		// user rows.
		return this.findBaseRoleVoService(tenantCode, roleCode);
	}

	private Set<UserEntity> findBaseRoleVoService(String tenantCode, String roleCode) {
		// Null is returned only when both arguments are blank; each later missing step (role,
		// mapping, account set) also returns null.
		if (StringUtils.isAllBlank(tenantCode, roleCode)) {
			return null;
		}
		RoleVo currentRole = this.roleVoService.findByTenantCodeAndRoleCode(tenantCode, roleCode);
		if (currentRole == null) {
			return null;
		}
		Map<String, Set<String>> mapping = currentRole.getUserAccountMaps();
		if (mapping == null) {
			return null;
		}
		// The role's accounts are read from the map entry keyed "ROLE_USER_MAPPING".
		Set<String> userAccounts = mapping.get("ROLE_USER_MAPPING");
		if (CollectionUtils.isEmpty(userAccounts)) {
			return null;
		}
		// The account set is copied into a list for the repository query, in the same tenant as
		// the role lookup.
		return this.userRepository.findByTenantCodeAndAccounts(tenantCode,
				Lists.newArrayList(userAccounts));
	}
}
