/*
 * Creates, updates, reads and deletes timer node records, each holding a timer count and a time
 * unit, through one injected repository. Writes go through private validation that only checks the
 * id rule and that both fields are present. Update loads the stored row, copies the two fields
 * onto it and flushes. Lookups return null for blank or unknown ids. Bulk deletion loops over
 * single deletes, which reject blank ids.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleTimerNodeEntity;
import com.torvevio.platform.mars.repository.RuleTimerNodeEntityRepository;
import com.torvevio.platform.mars.service.RuleTimerNodeService;

import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * Service 实现
 */
@Service("RuleTimerNodeEntityServiceImpl")
public class RuleTimerNodeServiceImpl implements RuleTimerNodeService {

    @Autowired
    private RuleTimerNodeEntityRepository ruleTimerNodeEntityRepository;

    @Override
    @Transactional
    public RuleTimerNodeEntity create(RuleTimerNodeEntity ruleTimerNodeEntity) {
        // Delegates unchanged, so create and createForm share one validation and save path.
        return createForm(ruleTimerNodeEntity);
    }

    @Override
    @Transactional
    @NebulaServiceMethod(name = "RuleTimerNodeEntityService.createForm", desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）", returnPropertiesFilter = "", scope = NebulaServiceMethod.ScopeType.WRITE)
    public RuleTimerNodeEntity createForm(RuleTimerNodeEntity ruleTimerNodeEntity) {
        // If validation throws, save is never reached and no row is written.
        this.createValidation(ruleTimerNodeEntity);
        ruleTimerNodeEntityRepository.save(ruleTimerNodeEntity);
        // Returns the argument instance, not the object save returns.
        return ruleTimerNodeEntity;
    }

    /**
     * 描述：对创建请求进行基础性验证
     *
     * @param ruleTimerNodeEntity
     */
    private void createValidation(RuleTimerNodeEntity ruleTimerNodeEntity) {
        Validate.notNull(ruleTimerNodeEntity, "进行当前操作时，信息对象必须传入!!");
        // Creation accepts only a blank id; a non-blank id throws IllegalArgumentException.
        Validate.isTrue(StringUtils.isBlank(ruleTimerNodeEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        // A whitespace-only id passes the check above, so it is cleared to null before save.
        ruleTimerNodeEntity.setId(null);

        // Both values are checked only for presence, not for range, so any non-null time unit is
        // accepted.
        Validate.notNull(ruleTimerNodeEntity.getTimerCount(), "添加信息时，锁表达式不能为空！");
        Validate.notNull(ruleTimerNodeEntity.getTimeUnit(), "添加信息时，时间单位：1：秒；2：分；3：小时；4：天；其它值无效不能为空！");
    }

    @Override
    @Transactional
    @NebulaServiceMethod(name = "RuleTimerNodeEntityService.update", desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等", returnPropertiesFilter = "", scope = NebulaServiceMethod.ScopeType.WRITE)
    public RuleTimerNodeEntity update(RuleTimerNodeEntity ruleTimerNodeEntity) {
        // update and updateForm share one path; only update carries the service method annotation.
        return updateForm(ruleTimerNodeEntity);
    }

    @Override
    @Transactional
    public RuleTimerNodeEntity updateForm(RuleTimerNodeEntity ruleTimerNodeEntity) {
        this.updateValidation(ruleTimerNodeEntity);
        String currentId = ruleTimerNodeEntity.getId();
        // A blank id has already been rejected by updateValidation, so findById always receives a
        // non-blank key.
        Optional<RuleTimerNodeEntity> op_currentRuleTimerNodeEntity = ruleTimerNodeEntityRepository.findById(currentId);

        RuleTimerNodeEntity currentRuleTimerNodeEntity = op_currentRuleTimerNodeEntity.orElse(null);
        // An unknown id ends in a NullPointerException from Validate.notNull rather than an
        // insert.
        currentRuleTimerNodeEntity = Validate.notNull(currentRuleTimerNodeEntity, "未发现指定的原始模型对象信");

        // Only timerCount and timeUnit are copied; other stored fields keep their current values.
        currentRuleTimerNodeEntity.setTimerCount(ruleTimerNodeEntity.getTimerCount());
        currentRuleTimerNodeEntity.setTimeUnit(ruleTimerNodeEntity.getTimeUnit());
        // Flushing inside the transaction makes database errors appear from this call rather than
        // at commit.
        ruleTimerNodeEntityRepository.saveAndFlush(currentRuleTimerNodeEntity);

        return currentRuleTimerNodeEntity;
    }

    /**
     * 描述：对修改请求进行基础性验证
     *
     * @param ruleTimerNodeEntity
     */
    private void updateValidation(RuleTimerNodeEntity ruleTimerNodeEntity) {
        // Unlike createValidation, the id must be non-blank here; the two field checks are the
        // same.
        Validate.isTrue(!StringUtils.isBlank(ruleTimerNodeEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
        Validate.notNull(ruleTimerNodeEntity.getTimerCount(), "修改信息时，锁表达式不能为空！");
        Validate.notNull(ruleTimerNodeEntity.getTimeUnit(), "修改信息时，时间单位：1：秒；2：分；3：小时；4：天；其它值无效不能为空！");
    }

    @Override
    @NebulaServiceMethod(name = "RuleTimerNodeEntityService.findDetailsById", desc = "按照主键进行详情查询（包括关联信息）", returnPropertiesFilter = "", scope = NebulaServiceMethod.ScopeType.READ)
    public RuleTimerNodeEntity findDetailsById(@ServiceMethodParam(name = "id") String id) {
        // Blank ids return null without a repository call.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return ruleTimerNodeEntityRepository.findDetailsById(id);
    }

    @Override
    public RuleTimerNodeEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<RuleTimerNodeEntity> op = ruleTimerNodeEntityRepository.findById(id);
        // A missing row also yields null.
        return op.orElse(null);
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        // A blank id throws before the lookup, while a valid id with no stored row is skipped
        // without error.
        Validate.notBlank(id,"进行删除时，必须给定主键信息!!");
        RuleTimerNodeEntity current = findById(id);
        if (current != null) {
            ruleTimerNodeEntityRepository.delete(current);
        }
    }

    @Override
    @Transactional
    public void deleteByIds(String[] ids) {
        // A null array throws NullPointerException, and an empty array deletes nothing.
        Validate.notNull(ids, "进行删除时，必须给定主键信息(支持多个)!!");
        for (String id : ids) {
            // Each element goes through deleteById, so the loop stops at the first blank element:
            // for ids a, blank, b, only a is deleted before the exception, and b is never reached.
            this.deleteById(id);
        }
    }
}
