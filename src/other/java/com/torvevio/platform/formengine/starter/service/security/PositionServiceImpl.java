/*
 * Manages positions: creating, renaming and toggling their status, linking a position to one
 * organization, to roles and to users, and looking positions up singly, by user or as a filtered
 * page. Each write method loads entities through the repositories, checks them with Validate
 * (which throws IllegalArgumentException or NullPointerException on a failed check), changes them
 * and saves. Results are turned into PositionVo objects by the toolkit's whitelist copy. The batch
 * bind and unbind methods call a per-id helper for each id in turn, so an exception on one id
 * stops the loop and the later ids are not processed.
 */
package com.torvevio.platform.formengine.starter.service.security;

import com.torvevio.platform.formengine.entity.OrganizationEntity;
import com.torvevio.platform.formengine.entity.PositionEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.repository.OrganizationRepository;
import com.torvevio.platform.formengine.starter.repository.PositionRepository;
import com.torvevio.platform.formengine.starter.repository.RoleRepository;
import com.torvevio.platform.formengine.starter.repository.UserRepository;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.rbac.server.service.PositionService;
import com.torvevio.platform.rbac.server.vo.PositionVo;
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
import org.springframework.util.CollectionUtils;

/**
 * 账户岗位业务传输对象实现
 * */
public class PositionServiceImpl implements PositionService {

    @Autowired
    private PositionRepository positionRepository;
    @Autowired
    private OrganizationRepository organizationRepository;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private RoleRepository roleRepository;
    /**
     * Copies between entities and value objects; the trailing string arguments in its calls name
     * the relations to copy as well.
     */
    @Autowired
    private KuiperToolkitService kuiperToolkitService;

    /**
     * 新增岗位信息
     *
     * @param positionVo 待新增的岗位信息
     * @return 新增成功的岗位信息
     */
    @Transactional
    @Override
    public PositionVo create(PositionVo positionVo) {
        Validate.notNull(positionVo, "岗位信息不能为空，请检查");
        // A new position must not carry an id, since the id is taken from the saved entity further
        // down.
        Validate.isTrue(StringUtils.isBlank(positionVo.getId()), "添加岗位时，不能传入岗位id,请重新添加!!");
        Validate.notBlank(positionVo.getName(), "岗位名称不能为空，请检查!!");
        Validate.notNull(positionVo.getCode(), "岗位编号不能为空");
        positionVo.setCreateTime(new Date());
        //查询code是否重复
        PositionEntity currentPosition = positionRepository.findByCode(positionVo.getCode());
        // Position codes are unique: any existing position with the same code rejects the create.
        Validate.isTrue(null == currentPosition, "存在重复的code,请重新输入岗位编码!!");
        // No relation names are whitelisted here, unlike findDetailsById, so the copy is made
        // without organization, roles or users.
        PositionEntity positionEntity = this.kuiperToolkitService.copyObjectByWhiteList(positionVo, PositionEntity.class, HashSet.class, ArrayList.class);
        positionRepository.save(positionEntity);
        // The caller's own object gets the new id and is returned, rather than a fresh copy of the
        // saved entity.
        positionVo.setId(positionEntity.getId());

        return positionVo;
    }

    /**
     * 修改岗位信息
     *
     * @param positionVo 待修改的岗位信息
     * @return 修改成功的岗位信息
     */
    @Transactional
    @Override
    public PositionVo update(PositionVo positionVo) {
        Validate.notNull(positionVo, "岗位信息不能为空，请检查");
        Validate.isTrue(!StringUtils.isBlank(positionVo.getId()), "修改岗位时，必须传入岗位id,请重新修改!!");
        Validate.notBlank(positionVo.getName(), "岗位名称不能为空，请检查!!");
        // Only the name is taken from the input; every other field of the stored position keeps
        // its value.
        PositionEntity position = positionRepository.findOne(positionVo.getId());
        Validate.notNull(position, "未在数据层找到对应的岗位信息");
        position.setName(positionVo.getName());
        positionRepository.save(position);
        return this.kuiperToolkitService.copyObjectByWhiteList(position, PositionVo.class, HashSet.class, ArrayList.class);
    }

    /**
     * 修改状态
     *
     * @param positionId 待修改的岗位ID
     * @return 修改成功的岗位信息
     */
    @Transactional
    @Override
    public PositionVo updateStatus(String positionId) {
        Validate.notBlank(positionId, "岗位id不能为空，请检查");
        PositionEntity position = positionRepository.findOne(positionId);
        Validate.notNull(position, "没有该岗位，请检查!!");
        // A null tstatus cannot be unboxed for the comparison below and throws
        // NullPointerException.
        Integer status = position.getTstatus();
        // Toggle rule: 1 becomes 0, and any other value becomes 1, so 0 becomes 1 and 2 also
        // becomes 1.
        status = (status == 1) ? 0 : 1;
        position.setTstatus(status);
        positionRepository.save(position);
        return this.kuiperToolkitService.copyObjectByWhiteList(position, PositionVo.class, HashSet.class, ArrayList.class);
    }

