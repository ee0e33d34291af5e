/*
 * Builds a paged search over process instances for the current platform app, joining each
 * instance's template and, where present, its latest node. A list query and a count query share
 * one condition string and one parameter map, so both filter identically. Only the list query gets
 * ordering, and queryByConditions from PageRepositoryImpl pages the result.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("ProcessInstanceRepositoryImpl")
public class ProcessInstanceRepositoryImpl implements ProcessInstanceRepositoryCustom, PageRepositoryImpl {

    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private PlatformContext platformContext;

    @Override
    public Page<ProcessInstanceEntity> findByConditions(Pageable pageable, ProcessInstanceEntity processInstance) {
        // distinct is used in both queries so the count equals the number of distinct instances
        // the list can return, even when a join yields several rows per instance.
        StringBuilder hql = new StringBuilder("select distinct pi from ProcessInstanceEntity pi ");
        hql.append(" inner join fetch pi.processTemplate pipt ");
        // The left join keeps instances that have no latest node, while the inner join above drops
        // instances that have no template.
        hql.append(" left join fetch pi.latestNode piln ");
        // where 1=1 lets every later condition begin with and.
        hql.append(" where 1=1 ");

        StringBuilder countHql = new StringBuilder("select count(distinct pi) from ProcessInstanceEntity pi ");
        countHql.append(" inner join pi.processTemplate pipt ");
        countHql.append(" left join pi.latestNode piln ");
        countHql.append(" where 1=1 ");

        StringBuilder condition = new StringBuilder();
        Map<String, Object> parameter = new HashMap<>(17);
        // The project filter is always present and starts out as the platform app name.
        condition.append(" and pi.projectName=:projectName ");
        parameter.put("projectName", this.platformContext.getAppName());
        if (processInstance != null) {
            if (processInstance.getProcessState() != null) {
                condition.append(" and pi.processState = :processState ");
                parameter.put("processState", processInstance.getProcessState());
            }

            if (StringUtils.isNotBlank(processInstance.getFormNo())) {
                condition.append(" and pi.formNo = :formNo ");
                parameter.put("formNo", processInstance.getFormNo());
            }

            if (processInstance.getLatestSubmitTime() != null) {
                condition.append(" and pi.latestSubmitTime >= :latestSubmitTime ");
                parameter.put("latestSubmitTime", processInstance.getLatestSubmitTime());
            }

            // Only a null applicant skips this filter; an empty account still adds it and then
            // matches only an empty applicantAccount.
            if (processInstance.getApplicantAccount() != null) {
                condition.append(" and pi.applicantAccount = :applicantAccount ");
                parameter.put("applicantAccount", processInstance.getApplicantAccount());
            }

            ProcessTemplateEntity processTemplate = processInstance.getProcessTemplate();
            if (processTemplate != null) {
                if (StringUtils.isNotBlank(processTemplate.getProcessKey())) {
                    condition.append(" and pipt.processKey = :processKey ");
                    parameter.put("processKey", processTemplate.getProcessKey());
                }

                if (StringUtils.isNotBlank(processTemplate.getProcessName())) {
                    condition.append(" and pipt.processName = :processName ");
                    parameter.put("processName", processTemplate.getProcessName());
                }
            }
            // A non-blank projectName on the condition entity replaces the parameter value, so the
            // always-present clause and this one both test it. With crm given, the results are
            // instances of crm rather than of the app.
            if (StringUtils.isNotBlank(processInstance.getProjectName())) {
                condition.append(" AND pi.projectName = :projectName");
                parameter.put("projectName", processInstance.getProjectName());
            }
        }
        // Newest submissions come first.
        hql.append(condition).append(" order by pi.latestSubmitTime desc");
        countHql.append(condition);

        return this.queryByConditions(this.entityManager, hql.toString(), countHql.toString(), parameter, pageable, false, null);
    }
}
