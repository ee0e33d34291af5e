/*
 * Creates, edits, reads and deletes RuleConcurrentAggregationEntity records through their
 * repository, checking input before each write. create and update only forward to createForm and
 * updateForm, which validate and then hand the entity to the repository. paramName is the only
 * field updateForm copies, and it must be non-blank and shorter than 64 characters on both paths.
 * Lookups with a blank id return null without querying, and deleting an unknown id does nothing.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleConcurrentAggregationEntity;
import com.torvevio.platform.mars.repository.RuleConcurrentAggregationEntityRepository;
import com.torvevio.platform.mars.service.RuleConcurrentAggregationService;

import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @RuleConcurrentAggregationService 的服务实现
 */
@Service("RuleConcurrentAggregationServiceImpl")
public class RuleConcurrentAggregationServiceImpl implements RuleConcurrentAggregationService {

  @Autowired
  private RuleConcurrentAggregationEntityRepository ruleConcurrentAggregationEntityRepository;

  @Override
  @Transactional
  public RuleConcurrentAggregationEntity create(RuleConcurrentAggregationEntity ruleConcurrentAggregationEntity) {
    // Delegates entirely to createForm, so both entry points share one validation and save path.
    return createForm(ruleConcurrentAggregationEntity);
  }

  @Override
  @Transactional
  @NebulaServiceMethod(
      name = "RuleConcurrentAggregationEntityService.createForm",
      desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）",
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.WRITE
  )
  public RuleConcurrentAggregationEntity createForm(RuleConcurrentAggregationEntity ruleConcurrentAggregationEntity) {
    // Validation runs first, so nothing reaches the repository unless the entity is present, has
    // no id and has a valid paramName.
    createValidation(ruleConcurrentAggregationEntity);
    ruleConcurrentAggregationEntityRepository.save(ruleConcurrentAggregationEntity);

    // Returns the caller's own instance rather than the value save returns.
    return ruleConcurrentAggregationEntity;
  }

  private void createValidation(RuleConcurrentAggregationEntity ruleConcurrentAggregationEntity) {
    Validate.notNull(ruleConcurrentAggregationEntity, "进行当前操作时，信息对象必须传入!!");
    Validate.isTrue(StringUtils.isBlank(ruleConcurrentAggregationEntity.getId()),
        "添加信息时，当期信息的数据编号（主键）不能有值！");
    // A whitespace-only id passes the check above; clearing it here means the entity always
    // reaches save with a null id.
    ruleConcurrentAggregationEntity.setId(null);

    Validate.notBlank(ruleConcurrentAggregationEntity.getParamName(), "添加信息时，进行分流判定的上下文中参数依据,该参数只能是集合或者是数组。不能为空！");
    // The bound is strict: a 63-character paramName passes, a 64-character one is rejected.
    Validate.isTrue(
        ruleConcurrentAggregationEntity.getParamName() == null || ruleConcurrentAggregationEntity.getParamName().length() < 64,
        "进行分流判定的上下文中参数依据,该参数只能是集合或者是数组。,在进行添加时填入值超过了限定长度(64)，请检查!"
    );
  }

  @Override
  @Transactional
  @NebulaServiceMethod(
      name = "RuleConcurrentAggregationEntityService.update",
      desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等",
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.WRITE
  )
  public RuleConcurrentAggregationEntity update(RuleConcurrentAggregationEntity ruleConcurrentAggregationEntity) {
    // Forwards to updateForm, which does the lookup, the copy and the save.
    return updateForm(ruleConcurrentAggregationEntity);
  }

  @Override
  @Transactional
  public RuleConcurrentAggregationEntity updateForm(RuleConcurrentAggregationEntity ruleConcurrentAggregationEntity) {
    updateValidation(ruleConcurrentAggregationEntity);
    String currentId = ruleConcurrentAggregationEntity.getId();
    // The stored row is loaded by id; if none exists, Validate.notNull throws
    // NullPointerException, so an update never creates a record.
    Optional<RuleConcurrentAggregationEntity> op_currentRuleConcurrentAggregationEntity =
        ruleConcurrentAggregationEntityRepository.findById(currentId);
    RuleConcurrentAggregationEntity currentRuleConcurrentAggregationEntity = op_currentRuleConcurrentAggregationEntity.orElse(null);
    currentRuleConcurrentAggregationEntity = Validate.notNull(currentRuleConcurrentAggregationEntity, "未发现指定的原始模型对象信");

    // Only paramName is copied onto the loaded entity; any other field set on the argument is
    // ignored.
    currentRuleConcurrentAggregationEntity.setParamName(ruleConcurrentAggregationEntity.getParamName());
    // saveAndFlush writes the change at once, so a database error surfaces inside this call rather
    // than later.
    ruleConcurrentAggregationEntityRepository.saveAndFlush(currentRuleConcurrentAggregationEntity);

    return currentRuleConcurrentAggregationEntity;
  }

  private void updateValidation(RuleConcurrentAggregationEntity ruleConcurrentAggregationEntity) {
    // A non-blank id is required because updateForm looks the stored record up by it.
    Validate.isTrue(!StringUtils.isBlank(ruleConcurrentAggregationEntity.getId()),
        "修改信息时，当期信息的数据编号（主键）必须有值！");

    Validate.notBlank(ruleConcurrentAggregationEntity.getParamName(), "修改信息时，进行分流判定的上下文中参数依据,该参数只能是集合或者是数组。不能为空！");
    Validate.isTrue(
        ruleConcurrentAggregationEntity.getParamName() == null || ruleConcurrentAggregationEntity.getParamName().length() < 64,
        "进行分流判定的上下文中参数依据,该参数只能是集合或者是数组。,在进行修改时填入值超过了限定长度(64)，请检查!");
  }

  @Override
  @NebulaServiceMethod(
      name = "RuleConcurrentAggregationEntityService.findDetailsById",
      desc = "按照主键进行详情查询（包括关联信息）",
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.READ
  )
  public RuleConcurrentAggregationEntity findDetailsById(@ServiceMethodParam(name = "id") String id) {
    // Blank ids return null without a repository call.
    if (StringUtils.isBlank(id)) {
      return null;
    }
    return ruleConcurrentAggregationEntityRepository.findDetailsById(id);
  }

  @Override
  public RuleConcurrentAggregationEntity findById(String id) {
    // Same blank-id rule as findDetailsById; an id with no row also yields null through orElse.
    if (StringUtils.isBlank(id)) {
      return null;
    }
    Optional<RuleConcurrentAggregationEntity> op = ruleConcurrentAggregationEntityRepository.findById(id);
    return op.orElse(null);
  }

  @Override
  @Transactional
  public void deleteById(String id) {
    Validate.notBlank(id, "进行删除时，必须给定主键信息!!");

    // Looking the record up first means an id with no stored row is skipped instead of failing.
    RuleConcurrentAggregationEntity current = findById(id);
    if (current != null) {
      ruleConcurrentAggregationEntityRepository.delete(current);
    }
  }

  @Override
  @Transactional
  public void deleteByIds(String[] ids) {
    Validate.notNull(ids, "进行删除时，必须给定主键信息(支持多个)!!");
    // Each id goes through deleteById, so a blank entry throws and ends the loop, while ids with
    // no stored row are passed over.
    for (String id : ids) {
      deleteById(id);
    }
  }
}
