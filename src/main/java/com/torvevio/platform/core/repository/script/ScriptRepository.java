/*
 * Spring Data JPA repository for ScriptEntity that turns a map of optional filters into a
 * Specification and pages the results.
 */
package com.torvevio.platform.core.repository.script;

import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.repository.internal.ScriptRepositoryCustom;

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
 * 脚本 repository
 */
@Repository("ScriptRepository")
public interface ScriptRepository extends JpaRepository<ScriptEntity, String>, JpaSpecificationExecutor<ScriptEntity>, ScriptRepositoryCustom {

    /**
     * Returns null when no script has the name; several matches make Spring Data throw.
     */
    public ScriptEntity findByName(String name);

    /**
     * Pages the scripts whose name contains the "name" condition and whose language equals the
     * "language" condition and (when given) whose project is the "projectName" condition; absent conditions are not applied.
     */
    @Override
    default Page<ScriptEntity> queryPage(Pageable pageable, Map<String, Object> conditions) {
        // The lambda runs only when findAll builds the query, so conditions must be a non-null map
        // by then.
        Specification<ScriptEntity> specification = (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (conditions.get("name") != null) {
                // The value is converted to a string and wrapped, so "etl" becomes "%etl%" and
                // also matches "my_etl_job".
                predicates.add(builder.like(root.get("name"), "%" + conditions.get("name") + "%"));
            }
            if (conditions.get("language") != null) {
                // The raw map value is compared, so its type must fit the language attribute.
                predicates.add(builder.equal(root.get("language"), conditions.get("language")));
            }
            if (conditions.get("projectName") != null) {
                predicates.add(builder.equal(root.get("projectName"), conditions.get("projectName")));
            }
            // When no filter is given, an empty and() is always true, so every script is paged.
            return builder.and(predicates.toArray(new Predicate[0]));
        };
        // Page number, size and sort all come from pageable.
        return this.findAll(specification, pageable);
    }
}
