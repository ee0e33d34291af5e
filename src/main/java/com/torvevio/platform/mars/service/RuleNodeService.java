package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleNodeEntity;

import java.util.Set;

/**
 * 描述service层需要考虑的是对外接口的输入和输出格式，对外接口应该是不变的
 */
public interface RuleNodeService {
  /**
   * 创建一个新的规则节点实体 RuleNodeEntity 模型对象 （包括了可能的第三方系统调用、复杂逻辑处理等）
   * 并且在创建的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将存入数据库，并
   * 维护好相关的关系
   * 
   * @param ruleNode 需要保存的 RuleNodeEntity 模型映射数据
   * @return 经过完整保存后的 RuleNodeEntity 数据
   */
  public RuleNodeEntity create(RuleNodeEntity ruleNode);

  /**
   * 创建一个新的规则节点实体 RuleNodeEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）。 并且在创建的过程中， 还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后， 该实体对象将存入数据库， 并维护好相关的关系
   * 
   * @param ruleNode 需要保存的 RuleNodeEntity 模型映射数据
   * @return 经过完整保存后的 RuleNodeEntity 数据
   */
  public RuleNodeEntity createForm(RuleNodeEntity ruleNode);

  /**
   * 更新一个已有的规则节点实体 RuleNodeEntity 模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在更新的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后，
   * 该实体对象将被完整的更新到数据库中，并 维护好相关的关系
   * 
   * @param ruleNode 需要保存的 RuleNodeEntity 模型映射数据
   * @return 经过完整保存后的 RuleNodeEntity 数据
   */
  public RuleNodeEntity update(RuleNodeEntity ruleNode);

  /**
   * 更新一个已有的规则节点实体 RuleNodeEntity
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作
   * （即关联外键构建操作）；在该方法返回后，该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleNode 需要保存的 RuleNodeEntity 模型映射数据
   * @return 经过完整保存后的 RuleNodeEntity 数据
   */
  public RuleNodeEntity updateForm(RuleNodeEntity ruleNode);

  /**
   * 根据模板节点查询规则节点详情
   * @param templateNode 模板节点
   * @return 返回规则节点集合
   */
  public Set<RuleNodeEntity> findDetailsByTemplateNode(@ServiceMethodParam(name = "templateNode") String templateNode);

  /**
   * 根据规则定义查询规则节点详情
   * @param definition 规则定义
   * @return 返回规则节点集合
   */
  public Set<RuleNodeEntity> findDetailsByDefinition(@ServiceMethodParam(name = "definition") String definition);

  /**
   * 按照主键进行详情查询（包括关联信息）
   * @param id 主键
   * @return 返回规则节点
   */
  public RuleNodeEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

  /**
   * 根据主键查询规则节点
   * @param id 主键
   * @return 返回规则节点
   */
  public RuleNodeEntity findById(String id);

  /**
   * 根据主键删除规则节点
   * @param id 主键
   */
  public void deleteById(String id);

  /**
   * 根据主键批量删除规则节点
   * @param ids 批量主键
   */
  void deleteByIds(String[] ids);

  /**
   * 根据编码查询规则节点
   * @param code 编码
   * @return 返回规则节点
   */
  public RuleNodeEntity findByCode(String code);
}
