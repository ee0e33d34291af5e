package com.torvevio.platform.mars.service;

import com.torvevio.platform.mars.entity.RuleLockNodeEntity;

/**
 * 规则锁节点参数定义业务逻辑接口层
 */
public interface RuleLockNodeService {
  /**
   * 创建一个新的规则锁节点参数定义实体 RuleLockNodeEntity 模型对象 （包括了可能的第三方系统调用、复杂逻辑处理等）
   * 并且在创建的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将存入数据库，并
   * 维护好相关的关系
   * 
   * @param ruleLockNode 需要保存的规则锁节点参数定义实体 RuleLockNodeEntity 模型映射数据
   * @return 经过完整保存后的规则锁节点参数定义实体 RuleLockNodeEntity 数据
   */
  public RuleLockNodeEntity create(RuleLockNodeEntity ruleLockNode);

  /**
   * 创建一个新的规则锁节点参数定义实体 RuleLockNodeEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 并且在创建的过程中， 还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后， 该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param ruleLockNode 需要保存的规则锁节点参数定义实体 RuleLockNodeEntity 模型映射数据
   * @return 经过完整保存后的规则锁节点参数定义实体 RuleLockNodeEntity 数据
   */
  public RuleLockNodeEntity createForm(RuleLockNodeEntity ruleLockNode);

  /**
   * 更新一个已有的规则锁节点参数定义实体 RuleLockNodeEntity 模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在更新的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后，
   * 该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleLockNode 需要保存的实体 RuleLockNodeEntity 模型映射数据
   * @return 经过完整保存后的规则锁节点参数定义实体 RuleLockNodeEntity 数据
   */
  public RuleLockNodeEntity update(RuleLockNodeEntity ruleLockNode);

  /**
   * 更新一个已有的规则锁节点参数定义实体 RuleLockNodeEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等），在更新的过程中， 还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作 （即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleLockNode 需要保存的规则锁节点参数定义实体 RuleLockNodeEntity 模型映射数据
   * @return 经过完整保存后的规则锁节点参数定义实体 RuleLockNodeEntity 数据
   */
  public RuleLockNodeEntity updateForm(RuleLockNodeEntity ruleLockNode);
  /**
   * 根据编号查询锁节点参数定义
   * 
   * @param id 编号
   * @return 返回规则锁节点参数
   */
  public RuleLockNodeEntity findDetailsById(String id);
  /**
   * 查询规则锁节点参数定义
   * 
   * @param id 编号
   * @return 返回规则锁节点参数
   */
  public RuleLockNodeEntity findById(String id);
  /**
   * 根据编号删除规则锁节点参数
   * 
   * @param id 编号
   */
  public void deleteById(String id);
  /**
   * 根据编号批量删除
   * 
   * @param ids 批量编号
   */
  public void deleteByIds(String[] ids);
}
