package com.torvevio.platform.dictionary.common.service.dictItem;

import com.torvevio.platform.dictionary.common.vo.DictItemVo;

import java.util.List;
import java.util.Set;

/**
 * 字典明细的服务接口
 */
public interface DictItemService {

  /**
   * 根据字典编码查询产生字典明细信息
   *
   * @param code 字典编码
   * @return 返回查询之后产生的字典明细列表
   */
  public List<DictItemVo> findItemsByCode(String code);

  /**
   * 保存字典明细对象的信息，并将它保存到当前的字典列表中
   *
   * @param dictCode     需要添加不在进去的字典列表的主键ID
   * @param dictItemVos 需要保存的字典明细对记录信息
   * @return 返回保存之后的字典明细信息记录对象
   */
  public Set<DictItemVo> save(String dictCode, Set<DictItemVo> dictItemVos);

  /**
   * 启动明细
   *
   * @param id 字典明细的主键信息
   * @return 返回启用之后的指定ID的字典明细信息
   */
  public DictItemVo enable(String id);

  /**
   * 禁用明细
   *
   * @param id 字典明细的主键信息
   * @return 返回禁用之后的指定ID的字典明细信息
   */
  public DictItemVo disable(String id);

  /**
   * 创建字典明细，并根据字典主键的信息，你将当前的字典明细添加到相应的字典列表中
   *
   * @param dictCode 字典或字典编码的主键信息
   * @param dictItem 需要创建的字典明细列表信息
   * @return 返回创建成功之后的字典明细列表信息
   */
  public DictItemVo create(String dictCode, DictItemVo dictItem);

  /**
   * 根据明细ID查询成员详情
   *
   * @param id 明细UUID
   * @return vo
   */
  DictItemVo findDetailsById(String id);

  /**
   * 根据明细key以及dictcode查询明细
   *
   * @param dictCode dictCode
   * @param key      key
   * @return DictItemVo
   */
  DictItemVo findByKeyAndDictCode(String dictCode, String key);

  /**
   * 根据明细UUID批量删除明细
   *
   * @param id 明细UUID
   */
  void deleteByIds(Set<String> id);
}
