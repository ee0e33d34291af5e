/*
 * Stores uploaded dictionary migration archives and later runs them into the dictionary data.
 * upload saves the file through the file service under "migrate" and creates an import record
 * marked as not executed. execute fetches that file's bytes, writes them to a local temporary zip,
 * and passes the archive with a conflict mode to DictService.importData. It then stores the counts
 * and log as the record's detail and marks the record executed with a result status. A record that
 * is already executed is refused, so each upload can be run once. findAll and findDetailsById
 * return records as VOs.
 */
package com.torvevio.platform.dictionary.service.local.service.internal;

import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.FileUtils;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.dictionary.common.service.DictImportService;
import com.torvevio.platform.dictionary.common.service.dict.DictService;
import com.torvevio.platform.dictionary.common.vo.DictImportVo;
import com.torvevio.platform.dictionary.service.local.entity.DictImportDetailEntity;
import com.torvevio.platform.dictionary.service.local.entity.DictImportEntity;
import com.torvevio.platform.dictionary.service.local.repository.DictImportDetailRepository;
import com.torvevio.platform.dictionary.service.local.repository.DictImportRepository;
import com.torvevio.platform.venus.common.service.file.FileHandleService;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 辅助字典数据导入 服务实现类
 * </p>
 *
 */
@Service("DictImportServiceImpl")
public class DictImportServiceImpl implements DictImportService {

  private static final Logger LOGGER = LoggerFactory
          .getLogger(DictImportServiceImpl.class);

  /**
   * Directory where execute writes the temporary local copy of the archive.
   */
  @Value("${venus.fileRoot}")
  private String fileRoot;

  @Autowired
  private DictImportRepository dictImportRepository;
  @Autowired
  private NebulaToolkitService nebulaToolkitService;
  @Autowired
  private FileHandleService venusFileService;
  @Autowired
  private DictImportDetailRepository dictImportDetailRepository;
  @Autowired
  private DictService dictService;

  @Override
  @Transactional
  public DictImportVo upload(MultipartFile file) {
    Validate.notNull(file, "上传文件不能为空！");

    //1、准备数据
    String userAccount = this.findOpAccount();
    DictImportEntity dictImport = new DictImportEntity();
    dictImport.setCreateTime(new Date());
    dictImport.setExecuted(false);
    dictImport.setCreateAccount(userAccount);
    dictImport.setOriginalFileName(file.getOriginalFilename());

    // 准备存放至venus中的数据
    MultipartFile[] files = new MultipartFile[]{file};
    // Only the first stored file is used; an empty result or a null first element stops the upload
    // with IllegalArgumentException.
    List<OrdinaryFileVo> uploadedFiles = venusFileService
            .fileUpload("migrate", userAccount, null, files);
    Validate.notEmpty(uploadedFiles, "保存上传文件失败，请检查！");
    OrdinaryFileVo fileEntity = uploadedFiles.get(0);
    Validate.notNull(fileEntity, "上次文件保存返回结果不能为空！");

    //2、保存数据
    dictImport.setFileName(fileEntity.getFileName());
    dictImport.setRelativeLocal(fileEntity.getRelativeLocal());
    // Saving goes through create so that the required fields are checked once more before the
    // insert.
    DictImportEntity dictImportEntity = this.create(dictImport);
    return nebulaToolkitService.copyObjectByWhiteList(dictImportEntity, DictImportVo.class,
            HashSet.class, ArrayList.class, "creator", "executor");
  }

  /**
   * 根据传入的辅助字典导入实体信息，以及导入的详细信息，进行入库这里单独创建一个方法进行入库，
   * 目的主要是避免导入信息数据不完整的情况下期进行入库，此处做最后一层的必填数据限制
   *
   * @param dictImport 导入信息
   * @return 返回的时候带入创建的主键ID
   */
  private DictImportEntity create(DictImportEntity dictImport) {
    // Rejects a record missing its time, path, stored file name, uploader or executed flag, then
    // returns the saved entity carrying its generated ID.
    Validate.notNull(dictImport.getCreateTime(), "保存记录时，导入时间不能为空！");
    Validate.notBlank(dictImport.getRelativeLocal(), "迁入文件在本地路径不能为空！");
    Validate.notBlank(dictImport.getFileName(), "迁入文件重命名后的文件名字不能为空！");
    Validate.notNull(dictImport.getCreateAccount(), "迁入文件上传人不能为空！");
    Validate.notNull(dictImport.getCreateTime(), "迁入文件上传时间不能为空！");
    Validate.notNull(dictImport.getExecuted(), "迁入文件任务是否被执行不能为空！");
    return dictImportRepository.save(dictImport);
  }

