/*
 * Manages position-level records: it creates, updates, enables, disables, deletes and queries them
 * through PositionLevelRepository, and converts between entity and PositionLevelVo with the
 * toolkit's whitelist copy. Each create or update runs its validation first, then builds or loads
 * the entity, stamps the time and user, saves it, and only after the save notifies every
 * registered PositionLevelEventListener. Deletion first detaches the positions that point at the
 * levels, through PositionService and PositionRepository, then removes each level and fires a
 * delete event. Read methods return null for a blank key, and an empty list or page when nothing
 * matches.
 */
package com.torvevio.platform.user.service.local.service.internal;

import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.user.common.service.UserModelCodeGenerateService;
import com.torvevio.platform.user.common.service.position.PositionLevelEventListener;
import com.torvevio.platform.user.common.service.position.PositionLevelService;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.vo.PositionLevelVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.user.service.local.entity.PositionLevelEntity;
import com.torvevio.platform.user.service.local.repository.PositionLevelRepository;
import com.torvevio.platform.user.service.local.repository.PositionRepository;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ObjectUtils;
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
 * 职位级别 Service 实现类
 *
 */
@Service
public class PositionLevelServiceImpl implements PositionLevelService {

    @Autowired
    private PositionLevelRepository positionLevelRepository;

    /**
     * The qualifier picks the bean named nebulaToolkitService; it does all entity/VO conversion in
     * this class.
     */
    @Autowired
    @Qualifier("nebulaToolkitService")
    private NebulaToolkitService nebulaToolkitService;

    /**
     * Used only by deleteByIds, to find positions linked to the levels being removed.
     */
    @Autowired
    private PositionService positionService;

    /**
     * Used by deleteByIds to clear and save each linked position's level reference.
     */
    @Autowired
    private PositionRepository positionRepository;

    /**
     * Supplies a code in createValidation when the caller leaves the code blank.
     */
    @Autowired
    private UserModelCodeGenerateService userModelCodeGenerateService;


    /**
     * With required=false this list stays null when no listener bean exists, so every notification
     * path checks for empty or null first.
     */
    @Autowired(required = false)
    private List<PositionLevelEventListener> positionLevelEventListeners;

    @Override
    @Transactional
    @NebulaServiceMethod(
        name = "PositionLevelService.create",
        desc = "创建模型对象PositionLevelVo的职级",
        scope = NebulaServiceMethod.ScopeType.WRITE,
        returnPropertiesFilter = ""
    )
    public PositionLevelVo create(PositionLevelVo positionLevelVo) {
        // Validation runs first and may fill in a generated code, so the code copied into the
        // entity below is the final one.
        this.createValidation(positionLevelVo);
        //1.未传入创建人或修改人时，使用当前登录用户
        if (StringUtils.isBlank(positionLevelVo.getCreateUser())
            || StringUtils.isBlank(positionLevelVo.getModifyUser())) {
            // If either user field is blank, both are overwritten with the current account; a
            // given creator with a blank modifier is therefore replaced too.
            UserVo user = SecurityUtils.getCurrentUser();
            positionLevelVo.setCreateUser(user.getAccount());
            positionLevelVo.setModifyUser(user.getAccount());
        }

        //2.设置默认值和创建时间
        Date date = new Date();
        //如果传入了角色code字符串，转换为角色code列表
        if (StringUtils.isNotBlank(positionLevelVo.getRoleCodeStr())) {
            // A plain comma split with no trimming: "r1,r2" becomes [r1, r2], but "r1, r2" yields
            // " r2" with a leading space.
            positionLevelVo.setRoleCodes(Arrays.asList(positionLevelVo.getRoleCodeStr().split(",")));
        }
        PositionLevelEntity positionLevel = nebulaToolkitService.copyObjectByWhiteList(
            positionLevelVo, PositionLevelEntity.class, HashSet.class, ArrayList.class, new String[]{"roles"});

        // Create and modify time come from one Date instance, so a new record's two timestamps are
        // equal.
        positionLevel.setCreateTime(date);
        positionLevel.setModifyDate(date);

        // A level created without a state starts as enabled.
        positionLevel.setState(
            ObjectUtils.defaultIfNull(positionLevel.getState(), NormalStatusEnum.ENABLE.getStatus()));

        //3.持久化对象
        positionLevelRepository.save(positionLevel);
        // The id exists only after save; copying it back lets both the caller and the listeners
        // see it.
        positionLevelVo.setId(positionLevel.getId());

        //触发事件
        if (!CollectionUtils.isEmpty(positionLevelEventListeners)) {
            // Listeners get the caller's own VO, now carrying the id and final code, not a copy
            // read back from the entity.
            for (PositionLevelEventListener eventListener : positionLevelEventListeners) {
                eventListener.onPositionLevelCreated(positionLevelVo);
            }
        }
        return positionLevelVo;
    }

