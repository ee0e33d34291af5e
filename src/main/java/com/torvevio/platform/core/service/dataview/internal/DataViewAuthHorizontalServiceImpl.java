/*
 * Keeps the horizontal (row-level) rules of one data-view permission in step with what callers
 * send, and loads them back with their fixed parameter values attached. save checks the input,
 * loads the owning permission through DataViewAuthService, splits the rules into delete, update
 * and create groups by id, and then writes each group through the repository. Fixed parameter
 * values live in DataViewAuthHorizontalRelationService. Every path that removes a rule clears its
 * relation rows first, and every path that writes a rule stamps it with the current app name taken
 * from PlatformContext.
 */
package com.torvevio.platform.core.service.dataview.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.common.enums.AuthOperatorEnum;
import com.torvevio.platform.core.entity.DataViewAuthEntity;
import com.torvevio.platform.core.entity.DataViewAuthHorizontalEntity;
import com.torvevio.platform.core.entity.DataViewAuthHorizontalRelationEntity;
import com.torvevio.platform.core.repository.dataview.DataViewAuthHorizontalRepository;
import com.torvevio.platform.core.service.dataview.DataViewAuthHorizontalRelationService;
import com.torvevio.platform.core.service.dataview.DataViewAuthHorizontalService;
import com.torvevio.platform.core.service.dataview.DataViewAuthService;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("DataViewAuthHorizontalServiceImpl")
public class DataViewAuthHorizontalServiceImpl implements DataViewAuthHorizontalService {

    @Autowired
    private DataViewAuthHorizontalRepository dataViewAuthHorizontalRepository;
    @Autowired
    private DataViewAuthService dataViewAuthService;
    @Autowired
    private DataViewAuthHorizontalRelationService dataViewAuthHorizontalRelationService;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;
    /**
     * Its app name becomes projectName on every saved rule, and it scopes the field lookup in
     * deleteByField.
     */
    @Autowired
    private PlatformContext platformContext;

    @Override
    @Transactional
    public Set<DataViewAuthHorizontalEntity> save(String authId, Set<DataViewAuthHorizontalEntity> authHorizontals) {
        // Validation runs before any read, so a bad rule rejects the whole call and nothing is
        // written.
        this.saveValidation(authId, authHorizontals);
        DataViewAuthEntity auth = this.dataViewAuthService.findById(authId);
        Validate.notNull(auth, "未找到数据权限：%s", authId);
        // A null set is treated as empty and still goes through the comparison with the stored
        // rules below.
        if (authHorizontals == null) {
            authHorizontals = Sets.newHashSet();
        }
        
        // The map lets each update loop find the caller's version of a stored rule by id. If two
        // incoming rules share an id, the merge function keeps the first one seen.
        Map<String, DataViewAuthHorizontalEntity> authHorizontalsMap = authHorizontals
                .stream()
                .collect(
                        Collectors.toMap(
                                UuidEntity::getId, 
                                ah -> ah, 
                                (ah1, ah2) -> ah1));

        Set<DataViewAuthHorizontalEntity> dbAuthHorizontals = this.dataViewAuthHorizontalRepository.findByAuth(auth);
        Set<DataViewAuthHorizontalEntity> deletes = Sets.newHashSet();
        Set<DataViewAuthHorizontalEntity> updates = Sets.newHashSet();
        Set<DataViewAuthHorizontalEntity> creates = Sets.newHashSet();
        // The three empty sets are filled by comparing the incoming rules with the stored rules by
        // id. The loops below then remove the stored rules in deletes, copy values onto the stored
        // rules in updates, and insert the incoming rules in creates.
        this.nebulaToolkitService.collectionDiscrepancy(authHorizontals, dbAuthHorizontals, UuidEntity::getId, deletes, updates, creates);

        // Relation rows go first so that no parameter row is left pointing at a rule that has been
        // removed.
        for (DataViewAuthHorizontalEntity delete : deletes) {
            // 删除 横向权限参数集合
            this.dataViewAuthHorizontalRelationService.deleteByAuthHorizontal(delete.getId());
            // 删除 横向权限
            this.dataViewAuthHorizontalRepository.delete(delete);
        }
        for (DataViewAuthHorizontalEntity update : updates) {
            DataViewAuthHorizontalEntity authHorizontal = authHorizontalsMap.get(update.getId());
            // The update is made on the stored entity, so its id and its dataViewAuth link stay as
            // they are. Only the fields listed here are taken from the incoming rule.
            update.setAuthType(authHorizontal.getAuthType());
            update.setPreRule(authHorizontal.getPreRule());
            update.setOprtType(authHorizontal.getOprtType());
            update.setParamSourceType(authHorizontal.getParamSourceType());
            update.setParamKey(authHorizontal.getParamKey());
            update.setFieldName(authHorizontal.getFieldName());
            update.setSortIndex(authHorizontal.getSortIndex());
            update.setLevel(authHorizontal.getLevel());
            update.setProjectName(this.platformContext.getAppName());
            this.dataViewAuthHorizontalRepository.save(update);
            // Source type 2 means fixed values: the relation set is saved from the incoming rule.
            // Any other type drops the stored values, e.g. a rule switched from 2 to 3 loses its
            // fixed values.
            if (update.getParamSourceType() == 2) {
                // 根据 权限参数来源类型 为 自定义固定值 时，需要添加 权限参数
                this.dataViewAuthHorizontalRelationService.save(update, authHorizontal.getAuthRelations());
            } else {
                this.dataViewAuthHorizontalRelationService.deleteByAuthHorizontal(update.getId());
            }
        }
        for (DataViewAuthHorizontalEntity create : creates) {
            // 赋值 给 横向权限 赋予对应的 数据权限对象
            create.setDataViewAuth(auth);
            // The id is cleared so that save inserts a new row and does not reuse the id the
            // client sent.
            create.setId(null);
            create.setProjectName(this.platformContext.getAppName());
            this.dataViewAuthHorizontalRepository.save(create);
            if (create.getParamSourceType() == 2) {
                // 根据 权限参数来源类型 为 自定义固定值 时，需要添加 权限参数
                this.dataViewAuthHorizontalRelationService.save(create, create.getAuthRelations());
            }
        }
        // The result holds the kept and the new rules. Deleted rules are left out.
        updates.addAll(creates);
        return updates;
    }

