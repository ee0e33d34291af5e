/*
 * Spring Data JPA repository for dictionary categories keyed by a String id. The lookups by code,
 * id or name fetch-join the parent category so it loads in the same query, but they do not load
 * the children. The tree query returns the root categories, and a native update moves a category
 * to a new parent without loading the entity.
 */
package com.torvevio.platform.dictionary.service.local.repository;

import com.torvevio.platform.dictionary.service.local.entity.DictCategoryEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 数据字典分类Repository
 *
 */

@Repository("DictCategoryRepository")
public interface DictCategoryRepository extends JpaSpecificationExecutor<DictCategoryEntity>, JpaRepository<DictCategoryEntity, String> {
    /**
     * 根据字典分类编码精确查找字典分类实体类
     *
     * @param cateCode
     * @return
     */
    @Query("from DictCategoryEntity dc "
            + " left join fetch dc.parentCategory dcp "
            + " where dc.cateCode = :cateCode ")
    public DictCategoryEntity findByCateCode(@Param("cateCode") String cateCode);

    /**
     * 此方法用于详情抓取，级联父节点，不级联子节点
     *
     * @param id
     * @return
     */
    @Query("from DictCategoryEntity dc "
            + " left join fetch dc.parentCategory dcp "
            + " where dc.id = :id ")
    public DictCategoryEntity findDetailsById(@Param("id") String id);


    /**
     * Selects root categories, those with no parent, ordered by creation time. The joins to
     * children and dicts are plain joins, not fetch joins, so they only add rows: a root with
     * several children comes back once per row, and the Set result collapses those repeats.
     */
    @Query("select dce from DictCategoryEntity dce "
            + " left join dce.childCategory "
            + " left join dce.dicts "
            + " where dce.parentCategory is null order by dce.createTime ")
    public Set<DictCategoryEntity> findByTree();

    /**
     * 根据字典分类名称精确查找分类
     *
     * @param cateName
     * @return
     */
    @Query("from DictCategoryEntity dc "
            + " left join fetch dc.parentCategory dcp "
            + " where dc.cateName = :cateName ")
    public DictCategoryEntity findByCateName(@Param("cateName") String cateName);

    /**
     * Native SQL on the engine_category_dict table, so it bypasses the persistence context and
     * category entities already loaded keep their old parent. As a modifying query it needs a
     * running transaction to execute.
     */
    @Modifying
    @Query(value = "update engine_category_dict set parent_id = :parentId where id = :id", nativeQuery = true)
    public void updateParentId(@Param("id") String id, @Param("parentId") String parentId);

}
