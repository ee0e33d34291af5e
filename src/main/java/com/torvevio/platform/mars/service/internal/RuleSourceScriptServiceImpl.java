/*
 * Stores, updates, looks up and deletes rule source script records through one repository, and
 * serves as both script service interfaces under a single bean name. Creation checks that no key
 * is supplied, then saves the given object. An update reloads the stored record by key and copies
 * only the script text onto it, so other submitted fields are dropped. Lookups return null or an
 * empty set for a blank key or script instead of querying.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.mars.entity.RuleSourceScriptEntity;
import com.torvevio.platform.mars.repository.RuleSourceScriptEntityRepository;
import com.torvevio.platform.mars.service.RuleSourceScriptEntityService;
import com.torvevio.platform.mars.service.RuleSourceScriptService;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 规则类型原型服务实现类
 *
 */
@Service("RuleSourceScriptEntityServiceImpl")
public class RuleSourceScriptServiceImpl implements RuleSourceScriptService, RuleSourceScriptEntityService {

  @Autowired
  private RuleSourceScriptEntityRepository ruleSourceScriptRepository;

  @Override
  @Transactional
  public RuleSourceScriptEntity create(RuleSourceScriptEntity ruleSourceScript) {
    return this.createForm(ruleSourceScript);
  }

  @Override
  @Transactional
  public RuleSourceScriptEntity createForm(
      RuleSourceScriptEntity ruleSourceScript) {
    // Validation runs before the save so that a caller-supplied key never reaches the repository.
    // The argument itself is returned afterwards, not the repository's return value.
    this.createValidation(ruleSourceScript);
    this.ruleSourceScriptRepository.save(ruleSourceScript);
    return ruleSourceScript;
  }

  private void createValidation(RuleSourceScriptEntity ruleSourceScript) {
    Validate.notNull(ruleSourceScript,
        "进行当前操作时，信息对象必须传入!!");
    Validate.isTrue(StringUtils.isBlank(ruleSourceScript.getId()),
        "添加信息时，当期信息的数据编号（主键）不能有值！");
    // A blank key such as "" or "  " passes the check above and is reset to null here, so the
    // record is saved without an empty-string key.
    ruleSourceScript.setId(null);
  }

  @Override
  @Transactional
  public RuleSourceScriptEntity update(RuleSourceScriptEntity ruleSourceScript) {
    return this.updateForm(ruleSourceScript);
  }

  @Override
  @Transactional
  public RuleSourceScriptEntity updateForm(
      RuleSourceScriptEntity ruleSourceScript) {
    this.updateValidation(ruleSourceScript);
    String currentId = ruleSourceScript.getId();
    // The stored record is reloaded and only its script is overwritten, so callers cannot change
    // other columns through this method. A key with no stored record ends in a
    // NullPointerException from Validate.notNull.
    Optional<RuleSourceScriptEntity> op_currentRuleSourceScriptEntity = this.ruleSourceScriptRepository.findById(currentId);
    RuleSourceScriptEntity currentRuleSourceScriptEntity = op_currentRuleSourceScriptEntity.orElse(null);
    currentRuleSourceScriptEntity = Validate.notNull(currentRuleSourceScriptEntity,
        "未发现指定的原始模型对象信");
    currentRuleSourceScriptEntity.setScript(ruleSourceScript.getScript());
    // saveAndFlush pushes the change to the database immediately rather than at commit.
    this.ruleSourceScriptRepository.saveAndFlush(currentRuleSourceScriptEntity);
    return currentRuleSourceScriptEntity;
  }

  private void updateValidation(RuleSourceScriptEntity ruleSourceScript) {
    Validate.isTrue(!StringUtils.isBlank(ruleSourceScript.getId()),
        "修改信息时，当期信息的数据编号（主键）必须有值！");

  }

  @Override
  public Set<RuleSourceScriptEntity> findDetailsByScript(String script) {
    // A blank script returns a new empty mutable set without touching the repository.
    if (StringUtils.isBlank(script)) {
      return Sets.newHashSet();
    }
    return this.ruleSourceScriptRepository.findDetailsByScript(script);
  }

  @Override
  public RuleSourceScriptEntity findDetailsById(String id) {
    if (StringUtils.isBlank(id)) {
      return null;
    }
    return this.ruleSourceScriptRepository.findDetailsById(id);
  }

  @Override
  public RuleSourceScriptEntity findById(String id) {
    if (StringUtils.isBlank(id)) {
      return null;
    }
    Optional<RuleSourceScriptEntity> op = this.ruleSourceScriptRepository.findById(id);
    return op.orElse(null);
  }

  @Override
  @Transactional
  public void deleteById(String id) {
    // A null id throws NullPointerException and a blank id throws IllegalArgumentException, both
    // before any lookup.
    Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
    // The lookup reuses findById, so deleting a key that matches nothing does nothing and reports
    // nothing.
    RuleSourceScriptEntity current = this.findById(id);
    if (current != null) {
      this.ruleSourceScriptRepository.delete(current);
    }
  }

}
