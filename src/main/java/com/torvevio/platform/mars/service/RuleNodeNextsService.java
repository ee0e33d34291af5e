package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleNodeNextsEntity;

import java.util.Set;

/**
 * 规则节点NEXT
 */
public interface RuleNodeNextsService {
  /**
   * 创建一个新的规则节点NEXT实体 RuleNodeNextsEntity模型对象
   * （包括了可能的第三方系统调用、复杂逻辑处理等） 并且在创建的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将存入数据库，并
   * 维护好相关的关系
   * 
   * @param ruleNodeNexts 需要保存的RuleNodeNexts实体 RuleNodeNextsEntity
   *          模型映射数据
   * @return 经过完整保存后的规则节点NEXT实体 RuleNodeNextsEntity 数据
   */
  public RuleNodeNextsEntity create(RuleNodeNextsEntity ruleNodeNexts);

  /**
   * 创建一个新的规则节点NEXT实体 RuleNodeNextsEntity模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等），并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param ruleNodeNexts 需要保存RuleNodeNexts实体 RuleNodeNextsEntity 模型映射数据
   * 
   * @return 经过完整保存后的RuleNodeNexts实体 RuleNodeNextsEntity 数据
   */
  public RuleNodeNextsEntity createForm(RuleNodeNextsEntity ruleNodeNexts);

  /**
   * 更新一个已有的规则节点NEXT实体 RuleNodeNextsEntity模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等），并且在更新的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将被完整的更新到数据库中，并
   * 维护好相关的关系
   * 
   * @param ruleNodeNexts 需要更新的RuleNodeNexts实体 RuleNodeNextsEntity
   *          模型映射数据
   * 
   * @return 经过完整更新后的RuleNodeNexts实体 RuleNodeNextsEntity 数据
   */
  public RuleNodeNextsEntity update(RuleNodeNextsEntity ruleNodeNexts);

  /**
   * 更新一个已有的RuleNodeNexts实体 RuleNodeNextsEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 并且在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作 （即关联外键构建操作）；
   * 在该方法返回后，该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleNodeNexts 需要保存的RuleNodeNexts实体 RuleNodeNextsEntity
   *          模型映射数据
   * @return 经过完整保存后的RuleNodeNexts实体 RuleNodeNextsEntity 数据
   */
  public RuleNodeNextsEntity updateForm(RuleNodeNextsEntity ruleNodeNexts);
  /**
   * 根据起始节点查询节点下一个的数据
   * @param fromNode 起始节点
   * @return 返回下一个的节点数据
   */
  public Set<RuleNodeNextsEntity> findDetailsByFromNode(@ServiceMethodParam(name = "fromNode") String fromNode);
  /**
   * 根据末尾的节点查询上一节点数据
   * @param toNode 末尾节点
   * @return 返回上一个节点
   */
  public Set<RuleNodeNextsEntity> findDetailsByToNode(@ServiceMethodParam(name = "toNode") String toNode);
  /**
   * 根据主键查询具体下一步节点内容
   * @param id 唯一标识
   * @return 返回具体节点内容
   */
  public RuleNodeNextsEntity findDetailsById(@ServiceMethodParam(name = "id") String id);
  /**
   * 根据主键查询具体下一步节点内容
   * @param id 唯一标识
   * @return 返回具体节点内容
   */
  public RuleNodeNextsEntity findById(String id);
  /**
   * 根据起始节点和末尾节点查询内容
   * @param from 开始节点
   * @param to 结束节点
   * @return 返回具体节点内容
   */
  public RuleNodeNextsEntity findByFromAndTo(String from, String to);
  /**
   * 根据主键删除节点
   * @param id 唯一标识
   */
  public void deleteById(String id);
  /**
   * 根据起始节点执行批量删除方法
   * @param fromNodes 批量起始节点
   */
  public void deleteByFromNodes(String[] fromNodes);
}
