/*
 * Maintains data-permission type rows for the current application, as given by
 * platformContext.getAppName(). save reconciles a submitted set against the app's stored expand-1
 * rows. An empty set triggers the repository's project-wide logic delete. Otherwise the entities
 * are validated, filled with audit fields, project name and code, then diffed by id into rows to
 * retire, rows to update and rows to create. Rows with expand 0 act as built-in types: save
 * refuses to store them and updateStatusByCodeAndSortIndex refuses to touch them. The finders
 * return single rows by id, name or code, or lists split by expand and sorted by sortIndex.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.entity.dauth.DataAuthTypeEntity;
import com.torvevio.platform.core.repository.dauth.DataAuthTypeRepository;
import com.torvevio.platform.core.service.dauth.DataAuthTypeEntityService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 数据权限种类信息表 服务实现类
 * </p>
 *
 */
@Service("DataAuthTypeEntityServiceImpl")
public class DataAuthTypeEntityServiceImpl implements DataAuthTypeEntityService {

    @Autowired
    private DataAuthTypeRepository dataAuthTypeRepository;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;
    @Autowired
    private PlatformContext platformContext;

    @Override
    @Transactional
    public Set<DataAuthTypeEntity> save(Set<DataAuthTypeEntity> entities) {
        //综合判断，如果传入的数据保存信息为空，那么就相当于直接删除该应用名下的所有非内置关联数据权限种类数
        if (CollectionUtils.isEmpty(entities)) {
            // An empty submission skips validation entirely: the repository's logic delete runs
            // for this app name and an empty set is returned.
            String projectName = platformContext.getAppName();
            dataAuthTypeRepository.deleteAllByProjectNameLogic(projectName);
            return Sets.newHashSet();
        }
        //如果传入的数据不为空，那么就表明，有新增或者有更新的存在了。
        this.validate(entities);
        // fillDatas must run before the diff and the uniqueness checks, because it sets the
        // projectName and the generated code that validateRepeatability then counts.
        this.fillDatas(entities);
        //查询得出当前应用名称下所有非内置的数据权限种类信息
        List<DataAuthTypeEntity> dbDatas = this.findAllWithoutInnerAuthType();
        //所有的差异对比信息应该根据当前方法的传入参数与数据库中存在的差异来进行判断，所以
        //后续的所有操作对象均应该为 dbDatas 数据
        Set<DataAuthTypeEntity> updateDatas = Sets.newHashSet();
        Set<DataAuthTypeEntity> deleteDatas = Sets.newHashSet();
        // The diff is keyed on getId. Entries in updateDatas are treated below as the stored rows,
        // and submitted values are copied onto them. The third set is discarded, because creates
        // are picked out later as the entities with a blank id.
        this.nebulaToolkitService.collectionDiscrepancy(entities, dbDatas, UuidEntity::getId,
                deleteDatas, updateDatas, Sets.newHashSet());

        //如果存在需要删除的对象，那么就一定要确保，被删除的对象不能是内置的数据权限种类，如果是，那么需要提示！！
        for (DataAuthTypeEntity e : deleteDatas) {
            // Retired rows go through updateStatusByCodeAndSortIndex rather than a delete. That
            // call throws for a row whose expand is not 1, and since Validate throws an unchecked
            // exception, the whole save transaction rolls back.
            this.updateStatusByCodeAndSortIndex(e.getCode(), e.getSortIndex());
        }

        //如果存在需要更新的对象，那么只需要更新其编码、是否扩展、名称、排序号与状态即可
        Map<String, DataAuthTypeEntity> frontDatas = entities.stream().filter(e -> {
            // Collectors.toMap has no merge function here, so two submitted entities sharing a
            // non-blank id make it throw IllegalStateException.
            return StringUtils.isNotBlank(e.getId());
        }).collect(Collectors.toMap(UuidEntity::getId, v -> v));
        for (DataAuthTypeEntity e : updateDatas) {
            DataAuthTypeEntity frontData = frontDatas.get(e.getId());
            // Only code, expand, name, sortIndex and tstatus are copied. expandValue and the audit
            // fields that fillDatas set on the submitted entity are not carried over to the stored
            // row.
            e.setCode(frontData.getCode());
            e.setExpand(frontData.getExpand());
            e.setName(frontData.getName());
            e.setSortIndex(frontData.getSortIndex());
            e.setTstatus(frontData.getTstatus());
            // Passing 1 lets the stored row itself be counted once without failing the check.
            this.validateRepeatability(e, 1);
            this.dataAuthTypeRepository.saveAndFlush(e);
        }

        Set<DataAuthTypeEntity> results = Sets.newHashSet();
        //如果存在需要新增的对象，那么直接进行新增即可。不过，这里的程序不能信任前台应用程序，所需要后台去进行相关
        //数据的补充实现才可以
        Set<DataAuthTypeEntity> needCreate = entities.stream().filter(e -> StringUtils.isBlank(e.getId())).collect(Collectors.toSet());
        for (DataAuthTypeEntity e : needCreate) {
            // Passing 0 means any existing row with the same name, code or expandValue rejects the
            // create.
            this.validateRepeatability(e, 0);
            this.dataAuthTypeRepository.saveAndFlush(e);
        }
        // The result holds the created entities and the updated stored rows; retired rows are left
        // out.
        results.addAll(needCreate);
        results.addAll(updateDatas);
        return results;
    }

