/*
 * Stores the value entries attached to a vertical data permission and resolves each entry's
 * relation object. Reads confirm through dataAuthVerticalService that the vertical exists. They
 * then ask dataViewAuthRelationService.findInnerRelation, with the vertical's auth type, for the
 * object behind each entry's authRelationIds, and attach it with setRelation. save first runs
 * saveValidation, which does the same lookup for every submitted entry, then diffs the submitted
 * set by id against the vertical's stored entries, deleting, updating and creating to match. Every
 * written entry is stamped with the current app name.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalRelationEntity;
import com.torvevio.platform.core.repository.dauth.DataAuthVerticalRelationRepository;
import com.torvevio.platform.core.service.dataview.internal.DataViewAuthRelationService;
import com.torvevio.platform.core.service.dauth.DataAuthVerticalRelationService;
import com.torvevio.platform.core.service.dauth.DataAuthVerticalService;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 数据视图与纵向数据权限关联 服务实现类
 * </p>
 *
 */
@Service("DataAuthVerticalRelationServiceImpl")
public class DataAuthVerticalRelationServiceImpl implements DataAuthVerticalRelationService {

    @Autowired
    private DataAuthVerticalRelationRepository dataAuthVerticalRelationRepository;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;
    @Autowired
    private DataAuthVerticalService dataAuthVerticalService;
    @Autowired
    private DataViewAuthRelationService dataViewAuthRelationService;
    @Autowired
    private PlatformContext platformContext;

    @Override
    public Set<DataAuthVerticalRelationEntity> findDetailsByAuthVertical(String authVertical) {
        // A blank id, or a vertical that cannot be found, yields an empty mutable set rather than
        // null.
        if (StringUtils.isBlank(authVertical)) {
            return Sets.newHashSet();
        }
        DataAuthVerticalEntity vertical = this.dataAuthVerticalService
                .findById(authVertical);
        if (vertical == null) {
            return Sets.newHashSet();
        }
        Set<DataAuthVerticalRelationEntity> relations = this.dataAuthVerticalRelationRepository
                .findDetailsByAuthVertical(authVertical);
        if (CollectionUtils.isEmpty(relations)) {
            return relations;
        }
        // Each entry's relation object is looked up from its authRelationIds and the vertical's
        // auth type and set on the returned entity; if the lookup returns null, null is set.
        for (DataAuthVerticalRelationEntity relation : relations) {
            UuidVo relationObj = null;
            if (vertical.getAuthType().getExpand() == 0) {
                relationObj = this.dataViewAuthRelationService
                        .findInnerRelation(relation.getAuthRelationIds(), vertical.getAuthType());
            } else {
                relationObj = this.dataViewAuthRelationService
                        .findInnerRelation(relation.getAuthRelationIds(), vertical.getAuthType());
            }
            relation.setRelation(relationObj);
        }
        return relations;
    }

    @Override
    public DataAuthVerticalRelationEntity findDetailsById(String id) {
        // A blank id returns null without touching the repository.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return dataAuthVerticalRelationRepository.findDetailsById(id);
    }