    /**
     * Rejects a null VO, a preset id, a blank name, a name of 255 or more characters, and a code
     * or name already stored; it also writes a generated code into the input when none is given.
     */
    private void createValidation(PositionLevelVo positionLevelVo) {
        Validate.notNull(positionLevelVo, "职位级别信息不能为空，请检查");
        //新增时不能传入id
        Validate.isTrue(StringUtils.isBlank(positionLevelVo.getId()),
            "添加职位级别时，不能传入职位级别id,请重新添加!!");
        String name = positionLevelVo.getName();
        Validate.notBlank(name, "职位级别名称不能为空，请检查!!");
        if (StringUtils.isBlank(positionLevelVo.getCode())) {
            positionLevelVo.setCode(userModelCodeGenerateService.positionLevelCodeGenerate());
        }

        // The limit is strict, so at most 254 characters pass; name cannot be null here because
        // notBlank already ran.
        Validate.isTrue(name == null || name.length() < 255, "职级名称,在进行添加时填入值超过了限定长度(255)，请检查!");
        //数据库校验code
        PositionLevelEntity currentPositionLevel = positionLevelRepository.findByCode(positionLevelVo.getCode());
        // The code lookup runs after generation, so a generated code is checked for duplicates as
        // well.
        Validate.isTrue(currentPositionLevel == null, "存在重复的code,请重新输入职位级别编码!!");
        //数据库校验名称
        PositionLevelEntity byName = positionLevelRepository.findByName(name);
        Validate.isTrue(byName == null, "存在重复的名称,请重新输入职位级别名称!!");

    }


    @Override
    @Transactional
    @NebulaServiceMethod(
        name = "PositionLevelService.update",
        desc = "修改模型PositionLevelVo的职级",
        scope = NebulaServiceMethod.ScopeType.WRITE,
        returnPropertiesFilter = ""
    )
    public PositionLevelVo update(PositionLevelVo positionLevelVo) {
        // Validation needs the id and name, and it rejects a name held by another record.
        this.updateValidation(positionLevelVo);
        // Parsed role codes are not written to the entity; they only travel on the returned VO and
        // to the listeners.
        if (StringUtils.isNotBlank(positionLevelVo.getRoleCodeStr())) {
            positionLevelVo.setRoleCodes(Arrays.asList(positionLevelVo.getRoleCodeStr().split(",")));
        }
        String currentId = positionLevelVo.getId();
        //2.持久化前检测数据
        PositionLevelEntity positionLevel = positionLevelRepository.findById(currentId).orElse(null);
        // Validate.notNull throws NullPointerException when no row has this id, which aborts the
        // transaction.
        Validate.notNull(positionLevel, "未在数据层找到对应的职位级别信息");

        //3.更新字段
        positionLevel.setName(positionLevelVo.getName());
        // State is kept when the request omits it, while name and all extend fields are
        // overwritten even with null.
        if (positionLevelVo.getState() != null) {
            positionLevel.setState(positionLevelVo.getState());
        }

        // The extend fields are copied unconditionally, so a null in the request clears the stored
        // value.
        positionLevel.setExtend1(positionLevelVo.getExtend1());
        positionLevel.setExtend2(positionLevelVo.getExtend2());
        positionLevel.setExtend3(positionLevelVo.getExtend3());
        positionLevel.setExtend4(positionLevelVo.getExtend4());
        positionLevel.setExtend5(positionLevelVo.getExtend5());
        positionLevel.setExtend6(positionLevelVo.getExtend6());
        positionLevel.setExtend7(positionLevelVo.getExtend7());
        positionLevel.setExtend8(positionLevelVo.getExtend8());
        positionLevel.setExtend9(positionLevelVo.getExtend9());
        positionLevel.setExtend10(positionLevelVo.getExtend10());
        // The code and create fields are never touched, so an update cannot change a level's code.
        positionLevel.setModifyUser(SecurityUtils.getUserAccount());
        positionLevel.setModifyDate(new Date());
        positionLevelRepository.save(positionLevel);

        // The result is rebuilt from the saved entity, so it reflects stored values; role codes
        // are taken from the request.
        PositionLevelVo dbPositionLevel = nebulaToolkitService.copyObjectByWhiteList(positionLevel,
            PositionLevelVo.class, HashSet.class, ArrayList.class);
        dbPositionLevel.setRoleCodes(positionLevelVo.getRoleCodes());
        //触发事件
        if (!CollectionUtils.isEmpty(positionLevelEventListeners)) {
            for (PositionLevelEventListener eventListener : positionLevelEventListeners) {
                eventListener.onPositionLevelUpdated(dbPositionLevel);
            }
        }
        return dbPositionLevel;
    }


