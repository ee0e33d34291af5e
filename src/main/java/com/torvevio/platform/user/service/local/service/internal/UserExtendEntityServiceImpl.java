/*
 * Creates, updates, looks up and flags user extension records, each of which ties a base user to
 * user relations (organization, role, position) and customer relations. create and update validate
 * their input, write the base user through UserService, save the extension entity and its relation
 * rows, and only then bind the user to each relation's position, organization and optional
 * superior position. buildPositionMapping fills a relation's position or position-level fields
 * before that relation is saved. Registered PositionEventListener beans are notified from
 * bindRelation and while stale customer relations are removed in update. Reads copy entities into
 * VO objects, whitelisting which nested properties are carried over.
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.NebulaServiceMethod.ScopeType;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.user.common.enums.UserTypeEnum;
import com.torvevio.platform.user.common.service.UserExtendEntityService;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.service.position.PositionEventListener;
import com.torvevio.platform.user.common.service.position.PositionLevelService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.CustomRelationVo;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.common.vo.PositionLevelVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserExtendDetailVo;
import com.torvevio.platform.user.common.vo.UserExtendVo;
import com.torvevio.platform.user.common.vo.UserRelationVo;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.user.service.local.entity.CustomRelationEntity;
import com.torvevio.platform.user.service.local.entity.UserExtendEntity;
import com.torvevio.platform.user.service.local.entity.UserRelationEntity;
import com.torvevio.platform.user.service.local.repository.CustomRelationRepository;
import com.torvevio.platform.user.service.local.repository.UserExtendEntityRepository;
import com.torvevio.platform.user.service.local.repository.UserRelationRepository;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 模型{@link com.torvevio.platform.user.service.local.entity.UserExtendEntity}
 * 的服务实现对象
 *
 * @ClassName: UserExtendEntityServiceImpl
 */
@Service("UserExtendEntityServiceImpl")
public class UserExtendEntityServiceImpl implements UserExtendEntityService {

    @Autowired
    private UserExtendEntityRepository userExtendEntityRepository;

    @Autowired
    private UserRelationRepository userRelationRepository;

    @Autowired
    private CustomRelationRepository customRelationRepository;

    @Autowired
    @Qualifier("nebulaToolkitService")
    private NebulaToolkitService nebulaToolkitService;

    @Autowired
    private UserService userService;

    @Autowired
    private PositionLevelService positionLevelService;

    @Autowired
    private PositionService positionService;

    @Autowired
    private OrganizationService organizationService;

    /**
     * Optional injection: when no PositionEventListener bean exists this stays null, so every use
     * first checks it for null or emptiness.
     */
    @Autowired(required = false)
    private List<PositionEventListener> positionEventListeners;

    @NebulaServiceMethod(
            desc = "条件查询用户拓展信息",
            name = "UserExtendEntityService.findByConditions",
            scope = ScopeType.READ
    )
    @Override
    public Page<UserExtendDetailVo> findByConditions(UserExtendDetailVo returnUserExtendVo, Pageable pageable) {
        // A missing Pageable falls back to the first page with 50 rows, so the repository always
        // receives a usable paging request.
        Pageable actualPageable = pageable;
        if (actualPageable == null) {
            actualPageable = PageRequest.of(0, 50);
        }
        return userExtendEntityRepository.findByConditions(returnUserExtendVo, actualPageable);
    }

