/*
 * Looks up servicable methods by name, with or without their properties, and can empty the method
 * table in one statement.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.starter.repository.internal.ServicableMethodRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("ServicableMethodRepository")
public interface ServicableMethodRepository extends JpaRepository<ServicableMethodEntity, String>,
		JpaSpecificationExecutor<ServicableMethodEntity>, ServicableMethodRepositoryCustom {

	/**
	 * One native delete over the whole table instead of the inherited per-entity delete, so entity
	 * callbacks and cascades do not run.
	 */
	@Modifying
	@Query(value = "delete from engine_form_service_method ", nativeQuery = true)
	public void deleteAll();

	/**
	 * Fetches the properties with the method so they can be read after the session closes.
	 */
	@Query("from ServicableMethodEntity sm left join fetch sm. properties smp  where sm.name = :name")
	public ServicableMethodEntity queryDetailsByName(@Param("name") String name);

	/**
	 * Loads only the method; this query does not fetch its properties.
	 */
	@Query("from ServicableMethodEntity sm where sm.name= :name")
	public ServicableMethodEntity queryByName(@Param("name") String name);

}
