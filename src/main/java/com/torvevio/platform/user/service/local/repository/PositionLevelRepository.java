package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.PositionLevelEntity;
import com.torvevio.platform.user.service.local.repository.internal.PositionLevelRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * <p>Title: PositionLevelRepository</p>
 * <p>Description: 岗位级别仓库 </p>
 *
 */
@Repository("PositionLevelV1Repository")
public interface PositionLevelRepository extends
        JpaRepository<PositionLevelEntity, String>, JpaSpecificationExecutor<PositionLevelEntity>,
        PositionLevelRepositoryCustom {
    /**
     * 根据岗位级别的编码，查找对应的岗位级别对象
     *
     * @param code
     * @return
     */

    @Query("select pl from PositionLevelV1Entity pl where pl.code = :code")
    PositionLevelEntity findByCode(@Param("code") String code);

    /**
     * 根据岗位级别的名称获取对应的岗位级别对象
     *
     * @param name
     * @return
     */
    @Query("select pl from PositionLevelV1Entity pl where pl.name = :name")
    PositionLevelEntity findByName(@Param("name") String name);


}
