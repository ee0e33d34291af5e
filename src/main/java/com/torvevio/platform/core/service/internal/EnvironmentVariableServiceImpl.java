/*
 * Manages stored environment variables through the repository: paged and condition-based lookups,
 * enable and disable status changes, insert-or-update saving, deletion, and import from a
 * migration zip. save is the write path for single records, and import sends every record through
 * it. Its rules therefore apply to imported data too: the key must be unique on insert, only the
 * value changes on update, the status defaults to enabled, and the creation date and app name are
 * stamped. Import reads the "env.in" entry as one serialized collection. The stream resolves only
 * classes under a fixed list of package prefixes, plus primitive arrays. For each record, the
 * execute mode decides whether to create, skip or update it, and progress and counts are written
 * into the MigrateImportModel.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.core.entity.EnvironmentVariableEntity;
import com.torvevio.platform.core.repository.EnvironmentVariableRepository;
import com.torvevio.platform.core.service.EnvironmentVariableService;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 环境变量服务实现
 */
@Service("EnvironmentVariableServiceImpl")
public class EnvironmentVariableServiceImpl implements EnvironmentVariableService {

  private static final Logger LOGGER = LoggerFactory.getLogger(EnvironmentVariableServiceImpl.class);
  /**
   * Allow-list for deserialization in createImportInputStream, matched by prefix against the class
   * name after any array brackets and the L...; wrapper are stripped.
   */
  private static final String[] IMPORT_CLASS_PREFIXES = {"java.lang.", "java.util.", "java.math.", "java.sql.", "java.time.",
      "com.torvevio.platform.", "org.hibernate.collection."};
  private static final String NOT_FOUND = "未找到环境变量，请检查！";

  @Autowired
  private EnvironmentVariableRepository environmentVariableRepository;

  /**
   * Supplies the app name stamped as projectName on newly inserted variables.
   */
  @Autowired
  private PlatformContext platformContext;

  @Override
  public Page<EnvironmentVariableEntity> findByConditions(String paramCode, String paramKey, String paramValue, String paramType,
      Integer paramStatus, Pageable pageable) {
    Validate.notNull(pageable, "分页信息不能为空！");
    // Blank strings are left out of the map, but paramStatus is kept for any non-null value,
    // including 0. For example, ("", " ", "v", null, 0) yields {paramValue=v, paramStatus=0}.
    Map<String, Object> conditions = new HashMap<>();
    if (StringUtils.isNotBlank(paramCode)) {
      conditions.put("paramCode", paramCode);
    }
    if (StringUtils.isNotBlank(paramKey)) {
      conditions.put("paramKey", paramKey);
    }
    if (StringUtils.isNotBlank(paramValue)) {
      conditions.put("paramValue", paramValue);
    }
    if (StringUtils.isNotBlank(paramType)) {
      conditions.put("paramType", paramType);
    }
    if (paramStatus != null) {
      conditions.put("paramStatus", paramStatus);
    }
    return environmentVariableRepository.queryPage(pageable, conditions);
  }

  @Override
  public List<EnvironmentVariableEntity> findAll() {
    return environmentVariableRepository.findAll();
  }

  @Override
  public EnvironmentVariableEntity findByKey(String paramKey) {
    // A blank key returns null without querying, so callers cannot tell it apart from a key that
    // is not stored.
    if (StringUtils.isBlank(paramKey)) {
      return null;
    }
    return environmentVariableRepository.findByParamKey(paramKey);
  }

  @Override
  public EnvironmentVariableEntity findByCode(String paramCode) {
    if (StringUtils.isBlank(paramCode)) {
      return null;
    }
    return environmentVariableRepository.findByParamCode(paramCode);
  }

  @Override
  public Set<EnvironmentVariableEntity> findDetailsByIds(String[] ids) {
    // Null or empty input returns a fresh empty set without querying. Otherwise the repository
    // list is copied into a HashSet, so entities that are equal collapse to one.
    if (ArrayUtils.isEmpty(ids)) {
      return Sets.newHashSet();
    }
    return Sets.newHashSet(environmentVariableRepository.findDetailsByIds(ids));
  }

