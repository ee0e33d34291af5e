package com.torvevio.platform.dictionary.service.local.repository;

import com.torvevio.platform.dictionary.service.local.entity.DictEntity;
import com.torvevio.platform.dictionary.service.local.repository.internal.DictRepositoryCustom;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 字典实体Repository接口
 *
 */

@Repository("DictRepository")
public interface DictRepository extends JpaRepository<DictEntity, String>, JpaSpecificationExecutor<DictEntity>, DictRepositoryCustom {
    /**
     * 根据字典状态，获取该状态下的所有字典
     *
     * @param dictStatus
     * @return
     */
    public List<DictEntity> findByDictStatus(Boolean dictStatus);

    /**
     * 根据字典唯一键查找，查找时关联属性字典分类
     *
     * @param dictCode
     * @return
     */
    @Query("from DictEntity de "
            + " left join fetch de.category dec "
            + " left join fetch de.dictItems items "
            + " where de.dictCode = :dictCode order by items.dictSort")
    public DictEntity findDetailsByDictCode(@Param("dictCode") String dictCode);

    /**
     * 详情
     *
     * @param dictIds
     * @return
     */
    @Query("from DictEntity de "
            + " left join fetch de.category dec "
            + " left join fetch de.dictItems "
            + " where de.id in (:dictIds)")
    public Set<DictEntity> findDetailsByIds(@Param("dictIds") String[] dictIds);

    /**
     * 返回此字典集合总数量
     *
     * @param ids
     * @return
     */
    @Query(value = "select count(id) from engine_dict where engine_dict.id in (:ids)", nativeQuery = true)
    public int countByIds(@Param("ids") String[] ids);

    /**
     * 根据字典代码精确查找字典实体对象
     *
     * @param dictCode
     * @return
     */
    @Query("from DictEntity de "
            + " left join fetch de.category dec "
            + " where de.dictCode =:dictCode")
    public DictEntity findByDictCode(@Param("dictCode") String dictCode);

    /**
     * 根据多个字典代码精确查找字典集合
     *
     * @param dictCodes
     * @return
     */
    @Query("from DictEntity de "
            + " left join fetch de.category dec "
            + " where de.dictCode in (:dictCodes)")
    public Set<DictEntity> findDetailsByDictCodes(@Param("dictCodes") String[] dictCodes);


}
