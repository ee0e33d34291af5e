/*
 * Repository for organization extension records, each tied to one organization. Most queries
 * fetch-join that organization so it loads in the same select, and listings sort by the
 * organization's sortIndex, then newest createTime first. Top-level and direct-child queries let
 * callers walk the organization tree through extensions.
 */
package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.OrganizationEntity;
import com.torvevio.platform.user.service.local.entity.OrganizationExtendEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 组织机构扩展的数据层
 */
@Repository("OrganizationExtendRepository")
public interface OrganizationExtendRepository extends
        JpaRepository<OrganizationExtendEntity, String>, JpaSpecificationExecutor<OrganizationExtendEntity> {

    /** 顶级组织机构（无父级）的扩展信息 */
    @Query("select oe from OrganizationExtendEntity oe inner join fetch oe.organization o where o.parent is null order by o.sortIndex, o.createTime desc")
    List<OrganizationExtendEntity> findByNullParent();

    /** 按组织机构id查询扩展信息 */
    @Query("select oe from OrganizationExtendEntity oe inner join fetch oe.organization o where o.id = :orgId")
    OrganizationExtendEntity findDetailByOrganization(@Param("orgId") String orgId);

    /**
     * Left join keeps an extension even when it has no organization; returns null when the id is
     * absent.
     */
    @Query("select oe from OrganizationExtendEntity oe left join fetch oe.organization where oe.id = :id")
    OrganizationExtendEntity findDetailsById(@Param("id") String id);

    /**
     * The inner join drops extensions without an organization; the isDelete flag is compared
     * exactly, so null matches nothing.
     */
    @Query("select oe from OrganizationExtendEntity oe inner join fetch oe.organization o where oe.isDelete = :isDelete order by o.sortIndex, o.createTime desc")
    List<OrganizationExtendEntity> findDetailsByIsDelete(@Param("isDelete") Integer isDelete);

    /**
     * Both dictCode and dictValue must be equal; a null for either argument matches no rows.
     */
    @Query("select oe from OrganizationExtendEntity oe inner join fetch oe.organization o where oe.dictCode = :dictCode and oe.dictValue = :dictValue")
    List<OrganizationExtendEntity> findDetailsByDictCodeAndDictValue(@Param("dictCode") String dictCode, @Param("dictValue") String dictValue);

    /** 直接子组织机构的扩展信息 */
    @Query("select oe from OrganizationExtendEntity oe inner join fetch oe.organization o where o.parent = :parent order by o.sortIndex, o.createTime desc")
    List<OrganizationExtendEntity> findDetailsByParentOrg(@Param("parent") OrganizationEntity parent);
}
