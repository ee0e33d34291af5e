/*
 * Runs a paged query for carbon-copy records addressed to a user. A record matches when one of its
 * receive assignments equals the user's prefixed account, one of the user's position codes or one
 * of the user's role codes. A list query with fetch joins and a count query with plain joins share
 * one condition string and one parameter map, so both filter the same rows. queryByConditions from
 * PageRepositoryImpl then pages the result.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.titan.starter.entity.ProcessCarbonCopyEntity;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.service.TitanToolkitService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 抄送记录Repository接口实现类
 *
 */
@Repository("ProcessCarbonCopyRepositoryImpl")
public class ProcessCarbonCopyRepositoryImpl implements ProcessCarbonCopyRepositoryCustom, PageRepositoryImpl {
    @Autowired
    private EntityManager entityManager;

    @Autowired
    private RoleService roleService;

    @Autowired
    @Qualifier("TitanToolkitService")
    private TitanToolkitService titanToolkitService;

    /**
     * Its app name is the first value of the projectName parameter, which the project branch
     * further down may replace.
     */
    @Autowired
    private PlatformContext platformContext;

    /**
     * user must be non-null, because its account, positions and id are read unconditionally; a
     * null carbonCopy leaves only the assignee and project filters.
     */
    @Override
    public Page<ProcessCarbonCopyEntity> findMyByConditions(Pageable pageable, ProcessCarbonCopyEntity carbonCopy, UserVo user, String projectName) {
        StringBuilder hql = new StringBuilder("select pcc from ProcessCarbonCopyEntity pcc ");
        // Inner joins drop any record that lacks a process instance, a template or a receive
        // assignment.
        hql.append(" inner join fetch pcc.processInstance pi ");
        hql.append(" inner join fetch pi.processTemplate pt");
        hql.append(" inner join fetch pcc.receiveAssignment pcca");
        hql.append(" where (pcca.assignment = :account or pcca.assignment in :positionCodes or pcca.assignment in :roleCodes) ");
        hql.append(" and pcc.projectName=:projectName ");

        // The joins here carry no fetch, since Hibernate rejects fetch joins in a query that
        // selects no entity, such as a count.
        StringBuilder countHql = new StringBuilder("select count(*) from ProcessCarbonCopyEntity pcc ");
        countHql.append(" inner join pcc.processInstance pi ");
        countHql.append(" inner join pi.processTemplate pt");
        countHql.append(" inner join pcc.receiveAssignment pcca");
        countHql.append(" where (pcca.assignment = :account or pcca.assignment in :positionCodes or pcca.assignment in :roleCodes) ");
        countHql.append(" and pcc.projectName=:projectName ");

        StringBuilder conditions = new StringBuilder();
        Map<String, Object> parameter = new HashMap<>(17);
        parameter.put("projectName", this.platformContext.getAppName());

        //查询条件
        parameter.put("account", StringUtils.join(new String[]{"username:", user.getAccount()}));
        // The account parameter set just above is username: followed by the account, for example
        // username:u01 for account u01.
        List<String> positionCodes = this.titanToolkitService.getAssignmentPositionCodes(user.getPositions());
        if (positionCodes == null) {
            positionCodes = new ArrayList<>();
        }
        // A single fixed entry keeps the IN list non-empty, since many databases reject an empty
        // in (); that entry matches only an assignment holding exactly that text.
        if (positionCodes.isEmpty()) {
            positionCodes.add("-0101010101");
        }
        parameter.put("positionCodes", positionCodes);

        List<RoleVo> roles = this.roleService.findAllByUserId(user.getId(), 0);
        List<String> roleCodes = this.titanToolkitService
                .getAssignmentRoleCodes(roles);
        if (roleCodes == null) {
            roleCodes = new ArrayList<>();
        }
        if (roleCodes.isEmpty()) {
            roleCodes.add("-0101010101");
        }
        parameter.put("roleCodes", roleCodes);

        // Each filter is added only when its value is present, so blank strings are skipped rather
        // than matched.
        if (carbonCopy != null) {
            ProcessInstanceEntity processInstance = carbonCopy.getProcessInstance();
            if (processInstance != null) {
                ProcessTemplateEntity processTemplate = processInstance.getProcessTemplate();

                if (StringUtils.isNotBlank(processInstance.getFormNo())) {
                    conditions.append(" and pi.formNo = :formNo ");
                    parameter.put("formNo", processInstance.getFormNo());
                }

                // The submit time is an inclusive lower bound: a value of 09:00 keeps instances
                // submitted at 09:00 or later.
                if (processInstance.getLatestSubmitTime() != null) {
                    conditions.append(" and pi.latestSubmitTime >= :latestSubmitTime ");
                    parameter.put("latestSubmitTime", processInstance.getLatestSubmitTime());
                }
                if (processTemplate != null) {
                    if (StringUtils.isNotBlank(processTemplate.getProcessKey())) {
                        conditions.append(" and pt.processKey = :processKey ");
                        parameter.put("processKey", processTemplate.getProcessKey());
                    }
                    if (StringUtils.isNotBlank(processTemplate.getProcessName())) {
                        conditions.append(" and pt.processName = :processName ");
                        parameter.put("processName", processTemplate.getProcessName());
                    }
                }
            }
        }
        // pcc.projectName and pi.projectName share one parameter. With a non-blank argument such
        // as crm, both must equal crm. With a blank argument, pcc.projectName must equal the
        // platform app name while pi.projectName must be empty or null.
        if (StringUtils.isNotBlank(projectName)) {
            conditions.append(" and pi.projectName = :projectName ");
            parameter.put("projectName", projectName);
        } else {
            conditions.append(" and (pi.projectName = '' or pi.projectName is null )");
        }
        // Ordering is added to the list query only: state ascending, then newest first within each
        // state.
        hql.append(conditions.toString()).append(" order by pcc.state asc, pcc.createTime desc ");
        countHql.append(conditions.toString());
        return this.queryByConditions(this.entityManager, hql.toString(), countHql.toString(), parameter, pageable, false, null);
    }

}
