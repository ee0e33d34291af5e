/*
 * Stores and reads the vertical rules attached to one data-auth record, where each rule carries
 * display fields, an operator, an auth type and a set of relation rows handled by
 * DataAuthVerticalRelationService. save reconciles a submitted set against the stored one by id,
 * then deletes, updates and creates rows. Every delete path removes a rule's relations before the
 * rule itself. Every writing method is transactional and clears the whole dataAuth cache. The
 * detail finders load the rules first and then attach each rule's relations.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.common.enums.AuthOperatorEnum;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthVerticalRelationEntity;
import com.torvevio.platform.core.repository.dauth.DataAuthVerticalRepository;
import com.torvevio.platform.core.service.dauth.DataAuthService;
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
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 权限明细的纵向权限Service对象实现类
 */
@Service("DataAuthVerticalServiceImpl")
public class DataAuthVerticalServiceImpl implements DataAuthVerticalService {

    @Autowired
    private DataAuthVerticalRepository dataAuthVerticalRepository;
    @Autowired
    private DataAuthService dataAuthService;
    @Autowired
    private DataAuthVerticalRelationService dataAuthVerticalRelationService;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Autowired
    private PlatformContext platformContext;

    /**
     * Runs in one transaction, so a runtime exception from a later relation save rolls back the
     * deletes already made; every dataAuth cache entry is evicted, not just one key.
     */
    @Override
    @Transactional
    @CacheEvict(cacheNames = "dataAuth", allEntries = true)
    public Set<DataAuthVerticalEntity> save(String authId, Set<DataAuthVerticalEntity> authVerticals) {
        // Validation runs before the auth lookup, so a bad rule fails before any read; a null or
        // empty set passes here and is replaced by an empty set below.
        this.saveValidation(authId, authVerticals);
        DataAuthEntity auth = dataAuthService.findById(authId);
        Validate.notNull(auth, "未找到数据权限：%s", authId);

        if (authVerticals == null) {
            authVerticals = Sets.newHashSet();
        }

        // Submitted rules are indexed by id so the update loop can read their values; if two share
        // an id, the later one in iteration order wins through the (v1, v2) -> v2 merge.
        Map<String, DataAuthVerticalEntity> authVerticalsMap = authVerticals.stream().collect(Collectors.toMap(UuidEntity::getId, v -> v, (v1, v2) -> v2));

        Set<DataAuthVerticalEntity> dbAuthVerticals = dataAuthVerticalRepository.findByAuth(auth);
        Set<DataAuthVerticalEntity> creates = Sets.newHashSet();
        Set<DataAuthVerticalEntity> updates = Sets.newHashSet();
        Set<DataAuthVerticalEntity> deletes = Sets.newHashSet();
        // The loops below treat deletes as stored rows to remove, updates as stored rows whose ids
        // appear in the map, and creates as submitted entities to insert.
        nebulaToolkitService.collectionDiscrepancy(authVerticals, dbAuthVerticals, UuidEntity::getId, deletes, updates, creates);
        //先删除
        for(DataAuthVerticalEntity delete : deletes) {
            // Relations are removed before the rule so none is left pointing at a deleted rule.
            dataAuthVerticalRelationService.deleteByAuthVertical(delete.getId());
            dataAuthVerticalRepository.delete(delete);
        }
        for(DataAuthVerticalEntity update : updates) {
            // update is the stored row; submitted values are copied onto it, so its id and
            // data-auth link stay as stored.
            DataAuthVerticalEntity authVertical = authVerticalsMap.get(update.getId());
            update.setAuthType(authVertical.getAuthType());
            update.setPreRule(authVertical.getPreRule());
            // 更新显示字段，权限符，还有权限关系数据
            update.setDisplayFields(authVertical.getDisplayFields());
            update.setOprtType(authVertical.getOprtType());
            // The project name is set to the current app name on every update, not kept from the
            // stored row.
            update.setProjectName(platformContext.getAppName());
            // A null sort index in the submission keeps the stored one, so stored 3 with submitted
            // null stays 3.
            if (authVertical.getSortIndex() != null) {
                update.setSortIndex(authVertical.getSortIndex());
            }
            // The submitted relation set is saved against the stored row, and the returned set
            // replaces the row's relation collection.
            Set<DataAuthVerticalRelationEntity> relations = dataAuthVerticalRelationService.save(update, authVertical.getAuthRelations());
            update.setAuthRelations(relations);
        }
        for(DataAuthVerticalEntity create : creates) {
            // New rules without a sort index get 0.
            if (create.getSortIndex() == null) {
                create.setSortIndex(0);
            }
            
            // The id is cleared so the repository inserts a new row instead of matching a
            // client-supplied id.
            create.setId(null);
            create.setDataAuth(auth);
            create.setProjectName(platformContext.getAppName());
            // The rule is saved before its relations so they can refer to a persisted rule.
            dataAuthVerticalRepository.save(create);
            Set<DataAuthVerticalRelationEntity> relations = dataAuthVerticalRelationService.save(create, create.getAuthRelations());
            create.setAuthRelations(relations);
        }
        // The result holds updated and created rules only; deleted ones are not reported.
        updates.addAll(creates);
        return updates;
    }

