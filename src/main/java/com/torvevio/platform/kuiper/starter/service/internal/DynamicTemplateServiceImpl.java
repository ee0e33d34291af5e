package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateEventEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplateLayoutEntity;
import com.torvevio.platform.kuiper.entity.TemplateMaintainerEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.starter.common.enums.TemplateLayoutTypeEnum;
import com.torvevio.platform.kuiper.starter.repository.TemplateMaintainerRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplatePropertyRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateRelationRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateRepository;
import com.torvevio.platform.kuiper.starter.repository.table.TableOperateRepositoryCustom;
import com.torvevio.platform.kuiper.starter.service.DynamicTemplateDraftService;
import com.torvevio.platform.kuiper.service.DynamicTemplateService;
import com.torvevio.platform.kuiper.starter.service.TemplateEventService;
import com.torvevio.platform.kuiper.starter.service.TemplateGroupService;
import com.torvevio.platform.kuiper.starter.service.TemplateItemService;
import com.torvevio.platform.kuiper.starter.service.TemplateLayoutService;
import com.torvevio.platform.kuiper.starter.service.TemplateMaintainerService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 动态表单模板接口实现类
 *
 */
@Service(value = "DynamicTemplateServiceImpl")
public class DynamicTemplateServiceImpl implements DynamicTemplateService {
  /** 通过table repository执行具体的数据表操作 */
  @Autowired private TableOperateRepositoryCustom tableOperateRepositoryCustom;
  /** 表单模板的维护人员 */
  @Autowired private TemplateMaintainerRepository templateMaintainerRepository;
  /**
   * Repositories used directly for lookups and saves; the services below store groups, items,
   * visibility rules, layouts, events and maintainers for a saved template.
   */
  @Autowired private TemplateRepository templateRepository;
  @Autowired private TemplatePropertyRepository templatePropertyRepository;
  @Autowired private TemplateRelationRepository templateRelationRepository;
  @Autowired private TemplateService templateService;
  @Autowired private TemplateGroupService templateGroupService;
  @Autowired private TemplateItemService templateItemService;
  @Autowired private UserService userService;
  @Autowired private TemplateMaintainerService templateMaintainerService;
  @Autowired private TemplateEventService templateEventService;
  @Autowired private TemplateVisibilityService templateVisibilityService;
  @Autowired private TemplateLayoutService templateLayoutService;
  /** 动态模板草稿Service */
  @Autowired private DynamicTemplateDraftService dynamicTemplateDraftService;

  /***
   * 类型映射，Java类型与数据库字段类型的对应关系
   */
  private static Map<String, String> classTypeMapping = new HashMap<String, String>();

  /** 为了不和数据库的关键字冲突，把中间表需要排除的字段添加如下(只能添加小写) */
  private static final Set<String> RETAINFIELDNAMES;
  /** 数据表的字段验证规则 */
  private static final String TABLEFORMAT = "^[0-9a-zA-Z]{1}[0-9a-zA-Z_]*$";

  static {
    // Only the keys of this map are read in this class: validateCollections rejects any property
    // class name that is not a key, so "int" fails while "java.lang.Integer" passes. BigDecimal
    // and Float map to the same value.
    classTypeMapping.put("java.lang.String", "varchar");
    classTypeMapping.put("java.lang.Integer", "int");
    classTypeMapping.put("java.lang.Long", "bigint");
    classTypeMapping.put("java.lang.Float", "float");
    classTypeMapping.put("java.math.BigDecimal", "float");
    classTypeMapping.put("java.lang.Double", "double");
    classTypeMapping.put("java.lang.Boolean", "bit");
    classTypeMapping.put("java.util.Date", "timestamp");

    // Checked by validateCollections against both database names and property names within each
    // table. The match is exact and case sensitive, so "order" is rejected while "Order" is not.
    RETAINFIELDNAMES =
        Sets.newHashSet(
            "select",
            "from",
            "in",
            "exists",
            "order",
            "by",
            "status",
            "group",
            "left",
            "join",
            "right",
            "fetch",
            "inner",
            "not",
            "table",
            "delete",
            "update",
            "insert");
  }

  /**
   * Creates a new dynamic template and its data table in one transaction; a Validate failure or
   * any other runtime exception rolls the whole call back, and on success every entry of the
   * "template" cache is evicted. Order matters: completion passes add generated members before
   * validate sees them, the template row is saved before its children point to it, and the
   * physical table is created only after all metadata is stored.
   */
  @Override
  @Transactional
  @CacheEvict(cacheNames = "template", allEntries = true)
  public TemplateEntity initDynamicTemplate(TemplateEntity template, Principal principal) {
    // 输入参数检查
    Validate.notNull(template, "基于动态模板创建数据表时，动态模板信息必须传入!!");
    String tableName = template.getTableName();
    Validate.notBlank(tableName, "进行动态模型创建，必须指定动态模型对应的数据表!!");
    // Table names must start with a letter or digit and may then contain letters, digits and
    // underscores: "order_item" and "t1" pass, "_order" and "order-item" fail.
    Validate.matchesPattern(tableName, TABLEFORMAT, "数据表只能使用数字、字母（支持大小写）和“_”符号[%s]", tableName);
    String id = template.getId();
    // A new template must arrive without an id; the id is then set to null so that an empty or
    // whitespace id is not kept on the entity.
    Validate.isTrue(StringUtils.isBlank(id), "动态表单模板初始化时，不能传入表单模板编号!!");
    template.setId(null);
    String cversion = template.getCversion();
    Validate.notBlank(cversion, "新的动态表单模板的版本号信息必须指定!!");
    String name = template.getName();
    Validate.notBlank(name, "新的动态表单模板的名称信息必须传入!!");
    String type = template.getType();
    Validate.notBlank(type, "动态表单模板类型必须传入");
    // 添加业务编码校验
    String code = template.getCode();
    Validate.notBlank(code, "动态模板必须填写业务编号!!");
    // Besides being non-blank, the type must be exactly "dynamic"; the earlier notBlank check only
    // gives a missing type its own message.
    Validate.isTrue(StringUtils.equals("dynamic", template.getType()), "该操作只支持动态模板，请检查!!");

    // 开始进行数据收集和完善
    Set<TemplatePropertyEntity> properties = template.getProperties();
    // Completes the main table's properties in place, appending the generated id and
    // formInstanceId members; force is false, so an existing table with this name aborts the call.
    perfectingProperty(tableName, properties, false);

    Set<TemplateRelationEntity> relations = template.getRelations();
    if (relations != null && !relations.isEmpty()) {
      for (TemplateRelationEntity relation : relations) {
        // Each relation is checked against the main table name: its target table must already
        // exist, and a ManyToMany relation must not find its mapping table yet.
        perfectingRelation(tableName, relation, false);
      }
    }

    // 一对多明细集合与表单是一对一关系
    // 一对一的分组与表单是一对一关系
    Set<TemplateItemEntity> templateItems = template.getItemRelations();
    // Detail tables directly under the main table get the template as back-reference owner and no
    // parent group.
    perfectingOneToManyRelation(template, null, tableName, templateItems, false);

    Set<TemplateGroupEntity> templateGroups = template.getGroupRelations();
    // Groups are completed next; each group's own detail tables are completed inside this pass
    // with the group as parent.
    perfectingOneToOneRelation(templateGroups, tableName, false);

    // 添加校验功能，添加操作的时候，对于重名的字段直接进行异常提示
    validate(template);

    // 判断当前编号和版本是不是已经存在
    TemplateEntity currentTemplate = templateRepository.findByCodeAndCversion(code, cversion);
    // Code plus version must be unique: a stored template with the same code and cversion stops
    // the call before anything is written.
    Validate.isTrue(currentTemplate == null, "当前指定的表单模板编号和版本已经存在，请检查!!");

    // 开始保存动态表单模板信息
    Date currentTime = new Date();
    template.setCreateTime(currentTime);
    // A new template is stored with defaultVersion false; the upgrade path switches versions
    // through templateService.updateDefaultVersion.
    template.setDefaultVersion(false);
    // A null domain or project name is stored as an empty string.
    template.setDomain(template.getDomain() == null ? "" : template.getDomain());
    template.setPorjectName(
        template.getPorjectName() == null ? "" : template.getPorjectName());
    // The principal must be non-null since its name is read directly; an account the user service
    // cannot find aborts the creation.
    UserVo creator = userService.findByAccount(principal.getName());
    Validate.notNull(creator, "未找到任何创建者信息，请检查!!");
    // The creator is stored on the template as the account.
    template.setCreator(creator.getAccount());

    // The template row is saved first so that the properties, relations, groups and items saved
    // below can reference it as their owner.
    templateRepository.save(template);

    // 动态属性的初始化
    initDynamicProperties(template, template.getProperties());

    // 动态关联属性的初始化
    initDynamicRelations(template, template.getRelations());

    // 1分组信息的初始化
    templateGroups = template.getGroupRelations();
    // Group metadata is stored through the group service, which receives the saved template as
    // owner.
    if (templateGroups != null && !templateGroups.isEmpty()) {
      for (TemplateGroupEntity templateGroup : templateGroups) {
        templateGroupService.initDynamicGroups(templateGroup, template);
      }
    }

    // 2明细编辑信息的初始化
    templateItems = template.getItemRelations();
    // Top-level detail tables are stored with a null group argument and the main table name as
    // parent.
    if (templateItems != null && !templateItems.isEmpty()) {
      for (TemplateItemEntity templateItem : templateItems) {
        templateItemService.initDynamicItems(templateItem, template, null, tableName);
      }
    }

    // 3可见性信息的初始化
    templateRepository.flush();
    Set<TemplateVisibilityEntity> templateVisibilities =
        templateVisibilityService.initDynamicTemplateVisibilities(template);
    // The returned visibility set replaces the one held by the template, so the caller receives it
    // on the result.
    template.setVisibility(templateVisibilities);

    // The physical table is created only after all metadata is stored; a runtime exception here
    // also rolls back the metadata saved above.
    tableOperateRepositoryCustom.createTable(template);
    // 初始化成功后，删除掉对应的草稿表记录
    dynamicTemplateDraftService.deleteByCode(template.getCode());
    // The instance passed in is returned, now carrying its generated id, creator, create time and
    // visibility set.
    return template;
  }

