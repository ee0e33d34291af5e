package com.torvevio.platform.mars.service;

import com.torvevio.platform.mars.entity.RuleTimerNodeEntity;

/**
 * 定时器节点参数定义业务逻辑接口层
 */
public interface RuleTimerNodeService {
  /**
   * 创建一个新的定时器节点参数定义实体 RuleTimerNodeEntity 模型对象
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并 维护好相关的关系
   * 
   * @param ruleTimerNode 需要保存的定时器节点参数定义实体 RuleTimerNodeEntity 模型映射数据
   * @return 经过完整保存后的定时器节点参数定义实体 RuleTimerNodeEntity 数据
   */
  public RuleTimerNodeEntity create(RuleTimerNodeEntity ruleTimerNode);

  /**
   * 创建一个新的定时器节点参数定义实体 RuleTimerNodeEntity
   * 模型对象（默认不包含任何可能第三方系统调用、任何复杂逻辑处理等）。 并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param ruleTimerNode 需要保存的定时器节点参数定义实体 RuleTimerNodeEntity 模型映射数据
   * @return 经过完整保存后的定时器节点参数定义实体 RuleTimerNodeEntity 数据
   */
  public RuleTimerNodeEntity createForm(RuleTimerNodeEntity ruleTimerNode);

  /**
   * 更新一个已有的定时器节点参数定义实体 RuleTimerNodeEntity 模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作 （即关联外键构建操作）；
   * 在该方法返回后， 该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleTimerNode 需要保存的定时器节点参数定义实体 RuleTimerNodeEntity 模型映射数据
   * @return 经过完整保存后的定时器节点参数定义实体 RuleTimerNodeEntity 数据
   */
  public RuleTimerNodeEntity update(RuleTimerNodeEntity ruleTimerNode);

  /**
   * 更新一个已有的定时器节点参数定义实体 RuleTimerNodeEntity
   * 模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）。 在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleTimerNode 需要保存的定时器节点参数定义实体 RuleTimerNodeEntity 模型映射数据
   * @return 经过完整保存后的定时器节点参数定义实体 RuleTimerNodeEntity 数据
   */
  public RuleTimerNodeEntity updateForm(RuleTimerNodeEntity ruleTimerNode);
  /**
   * 根据编号查询计时器节点对象
   * 
   * @param id 计时器编号对象
   * @return 返回计时器节点对象
   */
  public RuleTimerNodeEntity findDetailsById(String id);
  /**
   * 根据编号查询具体计时器
   * 
   * @param id 计时器节点编号
   * @return 返回计时器
   */
  public RuleTimerNodeEntity findById(String id);
  /**
   * 根据编号删除计时器
   * 
   * @param id 编号
   */
  public void deleteById(String id);
  /**
   * 批量编号删除
   * 
   * @param ids 编号集合
   */
  public void deleteByIds(String[] ids);
}