    /**
     * An empty or null set passes after only the authId check. Each rule needs a sort index, a
     * source type, an auth type and a non-blank operator.
     */
    private void saveValidation(String authId, Set<DataViewAuthHorizontalEntity> authHorizontals) {
        Validate.notBlank(authId, "数据权限对象ID不能为空");
        if(CollectionUtils.isEmpty(authHorizontals)) {
            return;
        }
        for (DataViewAuthHorizontalEntity authHorizontal : authHorizontals) {
            Validate.notNull(authHorizontal, "更新时，横向权限信息必须传入！！");
            Validate.notNull(authHorizontal.getSortIndex(), "排序字段不能为空");
            Validate.notNull(authHorizontal.getParamSourceType(), "参数来源类型不能为空！");
            Validate.notNull(authHorizontal.getAuthType(), "权限类型不能为空！");
            Validate.notBlank(authHorizontal.getOprtType(), "操作符类型不能为空！");
            // valueOf throws IllegalArgumentException for a name that is not an AuthOperatorEnum
            // constant, so unknown operators are rejected here.
            AuthOperatorEnum authOperator = AuthOperatorEnum.valueOf(authHorizontal.getOprtType());
            Validate.notNull(authHorizontal, "不支持的操作符：%s", authHorizontal.getOprtType());
            if (authHorizontal.getParamSourceType() == 2) {
                Validate.notEmpty(authHorizontal.getAuthRelations(), "字段权限【%s】的固定参数没有值，请检查！！", authHorizontal.getFieldName());
                // EQ and NEQ compare against one value, so a fixed-value rule with either operator
                // must have exactly one relation. For example, EQ with two values fails.
                if (authOperator == AuthOperatorEnum.EQ || authOperator == AuthOperatorEnum.NEQ) {
                    Validate.isTrue(authHorizontal.getAuthRelations().size() == 1, "字段权限【%s】的固定参数值只能有一个，请检查！！", authHorizontal.getFieldName());
                }
            } else if (authHorizontal.getParamSourceType() == 3) {
                Validate.notBlank(authHorizontal.getParamKey(), "预制值的值不能为空");
            }
            // The check is strictly less than 32, so at most 31 characters pass. A 32-character
            // operator is rejected. paramKey below likewise allows at most 63 characters.
            Validate
                    .isTrue(
                            authHorizontal.getOprtType() == null || authHorizontal.getOprtType().length() < 32,
                            "操作符类型,填入值超过了限定长度(32)，请检查!");
            Validate.isTrue(authHorizontal.getParamKey() == null || authHorizontal.getParamKey().length() < 64,
                    "预制值标识,填入值超过了限定长度(64)，请检查!");
        }
    }