    @Transactional
    @NebulaServiceMethod(
            desc = "创建用户拓展信息",
            name = "UserExtendEntityService.create",
            scope = ScopeType.WRITE
    )
    @Override
    public UserExtendVo create(UserExtendVo userExtendVo) {
        // Runs before anything is written. It also rejects a non-blank id and forces a blank one
        // to null, so the save below always inserts.
        this.createValidation(userExtendVo);

        UserVo userVo = userExtendVo.getUser();
        Validate.notNull(userVo, "用户的基本信息，必须传入，请检查!!");

        if (userVo.getStartTime() != null && userVo.getEndTime() != null) {
            // Both times are truncated to whole seconds before comparing, and any result above -1
            // passes. For example, start 10:00:00.900 and end 10:00:00.100 both truncate to
            // 10:00:00 and compare as 0, so they are accepted.
            Validate.isTrue(DateUtils.truncatedCompareTo(userVo.getEndTime(), userVo.getStartTime(), Calendar.SECOND) > -1, "开始时间应该在结束时间之前");
        }
        // The base user is created first and the returned copy replaces the input, so the
        // generated user id is available for the copy below and for bindRelation.
        UserVo user = userService.create(userVo);
        userExtendVo.setUser(user);

        // New records start with the delete flag at 0 and the lock status at 1.
        userExtendVo.setDelete(0);
        userExtendVo.setLockStatus(1);
        userExtendVo.setCode(userExtendVo.getCode());

        // Only the nested "user" property is whitelisted for the copy. The relation sets are saved
        // one by one below.
        UserExtendEntity userExtend = nebulaToolkitService.copyObjectByWhiteList(userExtendVo, UserExtendEntity.class, HashSet.class, ArrayList.class, "user");
        // saveAndFlush makes the generated id available at once. It is written back to the VO,
        // which each relation then references through setUserExtend.
        userExtendEntityRepository.saveAndFlush(userExtend);
        userExtendVo.setId(userExtend.getId());

        Set<UserRelationVo> userRelations = userExtendVo.getUserRelation();
        if (!CollectionUtils.isEmpty(userRelations)) {
            for (UserRelationVo userRelationVo : userRelations) {
                userRelationVo.setUserExtend(userExtendVo);
                // This must run before the copy. For operationType 0 it creates the position and
                // stores its code on this same VO instance, and bindRelation later reads that code
                // from the set.
                userRelationVo = buildPositionMapping(userRelationVo);
                UserRelationEntity userRelation = nebulaToolkitService.copyObjectByWhiteList(userRelationVo, UserRelationEntity.class, HashSet.class, ArrayList.class, "userExtend");
                userRelationRepository.save(userRelation);
            }
        }
        Set<CustomRelationVo> customRelations = userExtendVo.getCustomRelation();
        if (!CollectionUtils.isEmpty(customRelations)) {
            for (CustomRelationVo customRelationVo : customRelations) {
                customRelationVo.setUserExtend(userExtendVo);
                CustomRelationEntity customRelation = nebulaToolkitService.copyObjectByWhiteList(customRelationVo, CustomRelationEntity.class, HashSet.class, ArrayList.class, "userExtend");
                customRelationRepository.save(customRelation);
            }
        }

        // Binding waits until every relation row has been saved. A lookup that fails in
        // bindRelation throws a runtime exception, which rolls back the whole transaction,
        // including the user created above.
        if (!CollectionUtils.isEmpty(userRelations)) {
            for (UserRelationVo userRelation : userRelations) {
                //将用户与职位绑定
                bindRelation(userRelation, user);
            }
        }
        return userExtendVo;
    }

    /**
     * Binds one relation in this order: the position is found by code, the single user is rebound
     * to it, listeners get onPositionCreate, the position is bound to the organization found by
     * orgCode, and, if superiorCode is not blank, that position becomes the parent and the
     * position is updated. Any missing code makes Validate throw.
     */
    private void bindRelation(UserRelationVo userRelation, UserVo user) {
        PositionVo position = positionService.findByCode(userRelation.getPositionCode());
        Validate.notNull(position, "编码[%s]的职位未找到，请检查", userRelation.getPositionCode());
        positionService.rebindUsers(new String[]{user.getId()}, position.getId());
        if (positionEventListeners != null) {
            for (PositionEventListener eventListener : positionEventListeners) {
                eventListener.onPositionCreate(userRelation);
            }
        }
        OrganizationVo org = organizationService.findByCode(userRelation.getOrgCode());
        Validate.notNull(org, "编码[%s]的组织机构未找到，请检查", userRelation.getOrgCode());
        positionService.reBindOrg(org.getId(), position.getId());

        if (StringUtils.isNotBlank(userRelation.getSuperiorCode())) {
            PositionVo parent = positionService.findByCode(userRelation.getSuperiorCode());
            Validate.notNull(parent, "编码[%s]的职位未找到，请检查", userRelation.getSuperiorCode());
            position.setParent(parent);
            positionService.update(position);
        }
    }

