package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleTemplateGroupEntity;

import java.util.List;
import java.util.Set;

/**
 * 模板分组
 */
public interface RuleTemplateGroupService {
  /**
   * 批量创建新的模板分组实体 RuleTemplateGroupEntity 模型对象
   * （包括了可能的第三方系统调用、复杂逻辑处理等）
   * 并且在创建的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param list 需要保存的模板分组实体 RuleTemplateGroupEntity 模型映射数据集合
   * @return 经过完整保存后的模板分组实体 RuleTemplateGroupEntity 数据集合
   */
  public List<RuleTemplateGroupEntity> create(Set<RuleTemplateGroupEntity> list);

  /**
   * 创建一个新的模板分组实体 RuleTemplateGroupEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param ruleTemplateGroup 需要保存的模板分组实体 RuleTemplateGroupEntity 模型映射数据
   * @return 经过完整保存后的模板分组实体 RuleTemplateGroupEntity 数据
   */
  public RuleTemplateGroupEntity createForm(RuleTemplateGroupEntity ruleTemplateGroup);

  /**
   * 批量更新已有的模板分组实体 RuleTemplateGroupEntity 模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等），
   * 并且在更新的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作
   * （即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param list 需要保存的模板分组实体 RuleTemplateGroupEntity 模型映射数据集合
   * @return 经过完整保存后的模板分组实体 RuleTemplateGroupEntity 数据集合
   */
  public List<RuleTemplateGroupEntity> update(Set<RuleTemplateGroupEntity> list);

  /**
   * 更新一个已有的模板分组实体 RuleTemplateGroupEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等），
   * 在更新的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象
   * 的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleTemplateGroup 需要保存的模板分组实体 RuleTemplateGroupEntity 模型映射数据
   * @return 经过完整保存后的模板分组实体 RuleTemplateGroupEntity 数据
   */
  public RuleTemplateGroupEntity updateForm(RuleTemplateGroupEntity ruleTemplateGroup);

  /**
   * 按照主键查询
   * 
   * @param id 主键
   * @return 返回单个数据
   */
  public RuleTemplateGroupEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

  /**
   * 根据主键编号查询
   * 
   * @param id 主键
   * @return 返回数据
   */
  public RuleTemplateGroupEntity findById(String id);

  /**
   * 根据主键编号删除
   * 
   * @param id 编号
   */
  public void deleteById(String id);

  /**
   * 根据编码查询
   * 
   * @param code 编码
   * @return 返回数据
   */
  public RuleTemplateGroupEntity findByCode(@ServiceMethodParam(name = "code") String code);

  /**
   * 根据分组状态查询
   * 
   * @param groupStatus
   *          状态
   * @return 返回数据
   */
  public Set<RuleTemplateGroupEntity> findByGroupStatus(Integer groupStatus);

  /**
   * 根据节点类型和分组状态查询
   * 
   * @param type
   *          节点类型
   * @param groupStatus
   *          状态
   * @return 返回数据
   */
  public Set<RuleTemplateGroupEntity> findByTypeAndGroupStatus(Integer type, Integer groupStatus);
}
