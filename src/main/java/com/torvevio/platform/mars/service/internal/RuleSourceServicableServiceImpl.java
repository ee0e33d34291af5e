/*
 * Creates, updates, looks up and deletes rule source servicable records, each holding a full
 * service method name, through one repository behind both servicable service interfaces. Create
 * and update each run a private validation first. Create requires an empty key and resets it to
 * null, while update requires a key. Both require a non-blank method name shorter than 256
 * characters. An update reloads the stored record, copies only the method name onto it and
 * flushes. Lookups return null for a blank key, and delete ignores keys that find nothing.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.mars.entity.RuleSourceServicableEntity;
import com.torvevio.platform.mars.repository.RuleSourceServicableEntityRepository;
import com.torvevio.platform.mars.service.RuleSourceServicableEntityService;
import com.torvevio.platform.mars.service.RuleSourceServicableService;

import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 规则类型原型可调服务类实现类
 */
@Service("RuleSourceServicableEntityServiceImpl")
public class RuleSourceServicableServiceImpl implements RuleSourceServicableService, RuleSourceServicableEntityService {


    @Autowired
    private RuleSourceServicableEntityRepository ruleSourceServicableEntityRepository;


    @Override
    @Transactional
    public RuleSourceServicableEntity create(RuleSourceServicableEntity ruleSourceServicableEntity) {
        return this.createForm(ruleSourceServicableEntity);
    }

    @Override
    @Transactional
    public RuleSourceServicableEntity createForm(RuleSourceServicableEntity ruleSourceServicableEntity) {
        // Validation can rewrite the entity's key, so it must run before the save. The argument
        // itself is returned afterwards.
        this.createValidation(ruleSourceServicableEntity);
        this.ruleSourceServicableEntityRepository.save(ruleSourceServicableEntity);
        return ruleSourceServicableEntity;
    }

    private void createValidation(RuleSourceServicableEntity ruleSourceServicableEntity) {
        Validate.notNull(ruleSourceServicableEntity,
                "进行当前操作时，信息对象必须传入!!");
        Validate.isTrue(StringUtils.isBlank(ruleSourceServicableEntity.getId()),
                "添加信息时，当期信息的数据编号（主键）不能有值！");
        //新增时将Id置为null
        ruleSourceServicableEntity.setId(null);
        // 校验 servicableMethod 不能为空，且长度小于256
        String servicableMethod = ruleSourceServicableEntity.getServicableMethod();
        Validate.notBlank(servicableMethod, "添加信息时，完整的服务源方法名不能为空！");
        // The limit is strict: a 255-character name passes, while a 256-character name fails with
        // IllegalArgumentException.
        Validate.isTrue((servicableMethod == null || servicableMethod.length() < 256), "完整的服务源方法名,在进行添加时填入值超过了限定长度(256)，请检查!");
    }

    @Override
    @Transactional
    public RuleSourceServicableEntity update(RuleSourceServicableEntity ruleSourceServicableEntity) {
        return this.updateForm(ruleSourceServicableEntity);
    }

    @Override
    @Transactional
    public RuleSourceServicableEntity updateForm(RuleSourceServicableEntity ruleSourceServicableEntity) {
        this.updateValidation(ruleSourceServicableEntity);
        String currentId = ruleSourceServicableEntity.getId();
        Optional<RuleSourceServicableEntity> op_currentRuleSourceServicableEntity = this.ruleSourceServicableEntityRepository.findById(currentId);
        RuleSourceServicableEntity currentRuleSourceServicableEntity = op_currentRuleSourceServicableEntity.orElse(null);
        // A key with no stored record raises NullPointerException here, after the submitted method
        // name has already passed validation.
        currentRuleSourceServicableEntity = Validate.notNull(currentRuleSourceServicableEntity,
                "未发现指定的原始模型对象信");
        // Only the method name is copied onto the loaded record, so any other field set on the
        // argument is ignored.
        currentRuleSourceServicableEntity.setServicableMethod(ruleSourceServicableEntity.getServicableMethod());
        this.ruleSourceServicableEntityRepository.saveAndFlush(currentRuleSourceServicableEntity);

        return currentRuleSourceServicableEntity;
    }

    private void updateValidation(RuleSourceServicableEntity ruleSourceServicableEntity) {
        Validate.isTrue(!StringUtils.isBlank(ruleSourceServicableEntity.getId()),
                "修改信息时，当期信息的数据编号（主键）必须有值！");
        // 完整的服务源方法名不能为空
        Validate.notBlank(ruleSourceServicableEntity.getServicableMethod(), "修改信息时，完整的服务源方法名不能为空！");
        // This is the same strict bound as on create, so a 256-character name is rejected on
        // update as well.
        Validate.isTrue((ruleSourceServicableEntity.getServicableMethod() == null
                || ruleSourceServicableEntity.getServicableMethod().length() < 256), "完整的服务源方法名,在进行修改时填入值超过了限定长度(256)，请检查!");
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        // An absent record is skipped silently. The notBlank check above throws only for a null or
        // blank id, never for an unknown one.
        RuleSourceServicableEntity current = this.findById(id);
        if (current != null) {
            this.ruleSourceServicableEntityRepository.delete(current);
        }
    }

    @Override
    public RuleSourceServicableEntity findDetailsById(String id) {
        // A blank id short-circuits to null without reaching the repository's detail query.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return this.ruleSourceServicableEntityRepository.findDetailsById(id);
    }

    @Override
    public RuleSourceServicableEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<RuleSourceServicableEntity> op = this.ruleSourceServicableEntityRepository.findById(id);
        return op.orElse(null);
    }
}