    /**
     * Type 0 needs at least one user relation, each with an org code and an authority role code.
     * Type 1 needs at least one customer relation, each with a custom code and a custom role. No
     * other type value gets any relation check.
     */
    private void createValidation(UserExtendVo userExtendVo) {
        Validate.notNull(userExtendVo,
                "进行当前操作时，信息对象必须传入!!");
        Validate.isTrue(StringUtils.isBlank(userExtendVo.getId()),
                "添加信息时，当期信息的数据编号（主键）不能有值！");
        // An id that passed the blank check can still be an empty or whitespace string. Nulling it
        // lets the persistence layer generate the key.
        userExtendVo.setId(null);

        if (userExtendVo.getUserType() == 0) {
            Set<UserRelationVo> userRelations = userExtendVo.getUserRelation();
            Validate.notEmpty(userRelations, "用户的关联信息不能为空！");

            for (UserRelationVo userRelation : userRelations) {
                Validate.notBlank(userRelation.getOrgCode(), "组织不能为空");
                Validate.notBlank(userRelation.getAuthorityRoleCode(), "角色不能为空");
            }
        }

        if (userExtendVo.getUserType() == 1) {
            Set<CustomRelationVo> customRelations = userExtendVo.getCustomRelation();
            Validate.notEmpty(customRelations, "客户信息不能为空！");

            for (CustomRelationVo customRelation : customRelations) {
                Validate.notBlank(customRelation.getCustomCode(), "客户编码不能为空");
                Validate.notBlank(customRelation.getCustomRole(), "角色不能为空");
            }
        }
    }

    @Transactional
    @NebulaServiceMethod(
            desc = "修改用户拓展信息",
            name = "UserExtendEntityService.update",
            scope = ScopeType.WRITE
    )
    @Override
    public UserExtendVo update(UserExtendVo userExtendVo) {
        this.updateValidation(userExtendVo);

        // The stored user must exist. That lookup result, not the updated input, is the user whose
        // id bindRelation uses at the end.
        UserVo user = userService.findByUserId(userExtendVo.getUser().getId());
        Validate.notNull(user, "未找到用户的基本信息，请检查");
        userService.update(userExtendVo.getUser());
        String currentId = userExtendVo.getId();
        // Of the extension's own fields, update copies only userType onto the stored entity.
        UserExtendEntity userExtend = userExtendEntityRepository.findById(currentId).orElse(null);
        Validate.notNull(userExtend, "未发现指定的原始模型对象信");
        userExtend.setUserType(userExtendVo.getUserType());
        userExtendEntityRepository.saveAndFlush(userExtend);

        Set<UserRelationVo> userRelations;
        // A null or empty input becomes an empty set, so the diff and the loops below never
        // receive null.
        if (CollectionUtils.isEmpty(userExtendVo.getUserRelation())) {
            userRelations = Sets.newHashSet();
        } else {
            userRelations = userExtendVo.getUserRelation();
        }
        Collection<UserRelationEntity> userRelationEntityCollection =
                nebulaToolkitService.copyCollectionByWhiteList(
                        userRelations, UserRelationVo.class,
                        UserRelationEntity.class, HashSet.class, ArrayList.class, "userExtend");
        Set<UserRelationEntity> userRelationEntitySet = Sets.newHashSet(userRelationEntityCollection);

        Set<UserRelationEntity> dbUserRelations = userRelationRepository.findByUserExtend(userExtend);
        // The id set from collectionDiffent, computed from the stored rows, the incoming entities
        // and UuidEntity::getId, is used as the list of stored user relations to delete.
        Set<String> deleteUserRelationIds = nebulaToolkitService.collectionDiffent(dbUserRelations, userRelationEntitySet, UuidEntity::getId);
        if (!CollectionUtils.isEmpty(deleteUserRelationIds)) {
            deleteUserRelationIds.forEach(d -> userRelationRepository.deleteById(d));
        }

        if (!CollectionUtils.isEmpty(userRelations)) {
            for (UserRelationVo userRelationVo : userRelations) {
                // Every incoming relation must already have a stored row with its id. Update
                // therefore changes or removes relations but cannot add new ones.
                UserRelationEntity userRelation = userRelationRepository.findById(userRelationVo.getId()).orElse(null);
                Validate.notNull(userRelation, "未找到关联信息，请检查");
                userRelationVo = buildPositionMapping(userRelationVo);
                // This copy has no whitelist, so the link to the extension is set from the stored
                // row before saving.
                UserRelationEntity entity = nebulaToolkitService.copyObjectByWhiteList(userRelationVo, UserRelationEntity.class, HashSet.class, ArrayList.class);
                entity.setUserExtend(userRelation.getUserExtend());
                userRelationRepository.save(entity);
            }
        }

        Set<CustomRelationVo> customRelations;
        if (CollectionUtils.isEmpty(userExtendVo.getCustomRelation())) {
            customRelations = Sets.newHashSet();
        } else {
            customRelations = userExtendVo.getCustomRelation();
        }
        Collection<CustomRelationEntity> customRelationEntityCollection =
                nebulaToolkitService.copyCollectionByWhiteList(
                        customRelations, CustomRelationVo.class,
                        CustomRelationEntity.class, HashSet.class, ArrayList.class, "userExtend");
        Set<CustomRelationEntity> customRelationEntitySet = Sets.newHashSet(customRelationEntityCollection);

        Set<CustomRelationEntity> dbCustomRelationEntities = customRelationRepository.findByUserExtend(userExtend);
        // The same diffing as for user relations, here applied to customer relations.
        Set<String> deleteCustomRelationIds = nebulaToolkitService.collectionDiffent(dbCustomRelationEntities, customRelationEntitySet, UuidEntity::getId);
        if (!CollectionUtils.isEmpty(deleteCustomRelationIds)) {
            deleteCustomRelationIds.forEach(d -> {
                // Each removed id is also looked up as a user relation. If such a row exists and
                // listeners are registered, each listener gets onUnbindUser with a copy of that
                // row. The customer relation is deleted either way.
                UserRelationEntity  userRelationEntity = userRelationRepository.findById(d).orElse(null);
                if (!CollectionUtils.isEmpty(positionEventListeners) && userRelationEntity!=null) {
                    UserRelationVo userRelationVo = nebulaToolkitService.copyObjectByWhiteList(userRelationEntity, UserRelationVo.class, HashSet.class, ArrayList.class, "userExtend");
                   positionEventListeners.forEach(positionEventListener -> positionEventListener.onUnbindUser(userRelationVo));
                }
                customRelationRepository.deleteById(d);
            });
        }

        if (!CollectionUtils.isEmpty(customRelations)) {
            for (CustomRelationVo customRelationVo : customRelations) {
                // As with user relations, each incoming customer relation must already exist by
                // id, and its stored extension link is kept.
                CustomRelationEntity customRelation = customRelationRepository.findById(customRelationVo.getId()).orElse(null);
                Validate.notNull(customRelation, "未找到关联客户信息，请检查");
                CustomRelationEntity entity = nebulaToolkitService.copyObjectByWhiteList(customRelationVo, CustomRelationEntity.class, HashSet.class, ArrayList.class);
                entity.setUserExtend(customRelation.getUserExtend());
                customRelationRepository.save(entity);
            }
        }
        // Every submitted user relation is rebound after all saves, including relations that did
        // not change.
        for (UserRelationVo userRelation : userRelations) {
            //将用户与职位绑定
            bindRelation(userRelation, user);
        }
        // No nested property names are whitelisted here, unlike findDetailsById, which whitelists
        // the user and both relation sets.
        return nebulaToolkitService.copyObjectByWhiteList(userExtend, UserExtendVo.class, HashSet.class, ArrayList.class);
    }