    /**
     * Checks one submitted rule; an operator name that is not an AuthOperatorEnum constant makes
     * valueOf throw IllegalArgumentException, and a rule with no relations is rejected.
     */
    private void validation(DataAuthVerticalEntity authVertical) {
        Validate.notBlank(authVertical.getDisplayFields(), "显示的字段不能为空");
        Validate.notBlank(authVertical.getOprtType(), "操作符不能为空");
        Validate.notNull(AuthOperatorEnum.valueOf(authVertical.getOprtType()), "不支持的操作符：%s", authVertical.getOprtType());
        Validate.notNull(authVertical.getAuthType(), "权限类型不能为空");
        Validate.notEmpty(authVertical.getAuthRelations(), "权限值不能为空");
    }

    private void saveValidation(String authId, Set<DataAuthVerticalEntity> authVerticals) {
        // authId must be non-blank even when no rules are submitted.
        Validate.notBlank(authId, "权限对象的ID不能为空");
        if (CollectionUtils.isEmpty(authVerticals)) {
            return;
        }
        for (DataAuthVerticalEntity authVertical : authVerticals) {
            this.validation(authVertical);
        }
    }

    @Override
    public DataAuthVerticalEntity findDetailsById(String id) {
        // A blank id returns null without a query; loading the details is left to the repository
        // query.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return dataAuthVerticalRepository.findDetailsById(id);
    }

    @Override
    public DataAuthVerticalEntity findById(String id) {
        // A blank id and an unknown id both give null.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<DataAuthVerticalEntity> op = dataAuthVerticalRepository.findById(id);
        return op.orElse(null);
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "dataAuth", allEntries = true)
    public void deleteById(String id) {
        // A blank id is rejected, but an unknown id is a silent no-op.
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        DataAuthVerticalEntity av = dataAuthVerticalRepository.findById(id).orElse(null);
        if (av == null) {
            return;
        }
        dataAuthVerticalRelationService.deleteByAuthVertical(id);
        dataAuthVerticalRepository.delete(av);
    }

    @Override
    public Set<DataAuthVerticalEntity> findDetailsByAuthId(String authId) {
        // Unlike findById, a blank authId yields an empty set, not null.
        if (StringUtils.isBlank(authId)) {
            return Sets.newHashSet();
        }
        // A new DataAuthEntity that holds only the id is the query argument, so the auth itself is
        // never loaded or checked to exist.
        DataAuthEntity auth = new DataAuthEntity();
        auth.setId(authId);
        Set<DataAuthVerticalEntity> verticals = dataAuthVerticalRepository.findByAuth(auth);
        if (CollectionUtils.isEmpty(verticals)) {
            return Sets.newHashSet();
        }
        // One relation query runs per rule, and its result replaces the rule's relation set.
        for (DataAuthVerticalEntity vertical : verticals) {
            Set<DataAuthVerticalRelationEntity> relations = dataAuthVerticalRelationService.findDetailsByAuthVertical(vertical.getId());
            vertical.setAuthRelations(relations);
        }
        return verticals;
    }

    @Override
    @Transactional
    @CacheEvict(cacheNames = "dataAuth", allEntries = true)
    public void deleteByAuthId(String authId) {
        Validate.notBlank(authId, "权限ID不能为空");
        DataAuthEntity auth = new DataAuthEntity();
        auth.setId(authId);
        // The rules are found through an id-only DataAuthEntity, as in findDetailsByAuthId, so an
        // unknown authId just returns.
        Set<DataAuthVerticalEntity> verticals = dataAuthVerticalRepository.findByAuth(auth);
        if (CollectionUtils.isEmpty(verticals)) {
            return;
        }
        for (DataAuthVerticalEntity vertical : verticals) {
            dataAuthVerticalRelationService.deleteByAuthVertical(vertical.getId());
        }
        // All rules go in one call, after every one of their relations has been removed.
        dataAuthVerticalRepository.deleteAll(verticals);
    }

    @Override
    public Set<DataAuthVerticalEntity> findDetailsByAuthCode(String authCode) {
        if (StringUtils.isBlank(authCode)) {
            return Sets.newHashSet();
        }
        // Rules are looked up by the given code, and each then gets its relations loaded one query
        // at a time.
        Set<DataAuthVerticalEntity> verticals = dataAuthVerticalRepository.findByCode(authCode);
        if (CollectionUtils.isEmpty(verticals)) {
            return Sets.newHashSet();
        }
        for (DataAuthVerticalEntity vertical : verticals) {
            Set<DataAuthVerticalRelationEntity> relations = dataAuthVerticalRelationService.findDetailsByAuthVertical(vertical.getId());
            vertical.setAuthRelations(relations);
        }
        return verticals;
    }

    @Override
    public Set<DataAuthVerticalEntity> findByPreRuleCode(String preRuleCode) {
        // A blank code returns null here, not the empty set that findDetailsByAuthCode returns.
        if (StringUtils.isBlank(preRuleCode)) {
            return null;
        }
        return dataAuthVerticalRepository.findByPreRuleCode(preRuleCode);
    } 
    
}
