/*
 * Creates, updates, soft-deletes and pages role extension records, each of which links to a role
 * managed by the role service. Create and update first validate the value object and write the
 * role through the role service. They then copy the resulting role into a role entity, attach it
 * to the extension entity, flush the entity and convert it back with extendCopy. A role name
 * counts as taken only by an extension whose delete flag is 0. Deletion unbinds the role's
 * buttons, competences and position mappings and sets the flag to 1 instead of removing the row.
 * Paging builds a condition map from the filters that are set and flattens each entity and its
 * role into a JSONObject.
 */
package com.torvevio.platform.rbac.server.starter.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.rbac.server.service.ButtonService;
import com.torvevio.platform.rbac.server.service.CompetenceService;
import com.torvevio.platform.rbac.server.service.RoleExtendVoService;
import com.torvevio.platform.rbac.server.service.RolePositionMappingService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac.server.starter.entity.RoleExtendEntity;
import com.torvevio.platform.rbac.server.starter.repository.RoleExtendEntityRepository;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.rbac.server.vo.RoleExtendVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 角色拓展信息
 *
 */
@Service("RoleExtendVoServiceImpl")
public class RoleExtendVoServiceImpl implements RoleExtendVoService {
    @Autowired
    private RoleExtendEntityRepository roleExtendEntityRepository;
    @Autowired
    private CompetenceService competenceService;
    @Autowired
    private ButtonService buttonService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private RolePositionMappingService rolePositionMappingService;
    @Autowired
    @Qualifier("nebulaToolkitService")
    private NebulaToolkitService nebulaToolkitService;

    @Override
    @Transactional
    public RoleExtendVo create(RoleExtendVo roleExtendVo) {
        // Delegates to createForm, which runs inside this method's transaction.
        return this.createForm(roleExtendVo);
    }

    /**
     * 创建方法
     *
     * @param roleExtendVo 需要创建的对象信息
     */
    @Transactional
    public RoleExtendVo createForm(RoleExtendVo roleExtendVo) {
        // Validation runs before any write, so a supplied id or a duplicate live name fails before
        // any role is created.
        this.createValidation(roleExtendVo);
        RoleVo roleVo = roleExtendVo.getRoleVo();
        // A blank comment is replaced with a single space, so the role service never receives a
        // null or blank comment here.
        if (StringUtils.isBlank(roleVo.getComment())) {
            roleVo.setComment(" ");
        }
        roleVo = this.initRoleVo(roleVo);
        // Checked after initRoleVo, so a role without a code fails before the role service is
        // called.
        Validate.notBlank(roleVo.getRoleCode(), "编码不能为空");
        // 状态为停用时，先以启用状态创建，创建后再停用
        boolean flag = false;
        // A status of 0 is changed to 1 for the create call, and the flag records that the role
        // must be disabled afterwards. For example, tstatus 0 is created as 1 and then disabled,
        // while tstatus 1 is created as given.
        if (roleVo.getTstatus() == 0) {
            flag = true;
            roleVo.setTstatus(1);
        }
        // 创建角色
        RoleVo currentRoleVo = roleService.create(roleVo);

        if (flag) {
            roleService.disable(new String[]{roleVo.getId()});
        }
        // The role returned by the service, not the incoming one, is copied so that the link uses
        // the stored role.
        RoleEntity roleEntity = nebulaToolkitService.copyObjectByWhiteList(currentRoleVo, RoleEntity.class, HashSet.class,
                ArrayList.class);
        RoleExtendEntity entity = this.initRoleExtendEntity(roleExtendVo);
        entity.setRoleEntity(roleEntity);

        // Flushing writes the row immediately, inside the transaction, before the entity is copied
        // back.
        roleExtendEntityRepository.saveAndFlush(entity);
        return this.extendCopy(entity);
    }

