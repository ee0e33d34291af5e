/*
 * Generates codes by running a script kept in the script service: create and update maintain the
 * rule's metadata, updateContent creates or updates the linked script, and invoke runs that script
 * with the rule code and returns its result as a string. The rule code works as the lookup key
 * throughout: create checks that it is unique, and update refuses to change it. importData reads a
 * serialized collection of rules from an entry of a zip archive, admitting only classes whose
 * names start with a listed prefix. For each rule it then calls create or update and afterwards
 * updateContent, depending on the execution mode, and records counts and log lines on the import
 * model.
 */
package com.torvevio.platform.core.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.common.util.ZipFileUtils;
import com.torvevio.platform.core.entity.CodeRuleEntity;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.repository.CodeRuleRepository;
import com.torvevio.platform.core.service.CodeRuleService;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
 * 编码规则服务实现：规则的脚本内容存为一个脚本（ScriptService），生成编码时执行该脚本，脚本的返回值即编码
 */
@Service("CodeRuleServiceImpl")
public class CodeRuleServiceImpl implements CodeRuleService {

  private static final Logger LOGGER = LoggerFactory.getLogger(CodeRuleServiceImpl.class);
  /**
   * 导入数据文件中允许出现的类型所在的包
   */
  private static final String[] IMPORT_CLASS_PREFIXES = {"java.lang.", "java.util.", "java.math.", "java.sql.", "java.time.",
      "com.torvevio.platform.", "org.hibernate.collection."};

  @Autowired
  private CodeRuleRepository codeRuleRepository;

  @Autowired
  private ScriptService scriptService;

  /**
   * Supplies the application name that create stamps on each new rule as its project name.
   */
  @Autowired
  private PlatformContext platformContext;

  @Override
  @Transactional
  public CodeRuleEntity create(CodeRuleEntity codeRuleData) {
    Validate.notNull(codeRuleData, "编码规则信息不能为空！");
    Validate.isTrue(StringUtils.isBlank(codeRuleData.getId()), "新增编码规则时，id不能有值！");
    // The id was checked blank above; setting it to null also turns an empty or whitespace id into
    // null, so the repository treats the entity as new.
    codeRuleData.setId(null);
    Validate.notBlank(codeRuleData.getRuleCode(), "编码规则的编码不能为空！");
    Validate.notBlank(codeRuleData.getRuleName(), "编码规则的名称不能为空！");
    // Uniqueness is checked by a lookup on ruleCode, so a second rule with the same code makes
    // create fail here.
    Validate.isTrue(codeRuleRepository.findByRuleCode(codeRuleData.getRuleCode()) == null, "编码规则的编码重复，请检查！");
    String account = currentAccount();
    // Accounts supplied by the caller are kept, and only blank ones fall back to the current user;
    // importData clears both before calling create, so imported rules get the importing user.
    if (StringUtils.isBlank(codeRuleData.getCreateAccount())) {
      codeRuleData.setCreateAccount(account);
    }
    if (StringUtils.isBlank(codeRuleData.getModifyAccount())) {
      codeRuleData.setModifyAccount(account);
    }
    // One Date instance is used for both fields, so a new rule's create and modify times are
    // equal.
    Date now = new Date();
    codeRuleData.setCreateTime(now);
    codeRuleData.setModifyTime(now);
    codeRuleData.setProjectName(platformContext.getAppName());
    // importData passes the id of the returned entity to updateContent right after this call.
    return codeRuleRepository.saveAndFlush(codeRuleData);
  }

