/*
 * Manages user groups on top of UserGroupRepository: creating, editing and toggling a group's
 * status, binding and unbinding users, and lookups that turn entities into UserGroupVo through
 * nebulaToolkitService. Write methods check their input with commons-lang Validate, so bad input
 * surfaces as the runtime exceptions Validate throws. Binding goes through validateBindUser, which
 * reads the single mapping configuration from UserMappingService and enforces the configured
 * user-to-group cardinality using repository counts. bindUser and reBindUser fetch that
 * configuration once per call, then validate and bind each user in turn, so later users are
 * checked against bindings made earlier in the same call. Lookups answer blank or unmatched input
 * with null for single results and an empty collection for multiple ones.
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.enums.RbacRelationEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.user.common.service.UserMappingService;
import com.torvevio.platform.user.common.service.userGroup.UserGroupService;
import com.torvevio.platform.user.common.vo.UserGroupVo;
import com.torvevio.platform.user.common.vo.UserMappingVo;
import com.torvevio.platform.user.service.local.entity.UserEntity;
import com.torvevio.platform.user.service.local.entity.UserGroupEntity;
import com.torvevio.platform.user.service.local.repository.UserGroupRepository;
import com.torvevio.platform.user.service.local.repository.UserRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

public class UserGroupServiceImpl implements UserGroupService {

    @Autowired
    private UserGroupRepository userGroupRepository;

    /**
     * Used only to confirm that a user id exists before it is bound or unbound.
     */
    @Autowired
    private UserRepository userRepository;

    /**
     * Supplies the one mapping configuration whose userGroupRelation selects which cardinality
     * rule binding enforces.
     */
    @Autowired
    private UserMappingService userMappingService;

    @Autowired
    @Qualifier("nebulaToolkitService")
    private NebulaToolkitService nebulaToolkitService;

    private static final String ERROR_GROUP_ID = "分组id不能为空，请检查";
    private static final String ERROR_NOT_FOUND = "没有该工作组，请检查!!";

    /**
     * Rejects a preset id and requires name, code and description. It defaults tstatus to the
     * ENABLE status and refuses a groupCode that is already stored. It then saves a converted
     * entity and copies the generated id back onto the caller's VO, which is the object returned.
     */
    @Override
    @Transactional
    @NebulaServiceMethod(name = "UserGroupService.create", desc = "创建一条模型为UserGroupVo的用户组信息", scope =
            NebulaServiceMethod.ScopeType.WRITE, returnPropertiesFilter = "")
    public UserGroupVo create(UserGroupVo userGroup) {
        Validate.notNull(userGroup, "分组信息不能为空，请检查");
        Validate.isTrue(StringUtils.isBlank(userGroup.getId()), "添加分组时，不能传入分组id,请重新添加!!");
        String groupName = userGroup.getGroupName();
        Validate.notBlank(groupName, "分组名称不能为空，请检查!!");
        String groupCode = userGroup.getGroupCode();
        Validate.notBlank(groupCode, "分组编号不能为空,请检查");
        Validate.notBlank(userGroup.getGroupDescription(), "分组描述不能为空，请检查!!");

        Integer tstatus = ObjectUtils.defaultIfNull(userGroup.getTstatus(), NormalStatusEnum.ENABLE.getStatus());
        userGroup.setTstatus(tstatus);
        UserGroupEntity entity = this.userGroupRepository.findByGroupCode(groupCode);
        Validate.isTrue(null == entity, "该分组编号已经存在，请重新输入分组编号");

        UserGroupEntity userGroupEntity = nebulaToolkitService.copyObjectByWhiteList(userGroup,
                UserGroupEntity.class, HashSet.class, ArrayList.class);
        this.userGroupRepository.save(userGroupEntity);
        userGroup.setId(userGroupEntity.getId());
        return userGroup;
    }

    /**
     * Only groupName and groupDescription can change here, and a blank value keeps the stored one.
     * Code and status are never touched. The result is converted from the saved entity, not from
     * the input.
     */
    @Override
    @Transactional
    @NebulaServiceMethod(name = "UserGroupService.update", desc = "修改一条模型为UserGroupVo的用户组信息", scope =
            NebulaServiceMethod.ScopeType.WRITE, returnPropertiesFilter = "")
    public UserGroupVo update(UserGroupVo userGroup) {
        Validate.notNull(userGroup, "分组信息不能为空，请检查");
        String groupId = userGroup.getId();
        Validate.notNull(groupId, "分组id不能为空，请检查");
        Optional<UserGroupEntity> op = this.userGroupRepository.findById(groupId);
        Validate.isTrue(op.isPresent(), "该分组不存在，请重新输入分组名");
        UserGroupEntity currentGroup = op.get();
        if (!StringUtils.isBlank(userGroup.getGroupName())) {
            currentGroup.setGroupName(userGroup.getGroupName());
        }
        if (!StringUtils.isBlank(userGroup.getGroupDescription())) {
            currentGroup.setGroupDescription(userGroup.getGroupDescription());
        }
        this.userGroupRepository.save(currentGroup);
        return nebulaToolkitService.copyObjectByWhiteList(currentGroup, UserGroupVo.class, HashSet.class,
                ArrayList.class);
    }

    @Override
    @Transactional
    public UserGroupVo updateStatus(String groupId) {
        Validate.notNull(groupId, "分组id不能为空，请检查");
        Optional<UserGroupEntity> op = this.userGroupRepository.findById(groupId);
        Validate.isTrue(op.isPresent(), "没有该工作组，请检查!!");
        UserGroupEntity userGroup = op.get();
        Integer status = userGroup.getTstatus();
        // A toggle that treats only 1 as the "on" value: 1 becomes 0, while 0 becomes 1 and so
        // does any other value, such as 2.
        status = status == 1 ? 0 : 1;
        userGroup.setTstatus(status);
        this.userGroupRepository.save(userGroup);
        return nebulaToolkitService.copyObjectByWhiteList(userGroup, UserGroupVo.class, HashSet.class, ArrayList.class);
    }

    /**
     * 校验用户的绑定关系(如果用户已经绑定过了，不能再次绑定)
     */
    private void validateBindUser(UserMappingVo mappingVo, String groupId, String userId) {
        // Checks that the user exists, then applies the rule chosen by the configured relation.
        // With no configuration, only a repeat of the same user-group pair is refused. A relation
        // value matching none of the four constants adds no check beyond the user existing.
        Optional<UserEntity> optional = this.userRepository.findById(userId);
        Validate.isTrue(optional.isPresent(), "没有该用户[%s],请检查!!", userId);
        if (mappingVo == null) {
            // 没有绑定关系配置时，校验该用户是否已经绑定了该分组
            long count = this.userGroupRepository.countUserGroup(groupId, userId);
            Validate.isTrue(count == 0, "在批量绑定时,指定用户[%s]已经绑定了，不能重复绑定，请检查!!", userId);
        } else {
            int bindRelation = mappingVo.getUserGroupRelation();
            // 多对多： 校验是否用户组已经绑定
            if (bindRelation == RbacRelationEnum.MANY_TO_MANY.getRelation()) {
                long count = this.userGroupRepository.countUserGroup(groupId, userId);
                Validate.isTrue(count == 0, "在批量绑定时,用户和分组多对多，指定用户[%s]已经绑定了，不能重复绑定，请检查!!", userId);
            }

            // 多对一：校验用户是否绑定了分组，多个账号针对一个分组，那么一个账号只能绑定一个分组
            if (bindRelation == RbacRelationEnum.MANY_TO_ONE.getRelation()) {
                // Counts the user's groups, not this pair, so a user already in group A has a
                // count of 1 and cannot be bound to group B.
                long count = this.userGroupRepository.countGroupByUserId(userId);
                Validate.isTrue(count == 0, "在批量绑定时,用户和分组多对一，指定用户[%s]已经绑定了分组，不能继续绑定，请检查!!", userId);
            }

            // 一对多：校验用户组是否绑定了用户，一个账号可以关联多个分组，那么一个分组只能关联一个账号
            if (bindRelation == RbacRelationEnum.ONE_TO_MANY.getRelation()) {
                // Counts every user of the group, so a group holding any user rejects each further
                // user, including later users in the same bindUser call.
                long count = this.userGroupRepository.countUserByGroupId(groupId);
                Validate.isTrue(count == 0, "在批量绑定时,用户和分组一对多，指定分组[%s]已经绑定了用户，不能继续绑定，请检查!!", groupId);
            }

            // 一对一： 校验用户是否绑定了分组，分组是否关联了用户
            if (bindRelation == RbacRelationEnum.ONE_TO_ONE.getRelation()) {
                // Needs both sides free: the user must be in no group and the group must hold no
                // user.
                long countGroup = this.userGroupRepository.countGroupByUserId(userId);
                Validate.isTrue(countGroup == 0, "在批量绑定时,用户和分组一对一，指定用户[%s]已经绑定了分组，不能继续绑定，请检查!!", userId);
                long countUser = this.userGroupRepository.countUserByGroupId(groupId);
                Validate.isTrue(countUser == 0, "在批量绑定时,用户和分组一对一，指定分组[%s]已经绑定了用户，不能继续绑定，请检查!!", groupId);
            }
        }
    }

    @Override
    @Transactional
    public void bindUser(String groupId, String[] userIds) {
        Validate.notNull(groupId, "分组id不能为空，请检查");
        Validate.isTrue(userIds != null && userIds.length > 0, "用户id不能为空（至少需要传入一个），请检查");
        // 校验分组
        Optional<UserGroupEntity> op = this.userGroupRepository.findById(groupId);
        Validate.isTrue(op.isPresent(), "没有该工作组，请检查!!");
        // 查询出绑定关系
        UserMappingVo mappingVo = this.userMappingService.findOne();
        for (String userId : userIds) {
            // 逐个校验用户的绑定关系
            validateBindUser(mappingVo, groupId, userId);
            this.userGroupRepository.bindUser(groupId, userId);
        }
    }

    /**
     * Requires the group and each listed user to exist, but does not check here that the pair is
     * currently bound. Each unbind runs right after its user's check, so an unknown id stops the
     * loop after the earlier ids were unbound.
     */
    @Override
    @Transactional
    public void unBindUser(String groupId, String[] userIds) {
        Validate.notNull(groupId, "分组id不能为空，请检查");
        Validate.isTrue(userIds != null && userIds.length > 0, "用户id不能为空（至少需要传入一个），请检查");
        // 校验分组
        Optional<UserGroupEntity> op = this.userGroupRepository.findById(groupId);
        Validate.isTrue(op.isPresent(), "没有该工作组，请检查!!");

        for (String userId : userIds) {
            Optional<UserEntity> optional = this.userRepository.findById(userId);
            Validate.isTrue(optional.isPresent(), "没有该用户,请检查!!");
            this.userGroupRepository.unBindUser(groupId, userId);
        }
    }


    /**
     * Makes the group's bound users equal to userIds. A null or empty input unbinds everyone, and
     * ids that are already bound are left alone. Example: bound {a,b} with input {b,c} unbinds a
     * and binds c, and only c goes through validateBindUser.
     */
    @Override
    @Transactional
    public void reBindUser(String groupId, String[] userIds) {
        Validate.notBlank(groupId, "用户与用户组的重新绑定时，用户组Id不能为空");

        if (userIds == null) {
            userIds = new String[0];
        }

        UserGroupEntity userGroup = userGroupRepository.findById(groupId).orElse(null);
        Validate.notNull(userGroup, ERROR_NOT_FOUND);

        // Ids of the users currently bound to the group.
        Set<String> existUserIds = this.userGroupRepository.findByGroupId(groupId);
        // 新输入的用户id集合
        Set<String> newUserIds;
        if (userIds.length == 0) {
            newUserIds = new HashSet<>();
        } else {
            newUserIds = new HashSet<>(Arrays.asList(userIds));
        }

        // 要进行删除的用户id集合
        Set<String> needDelete = Sets.difference(existUserIds, newUserIds);

        // 要进行绑定的用户id集合
        Set<String> needInsert = Sets.difference(newUserIds, existUserIds);

        // 进行解绑定操作
        for (String userId : needDelete) {
            // needDelete and needInsert are Guava views over two sets that stay unchanged while
            // they are iterated. Unbinding runs before any binding, so the count rules in
            // validateBindUser see the reduced membership. Under ONE_TO_ONE, for example,
            // replacing {a} with {c} passes because a is unbound first.
            this.userGroupRepository.unBindUser(groupId, userId);
        }


        // 进行绑定操作
        // 查询出绑定关系
        UserMappingVo mappingVo = this.userMappingService.findOne();
        // Kept ids still count: under ONE_TO_MANY, input {b,c} with b already bound fails on c.
        for (String userId : needInsert) {
            // 逐个校验用户的绑定关系
            validateBindUser(mappingVo, groupId, userId);
            this.userGroupRepository.bindUser(groupId, userId);
        }

    }

    /**
     * Returns null for a blank code or when no group has that code.
     */
    @Override
    public UserGroupVo findByCode(String groupCode) {
        if (StringUtils.isBlank(groupCode)) {
            return null;
        }
        UserGroupEntity entity = this.userGroupRepository.findByGroupCode(groupCode);
        if (entity == null) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(entity, UserGroupVo.class, HashSet.class, ArrayList.class);

    }

    /**
     * Uses the repository's details query and passes "roles" and "users" to the converter, the
     * same names as returnPropertiesFilter. Returns null for a blank or unknown id.
     */
    @Override
    @NebulaServiceMethod(name = "UserGroupService.findDetailsById", desc = "根据id查询用户组详情", scope =
            NebulaServiceMethod.ScopeType.READ, returnPropertiesFilter = "roles,users")
    public UserGroupVo findDetailsById(@ServiceMethodParam(name = "id") String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        UserGroupEntity userGroupEntity = userGroupRepository.findDetailsById(id);
        if (userGroupEntity == null) {
            return null;
        }

        return nebulaToolkitService.copyObjectByWhiteList(userGroupEntity, UserGroupVo.class,
                LinkedHashSet.class, ArrayList.class, new String[]{"roles", "users"});
    }

    /**
     * A null or empty list returns an empty set without a query. The result is a HashSet, so the
     * repository's order is not kept.
     */
    @Override
    public Set<UserGroupVo> findByIds(List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Sets.newHashSet();
        }

        Set<UserGroupEntity> groups = this.userGroupRepository.findByIds(ids);
        if (CollectionUtils.isEmpty(groups)) {
            return Sets.newHashSet();
        }
        Collection<UserGroupVo> ugroups = nebulaToolkitService.copyCollectionByWhiteList(groups, UserGroupEntity.class, UserGroupVo.class, HashSet.class, ArrayList.class);
        return Sets.newHashSet(ugroups);
    }

    /**
     * Returns the groups bound to the user, converted with users and roles, in a LinkedHashSet
     * that keeps the order the converter yields.
     */
    @Override
    public Set<UserGroupVo> findByUserId(String userId) {
        if (StringUtils.isBlank(userId)) {
            return Sets.newHashSet();
        }
        Set<UserGroupEntity> userGroups = this.userGroupRepository.findByUserId(userId);
        if (CollectionUtils.isEmpty(userGroups)) {
            return Sets.newHashSet();
        }
        Collection<UserGroupVo> groups = nebulaToolkitService.copyCollectionByWhiteList(userGroups, UserGroupEntity.class,
                UserGroupVo.class, HashSet.class, ArrayList.class, new String[]{"users", "roles"});
        return Sets.newLinkedHashSet(groups);
    }

    /**
     * Only a non-blank name, a non-blank code and a non-null status become conditions, and status
     * is stored under the key "status", not "tstatus". A null pageable becomes page 0 with size
     * 50.
     */
    @Override
    @NebulaServiceMethod(name = "UserGroupService.findByCondition", desc = "条件查询用户组列表", scope =
            NebulaServiceMethod.ScopeType.READ, returnPropertiesFilter = "")
    public Page<UserGroupVo> findByCondition(@ServiceMethodParam(name = "groupName") String groupName, @ServiceMethodParam(name = "groupCode") String groupCode,
                                             @ServiceMethodParam(name = "tstatus") Integer status, @ServiceMethodParam(name = "pageable") Pageable pageable) {
        Pageable pageable1 = pageable;
        Map<String, Object> conditions = new HashMap<>();
        if (StringUtils.isNotBlank(groupName)) {
            conditions.put("groupName", groupName);
        }
        if (StringUtils.isNotBlank(groupCode)) {
            conditions.put("groupCode", groupCode);
        }
        if (status != null) {
            conditions.put("status", status);
        }

        if (pageable1 == null) {
            pageable1 = PageRequest.of(0, 50);
        }

        Page<UserGroupEntity> userGroupPage = this.userGroupRepository.queryPage(pageable1, conditions);
        List<UserGroupEntity> userGroupEntitys = userGroupPage.getContent();

        Page<UserGroupVo> userGroupVoPage;
        // 查询结果为空时，直接返回空分页
        if (!userGroupEntitys.isEmpty()) {
            Collection<UserGroupVo> userGroupVos = nebulaToolkitService.copyCollectionByWhiteList(userGroupEntitys,
                    UserGroupEntity.class, UserGroupVo.class, LinkedHashSet.class, ArrayList.class);

            // The total comes from the repository page, so page counts cover the whole matching
            // result rather than this slice.
            userGroupVoPage = new PageImpl<>(new ArrayList<>(userGroupVos), pageable1,
                    userGroupPage.getTotalElements());
        } else {
            // An empty content list yields an empty page whose total is set to 0 instead of being
            // taken from the repository.
            userGroupVoPage = new PageImpl(Lists.newArrayList(), pageable1, 0);
        }

        return userGroupVoPage;
    }

    /**
     * Returns null for a blank name or when no group has that name.
     */
    @Override
    public UserGroupVo findByGroupName(String groupName) {
        if (StringUtils.isBlank(groupName)) {
            return null;
        }
        UserGroupEntity userGroup = this.userGroupRepository.findByGroupName(groupName);
        if (userGroup == null) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(userGroup, UserGroupVo.class, HashSet.class, ArrayList.class);
    }

    /**
     * A null or empty list returns a new empty list without querying.
     */
    @Override
    public List<UserGroupVo> findByGroupCodes(List<String> groupCodes) {
        if (CollectionUtils.isEmpty(groupCodes)) {
            return Lists.newArrayList();
        }
        List<UserGroupEntity> userGroups = this.userGroupRepository.findByGroupCodes(groupCodes);
        if (CollectionUtils.isEmpty(userGroups)) {
            return Lists.newArrayList();
        }
        Collection<UserGroupVo> collection = nebulaToolkitService.copyCollectionByWhiteList(userGroups,
                UserGroupEntity.class, UserGroupVo.class, HashSet.class, ArrayList.class);
        return Lists.newArrayList(collection);
    }

    /**
     * Sorted by createTime with the newest first. The converter receives "users" and "roles", as
     * in findByUserId, and the result is copied into a new list.
     */
    @Override
    public List<UserGroupVo> findAll() {
        final Sort sort = Sort.by(Sort.Order.desc("createTime"));
        List<UserGroupEntity> entitySet = userGroupRepository.findAll(sort);
        if (CollectionUtils.isEmpty(entitySet)) {
            return Lists.newArrayList();
        }

        Collection<UserGroupVo> groups = nebulaToolkitService.copyCollectionByWhiteList(entitySet, UserGroupEntity.class,
                UserGroupVo.class, HashSet.class, ArrayList.class, new String[]{"users", "roles"});
        return Lists.newArrayList(groups);
    }
}
