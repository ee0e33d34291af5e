/*
 * Reads, caches, updates and imports form templates kept in the template repository, and turns a
 * template's fields into a numbered JSON tree. Lookups by id and by code are cached in the
 * "template" cache, and each write method clears that whole cache. An import takes a zip that
 * holds a serialized template list and a map of item Excel rows, and reads both through a
 * class-filtered object stream. For each template it then skips it, creates it, or creates it
 * under a new version, clears its ids and sets it up through the static or dynamic template
 * service. It then hands layouts, events and visibility to update. Three queries limit their
 * results to the application name from the platform context: findByFormStyle, findAllByConditions
 * and the paged search.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.common.util.ZipFileUtils;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateEventEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemExcelEntity;
import com.torvevio.platform.kuiper.entity.TemplateLayoutEntity;
import com.torvevio.platform.kuiper.entity.TemplateOprtLogEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.service.DynamicTemplateService;
import com.torvevio.platform.kuiper.service.StaticTemplateService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.common.enums.FormTemplateTypeEnum;
import com.torvevio.platform.kuiper.starter.common.enums.TemplateLayoutTypeEnum;
import com.torvevio.platform.kuiper.starter.repository.TemplateGroupRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateItemRepository;
import com.torvevio.platform.kuiper.starter.repository.TemplateRepository;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;
import com.torvevio.platform.kuiper.starter.service.TemplateEventService;
import com.torvevio.platform.kuiper.starter.service.TemplateItemExcelService;
import com.torvevio.platform.kuiper.starter.service.TemplateLayoutService;
import com.torvevio.platform.kuiper.starter.service.TemplateOprtLogService;
import com.torvevio.platform.kuiper.starter.service.TemplateVisibilityService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 表单模板基础服务实现
 *
 */