  @Override
  @Transactional
  public DictImportVo execute(String id, Integer mode) {
    Validate.notBlank(id, "导入记录ID不能为空");
    // 将mode转换成相应的枚举对象
    ImportExecuteModeEnum executeMode;
    // 如果mode是null，则进行策略有默认值【忽略策略】的情况，此时无须进行转换处理
    if (mode == null) {
      // With no mode given, conflicts default to SKIP.
      executeMode = ImportExecuteModeEnum.SKIP;
    } else {
      // 否则按照正常情况转换枚举对象，并且进行非空判断
      executeMode = ImportExecuteModeEnum.valueOfMode(mode);
      // If valueOfMode finds no match and returns null, the call fails with the unsupported-mode
      // message.
      Validate.notNull(executeMode, "不支持的执行模式：%s", mode);
    }
    //1.查询导入记录
    String userAccount = this.findOpAccount();
    DictImportEntity dictImport = dictImportRepository.findDetailsById(id);
    Validate.notNull(dictImport, "未找到导入的记录");
    // getExecuted is unboxed here, and an executed record is refused before its file is fetched.
    Validate.isTrue(!dictImport.getExecuted(), "该导入已经执行过了！！");

    //2. 通过返回文件的相对路径，获取文件信息
    byte[] bytes = venusFileService.findContentByFilePathAndFileRename(
            dictImport.getRelativeLocal(), dictImport.getFileName());
    // An existing detail is reused and overwritten; otherwise a new one is created.
    DictImportDetailEntity importDetail = dictImport.getDetail();
    if (importDetail == null) {
      importDetail = new DictImportDetailEntity();
    }
    //3. 验证信息合理
    Validate.isTrue(bytes != null && bytes.length > 0, "导入的文件内容为空");
    //3.1. 将存放在venus中的文件写入本地临时文件
    File tmpFile = FileUtils.writeLocalFile(bytes, fileRoot, "zip");
    // Starts as the enabled status and is switched to disabled only when the import model reports
    // an error.
    int executeResult = NormalStatusEnum.ENABLE.getStatus();
    try (ZipFile zipFile = new ZipFile(tmpFile)) {
      MigrateImportModel importModel = new MigrateImportModel(zipFile, executeMode);
      try {
        // A RuntimeException from the import is caught so the record is still marked executed,
        // with the error message appended to the log.
        dictService.importData(importModel);
        importModel.appendLine("导入完成！");
      } catch (RuntimeException ex) {
        LOGGER.error(ex.getMessage(), ex);
        importModel.setError(true);
        importModel.append("导入错误：").appendLine(ex.getMessage());
      } finally {
        // This runs on success and on failure, so the detail always shows whatever counts the
        // model reached; the skip count is stored as the ignore count.
        importDetail.setCreateCount(importModel.getCreateCount());
        importDetail.setIgnoreCount(importModel.getSkipCount());
        importDetail.setTotalCount(importModel.getTotalCount());
        importDetail.setUpdateCount(importModel.getUpdateCount());
        importDetail.setExecuteLog(importModel.getExecuteLog().toString());
        if (importModel.isError()) {
          executeResult = NormalStatusEnum.DISABLE.getStatus();
        }
      }
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
      // If the archive cannot be read, this throws before the detail or record is saved, so the
      // record stays unexecuted.
      throw new IllegalArgumentException(String.format("读取压缩文件出错：%s",e.getMessage()));
    } finally {
      // The temporary file is removed on every path; the boolean result of delete is ignored.
      tmpFile.delete();
    }
    // The detail is saved before the record so the record can reference it.
    dictImportDetailRepository.save(importDetail);
    // 更新导入记录的执行信息
    dictImport.setDetail(importDetail);
    dictImport.setExecuted(true);
    dictImport.setExecutor(userAccount);
    dictImport.setExecuteTime(new Date());
    dictImport.setExecuteResult(executeResult);
    dictImportRepository.save(dictImport);
    return nebulaToolkitService.copyObjectByWhiteList(dictImport, DictImportVo.class,
            HashSet.class, ArrayList.class, "detail");
  }

  @Override
  public DictImportVo findDetailsById(String id) {
    // A blank ID returns null without querying.
    if (StringUtils.isBlank(id)) {
      return null;
    }
    DictImportEntity dictImport = dictImportRepository.findDetailsById(id);
    return nebulaToolkitService.copyObjectByWhiteList(dictImport, DictImportVo.class,
            HashSet.class, ArrayList.class, "detail");
  }

  @Override
  public List<DictImportVo> findAll() {
    List<DictImportEntity> imports = dictImportRepository
            .findAll(Sort.by(Sort.Order.desc("createTime")));
    if (CollectionUtils.isEmpty(imports)) {
      return Lists.newArrayList();
    }
    // Fills the creator and executor accounts before the copy; the copy includes the detail.
    List<DictImportEntity> dictImportEntities = this.loadUsers(imports);
    Collection<DictImportVo> dictImportVos = nebulaToolkitService
            .copyCollectionByWhiteList(dictImportEntities, DictImportEntity.class,
                    DictImportVo.class, HashSet.class, ArrayList.class, "detail");
    return Lists.newArrayList(dictImportVos);
  }

  /**
   * 这个方法用于装载执行人信息
   *
   * @param imports {@link DictImportEntity}
   * @return 返回的列表依然是导入信息实体，不过导入信息实体内的执行人与创建人做到填充处理
   */
  private List<DictImportEntity> loadUsers(List<DictImportEntity> imports) {
    // 这里第一个String为已经处理过的用户账号(用于标识，不至于重复处理)，
    // 第二个String为展示用的账号，此处简单处理一下，没有做多层级查询
    Map<String, String> userCache = new HashMap<>();
    // Each blank or non-blank account ends up mapped to itself, so the creator and executor values
    // keep the text they already had.
    for (DictImportEntity anImport : imports) {
      String creator = anImport.getCreateAccount();
      if (!StringUtils.isBlank(creator)) {
        userCache.put(creator, creator);
      }
      anImport.setCreateAccount(creator);
      String executor = anImport.getExecutor();
      if (StringUtils.isNotBlank(executor)) {
        String executeUser = userCache.get(executor);
        if (executeUser == null) {
          executeUser = executor;
          userCache.put(executor, executeUser);
        }
        anImport.setExecutor(executeUser);
      }
    }
    return imports;
  }

  /**
   * Falls back to the account "admin" when there is no security context or no authentication.
   */
  private String findOpAccount() {
    SecurityContext securityContext = SecurityContextHolder.getContext();
    if (securityContext == null) {
      return "admin";
    }
    Authentication authentication = securityContext.getAuthentication();
    if (authentication == null) {
      return "admin";
    }
    return authentication.getName();
  }
}
