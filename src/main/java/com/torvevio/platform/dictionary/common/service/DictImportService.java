package com.torvevio.platform.dictionary.common.service;

import com.torvevio.platform.dictionary.common.vo.DictImportVo;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * 字典导入服务
 *
 */
public interface DictImportService {

  /**
   * 传递一个文件对象进来，这个文件应该由前端传递到了后端，并由当前的接口<br/>
   * 将这个文件读取到数据库中，并生成一个导入历史数据<br/>
   * 这个导入的历史数据的执行状态为“未导入”状态
   *
   * @param file 需要导入的文件对象
   * @return 导入的历史数据对象
   */
  public DictImportVo upload(MultipartFile file);

  /**
   * 根据传递过来的文件属性对象，也就是importId，当前接口并不负责将MultipartFile文件进行读取<br/>
   * 该接口的实现只是根据传递过来的对象属性信息，查询到对应的已导入的文件，再根据传递过来的模式信息，<br/>
   * 将文件实际导入到当前系统中
   *
   * @param importId 需要导入的文件属性对象标识
   * @param mode     需要导入的模式，大多数情况下，需要提供的模式会是：<br/>
   *                 FileImportVo.EXECUTE_ONLY_UPLOAD:只导入新增数据<br/>
   *                 FileImportVo.EXECUTE_OVERRIDE:导入全部数据<br/>
   * @return 返回本次导入的属性对象
   */
  public DictImportVo execute(String importId, Integer mode);

  /**
   * 查找导入的明细数据，这里实际上是查找出对应的导入属性的本次包含的所有的导入数据
   *
   * @param id 需要查询的导入属性的ID
   * @return 返回实际导入数据的明细记录
   */
  public DictImportVo findDetailsById(String id);

  /**
   * 查询所有的导入信息 时间倒序
   */
  List<DictImportVo> findAll();
}