    @Override
    public PositionVo findDetailsById(String positionId) {
        // A blank id returns null, whereas a non-blank id with no matching position throws at the
        // next check.
        if (StringUtils.isBlank(positionId)) {
            return null;
        }
        PositionEntity positionEntity = this.positionRepository.findDetailsById(positionId);
        Validate.notNull(positionEntity, "未找到指定的岗位信息，请检查传参!!");
        // The organization, roles and users are whitelisted so the detail result carries these
        // relations.
        return this.kuiperToolkitService.copyObjectByWhiteList(positionEntity, PositionVo.class, HashSet.class, ArrayList.class,
                "organization", "roles", "users");
    }

    @Transactional
    @Override
    public void bindOrgAndPosition(String orgId, String positionId) {
        Validate.notBlank(orgId, "组织机构ID不能为空!");
        Validate.notBlank(positionId, "岗位ID不能为空!");
        OrganizationEntity organization = organizationRepository.findOne(orgId);
        PositionEntity position = positionRepository.findOne(positionId);
        Validate.notNull(organization, "未找到指定的组织机构!");
        Validate.notNull(position, "未找到指定的岗位!");
        //当前这个岗位是否已经有组织了
        Validate.isTrue(null == position.getOrganization(), "该岗位已绑定有组织机构，请检查！");
        position.setOrganization(organization);
        // saveAndFlush writes the change to the database at once instead of waiting for the
        // transaction to end.
        positionRepository.saveAndFlush(position);
    }

    @Transactional
    @Override
    public void unbindOrgAndPosition(String orgId, String positionId) {
        Validate.notBlank(orgId, "组织机构ID不能为空!");
        Validate.notBlank(positionId, "岗位ID不能为空!");
        OrganizationEntity organization = organizationRepository.findOne(orgId);
        PositionEntity position = positionRepository.findOne(positionId);
        Validate.notNull(organization, "未找到指定的组织机构!");
        Validate.notNull(position, "未找到指定的岗位!");
        Validate.notNull(position.getOrganization(), "该岗位没有绑定的组织，请检查！");
        // Ids are compared so that unbinding fails when the position is tied to a different
        // organization than the one given.
        Validate.isTrue(organization.getId().equals(position.getOrganization().getId()), "待解绑的岗位与组织机构没有绑定关系，请检查！");
        position.setOrganization(null);
        positionRepository.saveAndFlush(position);
    }


    @Transactional
    public void bindRoleAndPosition(String roleId, String positionId) {
        Validate.notBlank(roleId, "角色ID不能为空!");
        Validate.notBlank(positionId, "岗位ID不能为空!");
        Validate.notNull(this.roleRepository.findOne(roleId), "未找到指定的角色!");
        Validate.notNull(this.positionRepository.findOne(positionId), "未找到指定的岗位!");
        // The count of existing links must be zero, so the same role-position pair is never linked
        // twice.
        Validate.isTrue(0 == this.positionRepository.countByRoleAndPosition(roleId, positionId), "该角色与该岗位已有绑定关系，请检查！");
        this.positionRepository.bindRole(roleId, positionId);
    }

    @Override
    @Transactional
    public void bindRolesAndPosition(List<String> roleIds, String positionId) {
        Validate.isTrue(!CollectionUtils.isEmpty(roleIds), "角色ID集合不能为空，请检查！");
        // Roles are bound in list order; a failed check on any id throws and ends the loop.
        roleIds.stream().forEach(o -> this.bindRoleAndPosition(o, positionId));
    }

    @Transactional
    public void unbindRoleAndPosition(String roleId, String positionId) {
        Validate.notBlank(roleId, "角色ID不能为空!");
        Validate.notBlank(positionId, "岗位ID不能为空!");
        Validate.notNull(this.roleRepository.findOne(roleId), "未找到指定的角色!");
        Validate.notNull(this.positionRepository.findOne(positionId), "未找到指定的岗位!");
        // The role and position must both exist, but an existing link is not required before
        // unbindRole is called.
        this.positionRepository.unbindRole(roleId, positionId);
    }

    @Override
    @Transactional
    public void unbindRolesAndPosition(List<String> roleIds, String positionId) {
        Validate.isTrue(!CollectionUtils.isEmpty(roleIds), "角色ID集合不能为空，请检查！");
        // Each id goes through unbindRoleAndPosition, so one missing role stops the remaining ids.
        roleIds.stream().forEach(o -> this.unbindRoleAndPosition(o, positionId));
    }

    @Override
    @Transactional
    public void bindUsersAndPosition(List<String> userIds, String positionId) {
        Validate.isTrue(!CollectionUtils.isEmpty(userIds), "用户ID集合不能为空，请检查！");
        // Users are bound in list order through bindUserAndPosition, which refuses users who
        // already hold a position.
        userIds.stream().forEach(o -> this.bindUserAndPosition(o, positionId));
    }

