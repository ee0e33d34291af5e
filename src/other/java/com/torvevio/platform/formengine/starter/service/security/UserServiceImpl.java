/*
 * Manages user accounts for a role-based access service: creating, editing, enabling and disabling
 * users, changing passwords, recording logins and looking users up one at a time or by page. Each
 * write method checks its inputs with Validate, which throws on failure, before it touches the
 * repository. It then loads or builds a UserEntity through UserRepository and returns a UserVo
 * copied from it by KuiperToolkitService. Account, phone and idcard are kept unique by querying
 * the repository before writing. Passwords are stored only after passing through the injected
 * PasswordEncoder, and role links go through RoleService rather than being set on the entity.
 */
package com.torvevio.platform.formengine.starter.service.security;

import com.torvevio.platform.formengine.entity.RoleEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.repository.RoleRepository;
import com.torvevio.platform.formengine.starter.repository.UserRepository;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.rbac.server.vo.UserVo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.CollectionUtils;

public class UserServiceImpl implements UserService {

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private RoleRepository roleRepository;
    @Autowired
    private RoleService rolesService;
    @Autowired
    private PasswordEncoder passwordEncoder;
    @Autowired
    private KuiperToolkitService kuiperToolkitService;

    /**
     * Role name that create looks up after saving the user. If no role has this name, create
     * throws after the user row is already flushed, and undoing that row is left to the
     * surrounding transaction.
     */
    private static String BASE_ROLE_NAME = "BASEROLE";

    /**
     * Checks the new user, rejects an account, phone or idcard already in use, fills in defaults,
     * hashes the password, saves the entity and binds it to the base role. It returns the caller's
     * own UserVo with the generated id set.
     */
    @Override
    @Transactional
    public UserVo create(UserVo userVo) {
        Validate.notNull(userVo, "必须传入要添加的用户信息!");
        String userName = userVo.getUserName();
        String account = userVo.getAccount();
        Validate.notBlank(userName, "用户真实姓名必须传入!");
        Validate.notBlank(account, "用户账号信息（一般是手机号）必须传入!");
        UserEntity currentUser = userRepository.findByAccount(account);
        Validate.isTrue(currentUser == null, "该账号信息已经被使用，请重新填写!");
        String phone = userVo.getPhone();
        // Phone and idcard are checked for uniqueness only when they are non-blank. A blank value
        // is replaced with null, so blank text is never stored.
        if (!StringUtils.isBlank(phone)) {
            currentUser = userRepository.findByPhone(phone);
            Validate.isTrue(currentUser == null, "该联系方式已经被使用，请重新填写!");
        } else {
            userVo.setPhone(null);
        }

        String idcard = userVo.getIdcard();
        if (!StringUtils.isBlank(idcard)) {
            currentUser = userRepository.findByIdcard(idcard);
            Validate.isTrue(currentUser == null, "该身份证号码已经被使用，请重新填写!");
        } else {
            userVo.setIdcard(null);
        }
        userVo.setCreateTime(new Date());
        // New users start with useStatus 1, the same value that enabled sets and disable replaces
        // with 0.
        userVo.setUseStatus(1);
        String password = userVo.getPassword();
        // The password is checked only after the uniqueness lookups, so a duplicate account is
        // reported before a missing password.
        Validate.notBlank(password, "密码信息必须传入!");
        // The caller's UserVo is changed in place, and from here its password field holds the
        // encoded hash that create also returns.
        userVo.setPassword(passwordEncoder.encode(password));
        currentUser = kuiperToolkitService.copyObjectByWhiteList(userVo, UserEntity.class, HashSet.class, ArrayList.class);
        // Flushing at once makes the row and its id exist before bindRoles and setId use them.
        userRepository.saveAndFlush(currentUser);

        /**
         * 绑定基础角色权限
         */
        RoleEntity baseRole = roleRepository.findByRoleName(BASE_ROLE_NAME);
        Validate.notNull(baseRole, "新增用户绑定基础角色时，未找到基础角色");
        // bindRoles is given the role name, not the role id.
        rolesService.bindRoles(currentUser.getId(), new String[]{baseRole.getRoleName()});

        userVo.setId(currentUser.getId());
        return userVo;
    }

