/*
 * Spring Data repository for LoggerInfoEntity, keyed by a String id. It has one explicit JPQL
 * lookup beside the inherited CRUD, specification and custom findByConditions methods.
 */
package com.torvevio.platform.core.repository.log;

import com.torvevio.platform.core.entity.log.LoggerInfoEntity;
import com.torvevio.platform.core.repository.internal.LoggerInfoEntityRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("LoggerInfoEntityRepository")
public interface LoggerInfoEntityRepository extends JpaRepository<LoggerInfoEntity, String>, JpaSpecificationExecutor<LoggerInfoEntity>, LoggerInfoEntityRepositoryCustom {

  /**
   * Matches on the id alone, so it finds at most one row. No match returns null rather than
   * throwing.
   */
  @Query("select l from LoggerInfoEntity l where l.id = :id")
  LoggerInfoEntity findDetailsById(@Param("id") String id);
}
