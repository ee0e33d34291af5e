package com.torvevio.platform.dictionary.service.local.repository;

import com.torvevio.platform.dictionary.service.local.entity.DictEntity;
import com.torvevio.platform.dictionary.service.local.entity.DictItemEntity;
import com.torvevio.platform.dictionary.service.local.repository.internal.DictItemRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 字典明细项Repository
 *
 */
@Repository("DictItemRepository")
public interface DictItemRepository extends JpaRepository<DictItemEntity, String>, JpaSpecificationExecutor<DictItemEntity>, DictItemRepositoryCustom {

    /**
     * 查询指定字典下的全部明细，按排序字段升序
     *
     * @param dictEntity 字典
     * @return 明细列表
     */
    List<DictItemEntity> findByDictEntityOrderByDictSort(DictEntity dictEntity);

    /**
     * 删除指定字典下的全部明细
     *
     * @param dictEntity 字典
     */
    void deleteDictItemEntityByDictEntity(DictEntity dictEntity);

    /**
     * 统计指定字典下使用该字典名称的明细数量
     *
     * @param dictKey 字典名称
     * @param dictId  字典ID
     * @return 数量
     */
    @Query("select count(di) from DictItemEntity di where di.dictKey = :dictKey and di.dictEntity.id = :dictId")
    long countByDictKeyAndDictId(@Param("dictKey") String dictKey, @Param("dictId") String dictId);

    /**
     * 统计指定字典下使用该字典值的明细数量
     *
     * @param dictValue 字典值
     * @param dictId    字典ID
     * @return 数量
     */
    @Query("select count(di) from DictItemEntity di where di.dictValue = :dictValue and di.dictEntity.id = :dictId")
    long countByDictValueAndDictId(@Param("dictValue") String dictValue, @Param("dictId") String dictId);

    /**
     * 明细详情，级联所属字典
     *
     * @param id 明细ID
     * @return 明细
     */
    @Query("select di from DictItemEntity di left join fetch di.dictEntity where di.id = :id")
    DictItemEntity findDetailById(@Param("id") String id);

    /**
     * 根据字典编码和明细的字典名称查询明细，级联所属字典
     *
     * @param dictCode 字典编码
     * @param key      字典名称
     * @return 明细
     */
    @Query("select di from DictItemEntity di left join fetch di.dictEntity de where de.dictCode = :dictCode and di.dictKey = :key")
    DictItemEntity findByKeyAndDictCode(@Param("dictCode") String dictCode, @Param("key") String key);
}