    /**
     * Mutates and returns the same instance. operationType 0 creates a new position from
     * positionLevelCode (which must exist) and records its name and code. operationType 1 looks up
     * the existing position by positionCode, requires it to have a position level, and records
     * that level's name and code. Any other value leaves the VO as it was.
     */
    private UserRelationVo buildPositionMapping(UserRelationVo userRelationVo) {
        if (userRelationVo.getOperationType() == 0) {
            PositionLevelVo positionLevel = positionLevelService.findByCode(userRelationVo.getPositionLevelCode());
            Validate.notNull(positionLevel, "编码[%s]的职位级别未找到，请检查", userRelationVo.getPositionLevelCode());
            PositionVo position = positionService.createByPositionLevelCode(userRelationVo.getPositionLevelCode());
            userRelationVo.setPositionName(position.getName());
            userRelationVo.setPositionCode(position.getCode());
        }
        if (userRelationVo.getOperationType() == 1) {
            PositionVo position = positionService.findPositionDetailByCode(userRelationVo.getPositionCode());
            Validate.notNull(position, "编码[%s]的职位未找到，请检查", userRelationVo.getPositionCode());
            Validate.notNull(position.getPositionLevel(), "编码[%s]的职位未关联职级", userRelationVo.getPositionCode());
            PositionLevelVo positionLevel = positionLevelService.findById(position.getPositionLevel().getId());
            Validate.notNull(positionLevel, "未找到编码[%s]的职位对应的职级信息", userRelationVo.getPositionCode());
            userRelationVo.setPositionLevelName(positionLevel.getName());
            userRelationVo.setPositionLevelCode(positionLevel.getCode());
        }
        return userRelationVo;
    }