  /**
   * Saves every property as a new row owned only by the given template: ids are cleared so each is
   * inserted, and group and item links are removed. The set must be non-null; in both callers it
   * has already passed a non-empty check.
   */
  private void initDynamicProperties(
      TemplateEntity currentTemplate, Set<TemplatePropertyEntity> properties) {
    for (TemplatePropertyEntity templateProperty : properties) {
      templateProperty.setId(null);
      templateProperty.setCurrentTemplate(currentTemplate);
      templateProperty.setCurrentGroup(null);
      templateProperty.setCurrentItem(null);
      templatePropertyRepository.save(templateProperty);
    }
  }

  /**
   * Saves top-level relations as new rows bound to the template, clearing ids and group and item
   * links and blanking queryService; a null or empty set does nothing.
   */
  private void initDynamicRelations(
      TemplateEntity currentTemplate, Set<TemplateRelationEntity> relations) {
    if (relations == null || relations.isEmpty()) {
      return;
    }
    for (TemplateRelationEntity templateRelation : relations) {
      templateRelation.setId(null);
      templateRelation.setCurrentGroup(null);
      templateRelation.setCurrentItem(null);
      templateRelation.setCurrentTemplate(currentTemplate);
      templateRelation.setQueryService("");
      templateRelationRepository.save(templateRelation);
    }
  }

  /**
   * Completes and checks the main table's properties for creation. The caller may not supply a
   * property whose database name is "id" or "formInstanceId"; both generated members are appended
   * here, and then every property, generated ones included, must have a name, description and
   * database name within the limits below.
   */
  private void perfectingProperty(
      final String parentTableName, Set<TemplatePropertyEntity> properties, boolean force) {
    // 基本输入验证，需要进行内容的完善
    Validate.isTrue(
        properties != null && !properties.isEmpty(), "请至少设定一个在主表信息上的一般属性");
    // 判断表单对应的数据表是否存在，如果存在，则不允许操作
    if (!force) {
      // Unless forced, creation refuses an existing table name, because the table is created later
      // in the same call.
      Validate.isTrue(
          !tableOperateRepositoryCustom.existTableName(parentTableName).booleanValue(),
          "检测到数据表'%s'已存在，请更换数据表名，或者使用强制更新(不推荐)!!",
          parentTableName);
    }
    Validate.isTrue(
        properties.stream()
                .filter(item -> StringUtils.equals(item.getPropertyDbName(), "id"))
                .count()
            == 0,
        "进行动态模板初始化时，不可设定主表的id主键属性");
    // The generated id is appended after the check, so a caller-supplied "id" fails while the
    // generated one passes the loop below.
    properties.add(autoAppendPk());

    Validate.isTrue(
        properties.stream()
                .filter(item -> StringUtils.equals(item.getPropertyDbName(), "formInstanceId"))
                .count()
            == 0,
        "进行动态模板初始化时，不可设定主表的formInstanceId表单实例属性");
    // The main table also gets the generated form instance member; group and detail tables do not.
    properties.add(autoAppendFormInstanceId());

    for (TemplatePropertyEntity templateProperty : properties) {
      String propertyName = templateProperty.getPropertyName();
      Validate.notBlank(propertyName, "一般属性名称必须填写!!");
      // Names are limited to 64 characters: a 64-character name passes, a 65-character one is
      // rejected. The same limit applies to the database name below.
      Validate.isTrue(
          propertyName.length() <= 64,
          "在初始化时发现字段[%s]的长度超过了64个字符，请检查!!",
          propertyName);
      String propertyDesc = templateProperty.getPropertyDesc();
      Validate.notBlank(propertyDesc, "一般属性说明信息必须填写!!");
      String propertyDbName = templateProperty.getPropertyDbName();
      Validate.notBlank(propertyDbName, "一般属性'%s'的数据库字段名必须填写!!", propertyDbName);
      Validate.isTrue(
          propertyDbName.length() <= 64,
          "在初始化时发现字段的数据库属性[%s]的长度超过了64个字符，请检查!!",
          propertyName);
      // Column names follow the table name pattern, e.g. "total_amount" passes and "total amount"
      // fails.
      Validate.matchesPattern(propertyDbName, TABLEFORMAT, "字段名只能使用数字、字母（支持大小写）和“_”符号[%s]", propertyDbName);
    }
  }

  /**
   * Checks one relation for creation and fills in a default class name. Only ManyToOne and
   * ManyToMany are accepted; a ManyToOne relation needs a column name, which validate also counts
   * among the owning table's column names, while a ManyToMany relation uses a mapping table named
   * from both table names.
   */
  private void perfectingRelation(
      final String parentTableName, TemplateRelationEntity relation, boolean force) {
    String targetTableName = relation.getTargetTableName();
    Validate.notBlank(targetTableName, "关联信息必须设定数据表!!");

    String propertyName = relation.getPropertyName();
    Validate.notBlank(propertyName, "关联属性名称必须填写!!");
    String propertyDesc = relation.getPropertyDesc();
    Validate.notBlank(propertyDesc, "关联属性说明信息必须填写!!");
    String relationType = relation.getRelationType();
    Validate.notBlank(relationType, "关联属性类型必须填写!!");
    Validate.isTrue(
        StringUtils.equals(relationType, "ManyToOne")
            || StringUtils.equals(relationType, "ManyToMany"),
        "关联属性类型只能是ManyToOne或者ManyToMany");

    // 对于单对对的字段，需要完成的内容
    if (StringUtils.equals(relationType, "ManyToOne")) {
      String propertyDbName = relation.getPropertyDbName();
      Validate.notBlank(propertyDbName, "关联属性'%s'的数据库字段名必须填写!!", propertyName);
      Validate.matchesPattern(propertyDbName, TABLEFORMAT, "字段名只能使用数字、字母（支持大小写）和“_”符号[%s]", propertyDbName);
    }
    // 映射类型，如果未指定，则默认是String类型
    String propertyClassName = relation.getPropertyClassName();
    // A blank class name is replaced in place with java.lang.String.
    if (StringUtils.isBlank(propertyClassName)) {
      relation.setPropertyClassName("java.lang.String");
    }
    // 判断目标数据表是否存在
    Validate.isTrue(
        tableOperateRepositoryCustom.existTableName(targetTableName).booleanValue(),
        "检测到数据表%s不存在，请检查!!",
        targetTableName);
    // 如果发现关联类型为ManyToMany，则判断中间表是不是存在
    if (StringUtils.equals(relation.getRelationType(), "ManyToMany") && !force) {
      // Both names are sorted so either direction gives the same mapping table: owner "order" with
      // target "customer" yields "customer_order_mapping", and so does owner "customer" with
      // target "order". With force set this check is skipped.
      List<String> sortedNames =
          Arrays.asList(parentTableName, targetTableName).stream()
              .sorted()
              .collect(Collectors.toList());
      String mappingTable = String.format("%s_%s_mapping", sortedNames.get(0), sortedNames.get(1));
      Validate.isTrue(
          !tableOperateRepositoryCustom.existTableName(mappingTable).booleanValue(),
          "检测到数据表'%s'已存在，请更换数据表名，或者使用强制更新(不推荐)!!",
          mappingTable);
    }
  }

  /**
   * Completes the detail tables of one parent, which is either the main template (parentTemplate
   * set, parentGroup null) or a group (the reverse). For each detail it checks the table name,
   * appends a generated id, checks the detail's own relations and then adds a ManyToOne
   * back-reference to the parent table; a null or empty set does nothing.
   */
  private void perfectingOneToManyRelation(
      TemplateEntity parentTemplate,
      TemplateGroupEntity parentGroup,
      final String parentTableName,
      Set<TemplateItemEntity> templateOneToManyItems,
      boolean force) {
    if (templateOneToManyItems == null || templateOneToManyItems.isEmpty()) {
      return;
    }
    // 循环操作关联明细集合中的每一个对象
    for (TemplateItemEntity templateOneToManyItem : templateOneToManyItems) {
      // 判断关联表单的基础数据属性
      String tableName = templateOneToManyItem.getTableName();
      // The detail table name follows the same pattern as the main table name, and the parent
      // table name is recorded on the detail.
      Validate.notBlank(tableName, "发现至少一个明细编辑表没有设定数据表名!!");
      Validate.matchesPattern(tableName, TABLEFORMAT, "数据表只能使用数字、字母（支持大小写）和“_”符号[%s]", tableName);
      // 设定其父级表的父级属性
      templateOneToManyItem.setParentTableName(parentTableName);
      // 判断关联表是否存在
      if (!force) {
        Validate.isTrue(
            !tableOperateRepositoryCustom.existTableName(tableName).booleanValue(),
            "检测到数据表'%s'已存在，请更换数据表名，或者使用强制更新(不推荐)!!",
            tableName);
      }

      // 如果存在明细信息的关联属性的操作
      Set<TemplatePropertyEntity> oneToManyProperties = templateOneToManyItem.getProperties();
      // Every detail table needs at least one property of its own besides the generated id.
      Validate.isTrue(
          oneToManyProperties != null && !oneToManyProperties.isEmpty(),
          "请至少为明细表（%s）设定一个一般属性",
          tableName);

      Validate.isTrue(
          oneToManyProperties.stream()
                  .filter(item -> StringUtils.equals(item.getPropertyDbName(), "id"))
                  .count()
              == 0,
          "进行动态模板初始化时，不可设定明细编辑表（%s）的id主键属性",
          tableName);
      // 自动添加主键属性
      oneToManyProperties.add(autoAppendPk());

      // 管理自身维护关系
      Set<TemplateRelationEntity> omRelations = templateOneToManyItem.getRelations();
      // Own relations are checked before the back-reference is added: the back-reference targets
      // the parent table, which does not exist yet during creation, so perfectingRelation would
      // reject it.
      if (omRelations != null && !omRelations.isEmpty()) {
        for (TemplateRelationEntity relation : omRelations) {
          perfectingRelation(tableName, relation, force);
        }
      }
      // A null relation set is replaced with an insertion-ordered set stored on the item, so the
      // back-reference below has a set to join.
      if (omRelations == null) {
        omRelations = new LinkedHashSet<>();
        templateOneToManyItem.setRelations(omRelations);
      }

      // 添加和模板主表的关联属性
      TemplateRelationEntity backRelation =
          autoAppendBackRelation(parentTableName, parentTemplate, parentGroup, templateOneToManyItem);
      String backRelationDbName = backRelation.getPropertyDbName();
      // The generated column is named "<parent table>_id"; a user relation already using that
      // name, such as "order_id" under parent "order", is rejected instead of merged.
      Validate.isTrue(
          omRelations.stream()
                  .filter(item -> StringUtils.equals(item.getPropertyDbName(), backRelationDbName))
                  .count()
              == 0,
          "进行动态模板初始化时，不可设定明细编辑表（%s）和主表的关联属性（%s）",
          tableName,
          backRelationDbName);
      omRelations.add(backRelation);
    }
  }

