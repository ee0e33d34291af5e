package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleNodeParamsEntity;

import java.util.Set;

/**
 * 节点入参子项 业务逻辑接口层
 */
public interface RuleNodeParamsService {
  /**
   * 创建一个新的节点入参子项实体 RuleNodeParamsEntity 模型对象
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作 （即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并 维护好相关的关系
   * 
   * @param ruleNodeParams 需要保存的节点入参子项实体 RuleNodeParamsEntity 模型映射数据
   * @return 经过完整保存后的节点入参子项实体 RuleNodeParamsEntity 数据
   */
  public RuleNodeParamsEntity create(RuleNodeParamsEntity ruleNodeParams);

  /**
   * 创建一个新的节点入参子项实体 RuleNodeParamsEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param ruleNodeParams 需要保存的节点入参子项实体 RuleNodeParamsEntity 模型映射数据
   * @return 经过完整保存后的节点入参子项实体 RuleNodeParamsEntity 数据
   */
  public RuleNodeParamsEntity createForm(RuleNodeParamsEntity ruleNodeParams);

  /**
   * 更新一个已有的节点入参子项实体 RuleNodeParamsEntity 模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将被完整的更新到数据库中，并 维护好相关的关系
   * 
   * @param ruleNodeParams 需要保存的节点入参子项实体 RuleNodeParamsEntity 模型映射数据
   * @return 经过完整保存后的节点入参子项实体 RuleNodeParamsEntity 数据
   */
  public RuleNodeParamsEntity update(RuleNodeParamsEntity ruleNodeParams);

  /**
   * 更新一个已有的RuleNodeParams实体 RuleNodeParamsEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 并且在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作
   * （即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleNodeParams 需要保存的RuleNodeParams实体 RuleNodeParamsEntity 模型映射数据
   * @return 经过完整保存后的RuleNodeParams实体 RuleNodeParamsEntity 数据
   */
  public RuleNodeParamsEntity updateForm(RuleNodeParamsEntity ruleNodeParams);
  /**
   * 根据编号删除
   * @param id 编号
   */
  public void deleteById(String id);
  /**
   * 具体子项删除
   * @param ruleNodes 具体一批删除的子项
   */
  public void deleteByRuleNodes(String[] ruleNodes);
  /**
   * 根据路由节点查询详细信息
   * 
   * @param node 节点名称
   * @return 返回具体入参项目
   */
  public Set<RuleNodeParamsEntity> findDetailsByNode(@ServiceMethodParam(name = "node") String node);
  /**
   * 根据规则节点查询具体节点
   * 
   * @param id 规则节点
   * @return 返回具体节点信息
   */
  public RuleNodeParamsEntity findDetailsById(@ServiceMethodParam(name = "id") String id);
  /**
   * 根据编号查询信息子项
   * 
   * @param id 编号
   * @return 返回子项项目
   */
  public RuleNodeParamsEntity findById(String id);
}