    @Override
    public DataAuthVerticalRelationEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<DataAuthVerticalRelationEntity> op = this.dataAuthVerticalRelationRepository.findById(id);
        return op.orElse(null);
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        // An unknown id is silently ignored; only a blank id throws.
        Optional<DataAuthVerticalRelationEntity> op = this.dataAuthVerticalRelationRepository.findById(id);
        op.ifPresent(dataViewAuthVerticalRelationEntity ->
                this.dataAuthVerticalRelationRepository.delete(dataViewAuthVerticalRelationEntity));
    }

    @Override
    @Transactional
    public void deleteByAuthVertical(String authVerticalId) {
        Validate.notBlank(authVerticalId, "进行删除时，必须给定纵向数据权限主键信息!!");
        // The id goes straight to the repository without checking that the vertical exists.
        this.dataAuthVerticalRelationRepository.deleteByAuthVertical(authVerticalId);
    }

    @Override
    @Transactional
    public Set<DataAuthVerticalRelationEntity> save(DataAuthVerticalEntity authVertical,
                                                    Set<DataAuthVerticalRelationEntity> authRelations) {
        // Validation runs first and sets the resolved relation object on each submitted entry,
        // which the update loop later copies across.
        this.saveValidation(authVertical, authRelations);
        // A null set is treated like an empty one for the diff below.
        if (authRelations == null) {
            authRelations = Sets.newHashSet();
        }
        //将前台传入的实体与实际的数据库数据进行差异比较
        Map<String, DataAuthVerticalRelationEntity> authRelationsMap = authRelations.stream().collect(
                Collectors.toMap(UuidEntity::getId, r -> r, (r1, r2) -> r1)
        );
        // Stored entries are loaded by the passed vertical's id; the map above keeps the first of
        // any submitted entries sharing an id instead of throwing.
        Set<DataAuthVerticalRelationEntity> dbAuthRelations = this.dataAuthVerticalRelationRepository
                .findDetailsByAuthVertical(authVertical.getId());
        Set<DataAuthVerticalRelationEntity> deletes = Sets.newHashSet();
        Set<DataAuthVerticalRelationEntity> updates = Sets.newHashSet();
        Set<DataAuthVerticalRelationEntity> creates = Sets.newHashSet();
        // The diff is keyed on getId; each entry in updates is treated as the stored entity, and
        // submitted values are copied onto it from authRelationsMap.
        this.nebulaToolkitService.collectionDiscrepancy(authRelations,
                dbAuthRelations, UuidEntity::getId, deletes, updates, creates);

        //差异对比完成之后，直接进行数据库操作
        for (DataAuthVerticalRelationEntity delete : deletes) {
            this.dataAuthVerticalRelationRepository.delete(delete);
        }
        for (DataAuthVerticalRelationEntity update : updates) {
            DataAuthVerticalRelationEntity relation = authRelationsMap.get(update.getId());
            update.setAuthRelationIds(relation.getAuthRelationIds());
            update.setSortIndex(relation.getSortIndex());
            update.setRelation(relation.getRelation());
            // projectName is reset to the current app on every update.
            update.setProjectName(this.platformContext.getAppName());
            this.dataAuthVerticalRelationRepository.save(update);
        }
        for (DataAuthVerticalRelationEntity create : creates) {
            // New entries are linked to the vertical object passed in, not to the one
            // saveValidation loaded.
            create.setAuthVertical(authVertical);
            create.setProjectName(this.platformContext.getAppName());
            this.dataAuthVerticalRelationRepository.save(create);
        }
        // Creates are merged into the updates set, so the returned set holds every entry saved in
        // this call and none of the deleted ones.
        updates.addAll(creates);
        return updates;
    }

    private void saveValidation(DataAuthVerticalEntity authVertical,
                                Set<DataAuthVerticalRelationEntity> authRelations) {
        Validate.notNull(authVertical, "竖向权限不能为空");
        Validate.notBlank(authVertical.getId(), "竖向权限ID不能为空");
        DataAuthVerticalEntity vertical = this.dataAuthVerticalService
                .findById(authVertical.getId());
        // The vertical must exist in storage; its stored auth type, not one on the passed object,
        // drives the lookups below.
        Validate.notNull(vertical, "未找到竖向权限：%s", authVertical.getId());
        // An empty or null set passes with no per-entry checks.
        if (CollectionUtils.isEmpty(authRelations)) {
            return;
        }
        for (DataAuthVerticalRelationEntity authRelation : authRelations) {
            Validate.notNull(authRelation.getAuthRelationIds(), "权限值不能为空");
            Validate.notNull(authRelation.getSortIndex(), "权限值排序不能为空");

            UuidVo relationObj = this.dataViewAuthRelationService
                    .findInnerRelation(authRelation.getAuthRelationIds(), vertical.getAuthType());
            Validate.notNull(relationObj, "未找到权限值：%s", authRelation.getAuthRelationIds());
            // Writing the resolved object back onto the submitted entry is how the update loop in
            // save gets the value it copies.
            authRelation.setRelation(relationObj);
        }
    }

}