  /**
   * Completes the groups of the main table much like detail tables, with the group as
   * back-reference owner, then completes each group's detail tables with the group table as their
   * parent. A group gets a generated id but no formInstanceId member.
   */
  private void perfectingOneToOneRelation(
      Set<TemplateGroupEntity> templateGroups, final String parentTableName, boolean force) {
    if (templateGroups == null || templateGroups.isEmpty()) {
      return;
    }
    // 循环操作关联分组信息集合中的每一个关联对象
    for (TemplateGroupEntity templateGroup : templateGroups) {
      String tableName = templateGroup.getTableName();
      Validate.notBlank(tableName, "发现至少一个分组信息表没有设定数据表名!!");
      Validate.matchesPattern(tableName, TABLEFORMAT, "数据表只能使用数字、字母（支持大小写）和“_”符号[%s]", tableName);
      // 设定其父级表的父级属性为parentTableName
      templateGroup.setParentTableName(parentTableName);
      // 判断数据表是否存在
      if (!force) {
        Validate.isTrue(
            !tableOperateRepositoryCustom.existTableName(tableName).booleanValue(),
            "检测到数据表'%s'已存在，请更换数据表名，或者使用强制更新(不推荐)!!",
            tableName);
      }

      // 判断分组关联的基础数据属性是否存在
      Set<TemplatePropertyEntity> properties = templateGroup.getProperties();
      Validate.isTrue(
          properties != null && !properties.isEmpty(), "请至少为分组表（" + tableName + "）设定一个一般属性");
      Validate.isTrue(
          properties.stream()
                  .filter(item -> StringUtils.equals(item.getPropertyDbName(), "id"))
                  .count()
              == 0,
          "进行动态模板初始化时，不可设定分组表的id主键属性");
      // 自动添加主键属性
      properties.add(autoAppendPk());

      // 管理自身维护关联关系
      Set<TemplateRelationEntity> ooRelations = templateGroup.getRelations();
      if (ooRelations != null && !ooRelations.isEmpty()) {
        for (TemplateRelationEntity relation : ooRelations) {
          perfectingRelation(tableName, relation, force);
        }
      }
      if (ooRelations == null) {
        ooRelations = new LinkedHashSet<>();
        templateGroup.setRelations(ooRelations);
      }

      // 添加和模板主表的关联属性
      TemplateRelationEntity backRelation =
          autoAppendBackRelation(parentTableName, null, templateGroup, null);
      String backRelationDbName = backRelation.getPropertyDbName();
      Validate.isTrue(
          ooRelations.stream()
                  .filter(item -> StringUtils.equals(item.getPropertyDbName(), backRelationDbName))
                  .count()
              == 0,
          "进行动态模板初始化时，不可设定明细编辑表（%s）和主表的关联属性（%s）",
          tableName,
          backRelationDbName);
      ooRelations.add(backRelation);

      // 判断对象明细相关信息
      Set<TemplateItemEntity> templateItems = templateGroup.getItemRelations();
      // Details of a group receive a null template and the group itself, so their back-reference
      // points at the group table rather than the main table.
      perfectingOneToManyRelation(null, templateGroup, tableName, templateItems, force);
    }
  }

  /**
   * Checks names per table after completion has added the generated members. The main table, each
   * group, each group's details and each top-level detail are checked separately, so a name may
   * repeat across tables but not within one. Database names come from properties plus ManyToOne
   * relations, property names from properties plus all relations, and class names from properties
   * only.
   */
  private void validate(TemplateEntity template) {
    Set<TemplatePropertyEntity> templateProperties = template.getProperties();
    // A blank property name is rejected before the name lists are built.
    templateProperties.forEach(item -> Validate.notBlank(item.getPropertyName(), "参数名必须填写"));
    List<String> propertyDbNames =
        templateProperties.stream()
            .map(TemplatePropertyEntity::getPropertyDbName)
            .sorted()
            .collect(Collectors.toList());
    List<String> propertyClassNames =
        templateProperties.stream()
            .map(TemplatePropertyEntity::getPropertyClassName)
            .sorted()
            .collect(Collectors.toList());
    List<String> propertyNames =
        templateProperties.stream()
            .map(TemplatePropertyEntity::getPropertyName)
            .sorted()
            .collect(Collectors.toList());

    Set<TemplateRelationEntity> templateRelations = template.getRelations();
    if (templateRelations != null && !templateRelations.isEmpty()) {
      templateRelations.forEach(item -> Validate.notBlank(item.getPropertyName(), "关联参数名必须填写"));
      // Only ManyToOne relations contribute a database name, so a ManyToMany relation's database
      // name does not take part in the column check; a property and a ManyToOne relation both
      // mapped to "amount" fail.
      propertyDbNames.addAll(
          templateRelations.stream()
              .filter(item -> StringUtils.equals(item.getRelationType(), "ManyToOne"))
              .map(TemplateRelationEntity::getPropertyDbName)
              .sorted()
              .collect(Collectors.toList()));
      propertyNames.addAll(
          templateRelations.stream()
              .map(TemplateRelationEntity::getPropertyName)
              .sorted()
              .collect(Collectors.toList()));
    }
    // The main table is checked before any group or detail, so a problem there is reported first.
    validateCollections(propertyDbNames, propertyClassNames, propertyNames);

    // 分组信息的校验
    Set<TemplateGroupEntity> templateGroups = template.getGroupRelations();
    if (templateGroups != null && !templateGroups.isEmpty()) {
      // Each group's lists include its generated id and its "<main table>_id" back-reference.
      for (TemplateGroupEntity templateGroupItem : templateGroups) {
        Set<TemplatePropertyEntity> groupProperties = templateGroupItem.getProperties();
        groupProperties.forEach(
            item -> Validate.notBlank(item.getPropertyName(), "检验分组信息时，发现至少一个参数名没有填写!!"));
        List<String> groupPropertyDbNames =
            groupProperties.stream()
                .map(TemplatePropertyEntity::getPropertyDbName)
                .sorted()
                .collect(Collectors.toList());
        List<String> groupPropertyClassNames =
            groupProperties.stream()
                .map(TemplatePropertyEntity::getPropertyClassName)
                .sorted()
                .collect(Collectors.toList());
        List<String> groupPropertyNames =
            groupProperties.stream()
                .map(TemplatePropertyEntity::getPropertyName)
                .sorted()
                .collect(Collectors.toList());

        Set<TemplateRelationEntity> groupRelations = templateGroupItem.getRelations();
        if (groupRelations != null && !groupRelations.isEmpty()) {
          groupRelations.stream()
              .forEach(
                  item -> Validate.notBlank(item.getPropertyName(), "检验分组关联信息时，发现至少一个参数名没有填写!!"));
          groupPropertyDbNames.addAll(
              groupRelations.stream()
                  .filter(item -> StringUtils.equals(item.getRelationType(), "ManyToOne"))
                  .map(TemplateRelationEntity::getPropertyDbName)
                  .sorted()
                  .collect(Collectors.toList()));
          groupPropertyNames.addAll(
              groupRelations.stream()
                  .map(TemplateRelationEntity::getPropertyName)
                  .sorted()
                  .collect(Collectors.toList()));
        }
        validateCollections(groupPropertyDbNames, groupPropertyClassNames, groupPropertyNames);

        // Details nested in a group are checked here; top-level details are checked after the
        // groups loop.
        Set<TemplateItemEntity> templateItems = templateGroupItem.getItemRelations();
        if (templateItems != null && !templateItems.isEmpty()) {
          for (TemplateItemEntity templateItem : templateItems) {
            Set<TemplatePropertyEntity> itemProperties = templateItem.getProperties();
            itemProperties.stream()
                .forEach(
                    item -> Validate.notBlank(item.getPropertyName(), "分析明细编辑信息时，发现至少一个参数名没有填写!!"));
            List<String> itemPropertyDbNames =
                itemProperties.stream()
                    .map(TemplatePropertyEntity::getPropertyDbName)
                    .sorted()
                    .collect(Collectors.toList());
            List<String> itemPropertyClassNames =
                itemProperties.stream()
                    .map(TemplatePropertyEntity::getPropertyClassName)
                    .sorted()
                    .collect(Collectors.toList());
            List<String> itemPropertyNames =
                itemProperties.stream()
                    .map(TemplatePropertyEntity::getPropertyName)
                    .sorted()
                    .collect(Collectors.toList());

            Set<TemplateRelationEntity> itemRelations = templateItem.getRelations();
            if (itemRelations != null && !itemRelations.isEmpty()) {
              itemRelations.stream()
                  .forEach(
                      item -> Validate.notBlank(item.getPropertyName(), "分析明细编辑关联信息时，发现至少一个参数名没有填写!!"));
              itemPropertyDbNames.addAll(
                  itemRelations.stream()
                      .filter(item -> StringUtils.equals(item.getRelationType(), "ManyToOne"))
                      .map(TemplateRelationEntity::getPropertyDbName)
                      .sorted()
                      .collect(Collectors.toList()));
              itemPropertyNames.addAll(
                  itemRelations.stream()
                      .map(TemplateRelationEntity::getPropertyName)
                      .sorted()
                      .collect(Collectors.toList()));
            }
            validateCollections(itemPropertyDbNames, itemPropertyClassNames, itemPropertyNames);
          }
        }
      }
    }
    // 明细编辑信息的校验
    Set<TemplateItemEntity> itemsRelations = template.getItemRelations();
    // Top-level details follow the same rules; their lists include the generated id and the "<main
    // table>_id" back-reference.
    if (itemsRelations != null && !itemsRelations.isEmpty()) {
      for (TemplateItemEntity templateItem : itemsRelations) {
        Set<TemplatePropertyEntity> itemProperties = templateItem.getProperties();
        itemProperties.stream()
            .forEach(item -> Validate.notBlank(item.getPropertyName(), "分析明细编辑信息时，发现至少一个参数名没有填写!!"));
        List<String> itemPropertyDbNames =
            itemProperties.stream()
                .map(TemplatePropertyEntity::getPropertyDbName)
                .sorted()
                .collect(Collectors.toList());
        List<String> itemPropertyClassNames =
            itemProperties.stream()
                .map(TemplatePropertyEntity::getPropertyClassName)
                .sorted()
                .collect(Collectors.toList());
        List<String> itemPropertyNames =
            itemProperties.stream()
                .map(TemplatePropertyEntity::getPropertyName)
                .sorted()
                .collect(Collectors.toList());
        Set<TemplateRelationEntity> itemRelations = templateItem.getRelations();
        if (itemRelations != null && !itemRelations.isEmpty()) {
          itemRelations.stream()
              .forEach(
                  item -> Validate.notBlank(item.getPropertyName(), "分析明细编辑关联信息时，发现至少一个参数名没有填写!!"));
          itemPropertyDbNames.addAll(
              itemRelations.stream()
                  .filter(item -> StringUtils.equals(item.getRelationType(), "ManyToOne"))
                  .map(TemplateRelationEntity::getPropertyDbName)
                  .sorted()
                  .collect(Collectors.toList()));
          itemPropertyNames.addAll(
              itemRelations.stream()
                  .map(TemplateRelationEntity::getPropertyName)
                  .sorted()
                  .collect(Collectors.toList()));
        }
        validateCollections(itemPropertyDbNames, itemPropertyClassNames, itemPropertyNames);
      }
    }
  }

