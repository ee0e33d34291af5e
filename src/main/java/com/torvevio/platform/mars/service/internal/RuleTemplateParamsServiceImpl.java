/*
 * Stores and maintains parameter definitions (type, description, label, name, parameter type,
 * nullability) that are linked to a template node, using one injected repository. Create and
 * update both pass through their Form variants. These run a private validation step before the
 * repository is touched. Update loads the stored row, copies the editable fields onto it and
 * flushes. It never saves the incoming object. Lookups answer blank keys with null or an empty set
 * without querying. Deletion by id goes through findById, so an unknown id deletes nothing.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.mars.entity.RuleTemplateParamsEntity;
import com.torvevio.platform.mars.repository.RuleTemplateParamsEntityRepository;
import com.torvevio.platform.mars.service.RuleTemplateParamsService;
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
 * Service 实现
 */
@Service("RuleTemplateParamsServiceImpl")
public class RuleTemplateParamsServiceImpl implements RuleTemplateParamsService {

    @Autowired
    private RuleTemplateParamsEntityRepository ruleTemplateParamsEntityRepository;

    @Override
    @Transactional
    public RuleTemplateParamsEntity create(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        // Delegates unchanged, so create and createForm share one validation and persistence path.
        return createForm(ruleTemplateParamsEntity);
    }

    @Override
    @Transactional
    public RuleTemplateParamsEntity createForm(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        // Validation runs before save, so an invalid entity never reaches the repository: a
        // commons-lang Validate failure throws (NullPointerException for a null value,
        // IllegalArgumentException otherwise) and nothing is written.
        this.createValidation(ruleTemplateParamsEntity);
        ruleTemplateParamsEntityRepository.save(ruleTemplateParamsEntity);
        // Returns the same instance that was passed in, not the object save returns.
        return ruleTemplateParamsEntity;
    }

