package com.torvevio.platform.mars.service;

import com.torvevio.platform.mars.entity.RuleConcurrentAggregationEntity;

/**
 * 规则并发聚合处理业务逻辑接口层
 */
public interface RuleConcurrentAggregationService {
  /**
   * 创建一个新的规则并发聚合处理实体 RuleConcurrentAggregationEntity 模型对象
   * （包括了可能的第三方系统调用、复杂逻辑处理等） 并且在创建的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将存入数据库，并 维护好相关的关系
   * 
   * @param ruleConcurrentAggregationEntity 需要保存的规则并发聚合处理实体 RuleConcurrentAggregationEntity
   *          模型映射数据
   * @return 经过完整保存后的规则并发聚合处理实体 RuleConcurrentAggregationEntity 数据
   */
  public RuleConcurrentAggregationEntity create(RuleConcurrentAggregationEntity ruleConcurrentAggregationEntity);

  /**
   * 创建一个新的规则并发聚合处理实体 RuleConcurrentAggregationEntity 模型对象（该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）
   * 并且在创建的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将存入数据库，并
   * 维护好相关的关系
   * 
   * @param ruleConcurrentAggregationEntity 需要保存的规则并发聚合处理实体 RuleConcurrentAggregationEntity
   *          模型映射数据
   * @return 经过完整保存后的规则并发聚合处理实体 RuleConcurrentAggregationEntity 数据
   */
  public RuleConcurrentAggregationEntity createForm(RuleConcurrentAggregationEntity ruleConcurrentAggregationEntity);

  /**
   * 更新一个已有的规则并发聚合处理实体 RuleConcurrentAggregationEntity 模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在更新的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并
   * 维护好相关的关系
   * 
   * @param ruleConcurrentAggregationEntity 需要保存的规则并发聚合处理实体 RuleConcurrentAggregationEntity
   *          模型映射数据
   * @return 经过完整保存后的规则并发聚合处理实体 RuleConcurrentAggregationEntity 数据
   */
  public RuleConcurrentAggregationEntity update(RuleConcurrentAggregationEntity ruleConcurrentAggregationEntity);

  /**
   * 更新一个已有的规则并发聚合处理实体 RuleConcurrentAggregationEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等），在更新的过程中， 还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并
   * 维护好相关的关系
   * 
   * @param ruleConcurrentAggregationEntity 需要保存的规则并发聚合处理实体 RuleConcurrentAggregationEntity
   *          模型映射数据
   * @return 经过完整保存后的规则并发聚合处理实体 RuleConcurrentAggregationEntity 数据
   */
  public RuleConcurrentAggregationEntity updateForm(RuleConcurrentAggregationEntity ruleConcurrentAggregationEntity);

  /**
   * 按照主键进行详情查询（包括关联信息）
   * 
   * @param id 主键
   * @return 返回并发聚合实体
   */
  public RuleConcurrentAggregationEntity findDetailsById(String id);

  /**
   * 根据编号查询对象
   * 
   * @param id 编号
   * @return 返回并发聚合实体
   */
  public RuleConcurrentAggregationEntity findById(String id);

  /**
   * 根据编号删除对象
   * 
   * @param id 编号
   */
  public void deleteById(String id);

  /**
   * 根据批量编号删除对象
   * 
   * @param ids 批量编号
   */
  public void deleteByIds(String[] ids);
}
