/*
 * Manages a tree of organizations through OrganizationRepository. It creates and updates nodes,
 * moves them between parents, toggles status, binds users, positions and administrative regions,
 * and answers tree, ancestor and descendant queries, most of them as VO copies made by
 * nebulaToolkitService with a whitelist of relations. Each node stores a level, a leaf flag and a
 * dimensionalityCode, which is its parent's code followed by a fixed-width sibling number.
 * Re-parenting runs as unbindParent followed by bindParent, and both recompute the moved node's
 * level and code and the codes below it. The code-building steps in create, bindParent and
 * unbindParent run while holding the Redis mutex named "create".
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.enums.RbacRelationEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.service.UserMappingService;
import com.torvevio.platform.user.common.service.organization.OrganizationService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.service.region.AdministrativeRegionService;
import com.torvevio.platform.user.common.vo.AdministrativeRegionVo;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.common.vo.UserMappingVo;
import com.torvevio.platform.user.service.local.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user.service.local.entity.OrganizationEntity;
import com.torvevio.platform.user.service.local.entity.PositionEntity;
import com.torvevio.platform.user.service.local.entity.UserEntity;
import com.torvevio.platform.user.service.local.repository.OrganizationRepository;
import com.torvevio.platform.user.service.local.repository.UserRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.util.CollectionUtils;

public class OrganizationServiceImpl implements OrganizationService {

    private static final String ERROR_MESS_OGS = "没有找到指定的组织机构";
    /**
     * JSON key for the organization name in the objects built by recursiveFindParent,
     * findUnbindOrgById and findChildOrgs. findUnbindOrgById matches entries by their whole key
     * set, so both builders must keep using this same key.
     */
    private static final String MESS_ORG_NAME = "orgName";

    private static final Logger LOGGER = LoggerFactory.getLogger(OrganizationServiceImpl.class);

    /**
     * Width of one segment of dimensionalityCode, 3 by default. A child's code is its parent's
     * code plus the next sibling number left-padded to this width. The last this-many characters
     * of a sibling's code are parsed back to find that number, so changing the value breaks codes
     * that are already stored.
     */
    @Value("${user.dimensionalityCodeSize:3}")
    private Integer dimensionalityCodeSize;

    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    @Qualifier("nebulaToolkitService")
    private NebulaToolkitService nebulaToolkitService;
    @Autowired
    private OrganizationRepository organizationRepository;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private UserMappingService userMappingService;
    @Autowired
    private RedisMutexService redisMutexService;
    @Autowired
    private PositionService positionService;
    @Autowired
    private AdministrativeRegionService administrativeRegionEntityService;

    /**
     * Creates an organization from a VO whose id must be null. Name, description, type, a unique
     * code and level are all required, and the same VO is returned with its new id set. The level
     * is taken from the caller as given; only bind and unbind compute it through buildLevel.
     */
    @Transactional
    @NebulaServiceMethod(
            name = "OrganizationService.create",
            desc = "组织机构创建服务源",
            returnPropertiesFilter = "",
            scope = NebulaServiceMethod.ScopeType.WRITE
    )
    public OrganizationVo create(OrganizationVo organization) {
        Validate.notNull(organization, "组织机构信息不能为空，请检查");
        Validate.isTrue(organization.getId() == null, "添加组织机构时，不能传入组织机构id,请重新添加!!");
        String orgName = organization.getOrgName();
        Validate.notBlank(orgName, "组织机构名称不能为空，请检查!!");
        Validate.notBlank(organization.getDescription(), "组织机构描述不能为空，请检查!!");
        Validate.notNull(organization.getType(), "组织机构类型不能为空，请检查!!");
        String code = organization.getCode();
        Validate.notNull(code, "组织机构编号不能为空");
        // The uniqueness check on code runs before and outside the mutex, so it only rejects codes
        // that are already saved at this point.
        OrganizationEntity oldOrg = organizationRepository.findByCode(code);
        Validate.isTrue(null == oldOrg, "存在重复的code,请重新输入组织机构编码!!");
        Validate.notNull(organization.getLevel(), "组织层级不能为空");

        // A missing status defaults to ENABLE before the entity copy is made, so the stored row
        // and the returned VO both carry it.
        if (organization.getTstatus() == null) {
            organization.setTstatus(NormalStatusEnum.ENABLE.getStatus());
        }
        OrganizationEntity currentOrg =
                nebulaToolkitService.copyObjectByWhiteList(organization, OrganizationEntity.class, HashSet.class, ArrayList.class);

        OrganizationVo organizationParent = organization.getParent();
        // 存在父级组织时，父级组织不再是叶子节点
        if (organizationParent != null) {
            // The parent must exist and have status value 1. It is marked non-leaf and saved
            // before the new child is written, because the child only appears inside the locked
            // block below.
            Validate.notBlank(organizationParent.getId(), "当前组织机构父级组织机构的id不能为空，请检查!!");
            Optional<OrganizationEntity> parentEntityOp = organizationRepository.findById(organizationParent.getId());
            OrganizationEntity parentEntity = parentEntityOp.orElse(null);
            Validate.notNull(parentEntity, "创建组织机构时，传入了指定的父级机构编号信息，但是并未在本地数据中找到这样的父级机构，请检查！！");
            Validate.isTrue(parentEntity.getTstatus().intValue() == 1, "创建组织机构时，传入了指定的父级机构编号信息，但是父级机构状态不正确，请检查！！");
            parentEntity.setLeaf(false);
            organizationRepository.save(parentEntity);
            currentOrg.setParent(parentEntity);
        }

        try {
            // The lock is held while buildDimensionalityCode reads the current maximum sibling
            // code and the new row is saved with the next one, so that read and save happen
            // together under the "create" lock.
            this.redisMutexService.lock("create");
            currentOrg.setDimensionalityCode(this.buildDimensionalityCode(organization));
            // A freshly created organization has no children, so it is stored as a leaf whatever
            // the VO carried.
            currentOrg.setLeaf(true);
            this.organizationRepository.save(currentOrg);
            organization.setId(currentOrg.getId());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        } finally {
            this.redisMutexService.unlock("create");
        }

        return organization;
    }

    /**
     * A root gets level 1 and a child gets its parent's level plus one; for example, a parent at
     * level 2 gives 3. If the parent's level is null, the result is null. The parent is re-read by
     * id, so a VO parent with an unknown id throws.
     */
    private Integer buildLevel(OrganizationVo organization) {
        Integer level = null;
        //根据父级组织 层级 获取
        if (organization != null && organization.getParent() != null) {
            OrganizationEntity parent = this.organizationRepository.findById(organization.getParent().getId()).orElse(null);
            Validate.notNull(parent, "未找到该组织上级，请检查");
            if (parent.getLevel() != null) {
                level = parent.getLevel() + 1;
            }
        } else {
            level = 1;
        }
        return level;
    }

    /**
     * Builds the code from the parent that is re-read by id. For a child, it appends the next free
     * sibling number. For a root, it takes the highest level-1 code plus one. Callers must hold
     * the "create" lock for the read-then-save to stay paired.
     */
    private String buildDimensionalityCode(OrganizationVo organization) {

        String dimensionalityCode = "";
        String temp = "";
        int num = 0;
        //根据父级组织 层级 获取
        if (organization != null && organization.getParent() != null) {
            OrganizationEntity parent = this.organizationRepository.findById(organization.getParent().getId()).orElse(null);
            Validate.notNull(parent, "未找到该组织上级，请检查");
            // The organization's own id is passed as the second argument; during create it is
            // still null.
            String maxChildrenDimensionalityCode =
                    this.organizationRepository.findMaxChildrenDimensionalityCodeByParentId(parent.getId(),organization.getId());
            // 如果没有存该parent的下级，则可以直接追加一个小维度即可，否则需要找到该parent的所有下级组织的最大层级，然后+1
            if (StringUtils.isNotBlank(maxChildrenDimensionalityCode)) {
                // Only the trailing segment is parsed. For example, with size 3 and a maximum
                // sibling code "001004", "004" gives 4, the next number is 5, the padded segment
                // is "005", and the result is the parent's "001" plus that, "001005".
                String tempStr = maxChildrenDimensionalityCode.substring(maxChildrenDimensionalityCode.length() -
                        this.dimensionalityCodeSize);
                num = Integer.parseInt(tempStr);
            }
            // When no sibling code exists, num stays 0, so the first child gets segment "001" with
            // the default width.
            String numLength = num + 1 + "";
            temp = StringUtils.leftPad(numLength, this.dimensionalityCodeSize, '0');
            dimensionalityCode = parent.getDimensionalityCode() + temp;
        } else {
            //查询第一层级的最大编码
            String maxDimensionalityCode = this.organizationRepository.findMaxDimensionalityCodeByLevel(1);
            if (StringUtils.isNotBlank(maxDimensionalityCode)) {
                num = Integer.parseInt(maxDimensionalityCode);
            }

            String numLength = num + 1 + "";
            // Padding is applied only when the next number is shorter than the segment width. For
            // example, 41 becomes "42" and then "042". When the next number already has the full
            // width or more, dimensionalityCode keeps the value it was initialised with.
            if (numLength.length() < this.dimensionalityCodeSize) {
                temp = StringUtils.leftPad(numLength, this.dimensionalityCodeSize, '0');
                dimensionalityCode = temp;
            }
        }
        return dimensionalityCode;
    }

    /**
     * Updates an existing organization found by id. Name and description are required and always
     * written. Type and status are written only when non-null. extend1 to extend10 are copied as
     * given, so a null extend value clears the stored one.
     */
    @Transactional
    @NebulaServiceMethod(
            name = "OrganizationService.update",
            desc = "组织机构更新服务源",
            returnPropertiesFilter = "",
            scope = NebulaServiceMethod.ScopeType.WRITE
    )
    public OrganizationVo update(OrganizationVo organization) {
        Validate.notNull(organization, "组织机构信息不能为空，请检查");
        Validate.notBlank(organization.getId(), "修改组织机构时，id不能为空,请重新添加!!");
        OrganizationEntity currentOrg = this.organizationRepository.findById(organization.getId()).orElse(null);
        Validate.notNull(currentOrg, "未在数据层找到对应的组织结构信息!!");
        String orgName = organization.getOrgName();
        Validate.notBlank(orgName, "组织机构名称不能为空，请检查!!");
        Validate.notBlank(organization.getDescription(), "组织机构描述不能为空，请检查!!");

        if (organization.getType() != null) {
            currentOrg.setType(organization.getType());
        }
        OrganizationVo parent = organization.getParent();
        // A parent change goes through unbind and bind before this method's own fields are set.
        // Those calls can rewrite this node's level and dimensionalityCode and the codes of its
        // descendants.
        rebindParent(currentOrg, parent);
        currentOrg.setOrgName(orgName);
        currentOrg.setDescription(organization.getDescription());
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
        this.organizationRepository.save(currentOrg);
        // The returned copy lists no relation names in its whitelist, so it is not loaded with
        // parent, child or users.
        return nebulaToolkitService.copyObjectByWhiteList(currentOrg, OrganizationVo.class
                , HashSet.class, ArrayList.class);
    }

    /**
     * 更新新旧父节点的叶子节点标记
     */
    private void updateLeaf(OrganizationEntity oldParent, OrganizationEntity newParent) {
        // The old parent is set back to leaf only when it differs from the new parent and its
        // loaded child collection is empty. A non-null new parent is set to non-leaf and saved
        // every time.
        if (oldParent != null && (newParent == null || !oldParent.getId().equals(newParent.getId()))
                && CollectionUtils.isEmpty(oldParent.getChild())) {
            oldParent.setLeaf(true);
            this.organizationRepository.save(oldParent);
        }
        if (newParent != null) {
            newParent.setLeaf(false);
            this.organizationRepository.save(newParent);
        }
    }

    /**
     * Flips the status: ENABLE becomes DISABLE, and any other value becomes ENABLE. The new value
     * is then pushed to every descendant. For example, disabling A in A→B→C also disables B and C.
     */
    @Transactional
    public OrganizationVo updateStatus(String orgId) {
        Validate.notBlank(orgId, "组织机构id不能为空，请检查");
        Optional<OrganizationEntity> op = this.organizationRepository.findById(orgId);
        OrganizationEntity organization = op.orElse(null);
        Validate.notNull(organization, "没有该组织机构，请检查!!");
        Integer status = organization.getTstatus();
        //状态修改
        status =
                status == NormalStatusEnum.ENABLE.getStatus() ? NormalStatusEnum.DISABLE.getStatus() :
                        NormalStatusEnum.ENABLE.getStatus();
        organization.setTstatus(status);
        this.organizationRepository.save(organization);

        //改变所有子节点的状态
        this.updateChildrenStatus(organization, status);

        return this.nebulaToolkitService.copyObjectByWhiteList(organization, OrganizationVo.class, HashSet.class,
                ArrayList.class);
    }

    /**
     * Sets ENABLE on each listed organization only; unlike updateStatus, descendants are left as
     * they are. An unknown id throws at the point it is reached in the loop.
     */
    @Transactional
    public Set<OrganizationVo> enables(String[] orgIds) {
        Set<OrganizationEntity> organizations = new HashSet<>();
        Validate.notEmpty(orgIds, "组织机构ids不能为空，请检查");
        for (String orgId : orgIds) {
            Optional<OrganizationEntity> op = this.organizationRepository.findById(orgId);
            OrganizationEntity organization = op.orElse(null);
            Validate.notNull(organization, "没有该组织机构，请检查!!");
            Integer status = NormalStatusEnum.ENABLE.getStatus();
            organization.setTstatus(status);
            organizations.add(organization);
            this.organizationRepository.save(organization);
        }
        // copyCollectionByWhiteList returns a Collection, which is cast to Set here; that works as
        // long as the HashSet collection type passed in is used for the result.
        return (Set<OrganizationVo>) this.nebulaToolkitService.copyCollectionByWhiteList(organizations, OrganizationEntity.class,
                OrganizationVo.class,
                HashSet.class, ArrayList.class);
    }

    /**
     * Mirror of enables that sets DISABLE on each listed organization only, without touching
     * descendants.
     */
    @Transactional
    public Set<OrganizationVo> disables(String[] orgIds) {
        Set<OrganizationEntity> organizations = new HashSet<>();
        Validate.notEmpty(orgIds, "组织机构ids不能为空，请检查");
        for (String orgId : orgIds) {
            Optional<OrganizationEntity> op = this.organizationRepository.findById(orgId);
            OrganizationEntity organization = op.orElse(null);
            Validate.notNull(organization, "没有该组织机构，请检查!!");
            Integer status = NormalStatusEnum.DISABLE.getStatus();
            organization.setTstatus(status);
            organizations.add(organization);
            this.organizationRepository.save(organization);
        }
        return (Set<OrganizationVo>) this.nebulaToolkitService.copyCollectionByWhiteList(organizations, OrganizationEntity.class,
                OrganizationVo.class,
                HashSet.class, ArrayList.class);
    }

    /**
     * Depth-first walk through findByParent that saves each child with the given status and then
     * recurses into it. It ends only because the tree has no cycles, which bindParent's ancestor
     * walk and handleCircular are there to keep.
     */
    private void updateChildrenStatus(OrganizationEntity organization, Integer status) {
        Validate.notNull(organization, "未在数据层找到对应的组织结构信息!!");
        Set<OrganizationEntity> organizations = this.organizationRepository.findByParent(organization.getId());
        if (CollectionUtils.isEmpty(organizations)) {
            return;
        }
        for (OrganizationEntity child : organizations) {
            child.setTstatus(status);
            this.organizationRepository.save(child);
            updateChildrenStatus(child, status);
        }
    }

    /**
     * Attaches a root organization to a parent. The current organization must have no parent yet,
     * so moving a node goes through unbindParent first. The parent chain is checked so that the
     * current node cannot end up among its own ancestors.
     */
    @Transactional
    public void bindParent(String currentOrgId, String parentOrgId) {
        Validate.isTrue(!StringUtils.equals(currentOrgId, parentOrgId), "当前组织机构不能与父级组织机构重复");
        Validate.notBlank(currentOrgId, "指定的组织机构必须传入!!");
        Validate.notBlank(parentOrgId, "指定的父级组织机构必须传入!!");

        Optional<OrganizationEntity> op = this.organizationRepository.findById(currentOrgId);

        Validate.isTrue(op.isPresent(), "没有找到指定的组织机构");
        final OrganizationEntity currentEntity = op.get();

        // 判断当前组织机构是否已经绑定了父级组织机构
        Validate.isTrue(currentEntity.getParent() == null, "当前组织机构已经绑定父级，请先解绑后再重新绑定");

        Optional<OrganizationEntity> optional = this.organizationRepository.findById(parentOrgId);

        Validate.isTrue(optional.isPresent(), "没有找到指定的父级组织机构!!");

        Validate.isTrue(!StringUtils.equals(currentOrgId, parentOrgId), "绑定组织机构时，不能自己绑定自己!!");

        final OrganizationEntity parentEntity = optional.get();

        // 沿父级链向上检查，防止出现循环绑定
        OrganizationEntity cycleParent = null;
        String cycleParentId = parentOrgId;

        // The walk starts with the grandparent's id already recorded; the loop then pushes the
        // parent and each further ancestor in turn.
        LinkedList<String> allParentIds = Lists.newLinkedList();

        if (parentEntity.getParent() != null) {
            allParentIds.add(parentEntity.getParent().getId());
        }

        // Walks upward from the chosen parent until findByChildId returns null at a root. For
        // example, with chain A→B→C (A at the top), binding A under C goes C, then B, then A, and
        // the check on the third step rejects A.
        for (int i = 0; i < Integer.MAX_VALUE; i++) {
            Validate.isTrue(!allParentIds.contains(currentOrgId), "在进行父级节点绑定时，发现指定的父级节点出现了循环绑定结构，请检查!!");
            Validate.isTrue(!StringUtils.equals(currentOrgId, cycleParentId), "在进行父级节点绑定时，发现指定的父级节和当前组织机构节点出现了循环绑定的结构，请检查!!");
            allParentIds.push(cycleParentId);
            cycleParent = this.organizationRepository.findByChildId(cycleParentId);
            if (cycleParent == null) {
                break;
            }
            cycleParentId = cycleParent.getId();
        }

        // 原生SQL绑定后刷新数据层
        this.organizationRepository.bindParent(currentOrgId, parentOrgId);
        this.organizationRepository.flush();
        // currentEntity's parent was checked to be null above and the entity has not been changed
        // since, so only the new parent is updated here, to non-leaf.
        updateLeaf(op.orElse(null).getParent(), optional.orElse(null));

        try {
            this.redisMutexService.lock("create");
            OrganizationEntity entity = op.orElse(null);
            // The parent is set on the in-memory entity so that the VO copied with the "parent"
            // relation lets buildDimensionalityCode and buildLevel see the new parent.
            entity.setParent(optional.orElse(null));
            OrganizationVo organizationVo =
                    this.nebulaToolkitService.copyObjectByWhiteList(entity, OrganizationVo.class, HashSet.class,
                            ArrayList.class, "parent");
            String dimensionalityCode = this.buildDimensionalityCode(organizationVo);
            entity.setDimensionalityCode(dimensionalityCode);
            Integer level = this.buildLevel(organizationVo);
            entity.setLevel(level);
            this.organizationRepository.save(entity);
            // The moved node is saved with its new code and level before its subtree is rebuilt,
            // because each child's code is derived from its parent's stored code.
            this.buildChildrenDimensionalityCode(entity);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            this.redisMutexService.unlock("create");
        }
    }

    /**
     * 更新子级节点的维度编码
     */
    private void buildChildrenDimensionalityCode(OrganizationEntity organization) {

        // Rebuilds dimensionalityCode for each descendant, top-down, from its parent's new code.
        // For example, a child under a node now coded "002001" gets "002001" plus the next padded
        // sibling number. Only codes are rewritten here; descendants' level values stay as stored.
        Set<OrganizationEntity> children = organization.getChild();
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (OrganizationEntity child : children) {
            OrganizationVo organizationVo =
                    this.nebulaToolkitService.copyObjectByWhiteList(child, OrganizationVo.class, HashSet.class,
                            ArrayList.class, "parent");
            String dimensionalityCode = this.buildDimensionalityCode(organizationVo);
            child.setDimensionalityCode(dimensionalityCode);
            this.organizationRepository.save(child);
            this.buildChildrenDimensionalityCode(child);
        }
    }

    /**
     * Detaches an organization from its parent and makes it a root. This also runs when it already
     * is one; the old parent is then null and only the root recomputation happens. Under the lock
     * it gets level 1, the next top-level code, and rebuilt codes for its subtree.
     */
    @Transactional
    public void unbindParent(String currentOrgId) {
        Validate.notBlank(currentOrgId, "进行绑定结构消除时，必须指定当前的组织机构信息!!");

        Optional<OrganizationEntity> op = this.organizationRepository.findById(currentOrgId);

        Validate.isTrue(op.isPresent(), "没有找到指定的组织机构");

        OrganizationEntity oldParent = op.get().getParent();
        this.organizationRepository.unbindParent(currentOrgId);
        op.get().setParent(null);
        this.organizationRepository.flush();
        // The parent read before the unbind is passed, so it is marked as a leaf when it has no
        // children left.
        updateLeaf(oldParent, null);

        try {
            this.redisMutexService.lock("create");
            OrganizationEntity entity = op.orElse(null);
            entity.setParent(null);
            OrganizationVo organizationVo =
                    this.nebulaToolkitService.copyObjectByWhiteList(entity, OrganizationVo.class, HashSet.class,
                            ArrayList.class, "parent");
            String dimensionalityCode = this.buildDimensionalityCode(organizationVo);
            entity.setDimensionalityCode(dimensionalityCode);
            Integer level = this.buildLevel(organizationVo);
            entity.setLevel(level);
            this.organizationRepository.save(entity);
            this.buildChildrenDimensionalityCode(entity);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            this.redisMutexService.unlock("create");
        }
    }

    /**
     * Merges organization id into currentOrgId. Children, positions and users of the merged
     * organization are moved to the target. The merged organization is then stored with status 0
     * and as a leaf, and it keeps its own parent and row.
     */
    @Transactional
    public void mergeOrgById(String id, String currentOrgId) {
        Validate.notBlank(currentOrgId, "传入替换组织机构为空，请检查！");
        Validate.notBlank(id, "传入被替换组织机构为空，请检查！");
        Validate.isTrue(!StringUtils.equals(currentOrgId, id), "不能合并自己，请检查!");

        OrganizationEntity currentEntity = this.organizationRepository.findDetailsById(currentOrgId);
        OrganizationEntity entity = this.organizationRepository.findDetailsById(id);

        Validate.notNull(currentEntity, "合并的组织不存在,请检查!");
        Validate.notNull(entity, "被合并的组织不存在,请检查!");

        Set<OrganizationEntity> organizationChild = entity.getChild();

        // 校验循环依赖
        this.handleCircular(organizationChild, currentOrgId);

        if (!CollectionUtils.isEmpty(organizationChild)) {
            for (OrganizationEntity organizationEntity : organizationChild) {
                // Each child is moved through public rebindParent, so it is unbound, bound under
                // the target, and gets its level and subtree codes recomputed.
                this.rebindParent(organizationEntity.getId(), currentOrgId);
            }
        }
        Set<PositionEntity> positionEntities = entity.getPositions();
        if (!CollectionUtils.isEmpty(positionEntities)) {
            for (PositionEntity positionEntity : positionEntities) {
                // Positions are moved one by one through PositionService, which owns that
                // relation.
                this.positionService.reBindOrg(currentOrgId, positionEntity.getId());
            }
        }

        // Users are moved with rebindUsers, which replaces the target's whole user set with this
        // list. The target's own users are included in the list, so they stay bound.
        Set<UserEntity> users = entity.getUsers();
        List<String> list = new ArrayList<>();
        // When the merged organization has no users, rebindUsers is never called and the target's
        // users stay as they are. A user found in both organizations appears twice in the list;
        // rebindUsers reduces the ids to a set.
        if (!CollectionUtils.isEmpty(users)) {
            for (UserEntity userEntity : users) {
                list.add(userEntity.getId());
            }
            if (!CollectionUtils.isEmpty(currentEntity.getUsers())) {
                for (UserEntity userEntity : currentEntity.getUsers()) {
                    list.add(userEntity.getId());
                }
            }
            String[] userIds = list.toArray(new String[0]);
            this.rebindUsers(currentOrgId, userIds);
        }
        // Status 0 is written as a literal here rather than through NormalStatusEnum.
        entity.setTstatus(0);
        entity.setLeaf(true);
        this.organizationRepository.save(entity);
    }

    /**
     * Always unbinds first, because bindParent refuses an organization that already has a parent.
     * A blank parentOrgId leaves the organization as a root.
     */
    @Transactional
    public void rebindParent(String currentOrgId, String parentOrgId) {
        this.unbindParent(currentOrgId);
        if (StringUtils.isNotBlank(parentOrgId)) {
            this.bindParent(currentOrgId, parentOrgId);
        }
    }

    /**
     * Does nothing when the parent is unchanged, meaning both are null or both have the same id.
     * Otherwise the move goes through the public rebindParent by id. A given new parent must carry
     * a non-blank id.
     */
    private void rebindParent(OrganizationEntity currentOrg, OrganizationVo newParent) {
        OrganizationEntity oldParent = currentOrg.getParent();
        if (newParent != null) {
            Validate.notBlank(newParent.getId(), "组织机构的父级ID不能为空");
        }
        if ((oldParent == null && newParent == null) ||
                (oldParent != null && newParent != null && newParent.getId().equals(oldParent.getId()))) {
            return;
        }
        final String newParentId = newParent == null ? null : newParent.getId();
        this.rebindParent(currentOrg.getId(), newParentId);
    }

    /**
     * 校验用户是否存在，并按用户-组织的映射关系校验是否允许绑定
     */
    private void validateBindUser(UserMappingVo mappingVo, String currentOrgId, String userId) {

        // Every bind path first requires the user to exist; then the configured user-organization
        // mapping decides which existing links block the bind.
        Optional<UserEntity> optional = this.userRepository.findById(userId);
        Validate.isTrue(optional.isPresent(), "没有该用户[%s],请检查!!", userId);

        // Without a mapping record, only a link between this same organization and user is
        // refused.
        if (mappingVo == null) {
            long count = this.organizationRepository.countByOrgIdAndUserId(currentOrgId, userId);
            Validate.isTrue(count == 0, "在批量绑定时,指定用户[%s]已经绑定了，不能重复绑定，请检查!!", userId);
        } else {
            //用户-组织绑定时，需要考滤到用户组织关系的映射问题
            int bindRelation = mappingVo.getUserOrgRelation();
            //用户和组织多对多
            if (bindRelation == RbacRelationEnum.MANY_TO_MANY.getRelation()) {
                long count = this.organizationRepository.countByOrgIdAndUserId(currentOrgId, userId);
                Validate.isTrue(count == 0, "在批量绑定时,用户和组织多对多，指定用户[%s]已经绑定了，不能重复绑定，请检查!!",
                        userId);
            }
            //用户与组织多对一
            if (bindRelation == RbacRelationEnum.MANY_TO_ONE.getRelation()) {
                // Many users to one organization: a user already linked to any organization cannot
                // be bound again.
                long count = this.organizationRepository.countOrganizationByUserId(userId);
                Validate.isTrue(count == 0, "在批量绑定时,用户和组织多对一，指定用户[%s]已经绑定了组织，不能继续绑定，请检查!!",
                        userId);
            }
            //一对多
            if (bindRelation == RbacRelationEnum.ONE_TO_MANY.getRelation()) {
                // One-to-many: an organization that already has any user refuses another.
                long count = this.organizationRepository.countUserByOrgId(currentOrgId);
                Validate.isTrue(count == 0, "在批量绑定时,用户和组织一对多，指定组织[%s]已经绑定了用户，不能继续绑定，请检查!!",
                        currentOrgId);
            }
            //一对一
            if (bindRelation == RbacRelationEnum.ONE_TO_ONE.getRelation()) {
                // One-to-one: both sides must be free, meaning the user has no organization and
                // the organization has no user.
                long countOrganization = this.organizationRepository.countOrganizationByUserId(userId);
                Validate.isTrue(countOrganization == 0, "在批量绑定时,用户和组织一对一，指定用户[%s]已经绑定了组织，不能继续绑定，请检查!!",
                        userId);
                long countUser = this.organizationRepository.countUserByOrgId(currentOrgId);
                Validate.isTrue(countUser == 0, "在批量绑定时,用户和组织一对一，指定组织[%s]已经绑定了用户，不能继续绑定，请检查!!",
                        currentOrgId);
            }
        }
    }

    /**
     * <b>方法描述</b>
     * <p/>
     * <pre>
     * 绑定指定的用户数据到组织机构上
     * </pre>
     *
     * @param currentOrgId 组织机构编号
     * @param userIds      绑定的人员编号
     */
    @Transactional
    public void bindUsers(String currentOrgId, String[] userIds) {
        Validate.notBlank(currentOrgId, "进行组织机构-人员绑定时，必须指定当前的组织机构信息!!");

        Optional<OrganizationEntity> op = this.organizationRepository.findById(currentOrgId);
        Validate.isTrue(op.isPresent(), "没有找到指定的组织机构");
        // The organization is looked up before the array is checked, so an unknown organization is
        // reported first even when no user ids are given.
        Validate.isTrue(userIds != null && userIds.length > 0, "进行组织机构-人员绑定时,至少传入一个人员编号信息!!");
        
        // The mapping is read once per call and used for every user in the array.
        UserMappingVo mapping = this.userMappingService.findOne();
        // Validation and binding alternate per user, so each later id is checked after the earlier
        // ids in the same call have been bound. A failure part way through stops the loop at that
        // user.
        for (String userId : userIds) {
            this.validateBindUser(mapping, currentOrgId, userId);
            this.organizationRepository.bindUsers(currentOrgId, userId);
        }
    }

    /**
     * Removes the listed users from one organization. Each user must exist, but the link itself is
     * not checked before unbindUser runs. An empty array passes the not-null check and does
     * nothing.
     */
    @Transactional
    public void unbindUsers(String currentOrgId, String[] userIds) {
        Validate.notBlank(currentOrgId, "进行组织机构-人员解绑时，必须指定当前的组织机构信息!!");

        Optional<OrganizationEntity> op = this.organizationRepository.findById(currentOrgId);

        Validate.isTrue(op.isPresent(), "没有找到指定的组织机构");
        Validate.notNull(userIds, "进行组织机构-人员解绑时，必须指定当前的人员信息!!");

        for (String userId : userIds) {
            Optional<UserEntity> optional = this.userRepository.findById(userId);
            Validate.isTrue(optional.isPresent(), "进行组织机构-人员解绑绑定时，未找到指定的人员信息【id=%s】", userId);
            this.organizationRepository.unbindUser(currentOrgId, userId);
        }
    }

    /**
     * Makes the organization's user set equal to the given ids; a null array unbinds every user.
     * For example, with old {u1,u2} and new {u2,u3}, u1 is unbound, u3 is validated and bound, and
     * u2 is not touched.
     */
    @Transactional
    public void rebindUsers(String currentOrgId, String[] userIds) {
        Validate.notBlank(currentOrgId, "进行组织机构-人员绑定时，必须指定当前的组织机构信息!!");
        if (userIds == null) {
            userIds = new String[0];
        }
        OrganizationEntity currentOrg = this.organizationRepository.findById(currentOrgId).orElse(null);
        Validate.notNull(currentOrg, "没有找到指定的组织机构");
        Set<String> newUserIds = Arrays.stream(userIds).collect(Collectors.toSet());
        // 找到原有的人员信息
        Set<UserEntity> users = currentOrg.getUsers();
        if (users == null) {
            users = Sets.newHashSet();
        }
        Set<String> oldUserIds = users.stream().map(UserEntity::getId).collect(Collectors.toSet());
        Sets.SetView<String> insertUsers = Sets.difference(newUserIds, oldUserIds);
        Sets.SetView<String> deleteUsers = Sets.difference(oldUserIds, newUserIds);
        UserMappingVo mapping = this.userMappingService.findOne();
        // Removals run before additions, so the one-to-many and one-to-one counts in
        // validateBindUser are taken after the departing users are gone.
        for (String userId : deleteUsers) {
            this.organizationRepository.unbindUser(currentOrgId, userId);
        }
        for (String userId : insertUsers) {
            this.validateBindUser(mapping, currentOrgId, userId);
            this.organizationRepository.bindUsers(currentOrgId, userId);
        }
    }

    /**
     * Returns root organizations, meaning those without a parent, as a new list; when there are
     * none, an empty mutable list is returned.
     */
    public List<OrganizationVo> findByNullParent() {
        Set<OrganizationEntity> organizationEntitys = organizationRepository.findByNullParent();
        if (organizationEntitys != null && !organizationEntitys.isEmpty()) {
            Collection<OrganizationVo> orgVos =
                    this.nebulaToolkitService.copyCollectionByWhiteList(organizationEntitys,
                            OrganizationEntity.class, OrganizationVo.class, HashSet.class, ArrayList.class);
            return Lists.newArrayList(orgVos);
        }
        return Lists.newArrayList();
    }

    /**
     * Only direct children are returned; a blank parentId gives an empty list without a query.
     */
    public List<OrganizationVo> findByParent(String parentId) {
        if (StringUtils.isBlank(parentId)) {
            return Lists.newArrayList();
        }
        Set<OrganizationEntity> organizationEntitys = organizationRepository.findByParent(parentId);
        if (organizationEntitys != null && !organizationEntitys.isEmpty()) {
            Collection<OrganizationVo> orgVos =
                    this.nebulaToolkitService.copyCollectionByWhiteList(organizationEntitys,
                            OrganizationEntity.class, OrganizationVo.class, HashSet.class, ArrayList.class);
            return Lists.newArrayList(orgVos);
        }
        return Lists.newArrayList();
    }

    /**
     * Returns a flat list: the organizations matching the conditions, followed by every ancestor
     * of each match, each organization once. The parent link is kept so a caller can rebuild the
     * tree.
     */
    @NebulaServiceMethod(
            name = "OrganizationService.findTreeByConditions",
            desc = "根据条件查询组织机构树",
            returnPropertiesFilter = "parent",
            scope = NebulaServiceMethod.ScopeType.READ
    )
    public List<OrganizationVo> findTreeByConditions(InvokeParams invokeParams) {
        // A null argument becomes an empty InvokeParams, so findAllByConditions is called with its
        // default parameters.
        invokeParams = ObjectUtils.defaultIfNull(invokeParams, new InvokeParams());
        Map<String, Object> parameters = invokeParams.getInvokeParams();
        List<OrganizationEntity> orgs = this.organizationRepository.findAllByConditions(parameters);
        if (CollectionUtils.isEmpty(orgs)) {
            return Lists.newArrayList();
        }

        Collection<OrganizationVo> collection = this.nebulaToolkitService.copyCollectionByWhiteList(orgs,
                OrganizationEntity.class, OrganizationVo.class, HashSet.class, ArrayList.class, "parent");
        // 向上递归
        List<OrganizationVo> orgVos = Lists.newArrayList();
        // Seeding the set with the matched ids keeps an ancestor that also matched from being
        // added a second time.
        Set<String> orgIds = new HashSet<String>();
        collection.forEach(o -> orgIds.add(o.getId()));

        orgVos.addAll(collection);
        for (OrganizationEntity org : orgs) {
            OrganizationEntity parent = org;
            // Climbs the entity parent chain of each match. For example, matches {C} with chain
            // A→B→C give [C, B, A]; a second match D under B then adds nothing, since B and A are
            // already in the set.
            while ((parent = parent.getParent()) != null) {
                if (orgIds.add(parent.getId())) {
                    OrganizationVo parentVo = this.nebulaToolkitService.copyObjectByWhiteList(parent,
                            OrganizationVo.class, HashSet.class, ArrayList.class, "parent");
                    orgVos.add(parentVo);
                }
            }
        }
        return orgVos;
    }

    /**
     * Returns top-level organizations with the given status; a null status, or no rows, gives an
     * immutable empty list.
     */
    @NebulaServiceMethod(
            name = "OrganizationService.findByNullParentAndStatus",
            desc = "根据状态查询组织机构的最顶级数据",
            returnPropertiesFilter = "",
            scope = NebulaServiceMethod.ScopeType.READ
    )
    public List<OrganizationVo> findByNullParentAndStatus(
            @ServiceMethodParam(name = "status")
                    Integer status) {
        if (status == null) {
            return Collections.emptyList();
        }

        List<OrganizationEntity> organizationEntitys = organizationRepository.findByNullParentAndStatus(status);
        if (CollectionUtils.isEmpty(organizationEntitys)) {
            return Collections.emptyList();
        }

        Collection<OrganizationVo> orgVos =
                this.nebulaToolkitService.copyCollectionByWhiteList(organizationEntitys,
                        OrganizationEntity.class, OrganizationVo.class, HashSet.class, ArrayList.class);
        return Lists.newArrayList(orgVos);
    }

    /**
     * Returns direct children of parentId that have the given status; a blank id or null status
     * gives an empty list.
     */
    @NebulaServiceMethod(
            name = "OrganizationService.findByParentAndStatus",
            desc = "根据父级ID和状态查询组织机构的最顶级数据",
            returnPropertiesFilter = "",
            scope = NebulaServiceMethod.ScopeType.READ
    )
    public List<OrganizationVo> findByParentAndStatus(
            @ServiceMethodParam(name = "parentId")
                    String parentId,
            @ServiceMethodParam(name = "status")
                    Integer status) {
        if (StringUtils.isBlank(parentId) || status == null) {
            return Lists.newArrayList();
        }
        Set<OrganizationEntity> organizationEntitys = organizationRepository.findByParentAndStatus(parentId, status);
        if (organizationEntitys != null && !organizationEntitys.isEmpty()) {
            Collection<OrganizationVo> orgVos =
                    this.nebulaToolkitService.copyCollectionByWhiteList(organizationEntitys,
                            OrganizationEntity.class, OrganizationVo.class, HashSet.class, ArrayList.class);
            return Lists.newArrayList(orgVos);
        }
        return Lists.newArrayList();
    }

    /**
     * Returns one nested JSON object per enabled organization with this exact name, each object
     * carrying its ancestors under "parent". A blank name or no match gives null rather than an
     * empty array.
     */
    public JSONArray findByOrgName(String orgName) {
        if (StringUtils.isBlank(orgName)) {
            return null;
        }
        Set<OrganizationEntity> currentOrgs = this.organizationRepository.findByOrgName(orgName);
        if (currentOrgs == null || currentOrgs.isEmpty()) {
            return null;
        }

        JSONArray jsonObjects = new JSONArray();
        for (OrganizationEntity orgItem : currentOrgs) {
            JSONObject jsonObject = this.recursiveFindParent(orgItem);
            if (jsonObject != null) {
                jsonObjects.add(jsonObject);
            }
        }

        return jsonObjects;
    }

    /**
     * The name is passed to the repository unchanged, so any wildcard handling is the
     * repository's.
     */
    public Set<OrganizationVo> findByOrgNameLike(String orgName) {
        Set<OrganizationEntity> entitySet = this.organizationRepository.findByOrgNameLike(orgName);
        if (CollectionUtils.isEmpty(entitySet)) {
            return Sets.newHashSet();
        }

        Collection<OrganizationVo> organizationVos = this.nebulaToolkitService.copyCollectionByWhiteList(entitySet,
                OrganizationEntity.class, OrganizationVo.class, LinkedHashSet.class, ArrayList.class);

        return Sets.newHashSet(organizationVos);
    }

    /**
     * Builds a JSON object for the organization and nests its parent the same way, up to the root.
     * An organization whose status is not 1 yields null. As a parent, that leaves a null "parent"
     * value and ends the chain there; at the top level, the caller skips it.
     */
    private JSONObject recursiveFindParent(OrganizationEntity currentOrg) {
        if (currentOrg == null ||
                currentOrg.getTstatus().intValue() != 1) {
            return null;
        }

        JSONObject orgObject = new JSONObject();
        orgObject.put("id", currentOrg.getId());
        orgObject.put(MESS_ORG_NAME, currentOrg.getOrgName());
        orgObject.put("code", currentOrg.getCode());
        orgObject.put("createTime", currentOrg.getCreateTime());
        orgObject.put("sortIndex", currentOrg.getSortIndex());
        orgObject.put("status", currentOrg.getTstatus());
        orgObject.put("type", currentOrg.getType());


        OrganizationEntity parent = currentOrg.getParent();
        if (parent != null) {
            orgObject.put("parent", this.recursiveFindParent(parent));
        }
        return orgObject;
    }

    /**
     * Returns the organization with this code without any relations; a blank or unknown code gives
     * null.
     */
    @Override
    public OrganizationVo findByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        OrganizationEntity org = this.organizationRepository.findByCode(code);
        if (org == null) {
            return null;
        }
        return this.nebulaToolkitService.copyObjectByWhiteList(org, OrganizationVo.class, HashSet.class,
                ArrayList.class);
    }

    /**
     * Unlike findById, a blank id throws here. The copy includes parent, child, roles, users and
     * positions, in LinkedHashSet collections.
     */
    @NebulaServiceMethod(
            name = "OrganizationService.findDetailsById",
            desc = "根据组织机构ID查询明细服务源",
            returnPropertiesFilter = "parent,child,roles,users,positions",
            scope = NebulaServiceMethod.ScopeType.READ
    )
    public OrganizationVo findDetailsById(
            @ServiceMethodParam(name = "id")
                    String id) {
        Validate.notBlank(id, "组织机构id不能为空,请检查!!");
        OrganizationEntity currentOrg = this.organizationRepository.findDetailsById(id);
        if (currentOrg == null) {
            return null;
        }
        return this.nebulaToolkitService.copyObjectByWhiteList(currentOrg, OrganizationVo.class,
                        LinkedHashSet.class, ArrayList.class, "parent", "child", "roles", "users", "positions");
    }

    /**
     * Returns the organizations for the given ids as a set; empty input or no matches gives an
     * empty set.
     */
    public Set<OrganizationVo> findByIds(List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Sets.newHashSet();
        }
        Set<OrganizationEntity> orgs = this.organizationRepository.findByIds(ids);
        if (CollectionUtils.isEmpty(orgs)) {
            return Sets.newHashSet();
        }

        Collection<OrganizationVo> ovos = this.nebulaToolkitService.copyCollectionByWhiteList(orgs,
                OrganizationEntity.class, OrganizationVo.class, HashSet.class, ArrayList.class);
        return Sets.newHashSet(ovos);
    }

    /**
     * Returns the organization with its whole subtree filled in through findOrgTree, which runs
     * one findByParent query per node. A blank or unknown id gives null.
     */
    @Override
    public OrganizationVo findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        OrganizationEntity organizationEntity = this.organizationRepository.findById(id).orElse(null);
        if (organizationEntity == null) {
            return null;
        }
        return this.findOrgTree(organizationEntity);
    }

    /**
     * Same JSON shape as findByOrgName, built from every organization the user belongs to; a blank
     * id or no organizations gives null.
     */
    public JSONArray findByUserId(String userId) {
        if (StringUtils.isBlank(userId)) {
            return null;
        }
        Set<OrganizationEntity> currentOrgs = this.organizationRepository.findByUserId(userId);
        if (currentOrgs == null || currentOrgs.isEmpty()) {
            return null;
        }
        JSONArray jsonObjects = new JSONArray();
        for (OrganizationEntity orgItem : currentOrgs) {
            JSONObject jsonObject = this.recursiveFindParent(orgItem);
            if (jsonObject != null) {
                jsonObjects.add(jsonObject);
            }
        }
        return jsonObjects;
    }

    /**
     * Lists {id, orgName} pairs of organizations that currentOrgId could be bound under. It starts
     * from findAllByStatus and removes the organization itself, all of its descendants and its
     * current direct parent. For example, in A→B→C, asking for B leaves neither A, B nor C.
     */
    public Object[] findUnbindOrgById(String currentOrgId) {
        if (StringUtils.isBlank(currentOrgId)) {
            return new Object[0];
        }
        List<OrganizationEntity> allOrganizations = this.organizationRepository.findAllByStatus();
        JSONArray jsonArray = new JSONArray();
        if (null != allOrganizations && !allOrganizations.isEmpty()) {
            for (OrganizationEntity org : allOrganizations) {
                JSONObject orgAllObject = new JSONObject();
                orgAllObject.put("id", org.getId());
                orgAllObject.put(MESS_ORG_NAME, org.getOrgName());

                jsonArray.add(orgAllObject);
            }
        }
        LOGGER.debug("所有组织机构节点: {}", JSON.toJSONString(jsonArray));
        Optional<OrganizationEntity> op = this.organizationRepository.findById(currentOrgId);
        OrganizationEntity childOrg = op.orElse(null);
        if (childOrg == null) {
            throw new IllegalArgumentException("未找到任何组织机构信息，请检查!!");
        }
        // The current organization and all of its descendants are collected, because binding to
        // any of them would form a cycle.
        JSONArray array = this.findChildOrgs(childOrg, new JSONArray());
        if (null != childOrg.getParent() && StringUtils.isNotBlank(childOrg.getParent().getId())) {
            String parentOrgId = childOrg.getParent().getId();
            Optional<OrganizationEntity> optional = this.organizationRepository.findById(parentOrgId);
            if (optional.isPresent()) {
                JSONObject jsonObject = new JSONObject();
                OrganizationEntity parentOrg = optional.get();
                jsonObject.put("id", parentOrg.getId());
                jsonObject.put(MESS_ORG_NAME, parentOrg.getOrgName());
                array.add(jsonObject);
            }
        }
        LOGGER.debug("不允许绑定的组织机构节点(当前组织机构以及所有子级组织机构): {}", JSON.toJSONString(array));

        if (!array.isEmpty()) {
            // removeAll matches entries by equal JSON objects, and each entry holds only id and
            // orgName, so an entry is removed only when both values agree.
            jsonArray.removeAll(array);
        }
        LOGGER.debug("允许绑定的组织机构节点: {}", JSON.toJSONString(jsonArray));

        return jsonArray.toArray();
    }

    /**
     * Pre-order walk that appends each organization's {id, orgName} to the shared array. Each node
     * is reloaded by id, so a child that cannot be found throws.
     */
    private JSONArray findChildOrgs(OrganizationEntity currentOrg, JSONArray jsonArray) {

        if (currentOrg != null) {
            Optional<OrganizationEntity> op = this.organizationRepository.findById(currentOrg.getId());
            OrganizationEntity organization = op.orElse(null);
            Validate.notNull(organization, "没有可用的组织机构,请检查!!");

            JSONObject orgObject = new JSONObject();
            orgObject.put("id", organization.getId());
            orgObject.put(MESS_ORG_NAME, organization.getOrgName());
            jsonArray.add(orgObject);

            Set<OrganizationEntity> childs = this.organizationRepository.findByParent(organization.getId());

            if (childs != null && !childs.isEmpty()) {
                for (OrganizationEntity child : childs) {
                    this.findChildOrgs(child, jsonArray);
                }
            }

        }
        return jsonArray;
    }

    /**
     * Reads the organizations from the user's own relation; a missing user or a user without
     * organizations gives an empty set, while a blank id throws.
     */
    public Set<OrganizationVo> findOrgByUserId(String userId) {
        Validate.notBlank(userId, "传入的用户ID不能为空！");
        UserEntity user = this.userRepository.findDetailsById(userId);
        if (user == null) {
            return Sets.newHashSet();
        }
        Set<OrganizationEntity> orgs = user.getOrgs();
        if (CollectionUtils.isEmpty(orgs)) {
            return Sets.newHashSet();
        }
        Collection<OrganizationVo> vos = this.nebulaToolkitService.copyCollectionByWhiteList(orgs,
                OrganizationEntity.class, OrganizationVo.class, HashSet.class, ArrayList.class);
        return Sets.newHashSet(vos);
    }

    /**
     * Copies the organization without relations, then attaches its descendants built by
     * findChildren.
     */
    private OrganizationVo findOrgTree(OrganizationEntity currentOrg) {
        OrganizationVo organizationVo = this.nebulaToolkitService.copyObjectByWhiteList(
                currentOrg, OrganizationVo.class, HashSet.class, ArrayList.class);
        organizationVo.setChild(this.findChildren(organizationVo));

        return organizationVo;
    }

    /**
     * Recursively builds child VOs from findByParent queries, one query per node; a leaf gets an
     * empty set.
     */
    private Set<OrganizationVo> findChildren(OrganizationVo currentOrg) {
        if (Objects.isNull(currentOrg)) {
            return Sets.newHashSet();
        }
        Set<OrganizationVo> organizationVoSet = new HashSet<>();
        Set<OrganizationEntity> childs = this.organizationRepository.findByParent(currentOrg.getId());
        if (CollectionUtils.isEmpty(childs)) {
            return Sets.newHashSet();
        }
        for (OrganizationEntity child : childs) {
            OrganizationVo organizationVo = this.nebulaToolkitService.copyObjectByWhiteList(
                    child, OrganizationVo.class, HashSet.class, ArrayList.class);
            organizationVoSet.add(organizationVo);
            organizationVo.setChild(this.findChildren(organizationVo));
        }
        return organizationVoSet;
    }

    /**
     * Returns the parent of the given child id; null when the child has no parent.
     */
    public OrganizationVo findByChild(String childId) {
        Validate.notBlank(childId, "子级组织ID不能为空");
        OrganizationEntity org = this.organizationRepository.findByChildId(childId);
        if (org == null) {
            return null;
        }
        return this.nebulaToolkitService.copyObjectByWhiteList(org, OrganizationVo.class, HashSet.class,
                        ArrayList.class);
    }

    /**
     * Orders all organizations by createTime, newest first. The LinkedHashSet collection keeps
     * that order through the copy and into the list.
     */
    public List<OrganizationVo> findAll() {
        List<OrganizationEntity> orgs =
                this.organizationRepository.findAll(Sort.by(Sort.Order.desc("createTime")));
        if (orgs == null) {
            return Collections.emptyList();
        }

        Collection<OrganizationVo> result =
                this.nebulaToolkitService.copyCollectionByWhiteList(orgs, OrganizationEntity.class,
                        OrganizationVo.class, LinkedHashSet.class, ArrayList.class, "parent");
        return new ArrayList<>(result);
    }

    @Override
    public OrganizationVo findMainOrgByUserId(String userId) {
        Validate.notBlank(userId, "用户ID不能为空");
        // The main organization's id is cached in the Redis map "rbac:user:<userId>" under the
        // field "mainOrg" (user2 keeps it there the same way).
        RMap<Object, Object> userMap = this.redissonClient.getMap("rbac:user:" + userId);
        Object obj = userMap.get("mainOrg");
        OrganizationVo mainOrg = null;
        if (obj != null) {
            // A cached id is used only if the user still belongs to that organization; otherwise
            // the fallback below runs.
            OrganizationEntity organization = this.organizationRepository.findByIdAndUserId((String) obj, userId);
            if (organization != null) {
                mainOrg = this.nebulaToolkitService.copyObjectByWhiteList(organization, OrganizationVo.class, HashSet.class, ArrayList.class);
            }
        }
        if (mainOrg == null) {
            Set<OrganizationVo> orgs = this.findOrgByUserId(userId);
            if (!CollectionUtils.isEmpty(orgs)) {
                // The first element of a HashSet has no defined order, so with several
                // organizations the chosen main one is whichever comes first. It is then written
                // to the cache so later calls return the same one.
                mainOrg = orgs.iterator().next();
                userMap.put("mainOrg", mainOrg.getId());
            }
        }
        return mainOrg;
    }

    /**
     * Stores orgId as the user's main organization in the same Redis map that findMainOrgByUserId
     * reads. The user must exist and belong to that organization.
     */
    @Transactional
    public void updateUserMainOrg(String userId, String orgId) {
        Validate.notBlank(userId, "用户ID不能为空");
        Validate.notBlank(orgId, "组织机构ID不能为空");
        UserEntity user = this.userRepository.findById(userId).orElse(null);
        Validate.notNull(user, "用户不存在");
        OrganizationEntity org = this.organizationRepository.findByIdAndUserId(orgId, userId);
        Validate.notNull(org, "未找到用户关联的组织机构");
        RMap<Object, Object> userMap = this.redissonClient.getMap("rbac:user:" + userId);
        userMap.put("mainOrg", org.getId());
    }

    /**
     * Picks organizations relative to the signed-in user's account: 1 for ancestors, 2 for
     * descendants, 3 for both, and 4 for the user's own organizations. Any other type gives an
     * empty set.
     */
    public Set<OrganizationVo> findByPrincipal(Integer type, Principal principal) {

        Validate.notNull(type, "传入类型不能为空，请检查");

        String account = principal.getName();

        UserEntity user = this.userRepository.findByAccount(account);

        Validate.notNull(user, "未获取登陆人信息，请检查");

        Set<OrganizationVo> orgs = null;
        switch (type) {
            case 1:
                orgs = this.findParent(user);
                break;
            case 2:
                orgs = this.findChildren(user);
                break;
            case 3:
                orgs = this.findParentAndChildren(user);
                break;
            case 4:
                orgs = this.findOrg(user);
                break;
            default:
                break;
        }
        if (CollectionUtils.isEmpty(orgs)) {
            return Sets.newHashSet();
        }
        return orgs;
    }

    /**
     * Returns the user's direct organizations as fresh VOs. The callers below attach parent or
     * child trees to these copies.
     */
    private Set<OrganizationVo> findOrg(UserEntity user) {
        Set<OrganizationEntity> orgs = this.organizationRepository.findByUserId(user.getId());
        Collection<OrganizationVo> result =
                this.nebulaToolkitService.copyCollectionByWhiteList(orgs, OrganizationEntity.class,
                        OrganizationVo.class, LinkedHashSet.class, ArrayList.class);
        return Sets.newHashSet(result);
    }

    /**
     * 根据人员所在组织机构向上与向下递归
     */
    private Set<OrganizationVo> findParentAndChildren(UserEntity user) {
        // Each of the user's organizations gets its full subtree and ancestor chain. Only childMap
        // drives the removal below; parentMap is filled but not used for it.
        Set<OrganizationVo> result = new HashSet<>();
        // 最下级
        Set<OrganizationVo> removes = new HashSet<>();
        // 全部下级
        Map<String, OrganizationVo> childMap = new HashMap<>();
        // 全部上级
        Map<String, OrganizationVo> parentMap = new HashMap<>();
        // 登陆人当前归属组织机构
        Set<OrganizationVo> rootOrgs = this.findOrg(user);
        for (OrganizationVo rootOrg : rootOrgs) {
            rootOrg.setChild(this.findAllChildren(rootOrg, childMap));
            rootOrg.setParent(this.findAllParent(rootOrg, parentMap));
            result.add(rootOrg);
        }

        // An organization of the user that is also a descendant of another of the user's
        // organizations is dropped. For example, for a user in A and in A's child B, B is found in
        // childMap and only A remains, with B inside A's tree.
        for (OrganizationVo item : result) {
            if (childMap.containsKey(item.getId())) {
                removes.add(item);
            }
        }

        for (OrganizationVo remove : removes) {
            result.remove(remove);
        }

        return result;
    }

    /**
     * Like findParentAndChildren without the ancestors. For a user in A and B where B is under A,
     * the result is {A}, whose child tree already contains B.
     */
    private Set<OrganizationVo> findChildren(UserEntity user) {
        Set<OrganizationVo> result = new HashSet<>();
        // 最下级
        Set<OrganizationVo> removes = new HashSet<>();
        // 全部下级
        Map<String, OrganizationVo> childMap = new HashMap<>();

        // 登陆人当前归属组织机构
        Set<OrganizationVo> rootOrgs = this.findOrg(user);
        for (OrganizationVo rootOrg : rootOrgs) {
            rootOrg.setChild(this.findAllChildren(rootOrg, childMap));
            result.add(rootOrg);
        }

        for (OrganizationVo item : result) {
            if (childMap.containsKey(item.getId())) {
                removes.add(item);
            }
        }

        for (OrganizationVo remove : removes) {
            result.remove(remove);
        }

        return result;
    }

    /**
     * Reloads the organization and walks its entity children. Every descendant is recorded in the
     * shared childMap, which callers use to spot organizations nested under one another.
     */
    private Set<OrganizationVo> findAllChildren(OrganizationVo org, Map<String, OrganizationVo> childMap) {
        Set<OrganizationVo> result = new HashSet<>();

        OrganizationEntity currentOrg =
                this.organizationRepository.findById(org.getId()).orElse(null);

        Set<OrganizationEntity> children = currentOrg.getChild();
        if (CollectionUtils.isEmpty(children)) {
            return Sets.newHashSet();
        }
        for (OrganizationEntity child : children) {
            OrganizationVo organizationVo = this.nebulaToolkitService.copyObjectByWhiteList(
                    child, OrganizationVo.class, HashSet.class, ArrayList.class);
            childMap.put(organizationVo.getId(), organizationVo);
            organizationVo.setChild(this.findAllChildren(organizationVo, childMap));
            result.add(organizationVo);
        }
        return result;
    }

    /**
     * Keeps the deepest of the user's organizations, each with its ancestor chain. For a user in A
     * and in A's child B, A is found in parentMap and removed, leaving B with parent A.
     */
    private Set<OrganizationVo> findParent(UserEntity user) {
        Set<OrganizationVo> result = new HashSet<>();
        // 最上级
        Set<OrganizationVo> removes = new HashSet<>();
        // 全部上级
        Map<String, OrganizationVo> parentMap = new HashMap<>();

        // 登陆人当前归属组织机构
        Set<OrganizationVo> rootOrgs = this.findOrg(user);
        for (OrganizationVo rootOrg : rootOrgs) {
            rootOrg.setParent(this.findAllParent(rootOrg, parentMap));
            result.add(rootOrg);
        }

        for (OrganizationVo item : result) {
            if (parentMap.containsKey(item.getId())) {
                removes.add(item);
            }
        }

        for (OrganizationVo remove : removes) {
            result.remove(remove);
        }

        return result;
    }

    /**
     * Returns a VO chain of ancestors linked through parent, or null at a root. Every ancestor is
     * recorded in the shared parentMap.
     */
    private OrganizationVo findAllParent(OrganizationVo rootOrg, Map<String, OrganizationVo> parentMap) {

        OrganizationEntity currentOrg =
                this.organizationRepository.findById(rootOrg.getId()).orElse(null);

        OrganizationEntity parent = currentOrg.getParent();
        if (parent == null) {
            return null;
        }
        OrganizationVo organizationVo = this.nebulaToolkitService.copyObjectByWhiteList(
                parent, OrganizationVo.class, HashSet.class, ArrayList.class);
        parentMap.put(organizationVo.getId(), organizationVo);
        organizationVo.setParent(this.findAllParent(organizationVo, parentMap));
        return organizationVo;

    }

    /**
     * Same ancestor or descendant selection as findByPrincipal for types 1 and 2, re-copied so
     * that relations are kept only up to the given depth. Other types give an empty set.
     */
    public Set<OrganizationVo> findByTypeAndLevel(Integer type, String account, Integer level) {
        Validate.notNull(type, "传入类型不能为空，请检查");
        Validate.notNull(account, "传入账号名不能为空，请检查");
        Validate.notNull(level, "传入层级不能为空，请检查");

        UserEntity user = this.userRepository.findByAccount(account);

        Validate.notNull(user, "未获取登陆人信息，请检查");

        Set<OrganizationVo> orgs = null;

        // One filter path per depth step, so level sets the array size.
        String[] propertiesFilter = new String[level];
        Set<OrganizationVo> newOrgs = new HashSet<OrganizationVo>();
        switch (type) {
            case 1:
                orgs = this.findParent(user);
                this.bindPropertiesFilter(level, propertiesFilter, "parent");
                break;
            case 2:
                orgs = this.findChildren(user);
                this.bindPropertiesFilter(level, propertiesFilter, "child");
                break;
            default:
                break;
        }
        if (CollectionUtils.isEmpty(orgs)) {
            return Sets.newHashSet();
        }

        for (OrganizationVo org : orgs) {
            OrganizationVo organizationVo = this.nebulaToolkitService.copyObjectByWhiteList(org,
                    OrganizationVo.class, HashSet.class, ArrayList.class, propertiesFilter);
            newOrgs.add(organizationVo);
        }

        return newOrgs;
    }

    /**
     * Builds one path per depth step. For level 3 and "parent", the entries are "parent.",
     * "parent.parent." and "parent.parent.parent"; only the last entry has its trailing dot
     * removed.
     */
    private void bindPropertiesFilter(Integer level, String[] propertiesFilter, String type) {
        String temp = "";
        for (int i = 0; i < level; i++) {
            temp += type + ".";
            if (i + 1 == level) {
                temp = temp.substring(0, temp.length() - 1);
            }
            propertiesFilter[i] = temp;
        }
    }

    /**
     * Adds regions to an organization. Ids already bound are skipped. An unknown region throws. A
     * region whose level differs from the configured organization mapping level is skipped without
     * an error.
     */
    @Transactional
    @NebulaServiceMethod(
            name = "OrganizationService.bindRegions",
            desc = "绑定指定组织机构的行政区域",
            returnPropertiesFilter = "",
            scope = NebulaServiceMethod.ScopeType.WRITE
    )
    public void bindRegions(@ServiceMethodParam(name = "orgId") String orgId,
                            @ServiceMethodParam(name = "regionIds") String[] regionIds) {
        Validate.notBlank(orgId, "组织机构ID不能为空");
        Validate.notEmpty(regionIds, "行政区域ID集合不能为空");
        OrganizationEntity org = this.organizationRepository.findById(orgId).orElse(null);
        Validate.notNull(org, "组织机构不存在，请检查数据！");
        Set<AdministrativeRegionEntity> regions =
                ObjectUtils.defaultIfNull(org.getRegions(), Sets.newHashSet());
        Set<String> regionsSet =
                regions.stream().map(AdministrativeRegionEntity::getId).collect(Collectors.toSet());

        Integer orgMappingLevel = this.administrativeRegionEntityService.findOrgMappingLevel();
        Validate.notNull(orgMappingLevel, "组织机构关联区域层级为空，请检查配置!!");

        for (String regionId : regionIds) {
            if (regionsSet.contains(regionId)) {
                continue;
            }
            AdministrativeRegionVo region = this.administrativeRegionEntityService.findById(regionId);
            Validate.notNull(region, "区域不存在：%s", regionId);
            if (!orgMappingLevel.equals(region.getRegionLevel())) {
                continue;
            }
            this.organizationRepository.bindRegion(orgId, regionId);
            // The id is added to the set so that a duplicate in regionIds is bound only once.
            regionsSet.add(regionId);
        }
    }

    /**
     * Removes every region link of the organization, then binds the given ids through bindRegions.
     * A null or empty array leaves the organization with no regions.
     */
    @Transactional
    @NebulaServiceMethod(
            name = "OrganizationService.rebindRegions",
            desc = "重新绑定指定组织机构的行政区域",
            returnPropertiesFilter = "",
            scope = NebulaServiceMethod.ScopeType.WRITE
    )
    public void rebindRegions(@ServiceMethodParam(name = "orgId") String orgId,
                              @ServiceMethodParam(name = "regionIds") String[] regionIds) {
        Validate.notBlank(orgId, "组织机构ID不能为空");
        this.organizationRepository.unbindRegionsByOrgId(orgId);
        if (ArrayUtils.isEmpty(regionIds)) {
            return;
        }
        this.bindRegions(orgId, regionIds);
    }

    /**
     * Removes only ids that are currently bound; duplicates in the input are collapsed first, and
     * unknown ids are ignored.
     */
    @Transactional
    @NebulaServiceMethod(
            name = "OrganizationService.unbindRegions",
            desc = "解绑指定组织机构的行政区域",
            returnPropertiesFilter = "",
            scope = NebulaServiceMethod.ScopeType.WRITE
    )
    public void unbindRegions(@ServiceMethodParam(name = "orgId") String orgId,
                              @ServiceMethodParam(name = "regionIds") String[] regionIds) {
        Validate.notBlank(orgId, "组织机构ID不能为空");
        Validate.notEmpty(regionIds, "行政区域ID集合不能为空");
        OrganizationEntity org = this.organizationRepository.findById(orgId).orElse(null);
        Validate.notNull(org, "组织机构不存在，请检查数据！");
        Set<AdministrativeRegionEntity> regions =
                ObjectUtils.defaultIfNull(org.getRegions(), Sets.newHashSet());
        Set<String> regionsSet =
                regions.stream().map(AdministrativeRegionEntity::getId).collect(Collectors.toSet());
        Set<String> regionIdsSet = Sets.newHashSet(regionIds);
        for (String regionId : regionIdsSet) {
            if (!regionsSet.contains(regionId)) {
                continue;
            }
            this.organizationRepository.unbindRegion(orgId, regionId);
        }
    }

    /**
     * Returns full subtrees, those for ids first and then those for codes. Blank or unknown
     * entries are skipped, and an organization given both by id and by code appears twice.
     */
    public List<OrganizationVo> findChildrenByIdsOrCodes(String[] ids, String[] codes) {
        List<OrganizationVo> orgs = new ArrayList<>();
        if (ids != null && ids.length > 0) {
            for (String id : ids) {
                OrganizationVo org = this.findById(id);
                if (org != null) {
                    orgs.add(org);
                }
            }
        }
        if (codes != null && codes.length > 0) {
            for (String code : codes) {
                OrganizationVo org = this.findChildrenByCode(code);
                if (org != null) {
                    orgs.add(org);
                }
            }
        }
        if (CollectionUtils.isEmpty(orgs)) {
            return Lists.newArrayList();
        }
        return orgs;
    }

    /**
     * Returns the organization followed by all of its descendants in one flat list, keeping parent
     * links. A blank id returns all organizations, and an unknown id gives an empty list.
     */
    @NebulaServiceMethod(
            name = "OrganizationService.findByIdStruSelfAndDescendant",
            desc = "根据ID查询当前组织及当前组织的所有下级,以一维数组的格式返回数据",
            returnPropertiesFilter = "parent",
            scope = NebulaServiceMethod.ScopeType.READ
    )
    public List<OrganizationVo> findByIdStruSelfAndDescendant(
            @ServiceMethodParam(name = "id")
                    String id) {
        List<OrganizationEntity> orgs;

        if (StringUtils.isBlank(id)) {
            orgs = this.organizationRepository.findAll();
        } else {
            OrganizationEntity org = this.organizationRepository.findDetailsById(id);
            if (org == null) {
                return Lists.newArrayList();
            }

            orgs = Lists.newArrayList();
            orgs.add(org);

            // 查询当前组织的所有下级
            orgs.addAll(this.findDescendant(org));
        }

        if (CollectionUtils.isEmpty(orgs)) {
            return Lists.newArrayList();
        }
        Collection<OrganizationVo> collection =
                this.nebulaToolkitService.copyCollectionByWhiteList(orgs, OrganizationEntity.class,
                        OrganizationVo.class, LinkedHashSet.class, ArrayList.class, "parent");
        return Lists.newArrayList(collection);
    }

    /**
     * Returns every organization stored at this level; a null level gives an empty list.
     */
    @NebulaServiceMethod(
            name = "OrganizationService.findByLevel",
            desc = "根据组织层级查询组织机构",
            returnPropertiesFilter = "",
            scope = NebulaServiceMethod.ScopeType.READ
    )
    public List<OrganizationVo> findByLevel(
            @ServiceMethodParam(name = "level") Integer level) {
        if (level == null) {
            return Lists.newArrayList();
        }
        List<OrganizationEntity> orgs = this.organizationRepository.findByLevel(level);
        if (CollectionUtils.isEmpty(orgs)) {
            return Lists.newArrayList();
        }
        Collection<OrganizationVo> collection =
                this.nebulaToolkitService.copyCollectionByWhiteList(orgs, OrganizationEntity.class,
                        OrganizationVo.class, LinkedHashSet.class, ArrayList.class);
        return Lists.newArrayList(collection);
    }

    /**
     * Returns all organizations one level above the given one, not only those related to a
     * specific node. For example, level 3 returns every level-2 organization, and level 1 or lower
     * returns an empty list.
     */
    @NebulaServiceMethod(
            name = "OrganizationService.findParentsByLevel",
            desc = "根据层级查询上级组织机构",
            returnPropertiesFilter = "",
            scope = NebulaServiceMethod.ScopeType.READ
    )
    public List<OrganizationVo> findParentsByLevel(
            @ServiceMethodParam(name = "level")
                    Integer level) {
        if (level == null || level <= 1) {
            return Lists.newArrayList();
        }
        level--;
        return this.findByLevel(level);
    }

    /**
     * Collects all of an organization's children first, then appends each child's own descendants.
     * For A with children B and C and D under B, the result is [B, C, D], with the order among
     * siblings following the entity set.
     */
    private List<OrganizationEntity> findDescendant(OrganizationEntity org) {
        List<OrganizationEntity> orgs = new ArrayList<>();
        Set<OrganizationEntity> children = org.getChild();
        if (CollectionUtils.isEmpty(children)) {
            return Lists.newArrayList();
        }
        orgs.addAll(children);
        for (OrganizationEntity chid : children) {
            List<OrganizationEntity> descendant = this.findDescendant(chid);
            if (!CollectionUtils.isEmpty(descendant)) {
                orgs.addAll(descendant);
            }
        }
        return orgs;
    }

    /**
     * Returns the organization with this code and its full subtree; a blank or unknown code gives
     * null.
     */
    private OrganizationVo findChildrenByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        OrganizationEntity organizationEntity = this.organizationRepository.findByCode(code);

        if (organizationEntity == null) {
            return null;
        }
        return findOrgTree(organizationEntity);
    }

    /**
     * Throws if parentId is found anywhere in the given subtrees. For example, children {B} with
     * B→C and parentId C fails on reaching C.
     */
    private void handleCircular(Set<OrganizationEntity> children, String parentId) {
        if (CollectionUtils.isEmpty(children) || StringUtils.isBlank(parentId)) {
            return;
        }
        for (OrganizationEntity child : children) {
            Validate.isTrue(!StringUtils.equals(child.getId(), parentId), "形成循环依赖，更新失败");
            this.handleCircular(child.getChild(), parentId);
        }
    }
}
