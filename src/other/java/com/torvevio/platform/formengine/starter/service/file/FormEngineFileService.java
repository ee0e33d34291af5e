package com.torvevio.platform.formengine.starter.service.file;

/**
 * Storage of raw file bytes, located by a relative directory plus the stored (renamed) file name.
 */
public interface FormEngineFileService {

  /**
   * 保存文件
   *
   * @param relativePath 相对路径
   * @param fileContext  文件内容
   * @param fileName     文件名
   * @param fileRename   文件重命名
   */
  void saveFile(String relativePath, byte[] fileContext, String fileName, String fileRename);

  /**
   * 删除文件
   *
   * @param relativePath 相对路径
   * @param fileName     文件名
   * @param fileRename   重命名
   */
  void deleteFile(String relativePath, String fileName, String fileRename);

  /**
   * Locates a file by relative path and stored name only; the original file name plays no part.
   */
  byte[] readFileContent(String relativePath, String fileRename);
}