    /**
     * Rejects a null object or role, a non-blank extension id, and a blank role name. It also
     * rejects a name whose extension has any delete flag other than 1. A name held only by a
     * record with flag 1 may be reused.
     */
    private void createValidation(RoleExtendVo roleExtendVo) {
        Validate.notNull(roleExtendVo, "进行当前操作时，信息对象必须传入!!");
        RoleVo roleVo = roleExtendVo.getRoleVo();
        Validate.notNull(roleVo, "角色不能为空");
        Validate.isTrue(StringUtils.isBlank(roleExtendVo.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        // A blank id that passed the check is set to null before the object is copied into an
        // entity.
        roleExtendVo.setId(null);
        // 判断新增时name有没有重复
        String roleName = roleVo.getRoleName();
        Validate.notBlank(roleName, "添加信息时，角色名称不能为空！");
        RoleExtendEntity entityByName = this.roleExtendEntityRepository.findByRoleName(roleName);
        Validate.isTrue(entityByName == null || entityByName.getDeleteFlag() == 1, "名称为[%s]的角色已存在,请检查", roleName);
    }

    /**
     * Copies the value object into a new entity, marks it live with delete flag 0 and records the
     * account of the logged-in user as its creator. Without a current user, the call fails.
     */
    private RoleExtendEntity initRoleExtendEntity(RoleExtendVo roleExtendVo) {
        RoleExtendEntity entity = nebulaToolkitService.copyObjectByWhiteList(roleExtendVo, RoleExtendEntity.class, HashSet.class,
                ArrayList.class);
        entity.setDeleteFlag(0);
        UserVo currentUser = SecurityUtils.getCurrentUser();
        Validate.notNull(currentUser, "当前登录用户异常，请重试");
        String account = currentUser.getAccount();
        entity.setCreateUser(account);
        return entity;
    }

    @Override
    @Transactional
    public RoleExtendVo update(RoleExtendVo roleExtendVo) {
        return this.updateForm(roleExtendVo);
    }

    /**
     * 更新方法
     *
     * @param roleExtendVo 需要更新的对象信息
     */
    @Transactional
    public RoleExtendVo updateForm(RoleExtendVo roleExtendVo) {
        this.updateValidation(roleExtendVo);
        String currentId = roleExtendVo.getId();
        // An unknown extension id fails here, before the role is touched.
        Optional<RoleExtendEntity> op_currentRoleExtendEntity = this.roleExtendEntityRepository.findById(currentId);
        RoleExtendEntity currentRoleExtendEntity = op_currentRoleExtendEntity.orElse(null);
        Validate.notNull(currentRoleExtendEntity, "未发现指定的原始模型对象信息");

        RoleVo roleVo = roleExtendVo.getRoleVo();
        RoleVo roleVoParent = roleVo.getParent();
        // A parent object with a blank id is dropped, so the role is saved without a parent, the
        // same rule as initRoleVo.
        if (roleVoParent != null && StringUtils.isBlank(roleVoParent.getId())) {
            roleVo.setParent(null);
        }

        // 更新角色
        RoleVo currentRoleVo = roleService.update(roleVo);
        RoleEntity roleEntity = nebulaToolkitService.copyObjectByWhiteList(currentRoleVo, RoleEntity.class, HashSet.class,
                ArrayList.class);
        // Only the role link of the stored extension changes. No other field of the incoming
        // extension object is copied onto it.
        currentRoleExtendEntity.setRoleEntity(roleEntity);
        roleExtendEntityRepository.saveAndFlush(currentRoleExtendEntity);

        return this.extendCopy(currentRoleExtendEntity);
    }

    /**
     * Requires the role, the extension id, the role name and the role id. A live record with the
     * same name must be this extension. For example, keeping the current name passes, while taking
     * another live record's name fails, and records with flag 1 are ignored.
     */
    private void updateValidation(RoleExtendVo roleExtendVo) {
        RoleVo roleVo = roleExtendVo.getRoleVo();
        Validate.notNull(roleVo, "角色不能为空");
        String id = roleExtendVo.getId();
        Validate.isTrue(!StringUtils.isBlank(id), "修改信息时，当期信息的数据编号（主键）必须有值！");

        String roleName = roleVo.getRoleName();
        String roleVoId = roleVo.getId();
        Validate.notBlank(roleName, "修改信息时，表单名称不能为空！");
        Validate.notBlank(roleVoId, "修改信息时，主键不能为空！");
        // 判断编辑时name有没有重复
        RoleExtendEntity entityByName = this.roleExtendEntityRepository.findByRoleName(roleName);
        if (entityByName != null && entityByName.getDeleteFlag() == 0) {
            Validate.isTrue(StringUtils.equals(entityByName.getId(), id), "名称为[%s]的角色已存在,请检查", roleName);
        }
    }

    /**
     * Also forces isDeny to false for every role created through createForm.
     */
    private RoleVo initRoleVo(RoleVo roleVo) {
        RoleVo roleVoParent = roleVo.getParent();
        if (roleVoParent != null && StringUtils.isBlank(roleVoParent.getId())) {
            roleVo.setParent(null);
        }
        roleVo.setIsDeny(false);
        return roleVo;
    }

    /**
     * Returns null for a blank id or when the repository finds nothing, instead of throwing.
     */
    public RoleExtendVo findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        RoleExtendEntity current = this.roleExtendEntityRepository.findDetailsById(id);
        if (current == null) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(current, RoleExtendVo.class, HashSet.class,
                ArrayList.class, "roleVo");
    }

    /**
     * A blank id returns null, but an unknown id reaches extendCopy with null and fails its
     * not-null check.
     */
    public RoleExtendVo findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        RoleExtendEntity roleExtendEntity = this.roleExtendEntityRepository.findById(id).orElse(null);
        return this.extendCopy(roleExtendEntity);
    }

