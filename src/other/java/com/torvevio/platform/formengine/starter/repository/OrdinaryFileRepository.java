package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.OrdinaryFileEntity;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 普通文件仓库
 * 
 */
@Repository("im2OrdinaryFileRepository")
public interface OrdinaryFileRepository extends JpaRepository<OrdinaryFileEntity, String>, JpaSpecificationExecutor<OrdinaryFileEntity> {

	/**
	 * 获取创建时间早于给定时间的普通文件列表，按创建时间升序排列。
	 * 
	 * @param createDate 创建时间
	 * @return 普通文件列表
	 */
	List<OrdinaryFileEntity> findByCreateDateBeforeOrderByCreateDateAsc(Date createDate);

	/**
	 * 根据文件名称和相对路径查找普通文件。
	 * 
	 * @param name 文件名称
	 * @param relativeLocal 文件相对路径
	 * @return 普通文件
	 */
	OrdinaryFileEntity findByFileNameAndRelativeLocal(String name, String relativeLocal);
	
	/**
	 * 根据文件名称和相对路径删除普通文件。
	 * 
	 * @param fileName 文件名称
	 * @param relativeLocal 文件相对路径
	 */
	@Modifying
	@Query(value = "delete from engine_file where file_name = :fileName and relative_local = :relativeLocal", nativeQuery = true)
	void deleteByFileNameAndRelativeLocal(@Param("fileName")String fileName, @Param("relativeLocal")String relativeLocal);

	/**
	 * 查询生效日期早于当前时间的普通文件
	 *
	 * @param currentDate 当前时间
	 * @return 文件列表
	 */
	@Query("from OrdinaryFileEntity ofe where ofe.effectiveDate < :currentDate")
	List<OrdinaryFileEntity> findByEffectiveDate(@Param("currentDate") Date currentDate);
}
