package com.torvevio.platform.core.service;

import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.core.entity.CodeRuleEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * code_rule的业务逻辑接口
 *
 */
public interface CodeRuleService {

    /**
     * 保存一个CodeRule对象
     * 
     * @param codeRuleData
     *            CodeRule的JSON结构
     * 
     * @return CodeRule实体
     */
    public CodeRuleEntity create(CodeRuleEntity codeRuleData);
    
    /**
     * 编辑一个CodeRule对象
     * 
     * @param codeRuleData
     *            CodeRule的JSON结构
     * 
     * @return CodeRule实体
     */
    public CodeRuleEntity update(CodeRuleEntity codeRuleData);

    /**
     * 编辑一个CodeRule对象
     * 
     * @param ruleCode
     *            规则代码
     * 
     * @param ruleContent
     *            规则内容
     * 
     * @return CodeRule实体
     */
    public CodeRuleEntity updateContent(String ruleCode, String ruleContent);

    /**
     * 通过编码生成规则编码
     * 
     * @param ruleCode
     *            规则代码
     * 
     * @return string
     */
    public String invoke(String ruleCode);

    /**
     * 根据编码获取规则内容
     * 
     * @param ruleCode
     *            规则代码
     * 
     * @return string
     */
    public String findContentByCode(String ruleCode);

    /**
     * 根据查询条件查询 CodeRule
     * 
     * @param ruleCode
     *            规则代码
     * @param ruleName
     *            规则名称
     * @param ruleType
     *            规则类型
     * @param pageable
     *            分页的条件
     * @param language
     *            脚本语言
     * 
     * @return page
     */
    public Page<CodeRuleEntity> findByConditions(Pageable pageable, String ruleCode, String ruleName, String ruleType, String language);


    /**
     * 列表
     * @param ids id集合
     * @return 返回结果
     */
    public Set<CodeRuleEntity> findDetailsByIds(String[] ids);

    /**
     * 数量
     * @param ids id集合
     * @return
     */
    public int countByIds(String[] ids);

    /**
     * 查询一个CodeRule
     * 
     * @param ruleCode 规则编码
     * 
     * @return CodeRuleEntity
     */
    public CodeRuleEntity findByRuleCode(String ruleCode);

    /**
     * 查询一个CodeRule
     * 
     * @param ruleName
     *            规则名称
     * 
     * @return CodeRuleEntity
     */
    public CodeRuleEntity findByRuleName(String ruleName);

    /**
     * 查询全部（表DS_CODE_RULE）
     *
     * @return CodeRuleEntity集合
     */
    public Set<CodeRuleEntity> findAll();
    
    /**
     * 按条件查询CodeRule
     *
     * @param condition 查询条件
     * @return CodeRuleEntity列表
     */
    public List<CodeRuleEntity> findAllByConditions(CodeRuleEntity condition);

    /**
     * 导入
     * 
     * @param model
     *            模型
     */
    public void importData(MigrateImportModel model);
}
