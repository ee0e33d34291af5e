/*
 * Converts UserVo requests into UserEntity calls on UserService and turns the returned entities
 * back into UserVo. create and update first copy the VO's fields. copyBean then resolves the VO's
 * org, position and role code sets within the current tenant into entity associations. Single-user
 * lookups, and the account-or-name, account-and-status and phone-and-status searches, run each
 * entity through perfectUserInfo, which fills in code sets, main position and org, and role codes.
 * findByTenantCode, findByAccountAndDefaultAccount and active return plain copies. The password
 * and last-login methods check their arguments and then delegate.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.torvevio.platform.user2.entity.PositionEntity;
import com.torvevio.platform.user2.entity.RoleUserMappingEntity;
import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.sdk.service.organization.OrganizationVoService;
import com.torvevio.platform.user2.sdk.service.position.PositionVoService;
import com.torvevio.platform.user2.sdk.service.user.UserVoService;
import com.torvevio.platform.user2.sdk.vo.OrganizationVo;
import com.torvevio.platform.user2.sdk.vo.PositionVo;
import com.torvevio.platform.user2.sdk.vo.UserVo;
import com.torvevio.platform.user2.service.position.PositionService;
import com.torvevio.platform.user2.service.user.UserService;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * 用户信息 Vo Service 实现
 *
 */
public class UserVoServiceImpl implements UserVoService {
    @Autowired
    private UserService userService;
    @Autowired
    private RoleVoCacheService roleVoService;
    @Autowired
    private PositionService positionService;
    @Autowired
    private PositionVoService positionVoService;
    @Autowired
    private OrganizationVoService organizationVoService;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    /**
     * Used only to warn when group codes are supplied, because copyBean does not apply them.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(UserVoServiceImpl.class);

    /**
     * {@inheritDoc}
     */
    @Transactional
    public UserVo create(UserVo user) {
        Validate.notNull(user, "添加操作时，用户描述信息必须填写");

        // Only the copied fields are set here; orgs, positions and role mappings are set by
        // copyBean from the VO's code sets.
        UserEntity targetUser = nebulaToolkitService.copyObjectByWhiteList(user, UserEntity.class,
                LinkedHashSet.class,ArrayList.class);
        // The tenant comes from TenantUtils, not from the VO, so every code lookup in copyBean
        // uses the current context's tenant.
        String tenantCode = TenantUtils.getTenantCode();
        // 进行 targetUser 的补全，主要包括: orgs and positions and roles(roleUserMapping)
        copyBean(user, targetUser, tenantCode);
        // The entity returned by userService.create replaces targetUser, so the VO that comes back
        // reflects what the service produced.
        targetUser = userService.create(targetUser);
        // targetUser 转为 Vo 返回
        return nebulaToolkitService.copyObjectByBlankList(targetUser, UserVo.class,
                LinkedHashSet.class,ArrayList.class);
    }

