/*
 * Pages positions by building a fetch query and a count query from one shared filter clause and
 * one named-parameter map. The two strings and the map then go to queryByConditions from
 * PageRepositoryImpl together with the Pageable. Every filter appended to conditionHql must use an
 * alias that both queries declare.
 */
package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.common.repository.PageRepositoryImpl;
import com.torvevio.platform.user2.entity.PositionEntity;
import com.torvevio.platform.user2.sdk.dto.PositionConditionDto;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("PositionRepositoryImpl")
public class PositionRepositoryImpl implements PositionRepositoryCustom, PageRepositoryImpl {
    @Autowired
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Page<PositionEntity> findByConditions(Pageable pageable, PositionConditionDto conditions) {
        // A null argument becomes a fresh DTO, so the getters below can be called without null
        // checks.
        if (conditions == null) {
            conditions = new PositionConditionDto();
        }
        // Fetch joins load level, users, parent and organization with each position. The account
        // filter matches users through a subquery, so the fetched users stay complete.
        StringBuilder hql = new StringBuilder(" from PositionEntity p left join fetch p.positionLevel pl ");
        hql.append(" left join fetch p.users u ");
        hql.append(" left join fetch p.parent pp ");
        hql.append(" left join fetch p.organization o ");
        hql.append(" where 1 = 1 ");

        // The count query uses plain joins and counts distinct ids because the users join repeats
        // each position once per user. For example, a position with three users yields three
        // joined rows but is counted once. It leaves out the parent join, which no filter refers
        // to.
        StringBuilder countHql = new StringBuilder(
                "select count(DISTINCT p.id) from PositionEntity p  left join p.positionLevel pl  left join p.users u  left join p.organization o where 1 = 1");

        String name = conditions.getName();
        String nameLike = conditions.getNameLike();
        String tenantCode = conditions.getTenantCode();
        String code = conditions.getCode();
        String[] codes = conditions.getCodes();
        Integer tstatus = conditions.getTstatus();
        Boolean inculding = conditions.getInculding();
        String account = conditions.getAccount();
        String[] orgCodes = conditions.getOrgCodes();
        String[] ids = conditions.getIds();

        // Each key is put here in the same branch that appends its named placeholder, so both
        // queries receive a complete set of bindings.
        Map<String, Object> parameters = Maps.newHashMap();
        StringBuilder conditionHql = new StringBuilder();
        if (StringUtils.isNotBlank(tenantCode)) {
            conditionHql.append(" AND p.tenantCode = :tenantCode ");
            parameters.put("tenantCode", tenantCode);
        }

        if (StringUtils.isNotBlank(nameLike)) {
            conditionHql.append(" AND p.name like CONCAT('%',:nameLike,'%') ");
            parameters.put("nameLike", nameLike);
        }

        if (StringUtils.isNotBlank(name)) {
            conditionHql.append(" AND p.name = :name ");
            parameters.put("name", name);
        }

        if (StringUtils.isNotBlank(code)) {
            conditionHql.append(" AND p.code = :code ");
            parameters.put("code", code);
        }

        if (tstatus != null) {
            conditionHql.append(" AND p.tstatus = :tstatus ");
            parameters.put("tstatus", tstatus);
        }

        // When ids or codes are non-empty, inculding must be non-null because it is unboxed here.
        // True selects "in" and false selects "not in", and that one flag governs both the ids and
        // the codes filters.
        if (ids != null && ids.length > 0) {
            if (inculding) {
                conditionHql.append(" AND p.id in :ids");
            } else {
                conditionHql.append(" AND p.id not in :ids");
            }
            parameters.put("ids", ids);
        }

        if (codes != null && codes.length > 0) {
            if (inculding) {
                conditionHql.append(" AND p.code in :codes");
            } else {
                conditionHql.append(" AND p.code not in :codes");
            }
            parameters.put("codes", codes);
        }

        if (StringUtils.isNotBlank(account)) {
            // The match is a substring match, so the account "ab" matches "xabc".
            conditionHql.append(" AND p.id in (select p2.id from PositionEntity p2 join p2.users u2 where u2.account like CONCAT('%',:account,'%')) ");
            parameters.put("account", account);
        }

        if (orgCodes != null && orgCodes.length > 0) {
            // This filter refers to the organization alias o, which both the fetch query and the
            // count query join.
            conditionHql.append(" AND o.code in :orgCodes ");
            parameters.put("orgCodes", orgCodes);
        }

        // Only the fetch query gets the newest-first ordering, and the count query gets the same
        // filter with no order by.
        hql.append(conditionHql).append(" order by p.createTime desc ");
        countHql.append(conditionHql);

        return queryByConditions(entityManager, hql.toString(), countHql.toString(), parameters, pageable, false, null);
    }

}
