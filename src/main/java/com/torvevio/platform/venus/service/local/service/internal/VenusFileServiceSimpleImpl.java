/*
 * Keeps file content as plain files on local disk, under the root directory named by
 * venus.file.fileRoot. Every method resolves its directory through folder, which checks that the
 * root is set on each call and joins it with the relative path. Write and read errors are logged
 * and rethrown as IllegalArgumentException, while a missing file is not an error for delete or
 * read.
 */
package com.torvevio.platform.venus.service.local.service.internal;

import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * 默认的本地磁盘文件储存服务：文件保存在 ${venus.file.fileRoot} + 相对路径 + 重命名后的文件名。
 * 本类没有组件注解，由{@link com.torvevio.platform.venus.service.local.configuration.LocalFileServiceConfig}注册
 */
public class VenusFileServiceSimpleImpl implements VenusFileService {
  private static final Logger LOGGER = LoggerFactory.getLogger(VenusFileServiceSimpleImpl.class);

  /** 本地文件储存的根目录 */
  @Value("${venus.file.fileRoot}")
  private String fileRoot;

  @Override
  public void saveFile(String relativePath, String fileName, String fileRename, byte[] fileContent) {
    Validate.notNull(fileContent, "文件内容不能为空");
    Validate.notBlank(fileRename, "保存的文件名不能为空");
    // A missing directory is created together with its parents; the call fails only when the
    // folder is absent and mkdirs reports failure.
    File folder = this.folder(relativePath);
    if (!folder.exists() && !folder.mkdirs()) {
      throw new IllegalArgumentException(String.format("创建本地目录失败：%s", folder.getAbsolutePath()));
    }
    // An existing file of the same name is replaced.
    File file = new File(folder, fileRename);
    try {
      Files.write(file.toPath(), fileContent);
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalArgumentException(String.format("保存文件失败：%s", e.getMessage()));
    }
  }

  @Override
  public void deleteFile(String relativePath, String fileName, String fileRename) {
    Validate.notBlank(fileRename, "删除的文件名不能为空");
    File file = new File(this.folder(relativePath), fileRename);
    // A file that is already gone is not an error.
    if (file.isFile() && !file.delete()) {
      throw new IllegalArgumentException(String.format("删除文件失败：%s", file.getAbsolutePath()));
    }
  }

  @Override
  public byte[] readFileContent(String relativePath, String fileRename) {
    // A blank stored name returns null without touching the disk.
    if (StringUtils.isBlank(fileRename)) {
      return null;
    }
    File file = new File(this.folder(relativePath), fileRename);
    // A missing file gives null, which the controllers answer with an empty response.
    if (!file.isFile()) {
      return null;
    }
    try {
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalArgumentException(String.format("读取文件失败：%s", e.getMessage()));
    }
  }

  /**
   * 相对路径（通常以“/”开头）位于储存根目录之下
   */
  private File folder(String relativePath) {
    Validate.notBlank(fileRoot, "没有设定本地文件储存的根目录（venus.file.fileRoot）");
    // A blank relative path resolves to the root itself. java.io.File places a child starting with
    // "/" under the parent, so "/img/a" resolves to "<root>/img/a".
    return StringUtils.isBlank(relativePath) ? new File(fileRoot) : new File(fileRoot, relativePath);
  }
}
