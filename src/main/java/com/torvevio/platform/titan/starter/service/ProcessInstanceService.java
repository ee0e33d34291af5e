/*
 * Declares the process-instance operations: starting instances, finding them by form number,
 * process key or instance id, saving and updating them as approval moves between nodes, paging and
 * detail queries, image data, and reading or writing instance variables. The three startProcess
 * overloads add arguments in steps, from a key and initial form data up to form number, form type,
 * business key, form URL and a flag for activating the first task. Multi-instance variables can be
 * derived from a template's settings and the initial data before a start.
 */
package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.vo.ProcessImageVo;
import com.torvevio.platform.user.common.vo.UserVo;

import java.security.Principal;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * findByFormNo returns a Set while findByProcessKeyAndFormNo returns one entity, so one form
 * number can match several instances and the process key picks one. update takes the current node,
 * its assignments, the next nodes and a state together in one call. loadUser fills an instance
 * from a user map the caller supplies, keyed by string.
 */
public interface ProcessInstanceService {

    /**
     * 启动流程
     */
    ProcessInstanceEntity startProcess(String processTemplateKey, Map<String, Object> initFormData, Principal principal);

    /**
     * 启动流程
     */
    ProcessInstanceEntity startProcess(String processKey, String formNo, String formType, Map<String, Object> initFormData, Principal principal, boolean activeFirstTask);

    /**
     * 启动流程
     */
    ProcessInstanceEntity startProcess(String processKey, String formNo, String formType, String businessKey, String formUrl, Map<String, Object> initFormData, Principal principal, boolean activeFirstTask);

    /**
     * 查询流程实例
     */
    Set<ProcessInstanceEntity> findByFormNo(String formNo);

    /**
     * 查询流程实例
     */
    ProcessInstanceEntity findByProcessKeyAndFormNo(String processKey, String formNo);

    /**
     * 通过流程模板的配置，与初始化参数，自动进行多实例变量的初始化
     *
     * @param processTemplate 流程模板
     * @param initFormData     初始化参数
     * @return 初始化后的参数
     */
    Map<String, Object> initInstanceMultiVariable(ProcessTemplateEntity processTemplate, Map<String, Object> initFormData);

    /**
     * 添加多实例变量
     */
    void initInstanceMulti(ProcessInstanceEntity processInstanceEntity);

    /**
     * 通过流程实例id查询流程实例
     */
    ProcessInstanceEntity findByProcessInstanceId(String processInstanceId);


    /**
     * 更新流程实例
     */
    ProcessInstanceEntity save(ProcessInstanceEntity processInstance);

    /**
     * 最后一次审批处理需要，当前节点，当前指派信息，和下一个节点
     *
     * @param processInstance         processInstance
     * @param currentUser             currentUser
     * @param currentNodeEntity       currentNodeEntity
     * @param currentAssignmentEntity currentAssignmentEntity
     * @param nextNodeEntitys         nextNodeEntitys
     * @param state                   state
     * @return
     */
    ProcessInstanceEntity update(
            ProcessInstanceEntity processInstance,
            UserVo currentUser,
            ProcessTemplateNodeEntity currentNodeEntity,
            Set<ProcessAssignmentEntity> currentAssignmentEntity,
            Set<ProcessTemplateNodeEntity> nextNodeEntitys,
            Integer state);

    /**
     * 分页查询
     */
    Page<ProcessInstanceEntity> findByConditions(Pageable pageable, ProcessInstanceEntity processInstance, Principal principal, Boolean onlyMine);

    /**
     * 查询实例详情
     *
     * @param processInstanceId processInstanceId
     * @return 流程实例
     */
    ProcessInstanceEntity findDetailsByProcessInstanceId(String processInstanceId);

    /**
     * 查询流程实例图片信息
     *
     * @param processInstanceId
     * @return
     */
    ProcessImageVo findImageInfoByProcessInstanceId(String processInstanceId);

    /**
     * 向指定流程实例中设置参数。
     *
     * @param instanceId                流程实例
     * @param variables                 变量
     * @return 所有的变量
     */
    Map<String, Object> setProcessVariables(String instanceId, Map<String, Object> variables);

    /**
     * 查询这个流程实例的变量
     *
     * @param instanceId 实例id
     * @return 变量集合
     */
    Map<String, Object> findVariablesByProcessInstanceId(String instanceId);

    /**
     * 为流程实例加载一个全量的User
     *
     * @param instance          实例对象
     * @param users             用户集合
     */
    void loadUser(ProcessInstanceEntity instance, Map<String, UserVo> users);
}