    /**
     * The check requires an id and a name, and the name must be unique except against the record's
     * own row.
     */
    private void updateValidation(PositionLevelVo positionLevelVo) {
        Validate.notNull(positionLevelVo, "职位级别信息不能为空，请检查");
        //通过id判断
        String id = positionLevelVo.getId();
        Validate.isTrue(!StringUtils.isBlank(id), "修改职位级别时，必须传入职位级别id,请重新修改!!");
        String name = positionLevelVo.getName();
        Validate.notBlank(name, "职位级别名称不能为空，请检查!!");
        //判断值是否重复
        PositionLevelEntity dbPositionLevel = positionLevelRepository.findByName(name);
        // Renaming record A to a name held by B fails; keeping A's current name passes because the
        // ids match.
        Validate.isTrue((dbPositionLevel == null) || StringUtils.equals(dbPositionLevel.getId(), id), "名称为[%s]的职级已存在,请检查", name);
    }


    @Override
    @Transactional
    public void disableByIds(String[] positionLevelIds) {
        // The current user is read once for the whole batch.
        UserVo user = SecurityUtils.getCurrentUser();
        for (String positionLevelId : positionLevelIds) {
            PositionLevelEntity positionLevel = positionLevelRepository.findById(positionLevelId).orElse(null);
            Validate.notNull(positionLevel, "职位级别不存在:%s", positionLevelId);
            // Levels already disabled are skipped, so they get no new modify user or date; no
            // listener event is sent here.
            if (!NormalStatusEnum.DISABLE.getStatus().equals(positionLevel.getState())) {
                positionLevel.setState(NormalStatusEnum.DISABLE.getStatus());
                positionLevel.setModifyUser(user.getAccount());
                positionLevel.setModifyDate(new Date());
                // An unknown id later in the array throws, and the runtime exception rolls back
                // saves already made in this transaction.
                positionLevelRepository.save(positionLevel);
            }
        }
    }

    @Override
    @Transactional
    public void enableByIds(String[] ids) {
        // Mirrors disableByIds: one user lookup, already-enabled rows skipped, no events sent.
        UserVo user = SecurityUtils.getCurrentUser();
        for (String id : ids) {
            PositionLevelEntity positionLevel = positionLevelRepository.findById(id).orElse(null);
            Validate.notNull(positionLevel, "职位级别不存在:%s", id);
            if (!NormalStatusEnum.ENABLE.getStatus().equals(positionLevel.getState())) {
                positionLevel.setState(NormalStatusEnum.ENABLE.getStatus());
                positionLevel.setModifyUser(user.getAccount());
                positionLevel.setModifyDate(new Date());
                positionLevelRepository.save(positionLevel);
            }
        }
    }

    @Override
    public PositionLevelVo findByCode(String code) {
        // A blank code returns null without touching the repository.
        if (StringUtils.isBlank(code)) {
            return null;
        }
        PositionLevelEntity positionLevel = positionLevelRepository.findByCode(code);
        if (positionLevel == null) {
            return null;
        }
        return nebulaToolkitService.copyObjectByWhiteList(positionLevel, PositionLevelVo.class, HashSet.class,
            ArrayList.class);
    }

    @Override
    @NebulaServiceMethod(
        name = "PositionLevelService.findById",
        desc = "根据id查询职级",
        scope = NebulaServiceMethod.ScopeType.READ,
        returnPropertiesFilter = ""
    )
    public PositionLevelVo findById(
        @ServiceMethodParam(name = "id")
            String id
    ) {
        // A blank id returns null without a query; otherwise the copier is handed the entity, or
        // null when no row matches.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        PositionLevelEntity positionLevel = positionLevelRepository.findById(id).orElse(null);
        return nebulaToolkitService.copyObjectByWhiteList(positionLevel,
                PositionLevelVo.class, HashSet.class, ArrayList.class);
    }