  /**
   * Rejects duplicate database names or property names, any name found in RETAINFIELDNAMES, and
   * any property class name that is not a key of classTypeMapping. Database names are checked for
   * reserved words before property names, so a reserved word used in both is reported for the
   * database names.
   */
  private void validateCollections(
      List<String> propertyDbNames, List<String> propertyClassNames, List<String> propertyNames) {
    this.validateDuplicate(propertyDbNames);
    this.validateDuplicate(propertyNames);
    Sets.SetView<String> intersections =
        Sets.intersection(RETAINFIELDNAMES, new HashSet<String>(propertyDbNames));
    if (intersections != null && !intersections.isEmpty()) {
      // All offending names are listed in one message, e.g. a table using both "order" and
      // "status" reports both.
      String intersectionValue = Arrays.toString(intersections.toArray(new String[0]));
      throw new IllegalArgumentException(String.format("发现保留字被使用在字段名中：%s", intersectionValue));
    }
    intersections = Sets.intersection(RETAINFIELDNAMES, new HashSet<String>(propertyNames));
    if (intersections != null && !intersections.isEmpty()) {
      String intersectionValue = Arrays.toString(intersections.toArray(new String[0]));
      throw new IllegalArgumentException(String.format("发现保留字被使用在字段名中：%s", intersectionValue));
    }
    // 对于需要进行支持验证的类型
    propertyClassNames.stream()
        .forEach(
            item -> {
              // A class name must be a key of classTypeMapping; a null class name also fails this
              // lookup.
              if (DynamicTemplateServiceImpl.classTypeMapping.get(item) == null) {
                throw new IllegalArgumentException(
                    String.format("不支持的类型: %s (如果是基础类型，请使用对应的主类型)", item));
              }
            });
  }

  /**
   * Works on a copy, so the caller's list is left intact. The index stays at 0 while each element
   * is removed from the copy and added to the seen list; the first element already seen raises the
   * error. For ["a", "b", "a"] the third step finds "a" already seen and throws.
   */
  private void validateDuplicate(List<String> properties) {
    List<String> destProperties = new ArrayList<String>(properties);
    List<String> duplicateProperties = new ArrayList<String>();
    int index = 0;
    while (destProperties != null && index < destProperties.size()) {
      String currentProperty = destProperties.get(index);
      if (duplicateProperties.contains(currentProperty)) {
        throw new IllegalArgumentException(
            String.format("在一组不能重复的字段定义中，发现重复的字段名%s，请检查!!", currentProperty));
      }
      duplicateProperties.add(destProperties.remove(index));
    }
  }

  /**
   * The generated primary key: a non-null String member named "id" in both name and column, length
   * 255, not marked unique. The same shape is appended at every level of the template.
   */
  private TemplatePropertyEntity autoAppendPk() {
    TemplatePropertyEntity pk = new TemplatePropertyEntity();
    pk.setIndex(0);
    pk.setNullable(false);
    pk.setPropertyClassName("java.lang.String");
    pk.setPropertyDbName("id");
    pk.setPropertyDesc("主键");
    pk.setPropertyName("id");
    pk.setPrimaryKey(true);
    pk.setMaxLen(255);
    pk.setUnique(false);
    return pk;
  }

  /**
   * The generated form instance member for the main table: property formInstanceId mapped to
   * column "form_instance_id", non-null, unique and 255 long.
   */
  private TemplatePropertyEntity autoAppendFormInstanceId() {
    TemplatePropertyEntity formInstanceId = new TemplatePropertyEntity();
    formInstanceId.setIndex(0);
    formInstanceId.setNullable(false);
    formInstanceId.setPropertyClassName("java.lang.String");
    formInstanceId.setPropertyDbName("form_instance_id");
    formInstanceId.setPropertyDesc("表单实例编号");
    formInstanceId.setPropertyName("formInstanceId");
    formInstanceId.setPrimaryKey(false);
    formInstanceId.setUnique(true);
    formInstanceId.setMaxLen(255);
    return formInstanceId;
  }

  /**
   * Builds the ManyToOne member linking a group or detail table to its parent. Property name and
   * database name are both "<parent table>_id", e.g. "order_id" for parent "order", and
   * backProperty is set so cleanRelations can drop it later. The caller chooses the owner: the
   * template for a top-level detail, a group for a group or a nested detail.
   */
  private TemplateRelationEntity autoAppendBackRelation(
      final String parentTableName,
      TemplateEntity currentTemplate,
      TemplateGroupEntity currentGroup,
      TemplateItemEntity currentItem) {
    TemplateRelationEntity relation = new TemplateRelationEntity();
    relation.setBackProperty(true);
    relation.setCurrentGroup(currentGroup);
    relation.setCurrentItem(currentItem);
    relation.setCurrentTemplate(currentTemplate);
    relation.setIndex(0);
    relation.setNullable(false);
    relation.setPropertyClassName("java.lang.String");
    relation.setPropertyDbName(String.format("%s_id", parentTableName));
    relation.setPropertyDesc("明细关联");
    relation.setPropertyName(String.format("%s_id", parentTableName));
    relation.setRelationType("ManyToOne");
    relation.setTargetTableName(parentTableName);
    return relation;
  }