    @Override
    public Page<JSONObject> queryPage(String roleName, String roleCode, Integer tstatus, Pageable pageable) {
        // Only non-blank strings and a non-null status become conditions, so an empty map means no
        // filtering. A null pageable falls back to the first page of 50, matching the controller
        // default.
        Pageable effectivePageable = pageable;
        Map<String, Object> conditions = new HashMap<>();
        if (StringUtils.isNotBlank(roleName)) {
            conditions.put("roleName", roleName);
        }
        if (StringUtils.isNotBlank(roleCode)) {
            conditions.put("roleCode", roleCode);
        }
        if (tstatus != null) {
            conditions.put("tstatus", tstatus);
        }
        if (effectivePageable == null) {
            effectivePageable = PageRequest.of(0, 50);
        }

        Page<RoleExtendEntity> roleExtendEntities = roleExtendEntityRepository.queryPage(conditions, effectivePageable);
        List<RoleExtendEntity> list = roleExtendEntities.getContent();
        // When the content is empty, an empty page with total 0 is returned without any
        // conversion.
        if (list.isEmpty()) {
            return new PageImpl(Lists.newArrayList(), effectivePageable, 0);
        }
        List<JSONObject> jsonObjectList = this.extendEntityToJson(list);
        return new PageImpl<>(jsonObjectList, effectivePageable, roleExtendEntities.getTotalElements());
    }

    /**
     * Soft delete: requires a non-blank code, an extension with that code and its linked role.
     */
    @Transactional
    public void deleteByRoleCode(String roleCode) {
        Validate.notBlank(roleCode, "参数不能为空");
        RoleExtendEntity roleExtendEntity = roleExtendEntityRepository.findByRoleCode(roleCode);
        Validate.notNull(roleExtendEntity, "未找到编码【%s】的角色拓展，请检查", roleCode);
        RoleEntity roleEntity = roleExtendEntity.getRoleEntity();
        Validate.notNull(roleEntity, "未找到编码【%s】的角色，请检查", roleCode);
        String id = roleEntity.getId();
        // Unbinding uses the role entity's id, not the extension id. Buttons, competences and
        // position mappings are unbound in that order.
        buttonService.unbindAllByRoleId(id);
        competenceService.unbindAllByRoleId(id);
        rolePositionMappingService.unbindAllByRoleId(id);
        // The row is kept, and flag 1 frees its name for later creates and renames under the
        // validation rules above.
        roleExtendEntity.setDeleteFlag(1);
        roleExtendEntityRepository.save(roleExtendEntity);
    }

    @Override
    @Transactional
    public void deleteByCodes(String[] roleCodes) {
        // A null or empty array is rejected. Codes are deleted in order, and the first failing
        // code throws and stops the loop.
        Validate.notEmpty(roleCodes, "参数不能为空");
        for (int i = 0; i < roleCodes.length; i++) {
            this.deleteByRoleCode(roleCodes[i]);
        }
    }

    /**
     * 私有方法，用于拓展复制
     */
    private RoleExtendVo extendCopy(RoleExtendEntity roleExtendEntity) {
        // Both the extension and its linked role must be present. The role is copied separately
        // and set as the result's roleVo.
        Validate.notNull(roleExtendEntity, "角色拓展不能为空");
        RoleEntity roleEntity = roleExtendEntity.getRoleEntity();
        Validate.notNull(roleEntity, "角色不能为空");
        RoleExtendVo roleExtendVo = nebulaToolkitService.copyObjectByWhiteList(roleExtendEntity, RoleExtendVo.class, HashSet.class,
                ArrayList.class, "roleVo");
        RoleVo roleVo = nebulaToolkitService.copyObjectByWhiteList(roleEntity, RoleVo.class, HashSet.class, ArrayList.class,
                "parent");
        roleExtendVo.setRoleVo(roleVo);
        return roleExtendVo;
    }


    /**
     * Produces one flat object per entity with extension and role fields side by side. A missing
     * role is replaced by an empty RoleEntity, so its fields come out null instead of throwing.
     */
    private List<JSONObject> extendEntityToJson(List<RoleExtendEntity> list) {
        LinkedList<JSONObject> jsonList = Lists.newLinkedList();
        if (CollectionUtils.isEmpty(list)) {
            return jsonList;
        }
        list.forEach(roleExtendEntity -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", roleExtendEntity.getId());
            jsonObject.put("createTime", roleExtendEntity.getCreateTime());
            jsonObject.put("createUser", roleExtendEntity.getCreateUser());
            RoleEntity roleEntity = roleExtendEntity.getRoleEntity();
            if (roleEntity == null) {
                roleEntity = new RoleEntity();
            }
            jsonObject.put("roleId", roleEntity.getId());
            jsonObject.put("comment", roleEntity.getComment());
            jsonObject.put("roleCode", roleEntity.getRoleCode());
            jsonObject.put("roleName", roleEntity.getRoleName());
            jsonObject.put("roleType", roleEntity.getRoleType());
            jsonObject.put("tstatus", roleEntity.getTstatus());
            jsonList.add(jsonObject);
        });
        return jsonList;
    }
}