    @Transactional
    @Override
    public void deleteByIds(String[] ids) {
        // Rejects both a null and an empty array.
        Validate.notEmpty(ids, "需要删除的职级主键不能为空");
        //1.先解除职位级别与职位间的关联
        Set<PositionVo> positionVos = positionService.findByPositionLevelIds(ids);
        if (!CollectionUtils.isEmpty(positionVos)) {
            // Each position is reloaded as an entity by id; ids no longer found are skipped
            // silently.
            positionVos.forEach(p -> positionRepository.findById(p.getId()).ifPresent(position -> {
                position.setPositionLevel(null);
                positionRepository.save(position);
            }));
        }

        //2.删除当前职位级别
        for (String id : ids) {
            // A missing id throws partway through the loop, and the transaction rolls back the
            // earlier deletes and position updates.
            PositionLevelEntity positionLevel = positionLevelRepository.findById(id).orElse(null);
            Validate.notNull(positionLevel, "职位级别不存在:%s", id);
            positionLevelRepository.delete(positionLevel);
            //触发删除事件
            PositionLevelVo positionLevelVo = nebulaToolkitService.copyObjectByWhiteList(positionLevel, PositionLevelVo.class,
                    HashSet.class, ArrayList.class, "roleIds", "positions");
            sendDeleteEvent(positionLevelVo);
        }
    }

    private void sendDeleteEvent(final PositionLevelVo positionLevel) {
        // With no listeners or a null VO, nothing is sent.
        if (CollectionUtils.isEmpty(positionLevelEventListeners) || positionLevel == null) {
            return;
        }
        positionLevelEventListeners.forEach(listener -> {
            listener.onPositionLevelDeleted(positionLevel);
        });
    }

    @Override
    @NebulaServiceMethod(
        name = "PositionLevelService.findAll",
        desc = "查询所有职级列表(不包括已删除的)",
        scope = NebulaServiceMethod.ScopeType.READ,
        returnPropertiesFilter = ""
    )
    public List<PositionLevelVo> findAll() {
        // Returns every row the repository's findAll yields, converted to VOs; an empty result
        // gives a new mutable empty list.
        List<PositionLevelEntity> positionLevelEntities = this.positionLevelRepository.findAll();
        if (CollectionUtils.isEmpty(positionLevelEntities)) {
            return Lists.newArrayList();
        }
        Collection<PositionLevelVo> positionVos = this.nebulaToolkitService.copyCollectionByWhiteList(
            positionLevelEntities, PositionLevelEntity.class, PositionLevelVo.class, HashSet.class,
            ArrayList.class);
        if (CollectionUtils.isEmpty(positionVos)) {
            return Lists.newArrayList();
        }

        return Lists.newArrayList(positionVos);
    }

    @NebulaServiceMethod(
        name = "PositionLevelService.findByConditions",
        desc = "条件查询职级列表",
        scope = NebulaServiceMethod.ScopeType.READ,
        returnPropertiesFilter = ""
    )
    @Override
    public Page<PositionLevelVo> findByConditions(
        InvokeParams invokeParams,
        @ServiceMethodParam(
            name = "pageable"
        )
        Pageable pageable
    ) {
        // Defaults are page 0 of size 50, and a null InvokeParams or null map becomes an empty
        // condition map.
        pageable = ObjectUtils.defaultIfNull(pageable, PageRequest.of(0, 50));
        invokeParams = ObjectUtils.defaultIfNull(invokeParams, new InvokeParams());
        Map<String, Object> conditions = ObjectUtils.defaultIfNull(invokeParams.getInvokeParams(),
            Maps.newHashMap());
        Page<PositionLevelEntity> page = positionLevelRepository.findByConditions(pageable, conditions);
        List<PositionLevelEntity> positionLevels = page.getContent();
        // An empty page is returned as Page.empty, which reports a total of 0 even when a request
        // past the last page had matches.
        if (positionLevels.isEmpty()) {
            return Page.empty(pageable);
        }
        // LinkedHashSet keeps the repository's row order in the converted collection.
        Collection<PositionLevelVo> positionLevelVos = nebulaToolkitService.copyCollectionByWhiteList(positionLevels,
            PositionLevelEntity.class, PositionLevelVo.class, LinkedHashSet.class, ArrayList.class);
        return new PageImpl<>(
            Lists.newArrayList(positionLevelVos), pageable, page.getTotalElements());
    }

}
