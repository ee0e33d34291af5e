/*
 * Manages parameter records that belong to rule templates. Create and update check the incoming
 * entity with Apache Commons Validate and then save it through the injected repository inside a
 * transaction. Lookups and deletes pass ids or template-node keys to the repository after guarding
 * against blank input. Create stamps the project name taken from the application context. Update
 * copies chosen fields onto the stored row instead of saving the object it was given.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.mars.entity.RuleTemplateParamsEntity;
import com.torvevio.platform.mars.repository.RuleTemplateParamsEntityRepository;
import com.torvevio.platform.mars.service.RuleTemplateParamsEntityService;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 规则模板中动态传入参数接口定义 服务实现类
 * </p>
 *
 */
@Service("RuleTemplateParamsEntityServiceImpl")
public class RuleTemplateParamsEntityServiceImpl implements RuleTemplateParamsEntityService {
    /**
     * Spring injects this repository, and it is the class's only persistence dependency.
     */
    @Autowired
    private RuleTemplateParamsEntityRepository ruleTemplateParamsEntityRepository;

    @Transactional
    @Override
    public RuleTemplateParamsEntity create(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        // Delegates to createForm, so both entry points share the same validation and project-name
        // stamping.
        return this.createForm(ruleTemplateParamsEntity);
    }

    @Transactional
    @Override
    public RuleTemplateParamsEntity createForm(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        // Validation runs first, so a null or invalid entity fails before any field is changed or
        // anything is saved.
        this.createValidation(ruleTemplateParamsEntity);
        // The project name comes from the application context, so any value the caller set here is
        // overwritten.
        ruleTemplateParamsEntity.setProjectName(ApplicationContextUtils.getProjectName());
        // The return value of save is ignored, and the caller gets back the same instance it
        // passed in.
        this.ruleTemplateParamsEntityRepository.save(ruleTemplateParamsEntity);
        return ruleTemplateParamsEntity;
    }

