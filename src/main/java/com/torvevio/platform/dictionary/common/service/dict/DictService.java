package com.torvevio.platform.dictionary.common.service.dict;

import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.dictionary.common.vo.DictVo;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 字典的服务接口
 */
public interface DictService {

  /**
   * Returns every dictionary with no paging or filtering. The contract declares no ordering for
   * the list; findByConditions is the variant that takes a Pageable and optional filters.
   */
  List<DictVo> findAll();

  /**
   * Filters on the dictionary enabled flag, the dictStatus field of DictVo. Only
   * findDetailsByCodeAndStatus documents null as meaning no status filter. This contract gives
   * null no such meaning, so pass TRUE or FALSE explicitly.
   */
  List<DictVo> findByStatus(Boolean status);

  /**
   * 根据条件查找相应的分页数据，并返回，这里，方法的参数都可能为空值，<br/>
   * 如果结果为空值，将被处理为验证该条件可不存在<br/>
   * 即如果，传递过来的参数为空值的时候，那么将不会考虑该条件
   *
   * @param dictCode  需要验证的字典的唯一编号
   * @param dictTitle 需要验证的字典标题，这里建议应该要使用like作为验证条件
   * @param dictType  需要验证的字典类型
   * @param status 字典是否可用状态
   * @param pageable 分页条件
   * @return 返回符合条件的分页数据的分组记录
   */
  public Page<DictVo> findByConditions(
      String dictCode, String dictTitle, String dictType, Boolean status, Pageable pageable);

  /**
   * 根据字典明细的主键信息，查询出明细所属的字典的详细信息，包含所对应的明细结果
   *
   * @param dictCode 字典的编号号
   * @param status   是否只查启用状态的明细,如为null则查询所有
   * @return 返回查询之后获得的字典对象信息
   */
  public DictVo findDetailsByCodeAndStatus(String dictCode, Boolean status);

  /**
   * 根据主键查询相应的字典详细信息，根据传递的id数组计算出有多少结果，返回结果数组长度一致<br/>
   * 如果数据库中没有相应的记录，也将返回一个空记录，但是返回的结果与字典字典的长度一致
   *
   * @param ids 需要查询出来的ID数组信息
   * @return 返回列表对象的详细信息
   */
  public Set<DictVo> findDetailsByIds(String[] ids);

  /**
   * 根据传递过来的字典主键数组，来计算当前数据库中实际有多少行数据
   *
   * @param ids 字典的主键数组
   * @return 返回ids数组对应的字典的列表中实际有多少数据行
   */
  public int countByIds(String[] ids);

  /**
   * 新建字典列表对象，并根据传递过来的字典信息对象，进行对象的处理<br/>
   *
   * @param dict          字典对象，需要预防的字典对象信息
   * @param categoryId  字典所属的字典分组的主键
   * @return 返回成功保存之后的，字典对象的VO对象信息
   */
  public DictVo create(DictVo dict, String categoryId);

  /**
   * 编辑字典列表对象，并根据传递过来的字典信息对象，进行对象的处理<br/>
   * 继续实现方法中，需要对字典列表Id进行校验。<br/>
   *
   * @param dict          字典列表对象，需要预防的字典列表对象信息
   * @param categoryId  字典所属的字典分组的主键
   * @return 返回成功保存之后的，字典列表对象的VO对象信息
   */
  public DictVo update(DictVo dict, String categoryId);

  /**
   * 根据传递过来的字典信息，进行字典对象的版本升级<br/>
   * 字典升级，将被处理为将指定的字典对象，生成一个新的字典对象<br/>
   * 并且字典字典编号序列为原字典编号序列加1
   *
   * @param newDictCode 升级后新字典的字典编号
   * @param dictCode    需要进行升级的字典的字典编号
   * @return 返回升级之后的字典的VO信息对象
   */
  public DictVo upgrade(String newDictCode, String dictCode);

  /**
   * 对字典字典进行上架操作，如果不成功，将抛出异常信息
   *
   * @param dictCode 需要进行上架的字典的字典编号
   * @return 上架的字典的VO信息对象
   */
  public DictVo onshelf(String dictCode);

  /**
   * 根据字典编号删除字典字典
   *
   * @param dictCode 需要删除的字典字典的字典编号
   */
  public void delete(String dictCode);

  /**
   * 根据字典编号查询相应的字典对象并返回，如果没能查到相应的数据，那么将返回空值
   *
   * @param dictCode 需要查询的字典对象的数据编号
   * @return 返回查询到的字典的VO对象
   */
  public DictVo findByDictCode(String dictCode);

  /**
   * 根据字典编号查询相应的字典对象并返回，如果没能查到相应的数据，那么将返回空值
   *
   * @param dictCode 需要查询的字典对象的数据编号
   * @return 返回查询到的字典的VO对象
   */
  public DictVo findDetailsByDictCode(String dictCode);

  /**
   * 字典导入
   *
   * @param migrateImportModel Excel数据模型
   */
  public void importData(MigrateImportModel migrateImportModel);

  /**
   * 根据字典编码查询
   *
   * @param dictCodes 字典编码数组
   * @return Set
   */
  Set<DictVo> findDetailsByDictCodes(String[] dictCodes);
}
