/*
 * Creates, edits, reads and deletes RuleLockNodeEntity records, where each record carries a lock
 * expression. Writes go through createForm or updateForm, reached directly or via create and
 * update, and are checked before the repository is called. The expression must be non-blank and
 * shorter than 128 characters on both paths, and it is the only field an update copies.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleLockNodeEntity;
import com.torvevio.platform.mars.repository.RuleLockNodeEntityRepository;
import com.torvevio.platform.mars.service.RuleLockNodeService;

import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @RuleLockNodeService 的服务实现
 */
@Service("RuleLockNodeServiceImpl")
public class RuleLockNodeServiceImpl implements RuleLockNodeService {

  @Autowired
  private RuleLockNodeEntityRepository ruleLockNodeEntityRepository;

  @Override
  @Transactional
  public RuleLockNodeEntity create(RuleLockNodeEntity ruleLockNodeEntity) {
    // Forwards to createForm, so both create paths share validation and saving.
    return createForm(ruleLockNodeEntity);
  }

  @Override
  @Transactional
  @NebulaServiceMethod(
      name = "RuleLockNodeEntityService.createForm",
      desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）",
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.WRITE
  )
  public RuleLockNodeEntity createForm(RuleLockNodeEntity ruleLockNodeEntity) {
    createValidation(ruleLockNodeEntity);
    ruleLockNodeEntityRepository.save(ruleLockNodeEntity);

    // The instance passed in is returned, not the value save returns.
    return ruleLockNodeEntity;
  }

  private void createValidation(RuleLockNodeEntity ruleLockNodeEntity) {
    Validate.notNull(ruleLockNodeEntity, "进行当前操作时，信息对象必须传入!!");
    Validate.isTrue(StringUtils.isBlank(ruleLockNodeEntity.getId()),
        "添加信息时，当期信息的数据编号（主键）不能有值！");
    // Clears ids that were empty or whitespace, so save always receives a null id.
    ruleLockNodeEntity.setId(null);

    Validate.notBlank(ruleLockNodeEntity.getExpression(), "添加信息时，锁表达式不能为空！");
    // Strict bound: a 127-character expression is accepted, a 128-character one is rejected.
    Validate.isTrue(
        ruleLockNodeEntity.getExpression() == null || ruleLockNodeEntity.getExpression().length() < 128,
        "锁表达式,在进行添加时填入值超过了限定长度(128)，请检查!");
  }

  @Override
  @Transactional
  @NebulaServiceMethod(
      name = "RuleLockNodeEntityService.update",
      desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等",
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.WRITE
  )
  public RuleLockNodeEntity update(RuleLockNodeEntity ruleLockNodeEntity) {
    // Forwards to updateForm for the lookup, copy and save.
    return updateForm(ruleLockNodeEntity);
  }

  @Override
  @Transactional
  public RuleLockNodeEntity updateForm(RuleLockNodeEntity ruleLockNodeEntity) {
    updateValidation(ruleLockNodeEntity);
    String currentId = ruleLockNodeEntity.getId();
    Optional<RuleLockNodeEntity> op_currentRuleLockNodeEntity =
        ruleLockNodeEntityRepository.findById(currentId);
    RuleLockNodeEntity currentRuleLockNodeEntity = op_currentRuleLockNodeEntity.orElse(null);
    // Validate.notNull returns its argument, and it throws if no stored record has this id, so the
    // update never inserts a new one.
    currentRuleLockNodeEntity = Validate.notNull(currentRuleLockNodeEntity, "未发现指定的原始模型对象信");

    // Only the expression moves from the argument to the stored entity; other fields on the
    // argument are not applied.
    currentRuleLockNodeEntity.setExpression(ruleLockNodeEntity.getExpression());
    // Flushing here makes database errors appear within this method call.
    ruleLockNodeEntityRepository.saveAndFlush(currentRuleLockNodeEntity);

    return currentRuleLockNodeEntity;
  }

  private void updateValidation(RuleLockNodeEntity ruleLockNodeEntity) {
    Validate.isTrue(!StringUtils.isBlank(ruleLockNodeEntity.getId()),
        "修改信息时，当期信息的数据编号（主键）必须有值！");

    Validate.notBlank(ruleLockNodeEntity.getExpression(), "修改信息时，锁表达式不能为空！");
    Validate.isTrue(
        ruleLockNodeEntity.getExpression() == null || ruleLockNodeEntity.getExpression().length() < 128,
        "锁表达式,在进行修改时填入值超过了限定长度(128)，请检查!");
  }

  @Override
  @NebulaServiceMethod(
      name = "RuleLockNodeEntityService.findDetailsById",
      desc = "按照主键进行详情查询（包括关联信息）",
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.READ
  )
  public RuleLockNodeEntity findDetailsById(@ServiceMethodParam(name = "id") String id) {
    // A blank id gives null without calling the repository.
    if (StringUtils.isBlank(id)) {
      return null;
    }
    return ruleLockNodeEntityRepository.findDetailsById(id);
  }

  @Override
  public RuleLockNodeEntity findById(String id) {
    if (StringUtils.isBlank(id)) {
      return null;
    }
    Optional<RuleLockNodeEntity> op = ruleLockNodeEntityRepository.findById(id);
    return op.orElse(null);
  }

  @Override
  @Transactional
  public void deleteById(String id) {
    Validate.notBlank(id, "进行删除时，必须给定主键信息!!");

    // Uses findById so that blank handling and the missing-row case match reads; an unknown id
    // leaves nothing to delete.
    RuleLockNodeEntity current = findById(id);
    if (current != null) {
      ruleLockNodeEntityRepository.delete(current);
    }
  }

  @Override
  @Transactional
  public void deleteByIds(String[] ids) {
    Validate.notNull(ids, "进行删除时，必须给定主键信息(支持多个)!!");
    // A blank entry makes deleteById throw and stops the loop; unknown ids are skipped quietly.
    for (String id : ids) {
      deleteById(id);
    }
  }
}