    /**
     * Each uniqueness check passes when no user holds the value or when the holder has this
     * userId, so a user may keep their own account, phone or idcard. Only account, entry time,
     * phone, idcard, head and name are copied onto the stored entity. Password, status and create
     * time stay as they were, and the input vo is returned as passed.
     */
    @Override
    @Transactional
    public UserVo update(UserVo user) {
        Validate.notNull(user, "必须传入要修改的用户信息!");
        String userId = user.getId();
        String userName = user.getUserName();
        String account = user.getAccount();
        Validate.notBlank(userId, "修改时，用户数据的编号信息必须传入!");
        Validate.notBlank(userName, "用户真实姓名必须传入!");
        Validate.notBlank(account, "用户账号信息（一般是手机号）必须传入!");

        UserEntity currentUser = userRepository.findByAccount(account);
        Validate.isTrue((null == currentUser) || (StringUtils.equals(currentUser.getId(), userId)), "该账号信息已经被使用，请重新填写!");

        String phone = user.getPhone();
        if (!StringUtils.isBlank(phone)) {
            currentUser = userRepository.findByPhone(phone);
            Validate.isTrue(currentUser == null || StringUtils.equals(currentUser.getId(), userId), "指定的电话信息已被使用，请检查!!");
        }

        String idcard = user.getIdcard();
        if (!StringUtils.isBlank(idcard)) {
            currentUser = userRepository.findByIdcard(idcard);
            Validate.isTrue(currentUser == null || StringUtils.equals(currentUser.getId(), userId), "指定的身份证信息已被使用，请检查!!");
        }

        UserEntity oldUser = userRepository.findOne(userId);
        Validate.notNull(oldUser, "未找到原始的用户信息，请检查!!");
        oldUser.setAccount(account);
        oldUser.setEntryTime(user.getEntryTime());
        // A blank phone or idcard clears the stored value to null instead of keeping the old one.
        oldUser.setPhone(StringUtils.isBlank(phone) ? null : phone);
        oldUser.setIdcard(StringUtils.isBlank(idcard) ? null : idcard);
        oldUser.setUserHead(user.getUserHead());
        oldUser.setUserName(userName);

        userRepository.save(oldUser);

        return user;
    }

    /**
     * Sets a new password without checking the old one. The value is encoded before saving, and
     * the result is a fresh copy of the stored entity, so it carries the hash.
     */
    @Override
    @Transactional
    public UserVo updatePassword(String userId, String newPassword) {
        Validate.notBlank(userId, "修改密码时 ,用户编号不能为空!!");
        Validate.notBlank(newPassword, "修改密码时 ,新的密码不能为空!!");

        UserEntity user = userRepository.findOne(userId);
        Validate.notNull(user, "指定的用户没有被找到，请检查!!");

        user.setPassword(passwordEncoder.encode(newPassword));
        userRepository.saveAndFlush(user);

        UserVo _result = kuiperToolkitService.copyObjectByWhiteList(user, UserVo.class, HashSet.class, ArrayList.class);
        return _result;
    }

    @Override
    @Transactional
    public UserVo updatePassword(String userId, String newPassword, String oldPassword) {
        Validate.notBlank(userId, "修改密码时 ,用户编号不能为空!!");
        Validate.notBlank(newPassword, "修改密码时 ,新的密码不能为空!!");
        Validate.notBlank(oldPassword, "修改密码时 ,原有的密码不能为空!!");

        UserEntity user = userRepository.findOne(userId);
        Validate.notNull(user, "指定的用户没有被找到，请检查!!");
        // matches compares the plain old password with the stored hash, and a mismatch throws
        // before the new hash is set.
        Validate.isTrue(passwordEncoder.matches(oldPassword, user.getPassword()), "原始密码输入错误，请检查!!");

        // Unlike the two-argument form, this method makes no repository save call after setting
        // the hash.
        user.setPassword(passwordEncoder.encode(newPassword));

        UserVo _result = kuiperToolkitService.copyObjectByWhiteList(user, UserVo.class, HashSet.class, ArrayList.class);
        return _result;
    }

    /**
     * Looks the user up by account rather than id and sets useStatus to 1. It throws when the
     * account is blank or unknown.
     */
    @Override
    @Transactional
    public UserVo enabled(String account) {
        Validate.notBlank(account, "用户账号必须传入!!");
        UserEntity user = userRepository.findByAccount(account);
        Validate.notNull(user, "未找到需要修改的用户信息，请检查!!");
        user.setUseStatus(1);
        userRepository.save(user);
        return kuiperToolkitService.copyObjectByWhiteList(user, UserVo.class, HashSet.class, ArrayList.class);
    }

    @Override
    @Transactional
    public UserVo disable(String account) {
        Validate.notBlank(account, "用户账号必须传入!!");
        UserEntity user = userRepository.findByAccount(account);
        Validate.notNull(user, "未找到需要修改的用户信息，请检查!!");
        user.setUseStatus(0);
        userRepository.save(user);
        return kuiperToolkitService.copyObjectByWhiteList(user, UserVo.class, HashSet.class, ArrayList.class);
    }

