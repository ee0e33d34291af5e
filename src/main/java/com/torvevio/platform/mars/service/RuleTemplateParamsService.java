package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleTemplateParamsEntity;

import java.util.Set;

/**
 * 参数项信息配置业务逻辑接口层
 */
public interface RuleTemplateParamsService {
  /**
   * 创建一个新的参数项信息配置实体 RuleTemplateParamsEntity 模型对象
   * （包括了可能的第三方系统调用、复杂逻辑处理等） 并且在创建的过程中，还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将存入数据库，并
   * 维护好相关的关系
   * 
   * @param ruleTemplateParams 需要保存的参数项信息配置实体 RuleTemplateParamsEntity 模型映射数据
   * @return 经过完整保存后的参数项信息配置实体 RuleTemplateParamsEntity 数据
   */
  @NebulaServiceMethod(
      name = "RuleTemplateParamsEntityService.create", 
      desc = "创建一个新的RuleTemplateParamsEntity模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）",
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.WRITE
  )
  public RuleTemplateParamsEntity create(RuleTemplateParamsEntity ruleTemplateParams);

  /**
   * 创建一个新的RuleTemplateParams实体 RuleTemplateParamsEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等），并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param ruleTemplateParams 需要保存的RuleTemplateParams实体 RuleTemplateParamsEntity 模型映射数据
   * @return 经过完整保存后的RuleTemplateParams实体 RuleTemplateParamsEntity 数据
   */
  @NebulaServiceMethod(
      name = "RuleTemplateParamsEntityService.createForm", 
      desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）",
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.WRITE
  )
  public RuleTemplateParamsEntity createForm(RuleTemplateParamsEntity ruleTemplateParams);

  /**
   * 更新一个已有的RuleTemplateParams实体 RuleTemplateParamsEntity 模型对象，其主键属性必须有值（1.1.4-release版本调整）。
   * （包括了可能的第三方系统调用、复杂逻辑处理等），并且在更新的过程中， 还会处理好该对象所对应的对象间的数据关联关系，以及会 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后，该实体对象将被完整的更新到数据库中，并
   * 维护好相关的关系
   * 
   * @param ruleTemplateParams 需要保存的RuleTemplateParams实体 RuleTemplateParamsEntity 模型映射数据
   * @return 经过完整保存后的RuleTemplateParams实体 RuleTemplateParamsEntity 数据
   */
  @NebulaServiceMethod(
      name = "RuleTemplateParamsEntityService.update", 
      desc = "更新一个已有的RuleTemplateParamsEntity模型对象，其主键属性必须有值(1.1.4-release版本调整)。",
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.WRITE
  )
  public RuleTemplateParamsEntity update(RuleTemplateParamsEntity ruleTemplateParams);

  /**
   * 更新一个已有的RuleTemplateParams实体 RuleTemplateParamsEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等），在更新的过程中， 还会处理好该对象所对应的对象间的数据关联关系，以及会
   * 处理好该实例所对应的子实体对象的级联更新或关联外键维护操作（即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并
   * 维护好相关的关系
   * 
   * @param ruleTemplateParams 需要保存的RuleTemplateParams实体 RuleTemplateParamsEntity 模型映射数据
   * @return 经过完整保存后的RuleTemplateParams实体 RuleTemplateParamsEntity 数据
   */
  @NebulaServiceMethod(
      name = "RuleTemplateParamsEntityService.updateForm", 
      desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等",
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.WRITE
  )
  public RuleTemplateParamsEntity updateForm(RuleTemplateParamsEntity ruleTemplateParams);

  /**
   * 根据模板节点ID获取参数项信息列表
   * @param templateNode 模板节点ID
   * 
   * @return 返回参数项信息配置实体 RuleTemplateParamsEntity 数据集合
   */
  @NebulaServiceMethod(
      name = "RuleTemplateParamsEntityService.findDetailsByTemplateNode", 
      desc = "按照关联的 对应的节点模板信息进行详情查询（包括关联信息）", 
      returnPropertiesFilter = "templateNode",
      scope = NebulaServiceMethod.ScopeType.READ
  )
  public Set<RuleTemplateParamsEntity> findDetailsByTemplateNode(@ServiceMethodParam(name = "templateNode") String templateNode);

  /**
   * 按照参数项信息的编号主键进行详情查询（包括关联信息）
   * @param id 参数项信息编号
   * @return 返回参数项信息配置实体 RuleTemplateParamsEntity 数据某个对象
   */
  @NebulaServiceMethod(
      name = "RuleTemplateParamsEntityService.findDetailsById", 
      desc = "按照主键进行详情查询（包括关联信息）", 
      returnPropertiesFilter = "templateNode",
      scope = NebulaServiceMethod.ScopeType.READ
  )
  public RuleTemplateParamsEntity findDetailsById(@ServiceMethodParam(name = "id") String id);
  /**
   * 根据参数编号查询参数配置实体对象
   * @param id 编号
   * @return 返回实体对象
   */
  public RuleTemplateParamsEntity findById(String id);

  /**
   * 根据参数项信息的编号主键进行删除
   * @param id 参数项信息编号
   */
  public void deleteById(String id);
  /**
   * 按照模板节点删除节点参数配置信息
   * @param templateNode 参数对象节点
   */
  public void deleteByTemplateNode(String templateNode);
}
