package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.user.common.vo.UserVo;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * <p>流程模板相关的service接口</p>
 *
 */
public interface ProcessTemplateService {

    /**
     * 根据条件查询流程模板信息
     *
     * @param pageable          分页器对象
     * @param processTemplateVo 封装的查询条件
     * @return 根据条件查询到流程模板的分页对象
     */
    Page<ProcessTemplateEntity> findByConditions(Pageable pageable, ProcessTemplateEntity processTemplateVo);

    /**
     * 保存流程模板信息
     *
     * @param processTemplate 页面新增的流程模板信息
     * @param principal       当前操作者信息
     * @param type            类型
     * @return 保存成功的流程模板
     */
    ProcessTemplateEntity create(ProcessTemplateEntity processTemplate, Principal principal, int type);

    /**
     * 更新的流程模板对象
     *
     * @param processTemplate 修改的流程定义对象
     * @param principal       当前操作者信息
     * @return 更新成功的流程定义对象
     */
    ProcessTemplateEntity update(ProcessTemplateEntity processTemplate, Principal principal);

    /**
     * 根据流程模板KEY更新流程模板的分组信息
     *
     * @param key      流程模板KEY
     * @param groupKey 分组名称
     */
    void updateGroupByProcessKey(String key, String groupKey);

    /**
     * 根据流程定义ID查询流程模板
     *
     * @param id 流程的ID
     * @return 根据流程ID查询到的对象信息
     */
    ProcessTemplateEntity findDetailsById(String id);

    /**
     * 根据流程ID查询流程模板信息
     *
     * @param processInstanceId 流程的ID信息
     * @return 根据流程ID查询到的流程模板信息
     */
    ProcessTemplateEntity findDetailsByProcessInstanceId(String processInstanceId);

    /**
     * 升级流程模板版本
     *
     * @param processTemplate 页面提交的流程模板信息
     * @param principal       当前操作者信息
     * @return 保存成功的流程模板
     */
    ProcessTemplateEntity upgradeVersion(ProcessTemplateEntity processTemplate, Principal principal);

    /**
     * 根据流程定义的key查询流程模板信息
     *
     * @param processKey 流程模板KEY
     * @return 根据流程定义KEY查询流程模板信息
     */
    List<ProcessTemplateEntity> findByProcessKey(String processKey);

    /**
     * 流程部署
     */
    void deploy(String id, Principal principal);

    /**
     * 流程删除
     */
    void deleteById(String ids, Principal principal);

    /**
     * 根据ID获取流程信息
     */
    ProcessTemplateEntity findById(String id);

    /**
     * 查询可启动的流程模板
     *
     * @param pageable               --分页条件
     * @param processTemplateEntity --查询条件
     * @return --流程模板实体的分页对象
     */
    Page<ProcessTemplateEntity> findStartableByConditions(Pageable pageable, ProcessTemplateEntity processTemplateEntity, Principal principal);

    /**
     * 获取流程的结束节点id
     */
    String getEndActivityId(ProcessTemplateEntity processTemplate);

    /**
     * 获取流程的起始节点 的所有外出线的信息
     */
    List<String> getStartEventAndOutLine(org.flowable.bpmn.model.Process flowProcess);

    /**
     * 根据节点ID获取FlowElement节点信息（针对Node节点）
     */
    FlowElement findFlowElement(String processId, String nodeId);

    /**
     * 根据ID查询流程XML信息
     */
    String findProcessXmlById(String id);

    /**
     * 根据ID查询流程的Definitions
     */
    BpmnModel findBpmnById(String id);

    /**
     * 加载流程模板中的用户
     *
     * @param processTemplateEntity 流程模板实体
     * @param userMap               需要放入的用户Map
     */
    void loadUser(ProcessTemplateEntity processTemplateEntity, Map<String, UserVo> userMap);

    /**
     * 根据流程key查询流程的最新部署的版本
     */
    ProcessTemplateEntity findLatestDeployByProcessKey(String processKey);
}
