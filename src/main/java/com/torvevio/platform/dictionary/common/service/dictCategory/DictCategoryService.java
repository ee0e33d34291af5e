package com.torvevio.platform.dictionary.common.service.dictCategory;

import com.torvevio.platform.dictionary.common.vo.DictCategoryVo;

import java.util.Map;
import java.util.Set;

/**
 * 字典分组的服务接口
 */
public interface DictCategoryService {

  /**
   * 创建一个字典分组对象。并根据传递过来的字典分组对象信息，进行对象的创建<br/>
   *
   * @param dictCategory 字典分组对象，需要创建的字典分组的信息
   * @param cateCode       可能存在的父级分组编码
   * @return 返回成功保存之后的，字典分组的VO对象信息
   */
  public DictCategoryVo create(DictCategoryVo dictCategory, String cateCode);

  /**
   * 修改一个字典分组对象。并根据传递过来的字典分组对象信息，进行对象的修改<br/>
   *
   * @param dictCategory 字典分组对象，需要修改的字典分组的信息
   * @return 返回成功保存之后的，字典分组的VO对象信息
   */
  public DictCategoryVo update(DictCategoryVo dictCategory);

  /**
   * 将字典分类和字典进行绑定
   *
   * @param dictCode 字典编码
   * @param cateCode 分类编码
   */
  void bind(String dictCode, String cateCode);

  /**
   * 查询全部分类数据
   *
   * @return set
   */
  Set<DictCategoryVo> findAll();

  /**
   * 查找字典分组数据，并不查找字典分组对应的下级分组记录
   *
   * @param id 字典分组的主键id
   * @return 如果没能在数据库中查询到字典分组记录，那么将返回NULL值
   */
  public DictCategoryVo findById(String id);

  /**
   * 查询分类详情
   *
   * @param id 分类UUID
   * @return vo
   */
  DictCategoryVo findDetailsById(String id);

  /**
   * 根据编号查询字典分组，不查询出对应的下级分组
   *
   * @param code 字典分组的编号
   * @return 如果没能在数据库中查询到字典分组记录，那么将返回NULL值
   */
  public DictCategoryVo findByCode(String code);

  /**
   * 根据编号查询字典分组，并一并查询出该分组下的字典以及字典明细
   *
   * @param code 字典分组的编号
   * @return 如果没能在数据库中查询到字典分组记录，那么将返回NULL值
   */
  public DictCategoryVo findCascadedDetailByCode(String code);

  /**
   * 根据ID删除相应的分组信息
   *
   * @param id 需要删除的字典分组的ID主键
   */
  public void deleteById(String id);

  /**
   * 全量分类导入
   *
   * @return string
   */
  String importCategory(String id, Map<String, DictCategoryVo> tmp);

}
