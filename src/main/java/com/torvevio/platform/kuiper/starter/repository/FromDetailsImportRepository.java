/*
 * Spring Data JPA repository for FromDetailsImportEntity records with String ids, with two JPQL
 * lookups that each return one entity. One matches a list template code, version and button code
 * together; the other matches an uploaded file by name and relative path.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.FromDetailsImportEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 明细表导入数据 持久层
 *
 */
@Repository("FromDetailsImportRepository")
public interface FromDetailsImportRepository
    extends
      JpaRepository<FromDetailsImportEntity, String>,
      JpaSpecificationExecutor<FromDetailsImportEntity> {

  /**
   * All three values must be equal; a null argument never matches in a JPQL equality, so nothing
   * is found, and if several rows match, Spring Data throws instead of choosing one.
   */
  @Query(" from FromDetailsImportEntity fdi where " + " fdi.listTempleteCode = :listTempleteCode AND "
      + " fdi.listTempleteVersion = :listTempleteVersion AND " + " fdi.buttonCode = :buttonCode")
  FromDetailsImportEntity findByCodeAndVersionAndButtonCode(@Param("listTempleteCode") String listTempleteCode,
      @Param("listTempleteVersion") String listTempleteVersion, @Param("buttonCode") String buttonCode);

  /** 
  * @Description: 根据excel的上传地址、和名字 查询对象 
  * @Param: [fileName, relativePath] 
  * @return: com.torvevio.platform.kuiper.entity.FromDetailsImportEntity 
  */
  @Query(" from FromDetailsImportEntity fdi where fdi.fileName = :fileName and fdi.relativePath = :relativePath")
  FromDetailsImportEntity findByFileNameAndRelativePath( @Param("fileName")String fileName,  @Param("relativePath")String relativePath);
}
