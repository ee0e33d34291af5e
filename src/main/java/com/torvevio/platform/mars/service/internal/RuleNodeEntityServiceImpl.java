/*
 * Creates, updates, deletes and looks up rule node records through RuleNodeEntityRepository,
 * checking input with Commons Lang Validate, which throws on any failed check. create and update
 * only delegate to createForm and updateForm, which validate first and then persist. On create the
 * project name from ApplicationContextUtils is stamped onto the new record, while update loads the
 * stored record by id and copies four fields onto it. Lookups return an empty set or null for a
 * blank key instead of querying the repository.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.repository.RuleNodeEntityRepository;
import com.torvevio.platform.mars.service.RuleNodeEntityService;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * RuleNodeEntityService业务代码接口实现
 */
@Service("RuleNodeEntityServiceImpl")
public class RuleNodeEntityServiceImpl implements RuleNodeEntityService {

    @Autowired
    private RuleNodeEntityRepository ruleNodeEntityRepository;


    @Override
    @Transactional
    public RuleNodeEntity create(RuleNodeEntity ruleNodeEntity) {
        // Delegating keeps one path, so both entry points get the same validation and project name
        // stamping.
        return this.createForm(ruleNodeEntity);
    }

    @Override
    @Transactional
    public RuleNodeEntity createForm(RuleNodeEntity ruleNodeEntity) {
        this.createValidation(ruleNodeEntity);
        // Runs after validation and overwrites any project name the caller set; save is called on
        // the same instance, which is then returned.
        ruleNodeEntity.setProjectName(ApplicationContextUtils.getProjectName());
        ruleNodeEntityRepository.save(ruleNodeEntity);
        return ruleNodeEntity;
    }

    private void createValidation(RuleNodeEntity ruleNodeEntity) {
        Validate.notNull(ruleNodeEntity, "进行当前操作时，信息对象必须传入!!");
        // A non-blank id is rejected, but an empty or whitespace-only id such as "  " passes, so
        // the next line clears it to null before saving.
        Validate.isTrue(StringUtils.isBlank(ruleNodeEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        ruleNodeEntity.setId(null);
        Integer type =  ruleNodeEntity.getType();
        Validate.notNull(type, "添加信息时，节点定义类型不能为空！");
        // type is already known to be non-null here, so unboxing for the comparison cannot throw;
        // only type 2 also requires a sourceType, and any other type passes without one.
        if(type == 2){
            Validate.notNull(ruleNodeEntity.getSourceType(), "添加信息时，节点定义工作逻辑类型不能为空！");
        }
    }

    @Override
    @Transactional
    public RuleNodeEntity update(RuleNodeEntity ruleNodeEntity) {
        return this.updateForm(ruleNodeEntity);
    }

    @Override
    @Transactional
    public RuleNodeEntity updateForm(RuleNodeEntity ruleNodeEntity) {
        this.updateValidation(ruleNodeEntity);
        String currentId = ruleNodeEntity.getId();
        // The stored record is changed, not the argument: an unknown id makes Validate.notNull
        // throw, and only type, sourceType, templateNode and definition are copied, so other
        // stored fields such as projectName keep their values.
        Optional<RuleNodeEntity> op_currentRuleNodeEntity = ruleNodeEntityRepository.findById(currentId);
        RuleNodeEntity currentRuleNodeEntity = op_currentRuleNodeEntity.orElse(null);
        currentRuleNodeEntity = Validate.notNull(currentRuleNodeEntity, "未发现指定的原始模型对象信");
        currentRuleNodeEntity.setType(ruleNodeEntity.getType());
        currentRuleNodeEntity.setSourceType(ruleNodeEntity.getSourceType());
        currentRuleNodeEntity.setTemplateNode(ruleNodeEntity.getTemplateNode());
        currentRuleNodeEntity.setDefinition(ruleNodeEntity.getDefinition());
        // saveAndFlush pushes the change to the database right away inside the transaction.
        ruleNodeEntityRepository.saveAndFlush(currentRuleNodeEntity);
        return currentRuleNodeEntity;
    }

    private void updateValidation(RuleNodeEntity ruleNodeEntity) {
        Validate.isTrue(!StringUtils.isBlank(ruleNodeEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
        Integer type =  ruleNodeEntity.getType();
        Validate.notNull(type, "修改信息时，节点定义类型不能为空！");
        if(type == 2){
            Validate.notNull(ruleNodeEntity.getSourceType(), "修改信息时，节点定义工作逻辑类型不能为空！");
        }
    }
    @Override
    @Transactional
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        // A blank id throws, but an id with no stored record is ignored without error.
        RuleNodeEntity current = this.findById(id);
        if (current != null) {
            ruleNodeEntityRepository.delete(current);
        }
    }

    @Override
    public void deleteByIds(String[] ids) {
        // A null or empty array is rejected; the rows are removed by the repository's id query and
        // then flushed.
        Validate.isTrue((ids != null && ids.length > 0), "进行删除时，必须给定至少一个主键信息!!");
        ruleNodeEntityRepository.deleteByIds(ids);
        ruleNodeEntityRepository.flush();
    }


    @Override public Set<RuleNodeEntity> findDetailsByTemplateNode(String templateNode) {
        // A blank key yields a new, empty, mutable HashSet, never null.
        if (StringUtils.isBlank(templateNode)) {
            return Sets.newHashSet();
        }
        return ruleNodeEntityRepository.findDetailsByTemplateNode(templateNode);
    }




    @Override public Set<RuleNodeEntity> findDetailsByDefinition(String definition) {
        if (StringUtils.isBlank(definition)) {
            return Sets.newHashSet();
        }
        return ruleNodeEntityRepository.findDetailsByDefinition(definition);
    }



    @Override
    public RuleNodeEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return ruleNodeEntityRepository.findDetailsById(id);
    }

    @Override
    public RuleNodeEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<RuleNodeEntity> op = ruleNodeEntityRepository.findById(id);
        // Unwraps the Optional so a missing record comes back as null, which deleteById relies on.
        return op.orElse(null);
    }

    @Override
    public RuleNodeEntity findByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        return ruleNodeEntityRepository.findByCode(code);
    }
}