    /**
     * 描述：对创建请求进行基础性验证
     *
     * @Title: createValidation
     * @param ruleTemplateParamsEntity
     */
    private void createValidation(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        // The entity itself must be present, since every later check reads from it.
        Validate.notNull(ruleTemplateParamsEntity, "进行当前操作时，信息对象必须传入!!");
        // Creation accepts only a blank id, so a caller-chosen key is rejected here.
        Validate.isTrue(StringUtils.isBlank(ruleTemplateParamsEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        // A blank but non-null id, such as whitespace, passes the check above; clearing it
        // guarantees the id is null when save runs.
        ruleTemplateParamsEntity.setId(null);
        Validate.notNull(ruleTemplateParamsEntity.getType(), "添加信息时，出参还是入参：1、入参；2、出参不能为空！");
        Validate.notBlank(ruleTemplateParamsEntity.getParamDesc(), "添加信息时，参数中文说明不能为空！");
        Validate.notBlank(ruleTemplateParamsEntity.getParamLabel(), "添加信息时，参数中文名不能为空！");
        Validate.notBlank(ruleTemplateParamsEntity.getParamName(), "添加信息时，参数名不能为空！");
        Validate.notNull(ruleTemplateParamsEntity.getParamType(), "添加信息时，参数类型不能为空！");
        Validate.notNull(ruleTemplateParamsEntity.getNullable(), "添加信息时，参数是否可为null不能为空！");

        // Limits are strict comparisons: the description may hold at most 511 characters and the
        // name at most 127, so a 512-character description fails.
        Validate.isTrue(ruleTemplateParamsEntity.getParamDesc() == null || ruleTemplateParamsEntity.getParamDesc().length() < 512,
                "参数中文说明,在进行添加时填入值超过了限定长度(512)，请检查!");
        Validate.isTrue(ruleTemplateParamsEntity.getParamName() == null || ruleTemplateParamsEntity.getParamName().length() < 128,
                "参数名,在进行添加时填入值超过了限定长度(128)，请检查!");
    }

    @Override
    @Transactional
    public RuleTemplateParamsEntity update(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        return updateForm(ruleTemplateParamsEntity);
    }

    @Override
    @Transactional
    public RuleTemplateParamsEntity updateForm(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        // Validation runs before the lookup, so a blank id is rejected before findById is called.
        this.updateValidation(ruleTemplateParamsEntity);
        String currentId = ruleTemplateParamsEntity.getId();
        Optional<RuleTemplateParamsEntity> op_currentRuleTemplateParamsEntity = ruleTemplateParamsEntityRepository.findById(currentId);

        RuleTemplateParamsEntity currentRuleTemplateParamsEntity = op_currentRuleTemplateParamsEntity.orElse(null);
        // An id with no stored row becomes null here, and Validate.notNull then throws a
        // NullPointerException, so updating an unknown id fails instead of inserting a new row.
        currentRuleTemplateParamsEntity = Validate.notNull(currentRuleTemplateParamsEntity, "未发现指定的原始模型对象信");

        // Only these seven fields are copied onto the stored row; other stored values are kept.
        // templateNode is not checked by updateValidation, so a null there is copied as given.
        currentRuleTemplateParamsEntity.setType(ruleTemplateParamsEntity.getType());
        currentRuleTemplateParamsEntity.setParamDesc(ruleTemplateParamsEntity.getParamDesc());
        currentRuleTemplateParamsEntity.setParamLabel(ruleTemplateParamsEntity.getParamLabel());
        currentRuleTemplateParamsEntity.setParamName(ruleTemplateParamsEntity.getParamName());
        currentRuleTemplateParamsEntity.setParamType(ruleTemplateParamsEntity.getParamType());
        currentRuleTemplateParamsEntity.setNullable(ruleTemplateParamsEntity.getNullable());
        currentRuleTemplateParamsEntity.setTemplateNode(ruleTemplateParamsEntity.getTemplateNode());
        // saveAndFlush writes the change inside the transaction right away, so database errors
        // surface from this call rather than at commit.
        ruleTemplateParamsEntityRepository.saveAndFlush(currentRuleTemplateParamsEntity);

        return currentRuleTemplateParamsEntity;
    }

    /**
     * 描述：对修改请求进行基础性验证
     *
     * @param ruleTemplateParamsEntity
     */
    private void updateValidation(RuleTemplateParamsEntity ruleTemplateParamsEntity) {
        // The same required fields and length limits as on create apply, but here the id must be
        // non-blank.
        Validate.isTrue(!StringUtils.isBlank(ruleTemplateParamsEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");

        Validate.notNull(ruleTemplateParamsEntity.getType(), "修改信息时，出参还是入参：1、入参；2、出参不能为空！");
        Validate.notBlank(ruleTemplateParamsEntity.getParamDesc(), "修改信息时，参数中文说明不能为空！");
        Validate.notBlank(ruleTemplateParamsEntity.getParamLabel(), "修改信息时，参数中文名不能为空！");
        Validate.notBlank(ruleTemplateParamsEntity.getParamName(), "修改信息时，参数名不能为空！");
        Validate.notNull(ruleTemplateParamsEntity.getParamType(), "修改信息时，参数类型不能为空！");
        Validate.notNull(ruleTemplateParamsEntity.getNullable(), "修改信息时，参数是否可为null不能为空！");

        Validate.isTrue(ruleTemplateParamsEntity.getParamDesc() == null || ruleTemplateParamsEntity.getParamDesc().length() < 512,
                "参数中文说明,在进行修改时填入值超过了限定长度(512)，请检查!");
        Validate.isTrue(ruleTemplateParamsEntity.getParamName() == null || ruleTemplateParamsEntity.getParamName().length() < 128,
                "参数名,在进行修改时填入值超过了限定长度(128)，请检查!");

    }

    @Override
    public Set<RuleTemplateParamsEntity> findDetailsByTemplateNode(String templateNode){
        // A blank node key returns a new empty, mutable set without querying, so this method never
        // returns null for blank input.
        if (StringUtils.isBlank(templateNode)) {
            return Sets.newHashSet();
        }
        return ruleTemplateParamsEntityRepository.findDetailsByTemplateNode(templateNode);
    }

    @Override
    public RuleTemplateParamsEntity findDetailsById(String id) {
        // Blank ids return null without reaching the repository.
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
        // A missing row also yields null, so a caller cannot tell a blank id from an unknown one.
        return op.orElse(null);
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        // There is no id check here: a blank or unknown id makes findById return null, and the
        // delete is skipped without any error.
        RuleTemplateParamsEntity current = findById(id);
        if (current != null) {
            ruleTemplateParamsEntityRepository.delete(current);
        }
    }

    @Override
    @Transactional
    public void deleteByTemplateNode(String templateNodeId) {
        // A null key throws NullPointerException and a blank one throws IllegalArgumentException
        // before the repository is reached.
        Validate.notBlank(templateNodeId,"进行删除时，必须给定模板编号信息!!");
        ruleTemplateParamsEntityRepository.deleteByTemplateNode(templateNodeId);
    }
}
