package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessCheckRecordEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;

import java.security.Principal;
import java.util.List;
import java.util.Map;

/**
 * There are two checkProcess variants. The key-based one returns a check record. The
 * template-based one returns nothing and works on the record passed in. deleteByTemplateId removes
 * every record of that template.
 */
public interface ProcessCheckRecordService {

    /**
     * 检查当前的实例是否足以启动流程
     *
     * @param processKey
     * @return
     */
    ProcessCheckRecordEntity checkProcess(String processKey, String formNo, Map<String, Object> initFormData, Principal principal);

    /**
     * 检查当前的实例是否足以启动流程
     *
     * @param template      流程模板实体类
     * @param checkRecord   校验记录
     * @param initFormData  初始化表单数据
     */
    void checkProcess(ProcessTemplateEntity template, ProcessCheckRecordEntity checkRecord, Map<String, Object> initFormData);

    /**
     * 通过流程模板id来进行校验结果的集合查询
     *
     * @param processTemplateId 流程模板id
     * @return 校验结果对象集合
     */
    List<ProcessCheckRecordEntity> findByTemplateId(String processTemplateId);

    /**
     * 通过id来查询校验详情
     *
     * @param id 主键id
     * @return 校验详情对象
     */
    ProcessCheckRecordEntity findDetailById(String id);

    /**
     * 通过流程模板id，批量删除所有的校验记录
     *
     * @param processTemplateId 流程模板id
     */
    void deleteByTemplateId(String processTemplateId);
}
