/*
 * Pages ServicableMethodEntity records together with their properties, filtered by a map of
 * optional conditions; a null map means no filters. queryPage builds a JPQL row query that
 * fetch-joins properties and a native SQL count query over the engine_form_service_method tables.
 * For each condition that is present it adds a matching pair of clauses and binds the same value
 * to both queries. It then runs transParamClassType over the page to rewrite property parameter
 * classes through ParamClassTypeConst.BASE_CLASS_MAPPING, and wraps the rows and total in a
 * PageImpl.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.entity.ServicableMethodPropertyEntity;
import com.torvevio.platform.formengine.starter.common.constant.ParamClassTypeConst;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("ServicableMethodRepositoryImpl")
public class ServicableMethodRepositoryImpl implements ServicableMethodRepositoryCustom {

    @PersistenceContext
    @Autowired
    private EntityManager entityManager;

    @Override
    public Page<ServicableMethodEntity> queryPage(Pageable pageable, Map<String,Object> conditions){
        // distinct removes the repeated method rows that the fetch join of properties produces,
        // one for each property.
        String hql = "select distinct sm from ServicableMethodEntity sm " +
                "left join fetch sm.properties smp where 1=1 ";

        // The count is native SQL, so it uses table and column names instead of entity attributes.
        // Each clause below pairs an attribute with its column, such as usedScope with used_scope.
        // count(distinct sm.id) counts each method once despite the join.
        String countSql = "select count(distinct sm.id) from engine_form_service_method sm " +
                "left join engine_form_service_method_property smp on sm.id = smp.service_method_id where 1=1 ";


        if(conditions != null && conditions.get("usedScope") != null){
            hql += " and sm.usedScope = :usedScope ";
            countSql += " and sm.used_scope = :usedScope ";
        }
        if(conditions != null && conditions.get("name") != null){
            hql += " and sm.name = :name ";
            countSql += " and sm.name = :name ";
        }

        if(conditions != null && conditions.get("interfaceName") != null){
            hql += " and sm.interfaceName = :interfaceName ";
            countSql += " and sm.interface_name = :interfaceName ";
        }

        if(conditions != null && conditions.get("simpleMethodName") != null){
            hql += " and sm.simpleMethodName = :simpleMethodName ";
            countSql += " and sm.simple_method_name = :simpleMethodName ";
        }

        if(conditions != null && conditions.get("returnClassName") != null){
            hql += " and sm.returnClassName = :returnClassName ";
            countSql += " and sm.return_classname = :returnClassName ";
        }
        // The row query filters through a subquery instead of the fetched alias, so a method that
        // matches on one property still returns all of its properties. The count joins directly on
        // param_class; because it counts distinct ids, it counts the same set of methods.
        if(conditions != null && conditions.get("propertyClassName") != null){
            hql += " and sm in (select sm2 from ServicableMethodEntity sm2 join sm2.properties smp2 " +
                    "where smp2.paramClass = :propertyClassName) ";
            countSql += " and smp.param_class = :propertyClassName ";
        }
        Object description = conditions != null ? conditions.get("description") : null;
        if (description != null) {
            // Substring match: a description value of pay matches any description that contains
            // pay.
            hql += " AND sm.description like CONCAT('%',:description,'%') ";
            countSql += " AND sm.description like CONCAT('%',:description,'%') ";
        }

        hql += " order by sm.name desc ";

        Query query = entityManager.createQuery(hql);
        Query countQuery = entityManager.createNativeQuery(countSql);

        if(conditions != null && conditions.get("usedScope") != null){
            query.setParameter("usedScope", conditions.get("usedScope"));
            countQuery.setParameter("usedScope", conditions.get("usedScope"));
        }

        if(conditions != null && conditions.get("name") != null){
            query.setParameter("name", conditions.get("name"));
            countQuery.setParameter("name", conditions.get("name"));
        }

        if(conditions != null && conditions.get("interfaceName") != null){
            query.setParameter("interfaceName", conditions.get("interfaceName"));
            countQuery.setParameter("interfaceName", conditions.get("interfaceName"));
        }

        if(conditions != null && conditions.get("simpleMethodName") != null){
            query.setParameter("simpleMethodName", conditions.get("simpleMethodName"));
            countQuery.setParameter("simpleMethodName", conditions.get("simpleMethodName"));
        }

        if(conditions != null && conditions.get("returnClassName") != null){
            query.setParameter("returnClassName", conditions.get("returnClassName"));
            countQuery.setParameter("returnClassName", conditions.get("returnClassName"));
        }

        if(conditions != null && conditions.get("propertyClassName") != null){
            query.setParameter("propertyClassName", conditions.get("propertyClassName"));
            countQuery.setParameter("propertyClassName", conditions.get("propertyClassName"));
        }

        if (description != null) {
            query.setParameter("description", conditions.get("description"));
            countQuery.setParameter("description", conditions.get("description"));
        }

        // Page 1 of size 15 starts at row 15 and returns up to 15 methods.
        query.setFirstResult(pageable.getPageNumber() * pageable.getPageSize());
        query.setMaxResults(pageable.getPageSize());

        // 将参数中基础java类型的ClassName按映射进行转换
        List<ServicableMethodEntity> resutls = transParamClassType(query.getResultList());
        // The native count comes back as a BigInteger, as the cast expects; intValue narrows it
        // for PageImpl.
        BigInteger count = (BigInteger) countQuery.getResultList().get(0);

        PageImpl<ServicableMethodEntity> currentPage = new PageImpl<>(resutls, pageable, count.intValue());
        return currentPage;
    }

    /**
     * Walks every property of every returned method and replaces its paramClass with the mapped
     * value when BASE_CLASS_MAPPING has it as a key, leaving other class names unchanged. Methods
     * with null or empty properties are skipped, and the entities are changed in place before the
     * same list is returned.
     */
    private List<ServicableMethodEntity> transParamClassType(List<ServicableMethodEntity> resutls) {
        for (ServicableMethodEntity method: resutls) {
            if (method.getProperties() != null && method.getProperties().size() > 0) {
                for (ServicableMethodPropertyEntity param: method.getProperties()) {
                    if (ParamClassTypeConst.BASE_CLASS_MAPPING.containsKey(param.getParamClass())) {
                        param.setParamClass(ParamClassTypeConst.BASE_CLASS_MAPPING.get(param.getParamClass()));
                    }
                }
            }
        }
        return resutls;
    }
}
