/*
 * Stores named context values for a form instance, keyed by instance id and name. save first
 * checks that the instance exists. Then, for each supplied entry, it looks up a record with the
 * same name and either updates its value or creates a new one bound to the instance, returning the
 * saved records in input order. The two lookup methods return an empty list or null for blank
 * arguments instead of failing, while delete requires both keys and an existing record.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.kuiper.entity.InstanceContextEntity;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.starter.repository.InstanceContextRepository;
import com.torvevio.platform.kuiper.starter.repository.InstanceRepository;
import com.torvevio.platform.kuiper.starter.service.InstanceContextService;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 实例上下文管理：一个表单实例下按名称保存上下文的值，同名再次保存时覆盖原值
 */
@Service("InstanceContextServiceImpl")
public class InstanceContextServiceImpl implements InstanceContextService {

  @Autowired
  private InstanceContextRepository instanceContextRepository;
  @Autowired
  private InstanceRepository instanceRepository;

  @Override
  @Transactional
  public List<InstanceContextEntity> save(String instanceId, List<InstanceContextEntity> instanceContexts) {
    Validate.notBlank(instanceId, "保存实例上下文时，表单实例ID必须传入");
    InstanceEntity instance = instanceRepository.findById(instanceId).orElse(null);
    Validate.notNull(instance, "未找到指定的表单实例，请检查!!");
    List<InstanceContextEntity> saved = new ArrayList<>();
    // A null list is accepted only after the instance check has passed, and it yields an empty
    // result.
    if (instanceContexts == null) {
      return saved;
    }
    for (InstanceContextEntity instanceContext : instanceContexts) {
      // A blank name stops the whole save with an exception thrown inside the transaction,
      // including entries already handled in this call.
      Validate.notBlank(instanceContext.getName(), "实例上下文的名称必须传入");
      InstanceContextEntity current = instanceContextRepository.findByInstanceIdAndName(instanceId, instanceContext.getName());
      if (current == null) {
        current = new InstanceContextEntity();
        current.setInstance(instance);
        current.setName(instanceContext.getName());
      }
      // Only the value is taken from the input; an existing record keeps its instance and name,
      // and a null value overwrites the stored one.
      current.setValue(instanceContext.getValue());
      saved.add(instanceContextRepository.save(current));
    }
    return saved;
  }

  @Override
  public List<InstanceContextEntity> findByInstanceId(String instanceId) {
    if (StringUtils.isBlank(instanceId)) {
      return new ArrayList<>();
    }
    return instanceContextRepository.findByInstanceId(instanceId);
  }

  @Override
  public InstanceContextEntity findByInstanceIdAndName(String instanceId, String name) {
    if (StringUtils.isAnyBlank(instanceId, name)) {
      return null;
    }
    return instanceContextRepository.findByInstanceIdAndName(instanceId, name);
  }

  @Override
  @Transactional
  public void deleteByInstanceIdAndName(String instanceId, String name) {
    Validate.notBlank(instanceId, "删除实例上下文时，表单实例ID必须传入");
    Validate.notBlank(name, "删除实例上下文时，上下文名称必须传入");
    InstanceContextEntity current = instanceContextRepository.findByInstanceIdAndName(instanceId, name);
    // Deleting a name that does not exist is an error, not a no-op.
    Validate.notNull(current, "未找到指定的实例上下文，请检查!!");
    instanceContextRepository.delete(current);
  }
}
