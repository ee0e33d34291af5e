package com.torvevio.platform.mars.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleDefinitionEntity;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 规则定义基本信息服务接口
 * 描述：service层需要考虑的是对外接口的输入和输出格式，对外接口应该是不变的
 */
public interface RuleDefinitionService {

  /**
   * <p>Description: 创建一个新的规则定义</p>
   *
   * @param ruleDefinition 需要保存的规则定义模型映射数据
   * @param target 规则定义
   * @param param 参数集合
   * @return 返回保存后的规则定义抽象模型
   */
  @NebulaServiceMethod(
      name = "RuleDefinitionEntityService.create",
      desc = "创建一个新的RuleDefinitionEntity模型对象（包括了可能的第三方系统调用、复杂逻辑处理等）",
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.WRITE
  )
  public RuleDefinitionEntity create(RuleDefinitionEntity ruleDefinition, JSONObject target, Map<String, Object> param);
  
  /**
   * 更新图信息到指定的规则定义
   *
   * @param ruleDefinition 需要更新的规则定义抽象模型
   * @param target 图形VO对象
   * @param param 参数集合
   * @return 返回更新后的规则定义抽象模型
   */
  @NebulaServiceMethod(
      name = "RuleDefinitionEntityService.update",
      desc = "更新一个已有的RuleDefinitionEntity模型对象，其主键属性必须有值(1.1.4-release版本调整)。", 
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.WRITE
  )
  public RuleDefinitionEntity update(RuleDefinitionEntity ruleDefinition, JSONObject target, Map<String, Object> param);
  
  /**
   * 根据存储的图文件内容，返回前端展示所需要的 VO实体 对象
   *
   * @param id 规则定义模型的主键ID
   * @return 返回规则定义抽象模型
   */
  @NebulaServiceMethod(
      name = "RuleDefinitionEntityService.findDetailsById",
      desc = "按照主键进行详情查询（包括关联信息）", 
      returnPropertiesFilter = "",
      scope = NebulaServiceMethod.ScopeType.READ
  )
  public RuleDefinitionEntity findDetailsById(@ServiceMethodParam(name = "id") String id);

  /**
   * 按照编号和版本号查询规则定义，填充属性附加
   *
   * @param code 编号
   * @param version 版本
   * @return 返回规则定义抽象模型
   */
  public RuleDefinitionEntity findDetailsByCodeAndVersion(String code, String version);

  /**
   * 按照编号和版本号查询规则定义
   *
   * @param code 编号
   * @param version 版本
   * @return 返回规则定义抽象模型
   */
  public RuleDefinitionEntity findByCodeAndVersion(String code, String version);
  
  /**
   * 按照主键查询规则定义
   *
   * @param id 主键
   * @return 返回规则定义抽象模型
   */
  public RuleDefinitionEntity findById(String id);
  
  /**
   * 查询所有规则定义
   * 
   * @return 返回全部规则定义
   */
  public List<RuleDefinitionEntity> findAll();
  
  /**
   * 根据条件查询
   * 
   * @param pageable 分页参数
   * @param code 编号
   * @param name 名称
   * @return 返回分页
   */
  public Page<RuleDefinitionEntity> findByConditions(Pageable pageable, String code, String name);
  
  /**
   * 删除规则定义
   * @param id 主键
   */
  public void deleteById(String id);
  
  /**
   * 根据编号和版本号查询 content 内容
   * @param code 编号
   * @param version 版本号
   * @return 返回 content 的值
   */
  public String findContentByCodeAndVersion(String code, String version);
  
  /**
   * 发布版本
   * @param ruleDef 规则定义
   * @param version 版本
   * @param target 字符串
   * @return 返回 更新的规则定义
   */
  public RuleDefinitionEntity updateVersion(RuleDefinitionEntity ruleDef, String version, JSONObject target);
}