    /**
     * 保存的时候的数据有效性
     *
     * @param entities
     */
    private void validate(Set<DataAuthTypeEntity> entities) {
        // Each entity is checked before anything is written, so the first failing field aborts the
        // save with an IllegalArgumentException.
        Validate.notEmpty(entities, "传入的种类信息不能为空！");
        for (DataAuthTypeEntity entity : entities) {
            Validate.notBlank(entity.getName(), "名称信息不能为空");
            Validate.notNull(entity.getSortIndex(), "排序信息不能为空");
            Validate.notNull(entity.getExpand(), "是否扩展信息不能为空");
            Validate.notNull(entity.getTstatus(), "状态信息不能为空");
            // expand must be 1, so built-in types (expand 0) can never be saved through this path.
            Validate.isTrue(entity.getExpand() == 1, "不能保存内置的关联种类");
            Validate.notNull(entity.getExpandValue(), "扩展值不能为空");
            // For example, an expandValue of 999 is rejected and 1000 is accepted.
            Validate.isTrue(entity.getExpandValue() >= 1000, "扩展值取值范围必须大于等于1000");
        }
    }

    /**
     * 填充必须的信息
     *
     * @param entities
     */
    private void fillDatas(Set<DataAuthTypeEntity> entities) {
        // One account and one timestamp are shared by every entity in the batch.
        String account = SecurityUtils.getUserAccount();
        Date now = new Date();
        for (DataAuthTypeEntity entity : entities) {
            // A non-blank createAccount keeps the original creator and createTime.
            if (StringUtils.isBlank(entity.getCreateAccount())) {
                entity.setCreateAccount(account);
                entity.setCreateTime(now);
            }
            entity.setModifyAccount(account);
            entity.setModifyTime(now);
            // projectName is always overwritten with the current app name, whatever the caller
            // sent.
            entity.setProjectName(platformContext.getAppName());
            if (StringUtils.isBlank(entity.getCode())) {
                // A missing code becomes a random UUID string, which validateRepeatability then
                // checks for uniqueness.
                entity.setCode(UUID.randomUUID().toString());
            }
        }
    }

