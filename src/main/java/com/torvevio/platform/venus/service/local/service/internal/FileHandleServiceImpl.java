/*
 * Uploads files and reads them back. Multipart uploads go to FileUpdateService, while byte-array
 * uploads get a relative path from FileRelativeTemplate, are written by VenusFileService and are
 * then recorded as an OrdinaryFileEntity, whose copy is returned. Reads take the same relative
 * path and stored name.
 */
package com.torvevio.platform.venus.service.local.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.venus.common.service.file.FileHandleService;
import com.torvevio.platform.venus.common.service.file.FileRelativeTemplate;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.venus.common.service.image.FileUpdateService;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;
import com.torvevio.platform.venus.service.local.entity.OrdinaryFileEntity;
import com.torvevio.platform.venus.service.local.repository.OrdinaryFileRepository;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件处理服务的本地实现：文件经{@link VenusFileService}保存，文件记录写入engine_file。
 * 给定的文件名即保存的文件名，不做扩展名白名单检查（由业务系统内部调用）
 */
@Service("FileHandleServiceImpl")
public class FileHandleServiceImpl implements FileHandleService {

  @Autowired
  private FileUpdateService fileUpdateService;

  @Autowired
  private VenusFileService venusFileService;

  @Autowired
  private FileRelativeTemplate fileRelativeTemplate;

  @Autowired
  private OrdinaryFileRepository ordinaryFileRepository;

  @Autowired
  private NebulaToolkitService nebulaToolkitService;

  @Autowired
  private PlatformContext platformContext;

  @Override
  public List<OrdinaryFileVo> fileUpload(String subSystem, String account, Integer effective,
      MultipartFile[] multipartFiles) {
    // Multipart uploads are handed over whole; none of the checks below apply to them.
    return fileUpdateService.fileUpload(subSystem, account, effective, multipartFiles);
  }

  @Override
  public OrdinaryFileVo fileUpload(String subSystem, String account, Integer effective, String fileRename,
      byte[] fileContent) {
    // Uses the stored name as the original name too.
    return this.fileUpload(subSystem, account, effective, fileRename, fileRename, fileContent);
  }

  @Override
  @Transactional
  public OrdinaryFileVo fileUpload(String subSystem, String account, Integer effective, String originalFileName,
      String fileRename, byte[] fileContent) {
    // Only the stored name and the content are checked; originalFileName and subSystem go on as
    // given.
    Validate.notBlank(fileRename, "文件名必须传入，请检查!!");
    Validate.notNull(fileContent, "文件内容必须传入，请检查!!");
    // The directory depends on the subsystem and the original name, and is kept in the record so
    // the file can be found again.
    String relativePath = fileRelativeTemplate.generatRelativePath(subSystem, originalFileName);
    // The file is written before its record is saved.
    venusFileService.saveFile(relativePath, originalFileName, fileRename, fileContent);

    OrdinaryFileEntity entity = new OrdinaryFileEntity();
    entity.setCommitUser(account);
    entity.setFileName(fileRename);
    entity.setOriginalFileName(originalFileName);
    entity.setRelativeLocal(relativePath);
    // The extension is the text after the last dot, lower-cased: "scan.v2.JPG" gives "jpg", and a
    // name with no dot gives null.
    int prefixIndex = fileRename.lastIndexOf('.');
    entity.setPrefix(prefixIndex == -1 ? null : fileRename.substring(prefixIndex + 1).toLowerCase());
    entity.setEffectiveDate(this.effectiveDate(effective));
    entity.setCreateDate(new Date());
    // Tags the record with the running application's name.
    entity.setProjectName(platformContext.getAppName());
    ordinaryFileRepository.save(entity);
    // Copies the saved entity into the returned VO.
    return nebulaToolkitService.copyObjectByWhiteList(entity, OrdinaryFileVo.class, LinkedHashSet.class, ArrayList.class);
  }

  @Override
  public byte[] findContentByFilePathAndFileRename(String relativePath, String fileRename) {
    return venusFileService.readFileContent(relativePath, fileRename);
  }

  /**
   * 有效期：null为长期有效（3999-01-01 00:00:00），否则为从现在起的天数
   */
  private Date effectiveDate(Integer effective) {
    Calendar calendar = Calendar.getInstance();
    if (effective == null) {
      // clear zeroes every field, milliseconds included, so the no-expiry date is exactly
      // midnight.
      calendar.clear();
      calendar.set(3999, Calendar.JANUARY, 1, 0, 0, 0);
      return calendar.getTime();
    }
    // Zero or negative durations are rejected.
    Validate.isTrue(effective > 0, "错误的有效期时长（单位“天”）, 请检查!!");
    // Counts from the current time: 7 gives the same time of day a week ahead.
    calendar.add(Calendar.DATE, effective);
    return calendar.getTime();
  }
}
