/*
 * Stores, deletes and reads files on local disk under a configured root directory, using
 * Spring-injected settings for the root, a size limit in megabytes and the allowed extensions.
 * Each operation builds its path as root + optional relative path + "/" + stored file name. That
 * path goes through resolveUnderRoot, which canonicalizes it and rejects anything outside the
 * root. Saving checks size, relative-path shape and extension before creating directories and
 * copying bytes. Deleting checks only the path shape, and reading only root containment. Failures
 * surface as IllegalArgumentException.
 */
package com.torvevio.platform.formengine.starter.service.file;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.internal.impldep.com.google.common.collect.Sets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class FormEngineFileServiceSimpleImpl implements FormEngineFileService {

  private static final Logger LOGGER = LoggerFactory.getLogger(FormEngineFileServiceSimpleImpl.class);

  /**
   * Base directory of every stored path; resolveUnderRoot compares each canonical target against
   * it.
   */
  @Value("${kuiper.file.fileRoot}")
  private String fileRoot;

  /**
   * Limit in megabytes, compared against the raw byte count in saveFile.
   */
  @Value("${kuiper.file.maxFileSize}")
  private Integer maxFileSize;

  /**
   * Allowed extensions, matched case-insensitively; saveFile adds "txt" to its own copy on every
   * call.
   */
  @Value("${kuiper.file.whitePrefixs}")
  private String[] whitePrefixs;


  @Override
  public void saveFile(String relativePath, byte[] fileContext, String fileName, String fileRename) {
    long fileSize = fileContext.length;
    LOGGER.debug("====fiel Upload====originalFilename:{},fileSize:{}", fileName, fileSize);
    // Strictly below the limit: with maxFileSize 5 the bound is 5242880 bytes, so a file of
    // exactly that size is rejected.
    Validate.isTrue(
        fileSize < maxFileSize * 1024 * 1024,
        "image file should be less than %dMB!", maxFileSize);
    // A blank relative path skips the pattern check and stores the file directly in the root; a
    // non-blank one must start with '/'.
    if (!StringUtils.isBlank(relativePath)) {
      Validate.matchesPattern(relativePath, "/{1}[a-z|A-Z|0-9|_|/|\\.]+",
          "relativePath must begin with chartset '/' or relativePath noncompliance !!");
    }
    // Takes the text after the last dot, so "a.tar.gz" yields "gz"; with no dot the index is -1
    // and the whole name is compared.
    int nodeIndex = StringUtils.lastIndexOf(fileName, ".");
    String filePrefix = StringUtils.substring(fileName, nodeIndex + 1, fileName.length());
    Set<String> whitePrefixSet = Sets.newHashSet(whitePrefixs);
    whitePrefixSet.add("txt");
    Validate.isTrue(
        whitePrefixSet.stream().anyMatch(item -> StringUtils.equalsAnyIgnoreCase(item, filePrefix)),
        "file prefix[%s] is not allow", fileName);
    // StringUtils.join treats a null element as empty, so a null relativePath yields just the
    // root.
    String absoluteDirPath = StringUtils.join(new String[]{this.fileRoot, relativePath});
    String fullPath = StringUtils.join(new String[]{absoluteDirPath, "/", fileRename});
    // Both the directory and the file are checked, so ".." segments in either relativePath or
    // fileRename cannot escape the root.
    File absoluteDirPathFile = this.resolveUnderRoot(absoluteDirPath);
    File fullPathFile = this.resolveUnderRoot(fullPath);
    if (!absoluteDirPathFile.exists()) {
      Validate.isTrue(absoluteDirPathFile.mkdirs(),
          "无法创建指定的文件夹，因为没有操作权限[%s]，请检查文件存储的操作目录的权限!", absoluteDirPath);
    }
    // FileOutputStream truncates an existing file of the same stored name.
    try (
        FileOutputStream fileOut = new FileOutputStream(fullPathFile);
        ByteArrayInputStream byteIn = new ByteArrayInputStream(fileContext);) {

      // Copies in 200 KB chunks until the input stream reports -1.
      final int maxLen = 200 * 1024;
      byte[] readContext = new byte[maxLen];
      int readLen;
      while ((readLen = byteIn.read(readContext, 0, maxLen)) != -1) {
        fileOut.write(readContext, 0, readLen);
      }
    } catch (IllegalStateException | IOException e) {
      LOGGER.error(e.getMessage(), e);
      // Only the message is kept; the cause is logged but not chained.
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  @Override
  public void deleteFile(String relativePath, String fileName, String fileRename) {
    if (!StringUtils.isBlank(relativePath)) {
      Validate.matchesPattern(relativePath, "/{1}[a-z|A-Z|0-9|_|/|\\.]+",
          "relativePath must begin with chartset '/' or relativePath noncompliance !!");
    }
    String absoluteDirPath = StringUtils.join(new String[]{this.fileRoot, relativePath});
    String fullPath = StringUtils.join(new String[]{absoluteDirPath, "/", fileRename});
    File fullPathFile = this.resolveUnderRoot(fullPath);
    // A missing file is not an error; deletion is skipped silently.
    if (fullPathFile.exists()) {
      Validate.isTrue(fullPathFile.delete(),
          "无法删除文件，因为没有操作权限[%s]，请检查文件存储的操作目录的权限", fullPath);
    }
  }

  @Override
  public byte[] readFileContent(String relativePath, String fileRename) {
    String absoluteDirPath = StringUtils.join(new String[]{this.fileRoot, relativePath});
    String fullPath = StringUtils.join(new String[]{absoluteDirPath, "/", fileRename});
    File fullPathFile = this.resolveUnderRoot(fullPath);
    // Returns null rather than throwing when the file is absent.
    if (!fullPathFile.exists()) {
      return null;
    }
    try (FileInputStream ois = new FileInputStream(fullPathFile);
        ByteArrayOutputStream out = new ByteArrayOutputStream();) {

      byte[] fileContents;
      final int maxLen = 200 * 1024;
      byte[] readContext = new byte[maxLen];
      int readLen;
      while ((readLen = ois.read(readContext, 0, maxLen)) != -1) {
        out.write(readContext, 0, readLen);
      }
      fileContents = out.toByteArray();
      return fileContents;
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      // Unlike saveFile, the original exception is kept as the cause.
      throw new IllegalArgumentException(e);
    }
  }

  private File resolveUnderRoot(String path) {
    try {
      // Canonicalizing drops the trailing "/", and Path.startsWith compares whole name elements,
      // so a root of /data/files does not accept /data/files2.
      File root = new File(StringUtils.join(new String[]{this.fileRoot, "/"})).getCanonicalFile();
      File target = new File(path).getCanonicalFile();
      Validate.isTrue(target.toPath().startsWith(root.toPath()),
          "file path [%s] is outside of the file root", path);
      return target;
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalArgumentException(e.getMessage());
    }
  }
}
