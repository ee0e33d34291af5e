/*
 * Implements the organization service. It creates and updates organization records, enables or
 * disables them together with all their descendants, attaches them to a parent after a cycle
 * check, and binds users and administrative regions to them. Most public operations validate input
 * through Validate, which throws on failure, then write through the organization repository, and
 * finish by asking the organization VO service to refresh its tenant cache. Create, update, status
 * and parent changes also pass a VO copy of the organization to every registered event listener.
 * Parent changes made by update go through the public rebind path, which always unbinds before it
 * binds.
 */
package com.torvevio.platform.user2.service.internal;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.service.CodeGeneratorService;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.user2.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.entity.UserMappingSettingEntity;
import com.torvevio.platform.user2.enums.UserRelationEnum;
import com.torvevio.platform.user2.repository.OrganizationRepository;
import com.torvevio.platform.user2.repository.UserRepository;
import com.torvevio.platform.user2.sdk.event.OrganizationEventListener;
import com.torvevio.platform.user2.sdk.service.organization.OrganizationVoService;
import com.torvevio.platform.user2.sdk.vo.OrganizationVo;
import com.torvevio.platform.user2.service.UserMappingSettingService;
import com.torvevio.platform.user2.service.organization.OrganizationService;
import com.torvevio.platform.user2.service.region.AdministrativeRegionService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 组织机构Service实现类
 */
@Service
public class OrganizationServiceImpl implements OrganizationService {

    @Autowired
    private OrganizationRepository organizationRepository;

    @Autowired
    private UserMappingSettingService userMappingSettingService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private CodeGeneratorService codeGeneratorService;

    @Autowired
    private OrganizationVoService organizationVoService;

    @Autowired
    private AdministrativeRegionService administrativeRegionService;

    /**
     * Optional dependency: when no listener beans exist this field stays null, which is why every
     * notify path checks it with CollectionUtils.isEmpty, covering both null and empty.
     */
    @Autowired(required = false)
    private List<OrganizationEventListener> organizationEventListeners;

    @Autowired
    private NebulaToolkitService nebulaToolkitService;