  /**
   * Creates a new version of a stored dynamic template. The new definition is completed and
   * compared with the reference so that members can only be added or widened, never removed. After
   * saving, the new version gets copies of the reference's layouts, events, visibility rules and
   * maintainers, the table is upgraded from the old and new definitions, and the new id is passed
   * to updateDefaultVersion.
   */
  @Override
  @Transactional
  @CacheEvict(cacheNames = "template", allEntries = true)
  public TemplateEntity upgrade(
      String templateId, TemplateEntity newTemplate, String newVersion, Principal principal) {
    Validate.notNull(principal, "必须指定操作者信息!!");
    Validate.notBlank(templateId, "参照动态模板的编号必须进行传入!!");
    Validate.notBlank(newVersion, "升级时,新的版本信息必须传入");

    // 首先获取数据库中的表单源对象
    TemplateEntity oldTemplate = this.templateService.findDetailsById(templateId);
    Validate.notNull(oldTemplate, "未找到指定的原始动态模板参照信息，请检查!!");
    Validate.isTrue(
        StringUtils.equals(oldTemplate.getType(), "dynamic"),
        "参照模板【%s】必须是“动态”模板，请检查",
        templateId);
    String tableName = oldTemplate.getTableName();
    Validate.notBlank(tableName, "错误的业务数据表信息，请检查!!");

    // 判断当前的这个动态模板是不是某个动态模板的最后一个版本
    List<TemplateEntity> oldTemplates = this.templateRepository.findByCode(oldTemplate.getCode());
    Validate.isTrue(
        oldTemplates != null && !oldTemplates.isEmpty(), "没有找到原有模板中的编号对应的任何历史编号信息");
    // The reference must be the first template returned for its code; naming any other stored
    // version of that code fails here.
    TemplateEntity lastTemplate = oldTemplates.get(0);
    Validate.isTrue(
        StringUtils.equals(templateId, lastTemplate.getId()), "动态模板升级时，只能参照最新的模板进行升级!");

    Validate.notNull(newTemplate, "新模板信息必须传入");

    Validate.isTrue(StringUtils.isBlank(newTemplate.getId()), "新模板的id编号不能传入");
    // The new version string must not exist yet under the old template's code; the lookup uses the
    // old template's code.
    TemplateEntity exsitTemplate = this.templateRepository.findByCodeAndCversion(oldTemplate.getCode(), newVersion);
    Validate.isTrue(
        exsitTemplate == null, "指定的版本编号信息已经在指定的code[%s]中存在，请重新指定版本编号信息!!", newTemplate.getCode());

    Validate.isTrue(StringUtils.equals(newTemplate.getType(), "dynamic"), "该升级方法只适用于“动态表单模板”!!");

    // 寻找旧模板中的属性信息，如果没有，则进行初始化
    Set<TemplatePropertyEntity> oldProperties = oldTemplate.getProperties();
    // Null sets on either side become empty sets stored back on the entity, so the comparisons
    // below never meet null and the new template keeps the sets that are saved later.
    if (oldProperties == null) {
      oldProperties = Sets.newHashSet();
      oldTemplate.setProperties(oldProperties);
    }

    Set<TemplatePropertyEntity> newProperties = newTemplate.getProperties();
    if (newProperties == null) {
      newProperties = Sets.newHashSet();
      newTemplate.setProperties(newProperties);
    }
    Set<TemplateRelationEntity> oldRelations = oldTemplate.getRelations();
    if (oldRelations == null) {
      oldRelations = Sets.newHashSet();
      oldTemplate.setRelations(oldRelations);
    }
    Set<TemplateRelationEntity> newRelations = newTemplate.getRelations();
    if (newRelations == null) {
      newRelations = Sets.newHashSet();
      newTemplate.setRelations(newRelations);
    }
    // The new main properties are completed first, so the generated id and formInstanceId take
    // part in the comparison with the old properties.
    this.perfectingUpgradeProperty(tableName, newProperties);
    this.validatePropertiesAndRelations(
        tableName, oldProperties, newProperties, oldRelations, newRelations);

    // 一对一分组信息的校验
    Set<TemplateGroupEntity> newGroups = newTemplate.getGroupRelations();
    if (newGroups == null) {
      newGroups = Sets.newHashSet();
      newTemplate.setGroupRelations(newGroups);
    }
    Set<TemplateGroupEntity> oldGroups = oldTemplate.getGroupRelations();
    if (oldGroups == null) {
      oldGroups = Sets.newHashSet();
      oldTemplate.setGroupRelations(oldGroups);
    }
    // Groups are completed before validateGroups, so the generated id and back-reference members
    // are present on the new side when names are compared with the old groups.
    perfectingUpgradeOneToOneRelation(newGroups, oldGroups, tableName);
    this.validateGroups(oldGroups, newGroups);

    // 明细编辑相关信息的校验
    Set<TemplateItemEntity> newItems = newTemplate.getItemRelations();
    if (newItems == null) {
      newItems = Sets.newHashSet();
      newTemplate.setItemRelations(newItems);
    }
    Set<TemplateItemEntity> oldItems = oldTemplate.getItemRelations();
    if (oldItems == null) {
      oldItems = Sets.newHashSet();
      oldTemplate.setItemRelations(oldItems);
    }
    // Top-level details are completed with the new template as owner and then compared with the
    // old ones by property name.
    perfectingUpgradeOneToManyRelation(newTemplate, null, tableName, newItems, oldItems);
    this.validateItems(newItems, oldItems);

    // As in creation, the account of the principal is stored as creator; the version string is
    // taken from the argument, not from the new template.
    UserVo user = userService.findByAccount(principal.getName());
    Validate.notNull(user, "未找到任何创建者信息，请检查!!");
    newTemplate.setCreator(user.getAccount());
    newTemplate.setCreateTime(new Date());
    newTemplate.setCversion(newVersion);

    // 升级中的动态模板都应该使用旧模板中的 tableName
    newTemplate.setTableName(tableName);

    // Saving gives the new template its id, which the layout, event, visibility and maintainer
    // copies below refer to.
    this.templateRepository.save(newTemplate);

    // 动态属性的初始化
    this.initDynamicProperties(newTemplate, newProperties);

    // 动态关联属性的初始化
    Set<TemplateRelationEntity> relations = newTemplate.getRelations();
    // initDynamicRelations also returns early on an empty set, so this guard only skips the call.
    if (relations != null && !relations.isEmpty()) {
      this.initDynamicRelations(newTemplate, relations);
    }

    // 分组信息的初始化
    Set<TemplateGroupEntity> templateGroups = newTemplate.getGroupRelations();
    // Groups and details are stored the same way as during creation, with the reference table name
    // passed for details.
    if (templateGroups != null && !templateGroups.isEmpty()) {
      for (TemplateGroupEntity templateGroup : templateGroups) {
        templateGroupService.initDynamicGroups(templateGroup, newTemplate);
      }
    }

    // 明细编辑信息的初始化
    Set<TemplateItemEntity> templateItems = newTemplate.getItemRelations();
    if (templateItems != null && !templateItems.isEmpty()) {
      for (TemplateItemEntity templateItem : templateItems) {
        templateItemService.initDynamicItems(templateItem, newTemplate, null, tableName);
      }
    }

    // 模板布局处理
    String newTemplateId = newTemplate.getId();
    // Each of the three layout types (PC, mobile, print) is read from the reference template and,
    // when found, saved again under the new id; a missing layout is skipped.
    try {
      JSONObject templateLayout = this.templateLayoutService.findDetailsByTemplateId(templateId, TemplateLayoutTypeEnum.PC.getType());
      if (templateLayout != null) {
        TemplateLayoutEntity newLayout = this.templateLayoutService.save(newTemplateId, TemplateLayoutTypeEnum.PC.getType(), templateLayout);
        newTemplate.setTemplateLayout(newLayout);
      }
      templateLayout = this.templateLayoutService.findDetailsByTemplateId(templateId, TemplateLayoutTypeEnum.MOBILE.getType());
      if (templateLayout != null) {
        TemplateLayoutEntity newLayout = this.templateLayoutService.save(newTemplateId, TemplateLayoutTypeEnum.MOBILE.getType(), templateLayout);
        newTemplate.setMobileTemplateLayout(newLayout);
      }
      templateLayout = this.templateLayoutService.findDetailsByTemplateId(templateId, TemplateLayoutTypeEnum.PRINT.getType());
      if (templateLayout != null) {
        TemplateLayoutEntity newLayout = this.templateLayoutService.save(newTemplateId, TemplateLayoutTypeEnum.PRINT.getType(), templateLayout);
        newTemplate.setPrintTemplateLayout(newLayout);
      }
    } catch (IOException e) {
      // The IOException is rethrown unchecked, so the transaction rolls back instead of committing
      // with partly copied layouts.
      throw new IllegalArgumentException(e);
    }

    // 事件处理
    List<TemplateEventEntity> templateEvents = this.templateEventService.findByTemplateId(templateId);
    List<TemplateEventEntity> events;
    // Events are copied into a new list, so the event service receives an empty list rather than
    // null when the reference has no events.
    if (CollectionUtils.isEmpty(templateEvents)) {
      events = new ArrayList<>();
    } else {
      events = new ArrayList<>(templateEvents);
    }
    Set<TemplateEventEntity> newTemplateEvents = this.templateEventService.upgrade(newTemplateId, events);
    newTemplate.setEvent(newTemplateEvents);

    // 匹配规则的处理
    Set<TemplateVisibilityEntity> templateVisibilities =
        this.templateVisibilityService.findDetailsByTemplateId(templateId);
    // Visibility rules are upgraded only when the reference has some; otherwise the new template
    // keeps the visibility set it already carries.
    if (templateVisibilities != null && !templateVisibilities.isEmpty()) {
      Set<TemplateVisibilityEntity> newTemplateVisibilities =
          this.templateVisibilityService.upgrade(newTemplateId, templateVisibilities);
      newTemplate.setVisibility(newTemplateVisibilities);
    }

    // 最后进行数据表的更新
    this.tableOperateRepositoryCustom.upgradeTable(oldTemplate, newTemplate);
    // 状态变换
    this.templateService.updateDefaultVersion(newTemplateId);

    // 对于维护人员的维护
    Set<TemplateMaintainerEntity> maintainers = this.templateMaintainerRepository.findByTemplateId(templateId);
    // Maintainers are bound to the new template id by account; with no maintainers on the
    // reference, binding is skipped.
    if (!CollectionUtils.isEmpty(maintainers)) {
      this.templateMaintainerService.binding(newTemplateId, maintainers.stream().map(TemplateMaintainerEntity::getUserAccount).toArray(String[]::new));
    }

    return newTemplate;
  }