    /**
     * A blank id returns null and skips the repository call.
     */
    @Override
    public DataViewAuthHorizontalEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return this.dataViewAuthHorizontalRepository.findDetailsById(id);
    }

    @Override
    public DataViewAuthHorizontalEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // A missing row gives null rather than an empty Optional.
        return this.dataViewAuthHorizontalRepository.findById(id).orElse(null);
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        // A blank id throws, but an unknown id returns quietly, so deleting twice is harmless.
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        DataViewAuthHorizontalEntity authHorizontal = this.dataViewAuthHorizontalRepository.findById(id).orElse(null);
        if (authHorizontal == null) {
            return;
        }
        // 删除 横向权限参数集合
        this.dataViewAuthHorizontalRelationService.deleteByAuthHorizontal(id);
        // 删除 横向权限
        this.dataViewAuthHorizontalRepository.delete(authHorizontal);
    }

    /**
     * A blank id or a permission with no rules returns a new empty set, never null.
     */
    @Override
    public Set<DataViewAuthHorizontalEntity> findDetailsByAuthId(String authId) {
        if (StringUtils.isBlank(authId)) {
            return Sets.newHashSet();
        }
        // Only the id is needed as the query key, so a bare entity is built instead of loading the
        // permission.
        DataViewAuthEntity auth = new DataViewAuthEntity();
        auth.setId(authId);
        Set<DataViewAuthHorizontalEntity> horizontals = this.dataViewAuthHorizontalRepository.findByAuth(auth);
        if (CollectionUtils.isEmpty(horizontals)) {
            return Sets.newHashSet();
        }
        // Each rule costs one more relation query, e.g. five rules make six queries in all.
        for (DataViewAuthHorizontalEntity horizontal : horizontals) {
            Set<DataViewAuthHorizontalRelationEntity> relations = this.dataViewAuthHorizontalRelationService.findDetailsByAuthHorizontal(horizontal.getId());
            horizontal.setAuthRelations(relations);
        }
        return horizontals;
    }

    /**
     * Only the rule with this field name in the current app's project is removed, and only if one
     * is found.
     */
    @Override
    @Transactional
    public void deleteByField(String fieldName) {
        if(StringUtils.isBlank(fieldName)) {
            return;
        }
        DataViewAuthHorizontalEntity horizontal = this.dataViewAuthHorizontalRepository.findByFieldNameAndProjectName(fieldName, this.platformContext.getAppName());
        if(horizontal == null) {
            return;
        }
        // The relation rows are removed before the rule, in the same order as in save.
        this.dataViewAuthHorizontalRelationService.deleteByAuthHorizontal(horizontal.getId());
        this.dataViewAuthHorizontalRepository.delete(horizontal);
        
    }

    @Override
    @Transactional
    public void deleteByAuthId(String authId) {
        // Unlike findDetailsByAuthId, a blank id throws here instead of returning.
        Validate.notBlank(authId, "权限ID不能为空");
        DataViewAuthEntity auth = new DataViewAuthEntity();
        auth.setId(authId);
        Set<DataViewAuthHorizontalEntity> horizontals = this.dataViewAuthHorizontalRepository.findByAuth(auth);
        if(CollectionUtils.isEmpty(horizontals)) {
            return;
        }
        
        for(DataViewAuthHorizontalEntity horizontal : horizontals) {
            this.dataViewAuthHorizontalRelationService.deleteByAuthHorizontal(horizontal.getId());
            this.dataViewAuthHorizontalRepository.delete(horizontal);
        }
    }

    @Override
    public Set<DataViewAuthHorizontalEntity> findDetailsByAuthCode(String authCode) {
        if(StringUtils.isBlank(authCode)) {
            return Sets.newHashSet();
        }
        
        // The rules are looked up by the permission's code rather than its id, and each then gets
        // its relations attached as in findDetailsByAuthId.
        Set<DataViewAuthHorizontalEntity> horizontals = this.dataViewAuthHorizontalRepository.findByCode(authCode);
        if (CollectionUtils.isEmpty(horizontals)) {
            return Sets.newHashSet();
        }
        for (DataViewAuthHorizontalEntity horizontal : horizontals) {
            Set<DataViewAuthHorizontalRelationEntity> relations = this.dataViewAuthHorizontalRelationService.findDetailsByAuthHorizontal(horizontal.getId());
            horizontal.setAuthRelations(relations);
        }
        return horizontals;
    }

    @Override
    public Set<DataViewAuthHorizontalEntity> findByPreRuleCode(String preRuleCode) {
        // A blank code returns null here, while the other finders return an empty set, so callers
        // must check for null.
        if(StringUtils.isBlank(preRuleCode)) {
            return null;
        }
        return this.dataViewAuthHorizontalRepository.findByPreRuleCode(preRuleCode);
    }

}
