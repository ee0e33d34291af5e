/*
 * Spring Data repository for LoggerFiledMappingEntity, keyed by a String id. It adds two derived
 * lookups to the CRUD, specification and custom findByConditions methods it inherits.
 */
package com.torvevio.platform.core.repository.log;

import com.torvevio.platform.core.entity.log.LoggerFiledMappingEntity;
import com.torvevio.platform.core.repository.internal.LoggerFiledMappingEntityRepositoryCustom;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("LoggerFiledMappingEntityRepository")
public interface LoggerFiledMappingEntityRepository extends JpaRepository<LoggerFiledMappingEntity, String>, JpaSpecificationExecutor<LoggerFiledMappingEntity>, LoggerFiledMappingEntityRepositoryCustom {

  /**
   * Spring Data derives the query from the method name, so both fieldName and projectName must be
   * equal. Because the method returns a single entity, no match gives null and more than one match
   * fails with an exception.
   */
  LoggerFiledMappingEntity findByFieldNameAndProjectName(String fieldName, String projectName);

  LoggerFiledMappingEntity findByApplicationNameAndProjectName(String applicationName, String projectName);
}
