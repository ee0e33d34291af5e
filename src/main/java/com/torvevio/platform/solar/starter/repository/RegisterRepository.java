package com.torvevio.platform.solar.starter.repository;

import com.torvevio.platform.solar.starter.entity.RegisterEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 注册表 Repository
 */
@Repository("RegisterRepository")
public interface RegisterRepository extends JpaRepository<RegisterEntity, String>, JpaSpecificationExecutor<RegisterEntity> {

    /**
     * 根据名称统计数量
     *
     * @param name
     *         注册表名称
     * @return Long
     */
    @Query("select count(*) from RegisterEntity pl where pl.name = :name")
    Long countByName(@Param("name") String name);

    /**
     * 根据url统计数量
     * @param registerUrl
     *         注册接口
     * @return Long
     */
    @Query("select count(*) from RegisterEntity pl where pl.registerUrl = :registerUrl")
    Long countByRegisterUrl(@Param("registerUrl") String registerUrl);

    /**
     * 判断名称是否重复
     *
     * @param id   id(更新时排除当前ID数据)
     * @param name 数据名称
     * @return Long
     */
    @Query("select count(*) from RegisterEntity d where d.name = :name and d.id <> :id")
    Long countByNameWithoutId(@Param("id") String id, @Param("name") String name);
}
