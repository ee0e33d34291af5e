package com.torvevio.platform.mars.service;

import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 规则模板基本节点
 */
public interface RuleTemplateNodeService {
  /**
   * 创建一个新的规则模板基本节点实体 RuleTemplateNodeEntity 模型对象
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param ruleTemplateNode 需要保存的规则模板基本节点实体 RuleTemplateNodeEntity 模型映射数据
   * @return 经过完整保存后的规则模板基本节点实体 RuleTemplateNodeEntity 数据
   */
  public RuleTemplateNodeEntity create(RuleTemplateNodeEntity ruleTemplateNode);

  /**
   * 创建一个新的规则模板基本节点实体 RuleTemplateNodeEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 并且在创建的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联保存或关联外键维护操作（即关联外键构建操作）；
   * 在该方法返回后，该实体对象将存入数据库，并维护好相关的关系
   * 
   * @param ruleTemplateNode 需要保存的规则模板基本节点实体 RuleTemplateNodeEntity 模型映射数据
   * @return 经过完整保存后的规则模板基本节点实体 RuleTemplateNodeEntity 数据
   */
  public RuleTemplateNodeEntity createForm(RuleTemplateNodeEntity ruleTemplateNode);

  /**
   * 更新一个已有的规则模板基本节点实体 RuleTemplateNodeEntity 模型对象，其主键属性必须有值。
   * （包括了可能的第三方系统调用、复杂逻辑处理等）， 并且在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作
   * （即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleTemplateNode 需要保存的规则模板基本节点实体 RuleTemplateNodeEntity 模型映射数据
   * @return 经过完整保存后的规则模板基本节点实体 RuleTemplateNodeEntity 数据
   */
  public RuleTemplateNodeEntity update(RuleTemplateNodeEntity ruleTemplateNode);

  /**
   * 更新一个已有的规则模板基本节点实体 RuleTemplateNodeEntity 模型对象
   * （该方法默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）， 在更新的过程中，
   * 还会处理好该对象所对应的对象间的数据关联关系，以及会处理好该实例所对应的子实体对象的级联更新或关联外键维护操作
   * （即关联外键构建操作）；在该方法返回后， 该实体对象将被完整的更新到数据库中，并维护好相关的关系
   * 
   * @param ruleTemplateNode 需要保存的规则模板基本节点实体 RuleTemplateNodeEntity 模型映射数据
   * @return 经过完整保存后的规则模板基本节点实体 RuleTemplateNodeEntity 数据
   */
  public RuleTemplateNodeEntity updateForm(RuleTemplateNodeEntity ruleTemplateNode);
  /**
   * 删除基本信息模板信息
   * @param id 主键
   */
  public void deleteById(String id);
  /**
   * 绑定模板信息
   * @param templateNode 节点
   * @param templateGroups 模板分组
   */
  public void bindTemplateGroup(String templateNode, String[] templateGroups);
  /**
   * 重新绑定分组信息
   * @param templateNode 节点 
   * @param templateGroups 模板分组
   */
  public void rebindTemplateGroup(String templateNode, String[] templateGroups);
  /**
   * 解绑模板分组数据信息
   * @param templateNode 节点
   * @param templateGroups 模板分组
   */
  public void unbindTemplateGroups(String templateNode, String[] templateGroups);
  /**
   * 解绑所有模板信息
   * @param templateNode 节点
   */
  public void unbindAllTemplateGroups(String templateNode);
  /**
   * 根据主键查询模板信息及详细查询信息
   * @param id 主键
   * @return 返回规则模板信息
   */
  public RuleTemplateNodeEntity findDetailsById(@ServiceMethodParam(name = "id") String id);
  /**
   * 根据主键查询模板节点信息
   * @param id 主键
   * @return 返回模板节点信息
   */
  public RuleTemplateNodeEntity findById(String id);
  /**
   * 根据编号查询对象实体
   * @param code 编号
   * @return 返回实体信息
   */
  public RuleTemplateNodeEntity findByCode(@ServiceMethodParam(name = "code") String code);
  /**
   * 根据编号查询详细对象
   * @param code 编号
   * @return 返回详细项目
   */
  public RuleTemplateNodeEntity findDetailsByCode(String code);
  /**
   * 根据模板分组和启用状态来查询
   * 
   * @param templateGroup 模板分组
   * @param status 状态（0：未启用，1：已启用）
   * @return 返回规则
   */
  public Set<RuleTemplateNodeEntity> findByTemplateGroupAndStatus(String templateGroup, Integer status);
  /**
   * 根据模板分组和状态和节点类型查询
   * 
   * @param templateGroup 模板分组
   * @param status        状态（0：未启用，1：可用的）
   * @param type
   *          节点类型
   * @return 返回规则
   */
  public List<RuleTemplateNodeEntity> findByTemplateGroupAndStatusAndType(String templateGroup, Integer status, Integer type);
  /**
   * 根据启用状态来查询
   * 
   * @param status 状态（0：未启用，1：已启用）
   * @return 返回规则
   */
  public Set<RuleTemplateNodeEntity> findByStatus(Integer status);
  /**
   * 根据限定类型来查询
   * 
   * @param extType 节点拓展类型
   * @param type 节点类型
   * 
   * @return 返回规则
   */
  public RuleTemplateNodeEntity findByExtType(Integer extType, Integer type);
  /**
   * 条件查询
   * 
   * @param pageable 分页参数
   * @return 返回分页
   */
  public Page<RuleTemplateNodeEntity> findByConditions(Pageable pageable);
  /**
   * 根据模板分组信息统计节点数量
   * @param templateGroup 模板分组
   * @return 返回模板数量
   */
  public long countByTemplateGroup(String templateGroup);
  /**
   * 启用模板节点
   * @param id 主键
   * @return 返回启用后的模板节点
   */
  public RuleTemplateNodeEntity enable(String id);
  /**
   * 关闭模板节点
   * @param id 主键
   * @return 返回模板信息
   */
  public RuleTemplateNodeEntity disable(String id);
  /**
   * 根据节点类型和状态查询
   *
   * @param pageable
   *          分页数据
   * @param types
   *          存在多个节点类型
   * @param status
   *          状态
   * @param code
   *          编号
   * @param name
   *          名称
   * @return 返回分页
   */
  public Page<RuleTemplateNodeEntity> findByTypesAndStatus(Pageable pageable, Set<Integer> types,
      Integer status, String code, String name);
}