    /**
     * <p>
     * <p>
     * 验证数据信息是否是重复的 当前的数据权限种类中，不允许出现名称相同，或者编码相同，或者是扩展值重复这三种情况
     * </p>
     *
     * @param entity         相关信息
     * @param createOrUpdate 0表示新增，1表示修改
     */
    private void validateRepeatability(DataAuthTypeEntity entity, Integer createOrUpdate) {
        // Rows with expand 0 skip all three checks.
        if (entity.getExpand() == 0) {
            return;
        }
        int countByName = this.dataAuthTypeRepository.countByNameAndProjectName(entity.getName(), entity.getProjectName());
        // createOrUpdate acts as the allowed count. Updating a row named A that is stored once
        // gives 1 <= 1 and passes, while creating another A gives 1 > 0 and fails.
        Validate.isTrue(countByName <= createOrUpdate, "当前关联种类名称【%s】重复，请检查!!", entity.getName());
        // Unlike the name check, the code and expandValue counts are not limited by project name,
        // so those values must be unique across projects.
        int countByCode = this.dataAuthTypeRepository.countByCode(entity.getCode());
        Validate.isTrue(countByCode <= createOrUpdate, "当前关联种类编码【%s】重复，请检查!!", entity.getCode());
        int expandValue = this.dataAuthTypeRepository.countByExpandValue(entity.getExpandValue());
        Validate.isTrue(expandValue <= createOrUpdate, "当前关联种类扩展值【%s】重复，请检查!!", entity.getExpandValue());
    }

    @Override
    public DataAuthTypeEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // Blank ids and absent rows both yield null rather than an exception.
        return this.dataAuthTypeRepository.findById(id).orElse(null);
    }

    @Override
    public DataAuthTypeEntity findByName(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        // Name lookup is scoped to the current app, while findByCode below is not.
        return this.dataAuthTypeRepository.findByNameAndProjectName(name,
                this.platformContext.getAppName());
    }

    @Override
    public DataAuthTypeEntity findByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        return this.dataAuthTypeRepository.findByCode(code);
    }

    @Override
    @Transactional
    public void updateStatusByCodeAndSortIndex(String code, Integer sortIndex) {
        Validate.notBlank(code, "传入的编码信息不能为空!!");
        Validate.notNull(sortIndex, "排序信息不能为空");
        // The row is found by code alone; a missing row, or one whose expand is not 1, throws
        // before the repository update runs.
        DataAuthTypeEntity dataAuthTypeEntity = this.findByCode(code);
        Validate.notNull(dataAuthTypeEntity, "根据编码信息，未能获取到关联种类信息");
        Validate.isTrue(dataAuthTypeEntity.getExpand() == 1, "内置关联种类不能被删除!!");
        this.dataAuthTypeRepository.updateStatusByCodeAndSortIndex(
                code, sortIndex
        );
    }

    @Override
    public List<DataAuthTypeEntity> findAllWithInnerAuthType() {
        //查询得到所有内置关联种类，以及当前应用名称下的所有非内置关联种类
        String projectName = this.platformContext.getAppName();
        return this.dataAuthTypeRepository.findAll((root, query, bd) -> {
            // The OR of the two predicates returns every built-in row from any project plus every
            // row of the current project.
            Predicate p1 = bd.equal(root.get("projectName"), projectName);
            Predicate p2 = bd.equal(root.get("expand"), 0);
            // Sorting by expand first puts built-in rows (0) ahead of the app's own rows, each
            // group ordered by sortIndex.
            return query.where(bd.or(p1, p2)).orderBy(bd.asc(root.get("expand")), bd.asc(root.get("sortIndex"))).getRestriction();
        });
    }

    @Override
    public List<DataAuthTypeEntity> findAllWithoutInnerAuthType() {
        //查询得到当前应用名称下的所有非内置关联种类
        String projectName = this.platformContext.getAppName();
        return this.dataAuthTypeRepository.findAll((root, query, bd) -> {
            Predicate p1 = bd.equal(root.get("projectName"), projectName);
            // The AND of app name and expand 1 gives exactly the rows save diffs against; expand
            // is fixed here, so sortIndex decides the order.
            Predicate p2 = bd.equal(root.get("expand"), 1);
            return query.where(bd.and(p1, p2)).orderBy(bd.asc(root.get("expand")), bd.asc(root.get("sortIndex"))).getRestriction();
        });
    }

    @Override
    public List<DataAuthTypeEntity> findAllInnerAuthType() {
        //查询得到所有内置关联种类
        return this.dataAuthTypeRepository.findAll((root, query, bd) -> {
            // Built-in rows are not filtered by project name.
            Predicate p1 = bd.equal(root.get("expand"), 0);
            return query.where(p1).orderBy(bd.asc(root.get("sortIndex"))).getRestriction();
        });
    }

}
