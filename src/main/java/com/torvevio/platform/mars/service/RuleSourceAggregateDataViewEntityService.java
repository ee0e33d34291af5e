package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleSourceAggregateDataViewEntity;

/**
 * 源函数聚合接口
 * 描述service层需要考虑的是对外接口的输入和输出格式，对外接口应该是不变的
 */
public interface RuleSourceAggregateDataViewEntityService {

  /**
   * 创建一个新的源函数聚合实体 RuleSourceAggregateDataViewEntity 模型对象
   * （包括了可能的第三方系统调用、复杂逻辑处理等） 并且在创建的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将存入数据库，并
   * 维护好相关的关系
   * 
   * @param ruleSourceAggregateDataViewEntity 需要保存的源函数聚合实体
   * @return 经过完整保存后的源函数聚合实体 RuleSourceAggregateDataViewEntity 数据
   */
  public RuleSourceAggregateDataViewEntity create(RuleSourceAggregateDataViewEntity ruleSourceAggregateDataViewEntity);

  /**
   * 创建一个新的源函数聚合实体 RuleSourceAggregateDataViewEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等） 并且在创建的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将存入数据库，并 维护好相关的关系
   * 
   * @param ruleSourceAggregateDataViewEntity 需要保存的源函数聚合实体
   * @return 经过完整保存后的源函数聚合实体 RuleSourceAggregateDataViewEntity 数据
   */
  public RuleSourceAggregateDataViewEntity createForm(RuleSourceAggregateDataViewEntity ruleSourceAggregateDataViewEntity);

  /**
   * 更新一个已有的源函数聚合实体 RuleSourceAggregateDataViewEntity 模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等），并且在更新的过程中， 还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将被完整的更新到数据库中，并
   * 维护好相关的关系
   * 
   * @param ruleSourceAggregateDataViewEntity 需要更新的源函数聚合实体
   * @return 经过完整保存后的源函数聚合实体 RuleSourceAggregateDataViewEntity 数据
   */
  public RuleSourceAggregateDataViewEntity update(RuleSourceAggregateDataViewEntity ruleSourceAggregateDataViewEntity);

  /**
   * 更新一个已有的源函数聚合实体 RuleSourceAggregateDataViewEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 并且在更新的过程中， 还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将被完整的更新到数据库中，并
   * 维护好相关的关系
   * 
   * @param ruleSourceAggregateDataViewEntity 需要更新的源函数聚合实体
   * @return 经过完整保存后的源函数聚合实体 RuleSourceAggregateDataViewEntity 数据
   */
  public RuleSourceAggregateDataViewEntity updateForm(RuleSourceAggregateDataViewEntity ruleSourceAggregateDataViewEntity);
  /**
   * findDetailsById:根据主键查询源函数聚合实体.
   *
   * @param id
   *          源函数聚合主键
   * @return 返回源函数聚合实体
   */
  public RuleSourceAggregateDataViewEntity findDetailsById(@ServiceMethodParam(name = "id") String id);
  /**
   * 根据主键查询源函数聚合实体
   * @param id 源函数聚合主键
   * @return 返回源函数聚合实体
   */
  public RuleSourceAggregateDataViewEntity findById(String id);
  /**
   * 根据主键删除源函数聚合实体
   * @param id 源函数聚合主键
   */
  public void deleteById(String id);
}
