/*
 * Persistence for FrontFileEntity, combining Spring Data derived finders, two queries over id
 * arrays and the methods declared by FrontFileRepositoryCustom. Files are found by name plus
 * project name or by path plus file name. Ids are counted with native SQL on
 * engine_form_front_file and loaded as entities with JPQL.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.FrontFileEntity;
import com.torvevio.platform.kuiper.starter.repository.internal.FrontFileRepositoryCustom;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("FrontFileRepository")
public interface FrontFileRepository extends JpaRepository<FrontFileEntity, String>, JpaSpecificationExecutor<FrontFileEntity> ,FrontFileRepositoryCustom{

    /** 
    * @description: 根据项目名称和文件名称查询一个文件
    * @param: [name, projectName]
    * @return: com.torvevio.platform.kuiper.entity.FrontFileEntity
    **/
    FrontFileEntity findByNameAndProjectName(String name, String projectName);

    /**
     * @description:  根据ids 统计数量
     * @param: [ids]
     * @return: int
     **/
    @Query(value = "select count(*) from engine_form_front_file where id in (:ids)" ,nativeQuery = true)
    int countByIds(@Param("ids") String[] ids);

    /**
     * Ids with no matching row are simply absent from the returned Set rather than raising an
     * error, and duplicate ids in the array give one entity.
     */
    @Query("select ff from FrontFileEntity ff  where ff.id in (:frontFileIds) ")
    Set<FrontFileEntity> findByIds(@Param("frontFileIds") String[] frontFileIds);

    /** 
    * @description: 根据文件路径和文件名称，查询一个文件 
    * @param: [path, name] 
    * @return: com.torvevio.platform.kuiper.entity.FrontFileEntity 
    **/ 
    FrontFileEntity findByFilePathAndFileName(String path, String name);

}