    private void createValidation(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        Validate.notNull(ruleTemplateParamsEntity, "进行当前操作时，信息对象必须传入!!", new Object[0]);
        // A whitespace-only id such as "  " counts as blank and passes; the next line then nulls
        // it so the entity is saved as a new row.
        Validate.isTrue(StringUtils.isBlank(ruleTemplateParamsEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！",
                new Object[0]);
        ruleTemplateParamsEntity.setId(null);
        Validate.notNull(ruleTemplateParamsEntity.getType(), "添加信息时，出参还是入参：1、入参；2、出参不能为空！", new Object[0]);
        Validate.notBlank(ruleTemplateParamsEntity.getParamDesc(), "添加信息时，参数中文说明不能为空！", new Object[0]);
        Validate.notBlank(ruleTemplateParamsEntity.getParamName(), "添加信息时，参数名不能为空！", new Object[0]);
        Validate.notNull(ruleTemplateParamsEntity.getParamType(), "添加信息时，参数类型不能为空！", new Object[0]);
        Validate.notNull(ruleTemplateParamsEntity.getNullable(), "添加信息时，参数是否可为null不能为空！", new Object[0]);
        // The limit is strict: a 511-character description passes and a 512-character one fails.
        // Names work the same way below 128.
        Validate.isTrue(ruleTemplateParamsEntity.getParamDesc() == null
                || ruleTemplateParamsEntity.getParamDesc().length() < 512, "参数中文说明,在进行添加时填入值超过了限定长度(512)，请检查!", new Object[0]);
        Validate.isTrue(ruleTemplateParamsEntity.getParamName() == null
                || ruleTemplateParamsEntity.getParamName().length() < 128, "参数名,在进行添加时填入值超过了限定长度(128)，请检查!", new Object[0]);
    }

    @Transactional
    @Override
    public RuleTemplateParamsEntity update(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        return this.updateForm(ruleTemplateParamsEntity);
    }

    @Transactional
    @Override
    public RuleTemplateParamsEntity updateForm(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        this.updateValidation(ruleTemplateParamsEntity);
        String currentId = ruleTemplateParamsEntity.getId();
        Optional<RuleTemplateParamsEntity> op_currentRuleTemplateParamsEntity = ruleTemplateParamsEntityRepository
                .findById(currentId);
        // A missing row becomes null here so that Validate.notNull can reject it. Updating an
        // unknown id therefore throws instead of inserting.
        RuleTemplateParamsEntity currentRuleTemplateParamsEntity = op_currentRuleTemplateParamsEntity.orElse(null);

        currentRuleTemplateParamsEntity = Validate.notNull(currentRuleTemplateParamsEntity, "未发现指定的原始模型对象信", new Object[0]);

        // Only these six fields are copied, and the stored id and project name stay as they were.
        // templateNode is not validated, so a null value clears it.
        currentRuleTemplateParamsEntity.setType(ruleTemplateParamsEntity.getType());
        currentRuleTemplateParamsEntity.setParamDesc(ruleTemplateParamsEntity.getParamDesc());
        currentRuleTemplateParamsEntity.setParamName(ruleTemplateParamsEntity.getParamName());
        currentRuleTemplateParamsEntity.setParamType(ruleTemplateParamsEntity.getParamType());
        currentRuleTemplateParamsEntity.setNullable(ruleTemplateParamsEntity.getNullable());
        currentRuleTemplateParamsEntity.setTemplateNode(ruleTemplateParamsEntity.getTemplateNode());
        // saveAndFlush writes the change to the database during this call, so constraint errors
        // show up here rather than at commit.
        ruleTemplateParamsEntityRepository.saveAndFlush(currentRuleTemplateParamsEntity);
        return currentRuleTemplateParamsEntity;
    }

    private void updateValidation(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        // Unlike create, update requires a non-blank id so that the stored row can be found.
        Validate.isTrue(!StringUtils.isBlank(ruleTemplateParamsEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！", new Object[0]);
        Validate.notNull(ruleTemplateParamsEntity.getType(), "修改信息时，出参还是入参：1、入参；2、出参不能为空！", new Object[0]);
        Validate.notBlank(ruleTemplateParamsEntity.getParamDesc(), "修改信息时，参数中文说明不能为空！", new Object[0]);
        Validate.notBlank(ruleTemplateParamsEntity.getParamName(), "修改信息时，参数名不能为空！", new Object[0]);
        Validate.notNull(ruleTemplateParamsEntity.getParamType(), "修改信息时，参数类型不能为空！", new Object[0]);
        Validate.notNull(ruleTemplateParamsEntity.getNullable(), "修改信息时，参数是否可为null不能为空！", new Object[0]);
        Validate.isTrue(ruleTemplateParamsEntity.getParamDesc() == null
                || ruleTemplateParamsEntity.getParamDesc().length() < 512, "参数中文说明,在进行修改时填入值超过了限定长度(512)，请检查!", new Object[0]);
        Validate.isTrue(ruleTemplateParamsEntity.getParamName() == null
                || ruleTemplateParamsEntity.getParamName().length() < 128, "参数名,在进行修改时填入值超过了限定长度(128)，请检查!", new Object[0]);
    }

    @Override
    public Set<RuleTemplateParamsEntity> findDetailsByTemplateNode(String templateNode) {
        // A blank node skips the query and returns a new empty set, so callers never receive null.
        if (StringUtils.isBlank(templateNode)) {
            return Sets.newHashSet();
        }
        return ruleTemplateParamsEntityRepository.findDetailsByTemplateNode(templateNode);
    }
    @Override
    public RuleTemplateParamsEntity findDetailsById(String id) {
        // A blank id returns null without querying, the same way findById does.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return ruleTemplateParamsEntityRepository.findDetailsById(id);
    }

    @Override
    public RuleTemplateParamsEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<RuleTemplateParamsEntity> op = ruleTemplateParamsEntityRepository.findById(id);
        return op.orElse(null);
    }

    @Transactional
    @Override
    public void deleteById(String id) {
        // Reuses findById, so a blank or unknown id is silently ignored rather than raising an
        // error.
        RuleTemplateParamsEntity current = this.findById(id);
        if (current != null) {
            this.ruleTemplateParamsEntityRepository.delete(current);
        }
    }

    @Transactional
    @Override
    public void deleteByTemplateNode(String templateNodeId) {
        // Unlike deleteById, a blank node id throws here before the repository's bulk delete by
        // node runs.
        Validate.notBlank(templateNodeId, "进行删除时，必须给定模板编号信息!!", new Object[0]);
        this.ruleTemplateParamsEntityRepository.deleteByTemplateNode(templateNodeId);
    }

}