    /**
     * @param organization 组织机构数据
     */
    @Override
    @Transactional
    public OrganizationEntity create(OrganizationEntity organization) {
        // A caller-supplied id is rejected. Name (not blank, at most 64 characters), description
        // and type are all required before any field is changed.
        Validate.notNull(organization, "组织机构信息不能为空，请检查");
        Validate.isTrue(organization.getId() == null, "添加组织机构时，不能传入组织机构id,请重新添加!!");
        String orgName = organization.getOrgName();
        Validate.notBlank(orgName, "组织机构名称不能为空，请检查!!");
        Validate.isTrue(orgName.length() <= 64, "部门名称字符超出最大长度64");
        Validate.notBlank(organization.getDescription(), "组织机构描述不能为空，请检查!!");
        Validate.notNull(organization.getType(), "组织机构类型不能为空，请检查!!");
        // A missing status defaults to the enabled status from NormalStatusEnum; an explicit value
        // is kept as given.
        if (organization.getTstatus() == null) {
            organization.setTstatus(NormalStatusEnum.ENABLE.getStatus());
        }
        // On insert, creator and modifier get the same account and the same timestamp; see
        // findAuthentication for the fallback account.
        String account = findAuthentication();
        Date now = new Date();
        organization.setCreateAccount(account);
        organization.setCreateTime(now);
        organization.setModifyAccount(account);
        organization.setModifyTime(now);

        OrganizationEntity organizationParent = organization.getParent();
        // Only the parent's id is taken from the input. The parent is reloaded, must exist, must
        // have status 1 and must share the current tenant code, and the loaded entity then
        // replaces the input reference.
        if (organizationParent != null) {
            Validate.notBlank(organizationParent.getId(), "当前组织机构父级组织机构的id不能为空，请检查!!");
            Optional<OrganizationEntity> parentEntityOp = organizationRepository.findById(organizationParent.getId());
            OrganizationEntity parentEntity = parentEntityOp.orElse(null);
            Validate.notNull(parentEntity, "创建组织机构时，传入了指定的父级机构编号信息，但是并未在本地数据中找到这样的父级机构，请检查！！");
            Validate.isTrue(parentEntity.getTstatus() == 1, "创建组织机构时，传入了指定的父级机构编号信息，但是父级机构状态不正确，请检查！！");
            // The parent must belong to the current tenant before it is linked.
            Validate.isTrue(StringUtils.equals(parentEntity.getTenantCode(), TenantUtils.getTenantCode()), "创建组织机构时，传入的父级机构不属于当前租户，请检查！！");
            organization.setParent(parentEntity);
        }
        String tenantCode = TenantUtils.getTenantCode();
        // The code generator is keyed by the tenant code. The loop below draws again until
        // findByTenantCodeAndCode returns null, so the code is unique within this tenant when
        // checked; the same code may still exist under another tenant.
        String code = codeGeneratorService.generate(String.format("org:code:index:%s", tenantCode), "BM", null, 1L, 6);
        organization.setCode(code);
        // 编号已存在时重新生成
        while (organizationRepository.findByTenantCodeAndCode(tenantCode, code) != null) {
            code = codeGeneratorService.generate(String.format("org:code:index:%s", tenantCode), "BM", null, 1L, 6);
            organization.setCode(code);
        }
        // Any tenant code on the input is overwritten with the tenant from the current context.
        organization.setTenantCode(tenantCode);
        this.organizationRepository.save(organization);
        // Listeners receive a VO copy built by the toolkit, not the entity, and are called in list
        // order after the save. An exception from one listener stops the remaining ones and
        // propagates out of this transactional method.
        if (!CollectionUtils.isEmpty(this.organizationEventListeners)) {
            OrganizationVo organizationVo = nebulaToolkitService.copyObjectByWhiteList(
                    organization,
                    OrganizationVo.class,
                    LinkedHashSet.class,
                    ArrayList.class
            );
            for (OrganizationEventListener organizationEventListener : this.organizationEventListeners) {
                organizationEventListener.onCreated(organizationVo);
            }
        }
        // The cache refresh covers the whole tenant and runs after the save and the listener
        // calls.
        organizationVoService.notifyCacheRefresh(tenantCode);
        return organization;
    }

