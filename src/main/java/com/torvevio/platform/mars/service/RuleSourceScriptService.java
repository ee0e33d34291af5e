package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleSourceScriptEntity;

import java.util.Set;

/**
 * 节点脚本信息
 */
public interface RuleSourceScriptService {
  /**
   * 创建一个新的节点脚本信息实体 RuleSourceScriptEntity 模型对象
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作 （即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并 维护好相关的关系
   * 
   * @param ruleSourceScript 需要保存的节点脚本信息实体 RuleSourceScriptEntity 模型映射数据
   * @return 经过完整保存后的节点脚本信息实体 RuleSourceScriptEntity 数据
   */
  public RuleSourceScriptEntity create(RuleSourceScriptEntity ruleSourceScript);

  /**
   * 创建一个新的节点脚本信息实体 RuleSourceScriptEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param ruleSourceScript 需要保存的节点脚本信息实体 RuleSourceScriptEntity 模型映射数据
   * @return 经过完整保存后的节点脚本信息实体 RuleSourceScriptEntity 数据
   */
  public RuleSourceScriptEntity createForm(RuleSourceScriptEntity ruleSourceScript);

  /**
   * 更新一个已有的节点脚本信息实体 RuleSourceScriptEntity 模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作
   * （即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleSourceScript 需要保存的节点脚本信息实体 RuleSourceScriptEntity 模型映射数据
   * @return 经过完整保存后的节点脚本信息实体 RuleSourceScriptEntity 数据
   */
  public RuleSourceScriptEntity update(RuleSourceScriptEntity ruleSourceScript);

  /**
   * 更新一个已有的RuleSourceScript实体 RuleSourceScriptEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 并且在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作
   * （即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleSourceScript 需要保存的RuleSourceScript实体 RuleSourceScriptEntity 模型映射数据
   * @return 经过完整保存后的RuleSourceScript实体 RuleSourceScriptEntity 数据
   */
  public RuleSourceScriptEntity updateForm(RuleSourceScriptEntity ruleSourceScript);
  /**
   * 根据脚本内容查询对应脚本实体
   * @param script 具体脚本信息
   * @return 返回脚本实体集合
   */
  public Set<RuleSourceScriptEntity> findDetailsByScript(@ServiceMethodParam(name = "script") String script);
  /**
   * 根据编号查询脚本内容
   * @param id 编号
   * @return 返回脚本内容
   */
  public RuleSourceScriptEntity findDetailsById(@ServiceMethodParam(name = "id") String id);
  /**
   * 根据脚本内容ID查询实体
   * @param id 唯一标识
   * @return 返回实体数据
   */
  public RuleSourceScriptEntity findById(String id);
  /**
   * 根据编号删除
   * @param id 编号
   */
  public void deleteById(String id);
}