  @Override
  public long countByIds(String[] ids) {
    // Null or empty input short-circuits to 0 instead of querying with an empty id list.
    if (ArrayUtils.isEmpty(ids)) {
      return 0;
    }
    return environmentVariableRepository.countByIds(ids);
  }

  @Override
  @Transactional
  public EnvironmentVariableEntity enable(String id) {
    Validate.notBlank(id, "环境变量id不能为空！");
    // A missing id becomes null here, so the following Validate fails with the shared NOT_FOUND
    // message instead of an Optional exception.
    EnvironmentVariableEntity exist = environmentVariableRepository.findById(id).orElse(null);
    Validate.notNull(exist, NOT_FOUND);
    exist.setParamStatus(NormalStatusEnum.ENABLE.getStatus());
    // saveAndFlush writes the status change at once rather than at commit.
    return environmentVariableRepository.saveAndFlush(exist);
  }

  @Override
  @Transactional
  public EnvironmentVariableEntity disable(String id) {
    Validate.notBlank(id, "环境变量id不能为空！");
    EnvironmentVariableEntity exist = environmentVariableRepository.findById(id).orElse(null);
    Validate.notNull(exist, NOT_FOUND);
    exist.setParamStatus(NormalStatusEnum.DISABLE.getStatus());
    return environmentVariableRepository.saveAndFlush(exist);
  }

  @Override
  @Transactional
  public EnvironmentVariableEntity save(EnvironmentVariableEntity entity) {
    Validate.notNull(entity, "环境变量不能为空！");
    Validate.notBlank(entity.getParamKey(), "环境变量的键不能为空！");
    // The value may be empty but not null; only the key must be non-blank.
    Validate.notNull(entity.getParamValue(), "环境变量的值不能为Null！");
    // An empty id means insert, and the key must not exist yet. Any other id means update.
    if (StringUtils.isEmpty(entity.getId())) {
      // An empty-string id is set to null so the insert gets a newly generated id rather than the
      // empty one.
      entity.setId(null);
      EnvironmentVariableEntity exist = environmentVariableRepository.findByParamKey(entity.getParamKey());
      Validate.isTrue(null == exist, "保存环境变量的键已有重复，请检查！");
      if (entity.getParamStatus() == null) {
        entity.setParamStatus(NormalStatusEnum.ENABLE.getStatus());
      }
      entity.setCreateDate(new Date());
      entity.setProjectName(platformContext.getAppName());
      return environmentVariableRepository.saveAndFlush(entity);
    }
    EnvironmentVariableEntity exist = environmentVariableRepository.findById(entity.getId()).orElse(null);
    Validate.notNull(exist, NOT_FOUND);
    // On update the key is fixed; only the value is copied onto the stored entity.
    Validate.isTrue(exist.getParamKey().equals(entity.getParamKey()), "修改环境变量，只能修改值！键不匹配，请检查！");
    exist.setParamValue(entity.getParamValue());
    return environmentVariableRepository.saveAndFlush(exist);
  }

  @Override
  @Transactional
  public void delete(String id) {
    Validate.notBlank(id, "删除环境变量ID不能为空！");
    EnvironmentVariableEntity exist = environmentVariableRepository.findById(id).orElse(null);
    Validate.notNull(exist, NOT_FOUND);
    environmentVariableRepository.delete(exist);
  }

