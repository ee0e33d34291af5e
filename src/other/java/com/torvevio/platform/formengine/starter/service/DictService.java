package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.DictEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 字典服务
 */
public interface DictService {

  /**
   * 查询所有字典条目
   * 
   * @return
   */
  List<DictEntity> findAll();

  /**
   * 根据条件分页查询数据字典数据
   * 
   * @param pageable
   *          分页对象
   * @param dictCode
   *          字典ID
   * @param dictName
   *          字典名称
   * @param dictStatus
   *          字典状态
   * @return 返回数据字典分页数据
   */
  Page<DictEntity> findByConditions(String dictCode, String dictName, Boolean dictStatus, Pageable pageable);

  /**
   * 根据状态查询字典
   *
   * @param dictStatus
   * @return
   */
  List<DictEntity> findByStatus(Boolean dictStatus);

  /**
   * 保存数据字典
   * 
   * @param dictEntity
   *          字典条目
   * @return 保存后的数据字典
   */
  DictEntity save(DictEntity dictEntity);

  /**
   * 升级字典的版本号
   * 
   * @param dictCode
   *          字典编码
   * @param dictVersion
   *          字典的新版本号
   * @return 字典实体
   */
  DictEntity upgrade(String dictCode, String dictVersion);

  /**
   * 上架字典
   * 
   * @param dictCode
   *          字典编码
   * @return
   */
  DictEntity onshelf(String dictCode);

  /**
   * 逻辑删除字典实体
   * 
   * @param dictCode
   *          字典的 Id编号
   */
  void delete(String dictCode);
}
