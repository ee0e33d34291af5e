package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.ListTemplateEntity;
import com.torvevio.platform.kuiper.starter.repository.internal.ListTemplateRepositoryCustom;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository(value = "ListTemplateEntityRepository")
public interface ListTemplateRepository extends
        JpaRepository<ListTemplateEntity, String>,
        JpaSpecificationExecutor<ListTemplateEntity>,
        ListTemplateRepositoryCustom {

    /**
     * Left join fetch loads the creator in the same query, and distinct stops the fetch join from
     * repeating a template. Filtering on the creator's id drops templates that have no creator.
     */
    @Query("select distinct listTemplateEntity from ListTemplateEntity listTemplateEntity  "
            + "left join fetch listTemplateEntity.creator listTemplateEntity_creator  "
            + "where listTemplateEntity_creator.id = :id")
    Set<ListTemplateEntity> findDetailsByCreator(@Param("id") String id);

    @Query("select distinct listTemplateEntity from ListTemplateEntity listTemplateEntity  "
            + "left join fetch listTemplateEntity.creator listTemplateEntity_creator  "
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

    @Query("from ListTemplateEntity t where t.id = :id ")
    ListTemplateEntity findById(@Param("id") String id);

}