    /**
     * Returns the authenticated principal's name. When there is no authentication, or its name is
     * blank, it returns the literal account admin instead.
     */
    private String findAuthentication() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String userAccount = null;
        if (authentication != null) {
            String name = authentication.getName();
            userAccount = name;
        }
        if (StringUtils.isBlank(userAccount)) {
            userAccount = "admin";
        }
        return userAccount;
    }

    /**
     * @param organization 组织机构数据
     */
    @Override
    @Transactional
    public OrganizationEntity update(OrganizationEntity organization) {
        // Loads the stored organization and copies the allowed fields onto it. Fields not handled
        // here, such as code, tenant and creator, keep their stored values whatever the input
        // holds.
        Validate.notNull(organization, "组织机构信息不能为空，请检查");
        Validate.notBlank(organization.getId(), "修改组织机构时，id不能为空,请重新添加!!");
        OrganizationEntity currentOrg = organizationRepository.findById(organization.getId()).orElse(null);
        Validate.notNull(currentOrg, "未在数据层找到对应的组织结构信息!!");
        String account = this.findAuthentication();
        currentOrg.setModifyAccount(account);
        currentOrg.setModifyTime(new Date());
        String orgName = organization.getOrgName();
        Validate.notBlank(orgName, "组织机构名称不能为空，请检查!!");
        Validate.isTrue(orgName.length() <= 64, "部门名称字符超出最大长度64");
        Validate.notBlank(organization.getDescription(), "组织机构描述不能为空，请检查!!");
        // Type and status are overwritten only when supplied; a null keeps the stored value.
        if (organization.getType() != null) {
            currentOrg.setType(organization.getType());
        }
        OrganizationEntity parent = organization.getParent();
        // There are three parent cases. A stored parent with none in the input is unbound. An
        // input parent whose id differs from the stored one, or a first parent, goes through
        // rebindParent, which unbinds and then runs bindParent's cycle check. The same id leaves
        // the link untouched.
        if (currentOrg.getParent() != null && parent == null) {
            this.unbindParent(currentOrg.getId());
        } else if (parent != null && (currentOrg.getParent() == null || !StringUtils.equals(currentOrg.getParent().getId(), parent.getId()))) {
            this.rebindParent(currentOrg, parent);
        }

        currentOrg.setOrgName(orgName);
        currentOrg.setDescription(organization.getDescription());

        // The ten extension fields are copied unconditionally, so a null in the input clears the
        // stored value.
        currentOrg.setExtend1(organization.getExtend1());
        currentOrg.setExtend2(organization.getExtend2());
        currentOrg.setExtend3(organization.getExtend3());
        currentOrg.setExtend4(organization.getExtend4());
        currentOrg.setExtend5(organization.getExtend5());
        currentOrg.setExtend6(organization.getExtend6());
        currentOrg.setExtend7(organization.getExtend7());
        currentOrg.setExtend8(organization.getExtend8());
        currentOrg.setExtend9(organization.getExtend9());
        currentOrg.setExtend10(organization.getExtend10());
        if (organization.getTstatus() != null) {
            currentOrg.setTstatus(organization.getTstatus());
        }
        organizationRepository.save(currentOrg);

        // The refresh uses the stored tenant code, and listeners get onUpgraded after the save.
        this.organizationVoService.notifyCacheRefresh(currentOrg.getTenantCode());
        this.doUpdateNotify(currentOrg);
        return currentOrg;
    }


    /**
     * Shared by update, status changes and parent changes. It builds one VO and passes that same
     * instance to each listener's onUpgraded; nothing happens when no listener is registered.
     */
    private void doUpdateNotify(OrganizationEntity org) {
        if (!CollectionUtils.isEmpty(this.organizationEventListeners)) {
            OrganizationVo organizationVo = nebulaToolkitService.copyObjectByWhiteList(
                    org,
                    OrganizationVo.class,
                    LinkedHashSet.class,
                    ArrayList.class
            );
            for (OrganizationEventListener eventListener : this.organizationEventListeners) {
                eventListener.onUpgraded(organizationVo);
            }
        }
    }

    /**
     * @param orgIds 组织机构id的集合
     */
    @Override
    @Transactional
    public Set<OrganizationEntity> enables(String[] orgIds) {
        // Enabling cascades to every descendant through changeOrgStatus.
        return this.changeOrgStatus(orgIds, NormalStatusEnum.ENABLE.getStatus());
    }

    /**
     * @param orgIds 组织机构id的集合
     */
    @Override
    @Transactional
    public Set<OrganizationEntity> disables(String[] orgIds) {
        return this.changeOrgStatus(orgIds, NormalStatusEnum.DISABLE.getStatus());
    }

    /**
     * Processes ids in array order. Each organization is saved, cascaded to its subtree,
     * cache-refreshed and announced before the next one. An unknown id throws a runtime exception
     * mid-loop, so inside the transactional callers the earlier changes are rolled back.
     */
    private Set<OrganizationEntity> changeOrgStatus(String[] orgIds, Integer status) {
        Set<OrganizationEntity> organizations = new HashSet<>();
        Validate.notEmpty(orgIds, "组织机构ids不能为空，请检查");
        for (String orgId : orgIds) {
            OrganizationEntity organization = this.organizationRepository.findById(orgId).orElse(null);
            Validate.notNull(organization, "没有该组织机构，请检查!!");
            organization.setTstatus(status);
            organizations.add(organization);
            this.organizationRepository.save(organization);
            // Descendants get the same status but no listener call and no separate cache refresh.
            // Only the organizations named in orgIds are announced.
            this.changeChildrenOrgStatus(organization, status);
            this.organizationVoService.notifyCacheRefresh(organization.getTenantCode());
            this.doUpdateNotify(organization);
        }
        return organizations;
    }

    /**
     * Walks the tree depth-first through findByParent, saving each child before handling that
     * child's own children. For a root R with child A and grandchild B, the caller saves R, then
     * this saves A, then B. Recursion stops at an organization with no children.
     */
    private void changeChildrenOrgStatus(OrganizationEntity currentOrg, Integer status) {
        Validate.notNull(currentOrg, "未在数据层找到对应的组织结构信息!!");
        Set<OrganizationEntity> organizations = this.organizationRepository.findByParent(currentOrg.getId());
        if (CollectionUtils.isEmpty(organizations)) {
            return;
        }
        for (OrganizationEntity child : organizations) {
            child.setTstatus(status);
            this.organizationRepository.save(child);
            this.changeChildrenOrgStatus(child, status);
        }
    }


    /**
     * 将指定的组织机构（由参数currentOrgId指定）绑定到指定的父机构（由参数parentOrgId指定）
     */
    @Override
    @Transactional
    public void bindParent(String currentOrgId, String parentOrgId) {
        // The organization must currently have no parent; rebindParent is the way to move one.
        OrganizationEntity currentOrg = this.validateOrgExsit(currentOrgId);
        Validate.isTrue(currentOrg.getParent() == null, "当前组织机构已经绑定父级，请先解绑后再重新绑定,或者使用重新绑定（rebind）功能");
        Validate.notBlank(parentOrgId, "指定的父级组织机构必须传入!!");
        //检查是否和当前组织机构的id相同，不能相同
        Validate.isTrue(!StringUtils.equals(currentOrgId, parentOrgId), "当前组织机构不能与父级组织机构重复");
        //检查是否存在指定的父级组织机构
        OrganizationEntity newParent = this.organizationRepository.findById(parentOrgId).orElse(null);
        Validate.notNull(newParent, "没有找到指定的父级组织机构!!");
        // Cycle check. It walks upward from the intended parent through findByChildId until it
        // reaches an organization with no parent, and rejects the bind if the current id equals
        // any ancestor or is among the ids already collected. Example: with A under B and B under
        // C, bindParent(C, A) visits A, then B, then C, and fails on C because it equals
        // currentOrgId.
        OrganizationEntity cycleParent = null;
        String cycleParentId = parentOrgId;

        LinkedList<String> allParentIds = Lists.newLinkedList();
        // Seeds the list with the intended parent's own parent id, so the containment check also
        // covers that id on the first pass.
        if (newParent.getParent() != null) {
            allParentIds.add(newParent.getParent().getId());
        }
        for (int index = 0; index < Integer.MAX_VALUE; index++) {
            Validate.isTrue(!allParentIds.contains(currentOrgId), "在进行父级节点绑定时，发现指定的父级节点出现了循环绑定结构，请检查!!");
            Validate.isTrue(!StringUtils.equals(currentOrgId, cycleParentId), "在进行父级节点绑定时，发现指定的父级节和当前组织机构节点出现了循环绑定的结构，请检查!!");
            allParentIds.push(cycleParentId);
            cycleParent = this.organizationRepository.findByChildId(cycleParentId);
            if (cycleParent == null) {
                break;
            }
            cycleParentId = cycleParent.getId();
        }
        // The link is written by the repository's bind query and flushed. The entity's parent
        // field is then set and saved, so the loaded entity matches the stored link.
        this.organizationRepository.bindParent(currentOrgId, parentOrgId);
        this.organizationRepository.flush();
        currentOrg.setParent(newParent);
        this.organizationRepository.save(currentOrg);

        this.organizationVoService.notifyCacheRefresh(currentOrg.getTenantCode());
        this.doUpdateNotify(currentOrg);
    }

    /**
     * Saves the old parent only when it differs from the new one and has no children left, and
     * saves the new parent whenever one is given. unbindParent passes a null new parent, so only
     * the first branch can run there.
     */
    private void updateLeaf(OrganizationEntity oldParent, OrganizationEntity newParent) {
        if (oldParent != null && (newParent == null || !oldParent.getId().equals(newParent.getId()))) {
            if (CollectionUtils.isEmpty(oldParent.getChild())) {
                this.organizationRepository.save(oldParent);
            }
        }
        if (newParent != null) {
            this.organizationRepository.save(newParent);
        }
    }

    /**
     * 重新将指定的组织机构（由参数currentOrgId指定）绑定到指定的父机构（由参数parentOrgId指定）
     * <p>
     * 该功能在组织机构已经绑定到指定的父机构时先进行解绑，再进行重新绑定的操作
     */
    @Override
    @Transactional
    public void rebindParent(String currentOrgId, String parentOrgId) {
        //解绑
        this.unbindParent(currentOrgId);
        //重新绑定
        if (StringUtils.isNotBlank(parentOrgId)) {
            //只有传入绑定上级机构机构才进行
            this.bindParent(currentOrgId, parentOrgId);
        }
    }

    /**
     * Skips the public rebind when both parents are null or share the same id. Otherwise it passes
     * the new id, or null to only unbind; for example, old P1 and new P2 unbinds from P1 and then
     * binds to P2.
     */
    private void rebindParent(OrganizationEntity currentOrg, OrganizationEntity newParent) {
        OrganizationEntity oldParent = currentOrg.getParent();
        if (newParent != null) {
            Validate.notBlank(newParent.getId(), "组织机构的父级ID不能为空");
        }
        if (oldParent == null && newParent == null) {
            return;
        }
        if (oldParent != null && newParent != null && newParent.getId().equals(oldParent.getId())) {
            return;
        }
        String newParentId = newParent == null ? null : newParent.getId();
        this.rebindParent(currentOrg.getId(), newParentId);
    }

    /**
     * 将组织机构身上的父级机构解绑
     */
    @Override
    @Transactional
    public void unbindParent(String currentOrgId) {
        // The old parent is read before the link is cleared, because updateLeaf still needs it
        // after setParent(null). When the organization has no parent, the unbind query still runs
        // and updateLeaf ignores the null old parent.
        OrganizationEntity currentOrg = this.validateOrgExsit(currentOrgId);
        OrganizationEntity parnetOrg = currentOrg.getParent();
        this.organizationRepository.unbindParent(currentOrgId);
        currentOrg.setParent(null);
        this.organizationRepository.flush();
        this.updateLeaf(parnetOrg, null);
        this.organizationRepository.save(currentOrg);
        // Unlike most operations here, this refresh passes the organization code along with the
        // tenant code.
        this.organizationVoService.notifyCacheRefresh(currentOrg.getTenantCode(), currentOrg.getCode());
        this.doUpdateNotify(currentOrg);
    }

    /**
     * 绑定人员，一个组织机构绑定多个人员
     *
     * @param currentOrgId 组织机构id
     * @param userIds      人员id的集合
     */
    @Override
    @Transactional
    public void bindUsers(String currentOrgId, String[] userIds) {
        // The user mapping setting is read once and applies to every user in the batch. Each user
        // is validated and then bound in turn, so an invalid id later in the array throws after
        // earlier binds were issued within the transaction.
        Validate.notBlank(currentOrgId, "进行组织机构-人员绑定时，必须指定当前的组织机构信息!!");
        OrganizationEntity org = this.organizationRepository.findById(currentOrgId).orElse(null);
        Validate.notNull(org, "没有找到指定的组织机构");
        Validate.isTrue(userIds != null && userIds.length > 0, "进行组织机构-人员绑定时,至少传入一个人员编号信息!!");
        UserMappingSettingEntity mapping = userMappingSettingService.findOne();
        for (String userId : userIds) {
            this.validateBindUser(mapping, currentOrgId, userId);
            this.organizationRepository.bindUsers(currentOrgId, userId);
        }
        this.organizationVoService.notifyCacheRefresh(org.getTenantCode(), org.getCode());
    }

    /**
     * The user must exist. The relation setting decides which counts must be zero. With no
     * setting, or MANY_TO_MANY, only a repeat of this same organization-user pair is refused.
     * MANY_TO_ONE refuses a user already bound to any organization. ONE_TO_MANY refuses an
     * organization that already has any user. ONE_TO_ONE applies both of the last two. Any other
     * relation value passes with only the existence check.
     */
    private void validateBindUser(UserMappingSettingEntity mapping, String currentOrgId, String userId) {
        Optional<UserEntity> optional = this.userRepository.findById(userId);
        Validate.isTrue(optional.isPresent(), "没有该用户[%s],请检查!!", userId);
        if (mapping == null) {
            long count = this.organizationRepository.countByOrgIdAndUserId(currentOrgId, userId);
            Validate.isTrue(count == 0, "在批量绑定时,指定用户[%s]已经绑定了，不能重复绑定，请检查!!", userId);
        } else {
            int bindRelation = mapping.getUserOrgRelation();
            if (bindRelation == UserRelationEnum.MANY_TO_MANY.getRelation()) {
                long count = this.organizationRepository.countByOrgIdAndUserId(currentOrgId, userId);
                Validate.isTrue(count == 0, "在批量绑定时,用户和组织多对多，指定用户[%s]已经绑定了，不能重复绑定，请检查!!", userId);
            }
            if (bindRelation == UserRelationEnum.MANY_TO_ONE.getRelation()) {
                //多对一
                long count = this.organizationRepository.countByUserId(userId);
                Validate.isTrue(count == 0, "在批量绑定时,用户和组织多对一，指定用户[%s]已经绑定了组织，不能继续绑定，请检查!!", userId);
            }
            if (bindRelation == UserRelationEnum.ONE_TO_MANY.getRelation()) {
                //一对多
                long count = this.organizationRepository.countByOrgId(currentOrgId);
                Validate.isTrue(count == 0, "在批量绑定时,用户和组织一对多，指定组织[%s]已经绑定了用户，不能继续绑定，请检查!!", currentOrgId);
            }
            if (bindRelation == UserRelationEnum.ONE_TO_ONE.getRelation()) {
                //一对一
                long countOrganization = this.organizationRepository.countByUserId(userId);
                Validate.isTrue(countOrganization == 0, "在批量绑定时,用户和组织一对一，指定用户[%s]已经绑定了组织，不能继续绑定，请检查!!", userId);
                long countUser = this.organizationRepository.countByOrgId(currentOrgId);
                Validate.isTrue(countUser == 0, "在批量绑定时,用户和组织一对一，指定组织[%s]已经绑定了用户，不能继续绑定，请检查!!", currentOrgId);
            }
        }
    }

    /**
     * 重新绑定人员
     *
     * @param currentOrgId 组织机构id
     * @param userIds      人员id的集合
     */
    @Override
    @Transactional
    public void rebindUsers(String currentOrgId, String[] userIds) {
        // A null array is treated as empty, which unbinds every current user.
        if (Objects.isNull(userIds)) {
            userIds = new String[]{};
        }
        OrganizationEntity org = this.validateOrgExsit(currentOrgId);

        Set<String> newUserIds = Arrays.stream(userIds).collect(Collectors.toSet());
        Set<UserEntity> collect = org.getUsers();
        if (Objects.isNull(collect)) {
            collect = Sets.newHashSet();
        }
        Set<String> oldUserIds = collect.stream().map(UuidEntity::getId).collect(Collectors.toSet());

        // Only the differences are touched. With current users {u1, u2} and input {u2, u3}, u1 is
        // unbound, u3 is validated and bound, and u2 is left alone. Removals are issued before
        // additions, so the relation checks run after the removals.
        Sets.SetView<String> insertUsers = Sets.difference(newUserIds, oldUserIds);
        Sets.SetView<String> deleteUsers = Sets.difference(oldUserIds, newUserIds);
        UserMappingSettingEntity mapping = userMappingSettingService.findOne();
        for (String userId : deleteUsers) {
            this.organizationRepository.unbindUser(currentOrgId, userId);
        }
        for (String userId : insertUsers) {
            this.validateBindUser(mapping, currentOrgId, userId);
            this.organizationRepository.bindUsers(currentOrgId, userId);
        }
        this.organizationVoService.notifyCacheRefresh(org.getTenantCode());
    }

    /**
     * 解绑人员
     *
     * @param currentOrgId 组织机构id
     * @param userIds      人员明细Id
     */
    @Override
    @Transactional
    public void unbindUsers(String currentOrgId, String[] userIds) {
        // Every user id must exist as a user, but there is no check that the user is bound to this
        // organization before the unbind is issued. An empty array passes and only refreshes the
        // cache.
        OrganizationEntity org = this.validateOrgExsit(currentOrgId);
        Validate.notNull(userIds, "进行组织机构-人员解绑时，必须指定当前的人员信息!!");
        for (String userId : userIds) {
            Optional<UserEntity> optional = this.userRepository.findById(userId);
            Validate.isTrue(optional.isPresent(), "进行组织机构-人员解绑绑定时，未找到指定的人员信息【id=%s】", userId);
            this.organizationRepository.unbindUser(currentOrgId, userId);
        }
        this.organizationVoService.notifyCacheRefresh(org.getTenantCode());
    }

    @Override
    @Transactional
    public void bindRegions(String orgId, String[] regionIds) {
        // Requires at least one id. Duplicates are removed, keeping first-seen order, and each
        // region must exist in the region service before its bind is issued. A missing region
        // therefore throws after earlier binds in the same call.
        OrganizationEntity org = this.validateOrgExsit(orgId);
        Validate.isTrue(Objects.nonNull(regionIds) && regionIds.length > 0,
                "需要绑定的行政区域ID集合不能为空");

        //去重
        String[] admRegionIds = Arrays.stream(regionIds).distinct().toArray(String[]::new);
        for (String adminRegionId : admRegionIds) {
            //验证一下区域是否存在
            AdministrativeRegionEntity region = this.administrativeRegionService.findById(adminRegionId);
            Validate.notNull(region, "区域不存在：%s", adminRegionId);
            organizationRepository.bindRegion(orgId, adminRegionId);
        }
        this.organizationVoService.notifyCacheRefresh(org.getTenantCode());
    }

    @Override
    @Transactional
    public void rebindRegions(String orgId, String[] regionIds) {
        // Clears all existing region links first, then binds the deduplicated input. A null or
        // empty array therefore leaves the organization with no regions.
        OrganizationEntity org = this.validateOrgExsit(orgId);
        //先把原有的行政区域信息全部解绑
        organizationRepository.unbindRegionsByOrgId(orgId);
        if (Objects.nonNull(regionIds) && regionIds.length > 0) {
            //去重
            String[] admRegionIds = Arrays.stream(regionIds).distinct().toArray(String[]::new);
            for (String adminRegionId : admRegionIds) {
                //验证一下区域是否存在
                AdministrativeRegionEntity region = this.administrativeRegionService.findById(adminRegionId);
                Validate.notNull(region, "区域不存在：%s", adminRegionId);
                organizationRepository.bindRegion(orgId, adminRegionId);
            }
        }
        this.organizationVoService.notifyCacheRefresh(org.getTenantCode());
    }

    @Override
    @Transactional
    public void unbindRegions(String orgId, String[] regionIds) {
        // Unlike binding, region ids are not checked for existence before unbinding. Duplicates
        // are removed so each pair is unbound once.
        OrganizationEntity org = this.validateOrgExsit(orgId);
        Validate.isTrue(Objects.nonNull(regionIds) && regionIds.length > 0,
                "需要解绑的行政区域ID集合不能为空");

        //去重
        String[] admRegionIds = Arrays.stream(regionIds).distinct().toArray(String[]::new);
        for (String adminRegionId : admRegionIds) {
            organizationRepository.unbindRegion(orgId, adminRegionId);
        }
        this.organizationVoService.notifyCacheRefresh(org.getTenantCode());
    }


    /**
     * Shared existence check. A blank id or an unknown organization throws through Validate;
     * otherwise the loaded entity is returned.
     */
    private OrganizationEntity validateOrgExsit(String currentOrgId) {
        Validate.notBlank(currentOrgId, "进行组织机构-人员绑定时，必须指定当前的组织机构信息!!");
        OrganizationEntity org = this.organizationRepository.findById(currentOrgId).orElse(null);
        Validate.notNull(org, "没有找到指定的组织机构");
        return org;
    }

    @Override
    public Object[] findUnbindOrgById(String orgId) {
        return null;
    }
}