    // Copy bean
    private void copyBean(UserVo user, UserEntity targetUser, String tenantCode) {
        // copy orgs
        Set<String> orgCodes = user.getOrgCodes();
        // Each association is replaced only when its codes are non-empty and the lookup finds
        // something; otherwise the entity keeps what the copy gave it. Codes that match nothing
        // are dropped: for orgCodes {A, B} where only A exists in the tenant, orgs becomes {A}.
        if (!CollectionUtils.isEmpty(orgCodes)) {
            // 根据 orgCodes 获取 orgVos
            Set<OrganizationVo> orgVos = organizationVoService.findByTenantCodeAndOrgCodes(tenantCode,orgCodes.toArray(new String[0]));
            if (!CollectionUtils.isEmpty(orgVos)) {

                // orgVos 转为 orgTargets
                Collection<OrganizationEntity> orgTargets = nebulaToolkitService.copyCollectionByWhiteList(orgVos,
                        OrganizationVo.class, OrganizationEntity.class, LinkedHashSet.class,ArrayList.class);
                if (!CollectionUtils.isEmpty(orgTargets)) {
                    // Wrapping in a LinkedHashSet keeps the order the toolkit produced.
                    targetUser.setOrgs(Sets.newLinkedHashSet(orgTargets));
                }
            }
        }

        // TODO: 用户组，后期添加
        //userGroupCodes
        Set<String> groupCodes = user.getGroupCodes();
        // Group codes are never turned into associations; a non-empty set only logs a warning.
        if (!CollectionUtils.isEmpty(groupCodes)) {
            LOGGER.warn("groupCodes 暂不支持");
        }

        // copy positions
        Set<String> positionCodes = user.getPositionCodes();
        if (!CollectionUtils.isEmpty(positionCodes)) {
            // 根据 positionCodes 获取 positionVos
            Set<PositionVo> positionVos = positionVoService.findByTenantCodeAndPositionCodes(tenantCode,positionCodes.toArray(new String[0]));
            if (!CollectionUtils.isEmpty(positionVos)) {
                // positionVos 转为 positionTargets
                Collection<PositionEntity> positionTargets = nebulaToolkitService.copyCollectionByWhiteList(
                        positionVos, PositionVo.class, PositionEntity.class, LinkedHashSet.class,ArrayList.class);
                if (!CollectionUtils.isEmpty(positionTargets)) {
                    targetUser.setPositions(Sets.newLinkedHashSet(positionTargets));
                }
            }
        }

        // copy roles
        Set<String> roleCodes = user.getRoleCodes();
        if (!CollectionUtils.isEmpty(roleCodes)) {
            // Role codes are resolved through the role cache service, which takes the Set directly
            // rather than an array.
            Set<RoleVo> roleVos = roleVoService.findByTenantCodeAndRoleCodes(tenantCode, roleCodes);
            if (!CollectionUtils.isEmpty(roleVos)) {
                // roleVos 转为 roleUserMappingEntities
                Set<RoleUserMappingEntity> roleUserMappingEntities = Sets.newLinkedHashSet();
                // One mapping is built per role found, tagged with the tenant code. Its user is a
                // new UserEntity that holds only targetUser's id at this point.
                for (RoleVo roleVo : roleVos) {
                    RoleUserMappingEntity roleUserMapping = new RoleUserMappingEntity();
                    roleUserMapping.setRoleCode(roleVo.getRoleCode());
                    roleUserMapping.setTenantCode(tenantCode);
                    UserEntity userItem = new UserEntity();
                    userItem.setId(targetUser.getId());
                    roleUserMapping.setUser(userItem);
                    roleUserMappingEntities.add(roleUserMapping);
                }
                // targetUser 不存在 roles 字段，存在 roleUserMapping
                targetUser.setRoleUserMappings(roleUserMappingEntities);
            }
        }
    }