  /**
   * 对比新旧分组信息，找到对应的修改
   *
   * @param oldTemplateGroups
   * @param newTemplateGroups
   */
  private void validateGroups(
      Set<TemplateGroupEntity> oldTemplateGroups, Set<TemplateGroupEntity> newTemplateGroups) {
    // 首先判断 propertyName 是否重复
    List<String> oldGroupPropertyListNames =
        newTemplateGroups.stream()
            .map(TemplateGroupEntity::getPropertyName)
            .collect(Collectors.toList());
    // Duplicate property names among the new groups are rejected; the list is built from the new
    // groups.
    this.validateDuplicate(new LinkedList<String>(oldGroupPropertyListNames));

    // 判断一下删除的功能
    Set<String> newGroupPropertyNames =
        newTemplateGroups.stream().map(TemplateGroupEntity::getPropertyName).collect(Collectors.toSet());
    Set<String> oldGroupPropertyNames =
        oldTemplateGroups.stream()
            .map(TemplateGroupEntity::getPropertyName)
            .collect(Collectors.toSet());
    // Groups are matched by property name; an old name missing from the new set means a group was
    // removed, which is refused.
    Validate.isTrue(
        Sets.difference(oldGroupPropertyNames, newGroupPropertyNames).isEmpty(),
        "在进行模板升级时，分组信息只允许新增不允许删除!!");

    // Collectors.toMap throws IllegalStateException if two old groups share a property name.
    Map<String, TemplateGroupEntity> oldMappingGroups =
        oldTemplateGroups.stream()
            .collect(Collectors.toMap(TemplateGroupEntity::getPropertyName, item -> item));
    for (TemplateGroupEntity newTemplateGroup : newTemplateGroups) {
      TemplateGroupEntity oldTemplateGroup =
          oldMappingGroups.get(newTemplateGroup.getPropertyName());
      String groupTableName = newTemplateGroup.getTableName();
      // 如果新增的一对一信息相关，则不需要处理下面的逻辑
      if (oldTemplateGroup == null) {
        // A group with no old counterpart is new; perfectingUpgradeOneToOneRelation has already
        // required that its table does not exist.
        continue;
      }
      // 判断一对一信息的属性
      Set<TemplatePropertyEntity> newGroupProperties = newTemplateGroup.getProperties();
      Set<TemplateRelationEntity> newGroupRelations = newTemplateGroup.getRelations();
      Set<TemplatePropertyEntity> oldGroupProperties = oldTemplateGroup.getProperties();
      Set<TemplateRelationEntity> oldGroupRelations = oldTemplateGroup.getRelations();
      // An existing group follows the same property and relation rules as the main table, reported
      // against the group's table name.
      this.validatePropertiesAndRelations(
          groupTableName, oldGroupProperties, newGroupProperties, oldGroupRelations, newGroupRelations);

      // A missing detail set on either side counts as empty for the detail comparison; the empty
      // set is not stored back on the group.
      Set<TemplateItemEntity> newItems = newTemplateGroup.getItemRelations();
      if (newItems == null) {
        newItems = Sets.newHashSet();
      }
      Set<TemplateItemEntity> oldItems = oldTemplateGroup.getItemRelations();
      if (oldItems == null) {
        oldItems = Sets.newHashSet();
      }
      this.validateItems(newItems, oldItems);
    }
  }

  /**
   * 对比新的明细编辑信息和旧的明细编辑信息
   *
   * @param newItems
   * @param oldItems
   */
  private void validateItems(Set<TemplateItemEntity> newItems, Set<TemplateItemEntity> oldItems) {
    // 进行重复校验验证
    List<String> newItemNames =
        newItems.stream().map(TemplateItemEntity::getPropertyName).collect(Collectors.toList());
    // Duplicate property names among the new details are rejected before details are matched with
    // their old counterparts.
    this.validateDuplicate(newItemNames);

    // 转化成属性名和旧明细的映射关系
    Map<String, TemplateItemEntity> oldMappingItems =
        oldItems.stream().collect(Collectors.toMap(TemplateItemEntity::getPropertyName, item -> item));
    // Each new detail is matched to an old one by property name; every new detail needs a table
    // name, even a newly added one.
    for (TemplateItemEntity newItem : newItems) {
      // 涉及到对照对应的明细信息
      String propertyName = newItem.getPropertyName();
      String itemTableName = newItem.getTableName();
      Validate.notBlank(itemTableName, "明细表必须指定，请检查!!");
      // 查找旧数据
      TemplateItemEntity oldItem = oldMappingItems.get(propertyName);
      // 如果老的不存在，就说明是新增的，就不需要进行相关处理了。
      if (oldItem == null) {
        // A new detail is not compared; its table was already checked for non-existence during
        // completion.
        continue;
      }
      // 属性相关的验证，包含一般属性和关联属性
      Set<TemplatePropertyEntity> oldItemProperties = oldItem.getProperties();
      Set<TemplatePropertyEntity> newItemProperties = newItem.getProperties();
      Set<TemplateRelationEntity> oldItemRelations = oldItem.getRelations();
      Set<TemplateRelationEntity> newItemRelations = newItem.getRelations();
      this.validatePropertiesAndRelations(
          itemTableName, oldItemProperties, newItemProperties, oldItemRelations, newItemRelations);
    }
  }

  /**
   * 校验一般属性与关联属性
   *
   * @param tableName
   * @param oldProperties
   * @param newProperties
   * @param oldRelations
   * @param newRelations
   */
  private void validatePropertiesAndRelations(
      String tableName,
      Set<TemplatePropertyEntity> oldProperties,
      Set<TemplatePropertyEntity> newProperties,
      Set<TemplateRelationEntity> oldRelations,
      Set<TemplateRelationEntity> newRelations) {
    // 首先使用名称来判断是否有重名的状况
    List<String> newPropertyListNames =
        newProperties.stream()
            .map(TemplatePropertyEntity::getPropertyName)
            .collect(Collectors.toList());
    List<String> newRelationListNames =
        newRelations.stream()
            .map(TemplateRelationEntity::getPropertyName)
            .collect(Collectors.toList());
    // Names must be unique within properties and within relations separately; a property and a
    // relation with the same name pass this step.
    this.validateDuplicate(newPropertyListNames);
    this.validateDuplicate(newRelationListNames);

    Set<String> oldPropertyNames =
        oldProperties.stream()
            .map(TemplatePropertyEntity::getPropertyName)
            .collect(Collectors.toSet());
    Set<String> newPropertyNames =
        newProperties.stream()
            .map(TemplatePropertyEntity::getPropertyName)
            .collect(Collectors.toSet());

    Set<String> oldRelationNames =
        oldRelations.stream()
            .map(TemplateRelationEntity::getPropertyName)
            .collect(Collectors.toSet());
    Set<String> newRelationNames =
        newRelations.stream()
            .map(TemplateRelationEntity::getPropertyName)
            .collect(Collectors.toSet());
    // Every new property and relation must arrive without an id; an id carried over from the old
    // version fails here.
    Validate.isTrue(
        newProperties.stream().filter(item -> !StringUtils.isBlank(item.getId())).count() == 0,
        "进行升级时，所有一般属性的id编号都不能传入");

    Validate.isTrue(
        newRelations.stream().filter(item -> !StringUtils.isBlank(item.getId())).count() == 0,
        "进行升级时，所有关联属性的id编号都不能传入");

    // These maps would also throw on a repeated name, but validateDuplicate above has already
    // reported that case with its own message.
    Map<String, TemplatePropertyEntity> newMappingProperties =
        newProperties.stream()
            .collect(Collectors.toMap(TemplatePropertyEntity::getPropertyName, item -> item));
    Map<String, TemplateRelationEntity> newMappingRelations =
        newRelations.stream()
            .collect(Collectors.toMap(TemplateRelationEntity::getPropertyName, item -> item));

    // 判断一下删除的功能, 一般属性和关联属性都不能减少
    Validate.isTrue(Sets.difference(oldPropertyNames, newPropertyNames).isEmpty(),
        "一般属性只能进行新增，不能进行删除。请检查【%s】",
        tableName);
    // Both checks compare names only, so a rename counts as a removal: old {a, b} and new {a, c}
    // leaves b missing and fails.
    Validate.isTrue(Sets.difference(oldRelationNames, newRelationNames).isEmpty(),
        "关联属性只能进行新增，不能进行删除。请检查【%s】",
        tableName);

    // 原先可以为空的一般属性，升级后仍必须可以为空
    Set<String> oldNullProperties =
        oldProperties.stream()
            .filter(item -> item.getNullable())
            .map(TemplatePropertyEntity::getPropertyName)
            .collect(Collectors.toSet());
    // An old nullable property must still exist and still be nullable; a required property may
    // become nullable, but not the reverse.
    for (String oldNullPropertyName : oldNullProperties) {
      TemplatePropertyEntity newTemplateProperty = newMappingProperties.get(oldNullPropertyName);
      Validate.notNull(newTemplateProperty, "未发现指定的一般属性信息，请检查!!");

      Validate.isTrue(
          newTemplateProperty.getNullable(),
          "指定的一般属性在升级时，不能被从 not null able设置为null able，请检查【%s】",
          oldNullPropertyName);
    }
    // 原先可以为空的关联属性，升级后仍必须可以为空
    Set<String> oldNullRelations =
        oldRelations.stream()
            .filter(item -> item.getNullable())
            .map(TemplateRelationEntity::getPropertyName)
            .collect(Collectors.toSet());
    // Relations follow the same rule: a nullable relation may not become required.
    for (String oldNullRelationName : oldNullRelations) {
      TemplateRelationEntity newTemplateRelation = newMappingRelations.get(oldNullRelationName);
      Validate.notNull(newTemplateRelation, "未发现指定的关联属性信息，请检查!!");

      Validate.isTrue(
          newTemplateRelation.getNullable(),
          "指定的关联属性在升级时，不能被从 not null able设置为null able，请检查【%s】",
          oldNullRelationName);
    }
    // 新增的一般属性必须是可以为空的字段
    Sets.SetView<String> appendedPropertyNames = Sets.difference(newPropertyNames, oldPropertyNames);
    // Added properties must be nullable: old {a} and new {a, b} requires b to be nullable.
    if (!appendedPropertyNames.isEmpty()) {
      for (String appendedPropertyName : appendedPropertyNames) {
        TemplatePropertyEntity item = newMappingProperties.get(appendedPropertyName);
        Validate.isTrue(
            item.getNullable(), "新增一般字段%s，不能设置为 not nullable，请检查", appendedPropertyName);
      }
    }
    // 新增的关联属性也必须是可以为空的字段
    Sets.SetView<String> appendedRelationNames = Sets.difference(newRelationNames, oldRelationNames);
    // The same applies to added relations: a relation whose name is new must be nullable.
    if (!appendedRelationNames.isEmpty()) {
      for (String appendedRelationName : appendedRelationNames) {
        TemplateRelationEntity item = newMappingRelations.get(appendedRelationName);
        Validate.isTrue(
            item.getNullable(), "新增的关联字段%s，不能设置为 not nullable，请检查", appendedRelationName);
      }
    }
    // 数据库类型如果是字符串类型，只能进行长度的加长，不能进行缩短
    Set<TemplatePropertyEntity> oldStringProperties =
        oldProperties.stream()
            .filter(item -> StringUtils.equals("java.lang.String", item.getPropertyClassName()))
            .collect(Collectors.toSet());
    // Only old String properties are checked; a length may grow or stay equal. A missing length
    // counts as 255 on both sides, so old null with new 300 passes, while old null with new 200
    // fails.
    for (TemplatePropertyEntity oldStringProperty : oldStringProperties) {
      Integer oldMaxLen = oldStringProperty.getMaxLen();
      if (oldMaxLen == null) {
        oldMaxLen = 255;
      }
      String propertyName = oldStringProperty.getPropertyName();
      TemplatePropertyEntity newTemplateProperty = newMappingProperties.get(propertyName);
      Validate.notNull(newTemplateProperty, "没有找到指定的管理属性，请检查【%s】", propertyName);
      Integer newMaxLen = newTemplateProperty.getMaxLen();
      // A missing new length is read as 255 too, as the table upgrade does.
      if (newMaxLen == null) {
        newMaxLen = 255;
      }
      Validate.isTrue(
          newMaxLen >= oldMaxLen,
          "在进行模板升级时，字符串属性字段的长度只能增加不能减少，请检查%s【%s】",
          propertyName,
          tableName);
    }
  }