  @Override
  @Transactional(Transactional.TxType.REQUIRES_NEW)
  @SuppressWarnings("unchecked")
  public void importData(MigrateImportModel importModel) {
    Validate.notNull(importModel, "导入信息不能为空");
    ZipFile zipFile = importModel.getZipFile();
    Validate.notNull(zipFile, "导入文件不能为空");
    Validate.notNull(importModel.getExecuteMode(), "执行模式不能为空");
    importModel.appendLine("开始导入数据");
    // Only this fixed entry name is read. A zip without it ends the import with a message and no
    // error.
    ZipEntry entry = zipFile.getEntry("env.in");
    if (entry == null) {
      importModel.appendLine("导入压缩包中未发现数据文件，请检查");
      return;
    }
    try (InputStream inputStream = zipFile.getInputStream(entry);
         ObjectInputStream objectInputStream = createImportInputStream(inputStream)) {
      // The whole entry is one serialized Collection, and the cast is unchecked. An element of
      // another allowed type would only fail later, when the loop assigns it.
      Collection<EnvironmentVariableEntity> envs = (Collection<EnvironmentVariableEntity>) objectInputStream.readObject();
      if (CollectionUtils.isEmpty(envs)) {
        importModel.appendLine("导入的数据为空，请检查数据");
        return;
      }
      // The total is the collection size. Create, update and skip counts are added per record by
      // the private importData.
      importModel.setTotalCount(envs.size());
      int i = 0;
      for (EnvironmentVariableEntity env : envs) {
        // The pre-increment makes the headers 1-based, for example "--------[1]----------" for the
        // first record.
        importModel.appendLine(StringUtils.join("--------[", (++i), "]----------"));
        // Validation failures from save are unchecked exceptions, not the IOException or
        // ClassNotFoundException caught below. For example, a record with a null value stops the
        // whole loop and propagates out.
        this.importData(env, importModel);
      }
    } catch (IOException | ClassNotFoundException e) {
      LOGGER.error(e.getMessage(), e);
      importModel.append("读取业务数据失败：").appendLine(e.getMessage());
    }
  }

  private void importData(EnvironmentVariableEntity env, MigrateImportModel importModel) {
    importModel.append("开始导入数据：").appendLine(env.getParamKey());
    ImportExecuteModeEnum executeMode = importModel.getExecuteMode();
    // Matching is by key, not by id, because the ids in the file come from the exporting database.
    EnvironmentVariableEntity dbEnv = environmentVariableRepository.findByParamKey(env.getParamKey());
    if (dbEnv == null) {
      env.setId(null);
      this.save(env);
      importModel.addCreateCount();
      importModel.appendLine("导入新增成功！！");
    } else if (ImportExecuteModeEnum.SKIP == executeMode) {
      importModel.appendLine("环境变量已存在，执行跳过");
      importModel.addSkipCount();
    } else if (ImportExecuteModeEnum.UPDATE == executeMode) {
      // The stored id is borrowed so that save takes its update path. The key matches by
      // construction, so only the value is overwritten, and status and other fields in the file
      // are ignored.
      env.setId(dbEnv.getId());
      this.save(env);
      importModel.addUpdateCount();
      importModel.appendLine("更新成功！！");
    } else {
      importModel.appendLine("暂不支持的执行方式");
      importModel.addSkipCount();
    }
  }

  private ObjectInputStream createImportInputStream(InputStream inputStream) throws IOException {
    return new ObjectInputStream(inputStream) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        String className = name;
        // Strips every array dimension. "[[Ljava.lang.String;" becomes "Ljava.lang.String;", and
        // "[I" becomes "I".
        while (className.startsWith("[")) {
          className = className.substring(1);
        }
        // A primitive array is a name that had brackets and is left as a single type code without
        // the L...; form. For example, "[I" and "[[B" are passed without a prefix check.
        boolean primitiveArray = !className.equals(name) && !(className.startsWith("L") && className.endsWith(";"));
        if (className.startsWith("L") && className.endsWith(";")) {
          // "Ljava.lang.String;" becomes "java.lang.String", so object arrays are checked by their
          // element class.
          className = className.substring(1, className.length() - 1);
        }
        if (!primitiveArray && !StringUtils.startsWithAny(className, IMPORT_CLASS_PREFIXES)) {
          throw new InvalidClassException(name, "不支持导入的数据类型");
        }
        return super.resolveClass(desc);
      }
    };
  }

  @Override
  public List<EnvironmentVariableEntity> findAllByConditions(String tenantCode, String paramKey, String paramType, Integer paramStatus) {
    // The variables carry no tenant column, so tenantCode narrows nothing.
    Map<String, Object> conditions = new HashMap<>();
    conditions.put("paramKey", paramKey);
    conditions.put("paramType", paramType);
    conditions.put("paramStatus", paramStatus);
    return environmentVariableRepository.findAllByConditions(conditions);
  }
}
