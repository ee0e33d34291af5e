/*
 * Spring Data JPA repository for ScriptEntity rows keyed by a String id. It combines a derived
 * name lookup, specification queries and a custom fragment. It implements the fragment's
 * findByConditions as a default method: the method turns a condition map into a criteria
 * specification and pages the matching rows through findAll.
 */
package com.torvevio.platform.script.repository;

import com.torvevio.platform.core.entity.ScriptEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.persistence.criteria.Predicate;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * @Description  脚本相关的数据层操作
 * @className ScriptRepository
 * @package com.torvevio.platform.script.repository
 */
@Repository("ScriptVoRepository")
public interface ScriptRepository extends JpaRepository<ScriptEntity, String>, JpaSpecificationExecutor<ScriptEntity>, ScriptRepositoryCustom {

    /**
     * 根据指定的脚本名称来获取指定的脚本实体
     *
     * @param name 脚本名称
     * @return 对应的脚本实体
     */
    ScriptEntity findByName(String name);

    /**
     * Pages the scripts whose name contains the "name" condition and whose language equals the
     * "language" condition; absent conditions are not applied.
     */
    @Override
    default Page<ScriptEntity> findByConditions(Pageable pageable, Map<String, Object> conditions) {
        // The lambda runs only when findAll builds the query, so a null conditions map fails there
        // with a NullPointerException.
        Specification<ScriptEntity> specification = (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (conditions.get("name") != null) {
                // The value is wrapped in percent signs, so the name "abc" becomes "%abc%" and
                // matches any name containing abc. The value's string form is used.
                predicates.add(builder.like(root.get("name"), "%" + conditions.get("name") + "%"));
            }
            if (conditions.get("language") != null) {
                // Language is matched exactly, not by pattern.
                predicates.add(builder.equal(root.get("language"), conditions.get("language")));
            }
            // With no predicates, builder.and() yields a conjunction that is always true, so every
            // script is paged.
            return builder.and(predicates.toArray(new Predicate[0]));
        };
        // Page size, page number and any sort come from pageable.
        return this.findAll(specification, pageable);
    }
}
