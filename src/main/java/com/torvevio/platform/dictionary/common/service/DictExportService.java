package com.torvevio.platform.dictionary.common.service;

import com.torvevio.platform.dictionary.common.vo.DictExportVo;

import java.io.IOException;
import java.util.List;

/**
 * 字典导出服务
 */
public interface DictExportService {

  /**
   * 根据字典导出信息的VO视图对象保存一个字典导出的历史数据
   *
   * @param model 需要保存的字典导出的VO视图的对象
   * @return 成功保存之后的字典导出的VO视图的对象
   */
  public DictExportVo save(DictExportVo model);

  /**
   * 查询所有数据
   *
   * @return 字典导出的VO视图的对象列表
   */
  public List<DictExportVo> findAll();

  /**
   * 字典导出 并下载
   * @param dictCodes 需要导出的字典编码
   * @return 导出的文件内容
   * @throws IOException 导出内容写入失败时抛出
   */
  byte[] exportDict(String[] dictCodes) throws IOException;
}
