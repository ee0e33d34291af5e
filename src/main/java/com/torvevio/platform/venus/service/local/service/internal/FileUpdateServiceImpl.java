/*
 * Stores uploaded files, given either as multipart parts or as base64 strings paired with names,
 * and tracks each one as a database record with an expiry date. Each upload first checks the
 * extension against the five bitmap types plus a configured whitelist. It then writes the bytes
 * through VenusFileService under a path built by FileRelativeTemplate, using a random UUID as the
 * stored name. Finally it saves a row tagged with the current app name. The expiry defaults to a
 * fixed far-future date or is set to now plus N days; updateEffective resets it to the default.
 * findByEffectiveDate lists expired rows, and the two delete methods remove both the stored
 * content and the row.
 */
package com.torvevio.platform.venus.service.local.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.venus.common.service.file.FileRelativeTemplate;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.venus.common.service.image.FileUpdateService;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;
import com.torvevio.platform.venus.service.local.entity.OrdinaryFileEntity;
import com.torvevio.platform.venus.service.local.repository.OrdinaryFileRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传和删除更新服务
 *
 */
@Service("FileUpdateServiceImpl")
public class FileUpdateServiceImpl implements FileUpdateService {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileUpdateServiceImpl.class);

  @Value("${venus.file.maxFileSize}")
  private Integer maxFileSize;

  /**
   * Bound from venus.file.whitePrefixs. Entries are compared case-insensitively with the
   * lower-cased extension.
   */
  @Value("${venus.file.whitePrefixs}")
  private String[] whitePrefixs;

  /** 文件仓库接口 */
  @Autowired
  private VenusFileService nebulaFileService;

  @Autowired
  private OrdinaryFileRepository ordinaryFileRepository;

  @Autowired
  private FileRelativeTemplate fileRelativeTemplate;

  @Autowired
  private NebulaToolkitService nebulaToolkitService;

  /**
   * Supplies the app name stored as projectName on each new row and used to filter every lookup
   * except the id-based one in deleteFiles.
   */
  @Autowired
  private PlatformContext platformContext;

  @Transactional
  @Override
  public List<OrdinaryFileVo> fileUpload(String subSystem, String creator, Integer effective, MultipartFile[] files) {
    Validate.isTrue(files != null && files.length > 0, "上传的文件信息至少有一个，请检查!!");
    Validate.notBlank(creator, "附件的提交人必须传入，请检查!!");
    List<OrdinaryFileVo> ordinaryFileVos = new LinkedList<OrdinaryFileVo>();
    for (MultipartFile file : files) {
      byte[] fileContext = null;
      try {
        // The bytes are read before the extension is checked. A read failure is logged and
        // rethrown as IllegalArgumentException.
        fileContext = file.getBytes();
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
        throw new IllegalArgumentException(e);
      }

      String originalFilename = file.getOriginalFilename();
      validatePrefix(originalFilename);

      // validatePrefix has just guaranteed a '.' exists, so prefixIndex is never -1 here.
      int prefixIndex = originalFilename.lastIndexOf('.');

      OrdinaryFileVo result = saveOrdinaryFile(prefixIndex, originalFilename, subSystem, effective, creator, fileContext);

      // 数据持久化
      OrdinaryFileEntity ordinaryFileEntity = nebulaToolkitService.copyObjectByWhiteList(result, OrdinaryFileEntity.class,
          LinkedHashSet.class, ArrayList.class);
      ordinaryFileEntity.setProjectName(platformContext.getAppName());
      ordinaryFileRepository.save(ordinaryFileEntity);
      // The id is assigned when the entity is saved. It is copied back because the returned VO was
      // built before persistence and is a separate object.
      result.setId(ordinaryFileEntity.getId());
      ordinaryFileVos.add(result);
    }


    return ordinaryFileVos;
  }

  /**
   * Names and contents are paired by index, and their counts must match. Each pair is stored and
   * persisted before the next pair is validated. With names "a.png" and "b.xyz" (xyz not
   * whitelisted), "a.png" is written first, then "b.xyz" throws and the transaction rolls back the
   * row.
   */
  @Transactional
  @Override
  public List<OrdinaryFileVo> fileUpload(String subSystem, String creator, Integer effective, String fileNanmes[],
      String base64Contents[]) {
    Validate.notBlank(creator, "文件的提交人必须传入，请检查!!");
    if (base64Contents == null || base64Contents.length == 0) {
      throw new IllegalArgumentException("错误的base64编码文件内容!!");
    }
    if (fileNanmes == null || fileNanmes.length == 0) {
      throw new IllegalArgumentException("错误的文件名数量信息!!");
    }
    Validate.isTrue(fileNanmes.length == base64Contents.length, "文件内容数量和文件名数量不匹配，请检查!!");
    List<OrdinaryFileVo> ordinaryFileVos = new LinkedList<OrdinaryFileVo>();
    for (int index = 0; index < fileNanmes.length; index++) {
      String originalFilename = fileNanmes[index];
      validatePrefix(originalFilename);

      String base64Content = base64Contents[index];
      // Malformed base64 causes the decoder to throw IllegalArgumentException, which aborts the
      // batch.
      byte[] fileContext = Base64Utils.decodeFromString(base64Content);
      int prefixIndex = originalFilename.lastIndexOf('.');

      OrdinaryFileVo result = saveOrdinaryFile(prefixIndex, originalFilename, subSystem, effective, creator, fileContext);

      // 数据持久化
      OrdinaryFileEntity ordinaryFileEntity = nebulaToolkitService.copyObjectByWhiteList(result, OrdinaryFileEntity.class,
          LinkedHashSet.class, ArrayList.class);
      ordinaryFileEntity.setProjectName(platformContext.getAppName());
      ordinaryFileRepository.save(ordinaryFileEntity);
      result.setId(ordinaryFileEntity.getId());
      ordinaryFileVos.add(result);
    }

    return ordinaryFileVos;
  }

  /**
   * 保存附件文件
   */
  private OrdinaryFileVo saveOrdinaryFile(int prefixIndex, String originalFilename, String subSystem, Integer effective,
      String creator, byte[] fileContext) {
    String prefix = null;
    if (prefixIndex != -1) {
      prefix = originalFilename.substring(prefixIndex + 1);
      prefix = prefix.toLowerCase();
    }
    // The random UUID becomes the stored name, so two uploads of "photo.jpg" get distinct names
    // such as "<uuid1>.jpg" and "<uuid2>.jpg".
    String renameImage = UUID.randomUUID().toString();

    // The relative directory is chosen by the template from the subsystem and the original name.
    // The same value is later used to find the row by relativeLocal.
    String relativePath = fileRelativeTemplate.generatRelativePath(subSystem, originalFilename);
    String fileRename = StringUtils.join(new String[] {renameImage, ".", prefix});
    return fileUpload(relativePath, originalFilename, fileRename, prefix, effective, creator, fileContext);
  }

  /**
   * The extension is the text after the last '.', lower-cased. For example, "Photo.JPG" gives
   * "jpg" and is accepted. "report" has no '.' and fails the first check. "report." gives a blank
   * extension and is rejected, as is any extension outside the five bitmap types and the
   * whitelist.
   */
  private void validatePrefix(String originalFilename) {
    int prefixIndex = originalFilename.lastIndexOf('.');
    Validate.isTrue(prefixIndex != -1, "当前上传的文件（%s）必须携带文件后缀，请检查!!", originalFilename);
    String prefix = originalFilename.substring(prefixIndex + 1);
    prefix = prefix.toLowerCase();

    if (!StringUtils.isBlank(prefix) && (StringUtils.equals(prefix, "png") || StringUtils.equals(prefix, "gif")
        || StringUtils.equals(prefix, "jpg") || StringUtils.equals(prefix, "jpeg") || StringUtils.equals(prefix, "bmp")
        || StringUtils.equalsAnyIgnoreCase(prefix, whitePrefixs))) {
      return;
    }
    throw new IllegalArgumentException("只有位图文件(bmp/jpg/png/gif/white prefixs)和在扩展名白名单设定中的文件，才能进行上传管理!");
  }

  private OrdinaryFileVo fileUpload(String relativePath, String originalFilename, String fileRename, String prefix,
      Integer effective, String creator, byte[] fileContext) {
    // A new SimpleDateFormat is created on each call because the class is not thread-safe and this
    // service is a shared singleton.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date effectiveDate = null;
    try {
      effectiveDate = simpleDateFormat.parse("3999-01-01 00:00:00");
    } catch (ParseException e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalArgumentException(e.getMessage());
    }

    // A null effective keeps the far-future default. A positive value N sets the expiry to the
    // current time plus N calendar days, so 30 expires thirty days after the upload. Zero or a
    // negative value is rejected before anything is stored.
    if (effective != null) {
      Validate.isTrue(effective > 0, "错误的有效期时长（单位“天”）, 请检查!!");

      Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.DATE, effective);
      effectiveDate = calendar.getTime();
    }

    // The content is written to storage before any row exists. The entity built below only carries
    // values into the VO; it is never saved here.
    nebulaFileService.saveFile(relativePath, originalFilename, fileRename, fileContext);

    OrdinaryFileEntity result = new OrdinaryFileEntity();
    result.setCommitUser(creator);
    result.setRelativeLocal(relativePath);
    result.setFileName(fileRename);
    result.setEffectiveDate(effectiveDate);
    result.setCreateDate(new Date());
    result.setOriginalFileName(originalFilename);
    result.setPrefix(prefix);
    return nebulaToolkitService.copyObjectByWhiteList(result, OrdinaryFileVo.class, LinkedHashSet.class, ArrayList.class);
  }

  /**
   * 查找有效期早于指定时间的文件
   *
   * @param currentDate 系统当前时间
   */
  @Override
  public List<OrdinaryFileVo> findByEffectiveDate(Date currentDate) {
    // A null date returns an empty list without querying.
    if (currentDate == null) {
      return Collections.<OrdinaryFileVo>emptyList();
    }
    List<OrdinaryFileEntity> files = ordinaryFileRepository.findByEffectiveDate(currentDate, platformContext.getAppName());
    Collection<OrdinaryFileVo> collection = nebulaToolkitService.copyCollectionByWhiteList(files, OrdinaryFileEntity.class,
        OrdinaryFileVo.class, LinkedHashSet.class, ArrayList.class);
    return new ArrayList<OrdinaryFileVo>(collection);
  }

  /**
   * Each entry must be "relativeLocal/fileName", split at the last '/'. For example,
   * "docs/sub/abc.png" gives relativeLocal "docs/sub" and name "abc.png". An entry with no '/'
   * makes substring(0, -1) throw. Entries with no matching row are skipped. Matches are reset to
   * the far-future default, so the nightly expiry task no longer deletes them.
   */
  @Transactional
  @Override
  public void updateEffective(String[] fileReNames) {
    if (fileReNames == null || fileReNames.length == 0) {
      return;
    }

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date effectiveDate = null;
    try {
      effectiveDate = simpleDateFormat.parse("3999-01-01 00:00:00");

      for (int index = 0; index < fileReNames.length; index++) {
        String fileReNameItem = fileReNames[index];
        int targetIndex = fileReNameItem.lastIndexOf('/');
        String fileReName = fileReNameItem.substring(targetIndex + 1);
        String relativeLocal = fileReNameItem.substring(0, targetIndex);
        OrdinaryFileEntity currentOrdinaryFile =
            ordinaryFileRepository.findByFileNameAndRelativeLocalAndProjectName(fileReName, relativeLocal, platformContext.getAppName());
        if (currentOrdinaryFile != null) {
          currentOrdinaryFile.setEffectiveDate(effectiveDate);
          ordinaryFileRepository.save(currentOrdinaryFile);
        }

      }
    } catch (ParseException e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalArgumentException(e.getMessage());
    }

  }

  /**
   * Null or empty input throws. Ids with no row are skipped silently. Stored content is deleted
   * before the row, using the repository's native deleteById. The lookup by id is not limited to
   * the current project.
   */
  @Override
  @Transactional
  public void deleteFiles(String[] fileIds) {
    Validate.notNull(fileIds, "至少传入一个文件的数据库编号信息!!");
    Validate.isTrue(fileIds.length > 0, "至少传入一个文件的数据库编号信息!!");
    for (int index = 0; index < fileIds.length; index++) {
      String fileId = fileIds[index];
      Optional<OrdinaryFileEntity> op = ordinaryFileRepository.findById(fileId);
      OrdinaryFileEntity currentOrdinaryFile = op.orElse(null);
      if (currentOrdinaryFile != null) {
        nebulaFileService.deleteFile(currentOrdinaryFile.getRelativeLocal(), currentOrdinaryFile.getOriginalFileName(),
            currentOrdinaryFile.getFileName());
        ordinaryFileRepository.deleteById(fileId);
      }
    }
  }

  /**
   * Only filePath is trimmed before the lookup, and it may be blank but not null. A missing record
   * throws before anything is deleted.
   */
  @Transactional
  @Override
  public void deleteFile(String filePath, String fileName) {
    Validate.notNull(filePath, "文件路径不能为空");
    Validate.notBlank(fileName, "文件名称不能为空");

    OrdinaryFileEntity file =
        ordinaryFileRepository.findByFileNameAndRelativeLocalAndProjectName(fileName, StringUtils.trim(filePath), platformContext.getAppName());

    Validate.notNull(file, "删除的文件不存在");

    nebulaFileService.deleteFile(file.getRelativeLocal(), file.getOriginalFileName(), file.getFileName());

    ordinaryFileRepository.delete(file);
  }

  /**
   * Every extension is checked before any file is read or stored, so one bad name rejects the
   * whole batch without side effects. The general fileUpload then validates each file again as it
   * processes it.
   */
  @Transactional
  @Override
  public List<OrdinaryFileVo> fileImageUpload(String subsystem, String creator, Integer effective, MultipartFile[] files) {

    Validate.isTrue(files != null && files.length > 0, "上传的图片文件信息至少有一个，请检查!!");
    Validate.notBlank(creator, "图片文件的提交人必须传入，请检查!!");

    for (MultipartFile file : files) {
      String originalFilename = file.getOriginalFilename();
      String prefix = null;
      int prefixIndex = originalFilename.lastIndexOf('.');
      if (prefixIndex != -1) {
        prefix = originalFilename.substring(prefixIndex + 1);
        prefix = prefix.toLowerCase();
      }
      if (StringUtils.isBlank(prefix) || (!StringUtils.equals(prefix, "png") && !StringUtils.equals(prefix, "gif")
          && !StringUtils.equals(prefix, "jpg") && !StringUtils.equals(prefix, "jpeg") && !StringUtils.equals(prefix, "bmp")
          && !StringUtils.equalsAnyIgnoreCase(prefix, whitePrefixs))) {
        throw new IllegalArgumentException("file prefix not be support it(bmp/jpg/png/gif/white prefixs)!");
      }
    }
    return fileUpload(subsystem, creator, effective, files);
  }

  /**
   * 图片上传
   *
   */
  @Transactional
  @Override
  public List<OrdinaryFileVo> fileImageUpload(String subsystem, String creator, Integer effective, String[] fileNanmes,
      String[] base64Contents) {
    Validate.notBlank(creator, "图片文件的提交人必须传入，请检查!!");
    if (base64Contents == null || base64Contents.length == 0) {
      throw new IllegalArgumentException("错误的base64编码文件内容!!");
    }
    if (fileNanmes == null || fileNanmes.length == 0) {
      throw new IllegalArgumentException("错误的文件名数量信息!!");
    }

    Validate.isTrue(fileNanmes.length == base64Contents.length, "文件内容数量和文件名数量不匹配，请检查!!");
    for (int index = 0; index < fileNanmes.length; index++) {
      String originalFilename = fileNanmes[index];
      String prefix = null;
      int prefixIndex = originalFilename.lastIndexOf('.');
      if (prefixIndex != -1) {
        prefix = originalFilename.substring(prefixIndex + 1);
        prefix = prefix.toLowerCase();
      }
      if (StringUtils.isBlank(prefix) || (!StringUtils.equals(prefix, "png") && !StringUtils.equals(prefix, "gif")
          && !StringUtils.equals(prefix, "jpg") && !StringUtils.equals(prefix, "jpeg") && !StringUtils.equals(prefix, "bmp")
          && !StringUtils.equalsAnyIgnoreCase(prefix, whitePrefixs))) {
        throw new IllegalArgumentException("file prefix not be support it(bmp/jpg/png/gif/white prefixs)!");
      }
    }
    return fileUpload(subsystem, creator, effective, fileNanmes, base64Contents);
  }
}