    /**
     * Requires an id, a user and a non-empty set of user relations whatever the user type.
     * ENTERPRISE also needs org and role codes on each relation. CUSTOMER also needs at least one
     * customer relation with a custom code and a role.
     */
    private void updateValidation(UserExtendVo userExtendVo) {
        Validate.isTrue(!StringUtils.isBlank(userExtendVo.getId()),
                "修改信息时，当期信息的数据编号（主键）必须有值！");

        UserVo user = userExtendVo.getUser();
        Validate.notNull(user, "用户的基本信息不能为空");

        Set<UserRelationVo> userRelations = userExtendVo.getUserRelation();
        Validate.notEmpty(userRelations, "用户关联信息必须传入，请检查!!");
        if (Objects.equals(UserTypeEnum.ENTERPRISE.getType(), userExtendVo.getUserType())) {
            Validate.notEmpty(userRelations, "用户的关联信息不能为空！");

            for (UserRelationVo userRelation : userRelations) {
                Validate.notBlank(userRelation.getOrgCode(), "组织不能为空");
                Validate.notBlank(userRelation.getAuthorityRoleCode(), "角色不能为空");
            }
        }
        if (Objects.equals(UserTypeEnum.CUSTOMER.getType(), userExtendVo.getUserType())) {
            Set<CustomRelationVo> customRelations = userExtendVo.getCustomRelation();
            Validate.notEmpty(customRelations, "客户关联信息不能为空！");

            for (CustomRelationVo customRelation : customRelations) {
                Validate.notBlank(customRelation.getCustomCode(), "客户编码不能为空");
                Validate.notBlank(customRelation.getCustomRole(), "角色不能为空");
            }
        }
    }

    @NebulaServiceMethod(
            desc = "根据id查询详情",
            name = "UserExtendEntityService.findDetailsById",
            scope = ScopeType.READ
    )
    @Override
    public UserExtendVo findDetailsById(@ServiceMethodParam(name = "id") String id) {
        // A blank id returns null without querying the repository, as does an id that matches no
        // row.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        UserExtendEntity current = userExtendEntityRepository.findDetailsById(id);
        if (current == null) {
            return null;
        }

        // Nested collections are built as LinkedHashSet and ArrayList, and the user and both
        // relation sets are whitelisted, so this returns the full graph.
        return nebulaToolkitService.copyObjectByWhiteList(current, UserExtendVo.class, LinkedHashSet.class, ArrayList.class, "user", "userRelation", "customRelation");
    }

    /**
     * Same as findDetailsById, but looks the record up by account.
     */
    @Override
    public UserExtendVo findDetailsByAccount(String account) {
        if (StringUtils.isBlank(account)) {
            return null;
        }
        UserExtendEntity current = userExtendEntityRepository.findDetailsByAccount(account);
        if (current == null) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(current, UserExtendVo.class, LinkedHashSet.class, ArrayList.class, "user", "userRelation", "customRelation");
    }

    @Override
    public UserExtendVo findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        UserExtendEntity userExtend = userExtendEntityRepository.findById(id).orElse(null);
        if (userExtend == null) {
            return null;
        }
        // A shallow copy: no nested properties are whitelisted, so use findDetailsById when the
        // user or relations are needed.
        return nebulaToolkitService.copyObjectByWhiteList(userExtend, UserExtendVo.class, HashSet.class, ArrayList.class);
    }

    @Override
    @Transactional
    public void updateIsDeleteById(String[] ids) {
        // A null or empty array is rejected before the repository update runs inside the
        // transaction.
        Validate.notEmpty(ids, "至少传入一个id");
        userExtendEntityRepository.updateIsDeleteById(ids);
    }

    @Override
    @Transactional
    public void enable(String[] accounts) {
        // enable and disable both reject a null or empty account array and pass the accounts
        // straight to the matching repository update.
        Validate.notEmpty(accounts, "至少传入一个");
        userExtendEntityRepository.enable(accounts);
    }

    @Override
    @Transactional
    public void disable(String[] accounts) {
        Validate.notEmpty(accounts, "至少传入一个");
        userExtendEntityRepository.disable(accounts);
    }
}