    /**
     * 绑定用户和岗位的关系
     *
     * @param userId     待绑定的用户ID
     * @param positionId 待绑定的岗位ID
     */
    private void bindUserAndPosition(String userId, String positionId) {
        Validate.notBlank(userId, "用户ID不能为空!");
        Validate.notBlank(positionId, "岗位ID不能为空!");
        UserEntity userEntity = this.userRepository.findOne(userId);
        Validate.notNull(userEntity, "未找到指定的用户!");
        Validate.notNull(this.positionRepository.findOne(positionId), "未找到指定的岗位!");
        // The name of the first held position is looked up only to fill the error message on the
        // next line; an empty set gives an empty name.
        String positionName = CollectionUtils.isEmpty(userEntity.getPositions()) ? "" : new ArrayList<>(userEntity.getPositions()).get(0).getName();
        // A user may hold at most one position: a user with any position is rejected, even when it
        // is this same position.
        Validate.isTrue(CollectionUtils.isEmpty(userEntity.getPositions()), "该用户[" + userEntity.getUserName() + "]已经绑定了岗位[" + positionName + "]，请先解绑再绑定新岗位!");
        this.positionRepository.binduser(userId, positionId);
    }

    @Override
    @Transactional
    public void unbindUsersAndPosition(List<String> userIds, String positionId) {
        Validate.isTrue(!CollectionUtils.isEmpty(userIds), "用户ID集合不能为空，请检查！");
        // Each id goes through unbindUserAndPosition, which needs an existing link, so an unlinked
        // user stops the loop.
        userIds.stream().forEach(o -> this.unbindUserAndPosition(o, positionId));
    }

    /**
     * 解绑用户和岗位的关系
     *
     * @param userId     待解绑定的用户ID
     * @param positionId 待解绑定的岗位ID
     */
    private void unbindUserAndPosition(String userId, String positionId) {
        Validate.notBlank(userId, "用户ID不能为空!");
        Validate.notBlank(positionId, "岗位ID不能为空!");
        Validate.notNull(this.userRepository.findOne(userId), "未找到指定的用户!");
        Validate.notNull(this.positionRepository.findOne(positionId), "未找到指定的岗位!");
        // A nonzero link count is required, so unbinding a user from a position they do not hold
        // throws.
        Validate.isTrue(0 != this.positionRepository.countByUserAndPosition(userId, positionId), "该用户与该岗位未有绑定关系，请检查！");
        this.positionRepository.unbinduser(userId, positionId);
    }

    @Override
    public PositionVo findByUserId(String userId) {
        Validate.notBlank(userId, "传入的用户ID不能为空！");

        UserEntity user = userRepository.findDetailsById(userId);
        //账户不存在
        if (user == null) {
            // An unknown user gives null rather than an exception, the same result as a user with
            // no position.
            return null;
        }
        //当前用户已经绑定的岗位信息
        if (!CollectionUtils.isEmpty(user.getPositions())) {
            // Only one position is returned; if the set holds several, which one comes first
            // depends on its iteration order.
            PositionEntity onePosition = user.getPositions().iterator().next();
            return kuiperToolkitService.copyObjectByWhiteList(onePosition, PositionVo.class, HashSet.class, ArrayList.class);
        }

        return null;
    }

    @Override
    public Page<PositionVo> findByConditions(String code, String name, Integer tstatus, Pageable pageable) {

        // Only arguments that are given go into the map: a blank code or name, or a null tstatus,
        // adds no key.
        Map<String, Object> conditions = new HashMap<>();
        if (StringUtils.isNotBlank(code)) {
            conditions.put("code", code);
        }
        if (StringUtils.isNotBlank(name)) {
            conditions.put("name", name);
        }
        if (tstatus != null) {
            conditions.put("tstatus", tstatus);

        }

        if (pageable == null) {
            // With no pageable the query uses the first page with 50 rows.
            pageable = new PageRequest(0, 50);
        }
        Page<PositionEntity> positionEntityPage = positionRepository.queryPage(pageable, conditions);
        List<PositionEntity> positionEntitys = positionEntityPage.getContent();
        Page<PositionVo> positionVoPage = null;
        if (positionEntitys != null && !positionEntitys.isEmpty()) {
            // Users are whitelisted for each position, and LinkedHashSet keeps the rows in the
            // order the query returned them.
            Collection<PositionVo> positionVos = kuiperToolkitService.copyCollectionByWhiteList(positionEntitys, PositionEntity.class, PositionVo.class, LinkedHashSet.class, ArrayList.class, "users");
            positionVoPage = new PageImpl<PositionVo>(new ArrayList<>(positionVos), pageable, positionEntityPage.getTotalElements());
        } else {
            // An empty page of content is reported with a total of 0 rather than the query's total
            // count.
            positionVoPage = new PageImpl<PositionVo>(Lists.newArrayList(), pageable, 0l);
        }
        return positionVoPage;
    }

}
