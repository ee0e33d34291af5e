package com.torvevio.platform.kuiper.starter.service;
import com.torvevio.platform.common.model.MigrateImportModel;
import java.util.List;
import java.util.Set;

import com.torvevio.platform.kuiper.entity.FrontFileEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 前端文件管理服务接口
 */
public interface FrontFileSevice {

  /**
   * 创建新的前端文件
   * 
   * @param name
   *          前端文件的名称
   * @param content
   *          前端文件的内容
   * @return 返回新创建前端文件的实体
   */
  public FrontFileEntity create(String frontFileEntityStr, String fileContent);

  /**
   * 保存前端文件信息
   * 
   * @param frontFile
   *          前端文件实体
   * @return 保存后的前端文件信息
   */
  public FrontFileEntity saveEntity(FrontFileEntity frontFileEntity);

  /**
   * 更新前端文件信息
   * 
   * @param frontFile
   *          前端文件实体
   * @return 修改后的前端文件信息
   */
  public FrontFileEntity updateEntity(FrontFileEntity frontFileEntity);

  /**
   * 更新前端文件内容
   * 
   * @param name
   *          需要更新内容的前端文件名称
   * @param content
   *          新的前端文件的内容
   * @return 更新后的前端文件实体
   */
  public FrontFileEntity update(String frontFileEntityStr, String fileContent);

  /**
   * 停用前端文件
   * 
   * @param id
   *          前端文件ID
   * @return 停用后的文件实体
   */
  public FrontFileEntity disable(String frontFileId);

  /**
   * 启用前端文件
   * 
   * @param id
   *          文件ID
   * @return 启用后前端文件实体
   */
  public FrontFileEntity enable(String frontFileId);

  /**
   * 根据前端文件名称查询前端文件
   * 
   * @param name
   *          前端文件的名称
   * @return 前端文件实体
   */
  FrontFileEntity findByName(String name);

  /**
   * 根据前端文件ID查询文件内容
   * 
   * @param id
   *          前端文件的Id
   * @return 前端文件内容
   */
  public String findContentById(String frontFileId);

  /**
   * 根据前端文件ID查询文件实体
   * 
   * @param id
   *          前端文件的ID
   * @return 前端文件实体
   */
  FrontFileEntity findById(String id);

  /**
   * 根据前端文件名称查询文件内容
   * 
   * @param requestUrl
   *          文件路径
   * @return 文件路径下的内容
   */
  public String findContentByName(String frontFileName);

  /**
   * 根据条件查询前端文件列表
   * 
   * @param pageable
   *          分页对象
   * @param name
   *          条件：名称
   * @param type
   *          条件：文件类型
   * @param status
   *          条件：状态
   * @return 前端文件分页列表
   */
  public Page<FrontFileEntity> queryPage(Pageable pageable, String name, String fileClassify, Integer fileStatus);
public void deleteByName(String frontFileName);
public int countByIds(String[] ids);
public Set<FrontFileEntity> findByIds(String[] frontFileIds);
public List<FrontFileEntity> findAll();
public void importData(MigrateImportModel importModel);
public List<FrontFileEntity> findAllByConditions(String name, String fileClassify, Integer fileStatus);
public FrontFileEntity findByFilePathAndFileName(String filePath, String fileName);
}
