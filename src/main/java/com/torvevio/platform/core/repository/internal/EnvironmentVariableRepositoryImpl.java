/*
 * Runs the hand-written HQL queries behind the custom environment-variable repository interface.
 * queryPage builds a data query and a count query side by side. It adds one equality clause for
 * each non-null condition, always limits results to the current application name, pages the data
 * query and wraps both results in a PageImpl. findAllByConditions builds one unpaged query and
 * collects its bound values in a map. Both methods list the newest rows first by createDate.
 */
package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.entity.EnvironmentVariableEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 环境变量数据持久层实现
 *
 */
@Repository("EnvironmentVariableRepositoryImpl")
public class EnvironmentVariableRepositoryImpl implements EnvironmentVariableRepositoryCustom{

	/**
	 * Creates the dynamic HQL queries at call time from the strings each method assembles.
	 */
	@Autowired
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Supplies getAppName(), which queryPage binds as projectName so a page only holds variables
	 * of the current application.
	 */
	@Autowired
	private PlatformContext platformContext;

	/**
	 * These keys are read from the caller's condition map and also used as the named HQL
	 * parameters, so each must match the placeholder text appended to the query.
	 */
	private static final String PARAM_CODE="paramCode";
	private static final String PARAM_KEY="paramKey";
	private static final String PARAM_VALUE="paramValue";
	private static final String PARAM_TYPE="paramType";
	private static final String PARAM_STATUS="paramStatus";
	/**
	 * 按条件分页查询当前项目的环境变量
	 *
	 * @param pageable 分页参数
	 * @param conditions 查询条件
	 * @return 分页结果
	 */
	@Override
	public Page<EnvironmentVariableEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {

		// The always-true 1 = 1 lets every optional filter be appended the same way with a leading
		// AND.
		String hql = "from EnvironmentVariableEntity u where 1 = 1 ";
		// The count query gets the same WHERE clauses as the data query so the total matches the
		// filtered rows; it gets no ORDER BY.
		String countHql = "select count(*) from EnvironmentVariableEntity u where 1 = 1 ";

		// Only null skips a filter; an empty string still adds a clause and matches only empty
		// column values.
		Object paramCode = conditions.get(PARAM_CODE);
		if(paramCode != null) {
			hql += " AND u.paramCode = :paramCode ";
			countHql += " AND u.paramCode = :paramCode ";
		}

		Object paramKey = conditions.get(PARAM_KEY);
		if(paramKey != null) {
			hql += " AND u.paramKey = :paramKey ";
			countHql += " AND u.paramKey = :paramKey ";
		}

		Object paramValue = conditions.get(PARAM_VALUE);
		if(paramValue != null) {
			hql += " AND u.paramValue = :paramValue ";
			countHql += " AND u.paramValue = :paramValue ";
		}

		Object paramType = conditions.get(PARAM_TYPE);
		if(paramType != null) {
			hql += " AND u.paramType = :paramType ";
			countHql += " AND u.paramType = :paramType ";
		}

		Object paramStatus = conditions.get(PARAM_STATUS);
		if(paramStatus != null) {
			hql += " AND u.paramStatus = :paramStatus ";
			countHql += " AND u.paramStatus = :paramStatus ";
		}
		// The project restriction is appended unconditionally, after all optional filters.
		hql += " AND u.projectName=:projectName ";
		countHql += " AND u.projectName=:projectName ";

		hql += " order by u.createDate desc ";

		Query query = entityManager.createQuery(hql);
		Query countQuery = entityManager.createQuery(countHql);
		query.setParameter("projectName",platformContext.getAppName());
		countQuery.setParameter("projectName",platformContext.getAppName());

		// Each parameter is bound only when its clause was appended, because JPA rejects setting a
		// parameter name the query does not contain.
		if(paramCode != null) {
			query.setParameter(PARAM_CODE, paramCode);
			countQuery.setParameter(PARAM_CODE, paramCode);
		}

		if(paramKey != null) {
			query.setParameter(PARAM_KEY, paramKey);
			countQuery.setParameter(PARAM_KEY, paramKey);
		}

		if(paramValue != null) {
			query.setParameter(PARAM_VALUE, paramValue);
			countQuery.setParameter(PARAM_VALUE, paramValue);
		}

		if(paramType != null) {
			query.setParameter(PARAM_TYPE, paramType);
			countQuery.setParameter(PARAM_TYPE, paramType);
		}

		if(paramStatus != null) {
			query.setParameter(PARAM_STATUS, paramStatus);
			countQuery.setParameter(PARAM_STATUS, paramStatus);
		}

		// The offset is page number times page size; for example, page 2 with size 10 skips 20
		// rows and returns up to 10.
		query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
		query.setMaxResults(pageable.getPageSize());

		List<EnvironmentVariableEntity> results = query.getResultList();

		// count(*) yields one Long row, read at index 0.
		long count = (Long) countQuery.getResultList().get(0);

		return new PageImpl<EnvironmentVariableEntity>(results, pageable, count);

	}

	/**
	 * Unlike queryPage, this adds no projectName filter, ignores paramValue and returns every
	 * match without paging.
	 */
	@Override
	public List<EnvironmentVariableEntity> findAllByConditions(Map<String, Object> conditions) {
		StringBuilder hql = new StringBuilder("from EnvironmentVariableEntity u where 1 = 1 ");
		StringBuilder condition = new StringBuilder();
		Map<String, Object> parameters = new HashMap<>();

		// The cast makes a non-String value under this key throw ClassCastException; isNotBlank
		// skips null, empty and whitespace-only values.
		String paramCode = (String)conditions.get(PARAM_CODE);
		if(StringUtils.isNotBlank(paramCode)) {
			condition.append(" AND u.paramCode = :paramCode ");
			parameters.put(PARAM_CODE, paramCode);
		}

		String paramKey = (String)conditions.get(PARAM_KEY);
		if(StringUtils.isNotBlank(paramKey)) {
			condition.append(" AND u.paramKey = :paramKey ");
			parameters.put(PARAM_KEY, paramKey);
		}

		String paramType = (String)conditions.get(PARAM_TYPE);
		if(StringUtils.isNotBlank(paramType)) {
			condition.append(" AND u.paramType = :paramType ");
			parameters.put(PARAM_TYPE, paramType);
		}

		// Status stays an Object and filters on any non-null value, so numeric statuses pass
		// through without a cast.
		Object paramStatus = conditions.get(PARAM_STATUS);
		if(paramStatus != null) {
			condition.append(" AND u.paramStatus = :paramStatus ");
			parameters.put(PARAM_STATUS, paramStatus);
		}

		hql.append(condition).append(" order by u.createDate desc   ");

		Query query = entityManager.createQuery(hql.toString());
		// Binding from the collected map keeps the parameters in step with exactly the clauses
		// that were appended.
		parameters
				.forEach((k, v) -> {
					query.setParameter(k, v);
				});

		return query.getResultList();
	}
}
