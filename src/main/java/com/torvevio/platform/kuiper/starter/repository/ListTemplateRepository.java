/*
 * Spring Data JPA repository for list templates keyed by a String id, which joins generated CRUD
 * and paging, specification queries, the JPQL methods below and the custom fragment. A template is
 * found by id, by creator, or by code together with cversion. The updateDefaultVersion overloads
 * write the defaultVersion flag straight to the database.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.ListTemplateEntity;
import com.torvevio.platform.kuiper.starter.repository.internal.ListTemplateRepositoryCustom;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository(value = "ListTemplateEntityRepository")
public interface ListTemplateRepository extends
        JpaRepository<ListTemplateEntity, String>,
        JpaSpecificationExecutor<ListTemplateEntity>,
        ListTemplateRepositoryCustom {

    /**
     * The creator is stored as the account, so templates without a creator never match.
     */
    @Query("select distinct listTemplateEntity from ListTemplateEntity listTemplateEntity  "
            + "where listTemplateEntity.creator = :id")
    Set<ListTemplateEntity> findDetailsByCreator(@Param("id") String id);

    /**
     * Returns null when no row has the id, since the id match gives at most one entity.
     */
    @Query("select distinct listTemplateEntity from ListTemplateEntity listTemplateEntity  "
            + "where listTemplateEntity.id=:id ")
    ListTemplateEntity findDetailsById(@Param("id") String id);

    /**
     * Expects at most one template per code and cversion pair. A second match makes Spring Data
     * throw instead of picking one.
     */
    @Query("from ListTemplateEntity le where le.code = :code and le.cversion = :cversion ")
    ListTemplateEntity findByCodeAndCversion(@Param("code") String code, @Param("cversion") String cversion);

    /**
     * Newest first by createTime. The order survives only if the returned Set keeps insertion
     * order.
     */
    @Query("from ListTemplateEntity t where t.code = :code order by t.createTime desc ")
    Set<ListTemplateEntity> findByCode(@Param("code") String code);

    /**
     * Same filter as findByCodeAndCversion, so the same one-row rule applies and no match yields
     * null.
     */
    @Query("from ListTemplateEntity t where t.code = :code and t.cversion = :cversion ")
    ListTemplateEntity findDetailsByCodeAndCversion(@Param("code") String code, @Param("cversion") String cversion);

    /**
     * Null when no version of the code is default, and more than one default row makes the
     * single-result call throw.
     */
    @Query("from ListTemplateEntity t where t.code = :code and t.defaultVersion = true ")
    ListTemplateEntity findDefaultByCode(@Param("code") String code);

    /**
     * Row order is not tied to the order of ids, and ids with no row are simply absent.
     */
    @Query("from ListTemplateEntity t where t.id in (:ids) ")
    List<ListTemplateEntity> findByIds(@Param("ids") String[] ids);

    /**
     * Each matching row counts once, so the total equals ids.length only when the ids are distinct
     * and all exist.
     */
    @Query("select count(t) from ListTemplateEntity t where t.id in (:ids) ")
    int countByIds(@Param("ids") String[] ids);

    Long countByCode(String code);

    @Query("select count(t) from ListTemplateEntity t where t.code = :code and t.cversion = :cversion ")
    long countByCodeAndVersion(@Param("code") String code, @Param("cversion") String cversion);

    /**
     * Bulk JPQL update that needs an active transaction, bypasses entities already loaded in the
     * persistence context and leaves modifyTime unchanged.
     */
    @Modifying
    @Query("update ListTemplateEntity t set t.defaultVersion = :defaultVersion where t.code = :code ")
    void updateDefaultVersion(@Param("code") String code, @Param("defaultVersion") Boolean defaultVersion);

    /**
     * Narrowed to one code and cversion, and also stamps modifyTime; calling the code-wide
     * overload with false and then this one with true leaves only that version as default.
     */
    @Modifying
    @Query("update ListTemplateEntity t set t.defaultVersion = :defaultVersion, t.modifyTime = :modifyTime where t.code = :code and t.cversion = :cversion ")
    void updateDefaultVersion(@Param("code") String code, @Param("cversion") String cversion, @Param("defaultVersion") Boolean defaultVersion, @Param("modifyTime") Date modifyTime);

}
