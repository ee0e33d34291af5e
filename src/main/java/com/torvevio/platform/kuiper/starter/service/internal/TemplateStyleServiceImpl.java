/*
 * Manages template style records, each pairing stored fields with a css or less file written
 * through the file service. create and update check their input, write the file under a fresh
 * random name in /style/<yyyyMMdd>/<digit>, and then save the entity. updateStatusById switches
 * the enabled flag. Styles flagged as system styles are refused by both update and
 * updateStatusById. update is also refused once any instance exists for a template that uses the
 * style's code. The list lookups filter by the current application name, and findContentByCode
 * reads the stored file back by code.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateStyleEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.repository.InstanceRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateStyleRepository;
import com.torvevio.platform.kuiper.starter.service.TemplateStyleService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("TemplateStyleServiceImpl")
public class TemplateStyleServiceImpl implements TemplateStyleService {

  @Autowired
  private TemplateStyleRepository templateStyleRepository;
  @Autowired
  private TemplateService templateService;
  @Autowired
  private InstanceRepository instanceRepository;
  @Autowired
  private VenusFileService kuiperFileService;
  @Autowired
  private PlatformContext platformContext;

  /**
   * Separator used to build relative storage paths such as /style/<yyyyMMdd>/<digit>.
   */
  private static final String FORMAT = "/";

  /**
   * Requires an entity with no id, a non-blank name and a unique code that contains no ideographs
   * from the range matched below. systemStyle is stored as 1 or 0. A new style always starts with
   * tstatus 1 and the current application name as its project name.
   */
  @Override
  @Transactional
  public TemplateStyleEntity create(TemplateStyleEntity templateStyle, byte[] fileContent,
      boolean systemStyle, String prefix) {
    Validate.notNull(templateStyle, "进行创建操作时，模板样式对象必须传入");
    String id = templateStyle.getId();
    Validate.isTrue(StringUtils.isBlank(id), "进行创建操作时，不能指定数据编号!!");
    // A blank id passes the check above, so an empty-string id is cleared here and stored as null.
    templateStyle.setId(null);
    String code = templateStyle.getCode();
    Validate.notBlank(code, "进行创建操作时，模板编号信息必须传入!!");
    Pattern pattern = Pattern.compile("[\u4e00-\u9fa5]");
    Validate.isTrue(!pattern.matcher(code).find(), "进行创建时，模板编号信息不能带有中文，请检查!!");
    TemplateStyleEntity currentTemplate = this.templateStyleRepository.findDetailsByCode(code);
    Validate.isTrue(currentTemplate == null, "进行创建操作时，当前模板业务编号已经存在，请重新填写!!");
    String name = templateStyle.getName();
    Validate.notBlank(name, "进行创建时，当前样式名必须填写!!");
    Validate.notNull(fileContent, "进行创建时，必须传入当前样式文件的内容信息");
    Validate.notBlank(prefix, "进行创建时，文件扩展信息必须指定!!");

    // Only the type check and styleType use the lower-cased suffix. The file name keeps prefix as
    // given, so "CSS" yields a file ending in .CSS with styleType css.
    String styleType = StringUtils.lowerCase(prefix);
    Validate.isTrue(StringUtils.equalsAny(styleType, "css", "less"),
        "进行创建时，文件后缀只能使用css或者less!!");

    Date nowDate = new Date();
    String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
    String renameFile = StringUtils.join(UUID.randomUUID().toString(), ".", prefix);
    String subSystem = "style";
    // The last segment is nextInt(100) % 10, a digit from 0 to 9 that spreads files over ten
    // subfolders per day. For example, a draw of 47 gives /style/<yyyyMMdd>/7, and the UUID file
    // name keeps files within one folder apart.
    String relativePath = FORMAT + subSystem + FORMAT + folderName + FORMAT
        + (new Random().nextInt(100) % 10);
    this.kuiperFileService.saveFile(relativePath, renameFile, renameFile, fileContent);

    templateStyle.setCreateTime(new Date());
    templateStyle.setRelativePath(relativePath);
    templateStyle.setFileName(renameFile);
    templateStyle.setStyleType(styleType);
    if (systemStyle) {
      templateStyle.setSystemStyle(1);
    } else {
      templateStyle.setSystemStyle(0);
    }
    templateStyle.setTstatus(1);
    templateStyle.setProjectName(this.platformContext.getAppName());
    this.templateStyleRepository.save(templateStyle);
    return templateStyle;
  }

  /**
   * The stored entity is looked up by the argument's id. Only the name and, when fileContent is
   * non-null, the file are taken from the argument; all other fields keep their stored values, and
   * a blank name keeps the current name.
   */
  @Override
  @Transactional
  public TemplateStyleEntity update(TemplateStyleEntity templateStyle, byte[] fileContent,
      String prefix) {
    Validate.notNull(templateStyle, "进行修改操作时，模板样式对象必须传入");
    String id = templateStyle.getId();
    Optional<TemplateStyleEntity> op = this.templateStyleRepository.findById(id);
    TemplateStyleEntity currentTemplateStyle = op.orElse(null);
    Validate.notNull(currentTemplateStyle, "进行修改操作时，模板样式对应必须传入!!");
    Validate.isTrue(currentTemplateStyle.getSystemStyle() != 1, "当前样式信息为系统样式，不允许进行修改!!");
    String code = currentTemplateStyle.getCode();
    // Collects the templates that use this style's code. If those templates have at least one
    // instance between them, the update is rejected, so a style already in use stays fixed.
    List<TemplateEntity> templates = this.templateService.findByFormStyle(code);
    if (templates != null && !templates.isEmpty()) {
      List<String> templateIds = templates.stream().map(UuidEntity::getId)
          .collect(Collectors.toList());
      int insCount = this.instanceRepository.countByTemplateIds(templateIds.toArray(new String[0]));
      Validate.isTrue(insCount == 0, "当前模板样式[" + code + "]已经存在至少一个实例，不允许进行修改!!");
    }
    String name = templateStyle.getName();
    if (!StringUtils.isBlank(name)) {
      currentTemplateStyle.setName(name);
    }
    // With no new content, the stored path, file name and styleType are left as they are, and
    // prefix is not checked.
    if (fileContent != null) {
      Validate.notBlank(prefix, "进行创建时，文件扩展信息必须指定!!");
      String styleType = StringUtils.lowerCase(prefix);
      Validate.isTrue(StringUtils.equalsAny(styleType, "css", "less"),
          "进行创建时，文件后缀只能使用css或者less!!");

      Date nowDate = new Date();
      String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
      String renameFile = StringUtils.join(UUID.randomUUID().toString(), ".", prefix);
      String subSystem = "style";
      String relativePath = FORMAT + subSystem + FORMAT + folderName + FORMAT
          + (new Random().nextInt(100) % 10);
      this.kuiperFileService.saveFile(relativePath, renameFile, renameFile, fileContent);

      currentTemplateStyle.setRelativePath(relativePath);
      currentTemplateStyle.setFileName(renameFile);
      currentTemplateStyle.setStyleType(styleType);

    }
    this.templateStyleRepository.save(currentTemplateStyle);
    return currentTemplateStyle;
  }

  /**
   * true stores tstatus 1 and false stores 0. System styles are rejected here just as they are in
   * update.
   */
  @Override
  @Transactional
  public void updateStatusById(String id, boolean tstatus) {
    Validate.notBlank(id, "修改状态时，指定模板样式的编号必须传入!!");
    Optional<TemplateStyleEntity> op = this.templateStyleRepository.findById(id);
    TemplateStyleEntity currentTemplateStyle = op.orElse(null);
    Validate.notNull(currentTemplateStyle, "进行修改操作时，模板样式对应必须传入!!");
    Validate.isTrue(currentTemplateStyle.getSystemStyle() != 1, "当前样式信息为系统样式，不允许进行修改!!");
    if (tstatus) {
      currentTemplateStyle.setTstatus(1);
    } else {
      currentTemplateStyle.setTstatus(0);
    }
    this.templateStyleRepository.save(currentTemplateStyle);
  }

  /**
   * Returns only styles whose project name equals the current application name, which is the value
   * create stamps on every new style.
   */
  @Override
  public List<TemplateStyleEntity> findAll() {
    return this.templateStyleRepository.findAllByProjectName(this.platformContext.getAppName());
  }

  @Override
  public List<TemplateStyleEntity> findByTstatus(Integer tstatus) {
    // A null status returns a new empty list without querying the repository.
    if (tstatus == null) {
      return Lists.newArrayList();
    }
    return this.templateStyleRepository.findByTstatusAndProjectName(tstatus,
        this.platformContext.getAppName());
  }

  /**
   * Unlike findAll and findByTstatus, the lookups by id and by code are not filtered by project
   * name.
   */
  @Override
  public TemplateStyleEntity findDetailsById(String id) {
    if (StringUtils.isBlank(id)) {
      return null;
    }
    return this.templateStyleRepository.findDetailsById(id);
  }

  @Override
  public TemplateStyleEntity findDetailsByCode(String code) {
    if (StringUtils.isBlank(code)) {
      return null;
    }
    return this.templateStyleRepository.findDetailsByCode(code);
  }

  /**
   * A blank or unknown code gives an empty array rather than null. Otherwise the bytes are read
   * from the relative path and file name recorded by create or update.
   */
  @Override
  public byte[] findContentByCode(String code) {
    if (StringUtils.isBlank(code)) {
      return new byte[] {};
    }
    TemplateStyleEntity currentTemplate = this.templateStyleRepository.findDetailsByCode(code);
    if (currentTemplate == null) {
      return new byte[] {};
    }
    String relativePath = currentTemplate.getRelativePath();
    String fileName = currentTemplate.getFileName();
    return this.kuiperFileService.readFileContent(relativePath, fileName);
  }
}
