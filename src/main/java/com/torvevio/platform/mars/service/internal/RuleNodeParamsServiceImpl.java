/*
 * Validates and stores node parameter records through a repository, and looks them up by id or by
 * owning node. Create and update each run their own validation first. Create then stamps the
 * application name from the platform context and saves the object it was given. Update instead
 * loads the stored record and copies the editable fields onto it. The two validations share most
 * field rules, but create requires an empty id and update requires one; lookups with a blank key
 * return null or an empty set without querying.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.mars.entity.RuleNodeParamsEntity;
import com.torvevio.platform.mars.repository.RuleNodeParamsEntityRepository;
import com.torvevio.platform.mars.service.RuleNodeParamsService;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 节点参数信息
 */
@Service("RuleNodeParamsServiceImpl")
public class RuleNodeParamsServiceImpl implements RuleNodeParamsService {
    @Autowired
    private RuleNodeParamsEntityRepository ruleNodeParamsEntityRepository;
    @Autowired
    private PlatformContext platformContext;

    @Transactional
    @Override
    public RuleNodeParamsEntity create(RuleNodeParamsEntity ruleNodeParamsEntity) {
        // Delegates to createForm, so both entry points run the same validation and project-name
        // stamping.
        return this.createForm(ruleNodeParamsEntity);
    }

    @Transactional
    @Override
    public RuleNodeParamsEntity createForm(RuleNodeParamsEntity ruleNodeParamsEntity) {
        this.createValidation(ruleNodeParamsEntity);

        // Runs only after validation passes. The project name is set here alone, and updateForm
        // never copies it, so it keeps the value it was given at creation.
        ruleNodeParamsEntity.setProjectName(this.platformContext.getAppName());
        ruleNodeParamsEntityRepository.save(ruleNodeParamsEntity);

        // Returns the caller's own instance rather than the value returned by save.
        return ruleNodeParamsEntity;
    }

