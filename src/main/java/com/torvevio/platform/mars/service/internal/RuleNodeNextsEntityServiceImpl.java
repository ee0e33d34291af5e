/*
 * Creates, updates, deletes and looks up links between rule nodes, each carrying a sort order, a
 * line type, optional conditions and exceptions text, and from and to nodes, stored through
 * RuleNodeNextsEntityRepository. create and update delegate to createForm and updateForm, which
 * run matching field checks with Commons Lang Validate and then persist. On create the project
 * name is stamped onto the new link; update loads the stored link by id and copies six fields onto
 * it. Deletion works by a single id or in bulk by starting nodes, and lookups answer a blank key
 * with an empty set or null without touching the repository.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.mars.entity.RuleNodeNextsEntity;
import com.torvevio.platform.mars.repository.RuleNodeNextsEntityRepository;
import com.torvevio.platform.mars.service.RuleNodeNextsEntityService;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * RuleNodeNextsEntityService业务代码接口实现
 */
@Service("RuleNodeNextsEntityServiceImpl")
public class RuleNodeNextsEntityServiceImpl implements RuleNodeNextsEntityService {

    @Autowired
    private RuleNodeNextsEntityRepository ruleNodeNextsEntityRepository;


    @Override
    @Transactional
    public RuleNodeNextsEntity create(RuleNodeNextsEntity ruleNodeNextsEntity) {
        // Delegating keeps one path, so both entry points share the same checks and project name
        // stamping.
        return this.createForm(ruleNodeNextsEntity);
    }

    @Override
    @Transactional
    public RuleNodeNextsEntity createForm(RuleNodeNextsEntity ruleNodeNextsEntity) {
        this.createValidation(ruleNodeNextsEntity);
        // Set after validation, overwriting any caller value; the saved instance is the one
        // returned.
        ruleNodeNextsEntity.setProjectName(ApplicationContextUtils.getProjectName());
        ruleNodeNextsEntityRepository.save(ruleNodeNextsEntity);
        return ruleNodeNextsEntity;
    }