    /**
     * Returns null rather than throwing for a blank id or an unknown user.
     */
    @Override
    public UserVo findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }

        UserEntity currentUser = userRepository.findDetailsById(id);
        if (null == currentUser) {
            return null;
        }
        // The names "positions", "orgs" and "groups" are passed as extra arguments to the copy.
        // Roles are not copied here but fetched separately from RoleService below.
        UserVo userVo = kuiperToolkitService.copyObjectByWhiteList(currentUser, UserVo.class, HashSet.class, ArrayList.class, "positions", "orgs", "groups");
        /**
         * 角色信息单获取
         */
        List<RoleVo> roles = rolesService.findAllByUserId(id);
        // A null or empty role list becomes an empty set, so callers never see null roles.
        userVo.setRoles(CollectionUtils.isEmpty(roles) ? new HashSet<>() : new HashSet<>(roles));
        return userVo;
    }

    /**
     * Returns null for a blank account or when no user has it.
     */
    @Override
    public UserVo findByAccount(String account) {
        if (StringUtils.isBlank(account)) {
            return null;
        }
        UserEntity currentUser = userRepository.findByAccount(account);
        if (null == currentUser) {
            return null;
        }
        return kuiperToolkitService.copyObjectByWhiteList(currentUser, UserVo.class, HashSet.class, ArrayList.class);
    }

    /**
     * Same null-for-blank-or-missing behaviour as findByAccount, keyed on idcard.
     */
    public UserVo findByIdcard(String idcard) {
        if (StringUtils.isBlank(idcard)) {
            return null;
        }
        UserEntity currentUser = userRepository.findByIdcard(idcard);
        if (null == currentUser) {
            return null;
        }
        return kuiperToolkitService.copyObjectByWhiteList(currentUser, UserVo.class, HashSet.class, ArrayList.class);
    }

    /**
     * Only the filters actually given go into the conditions map. A blank name or account, or a
     * null status, leaves that key out and does not filter on it.
     */
    @Override
    public Page<UserVo> findByConditions(String userName, String account, Integer useStatus, Pageable pageable) {
        Map<String, Object> conditions = new HashMap<>();
        if (StringUtils.isNotBlank(userName)) {
            conditions.put("userName", userName);
        }

        if (StringUtils.isNotBlank(account)) {
            conditions.put("account", account);
        }
        if (useStatus != null) {
            conditions.put("useStatus", useStatus);
        }

        if (pageable == null) {
            // With no pageable, the first page of 50 rows is returned.
            pageable = new PageRequest(0, 50);
        }

        Page<UserEntity> userEntityPage = userRepository.queryPage(pageable, conditions);

        List<UserEntity> userEntitys = userEntityPage.getContent();
        Page<UserVo> userVoPage = null;
        // A page with no rows still reports the total of matching rows. For example,
        // page 3 of size 50 over 120 matches is empty and reports a total of 120.
        if (userEntitys != null && !userEntitys.isEmpty()) {
            // The rows are copied into a LinkedHashSet, which keeps repository order, and then
            // into an ArrayList for the page. "roles" is passed as an extra name to the copy.
            Collection<UserVo> userVos = kuiperToolkitService.copyCollectionByWhiteList(userEntitys, UserEntity.class, UserVo.class, LinkedHashSet.class, ArrayList.class, "roles");
            userVoPage = new PageImpl<>(new ArrayList<>(userVos), pageable, userEntityPage.getTotalElements());
        } else {
            userVoPage = new PageImpl<>(Lists.<UserVo>newArrayList(), pageable, userEntityPage.getTotalElements());
        }
        return userVoPage;

    }

    @Override
    public UserVo findByUserId(String userId) {
        // Unlike findDetailsById, a blank id throws here. An unknown id still gives null, and no
        // separate role lookup is made.
        Validate.notBlank(userId, "传入的用户ID不能为空！");
        UserEntity user = userRepository.findDetailsById(userId);
        if (user == null) {
            return null;
        }
        return kuiperToolkitService.copyObjectByWhiteList(user, UserVo.class, HashSet.class, ArrayList.class);
    }

    @Override
    @Transactional
    public UserVo updateLastloginTime(String account) {
        Validate.notBlank(account, "传入的用户账号不能为空！");
        UserEntity user = userRepository.findByAccount(account);
        Validate.notNull(user, "指定的用户没有被找到，请检查!!");
        user.setLastloginTime(new Date());
        userRepository.saveAndFlush(user);
        return kuiperToolkitService.copyObjectByWhiteList(user, UserVo.class, HashSet.class, ArrayList.class);
    }

}
