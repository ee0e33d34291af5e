package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleSourceServicableEntity;

/**
 * 服务化群组定义节点业务逻辑接口层
 */
public interface RuleSourceServicableService {
  /**
   * 创建一个新的服务化群组定义节点实体 RuleSourceServicableEntity 模型对象 （包括了可能的第三方系统调用、复杂逻辑处理等）
   * 并且在创建的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将存入数据库，并
   * 维护好相关的关系
   * 
   * @param ruleSourceServicable 需要保存的服务化群组定义节点实体 RuleSourceServicableEntity 模型映射数据
   * @return 经过完整保存后的服务化群组定义节点实体 RuleSourceServicableEntity 数据
   */
  public RuleSourceServicableEntity create(RuleSourceServicableEntity ruleSourceServicable);

  /**
   * 创建一个新的服务化群组定义节点实体 RuleSourceServicableEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param ruleSourceServicable 需要保存的服务化群组定义节点实体 RuleSourceServicableEntity 模型映射数据
   * @return 经过完整保存后的服务化群组定义节点实体 RuleSourceServicableEntity 数据
   */
  public RuleSourceServicableEntity createForm(RuleSourceServicableEntity ruleSourceServicable);

  /**
   * 更新一个已有的服务化群组定义节点实体 RuleSourceServicableEntity 模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作
   * （即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleSourceServicable 需要保存的服务化群组定义节点实体 RuleSourceServicableEntity 模型映射数据
   * @return 经过完整保存后的服务化群组定义节点实体 RuleSourceServicableEntity 数据
   */
  public RuleSourceServicableEntity update(RuleSourceServicableEntity ruleSourceServicable);

  /**
   * 更新一个已有的服务化群组定义节点实体 RuleSourceServicableEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 在更新的过程中， 还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并
   * 维护好相关的关系
   * 
   * @param ruleSourceServicable 需要保存的服务化群组定义节点实体 RuleSourceServicableEntity 模型映射数据
   * @return 经过完整保存后的服务化群组定义节点实体 RuleSourceServicableEntity 数据
   */
  public RuleSourceServicableEntity updateForm(RuleSourceServicableEntity ruleSourceServicable);
  /**
   * 根据主键删除对象实体
   * @param id 主键
   */
  public void deleteById(String id);
  /**
   * 根据主键查询具体子项内容
   * @param id 主键
   * @return 返回主键查询 对象子项目
   */
  public RuleSourceServicableEntity findDetailsById(@ServiceMethodParam(name = "id") String id);
  /**
   * 根据主键查询对象子项目
   * @param id 主键
   * @return 返回主键查询 对象子项目
   */
  public RuleSourceServicableEntity findById(String id);
}