@Service("TemplateServiceImpl")
public class TemplateServiceImpl implements TemplateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateServiceImpl.class);
    /**
     * JSON key names used by the *ToJson methods when they turn properties, relations, items and
     * groups into entries.
     */
    private static final String NULLABLE = "nullable";
    private static final String FIELD_NAME = "fieldName";
    private static final String TYPE = "type";
    private static final String DESC = "desc";
    private static final String OBJECT = "Object";
    private static final String OBJECT_ARRAY = "ObjectArray";
    private static final String KEY = "key";
    /**
     * Joins a parent key and a child index, so child 2 under key "3" gets the key "3-2", and a
     * child of that gets "3-2-1".
     */
    private static final String FORMAT_S = "%s-%s";

    private static final String VALIDATE_MESSAGE = "未找到指定的模板信息，请检查!!";

    /**
     * Package prefixes that the import stream's resolveClass accepts, matched with startsWith, so
     * subpackages pass as well. A class or object-array element type outside every prefix stops
     * deserialization with InvalidClassException.
     */
    private static final String[] IMPORT_ALLOWED_PACKAGES = new String[]{
        "java.lang.", "java.util.", "java.math.", "java.sql.", "java.time.",
        "com.torvevio.platform.", "org.hibernate.collection.", "com.alibaba.fastjson."
    };

    @Autowired
    private TemplateRepository templateRepository;

    @Autowired
    private TemplateGroupRepository templateGroupRepository;

    @Autowired
    private TemplateItemRepository templateItemRepository;

    @Autowired
    private TemplateEventService templateEventService;

    @Autowired
    private TemplateVisibilityService templateVisibilityService;

    @Autowired
    private TemplateOprtLogService templateOprtLogService;

    @Autowired
    private TemplateLayoutService templateLayoutService;

    @Autowired
    @Qualifier("KuiperToolkitService")
    private KuiperToolkitService kuiperToolkitService;

    @Autowired
    private StaticTemplateService staticTemplateService;

    @Autowired
    private DynamicTemplateService dynamicTemplateService;

    @Autowired
    private TemplateItemExcelService templateItemExcelService;

    @Autowired
    private PlatformContext platformContext;

    /**
     * Returns null for a blank id or when no row exists. Otherwise it returns what the toolkit's
     * whitelist copy produces from the loaded entity, with LinkedHashSet and LinkedList given as
     * collection types. The result is cached under "findById_" plus the id, and sync makes
     * concurrent misses for one key load it only once.
     */
    @Override
    @Cacheable(cacheNames = "template", key = "'findById_' + #id", sync = true)
    public TemplateEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        Optional<TemplateEntity> op = templateRepository.findById(id);
        TemplateEntity currentTemplate = op.orElse(null);
        if (currentTemplate == null) {
            return null;
        }
        return kuiperToolkitService.copyObjectByWhiteList(currentTemplate, TemplateEntity.class, LinkedHashSet.class, LinkedList.class);
    }

    /**
     * A blank code or no rows gives a new empty list, which is cached like any other result.
     * Otherwise the whitelist-copied collection is wrapped in a LinkedList, so callers get a List
     * whatever collection type the copy hands back.
     */
    @Override
    @Cacheable(cacheNames = "template", key = "'findByCode_' + #code", sync = true)
    public List<TemplateEntity> findByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return new ArrayList<>();
        }
        List<TemplateEntity> templates = templateRepository.findByCode(code);
        if (templates == null || templates.isEmpty()) {
            return new ArrayList<>();
        }
        Collection<TemplateEntity> resutls = kuiperToolkitService.copyCollectionByWhiteList(templates, TemplateEntity.class, TemplateEntity.class, LinkedHashSet.class, LinkedList.class);
        return new LinkedList<>(resutls);
    }

    /**
     * Not cached, and unlike the cached lookups it returns the repository entity directly, without
     * a whitelist copy.
     */
    @Override
    public TemplateEntity findByDefaultVersion(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        return templateRepository.findByDefaultVersion(code);
    }

    /**
     * Builds the full tree in three steps: the template's own properties and relations, then its
     * groups with their properties, relations and items, then the items attached directly to the
     * template. Each of these collections is replaced by a LinkedHashSet in ascending index order,
     * so the order survives the copy at the end. The result is cached under "findDetailsById_"
     * plus the id.
     */
    @Override
    @Cacheable(cacheNames = "template", key = "'findDetailsById_' + #id", sync = true)
    public TemplateEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        TemplateEntity currentTemplate = templateRepository.findDetailsById(id);
        if (currentTemplate == null) {
            return null;
        }
        Set<TemplatePropertyEntity> properties = currentTemplate.getProperties();
        currentTemplate.setProperties(sortedProperties(properties));
        Set<TemplateRelationEntity> relations = currentTemplate.getRelations();
        currentTemplate.setRelations(sortedRelations(relations));

        // Groups come from their own query keyed by the parent template id, not from the template
        // entity, and they replace whatever groupRelations the template held.
        Set<TemplateGroupEntity> templateGroups = templateGroupRepository.findDetailsByParentTemplate(id);
        if (templateGroups != null) {
            for (TemplateGroupEntity templateGroup : templateGroups) {
                templateGroup.setProperties(sortedProperties(templateGroup.getProperties()));
                templateGroup.setRelations(sortedRelations(templateGroup.getRelations()));

                Set<TemplateItemEntity> templateItems = templateGroup.getItemRelations();
                if (templateItems != null) {
                    for (TemplateItemEntity templateItem : templateItems) {
                        templateItem.setProperties(sortedProperties(templateItem.getProperties()));
                        templateItem.setRelations(sortedRelations(templateItem.getRelations()));
                    }
                }
            }
        }
        currentTemplate.setGroupRelations(templateGroups);

        // Items attached directly to the template come from a second query keyed by the template
        // id and likewise replace its itemRelations.
        Set<TemplateItemEntity> templateItems = templateItemRepository.findDetailsByParentTemplate(id);
        if (templateItems != null) {
            for (TemplateItemEntity templateItem : templateItems) {
                templateItem.setProperties(sortedProperties(templateItem.getProperties()));
                templateItem.setRelations(sortedRelations(templateItem.getRelations()));
            }
        }
        currentTemplate.setItemRelations(templateItems);
        // The path array names exactly the nested collections filled above, plus creator, so a
        // nested collection added to this tree needs a matching path here.
        return kuiperToolkitService.copyObjectByWhiteList(currentTemplate, TemplateEntity.class,
                LinkedHashSet.class, LinkedList.class,
                new String[]{
                    "properties", "relations", "creator",
                    "groupRelations", "groupRelations.properties", "groupRelations.relations", "groupRelations.itemRelations",
                    "groupRelations.itemRelations.properties", "groupRelations.itemRelations.relations",
                    "itemRelations", "itemRelations.properties", "itemRelations.relations"
                });
    }

    /**
     * A blank style gives an empty list. When an app name is set, the search is limited to that
     * project; without one, the repository query for templates with a blank project name is used.
     */
    @Override
    public List<TemplateEntity> findByFormStyle(String formStyle) {
        if(StringUtils.isBlank(formStyle)){
            return Lists.newArrayList();
        }

        String appName = platformContext.getAppName();
        if(StringUtils.isNotBlank(appName)){
            return templateRepository.findByFormStyleAndProjectName(formStyle, appName);
        }

        return templateRepository.findByFormStyleAndBlankProjectName(formStyle);
    }

    /**
     * Both arguments must be non-blank, otherwise null is returned without a query.
     */
    @Override
    public TemplateEntity findByCodeAndCversion(String templateCode, String cversion) {
        if (StringUtils.isAnyBlank(templateCode, cversion)) {
            return null;
        }
        return templateRepository.findByCodeAndCversion(templateCode, cversion);
    }

    /**
     * Resolves the id from code and version, then hands it to findDetailsById, so the result has
     * the same sorted and copied tree.
     */
    @Override
    public TemplateEntity findDetailsByCodeAndVersion(String code, String version) {
        if (StringUtils.isAnyBlank(code, version)) {
            return null;
        }
        TemplateEntity template = templateRepository.findByCodeAndCversion(code, version);
        if (template == null) {
            return null;
        }
        return findDetailsById(template.getId());
    }

    /**
     * Same as the code-and-version variant, but picks the template currently flagged as the
     * default version of the code.
     */
    @Override
    public TemplateEntity findDetailsByCodeAndDefaultVersion(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        TemplateEntity template = templateRepository.findByDefaultVersion(code);
        if (template == null) {
            return null;
        }
        return findDetailsById(template.getId());
    }

    /**
     * A null condition becomes an empty entity. The project name is overwritten with the current
     * app name in every case, so a caller's own projectName is ignored, and it becomes null when
     * no app name is configured.
     */
    @Override
    public List<TemplateEntity> findAllByConditions(TemplateEntity condition) {
        condition = ObjectUtils.defaultIfNull(condition, new TemplateEntity());
        condition.setProjectName(platformContext.getAppName());
        return templateRepository.findAllByConditions(condition);
    }

    @Override
    public List<TemplateEntity> findDetailsByIds(String[] ids) {
        // A null or empty id array gives an empty list without a query.
        if(ArrayUtils.isEmpty(ids)){
            return Lists.newArrayList();
        }
        return templateRepository.findDetailsByIds(ids);
    }

    /**
     * Runs in a new transaction that suspends any caller transaction, so the templates imported
     * here commit or roll back apart from the caller's work. The model, its zip and its execute
     * mode are required. A zip without the "formTemplate.in" entry only adds a message to the
     * model.
     */
    @Override
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    public void importData(MigrateImportModel importModel) {
        Validate.notNull(importModel, "导入信息不能为空");
        ZipFile zipFile = importModel.getZipFile();
        Validate.notNull(zipFile, "导入文件不能为空");
        Validate.notNull(importModel.getExecuteMode(), "执行模式不能为空");

        importModel.appendLine("开始导入数据");
        ZipEntry templateEntry = zipFile.getEntry("formTemplate.in");
        if (templateEntry == null) {
            importModel.appendLine("导入压缩包中未发现数据文件，请检查");
            return;
        }
        // The entry must hold two serialized objects in this order: the template list, then a map
        // of item Excel lists keyed "code|version".
        try (InputStream inputStream = zipFile.getInputStream(templateEntry);) {
            try (ObjectInputStream ois = createImportObjectInputStream(inputStream);){
                List<TemplateEntity> templates = (List<TemplateEntity>) ois.readObject();
                Map<String, List<TemplateItemExcelEntity>> templateItemExcel= (Map<String, List<TemplateItemExcelEntity>>) ois.readObject();
                // The map is read before this emptiness check, so even an empty template list must
                // be followed by the map in the stream.
                if (CollectionUtils.isEmpty(templates)) {
                    importModel.appendLine("导入的数据为空，请检查数据");
                    return;
                }

                importData(templates, templateItemExcel, importModel);
            }
        } catch (IOException | ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            importModel.append("读取模版数据失败：").appendLine(e.getMessage());
        }
    }

    /**
     * 创建读取导入数据的对象输入流，只允许模版数据涉及的类型
     *
     * @param inputStream
     * @return
     * @throws IOException
     */
    private ObjectInputStream createImportObjectInputStream(InputStream inputStream) throws IOException {
        // Array class names start with one '[' per dimension. For "[[Ljava.lang.String;" the strip
        // gives "Ljava.lang.String;"; the lengths differ, so it is an array, the name is unwrapped
        // to "java.lang.String", and the "java.lang." prefix accepts it. "[I" strips to "I", of
        // length 1, which is a primitive array and is resolved without the package check. Plain
        // names such as "java.util.ArrayList" are checked as they stand.
        return new ObjectInputStream(inputStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                String className = StringUtils.stripStart(name, "[");
                boolean isArray = className.length() != name.length();
                if (isArray && className.length() == 1) {
                    return super.resolveClass(desc);
                }
                if (isArray && className.startsWith("L") && className.endsWith(";")) {
                    className = className.substring(1, className.length() - 1);
                }
                for (String allowedPackage : IMPORT_ALLOWED_PACKAGES) {
                    if (className.startsWith(allowedPackage)) {
                        return super.resolveClass(desc);
                    }
                }
                throw new InvalidClassException(name, "不支持导入的数据类型");
            }
        };
    }

    /**
     * 导入的业务实现
     *
     * @param templates
     * @param importModel
     */
    private void importData(List<TemplateEntity> templates,  Map<String, List<TemplateItemExcelEntity>> templateItemExcel, MigrateImportModel importModel) {
        // The total is set before any template is processed, and the progress lines number
        // templates from 1.
        importModel.setTotalCount(templates.size());
        for (int i = 0; i < templates.size(); i++) {
            TemplateEntity template = templates.get(i);
            importModel.appendLine(StringUtils.join("--------[", i + 1, "]----------"));
            // Excel rows are looked up by the template's original code and version, for example
            // "T01|1.0", before any renaming of the version. A re-versioned template therefore
            // still finds its rows, and a template with no entry passes on a null list.
            String key = String.format("%s|%s", template.getCode(), template.getCversion());
            List<TemplateItemExcelEntity> templateItemExcels = templateItemExcel.get(key);
            importData(template, templateItemExcels, importModel);
        }
    }

    /**
     * 单条数据的处理
     *
     * @param template
     * @param templateItemExcels
     * @param importModel
     */
    private void importData(TemplateEntity template, List<TemplateItemExcelEntity> templateItemExcels ,MigrateImportModel importModel) {
        importModel.appendLine(String.format("开始导入数据：编号=%s,版本号=%s", template.getCode(), template.getCversion()));

        ImportExecuteModeEnum executeMode = importModel.getExecuteMode();

        // When a record with this code and version exists, SKIP and UPDATE both count a skip and
        // leave the record untouched, while ADD imports the template under a new version. When no
        // record exists, the template is created whatever the mode.
        TemplateEntity dbTemplate = templateRepository.findByCodeAndCversion(template.getCode(), template.getCversion());
        if (dbTemplate != null && ImportExecuteModeEnum.SKIP == executeMode) {
            importModel.appendLine("模版数据已存在，执行跳过");
            importModel.addSkipCount();
            return;
        } else if (dbTemplate != null && ImportExecuteModeEnum.UPDATE == executeMode) {
            importModel.appendLine("模版数据已存在，执行跳过");
            importModel.addSkipCount();
            return;
        } else if (dbTemplate != null && ImportExecuteModeEnum.ADD == executeMode) {
            handleCreateDataOnExist(template, templateItemExcels, importModel);
            return;
        } else if (dbTemplate == null) {
            handleCreateData(template, templateItemExcels, importModel);
            return;
        }

    }

    /**
     * 当数据已存在的处理逻辑
     *
     * @param template
     * @param importModel
     */
    private void handleCreateDataOnExist(TemplateEntity template, List<TemplateItemExcelEntity> templateItemExcels, MigrateImportModel importModel) {

        // Tries the suffixes _1, _2 and so on after the original version until the code has no
        // template with that version. For example, with version "1.0" and "1.0_1" already taken,
        // "1.0_1" is counted and rejected, then "1.0_2" counts zero and is used.
        importModel.appendLine("模版数据已存在，执行版本升级导入");
        String newVersion;
        int count = 1;
        long versionCount;
        do {
            newVersion = StringUtils.join(template.getCversion(), "_", count);
            count++;
            versionCount = templateRepository.countByCodeAndVersion(template.getCode(), newVersion);
        } while (versionCount > 0);
        importModel.append("生成新的版本号：").appendLine(newVersion);

        importModel.appendLine("导入模版数据");
        // The version is changed on the passed entity itself, so handleCreateData and its log line
        // see the new version.
        template.setCversion(newVersion);
        handleCreateData(template, templateItemExcels, importModel);
    }

    /**
     * 数据不存在时创建的逻辑
     *
     * @param template
     * @param importModel
     */
    private void handleCreateData(TemplateEntity template, List<TemplateItemExcelEntity> templateItemExcels, MigrateImportModel importModel) {
        importModel.appendLine("导入新增模版数据：编号=%s，版本=%s", template.getCode(), template.getCversion());

        // SerializationUtils.clone makes a deep copy through serialization. It is taken before the
        // ids are cleared and before the dynamic cleanup, so importTemplate keeps the layouts,
        // events and visibility as exported while template is reshaped for the init services.
        TemplateEntity importTemplate = SerializationUtils.clone(template);

        // The imported template becomes the default version only when no template with its code
        // exists yet. Otherwise it is stored as non-default and the current default stays as it
        // is.
        template.setDefaultVersion(false);
        List<TemplateEntity> templateEntities = templateRepository.findByCode(template.getCode());
        if (CollectionUtils.isEmpty(templateEntities)) {
            template.setDefaultVersion(true);
        }

        handleTemplateDataId(template);

        Principal principal = SecurityUtils.getPrincipal();
        // Only the dynamic and static types are set up here. In both cases the id of the stored
        // row returned by the init call is written onto the clone, so update() can find that row
        // by id.
        if (FormTemplateTypeEnum.DYNAMIC.getType().equals(template.getType())) {
            importModel.appendLine("初始化动态模版");
            handleDynamicTemplate(template);

            TemplateEntity dbTemplate = dynamicTemplateService.initDynamicTemplate(template, principal);
            importTemplate.setId(dbTemplate.getId());
        } else if (FormTemplateTypeEnum.STATIC.getType().equals(template.getType())) {
            importModel.appendLine("初始化静态模版");

            TemplateEntity dbTemplate = staticTemplateService.initStaticTemplate(template, principal, false);
            importTemplate.setId(dbTemplate.getId());
        }

        importModel.appendLine("保存模版的可见性、布局、事件");
        // Event scripts are loaded from the zip into the clone before update(), so the events it
        // saves carry their script text.
        handleEventScript(importTemplate, importModel);
        update(importTemplate);

        // Writes pending changes to the database before the item Excel import runs.
        templateRepository.flush();

        importModel.appendLine("导入模版明细项的excel模版");
        // The Excel import gets the reshaped template, not the clone, together with the rows found
        // under the original code and version.
        templateItemExcelService.importData(template, templateItemExcels, importModel);
        importModel.addCreateCount();
    }


    /**
     * 处理事件的javascript脚本
     *
     * @param template
     * @param importModel
     */
    private void handleEventScript(TemplateEntity template, MigrateImportModel importModel) {
        // Each event names a relative path and a file name inside the import zip, and the bytes
        // are decoded as UTF-8 into javascriptDesc. A file that cannot be read becomes an
        // IllegalArgumentException with that path, which ends this template's creation and
        // propagates out of importData.
        Set<TemplateEventEntity> events = template.getEvent();
        if (CollectionUtils.isEmpty(events)) {
            return;
        }

        ZipFile zipFile = importModel.getZipFile();
        for (TemplateEventEntity event : events) {
            try {
                byte[] bytes = ZipFileUtils.readZipFile(zipFile, event.getRelativePath(), event.getFileName());
                event.setJavascriptDesc(new String(bytes, StandardCharsets.UTF_8));
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                throw new IllegalArgumentException(String.format("从压缩包读取文件出错：%s/%s", event.getRelativePath(), event.getFileName()), e);
            }
        }
    }


    /**
     * 处理模版的id
     *
     * @param template
     * @return
     */
    private TemplateEntity handleTemplateDataId(TemplateEntity template) {
        // Clears, in place, the template id and the ids of its properties and events, its groups
        // with their properties, relations and items, its relations, and its visibilities with
        // their attributes and buttons. The init services therefore receive these entities without
        // the ids they had in the exported data.
        template.setId(null);
        handlePropertiesId(template.getProperties());
        handleEventId(template.getEvent());
        handleGroupId(template.getGroupRelations());
        handleRelationId(template.getRelations());
        handleVisibilityId(template.getVisibility());
        return template;
    }

    /**
     * 处理动态模版的数据
     *
     * @param template
     * @return
     */
    private TemplateEntity handleDynamicTemplate(TemplateEntity template) {
        // On the template's own properties it drops those with the db name "id" and
        // "form_instance_id". On each item, whether attached directly or inside a group, and on
        // each group, it drops "id" properties and the relations that point at that element's
        // parent table. The sets are changed in place and the same template is returned.
        removeIdProperty(template.getProperties());
        removeFormInstanceIdProperty(template.getProperties());
        Set<TemplateItemEntity> items = handleDynamicTemplateItem(template.getItemRelations());
        template.setItemRelations(items);

        Set<TemplateGroupEntity> groupRelations = template.getGroupRelations();
        if (!CollectionUtils.isEmpty(groupRelations)) {
            for (TemplateGroupEntity groupRelation : groupRelations) {

                Set<TemplateItemEntity> itemRelations = handleDynamicTemplateItem(groupRelation.getItemRelations());
                groupRelation.setItemRelations(itemRelations);

                removeIdProperty(groupRelation.getProperties());
                removeDynamicTemplateItemParentRelation(groupRelation.getParentTableName(), groupRelation.getRelations());
            }
        }
        return template;
    }

    /**
     * 处理动态模版item，删除对应数据中的id字段
     *
     * @param itemRelations
     */
    private Set<TemplateItemEntity> handleDynamicTemplateItem(Set<TemplateItemEntity> itemRelations) {
        // Null or empty sets come back as they are; otherwise each item is changed in place and
        // the same set is returned.
        if (CollectionUtils.isEmpty(itemRelations)) {
            return itemRelations;
        }

        for (TemplateItemEntity itemRelation : itemRelations) {
            Set<TemplatePropertyEntity> properties = itemRelation.getProperties();
            removeIdProperty(properties);
            removeDynamicTemplateItemParentRelation(itemRelation.getParentTableName(), itemRelation.getRelations());
        }
        return itemRelations;
    }

    /**
     * 移除模版item的parent字段
     *
     * @param parentTableName
     * @param relations
     */
    private Set<TemplateRelationEntity> removeDynamicTemplateItemParentRelation(String parentTableName, Set<TemplateRelationEntity> relations) {
        // Removes each relation whose target table name equals the given parent table name, using
        // the iterator so the set can change during the walk. A relation with a null target table
        // name throws NullPointerException here.
        if (CollectionUtils.isEmpty(relations)) {
            return relations;
        }

        Iterator<TemplateRelationEntity> iterator = relations.iterator();
        while (iterator.hasNext()) {
            TemplateRelationEntity relation = iterator.next();
            if (relation.getTargetTableName().equals(parentTableName)) {
                iterator.remove();
            }
        }
        return relations;
    }

    /**
     * 移除条目的字段id
     *
     * @param properties
     */
    private Set<TemplatePropertyEntity> removeIdProperty(Set<TemplatePropertyEntity> properties) {
        // Compares the db column name exactly and case-sensitively through StringUtils.equals, so
        // a property with a null name is kept.
        if (CollectionUtils.isEmpty(properties)) {
            return properties;
        }

        Iterator<TemplatePropertyEntity> iterator = properties.iterator();
        while (iterator.hasNext()) {
            TemplatePropertyEntity property = iterator.next();
            if (StringUtils.equals(property.getPropertyDbName(), "id")) {
                iterator.remove();
            }
        }
        return properties;
    }

    /**
     * 移除条目的字段form_instance_id
     *
     * @param properties
     */
    private Set<TemplatePropertyEntity> removeFormInstanceIdProperty(Set<TemplatePropertyEntity> properties) {
        // Same matching rule as removeIdProperty, for the "form_instance_id" column.
        if (CollectionUtils.isEmpty(properties)) {
            return properties;
        }

        Iterator<TemplatePropertyEntity> iterator = properties.iterator();
        while (iterator.hasNext()) {
            TemplatePropertyEntity property = iterator.next();
            if (StringUtils.equals(property.getPropertyDbName(), "form_instance_id")) {
                iterator.remove();
            }
        }
        return properties;
    }

    /**
     * Clears ids in place and leaves null or empty sets alone; the helpers below follow the same
     * rule.
     */
    private void handlePropertiesId(Set<TemplatePropertyEntity> properties) {
        if (CollectionUtils.isEmpty(properties)) {
            return;
        }
        properties.forEach(property -> property.setId(null));
    }

    /**
     * Each visibility row loses its id, and so do its attribute and button children when those
     * sets are non-empty.
     */
    private void handleVisibilityId(Set<TemplateVisibilityEntity> visibilities) {
        if (CollectionUtils.isEmpty(visibilities)) {
            return;
        }
        for (TemplateVisibilityEntity visibility : visibilities) {
            visibility.setId(null);
            if (!CollectionUtils.isEmpty(visibility.getAttributes())) {
                visibility.getAttributes().forEach(attribute -> attribute.setId(null));
            }
            if (!CollectionUtils.isEmpty(visibility.getButtons())) {
                visibility.getButtons().forEach(button -> button.setId(null));
            }
        }
    }

    private void handleRelationId(Set<TemplateRelationEntity> relations) {
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        for (TemplateRelationEntity relation : relations) {
            relation.setId(null);
        }
    }

    /**
     * Each group loses its id and passes its properties, relations and items on to the matching
     * helpers.
     */
    private void handleGroupId(Set<TemplateGroupEntity> groupRelations) {
        if (CollectionUtils.isEmpty(groupRelations)) {
            return;
        }
        for (TemplateGroupEntity groupRelation : groupRelations) {
            groupRelation.setId(null);
            handlePropertiesId(groupRelation.getProperties());
            handleRelationId(groupRelation.getRelations());
            handleItemId(groupRelation.getItemRelations());
        }
    }

    private void handleItemId(Set<TemplateItemEntity> itemRelations) {
        if (CollectionUtils.isEmpty(itemRelations)) {
            return;
        }
        for (TemplateItemEntity itemRelation : itemRelations) {
            itemRelation.setId(null);
            handlePropertiesId(itemRelation.getProperties());
            handleRelationId(itemRelation.getRelations());
        }
    }

    private void handleEventId(Set<TemplateEventEntity> events) {
        if (CollectionUtils.isEmpty(events)) {
            return;
        }

        events.forEach(event -> event.setId(null));
    }

    /**
     * Returns null for null input; otherwise returns a new LinkedHashSet holding the elements in
     * ascending index order and leaves the source set unchanged. The sort is stable, so elements
     * with equal indexes keep the source set's iteration order.
     */
    private Set<TemplatePropertyEntity> sortedProperties(Set<TemplatePropertyEntity> properties) {
        Set<TemplatePropertyEntity> currentProperties = null;
        if (properties != null) {
            currentProperties = new LinkedHashSet<>();
            currentProperties.addAll(properties.stream().sorted(Comparator.comparing(TemplatePropertyEntity::getIndex))
                    .collect(Collectors.toList()));
        }
        return currentProperties;
    }

    /**
     * Same contract as sortedProperties, for relations.
     */
    private Set<TemplateRelationEntity> sortedRelations(Set<TemplateRelationEntity> relations) {
        Set<TemplateRelationEntity> currentRelations = null;
        if (relations != null) {
            currentRelations = new LinkedHashSet<>();
            currentRelations.addAll(relations.stream().sorted(Comparator.comparing(TemplateRelationEntity::getIndex))
                    .collect(Collectors.toList()));
        }
        return currentRelations;
    }

    /**
     * Without a pageable, the first page of 50 is used. A null map is replaced; otherwise the
     * projectName entry is put into the caller's own map, overwriting any value already there.
     */
    @Override
    public Page<TemplateEntity> findByConditions(Map<String, Object> conditions, Pageable pageable) {
        if (pageable == null) {
            pageable = PageRequest.of(0, 50);
        }
        if (conditions == null) {
            conditions = new HashMap<>();
        }
        conditions.put("projectName", platformContext.getAppName());
        return templateRepository.findByConditions(pageable, conditions);
    }

    @Override
    public int countByIds(String[] ids) {
        // A null or empty array returns 0 without a query.
        if (ids == null || ids.length == 0) {
            return 0;
        }
        return templateRepository.countByIds(ids);
    }

    /**
     * Loads the stored template by the given id, which must be non-blank and exist, and copies
     * code, version, domain, form style, name and type onto it with a new modify time; there is no
     * explicit save call for these fields. The PC layout is required, and the mobile and print
     * layouts are saved only when present. Events are always passed to the event service, as an
     * empty list when there are none, while visibility is saved only when non-empty. Each call
     * writes an operation log and clears the whole template cache.
     */
    @Transactional
    @Override
    @CacheEvict(cacheNames = "template", allEntries = true)
    public TemplateEntity update(TemplateEntity template) {
        Validate.notNull(template, "需要保存的表单模板信息必须传入!!");
        String templateId = template.getId();
        Validate.notBlank(templateId, "表单模板编号必须传入!!");
        Optional<TemplateEntity> op = templateRepository.findById(templateId);
        TemplateEntity currentTemplate = op.orElse(null);
        Validate.notNull(currentTemplate, "未找到当前指定编号对应的模板信息!!");
        currentTemplate.setCode(template.getCode());
        currentTemplate.setCversion(template.getCversion());
        currentTemplate.setDomain(template.getDomain());
        currentTemplate.setFormStyle(template.getFormStyle());
        currentTemplate.setName(template.getName());
        currentTemplate.setType(template.getType());
        currentTemplate.setModifyTime(new Date());
        /**
         * 保存模版的布局（1：PC端，2：移动端，3：打印端）
         */
        try {
            Object templateLayout = template.getTemplateLayout();
            Validate.notNull(templateLayout, "错误的表单模板布局信息，请检查!!");
            // Layouts are stored against the caller's template id, one call per layout type.
            TemplateLayoutEntity currentLayout = templateLayoutService.save(templateId, TemplateLayoutTypeEnum.PC.getType(), templateLayout);
            Validate.notNull(currentLayout, "错误的表单模板布局保存过程，请检查!!");

            Object mobileTemplateLayout = template.getMobileTemplateLayout();
            if (mobileTemplateLayout != null) {
                currentLayout = templateLayoutService.save(templateId, TemplateLayoutTypeEnum.MOBILE.getType(), mobileTemplateLayout);
                Validate.notNull(currentLayout, "错误的表单模板布局保存过程（移动端），请检查!!");
            }

            Object printTemplateLayout = template.getPrintTemplateLayout();
            if (printTemplateLayout != null) {
                currentLayout = templateLayoutService.save(templateId, TemplateLayoutTypeEnum.PRINT.getType(), printTemplateLayout);
                Validate.notNull(currentLayout, "错误的表单模板布局保存过程（打印端），请检查!!");
            }
        } catch (IOException e) {
            // Only an IOException from the layout service is converted, into
            // IllegalArgumentException. Validate failures inside the try pass through unchanged.
            throw new IllegalArgumentException(e);
        }

        /**
         * 保存模版的事件
         */
        List<TemplateEventEntity> events;
        Set<TemplateEventEntity> templateEvents = template.getEvent();
        if (CollectionUtils.isEmpty(templateEvents)) {
            events = new ArrayList<>();
        } else {
            events = new ArrayList<>(templateEvents);
        }
        templateEventService.save(templateId, events);

        /**
         * 保存模版的可见性
         */
        Set<TemplateVisibilityEntity> templateVisibilities = template.getVisibility();
        if (templateVisibilities != null && !templateVisibilities.isEmpty()) {
            templateVisibilityService.save(currentTemplate, templateVisibilities);
        }

        /**
         * 保存操作日志
         */
        TemplateOprtLogEntity log = new TemplateOprtLogEntity();
        // The log entry holds only the creation time and the stored template.
        log.setCreateTime(new Date());
        log.setTemplate(currentTemplate);
        templateOprtLogService.create(log);

        return currentTemplate;
    }

    @Transactional
    @Override
    @CacheEvict(cacheNames = "template", allEntries = true)
    public void updateDefaultVersion(String templateId) {
        // Only an enabled template, with tstatus 1, may become the default.
        Validate.notBlank(templateId, "指定默认版本信息时,原始指定的templateId必须传入");

        /**
         * 查找当前模板信息
         */
        Optional<TemplateEntity> op = templateRepository.findById(templateId);
        TemplateEntity currentTemplate = op.orElse(null);
        Validate.notNull(currentTemplate, VALIDATE_MESSAGE);
        Validate.notNull(currentTemplate, VALIDATE_MESSAGE);
        Validate.isTrue(currentTemplate.getTstatus() == 1, "当前指定模板的状态不正确，请检查（模板状态不能为禁用）!");

        /**
         * 将当前模板的编号下所有的模板信息都更新，defaultVersion为false
         */
        templateRepository.updateDefaultVersion(currentTemplate.getCode());
        /**
         * 将当前模板信息，defaultVersion设置为true
         */
        templateRepository.updateDefaultVersion(currentTemplate.getCode(), currentTemplate.getCversion(), new Date());
    }

    @Transactional
    @Override
    @CacheEvict(cacheNames = "template", allEntries = true)
    public void updateStatusById(String templateId, Integer tstatus) {
        // Only 0 and 1 are accepted.
        Validate.isTrue((tstatus == 1) || (tstatus == 0), "模板状态只能设定为1（正常）或者0（禁用）");
        Validate.notBlank(templateId, "指定默认版本信息时,原始指定的templateId必须传入");

        /**
         * 查找当前模板信息
         */
        Optional<TemplateEntity> op = templateRepository.findById(templateId);
        TemplateEntity currentTemplate = op.orElse(null);
        Validate.notNull(currentTemplate, VALIDATE_MESSAGE);
        // A default version may only be set to 1, while a non-default version may take either
        // value. For example, disabling a default template fails with its id in the message.
        Validate.isTrue(((currentTemplate.getDefaultVersion() == true) && (tstatus == 1))
                || (currentTemplate.getDefaultVersion() == false), "当前指定的模板[%s]为默认版本，其状态不允许被禁用.", templateId);

        /**
         * 更新当前模板的状态
         */
        currentTemplate.setTstatus(tstatus);
        currentTemplate.setModifyTime(new Date());
        // Saved and flushed at once, after which the whole template cache is cleared.
        templateRepository.saveAndFlush(currentTemplate);
    }

    /**
     * Builds a JSON description of the template's fields from findDetailsById. Entries come in the
     * order properties, direct items, relations, then groups, and top-level keys run on without a
     * break across all four kinds. For example, two properties, one item, no relations and one
     * group give the keys "1", "2", "3" and "4", and the item's own properties become "3-1" and
     * "3-2".
     */
    @Override
    public JSONArray importTemplate(String templateEntityId) {
        Validate.notBlank(templateEntityId, "导入模板ID不能为空！");
        TemplateEntity template = this.findDetailsById(templateEntityId);
        Validate.notNull(template, "未找到该模板，请检查！");
        Set<TemplatePropertyEntity> properties = template.getProperties();
        Set<TemplateItemEntity> items = template.getItemRelations();
        Set<TemplateGroupEntity> groups = template.getGroupRelations();
        Set<TemplateRelationEntity> relations = template.getRelations();
        JSONArray json = new JSONArray();
        // Each helper advances only its own copy of this Integer, so the caller adds each
        // collection's size to carry the numbering on.
        Integer index = 1;
        if(!CollectionUtils.isEmpty(properties)){
            json.addAll(this.propertiesToJson(properties,null, index));
            index += properties.size();
        }
        if(!CollectionUtils.isEmpty(items)){
            json.addAll(this.itemsToJson(items, null, index));
            index += items.size();
        }
        if(!CollectionUtils.isEmpty(relations)){
            json.addAll(this.relationsToJson(relations, null, index));
            index += relations.size();
        }
        if(!CollectionUtils.isEmpty(groups)){
            json.addAll(this.groupsToJson(groups, null, index));
        }
        return json;
    }

    /**
     * Makes one object per property with key, field name, description and nullable. The key is the
     * running index alone at top level, or "parent-index" under a parent key. Entries follow the
     * set's iteration order, which findDetailsById left in ascending index order.
     */
    private JSONArray propertiesToJson(Set<TemplatePropertyEntity> properties, String oldSort, Integer currentIndex){
        JSONArray propertyArray = new JSONArray();
        for(TemplatePropertyEntity property : properties){
            JSONObject propertyJson = new JSONObject();
            String place = (StringUtils.isEmpty(oldSort)) ?  currentIndex.toString() :  String.format(FORMAT_S, oldSort, currentIndex.toString());
            propertyJson.put(KEY, place);
            propertyJson.put(FIELD_NAME, property.getPropertyName());
            propertyJson.put(DESC, property.getPropertyDesc());
            propertyJson.put(NULLABLE, property.getNullable());
            propertyArray.add(propertyJson);
            currentIndex++;
        }
        return propertyArray;
    }

    /**
     * Same layout as propertiesToJson, taking the field name, description and nullable from each
     * relation; no type key is written.
     */
    private JSONArray relationsToJson(Set<TemplateRelationEntity> relations, String oldSort, Integer currentIndex){
        JSONArray relationArray = new JSONArray();
        for(TemplateRelationEntity relation : relations){
            JSONObject relationJson = new JSONObject();
            String place = StringUtils.isEmpty(oldSort) ? currentIndex.toString() :  String.format(FORMAT_S, oldSort, currentIndex.toString());
            relationJson.put(KEY, place);
            relationJson.put(FIELD_NAME, relation.getPropertyName());
            relationJson.put(DESC, relation.getPropertyDesc());
            relationJson.put(NULLABLE, relation.getNullable());
            relationArray.add(relationJson);
            currentIndex++;
        }
        return relationArray;
    }

    /**
     * Each item becomes an "Object" entry that is always marked nullable. Its content numbers the
     * item's properties from 1 under the item's own key, so item "3" holds "3-1", "3-2" and so on.
     */
    private JSONArray itemsToJson(Set<TemplateItemEntity> items, String oldSort, Integer currentIndex){
        JSONArray itemArray = new JSONArray();
        for(TemplateItemEntity item : items){
            JSONObject itemJson = new JSONObject();
            String place = StringUtils.isEmpty(oldSort) ? currentIndex.toString() :  String.format(FORMAT_S, oldSort, currentIndex.toString());
            itemJson.put(KEY, place);
            itemJson.put(FIELD_NAME, item.getPropertyName());
            itemJson.put(DESC, item.getPropertyDesc());
            itemJson.put(NULLABLE, true);
            itemJson.put(TYPE, OBJECT);
            itemJson.put("content", this.propertiesToJson(item.getProperties(), place, 1));
            itemArray.add(itemJson);
            currentIndex++;
        }
        return itemArray;
    }

    /**
     * Each group becomes an "ObjectArray" entry that is always marked nullable. Its content
     * numbers the group's properties, then relations, then items, continuing from 1 under the
     * group key. For example, group "4" with two properties and one relation gives "4-1", "4-2"
     * and "4-3", and a following item becomes "4-4" with properties "4-4-1" upward.
     */
    private JSONArray groupsToJson(Set<TemplateGroupEntity> groups, String oldSort, Integer currentIndex){
        JSONArray groupArray = new JSONArray();
        for(TemplateGroupEntity group : groups){
            JSONObject groupJson = new JSONObject();
            String place = StringUtils.isEmpty(oldSort) ? currentIndex.toString() :  String.format(FORMAT_S, oldSort, currentIndex.toString());
            groupJson.put(KEY, place);
            groupJson.put(FIELD_NAME, group.getPropertyName());
            groupJson.put(DESC, group.getPropertyDesc());
            groupJson.put(NULLABLE, true);
            groupJson.put(TYPE, OBJECT_ARRAY);
            JSONArray groupContent = new JSONArray();
            Integer subIndex = 1;
            if(!CollectionUtils.isEmpty(group.getProperties())){
                groupContent.addAll(this.propertiesToJson(group.getProperties(), place, subIndex));
            }
            // The sub-index moves on by a collection's size only when that collection is
            // non-empty, matching how many keys the previous helper used.
            subIndex = CollectionUtils.isEmpty(group.getProperties()) ? subIndex : subIndex + group.getProperties().size();
            if(!CollectionUtils.isEmpty(group.getRelations())){
                groupContent.addAll(this.relationsToJson(group.getRelations(), place, subIndex));
            }
            subIndex = CollectionUtils.isEmpty(group.getRelations()) ? subIndex : subIndex + group.getRelations().size();
            if(!CollectionUtils.isEmpty(group.getItemRelations())){
                groupContent.addAll(this.itemsToJson(group.getItemRelations(), place, subIndex));
            }
            groupJson.put("content", groupContent);
            groupArray.add(groupJson);
            currentIndex++;
        }
        return groupArray;
    }

}