    private void createValidation(RuleNodeNextsEntity ruleNodeNextsEntity) {
        Validate.notNull(ruleNodeNextsEntity, "进行当前操作时，信息对象必须传入!!");
        // A non-blank id is rejected, while an empty or whitespace-only id passes and is cleared
        // to null on the next line.
        Validate.isTrue(StringUtils.isBlank(ruleNodeNextsEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        ruleNodeNextsEntity.setId(null);
        // sort and lineType must both be present; conditions and exceptions may stay null.
        Validate.notNull(ruleNodeNextsEntity.getSort(), "添加信息时，连接线的判定顺序不能为空！");
        Validate.notNull(ruleNodeNextsEntity.getLineType(), "添加信息时，线条类型(1：正常线；2：异常线)不能为空！");
        // The check is strictly less than 255, so text of at most 254 characters passes, e.g. 254
        // passes and 255 fails.
        Validate.isTrue(ruleNodeNextsEntity.getConditions() == null || ruleNodeNextsEntity.getConditions().length() < 255, "流转表达式（流转条件）,在进行添加时填入值超过了限定长度(255)，请检查!");
        Validate.isTrue(ruleNodeNextsEntity.getExceptions() == null || ruleNodeNextsEntity.getExceptions().length() < 255, "异常线支持的完整异常类型,在进行添加时填入值超过了限定长度(255)，请检查!");
    }

    @Override
    @Transactional
    public RuleNodeNextsEntity update(RuleNodeNextsEntity ruleNodeNextsEntity) {
        return this.updateForm(ruleNodeNextsEntity);
    }

    @Override
    @Transactional
    public RuleNodeNextsEntity updateForm(RuleNodeNextsEntity ruleNodeNextsEntity) {
        // Unlike createValidation, this runs no null check on the argument itself before reading
        // its id.
        this.updateValidation(ruleNodeNextsEntity);
        String currentId = ruleNodeNextsEntity.getId();
        Optional<RuleNodeNextsEntity> op_currentRuleNodeNextsEntity = ruleNodeNextsEntityRepository.findById(currentId);
        RuleNodeNextsEntity currentRuleNodeNextsEntity = op_currentRuleNodeNextsEntity.orElse(null);
        // An unknown id makes Validate.notNull throw; on success all six editable fields,
        // including fromNode and toNode, are overwritten, so a null in the argument clears the
        // stored value.
        currentRuleNodeNextsEntity = Validate.notNull(currentRuleNodeNextsEntity, "未发现指定的原始模型对象信");
        currentRuleNodeNextsEntity.setSort(ruleNodeNextsEntity.getSort());
        currentRuleNodeNextsEntity.setLineType(ruleNodeNextsEntity.getLineType());
        currentRuleNodeNextsEntity.setConditions(ruleNodeNextsEntity.getConditions());
        currentRuleNodeNextsEntity.setExceptions(ruleNodeNextsEntity.getExceptions());
        currentRuleNodeNextsEntity.setFromNode(ruleNodeNextsEntity.getFromNode());
        currentRuleNodeNextsEntity.setToNode(ruleNodeNextsEntity.getToNode());
        // saveAndFlush writes the change to the database immediately within the transaction.
        ruleNodeNextsEntityRepository.saveAndFlush(currentRuleNodeNextsEntity);
        return currentRuleNodeNextsEntity;
    }

    private void updateValidation(RuleNodeNextsEntity ruleNodeNextsEntity) {
        // The same rules as on create apply here, except that the id must now be present.
        Validate.isTrue(!StringUtils.isBlank(ruleNodeNextsEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
        Validate.notNull(ruleNodeNextsEntity.getSort(), "修改信息时，连接线的判定顺序不能为空！");
        Validate.notNull(ruleNodeNextsEntity.getLineType(), "修改信息时，线条类型(1：正常线；2：异常线)不能为空！");
        Validate.isTrue(ruleNodeNextsEntity.getConditions() == null || ruleNodeNextsEntity.getConditions().length() < 255, "流转表达式（流转条件）,在进行修改时填入值超过了限定长度(255)，请检查!");
        Validate.isTrue(ruleNodeNextsEntity.getExceptions() == null || ruleNodeNextsEntity.getExceptions().length() < 255, "异常线支持的完整异常类型,在进行修改时填入值超过了限定长度(255)，请检查!");
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        // A blank id throws, but an id with no stored link is ignored without error.
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        RuleNodeNextsEntity current = this.findById(id);
        if (current != null) {
            ruleNodeNextsEntityRepository.delete(current);
        }
    }

    @Override
    @Transactional
    public void deleteByFromNodes(String[] fromNodes) {
        // A null or empty array is rejected; every link starting at any of the given nodes is
        // removed by the repository query and flushed at once.
        Validate.isTrue((fromNodes != null && fromNodes.length > 0), "删除节点连线时，至少传入一个开始节点信息的编号");
        ruleNodeNextsEntityRepository.deleteByFromNodes(fromNodes);
        ruleNodeNextsEntityRepository.flush();
    }


    /**
     * A blank node yields a new, empty, mutable HashSet rather than null, so callers can iterate
     * without a check.
     */
    @Override public Set<RuleNodeNextsEntity> findDetailsByFromNode(String fromNode) {
        if (StringUtils.isBlank(fromNode)) {
            return Sets.newHashSet();
        }
        return ruleNodeNextsEntityRepository.findDetailsByFromNode(fromNode);
    }




    /**
     * Same blank-key rule as findDetailsByFromNode, but matching on the end node.
     */
    @Override public Set<RuleNodeNextsEntity> findDetailsByToNode(String toNode) {
        if (StringUtils.isBlank(toNode)) {
            return Sets.newHashSet();
        }
        return ruleNodeNextsEntityRepository.findDetailsByToNode(toNode);
    }



    @Override
    public RuleNodeNextsEntity findDetailsById(String id) {
        // A blank id returns null without a query.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return ruleNodeNextsEntityRepository.findDetailsById(id);
    }

    @Override
    public RuleNodeNextsEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<RuleNodeNextsEntity> op = ruleNodeNextsEntityRepository.findById(id);
        // Unwraps the Optional so a missing link comes back as null, which deleteById relies on.
        return op.orElse(null);
    }

    @Override public RuleNodeNextsEntity findByFromAndTo(String fromCode, String toCode) {
        // Both codes must be non-blank; if either is blank the result is null and the repository
        // is not called.
        if(StringUtils.isBlank(fromCode) || StringUtils.isBlank(toCode)){
            return null;
        }
        return this.ruleNodeNextsEntityRepository.findByFromAndTo(fromCode,toCode);
    }
}
