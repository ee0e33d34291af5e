/*
 * Gives JPA access to servicable method property entities and can empty their table.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.ServicableMethodPropertyEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface ServicableMethodPropertyRepository
		extends JpaRepository<ServicableMethodPropertyEntity, String>, JpaSpecificationExecutor<ServicableMethodPropertyEntity> {
	
	/**
	 * Replaces the inherited deleteAll with one native delete of every row, so no entities are
	 * loaded and none already held by the EntityManager change.
	 */
	@Modifying
	@Query(value = "delete from engine_form_service_method_property ", nativeQuery = true)
	void deleteAll();

}
