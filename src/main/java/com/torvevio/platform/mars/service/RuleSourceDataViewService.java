package com.torvevio.platform.mars.service;

import com.torvevio.platform.mars.entity.RuleSourceDataViewEntity;

/**
 * 用于映射的数据来源，可以是表格、数据视图、模型或源表
 */
public interface RuleSourceDataViewService {
  /**
   * 创建一个新的用于映射的数据来源实体 RuleSourceDataViewEntity 模型对象 （包括了可能的第三方系统调用、复杂逻辑处理等）
   * 并且在创建的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将存入数据库，并
   * 维护好相关的关系
   * 
   * @param ruleSourceDataView 需要保存的用于映射的数据来源实体 RuleSourceDataViewEntity 模型映射数据
   * @return 经过完整保存后的用于映射的数据来源实体 RuleSourceDataViewEntity 数据
   */
  public RuleSourceDataViewEntity create(RuleSourceDataViewEntity ruleSourceDataView);

  /**
   * 创建一个新的用于映射的数据来源实体 RuleSourceDataViewEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 并且在创建的过程中， 还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后， 该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param ruleSourceDataView 需要保存的用于映射的数据来源实体 RuleSourceDataViewEntity 模型映射数据
   * @return 经过完整保存后的用于映射的数据来源实体 RuleSourceDataViewEntity 数据
   */
  public RuleSourceDataViewEntity createForm(RuleSourceDataViewEntity ruleSourceDataView);

  /**
   * 更新一个已有的用于映射的数据来源实体 RuleSourceDataViewEntity 模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在更新的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后，
   * 该实体对象将被完整的更新到数据库中，并 维护好相关的关系
   * 
   * @param ruleSourceDataView 需要保存的用于映射的数据来源实体 RuleSourceDataViewEntity 模型映射数据
   * @return 经过完整保存后的用于映射的数据来源实体 RuleSourceDataViewEntity 数据
   */
  public RuleSourceDataViewEntity update(RuleSourceDataViewEntity ruleSourceDataView);

  /**
   * 更新一个已有的用于映射的数据来源实体 RuleSourceDataViewEntity
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作
   * （即关联外键构建操作）；在该方法返回后，该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleSourceDataView 需要保存的用于映射的数据来源实体 RuleSourceDataViewEntity 模型映射数据
   * @return 经过完整保存后的用于映射的数据来源实体 RuleSourceDataViewEntity 数据
   */
  public RuleSourceDataViewEntity updateForm(RuleSourceDataViewEntity ruleSourceDataView);

  /**
   * 按照主键进行详情查询（包括关联信息）
   * 
   * @param id 主键
   * @return 返回实体
   */
  public RuleSourceDataViewEntity findDetailsById(String id);

  /**
   * 根据编号查询源数据
   * 
   * @param id 编号
   * @return 返回源数据
   */
  public RuleSourceDataViewEntity findById(String id);
  /**
   * 通过主键删除实体信息
   * 
   * @param id 主键
   */
  public void deleteById(String id);
}
