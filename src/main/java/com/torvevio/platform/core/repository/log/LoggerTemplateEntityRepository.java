/*
 * Spring Data JPA repository for LoggerTemplateEntity rows keyed by a String id. It combines
 * inherited CRUD and specification queries with the custom paged findByConditions and several
 * annotated JPQL lookups. The lookups find a template by id, by code, or by method name with
 * project name, where the name is matched exactly or as a prefix via concat(:methodName,'%').
 * findAllModule returns the distinct modules of templates whose state is 1.
 */
package com.torvevio.platform.core.repository.log;

import com.torvevio.platform.core.entity.log.LoggerTemplateEntity;
import com.torvevio.platform.core.repository.internal.LoggerTemplateEntityRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Single-entity lookups fail with a Spring Data result-size exception when more than one row
 * matches, which is most likely for the prefix query.
 */
@Repository("_LoggerTemplateEntityRepository")
public interface LoggerTemplateEntityRepository extends JpaRepository<LoggerTemplateEntity, String>, JpaSpecificationExecutor<LoggerTemplateEntity>, LoggerTemplateEntityRepositoryCustom {

    /**
     * 根据id,查询详情
     *
     * @param id 主键
     * @return 返回的结果
     */
    @Query("select distinct loggerTemplateEntity from LoggerTemplateEntity loggerTemplateEntity  where loggerTemplateEntity.id=:id ")
    public LoggerTemplateEntity findDetailsById(@Param("id") String id);

    /**
     * 根据code查询
     *
     * @param code 编码
     * @return 返回的结果
     */
    @Query(" from LoggerTemplateEntity f where f.code = :code")
    public LoggerTemplateEntity findByCode(@Param("code") String code);

    /**
     * 根据methodName和projectName查询
     *
     * @param methodName  方法名称
     * @param projectName 项目名称
     * @return 返回的结果
     */
    @Query(" from LoggerTemplateEntity f where f.methodName = :methodName and f.projectName=:projectName ")
    public LoggerTemplateEntity findByMethodNameAndProjectName(@Param("methodName") String methodName, @Param("projectName") String projectName);

    /**
     * 查询所有启用的模板的模块
     *
     * @return 模块列表
     */
    @Query(" select distinct f.module from LoggerTemplateEntity f where f.state = 1 ")
    public List<String> findAllModule();

    /**
     * 根据methodName和projectName查询 模糊查询methodName
     *
     * @param methodName  方法名称
     * @param projectName 项目名称
     * @return 返回的结果
     */
    @Query(" from LoggerTemplateEntity f where f.methodName like concat(:methodName,'%') and f.projectName=:projectName ")
    public LoggerTemplateEntity findByMethodNameAndProjectNameLike(@Param("methodName") String methodName, @Param("projectName") String projectName);
}
