/*
 * Provides two paged searches for the current user. The first finds pending tasks assigned to the
 * user's account, positions or roles, read from the engine's runtime task table with native SQL.
 * The second finds operation records the user performed, read with HQL. Each method builds a list
 * query and a count query with the same joins and base filter, appends one shared condition string
 * to both, and passes them with one parameter map to queryByConditions from PageRepositoryImpl.
 * The task search passes true with TaskVo.class; the record search passes false and null.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.service.TitanToolkitService;
import com.torvevio.platform.titan.starter.vo.TaskVo;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("ProcessTaskRepositoryImpl")
public class ProcessTaskRepositoryImpl implements ProcessTaskRepositoryCustom, PageRepositoryImpl {

    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private RoleService roleService;

    @Autowired
    @Qualifier("TitanToolkitService")
    private TitanToolkitService titanToolkitService;

    /**
     * user must be non-null, because its account, id and positions are read unconditionally; a
     * null taskVo leaves only the assignee and project filters.
     */
    @Override
    public Page<TaskVo> findMyTasksByConditions(UserVo user, TaskVo taskVo, Pageable pageable, String appName) {
        StringBuilder sql = new StringBuilder("SELECT art.ID_ AS taskId, art.TASK_DEF_KEY_ AS taskDefinitionKey, art.NAME_ AS taskName, ");
        sql.append(" ept.process_name AS processName, epi.form_no AS formNo, epi.form_title AS formTitle, art.PROC_INST_ID_ AS processInstanceId,");
        sql.append(" epi.process_state AS processState, epi.applicant_account AS applicantAccount, epi.create_time AS createTime, ept.process_key AS processKey");
        sql.append(" FROM ACT_RU_TASK art ");
        // Inner joins drop tasks whose process instance has no row in engine_process_instance, or
        // whose instance has no matching template.
        sql.append(" inner JOIN engine_process_instance epi ON art.PROC_INST_ID_ = epi.process_instance_id");
        sql.append(" inner JOIN engine_process_template ept ON ept.id = epi.process_template");
        // A task matches when ASSIGNEE_ holds the prefixed account, one of the position codes or
        // one of the role codes.
        sql.append(" WHERE (art.ASSIGNEE_ = :userAccount or art.ASSIGNEE_ in :positionCodes or art.ASSIGNEE_ in :roleCodes) ");


        // The count query repeats the same joins and base filter, so its total agrees with the
        // list.
        StringBuilder countSql = new StringBuilder("SELECT COUNT(*) ");
        countSql.append(" FROM ACT_RU_TASK art ");
        countSql.append(" inner JOIN engine_process_instance epi ON art.PROC_INST_ID_ = epi.process_instance_id");
        countSql.append(" inner JOIN engine_process_template ept ON ept.id = epi.process_template");
        countSql.append(" WHERE (art.ASSIGNEE_ = :userAccount or art.ASSIGNEE_ in :positionCodes or art.ASSIGNEE_ in :roleCodes) ");


        StringBuilder conditions = new StringBuilder();
        Map<String, Object> parameter = new HashMap<>(16);
        // For an account of u01 the value is username:u01.
        parameter.put("userAccount", StringUtils.join(new String[]{"username:", user.getAccount()}));
        List<RoleVo> roles = this.roleService.findAllByUserId(user.getId(), 0);
        List<String> roleCodes = this.titanToolkitService
                .getAssignmentRoleCodes(roles);
        if (roleCodes == null) {
            roleCodes = new ArrayList<>();
        }
        // A single fixed entry keeps the IN list non-empty, since many databases reject an empty
        // in (); that entry matches only an ASSIGNEE_ equal to exactly that text.
        if (roleCodes.isEmpty()) {
            roleCodes.add("-0101010101");
        }
        parameter.put("roleCodes", roleCodes);

        // Position codes get the same null and empty handling as role codes.
        List<String> positionCodes = this.titanToolkitService.getAssignmentPositionCodes(user.getPositions());
        if (positionCodes == null) {
            positionCodes = new ArrayList<>();
        }
        if (positionCodes.isEmpty()) {
            positionCodes.add("-0101010101");
        }
        parameter.put("positionCodes", positionCodes);

        if (taskVo != null) {
            if (StringUtils.isNotBlank(taskVo.getFormNo())) {
                conditions.append(" and epi.form_no = :formNo");
                parameter.put("formNo", taskVo.getFormNo());
            }

            if (StringUtils.isNotBlank(taskVo.getFormTitle())) {
                // This is a substring match: formTitle leave matches a title such as Annual leave
                // form. Any % or _ in the input acts as a LIKE wildcard.
                conditions.append(" and epi.form_title like CONCAT('%',:formTitle,'%')");
                parameter.put("formTitle", taskVo.getFormTitle());
            }

            if (StringUtils.isNotBlank(taskVo.getProcessKey())) {
                conditions.append(" and ept.process_key = :processKey");
                parameter.put("processKey", taskVo.getProcessKey());
            }

            if (StringUtils.isNotBlank(taskVo.getProcessName())) {
                conditions.append(" and ept.process_name = :processName");
                parameter.put("processName", taskVo.getProcessName());
            }

            if (StringUtils.isNotBlank(taskVo.getProcessInstanceId())) {
                conditions.append(" and art.PROC_INST_ID_ = :processInstanceId");
                parameter.put("processInstanceId", taskVo.getProcessInstanceId());
            }

            // Process state is tested only for null, unlike the string fields, which are skipped
            // when blank.
            if (taskVo.getProcessState() != null) {
                conditions.append(" and epi.process_state = :processState");
                parameter.put("processState", taskVo.getProcessState());
            }

            if (StringUtils.isNotBlank(taskVo.getTaskName())) {
                conditions.append(" and art.NAME_ = :taskName");
                parameter.put("taskName", taskVo.getTaskName());
            }

            if (StringUtils.isNotBlank(taskVo.getTaskId())) {
                conditions.append(" and art.ID_ = :taskId");
                parameter.put("taskId", taskVo.getTaskId());
            }

            // This is an inclusive lower bound on the process instance's creation time, not the
            // task's.
            if (taskVo.getCreateTime() != null) {
                conditions.append(" and epi.create_time >= :createTime");
                parameter.put("createTime", taskVo.getCreateTime());
            }
        }

        // A blank appName keeps only instances whose project_name is empty or null; otherwise
        // project_name must equal appName.
        if (StringUtils.isNotBlank(appName)) {
            conditions.append(" and epi.project_name = :projectName");
            parameter.put("projectName", appName);
        } else {
            conditions.append(" and (epi.project_name = '' or epi.project_name IS NULL)");
        }

        // Tasks are listed oldest first by engine creation time; the count query gets no ordering.
        sql.append(conditions).append(" order by art.CREATE_TIME_ ASC");
        countSql.append(conditions);

        // This is the only call here that passes true with a result class, matching the SQL
        // written against table and column names.
        return this.queryByConditions(this.entityManager, sql.toString(), countSql.toString(), parameter, pageable, true, TaskVo.class);
    }

    /**
     * record must be non-null, because its process instance is read without a check; user must be
     * non-null for its account.
     */
    @Override
    public Page<ProcessInstanceOperateRecordEntity> findDoneByConditions(Pageable pageable, ProcessInstanceOperateRecordEntity record, UserVo user, String appName) {
        StringBuilder hql = new StringBuilder("select pior from ProcessInstanceOperateRecordEntity pior ");
        // Fetch joins load the instance, the template node and the template with each record, and
        // as inner joins they drop any record that lacks one of them.
        hql.append(" inner join fetch pior.processInstance pi ");
        hql.append(" inner join fetch pior.processTemplateNode ptn ");
        hql.append(" inner join fetch pi.processTemplate pt");
        // Only records whose operation is one of the five listed codes count as done. The codes
        // are literals in both queries, so any change must be made in both.
        hql.append(" where pior.operatorAccount = :operator and pior.operation in ('BTN_001','BTN_002','BTN_003','BTN_012','BTN_013') ");

        StringBuilder countHql = new StringBuilder("select count(*) from ProcessInstanceOperateRecordEntity pior ");
        countHql.append(" inner join pior.processInstance pi ");
        countHql.append(" inner join pior.processTemplateNode ptn ");
        countHql.append(" inner join pi.processTemplate pt");
        countHql.append(" where pior.operatorAccount = :operator and pior.operation in ('BTN_001','BTN_002','BTN_003','BTN_012','BTN_013') ");

        StringBuilder condition = new StringBuilder();
        Map<String, Object> parameter = new HashMap<>(16);
        // Unlike the task search, the operator is compared with the bare account, with no
        // username: prefix.
        parameter.put("operator", user.getAccount());
        ProcessInstanceEntity processInstance = record.getProcessInstance();
        if (processInstance != null) {
            if (processInstance.getProcessState() != null) {
                condition.append(" and pi.processState = :processState ");
                parameter.put("processState", processInstance.getProcessState());
            }

            if (StringUtils.isNotBlank(processInstance.getFormNo())) {
                condition.append(" and pi.formNo = :formNo ");
                parameter.put("formNo", processInstance.getFormNo());
            }

            // Form title is a substring match here, as in the task search.
            if (StringUtils.isNotBlank(processInstance.getFormTitle())) {
                condition.append(" and pi.formTitle like CONCAT('%',:formTitle,'%') ");
                parameter.put("formTitle", processInstance.getFormTitle());
            }

            ProcessTemplateEntity processTemplate = processInstance.getProcessTemplate();
            if (processTemplate != null) {
                if (StringUtils.isNotBlank(processTemplate.getProcessKey())) {
                    condition.append(" and pt.processKey = :processKey ");
                    parameter.put("processKey", processTemplate.getProcessKey());
                }

                if (StringUtils.isNotBlank(processTemplate.getProcessName())) {
                    condition.append(" and pt.processName = :processName ");
                    parameter.put("processName", processTemplate.getProcessName());
                }
            }
        }

        // Project filtering mirrors the task search: a blank appName keeps only instances with an
        // empty or null projectName.
        if (StringUtils.isNotBlank(appName)) {
            condition.append(" and pi.projectName = :projectName ");
            parameter.put("projectName", appName);
        }else {
            condition.append(" and (pi.projectName = '' or pi.projectName is null)");
        }
        // Records are listed newest first.
        hql.append(condition).append(" order by pior.createTime desc");
        countHql.append(condition);

        return this.queryByConditions(this.entityManager, hql.toString(), countHql.toString(), parameter, pageable, false, null);
    }
}