  /**
   * Completes the new main properties for an upgrade. Unlike creation, the main table must already
   * exist, and this method has no length check on names; the caller still may not supply "id" or
   * "formInstanceId", which are appended here.
   */
  private void perfectingUpgradeProperty(
      final String parentTableName, Set<TemplatePropertyEntity> newProperties) {
    // 基本输入验证，需要进行内容的完善
    Validate.isTrue(
        newProperties != null && !newProperties.isEmpty(), "请至少设定一个在主表信息上的一般属性");
    // 表单对应的主业务数据表必须已经存在
    Validate.isTrue(
        tableOperateRepositoryCustom.existTableName(parentTableName).booleanValue(),
        "检测到主业务数据表'%s'不存在，请检查!!",
        parentTableName);

    Validate.isTrue(
        newProperties.stream()
                .filter(item -> StringUtils.equals(item.getPropertyDbName(), "id"))
                .count()
            == 0,
        "进行动态模板升级时，不可设定主表的id主键属性");

    newProperties.add(autoAppendPk());

    Validate.isTrue(
        newProperties.stream()
                .filter(item -> StringUtils.equals(item.getPropertyDbName(), "formInstanceId"))
                .count()
            == 0,
        "进行动态模板升级时，不可设定主表的formInstanceId表单实例属性");
    newProperties.add(autoAppendFormInstanceId());

    for (TemplatePropertyEntity newProperty : newProperties) {
      String propertyName = newProperty.getPropertyName();
      Validate.notBlank(propertyName, "一般属性名称必须填写!!");
      String propertyDesc = newProperty.getPropertyDesc();
      Validate.notBlank(propertyDesc, "一般属性说明信息必须填写!!");
      String propertyDbName = newProperty.getPropertyDbName();
      Validate.notBlank(propertyDbName, "一般属性'%s'的数据库字段名必须填写!!", propertyDbName);
      Validate.matchesPattern(propertyDbName, TABLEFORMAT, "字段名只能使用数字、字母（支持大小写）和“_”符号[%s]", propertyDbName);
    }
  }

  /**
   * Checks one new relation during upgrade, where oldRelation is the old relation with the same
   * property name or null. Field and target checks match creation; a ManyToMany mapping table must
   * be absent when the relation is new and present when it already existed.
   */
  private void perfectingUpgradeRelation(
      final String parentTableName,
      TemplateRelationEntity newRelation,
      TemplateRelationEntity oldRelation) {
    String targetTableName = newRelation.getTargetTableName();
    Validate.notBlank(targetTableName, "关联信息必须设定数据表!!");

    String propertyName = newRelation.getPropertyName();
    Validate.notBlank(propertyName, "关联属性名称必须填写!!");
    String propertyDesc = newRelation.getPropertyDesc();
    Validate.notBlank(propertyDesc, "关联属性说明信息必须填写!!");
    String relationType = newRelation.getRelationType();
    Validate.notBlank(relationType, "关联属性类型必须填写!!");
    Validate.isTrue(
        StringUtils.equals(relationType, "ManyToOne")
            || StringUtils.equals(relationType, "ManyToMany"),
        "关联属性类型只能是ManyToOne或者ManyToMany");

    // 对于单对对的字段，需要完成的内容
    if (StringUtils.equals(relationType, "ManyToOne")) {
      String propertyDbName = newRelation.getPropertyDbName();
      Validate.notBlank(propertyDbName, "关联属性'%s'的数据库字段名必须填写!!", propertyName);
      Validate.matchesPattern(propertyDbName, TABLEFORMAT, "字段名只能使用数字、字母（支持大小写）和“_”符号[%s]", propertyDbName);
    }
    // 映射类型，如果未指定，则默认是String类型
    String propertyClassName = newRelation.getPropertyClassName();
    if (StringUtils.isBlank(propertyClassName)) {
      newRelation.setPropertyClassName("java.lang.String");
    }
    // 判断目标数据表是否存在
    Validate.isTrue(
        tableOperateRepositoryCustom.existTableName(targetTableName).booleanValue(),
        "检测到数据表%s不存在，请检查!!",
        targetTableName);
    // 如果是新添加的，同时是新的字段进行处理
    if (oldRelation == null && StringUtils.equals(newRelation.getRelationType(), "ManyToMany")) {
      // 如果发现关联类型为ManyToMany，则判断中间表是不是存在
      List<String> sortedNames =
          Arrays.asList(parentTableName, targetTableName).stream()
              .sorted()
              .collect(Collectors.toList());
      // Same sorted naming as at creation: tables "order" and "customer" give
      // "customer_order_mapping", whichever side owns the relation.
      String mappingTable = String.format("%s_%s_mapping", sortedNames.get(0), sortedNames.get(1));
      Validate.isTrue(
          !tableOperateRepositoryCustom.existTableName(mappingTable).booleanValue(),
          "检测到数据表'%s'已存在，请更换数据表名!!",
          mappingTable);
    } else if (oldRelation != null
        && StringUtils.equals(newRelation.getRelationType(), "ManyToMany")) {
      List<String> sortedNames =
          Arrays.asList(parentTableName, targetTableName).stream()
              .sorted()
              .collect(Collectors.toList());
      // For an existing ManyToMany relation the mapping table must still exist.
      String mappingTable = String.format("%s_%s_mapping", sortedNames.get(0), sortedNames.get(1));
      Validate.isTrue(
          tableOperateRepositoryCustom.existTableName(mappingTable).booleanValue(),
          "检测到数据表'%s'不存在，请检查!!",
          mappingTable);
    }
  }

  /**
   * Completes the new details of one parent during upgrade. Old details are found by table name to
   * supply old relations, while added details are found by property name at the end and must not
   * have an existing table. A null new set does nothing; the generated id and back-reference are
   * added as at creation.
   */
  private void perfectingUpgradeOneToManyRelation(
      TemplateEntity parentTemplate,
      TemplateGroupEntity parentGroup,
      final String parentTableName,
      Set<TemplateItemEntity> newItems,
      Set<TemplateItemEntity> oldItems) {
    if (newItems == null) {
      return;
    }
    Map<String, TemplateItemEntity> oldItemsMapping = Maps.newHashMap();
    if (oldItems != null) {
      // Keyed by table name, so a detail keeps its old relations only if its table name is
      // unchanged; two old details with the same table name make toMap throw.
      oldItemsMapping =
          oldItems.stream()
              .collect(
                  Collectors.toMap(TemplateItemEntity::getTableName, (item) -> item));
    }
    // 循环操作关联明细集合中的每一个对象
    for (TemplateItemEntity newItem : newItems) {
      // 判断关联表单的基础数据属性
      String tableName = newItem.getTableName();
      Validate.notBlank(tableName, "发现至少一个明细编辑表没有设定数据表名!!");
      Validate.matchesPattern(tableName, TABLEFORMAT, "数据表只能使用数字、字母（支持大小写）和“_”符号[%s]", tableName);
      // 设定其父级表的父级属性
      newItem.setParentTableName(parentTableName);

      // 如果存在明细信息的关联属性的操作
      Set<TemplatePropertyEntity> oneToManyProperties = newItem.getProperties();
      Validate.isTrue(
          oneToManyProperties != null && !oneToManyProperties.isEmpty(),
          "请至少为明细表（%s）设定一个一般属性",
          tableName);
      Validate.isTrue(
          oneToManyProperties.stream()
                  .filter(item -> StringUtils.equals(item.getPropertyDbName(), "id"))
                  .count()
              == 0,
          "进行动态模板初始化时，不可设定明细编辑表（%s）的id主键属性",
          tableName);
      // 自动添加主键属性
      oneToManyProperties.add(autoAppendPk());

      // 管理自身维护关系
      Set<TemplateRelationEntity> omRelations = newItem.getRelations();
      // oldItem is null when no old detail used this table name; all of the detail's relations are
      // then treated as new.
      TemplateItemEntity oldItem = oldItemsMapping.get(tableName);

      if (omRelations != null && !omRelations.isEmpty()) {
        Map<String, TemplateRelationEntity> oldRelationMappings = Maps.newHashMap();
        if (oldItem != null) {
          Set<TemplateRelationEntity> oldRelations = oldItem.getRelations();
          if (oldRelations != null && !oldRelations.isEmpty()) {
            oldRelationMappings =
                oldRelations.stream()
                    .collect(
                        Collectors.toMap(TemplateRelationEntity::getPropertyName, item -> item));
          }
        }
        for (TemplateRelationEntity relation : omRelations) {
          String propertyName = relation.getPropertyName();
          // Relations are matched by property name; a missing old match makes
          // perfectingUpgradeRelation treat the relation as new.
          this.perfectingUpgradeRelation(tableName, relation, oldRelationMappings.get(propertyName));
        }
      }
      if (omRelations == null) {
        omRelations = new LinkedHashSet<>();
        newItem.setRelations(omRelations);
      }

      // 添加和模板主表的关联属性
      TemplateRelationEntity backRelation =
          autoAppendBackRelation(parentTableName, parentTemplate, parentGroup, newItem);
      String backRelationDbName = backRelation.getPropertyDbName();
      Validate.isTrue(
          omRelations.stream()
                  .filter(item -> StringUtils.equals(item.getPropertyDbName(), backRelationDbName))
                  .count()
              == 0,
          "进行动态模板初始化时，不可设定明细编辑表（%s）和主表的关联属性（%s）",
          tableName,
          backRelationDbName);
      omRelations.add(backRelation);
    }

    Set<String> oldItemNames =
        oldItems == null
            ? Sets.newHashSet()
            : oldItems.stream().map(TemplateItemEntity::getPropertyName).collect(Collectors.toSet());
    Set<String> newItemNames =
        newItems.stream().map(TemplateItemEntity::getPropertyName).collect(Collectors.toSet());
    // Added details are those whose property name is not among the old ones: old {lines} and new
    // {lines, notes} selects only notes, and only those must not have a table yet.
    Sets.SetView<String> appendItemNames = Sets.difference(newItemNames, oldItemNames);
    Set<TemplateItemEntity> appendItems =
        newItems.stream()
            .filter(item -> appendItemNames.contains(item.getPropertyName()))
            .collect(Collectors.toSet());
    for (TemplateItemEntity appendItem : appendItems) {
      String tableName = appendItem.getTableName();
      Validate.isTrue(
          !tableOperateRepositoryCustom.existTableName(tableName).booleanValue(),
          "检测到数据表'%s'已存在，请更换数据表名!!",
          tableName);
    }
  }