  @Override
  @Transactional
  public CodeRuleEntity update(CodeRuleEntity codeRuleData) {
    Validate.notNull(codeRuleData, "编码规则信息不能为空！");
    Validate.notBlank(codeRuleData.getId(), "修改编码规则时，id不能为空！");
    // Only name, type, language and the modify fields are copied onto the stored rule; the script
    // link, creation fields and project name keep their stored values.
    CodeRuleEntity exist = codeRuleRepository.findById(codeRuleData.getId()).orElse(null);
    Validate.notNull(exist, "未找到需要修改的编码规则！");
    Validate.notBlank(codeRuleData.getRuleName(), "编码规则的名称不能为空！");
    // The incoming code must equal the stored one; a null incoming code passes only if the stored
    // code is also null.
    Validate.isTrue(StringUtils.equals(exist.getRuleCode(), codeRuleData.getRuleCode()), "编码规则的编码不能修改！");
    exist.setRuleName(codeRuleData.getRuleName());
    exist.setRuleType(codeRuleData.getRuleType());
    exist.setLanguage(codeRuleData.getLanguage());
    // Unlike create, the modify account is always replaced by the current user's account.
    exist.setModifyAccount(currentAccount());
    exist.setModifyTime(new Date());
    return codeRuleRepository.saveAndFlush(exist);
  }

  @Override
  @Transactional
  public CodeRuleEntity updateContent(String ruleId, String ruleContent) {
    Validate.notBlank(ruleId, "编码规则id不能为空！");
    Validate.notBlank(ruleContent, "编码规则的脚本内容不能为空！");
    CodeRuleEntity exist = codeRuleRepository.findById(ruleId).orElse(null);
    Validate.notNull(exist, "未找到编码规则！");
    ScriptEntity script = exist.getScript();
    // Without a linked script a new one is created and named codeRule_ plus the rule code, so rule
    // code ORDER gives codeRule_ORDER; its accounts come from the rule's modify account.
    if (script == null) {
      script = new ScriptEntity();
      script.setName(StringUtils.join("codeRule_", exist.getRuleCode()));
      script.setLanguage(exist.getLanguage());
      script.setDescription(exist.getRuleName());
      script.setCreateAccount(exist.getModifyAccount());
      script.setModifyAccount(exist.getModifyAccount());
      script = scriptService.create(script, ruleContent);
    } else {
      // An existing script is reloaded through the script service before updating, and its
      // language is set again from the rule because update may have changed the rule's language.
      ScriptEntity current = scriptService.findById(script.getId());
      Validate.notNull(current, "编码规则关联的脚本不存在！");
      current.setLanguage(exist.getLanguage());
      script = scriptService.update(current, ruleContent);
    }
    // The rule is linked to the entity returned by the script service; modifyTime changes here,
    // modifyAccount does not.
    exist.setScript(script);
    exist.setModifyTime(new Date());
    return codeRuleRepository.saveAndFlush(exist);
  }

  @Override
  public String invoke(String ruleCode) {
    Validate.notBlank(ruleCode, "编码规则的编码不能为空！");
    CodeRuleEntity codeRule = codeRuleRepository.findByRuleCode(ruleCode);
    // Each missing step fails with an exception: an unknown rule, a rule with no script, or blank
    // script content.
    Validate.notNull(codeRule, "未找到编码规则【%s】！", ruleCode);
    Validate.notNull(codeRule.getScript(), "编码规则【%s】还没有脚本内容！", ruleCode);
    String content = scriptService.findContentById(codeRule.getScript().getId());
    Validate.notBlank(content, "编码规则【%s】的脚本内容为空！", ruleCode);
    // The script gets exactly one parameter, ruleCode; its return value is converted with
    // toString, and a null result gives null.
    Map<String, Object> params = new HashMap<>();
    params.put("ruleCode", ruleCode);
    Object result = scriptService.invoke(content, params);
    return result == null ? null : result.toString();
  }

  @Override
  public String findContentByCode(String ruleCode) {
    // Unlike invoke, this returns null instead of failing for a blank code, an unknown rule or a
    // rule with no script.
    if (StringUtils.isBlank(ruleCode)) {
      return null;
    }
    CodeRuleEntity codeRule = codeRuleRepository.findByRuleCode(ruleCode);
    if (codeRule == null || codeRule.getScript() == null) {
      return null;
    }
    return scriptService.findContentById(codeRule.getScript().getId());
  }

