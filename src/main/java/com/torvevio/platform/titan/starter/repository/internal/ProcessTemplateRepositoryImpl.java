/*
 * Builds query text at run time to page through process templates. One query lists templates for
 * management, filtered by example fields. The other lists the templates a given user may start,
 * filtered by permission rows. Each public method builds a select and a matching count query that
 * share one condition string and one named-parameter map, then hands both to the inherited
 * queryByConditions for paging. getPermissionCondition fills the parameter map as a side effect,
 * so it must run before the queries are executed.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.user.common.vo.OrganizationVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

@Repository("ProcessTemplateRepositoryCustomImpl")
public class ProcessTemplateRepositoryImpl implements ProcessTemplateRepositoryCustom, PageRepositoryImpl {

    /**
     * Passed to queryByConditions for both the page query and the count query.
     */
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Used only to look up the user's role codes for the startable-template permission filter.
     */
    @Autowired
    private RoleService roleService;

    /**
     * Supplies the application name used as the default project filter in findByConditions.
     */
    @Autowired
    private PlatformContext platformContext;

    @Override
    public Page<ProcessTemplateEntity> findByConditions(Pageable pageable, ProcessTemplateEntity processTemplate) {
        StringBuilder hql = new StringBuilder();
        // The where 1=1 seed lets every later clause begin with AND, whichever filters are
        // present.
        hql.append("select pt from ProcessTemplateEntity pt where 1=1 ");
        StringBuilder countHql = new StringBuilder();
        countHql.append("select count(*) from ProcessTemplateEntity pt where 1=1 ");
        // One condition buffer is appended to both queries, so the total count covers exactly the
        // rows being paged.
        StringBuilder condition = new StringBuilder();
        Map<String, Object> parameter = new HashMap<>(5);
        // The project filter is always present, and by default it binds the current application
        // name.
        condition.append(" and pt.projectName=:projectName ");
        parameter.put("projectName", platformContext.getAppName());
        if (processTemplate != null) {
            if (StringUtils.isNotBlank(processTemplate.getProcessKey())) {
                condition.append(" AND pt.processKey = :processKey");
                parameter.put("processKey", processTemplate.getProcessKey());
            }
            if (StringUtils.isNotBlank(processTemplate.getProcessName())) {
                condition.append(" AND pt.processName = :processName");
                parameter.put("processName", processTemplate.getProcessName());
            }
            if (StringUtils.isNotBlank(processTemplate.getFormName())) {
                condition.append(" AND pt.formName = :formName");
                parameter.put("formName", processTemplate.getFormName());
            }
            if (processTemplate.getLastVersion() != null) {
                condition.append(" AND pt.isLastVersion = :isLastVersion");
                parameter.put("isLastVersion", processTemplate.getLastVersion());
            }
            if (processTemplate.getFormType() != null) {
                condition.append(" AND pt.formType = :formType");
                parameter.put("formType", processTemplate.getFormType());
            }
            if (processTemplate.getProcessState() != null) {
                condition.append(" AND pt.processState = :processState");
                parameter.put("processState", processTemplate.getProcessState());
            }
            if (StringUtils.isNotBlank(processTemplate.getProjectName())) {
                // This adds a second clause on the same :projectName parameter, and the put
                // replaces the application name, so both clauses compare with the given project;
                // with app name A and example project B the query tests projectName = B twice.
                condition.append(" AND pt.projectName = :projectName");
                parameter.put("projectName", processTemplate.getProjectName());
            }
        }
        // Only the page query is ordered, newest modification first; the count query needs no
        // order.
        hql.append(condition).append(" order by pt.modifyTime desc");
        countHql.append(condition);
        return queryByConditions(entityManager, hql.toString(), countHql.toString(), parameter, pageable, false, null);
    }

    @Override
    public Page<ProcessTemplateEntity> findStartableByConditions(Pageable pageable, ProcessTemplateEntity processTemplate, UserVo user) {
        StringBuilder hql = new StringBuilder();
        // The left join yields one row per permission row of a template, so distinct keeps each
        // template once; the count uses count(distinct pt) for the same reason.
        hql.append("select distinct pt from ProcessTemplateEntity pt ");
        hql.append("left join pt.permissions ptp ");
        // The process group is fetch-joined into the page results only; the count query leaves it
        // out because it returns a number, not entities.
        hql.append("left join fetch pt.processGroup pg ");
        hql.append("where pt.isLastDeployedVersion = 1 and pt.processState = 1 ");

        StringBuilder countHql = new StringBuilder();
        countHql.append("select count(distinct pt) from ProcessTemplateEntity pt ");
        countHql.append("left join pt.permissions ptp ");
        countHql.append("where pt.isLastDeployedVersion = 1 and pt.processState = 1 ");

        StringBuilder condition = new StringBuilder();
        Map<String, Object> parameter = new HashMap<>(16);
        if (processTemplate != null) {
            if (StringUtils.isNotBlank(processTemplate.getProcessKey())) {
                condition.append(" AND pt.processKey = :processKey");
                parameter.put("processKey", processTemplate.getProcessKey());
            }
            if (StringUtils.isNotBlank(processTemplate.getProcessName())) {
                condition.append(" AND pt.processName = :processName");
                parameter.put("processName", processTemplate.getProcessName());
            }
            if (StringUtils.isNotBlank(processTemplate.getFormName())) {
                condition.append(" AND pt.formName = :formName");
                parameter.put("formName", processTemplate.getFormName());
            }
            // When an example is given but its project name is blank, only templates with an empty
            // or null project qualify; with a null example no project filter applies at all.
            if (StringUtils.isNotBlank(processTemplate.getProjectName())) {
                condition.append(" AND pt.projectName = :projectName");
                parameter.put("projectName", processTemplate.getProjectName());
            } else {
                condition.append(" AND (pt.projectName = '' OR pt.projectName IS NULL)");
            }
        }

        // The permission clause is added even when no example is given, and this call also puts
        // its parameters into the shared map.
        condition.append(getPermissionCondition(user, parameter));
        hql.append(condition).append(" order by pt.deployTime desc");
        countHql.append(condition);

        return queryByConditions(entityManager, hql.toString(), countHql.toString(), parameter, pageable, false, null);
    }

    /**
     * Builds an OR clause that admits a template when it has no permission row, has a row of type
     * 0, or has a row matching the user by account (1), role code (2), group id (3), position code
     * (4) or organization code (5). Example: a template with rows (2, R1) and (4, P9) is returned
     * to a user holding role R1 through the first row alone.
     */
    private StringBuilder getPermissionCondition(UserVo user, Map<String, Object> parameter) {

        // CollectionUtils.isEmpty treats a null result from RoleService the same as an empty list.
        List<RoleVo> allRoles = roleService.findAllByUserId(user.getId(), 0);
        List<String> roles = new ArrayList<>();
        if (!CollectionUtils.isEmpty(allRoles)) {
            roles = allRoles.stream().map(RoleVo::getRoleCode).collect(Collectors.toList());
        } else {
            roles.add("-0101010101"); // 设置一个不可能存在的code，保证后面in条件有参数
        }

        // Positions, organizations and groups follow the same pattern with the same placeholder,
        // so each IN list holds at least one value.
        List<String> positions = new ArrayList<>();
        if (!CollectionUtils.isEmpty(user.getPositions())) {
            positions = user.getPositions().stream().map(PositionVo::getCode).collect(Collectors.toList());
        } else {
            positions.add("-0101010101");
        }

        List<String> orgs = new ArrayList<>();
        if (!CollectionUtils.isEmpty(user.getOrgs())) {
            orgs = user.getOrgs().stream().map(OrganizationVo::getCode).collect(Collectors.toList());
        } else {
            orgs.add("-0101010101");
        }

        List<String> groups = new ArrayList<>();
        if (!CollectionUtils.isEmpty(user.getGroups())) {
            // Groups are matched by id rather than by code, so type 3 permission values must hold
            // group ids.
            groups = user.getGroups().stream().map(UuidVo::getId).collect(Collectors.toList());
        } else {
            groups.add("-0101010101");
        }

        // All five keys are always bound because the clause below always references each of them.
        parameter.put("account", user.getAccount());
        parameter.put("roles", roles);
        parameter.put("positions", positions);
        parameter.put("orgs", orgs);
        parameter.put("groups", groups);

        // ptp.id is null holds for the single null-joined row of a template with no permission
        // rows, which makes such templates open to everyone.
        StringBuilder condition = new StringBuilder(" and (ptp.id is null ");
        condition.append(" or ptp.type = 0 ");
        condition.append(" or (ptp.type = 1 and ptp.permissionValue = :account) ");
        condition.append(" or (ptp.type = 2 and ptp.permissionValue in :roles)");
        condition.append(" or (ptp.type = 3 and ptp.permissionValue in :groups) ");
        condition.append(" or (ptp.type = 4 and ptp.permissionValue in :positions) ");
        condition.append(" or (ptp.type = 5 and ptp.permissionValue in :orgs) ");

        condition.append(")");
        return condition;
    }

}