  /**
   * Completes the new groups during upgrade. Old groups are matched by table name to supply old
   * relations and old details, each group gets a generated id and back-reference, its details are
   * completed with the group as parent, and groups with a new property name must not have an
   * existing table. oldGroups must be non-null; the upgrade caller substitutes an empty set.
   */
  private void perfectingUpgradeOneToOneRelation(
      Set<TemplateGroupEntity> newGroups,
      Set<TemplateGroupEntity> oldGroups,
      final String parentTableName) {
    Map<String, TemplateGroupEntity> oldGroupMappings = Maps.newHashMap();
    if (oldGroups != null) {
      oldGroupMappings =
          oldGroups.stream()
              .collect(
                  Collectors.toMap(TemplateGroupEntity::getTableName, item -> item));
    }
    // 循环操作关联分组信息集合中的每一个关联对象
    for (TemplateGroupEntity newGroup : newGroups) {
      String tableName = newGroup.getTableName();
      Validate.notBlank(tableName, "发现至少一个分组信息表没有设定数据表名!!");
      Validate.matchesPattern(tableName, TABLEFORMAT, "数据表只能使用数字、字母（支持大小写）和“_”符号[%s]", tableName);
      newGroup.setParentTableName(parentTableName);
      // 判断分组关联的基础数据属性是否存在
      Set<TemplatePropertyEntity> properties = newGroup.getProperties();
      Validate.isTrue(
          properties != null && !properties.isEmpty(),
          "请至少为分组表（" + tableName + "）设定一个一般属性");
      Validate.isTrue(
          properties.stream()
                  .filter(item -> StringUtils.equals(item.getPropertyDbName(), "id"))
                  .count()
              == 0,
          "进行动态模板升级时，不可设定分组表的id主键属性");
      // 自动添加主键属性
      properties.add(autoAppendPk());

      // 管理自身维护关联关系
      Set<TemplateRelationEntity> newRelations = newGroup.getRelations();
      // oldGroup is null when no old group used this table name.
      TemplateGroupEntity oldGroup = oldGroupMappings.get(tableName);
      if (newRelations == null) {
        newRelations = new LinkedHashSet<>();
        newGroup.setRelations(newRelations);
      }

      Map<String, TemplateRelationEntity> oldGroupRelationMappings = Maps.newHashMap();
      if (oldGroup != null) {
        Set<TemplateRelationEntity> oldGroupRelations = oldGroup.getRelations();
        if (oldGroupRelations != null) {
          oldGroupRelationMappings =
              oldGroupRelations.stream()
                  .collect(
                      Collectors.toMap(
                          TemplateRelationEntity::getPropertyName, item -> item));
        }
      }

      // Relations are checked before the back-reference is appended, so the generated relation
      // does not go through perfectingUpgradeRelation.
      for (TemplateRelationEntity relation : newRelations) {
        TemplateRelationEntity oldGroupRelation =
            oldGroupRelationMappings.get(relation.getPropertyName());
        this.perfectingUpgradeRelation(tableName, relation, oldGroupRelation);
      }
      // 添加和模板主表的关联属性
      TemplateRelationEntity backRelation = autoAppendBackRelation(parentTableName, null, newGroup, null);
      // The generated "<parent table>_id" column may not already appear among the group's own
      // relations.
      String backRelationDbName = backRelation.getPropertyDbName();
      Validate.isTrue(
          newRelations.stream()
                  .filter(item -> StringUtils.equals(item.getPropertyDbName(), backRelationDbName))
                  .count()
              == 0,
          "进行动态模板初始化时，不可设定明细编辑表（%s）和主表的关联属性（%s）",
          tableName,
          backRelationDbName);
      newRelations.add(backRelation);

      // 判断对象明细相关信息
      Set<TemplateItemEntity> templateItems = newGroup.getItemRelations();
      Set<TemplateItemEntity> oldItems = null;
      if (oldGroup != null) {
        oldItems = oldGroup.getItemRelations();
      }
      // A group's details use the group table as parent and the old group's details, or null when
      // the table name is new.
      this.perfectingUpgradeOneToManyRelation(null, newGroup, tableName, templateItems, oldItems);
    }

    Set<String> oldGroupNames =
        oldGroups.stream().map(TemplateGroupEntity::getPropertyName).collect(Collectors.toSet());
    Set<String> newGroupNames =
        newGroups.stream().map(TemplateGroupEntity::getPropertyName).collect(Collectors.toSet());
    Sets.SetView<String> appendGroupNames = Sets.difference(newGroupNames, oldGroupNames);
    Set<TemplateGroupEntity> appendGroups =
        newGroups.stream()
            .filter(item -> appendGroupNames.contains(item.getPropertyName()))
            .collect(Collectors.toSet());
    for (TemplateGroupEntity templateGroup : appendGroups) {
      String tableName = templateGroup.getTableName();
      Validate.isTrue(
          !tableOperateRepositoryCustom.existTableName(tableName).booleanValue(),
          "检测到数据表'%s'已存在，请更换数据表名!!",
          tableName);
    }
  }

  /**
   * Returns a stored template's structure ready to be submitted again: template id and version are
   * cleared, member ids are cleared, and the generated id, formInstanceId and back-reference
   * members are removed so they are not present twice after completion runs again. A blank id
   * returns null, while an id with no template fails.
   */
  @Override
  public TemplateEntity findStructByTemplateId(String templateId) {
    if (StringUtils.isBlank(templateId)) {
      return null;
    }
    TemplateEntity template = this.templateService.findDetailsById(templateId);
    Validate.notNull(template, "根据模板ID未能获取到对应的模板信息，请检查!!");
    // The loaded template entity itself is changed here and returned.
    template.setId(null);
    template.setCversion(null);

    // Groups are cleaned last; cleanGroups also cleans the details nested inside each group.
    this.cleanProps(template.getProperties());
    this.cleanRelations(template.getRelations());
    this.cleanItems(template.getItemRelations());
    this.cleanGroups(template.getGroupRelations());
    return template;
  }

  /**
   * 清理一般属性
   *
   * @param props
   */
  private void cleanProps(Set<TemplatePropertyEntity> props) {
    if (!CollectionUtils.isEmpty(props)) {
      // The id is cleared before the removal decision, so kept properties lose their id too; "id"
      // and "formInstanceId" are matched on property name ignoring case, so a property named "ID"
      // is removed as well.
      props.removeIf(
          e -> {
            e.setId(null);
            return StringUtils.equalsIgnoreCase(e.getPropertyName(), "id")
                || StringUtils.equalsIgnoreCase(e.getPropertyName(), "formInstanceId");
          });
    }
  }

  /**
   * 清理关联属性
   *
   * @param relations
   */
  private void cleanRelations(Set<TemplateRelationEntity> relations) {
    if (!CollectionUtils.isEmpty(relations)) {
      // Relations flagged as back properties are removed; every remaining relation loses its id.
      relations.removeIf(
          e -> {
            e.setId(null);
            return e.getBackProperty();
          });
    }
  }

  /**
   * 清理明细编辑信息
   *
   * @param items
   */
  private void cleanItems(Set<TemplateItemEntity> items) {
    if (!CollectionUtils.isEmpty(items)) {
      // Details stay in the set with their ids cleared; only their generated members are removed.
      items.stream()
          .forEach(
              (item) -> {
                item.setId(null);
                this.cleanProps(item.getProperties());
                this.cleanRelations(item.getRelations());
              });
    }
  }

  /**
   * 清理分组信息
   *
   * @param groups
   */
  private void cleanGroups(Set<TemplateGroupEntity> groups) {
    if (!CollectionUtils.isEmpty(groups)) {
      // Groups are cleaned the same way, including the details nested inside each group.
      groups.stream()
          .forEach(
              (group) -> {
                group.setId(null);
                this.cleanProps(group.getProperties());
                this.cleanRelations(group.getRelations());
                this.cleanItems(group.getItemRelations());
              });
    }
  }
}