  @Override
  public Page<CodeRuleEntity> findByConditions(Pageable pageable, String ruleCode, String ruleName, String ruleType, String language) {
    Validate.notNull(pageable, "分页信息不能为空！");
    // Only non-blank filters are put in the map, so a call with all filters blank passes an empty
    // map to the repository.
    Map<String, Object> conditions = new HashMap<>();
    if (StringUtils.isNotBlank(ruleCode)) {
      conditions.put("ruleCode", ruleCode);
    }
    if (StringUtils.isNotBlank(ruleName)) {
      conditions.put("ruleName", ruleName);
    }
    if (StringUtils.isNotBlank(ruleType)) {
      conditions.put("ruleType", ruleType);
    }
    if (StringUtils.isNotBlank(language)) {
      conditions.put("language", language);
    }
    return codeRuleRepository.findByConditions(pageable, conditions);
  }

  @Override
  public Set<CodeRuleEntity> findDetailsByIds(String[] ids) {
    // A null or empty array returns an empty set without querying.
    if (ArrayUtils.isEmpty(ids)) {
      return Sets.newHashSet();
    }
    return Sets.newHashSet(codeRuleRepository.findDetailsByIds(ids));
  }

  @Override
  public int countByIds(String[] ids) {
    if (ArrayUtils.isEmpty(ids)) {
      return 0;
    }
    return codeRuleRepository.countByIds(ids);
  }

  @Override
  public CodeRuleEntity findByRuleCode(String ruleCode) {
    if (StringUtils.isBlank(ruleCode)) {
      return null;
    }
    return codeRuleRepository.findByRuleCode(ruleCode);
  }

  @Override
  public CodeRuleEntity findByRuleName(String ruleName) {
    if (StringUtils.isBlank(ruleName)) {
      return null;
    }
    return codeRuleRepository.findByRuleName(ruleName);
  }

  @Override
  public Set<CodeRuleEntity> findAll() {
    // Copying into a HashSet removes duplicate rows and drops any order from the query.
    return Sets.newHashSet(codeRuleRepository.findAllWithScript());
  }

  @Override
  public List<CodeRuleEntity> findAllByConditions(CodeRuleEntity condition) {
    if (condition == null) {
      // A null condition returns every rule, copied into a new list.
      return new ArrayList<>(codeRuleRepository.findAll());
    }
    return codeRuleRepository.findAllByConditions(condition);
  }

  /**
   * REQUIRES_NEW runs the import in its own transaction, apart from any caller's. create, update
   * and updateContent are called on this object directly, so with Spring's proxy-based
   * transactions they run inside this import's transaction.
   */
  @Override
  @Transactional(Transactional.TxType.REQUIRES_NEW)
  @SuppressWarnings("unchecked")
  public void importData(MigrateImportModel importModel) {
    Validate.notNull(importModel, "导入信息不能为空");
    ZipFile zipFile = importModel.getZipFile();
    Validate.notNull(zipFile, "导入文件不能为空");
    Validate.notNull(importModel.getExecuteMode(), "执行模式不能为空");
    importModel.appendLine("开始导入数据");
    // The rule data must be in an entry named codeRule.in at the archive root; without it the
    // method logs one line and returns without changing any count.
    ZipEntry entry = zipFile.getEntry("codeRule.in");
    if (entry == null) {
      importModel.appendLine("导入压缩包中未发现数据文件，请检查");
      return;
    }
    // Both streams are closed when the block ends. The entry must hold one serialized Collection;
    // the cast is unchecked, so an element of another type fails only when the loop reaches it.
    try (InputStream inputStream = zipFile.getInputStream(entry);
         ObjectInputStream objectInputStream = createImportInputStream(inputStream)) {
      Collection<CodeRuleEntity> codeRules = (Collection<CodeRuleEntity>) objectInputStream.readObject();
      if (CollectionUtils.isEmpty(codeRules)) {
        importModel.appendLine("导入的数据为空，请检查数据");
        return;
      }
      importModel.setTotalCount(codeRules.size());
      // Rules are numbered from 1 in the log, so the third rule writes --------[3]----------.
      int i = 0;
      for (CodeRuleEntity codeRule : codeRules) {
        importModel.appendLine(StringUtils.join("--------[", (++i), "]----------"));
        this.importData(codeRule, importModel);
      }
    } catch (IOException | ClassNotFoundException e) {
      // A class rejected by createImportInputStream arrives here as an InvalidClassException,
      // which is an IOException. Read failures are logged and written to the model, not rethrown.
      // Validation exceptions from the per-rule import are not caught and leave importData.
      LOGGER.error(e.getMessage(), e);
      importModel.append("读取业务数据失败：").appendLine(e.getMessage());
    }
  }