    private void createValidation(RuleNodeParamsEntity ruleNodeParamsEntity) {
        Validate.notNull(ruleNodeParamsEntity, "进行当前操作时，信息对象必须传入!!");
        // Any blank id passes, for example " ". The next line then replaces it with null, so no
        // whitespace id reaches the save.
        Validate.isTrue(StringUtils.isBlank(ruleNodeParamsEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        ruleNodeParamsEntity.setId(null);

        /*--------------------------------- 基本信息 ---------------------------------*/
        Validate.notBlank(ruleNodeParamsEntity.getParamLabel(), "添加信息时，参数中文名不能为空！");
        Validate.notNull(ruleNodeParamsEntity.getType(), "添加信息时，出参还是入参：1、入参；2、出参不能为空！");
        Validate.notBlank(ruleNodeParamsEntity.getParamDesc(), "添加信息时，参数中文说明不能为空！");
        String contextParamName = ruleNodeParamsEntity.getContextParamName();
        String fixedValue = ruleNodeParamsEntity.getFixedValue();
        // Uses isEmpty, not isBlank, so a value of " " in either field counts as a chosen source.
        // Both fields may be filled; the check rejects only the case where both are null or empty.
        if (StringUtils.isEmpty(contextParamName) && StringUtils.isEmpty(fixedValue)) {
            throw new IllegalArgumentException("添加信息时，入参来源必须从“固定值”/“上下文绑定”两种方式中，选择一种");
        }
        Validate.notBlank(ruleNodeParamsEntity.getTemplateParamName(), "添加信息时，对应的模板参数名不能为空！");
        Validate.notNull(ruleNodeParamsEntity.getParamType(), "添加信息时，参数类型不能为空！");
        Validate.notNull(ruleNodeParamsEntity.getNullable(), "添加信息时，参数是否可为null不能为空！");

        // The limits are exclusive: a 511-character description passes and a 512-character one
        // fails. The null branch never applies to the description, because notBlank has already
        // rejected null.
        Validate.isTrue(ruleNodeParamsEntity.getParamDesc() == null || ruleNodeParamsEntity.getParamDesc().length() < 512, "参数中文说明,在进行添加时填入值超过了限定长度(512)，请检查!");
        Validate.isTrue(ruleNodeParamsEntity.getContextParamName() == null || ruleNodeParamsEntity.getContextParamName().length() < 128, "上下文参数名,在进行添加时填入值超过了限定长度(128)，请检查!");
        Validate.isTrue(ruleNodeParamsEntity.getTemplateParamName() == null || ruleNodeParamsEntity.getTemplateParamName().length() < 128, "模板参数名,在进行添加时填入值超过了限定长度(128)，请检查!");

    }

    @Transactional
    @Override
    public RuleNodeParamsEntity update(RuleNodeParamsEntity ruleNodeParamsEntity) {
        return this.updateForm(ruleNodeParamsEntity);
    }

    @Transactional
    @Override
    public RuleNodeParamsEntity updateForm(RuleNodeParamsEntity ruleNodeParamsEntity) {
        this.updateValidation(ruleNodeParamsEntity);

        String currentId = ruleNodeParamsEntity.getId();
        Optional<RuleNodeParamsEntity> op_currentRuleNodeParamsEntity = ruleNodeParamsEntityRepository.findById(currentId);
        RuleNodeParamsEntity currentRuleNodeParamsEntity = op_currentRuleNodeParamsEntity.orElse(null);
        // Validate.notNull throws NullPointerException with this message when no stored record has
        // the id, so an update never inserts a new row.
        currentRuleNodeParamsEntity = Validate.notNull(currentRuleNodeParamsEntity, "未发现指定的原始模型对象信");

        /*--------------------------------- 基本信息 ---------------------------------*/
        currentRuleNodeParamsEntity.setType(ruleNodeParamsEntity.getType());
        // These copies overwrite the loaded record with the incoming values, nulls included. The
        // id and the project name are not copied and keep their stored values.
        currentRuleNodeParamsEntity.setParamLabel(ruleNodeParamsEntity.getParamLabel());
        currentRuleNodeParamsEntity.setParamDesc(ruleNodeParamsEntity.getParamDesc());
        currentRuleNodeParamsEntity.setContextParamName(ruleNodeParamsEntity.getContextParamName());
        currentRuleNodeParamsEntity.setFixedValue(ruleNodeParamsEntity.getFixedValue());
        currentRuleNodeParamsEntity.setTemplateParamName(ruleNodeParamsEntity.getTemplateParamName());
        currentRuleNodeParamsEntity.setParamType(ruleNodeParamsEntity.getParamType());
        currentRuleNodeParamsEntity.setNullable(ruleNodeParamsEntity.getNullable());
        currentRuleNodeParamsEntity.setNode(ruleNodeParamsEntity.getNode());
        // saveAndFlush writes the change inside the transaction, so database errors surface here
        // rather than at commit.
        ruleNodeParamsEntityRepository.saveAndFlush(currentRuleNodeParamsEntity);


        return currentRuleNodeParamsEntity;
    }

    private void updateValidation(RuleNodeParamsEntity ruleNodeParamsEntity) {
        // Requires a non-blank id, which updateForm then uses to load the stored record.
        Validate.isTrue(!StringUtils.isBlank(ruleNodeParamsEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");

        /*--------------------------------- 基本信息 ---------------------------------*/
        Validate.notBlank(ruleNodeParamsEntity.getParamLabel(), "修改信息时，参数中文名不能为空！");
        Validate.notNull(ruleNodeParamsEntity.getType(), "修改信息时，出参还是入参：1、入参；2、出参不能为空！");
        Validate.notBlank(ruleNodeParamsEntity.getParamDesc(), "修改信息时，参数中文说明不能为空！");
        String contextParamName = ruleNodeParamsEntity.getContextParamName();
        String fixedValue = ruleNodeParamsEntity.getFixedValue();
        // Same source rule as on create: rejected only when both fields are null or empty.
        if (StringUtils.isEmpty(contextParamName) && StringUtils.isEmpty(fixedValue)) {
            throw new IllegalArgumentException("修改信息时，入参来源必须从“固定值”/“上下文绑定”两种方式中，选择一种");
        }
        Validate.notBlank(ruleNodeParamsEntity.getTemplateParamName(), "修改信息时，对应的模板参数名不能为空！");
        Validate.notNull(ruleNodeParamsEntity.getParamType(), "修改信息时，参数类型不能为空！");
        Validate.notNull(ruleNodeParamsEntity.getNullable(), "修改信息时，参数是否可为null不能为空！");

        Validate.isTrue(ruleNodeParamsEntity.getParamDesc() == null || ruleNodeParamsEntity.getParamDesc().length() < 512, "参数中文说明,在进行修改时填入值超过了限定长度(512)，请检查!");
        Validate.isTrue(ruleNodeParamsEntity.getContextParamName() == null || ruleNodeParamsEntity.getContextParamName().length() < 128, "上下文参数名,在进行修改时填入值超过了限定长度(128)，请检查!");

    }

    @Transactional
    @Override
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        // A missing record is skipped, so deleting an unknown id returns quietly. A blank id
        // throws instead.
        RuleNodeParamsEntity current = this.findById(id);
        if (current != null) {
            ruleNodeParamsEntityRepository.delete(current);
        }
    }

    @Transactional
    @Override
    public void deleteByRuleNodes(String[] ruleNodeIds) {
        // Rejects a null or empty array, so the bulk query always receives at least one node id.
        Validate.isTrue(ruleNodeIds != null && ruleNodeIds.length > 0, "删除节点参数时，至少传入一个规则定义信息的编号");
        ruleNodeParamsEntityRepository.deleteByRuleNodes(ruleNodeIds);
        // Flushes so the bulk delete reaches the database before later work in the same
        // transaction.
        ruleNodeParamsEntityRepository.flush();
    }

    @Override
    public Set<RuleNodeParamsEntity> findDetailsByNode(String node) {
        if (StringUtils.isBlank(node)) {
            // A blank node yields a new empty set, never null, and no query runs.
            return Sets.newHashSet();
        }
        return ruleNodeParamsEntityRepository.findDetailsByNode(node);
    }

    @Override
    public RuleNodeParamsEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            // A blank id returns null without touching the repository.
            return null;
        }
        return ruleNodeParamsEntityRepository.findDetailsById(id);
    }

    @Override
    public RuleNodeParamsEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<RuleNodeParamsEntity> op = ruleNodeParamsEntityRepository.findById(id);
        // Returns null when no record has the id, the same result as for a blank id.
        return op.orElse(null);
    }
}