    @Transactional
    public UserVo update(UserVo user) {
        Validate.notNull(user, "修改操作时，用户描述信息必须填写");
        // update follows the same copy and copyBean steps as create, so the same dropping rules
        // apply to unresolved codes.
        UserEntity targetUser = nebulaToolkitService.copyObjectByWhiteList(user, UserEntity.class,LinkedHashSet.class, ArrayList.class);
        String tenantCode = TenantUtils.getTenantCode();
        //进行targetUser的补全，主要包括：orgs and positions and roles(roleUserMapping)
        copyBean(user, targetUser, tenantCode);
        // The entity returned by userService.update is what gets converted back to a VO.
        targetUser = userService.update(targetUser);
        //targetUser转为VO返回
        return nebulaToolkitService.copyObjectByBlankList(targetUser, UserVo.class,LinkedHashSet.class, ArrayList.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public void updateLastloginTimeByAccount(String tenantCode, String account) {
        // Blank or null arguments throw before the service is called.
        Validate.notBlank(tenantCode, "更新最后登录时间是，租户业务编号必须存在!!");
        Validate.notBlank(account, "更新最后登录时间是，用户账号信息必须存在!!");
        this.userService.updateLastloginTime(tenantCode, account);
    }

    @Transactional
    public void updateLastloginTimeByPhone(String tenantCode, String phone) {
        Validate.notBlank(tenantCode, "更新最后登录时间是，租户业务编号必须存在!!");
        Validate.notBlank(phone, "更新最后登录时间是，用户手机号信息必须存在!!");
        // updateLastloginTime is keyed by account, so the user is first looked up by phone to get
        // its account; no match throws from Validate.notNull.
        UserEntity current = this.userService.findByTenantCodeAndPhone(tenantCode, phone);
        Validate.notNull(current, "为找到指定的用户信息，请检查!!");
        this.userService.updateLastloginTime(tenantCode, current.getAccount());
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public UserVo active(String tenantCode, String phone, String password, String validCode) {
        // A null from the service is passed back as null rather than raised. This overload also
        // passes validCode on, while the three-argument overload below does not.
        UserEntity user = this.userService.active(tenantCode, phone, password, validCode);
        if (user == null) {
            return null;
        }
        // This is a plain copy without perfectUserInfo, so code sets, main position and org, and
        // role codes are not filled in.
        return nebulaToolkitService.copyObjectByWhiteList(user, UserVo.class,LinkedHashSet.class, ArrayList.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public UserVo active(String tenantCode, String phone, String password) {
        UserEntity user = this.userService.active(tenantCode, phone, password);
        if (user == null) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(user, UserVo.class,LinkedHashSet.class, ArrayList.class);
    }

    @Override
    public UserVo findById(String userId) {
        UserEntity userEntity = this.userService.findById(userId);
        if (userEntity == null) {
            return null;
        }
        // Found users are enriched with code sets, main position and org, and role codes before
        // being returned.
        return perfectUserInfo(userEntity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserVo findByTenantCodeAndAccount(String tenantCode, String account) {
        UserEntity userEntity = this.userService.findByTenantCodeAndAccount(tenantCode, account);
        if (userEntity == null) {
            return null;
        }
        return perfectUserInfo(userEntity);
    }
    /**
     *
     * @Description 完善主要信息 (主职位、主组织)
     * @param user
     *
     */
    private void loadMainDetail(UserVo user) {

        // Both lookups run before the branch, even though mainOrgId is used only when no main
        // position is found.
        String mainPositionId = positionVoService.findMainPositionByUserId(user.getId());
        String mainOrgId = organizationVoService.findMainOrgByUserId(user.getId());
        // The main position takes priority. If the user's main position P belongs to org O1 and
        // the main org lookup returns O2, mainOrg is set to O1. If P cannot be loaded or has no
        // organization, mainOrg stays unset even though O2 was found.
        if (StringUtils.isNotBlank(mainPositionId)) {
            user.setMainPosition(mainPositionId);
            PositionEntity positionEntity = positionService.findById(mainPositionId);
            // 有主职位时，主职位所属组织作为主组织
            if (positionEntity != null && positionEntity.getOrganization() != null) {
                user.setMainOrg(positionEntity.getOrganization().getId());
            }
        } else if (StringUtils.isNotBlank(mainOrgId)) {
            user.setMainOrg(mainOrgId);
        }
    }

    //完善user中的orgCodes,mainOrg,positionCodes,mainPosition,roleCodes,allRoleCodes信息
    private UserVo perfectUserInfo(UserEntity userEntity) {
        // The tenant code and account used for the role lookup below come from this copy.
        UserVo user = nebulaToolkitService.copyObjectByWhiteList(userEntity, UserVo.class,LinkedHashSet.class, ArrayList.class);
        String tenantCode = user.getTenantCode();
        String account = user.getAccount();

        Set<OrganizationEntity> orgs = userEntity.getOrgs();
        if(!CollectionUtils.isEmpty(orgs)){
            // Collectors.toSet does not keep the entity's order. When the set is empty, the VO
            // field keeps whatever the copy gave it.
            user.setOrgCodes(orgs.stream().map(OrganizationEntity::getCode).collect(Collectors.toSet()));
        }
        Set<PositionEntity> positions = userEntity.getPositions();
        if (!CollectionUtils.isEmpty(positions)) {
            user.setPositionCodes(positions.stream().map(PositionEntity::getCode).collect(Collectors.toSet()));
        }
        // loadMainDetail keys both of its lookups on the id that the copy placed on the VO.
        loadMainDetail(user);
        // 已拥有角色(user本身所拥有的角色,无角色组(沉余))
        Set<RoleUserMappingEntity> roleUserMappings = userEntity.getRoleUserMappings();
        if (!CollectionUtils.isEmpty(roleUserMappings)) {
            // roleCodes holds only the user's own mappings.
            user.setRoleCodes(roleUserMappings.stream().map(RoleUserMappingEntity::getRoleCode).collect(Collectors.toSet()));
        }

        // allRoleCodes holds whatever the role cache returns for this tenant and account, so it
        // can contain codes that are not in roleCodes.
        Set<RoleVo> roles = roleVoService.findByTenantCodeAndUserAccount(tenantCode, account);
        if (!CollectionUtils.isEmpty(roles)) {
            // 所有角色（用户本身、用户职位、用户职位组织、角色组）
            user.setAllRoleCodes(roles.stream().map(RoleVo::getRoleCode).collect(Collectors.toSet()));
        }
        return user;
    }

    @Override
    public UserVo findByTenantCodeAndUserName(String tenantCode, String userName) {
        UserEntity userEntity = this.userService.findByTenantCodeAndUserName(tenantCode, userName);
        if (userEntity == null) {
            return null;
        }
        return perfectUserInfo(userEntity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserVo findByTenantCodeAndPhone(String tenantCode, String phone) {
        UserEntity userEntity = this.userService.findByTenantCodeAndPhone(tenantCode, phone);
        if (userEntity == null) {
            return null;
        }
        return perfectUserInfo(userEntity);
    }

    /**
     * {@inheritDoc}
     */
    public Set<UserVo> findByTenantCodeAndAccountLikeOrNameLike(String tenantCode, String param) {
        // A blank search term returns null, not an empty set, and so does a search with no hits;
        // callers must check for null.
        if (StringUtils.isBlank(param)) {
            return null;
        }
        Set<UserEntity> userEntitys = this.userService.findByTenantCodeAndAccountLikeOrNameLike(tenantCode, param);
        if (CollectionUtils.isEmpty(userEntitys)) {
            return null;
        }
        // The LinkedHashSet keeps the service's iteration order. Each user costs several extra
        // lookups inside perfectUserInfo.
        Set<UserVo> userResults = Sets.newLinkedHashSet();
        for (UserEntity userEntity : userEntitys) {
            userResults.add(perfectUserInfo(userEntity));
        }
        return userResults;
    }

    /**
     * {@inheritDoc}
     */
    public Set<UserVo> findByTenantCode(String tenantCode) {
        // A blank tenant gives an empty set, but a tenant with no users gives null, so the two
        // empty cases look different to callers.
        if (StringUtils.isBlank(tenantCode)) {
            return Sets.newHashSet();
        }
        Set<UserEntity> users = this.userService.findByTenantCode(tenantCode);
        if (CollectionUtils.isEmpty(users)) {
            return null;
        }
        // These are plain copies, so code sets, main position and org, and role codes are not
        // filled in.
        return Sets.newLinkedHashSet(
                nebulaToolkitService.copyCollectionByWhiteList(users, UserEntity.class,
                        UserVo.class,LinkedHashSet.class, ArrayList.class));
    }

    /**
     * {@inheritDoc}
     */
    public Set<UserVo> findByAccountAndStatus(String account, Integer status) {
        // A blank account or a null status returns null without querying.
        if (StringUtils.isBlank(account) || status == null) {
            return null;
        }
        Set<UserEntity> userEntitys = this.userService.findByAccountAndStatus(account, status);
        if (CollectionUtils.isEmpty(userEntitys)) {
            return null;
        }
        Set<UserVo> userResults = Sets.newLinkedHashSet();
        for (UserEntity userEntity : userEntitys) {
            userResults.add(perfectUserInfo(userEntity));
        }
        return userResults;
    }

    /**
     * {@inheritDoc}
     */
    public Set<UserVo> findByAccountAndDefaultAccount(String account, Boolean defaultAccount) {
        // With a single argument, isAnyBlank behaves like isBlank. defaultAccount is not checked
        // and may reach the service as null.
        if (StringUtils.isAnyBlank(account)) {
            return null;
        }
        Set<UserEntity> users = this.userService.findByAccountAndDefaultAccount(account, defaultAccount);
        if (CollectionUtils.isEmpty(users)) {
            return null;
        }
        // Like findByTenantCode, this returns plain copies without enrichment.
        return Sets.newLinkedHashSet(nebulaToolkitService.copyCollectionByWhiteList(users,
                UserEntity.class, UserVo.class, LinkedHashSet.class, ArrayList.class));
    }

    /**
     * {@inheritDoc}
     */
    public Set<UserVo> findByPhoneAndStatus(String phone, Integer status) {
        // A blank phone or a null status returns null without querying.
        if (StringUtils.isBlank(phone) || status == null) {
            return null;
        }
        Set<UserEntity> userEntitys = this.userService.findByPhoneAndStatus(phone, status);
        if (CollectionUtils.isEmpty(userEntitys)) {
            return null;
        }
        Set<UserVo> userResults = Sets.newLinkedHashSet();
        for (UserEntity userEntity : userEntitys) {
            userResults.add(perfectUserInfo(userEntity));
        }
        return userResults;
    }

    @Transactional
    public void updatePasswordByValidCode(String mobile, String validCode, String newPassword) {
        // All three values must be non-blank, otherwise an exception is thrown before the service
        // is called.
        Validate.notBlank(mobile, "修改密码时,手机号码不能为空!!");
        Validate.notBlank(validCode, "修改密码时,验证不能为空!!");
        Validate.notBlank(newPassword, "修改密码时,新的密码不能为空!!");
        this.userService.updatePasswordByValidCode(mobile, validCode, newPassword);
    }

    @Transactional
    public void updatePassword(String userId, String newPassword) {
        // This overload does not require the old password; the three-argument overload below also
        // passes oldPassword to the service.
        Validate.notBlank(userId, "修改密码时 ,用户编号不能为空!!");
        Validate.notBlank(newPassword, "修改密码时 ,新的密码不能为空!!");
        this.userService.updatePassword(userId, newPassword);

    }

    @Transactional
    public void updatePassword(String userId, String newPassword, String oldPassword) {
        // All three values must be non-blank before the service is called.
        Validate.notBlank(userId, "修改密码时 ,用户编号不能为空!!");
        Validate.notBlank(newPassword, "修改密码时 ,新的密码不能为空!!");
        Validate.notBlank(oldPassword, "修改密码时 ,旧的密码不能为空!!");
        this.userService.updatePassword(userId, newPassword, oldPassword);
    }
}
