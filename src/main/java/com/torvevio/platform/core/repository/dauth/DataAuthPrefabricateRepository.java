/*
 * Spring Data JPA repository for data auth prefabricate entities. Most lookups skip soft-deleted
 * rows with isDelete false, and some also require tstatus 1. countByCode does the same in native
 * SQL on engine_data_auth_prefabricate where is_delete is 0, while findByCode and findByCodes
 * apply no delete filter.
 */
package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthPrefabricateEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 权限预制对应的数据操作层
 *
 */
@Repository("_DataAuthPrefabricateRepository")
public interface DataAuthPrefabricateRepository extends JpaRepository<DataAuthPrefabricateEntity, String>, JpaSpecificationExecutor<DataAuthPrefabricateEntity> {

    /**
     * 根据名称和项目名称查询未删除的数据预制
     *
     * @param name        名称
     * @param projectName 项目名称
     * @return 数据预制实体
     */
    @Query("from DataAuthPrefabricateEntity d where d.name = :name and d.projectName = :projectName and d.isDelete=false")
    public DataAuthPrefabricateEntity findByNameAndProjectName(@Param("name") String name, @Param("projectName") String projectName);

    /**
     * 根据code统计个数
     *
     * @param code 权限代码
     * @return 权限预制的个数
     */
    @Query(value = "select count(*) from engine_data_auth_prefabricate where is_delete=0 and code = :code", nativeQuery = true)
    public int countByCode(@Param("code") String code);

    /**
     * No isDelete or tstatus filter here, so deleted and disabled records with matching codes are
     * returned too.
     */
    @Query("from DataAuthPrefabricateEntity d where d.code in (:codes)")
    public List<DataAuthPrefabricateEntity> findByCodes(@Param("codes") Set<String> codes);

    /**
     * 根据code查询数据权限预制
     *
     * @param code 权限代码
     * @return 返回根据code查询的数据权限预制
     */
    @Query("from DataAuthPrefabricateEntity d where d.code = :code")
    public DataAuthPrefabricateEntity findByCode(@Param("code") String code);

    /**
     * 根据状态查询允许并且没有删除的预制
     *
     * @return 返回根据状态查询到的预制
     */
    @Query("from DataAuthPrefabricateEntity d where d.isDelete = false and d.tstatus=1")
    public List<DataAuthPrefabricateEntity> findByTstatus();

    /**
     * The inner fetch join drops prefabricates without an auth type and loads the type with each
     * row; only tstatus 1 is kept, with no isDelete filter, sorted by the type's expand, then the
     * type's sortIndex, then the prefabricate's own sortIndex.
     */
    @Query("from DataAuthPrefabricateEntity d " +
            " inner join fetch d.authType d_authType " +
            " where d_authType.code = :code and d.tstatus = 1 " +
            " order by d_authType.expand , d_authType.sortIndex , d.sortIndex")
    public List<DataAuthPrefabricateEntity> findByAuthTypeCodeOnlyEnable(@Param("code") String code);

    /**
     * Keeps records not deleted in the given project, whatever their tstatus.
     */
    @Query("from DataAuthPrefabricateEntity d " +
            " where d.isDelete = false and d.projectName = :projectName")
    public List<DataAuthPrefabricateEntity> findAllByProjectNameOnlyNotDelete(@Param("projectName") String projectName);
}