  /**
   * The stored rule with the same code decides the path: a new code is created, and an existing
   * code is skipped in SKIP mode and updated in UPDATE mode. In any other mode an existing code is
   * counted as skipped, with an unsupported-mode message.
   */
  private void importData(CodeRuleEntity codeRule, MigrateImportModel importModel) throws IOException {
    importModel.append("开始导入数据：").appendLine(codeRule.getRuleCode());
    ImportExecuteModeEnum executeMode = importModel.getExecuteMode();
    CodeRuleEntity dbRule = codeRuleRepository.findByRuleCode(codeRule.getRuleCode());
    if (dbRule != null && ImportExecuteModeEnum.SKIP == executeMode) {
      importModel.appendLine("编码规则已存在，执行跳过");
      importModel.addSkipCount();
      return;
    }
    if (dbRule != null && ImportExecuteModeEnum.UPDATE != executeMode) {
      importModel.appendLine("暂不支持的执行方式");
      importModel.addSkipCount();
      return;
    }
    // Script content is read from the archive by the file code and file name stored on the
    // serialized script and decoded as UTF-8; a script that yields no bytes fails the import
    // through Validate.
    ScriptEntity script = codeRule.getScript();
    String content = null;
    if (script != null) {
      byte[] bytes = ZipFileUtils.readZipFile(importModel.getZipFile(), script.getFileCode(), script.getFileName());
      Validate.isTrue(ArrayUtils.isNotEmpty(bytes), "脚本内容为空，请检查数据");
      content = new String(bytes, StandardCharsets.UTF_8);
    }
    if (dbRule == null) {
      // The serialized id, script link and accounts are cleared so create passes its blank-id
      // check, updateContent creates a fresh script, and both accounts fall back to the importing
      // user.
      codeRule.setId(null);
      codeRule.setScript(null);
      codeRule.setCreateAccount(null);
      codeRule.setModifyAccount(null);
      dbRule = this.create(codeRule);
      importModel.addCreateCount();
      importModel.appendLine("导入新增成功！！");
    } else {
      // The stored id is copied onto the imported rule so update can find it; update's same-code
      // check holds because the stored rule was found by this code.
      codeRule.setId(dbRule.getId());
      dbRule = this.update(codeRule);
      importModel.addUpdateCount();
      importModel.appendLine("更新成功！！");
    }
    // Content is applied last because updateContent needs the rule's id; an existing rule imported
    // without a script keeps the script it already had.
    if (content != null) {
      this.updateContent(dbRule.getId(), content);
    }
  }

  private ObjectInputStream createImportInputStream(InputStream inputStream) throws IOException {
    return new ObjectInputStream(inputStream) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        String className = name;
        while (className.startsWith("[")) {
          className = className.substring(1);
        }
        boolean primitiveArray = !className.equals(name) && !(className.startsWith("L") && className.endsWith(";"));
        if (className.startsWith("L") && className.endsWith(";")) {
          className = className.substring(1, className.length() - 1);
        }
        if (!primitiveArray && !StringUtils.startsWithAny(className, IMPORT_CLASS_PREFIXES)) {
          throw new InvalidClassException(name, "不支持导入的数据类型");
        }
        return super.resolveClass(desc);
      }
    };
  }

  /**
   * Takes the account of the current user from SecurityUtils and is used by create and update.
   */
  private String currentAccount() {
    return SecurityUtils.getUserAccount();
  }
}
