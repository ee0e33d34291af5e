/*
 * Stores uploaded template migration packages and later imports their contents. upload saves the
 * file and a record through create; execute reads the package with readData, has the analysis
 * service re-analyse the same file, and then handles each form or list template by its analysis
 * item's status. Status 1 inserts the template as new, status 2 inserts it under a suffixed
 * version, and other statuses skip it. Form templates lose their ids and parent links in the
 * remove helpers, are created through the static or dynamic template service, and are re-linked to
 * the new id by the add helpers. Excel, list layout and front files are uploaded again as new
 * files. createImportObjectInputStream is shared with the analysis service and lets only classes
 * under fixed package prefixes be deserialized.
 */
package com.torvevio.platform.kuiper.starter.service.migrate;

import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.venus.common.service.image.FileUpdateService;
import com.torvevio.platform.kuiper.entity.FrontFileEntity;
import com.torvevio.platform.kuiper.entity.ListTemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateEventEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemExcelEntity;
import com.torvevio.platform.kuiper.entity.TemplateLayoutEntity;
import com.torvevio.platform.kuiper.entity.TemplateMigrateImportAnalysisEntity;
import com.torvevio.platform.kuiper.entity.TemplateMigrateImportAnalysisItemEntity;
import com.torvevio.platform.kuiper.entity.TemplateMigrateImportEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityAttributesEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityButtonsEntity;
import com.torvevio.platform.kuiper.entity.TemplateVisibilityEntity;
import com.torvevio.platform.kuiper.service.DynamicTemplateService;
import com.torvevio.platform.kuiper.service.StaticTemplateService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.repository.template.migrate.TemplateMigrateImportRepository;
import com.torvevio.platform.kuiper.starter.service.FrontFileSevice;
import com.torvevio.platform.kuiper.starter.service.ListTemplateService;
import com.torvevio.platform.kuiper.starter.service.TemplateItemExcelService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.transaction.Transactional;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 表单模板上传信息操作接口
 *
 */
@Service("TemplateMigrateImportServiceImpl")
public class TemplateMigrateImportServiceImpl implements TemplateMigrateImportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMigrateImportServiceImpl.class);
    @Autowired
    private TemplateMigrateImportRepository templateMigrateImportRepository;
    @Autowired
    private FileUpdateService fileUpdateService;
    @Autowired
    private UserService userService;
    @Autowired
    private TemplateService templateService;
    @Autowired
    private StaticTemplateService staticTemplateService;
    @Autowired
    private DynamicTemplateService dynamicTemplateService;
    @Autowired
    private TemplateItemExcelService templateItemExcelService;
    @Autowired
    private ListTemplateService listTemplateService;
    @Autowired
    private TemplateMigrateImportAnalysisService templateMigrateImportAnalysisService;
    @Autowired
    private FrontFileSevice frontFileSevice;
    @Autowired
    private TemplateMigrateImportAnalysisItemService templateMigrateImportAnalysisItemService;
    @Autowired
    private VenusFileService nebulaFileService;

    /**
     * Local directory for the temporary zip copies made by readData.
     */
    @Value("${nebula.file.fileRoot}")
    private String fileRoot;

    private static final String DYNAMIC = "dynamic";
    private static final String STATIC = "static";
    /**
     * Relative directory for saved list layout files, each named after its list template id plus
     * EXTENDTYPE.
     */
    private static final String LAYOUTDIR = "/listTemplate/layout";
    private static final String EXTENDTYPE = ".txt";
    /**
     * 迁移文件中允许反序列化的类所在的包
     */
    private static final String[] IMPORT_ALLOWED_PACKAGES = {"java.lang.", "java.util.", "java.math.", "java.sql.", "java.time.",
            "com.torvevio.platform.", "org.hibernate.collection.", "com.alibaba.fastjson."};

    /**
     * 根据ID获取模板文件上传记录
     *
     * @param id 需要检索的模板文件上传记录ID
     * @return Entity实体对象
     */
    @Override
    public TemplateMigrateImportEntity findById(String id) {
        // A blank id returns null without querying, and a missing row also gives null.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return templateMigrateImportRepository.findById(id).orElse(null);
    }

    @Override
    @Transactional
    public TemplateMigrateImportEntity upload(String code, String migrateDesc, Principal currentUser, MultipartFile file) {

        Validate.notNull(file, "上传文件不能为空！");
        //1、保存记录
        TemplateMigrateImportEntity recordEntity = new TemplateMigrateImportEntity();
        recordEntity.setCode(code);
        recordEntity.setCreateTime(new Date());
        recordEntity.setExecuted(false);
        recordEntity.setCreator(getCurrentUser(currentUser.getName()));
        recordEntity.setOriginalFileName(file.getOriginalFilename());
        //2、保存文件
        MultipartFile[] files = new MultipartFile[]{file};
        // Stored under the templateMigrate category for the uploading account; one file is passed,
        // so only the first returned entry is used.
        List<OrdinaryFileVo> ordinaryFileEntities = fileUpdateService.fileUpload("templateMigrate", currentUser.getName(), null, files);
        Validate.notEmpty(files, "保存上传文件失败，请检查！");
        OrdinaryFileVo fileEntity = ordinaryFileEntities.get(0);
        recordEntity.setFileName(fileEntity.getFileName());
        recordEntity.setRelativeLocal(fileEntity.getRelativeLocal());
        //备注
        recordEntity.setMigrateDesc(migrateDesc);
        // create enforces the unique code and the required fields before saving.
        return this.create(recordEntity);
    }

    @Override
    @Transactional
    public TemplateMigrateImportEntity create(TemplateMigrateImportEntity importEntity) {
        // 编号唯一
        Validate.notBlank(importEntity.getCode(), "新增模板的编号不能为空！");
        // Codes are unique across import records, so a second upload with an existing code fails
        // before anything is saved.
        TemplateMigrateImportEntity existCode = templateMigrateImportRepository.findByCode(importEntity.getCode());
        Validate.isTrue(null == existCode, "模板编号已存在，请检查！");
        Validate.notNull(importEntity.getCreateTime(), "保存记录时，导入时间不能为空！");
        Validate.notBlank(importEntity.getRelativeLocal(), "导入文件在本地路径不能为空！");
        Validate.notBlank(importEntity.getFileName(), "导入文件重命名后的文件名字不能为空！");
        Validate.notNull(importEntity.getCreator(), "导入文件上传人不能为空！");
        Validate.notNull(importEntity.getCreateTime(), "导入文件上传时间不能为空！");
        Validate.notNull(importEntity.getExecuted(), "导入文件任务是否被执行不能为空！");
        return templateMigrateImportRepository.save(importEntity);
    }

    /**
     * 按条件分页查询模板文件上传记录
     *
     * @param pageable      分页查询对象
     * @param code          文件编码  @Nullable
     * @param fileName      文件上传的文件名字 @Nullable
     * @param creator       文件上传人  @Nullable
     * @param executed      文件是否已经被执行 @Nullable
     * @param executor      文件执行人  @Nullable
     * @return 分页查询结果
     */
    @Override
    public Page<TemplateMigrateImportEntity> findByConditions(Pageable pageable, String code, String fileName,
                                                              String creator, Boolean executed, String executor) {
        // A null pageable defaults to the first page of 50 rows.
        if (null == pageable) {
            pageable = PageRequest.of(0, 50);
        }
        // Only non-blank strings and a non-null executed flag become conditions, so an omitted
        // filter does not narrow the query; the map keys are passed to queryPage as given.
        Map<String, Object> conditions = new HashMap<>();
        if (StringUtils.isNotBlank(code)) {
            conditions.put("code", code);
        }
        if (StringUtils.isNotBlank(fileName)) {
            conditions.put("fileName", fileName);
        }
        if (StringUtils.isNotBlank(creator)) {
            conditions.put("creator", creator);
        }
        if (null != executed) {
            conditions.put("executed", executed);
        }
        if (StringUtils.isNotBlank(executor)) {
            conditions.put("executor", executor);
        }
        return templateMigrateImportRepository.queryPage(pageable, conditions);
    }

    /**
     * 执行具体的某条导入记录
     *
     * @param templateMigrateImportId 导入表单模板记录ID
     * @param principal               执行用户
     * @return 导入模板记录
     */
    @Override
    public TemplateMigrateImportEntity execute(String templateMigrateImportId, Principal principal) {
        Validate.notBlank(templateMigrateImportId, "传入表单上传记录ID不能为空！");
        TemplateMigrateImportEntity recordEntity = templateMigrateImportRepository.findDetailById(templateMigrateImportId);
        Validate.notNull(recordEntity, "传入表单上传记录不能为空");
        // The executed flag and executor are set on the loaded record here, but the record is
        // saved only at the end, after templates, lists and front files are written.
        recordEntity.setExecuted(true);
        String executor = getCurrentUser(principal.getName());
        recordEntity.setExecutor(executor);
        // 1、从文件中读取出来数据
        List<TemplateEntity> templateEntities = new ArrayList<>();
        List<TemplateItemExcelEntity> excelEntities = new ArrayList<>();
        List<byte[]> excelByte = new ArrayList<>();
        List<ListTemplateEntity> listTemplates = new ArrayList<>();
        List<byte[]> listFiles = new ArrayList<>();
        List<FrontFileEntity> frontFileEntities = new ArrayList<>();
        List<byte[]> frontFileByte = new ArrayList<>();

        // Fills the seven lists in place; each entity list and its byte list line up by index.
        readData(recordEntity, templateEntities, excelEntities, excelByte, listTemplates, listFiles, frontFileEntities, frontFileByte);
        // 2、重新分析文件内容,保存数据至分析结果
        TemplateMigrateImportAnalysisEntity newAnalysis = templateMigrateImportAnalysisService.analysis(templateMigrateImportId);
        // 3、数据落地
        // 表单
        if (!CollectionUtils.isEmpty(templateEntities)) {
            saveTemplateAndLayout(newAnalysis, templateEntities, principal, excelEntities, excelByte);
        }
        // 列表
        saveListTemplate(newAnalysis, listTemplates, listFiles, principal);
        // 前端文件
        saveFrontFile(frontFileEntities, frontFileByte, principal);
        // 4、保存记录
        return templateMigrateImportRepository.save(recordEntity);
    }

    /**
     * 前端文件入库
     *
     * @param frontFileEntities 源表单的前端文件元数据
     * @param frontFileByte     源表单对应的前端文件内容
     * @param principal         执行用户
     */
    private void saveFrontFile(List<FrontFileEntity> frontFileEntities, List<byte[]> frontFileByte, Principal principal) {
        // Nothing is imported unless both lists are non-empty; when they are, their sizes must
        // match because entity i pairs with byte array i.
        if (CollectionUtils.isEmpty(frontFileEntities) || CollectionUtils.isEmpty(frontFileByte)) {
            return;
        }
        Validate.isTrue(frontFileEntities.size() == frontFileByte.size(), "读取出的前端文件entity与实体数量不匹配，请检查！");
        for (int i = 0; i < frontFileEntities.size(); i++) {
            FrontFileEntity frontFile = frontFileEntities.get(i);
            byte[] bytes = frontFileByte.get(i);

            // 1、已存在同名的前端文件时，将其重命名，拼接.bak直到名字不重复
            FrontFileEntity existName = frontFileSevice.findByName(frontFile.getName());
            // An existing front file with the same name is renamed out of the way; example: if
            // main and main.bak exist, the old main becomes main.bak.bak.
            if (existName != null) {
                String newName = StringUtils.join(existName.getName(), ".bak");
                FrontFileEntity existNewName = frontFileSevice.findByName(newName);
                while (existNewName != null) {
                    newName = StringUtils.join(newName, ".bak");
                    existNewName = frontFileSevice.findByName(newName);
                }
                existName.setName(newName);
                frontFileSevice.updateEntity(existName);
                // Flushing writes the rename to the database before the imported file is saved
                // with the original name.
                templateMigrateImportRepository.flush();
            }
            String[] fileName = new String[]{frontFile.getFileName()};
            // 内容编码
            String base64 = Base64.getEncoder().encodeToString(bytes);
            String[] base64s = new String[]{base64};
            List<OrdinaryFileVo> fileEntities = fileUpdateService.fileUpload("frontFile", principal.getName(), null, fileName, base64s);
            Validate.notEmpty(fileEntities, "保存前端文件失效，请检查！");
            OrdinaryFileVo fileEntity = fileEntities.get(0);
            frontFile.setFileName(fileEntity.getFileName());
            frontFile.setFilePath(fileEntity.getRelativeLocal());
            // Clearing the id makes saveEntity insert a new row instead of using the package's id.
            frontFile.setId(null);
            frontFileSevice.saveEntity(frontFile);
            templateMigrateImportRepository.flush();
        }
    }

    /**
     * 保存元数据模板和模板布局
     *
     * @param newAnalysis 分析记录
     * @param templates   读取出的模板entity数据
     * @param principal   执行用户
     * @param excelEntities 源表单的excel的抽象数据
     * @param excelByte excel文件内容
     */
    private void saveTemplateAndLayout(TemplateMigrateImportAnalysisEntity newAnalysis,
                                       List<TemplateEntity> templates, Principal principal,
                                       List<TemplateItemExcelEntity> excelEntities, List<byte[]> excelByte) {
        if (CollectionUtils.isEmpty(templates)) {
            return;
        }
        Validate.notNull(newAnalysis, "新执行的分析结果不能为空！");
        // Items are read back from the database by analysis id, so the analysis must already be
        // saved; an empty result aborts.
        List<TemplateMigrateImportAnalysisItemEntity> analysisItems = templateMigrateImportAnalysisItemService.findByAnalysis(newAnalysis.getId());
        Validate.notEmpty(analysisItems, "未查询到分析数据，请检查！");
        for (TemplateEntity template : templates) {
            // 取出该模板的excel的抽象数据
            List<TemplateItemExcelEntity> thisTemplateExcels = new ArrayList<>();
            for (TemplateItemExcelEntity excelEntity : excelEntities) {
                if (StringUtils.equals(excelEntity.getTemplateId(), template.getId())) {
                    thisTemplateExcels.add(excelEntity);
                }
            }
            List<TemplateMigrateImportAnalysisItemEntity> templateItems = new ArrayList<>();
            // The template must match exactly one form item (formType 1) by code and version; zero
            // or several matches abort the import.
            for (TemplateMigrateImportAnalysisItemEntity itemEntity : analysisItems) {
                if (StringUtils.equals(template.getCode(), itemEntity.getCode())
                        && StringUtils.equals(template.getCversion(), itemEntity.getCversion())
                        && itemEntity.getFormType() == 1) {
                    templateItems.add(itemEntity);
                }
            }
            Validate.isTrue(!CollectionUtils.isEmpty(templateItems) && templateItems.size() == 1, "分析模板发生错误，请检查！");
            TemplateMigrateImportAnalysisItemEntity templateItem = templateItems.get(0);
            // 模板新增
            template = removeTemplateId(template, principal);
            if (templateItem.getMigrateStatus() == 1) {
                // Properties for the id and form_instance_id columns are dropped before a dynamic
                // template is created; the status 2 branch drops them for both types.
                if (StringUtils.equals(DYNAMIC, template.getType())) {
                    Set<TemplatePropertyEntity> templateProperties = template.getProperties();
                    // 将属性过滤一遍,若有id或者form_instance_id则舍弃
                    templateProperties = templateProperties.stream().filter(o2 ->
                            !(StringUtils.equals(o2.getPropertyDbName(), "id") || StringUtils.equals(o2.getPropertyDbName(), "form_instance_id")))
                            .collect(Collectors.toSet());
                    template.setProperties(templateProperties);
                    template = initDynamicTemplate(template, principal);
                }
                if (StringUtils.equals(STATIC, template.getType())) {
                    initStaticTemplateAndMore(template, principal);
                }
            }
            if (templateItem.getMigrateStatus() == 2) {

                /**
                 * 如果当前模板的版本号已存在，则在新增版本后末尾＋M自动生成版本号；如果M版本号重复，则+M后面随机加0-9。
                 **/

                // 将属性过滤一遍,若有id或者form_instance_id则舍弃
                Set<TemplatePropertyEntity> templateProperties = template.getProperties();
                templateProperties = templateProperties.stream().filter(o2 ->
                        !(StringUtils.equals(o2.getPropertyDbName(), "id") || StringUtils.equals(o2.getPropertyDbName(), "form_instance_id")))
                        .collect(Collectors.toSet());
                template.setProperties(templateProperties);

                // Example: incoming 1.0 where 1.0 and 1.0M exist becomes 1.0M, then gains one
                // random digit such as 1.0M4, and more digits are appended while the result is
                // still taken.
                template.setCversion(StringUtils.join(template.getCversion(), "M"));
                List<TemplateEntity> existTemplateEntities = templateService.findByCode(template.getCode());
                List<TemplateEntity> templateEntities = new ArrayList<>();
                for (TemplateEntity o1 : existTemplateEntities) {
                    if (StringUtils.equals(o1.getCversion(), template.getCversion())) {
                        templateEntities.add(o1);
                    }
                }
                List<String> versions = existTemplateEntities.stream().map(TemplateEntity::getCversion).collect(Collectors.toList());
                // Versions are read once before the loop, so only versions that existed beforehand
                // are avoided; each pass appends one more digit.
                while (versions.contains(template.getCversion())) {
                    template.setCversion(StringUtils.join(template.getCversion(), new Random().nextInt(10)));
                }
                if (StringUtils.equals(DYNAMIC, template.getType())) {
                    template = initDynamicTemplate(template, principal);
                }
                if (StringUtils.equals(STATIC, template.getType())) {
                    template = initStaticTemplateAndMore(template, principal);
                }
            }
            // Flushing writes the new template and its children before the reload.
            templateMigrateImportRepository.flush();
            if (StringUtils.isNotBlank(template.getId())) {
                // Reloading with details brings item and group relations with their generated ids,
                // which the excel binding copies into each excel row.
                template = templateService.findDetailsById(template.getId());
            }
            // 4、当前模板存在 excel,则重新保存文件并且反向维护元项关系
            if (!CollectionUtils.isEmpty(thisTemplateExcels) && !StringUtils.isBlank(template.getId())) {
                for (TemplateItemExcelEntity excelEntity : thisTemplateExcels) {
                    // 如果该excel文件绑定模板，则需要绑定元项关系
                    if (StringUtils.isBlank(excelEntity.getTemplateGroupId())) {
                        // 匹配对应的templateItem属性
                        Set<TemplateItemEntity> newItems = template.getItemRelations();
                        for (TemplateItemEntity itemEntity : newItems) {
                            if (!StringUtils.equals(excelEntity.getItemPropertyName(), itemEntity.getPropertyName())) {
                                continue;
                            }
                            // indexOf gives the entity's position in the full excel list, which
                            // lines up with excelByte by index.
                            int index = excelEntities.indexOf(excelEntity);
                            byte[] excelFile = excelByte.get(index);
                            // Clearing the id makes save insert a new row pointing at the new
                            // template and item.
                            excelEntity.setId(null);
                            excelEntity.setTemplateId(template.getId());
                            excelEntity.setTemplateItemId(itemEntity.getId());
                            // 保存文件
                            OrdinaryFileVo file = saveSingleExcel(principal.getName(), excelEntity.getOriginalFileName(), excelFile);
                            excelEntity.setFilePath(file.getRelativeLocal());
                            excelEntity.setFileName(file.getFileName());
                            excelEntity.setOriginalFileName(file.getOriginalFileName());
                            //保存
                            templateItemExcelService.save(excelEntity);
                        }
                    } else {
                        // 绑定课题变量
                        Set<TemplateGroupEntity> groups = template.getGroupRelations();
                        for (TemplateGroupEntity group : groups) {
                            if (!StringUtils.equals(group.getPropertyName(), excelEntity.getGroupPropertyName())) {
                                continue;
                            }
                            // 属于同一个课题变量的item对象
                            Set<TemplateItemEntity> items = group.getItemRelations();
                            for (TemplateItemEntity item : items) {
                                if (!StringUtils.equals(excelEntity.getItemPropertyName(), item.getPropertyName())) {
                                    continue;
                                }
                                int index = excelEntities.indexOf(excelEntity);
                                byte[] excelFile = excelByte.get(index);
                                excelEntity.setId(null);
                                excelEntity.setTemplateId(template.getId());
                                excelEntity.setTemplateItemId(item.getId());
                                excelEntity.setTemplateGroupId(group.getId());
                                excelEntity.setGroupPropertyName(group.getPropertyName());
                                // 保存文件
                                OrdinaryFileVo file = saveSingleExcel(principal.getName(), excelEntity.getOriginalFileName(), excelFile);
                                excelEntity.setFilePath(file.getRelativeLocal());
                                excelEntity.setFileName(file.getFileName());
                                excelEntity.setOriginalFileName(file.getOriginalFileName());
                                //保存
                                templateItemExcelService.save(excelEntity);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 保存列表模板和列表模板布局文件
     *
     * @param newAnalysis   分析记录
     * @param listTemplates 读取出的列表模板entity数据
     * @param listFiles     列表模板布局文件
     * @param principal     执行用户
     */
    private void saveListTemplate(TemplateMigrateImportAnalysisEntity newAnalysis,
                                  List<ListTemplateEntity> listTemplates, List<byte[]> listFiles, Principal principal) {
        // The principal is checked even when there is nothing to save.
        Validate.notNull(principal, "保存列表模板时，当前用户信息不能为空！");
        if (CollectionUtils.isEmpty(listTemplates)) {
            return;
        }
        // Templates and files pair by index; readData adds a file only for non-null list
        // templates, which keeps the sizes equal.
        Validate.isTrue(listTemplates.size() == listFiles.size(), "列表模板与文件数量不匹配，请检查！");
        Validate.notNull(newAnalysis, "新执行的分析结果不能为空！");
        List<TemplateMigrateImportAnalysisItemEntity> analysisItems = templateMigrateImportAnalysisItemService.findByAnalysis(newAnalysis.getId());
        for (int i = 0; i < listTemplates.size(); i++) {
            ListTemplateEntity listTemplate = listTemplates.get(i);
            byte[] listFile = listFiles.get(i);
            List<TemplateMigrateImportAnalysisItemEntity> listItems = new ArrayList<>();
            for (TemplateMigrateImportAnalysisItemEntity itemEntity : analysisItems) {
                if (StringUtils.equals(listTemplate.getCode(), itemEntity.getCode())
                        && StringUtils.equals(listTemplate.getCversion(), itemEntity.getCversion())
                        && itemEntity.getFormType() == 2) {
                    listItems.add(itemEntity);
                }
            }
            // Each list template must match exactly one list item (formType 2) by code and
            // version.
            Validate.isTrue(!CollectionUtils.isEmpty(listItems) && listItems.size() == 1, "分析列表模板发生错误，请检查！");
            TemplateMigrateImportAnalysisItemEntity listItem = listItems.get(0);
            if (listItem.getMigrateStatus() == 1) {
                listTemplate.setId(null);
                // 保存记录
                listTemplate = listTemplateService.init(listTemplate, principal);
                // The flush makes the id from init usable for the file name; example: id 42 gives
                // 42.txt under /listTemplate/layout, and update then stores that location on the
                // record.
                templateMigrateImportRepository.flush();
                // 文件目录和文件名生成
                String relativePath = LAYOUTDIR;
                String fileName = StringUtils.join(listTemplate.getId(), EXTENDTYPE);
                nebulaFileService.saveFile(relativePath, fileName, fileName, listFile);
                listTemplate.setFileName(fileName);
                listTemplate.setRelativePath(relativePath);
                listTemplateService.update(listTemplate);
            }
            if (listItem.getMigrateStatus() == 2) {
                // Uses the same version rule as form templates: append M, then random digits while
                // the code already has that version.
                listTemplate.setCversion(StringUtils.join(listTemplate.getCversion(), "M"));
                Set<ListTemplateEntity> sameVersion = listTemplateService.findByCode(listTemplate.getCode());
                List<String> versions = sameVersion.stream().map(ListTemplateEntity::getCversion).collect(Collectors.toList());
                while (versions.contains(listTemplate.getCversion())) {
                    listTemplate.setCversion(StringUtils.join(listTemplate.getCversion(), new Random().nextInt(10)));
                }
                listTemplate.setId(null);
                // 保存记录
                listTemplate = listTemplateService.init(listTemplate, principal);
                templateMigrateImportRepository.flush();
                // 文件目录和文件名生成
                String relativePath = LAYOUTDIR;
                String fileName = StringUtils.join(listTemplate.getId(), EXTENDTYPE);
                nebulaFileService.saveFile(relativePath, fileName, fileName, listFile);
                listTemplate.setFileName(fileName);
                listTemplate.setRelativePath(relativePath);
                listTemplateService.update(listTemplate);
            }
        }
    }

    /**
     * Uploads one excel as base64 under the excelTemplate category and returns the first stored
     * file; an empty result fails validation.
     */
    private OrdinaryFileVo saveSingleExcel(String creator, String fileName, byte[] bytes) {
        // 文件名
        String[] fileNames = new String[]{fileName};
        // 内容编码
        String base64 = Base64.getEncoder().encodeToString(bytes);
        String[] base64Contents = new String[]{base64};
        // 保存
        List<OrdinaryFileVo> files = fileUpdateService.fileUpload("excelTemplate", creator, null, fileNames, base64Contents);
        Validate.notEmpty(files, "保存EXCEL文件失败！");
        return files.get(0);
    }

    /**
     * Creates a bare static template from a few fields and copies its new id onto the incoming
     * template. Every child set is then pointed at that id, and update saves the full template so
     * children and layouts attach to the new row; the updated entity is returned.
     */
    private TemplateEntity initStaticTemplateAndMore(TemplateEntity template, Principal principal) {
        // 创建实体
        TemplateEntity newTemplateEntity = new TemplateEntity();
        newTemplateEntity.setPersistentClassName(template.getPersistentClassName());
        newTemplateEntity.setCversion(template.getCversion());
        newTemplateEntity.setName(template.getName());
        newTemplateEntity.setFormStyle(template.getFormStyle());
        newTemplateEntity.setType(template.getType());
        newTemplateEntity = staticTemplateService.initStaticTemplate(newTemplateEntity, principal, false);
        String templateId = newTemplateEntity.getId();
        // 更新template 的id
        template.setId(templateId);
        // Each child gets a new TemplateEntity holding only the id as its parent; the sets change
        // in place, so the returned sets are not needed.
        addPropertiesId(template.getProperties(), templateId);
        addRelationsId(template.getRelations(), templateId);
        addGroupId(template.getGroupRelations(), templateId);
        addItemsId(template.getItemRelations(), templateId);
        addVisibilitiesId(template.getVisibility(), templateId);
        addEventId(template.getEvent(), templateId);
        // 布局
        template.setTemplateLayout(template.getTemplateLayout());
        template.setMobileTemplateLayout(template.getMobileTemplateLayout());
        template.setPrintTemplateLayout(template.getPrintTemplateLayout());
        template = templateService.update(template);
        return template;
    }

    /**
     * Works in two steps. dynamicTemplateService creates the template with its properties,
     * relations, groups and items; then a second entity holding only the new id plus visibility,
     * layouts and events goes to update, and that result is returned.
     */
    private TemplateEntity initDynamicTemplate(TemplateEntity template, Principal principal) {
        // 创建实体
        TemplateEntity newTemplate = new TemplateEntity();
        //插入各个属性
        newTemplate.setPersistentClassName(template.getPersistentClassName());
        newTemplate.setCversion(template.getCversion());
        newTemplate.setName(template.getName());
        newTemplate.setFormStyle(template.getFormStyle());

        newTemplate.setDomain(template.getDomain());
        newTemplate.setType(template.getType());
        newTemplate.setPersistentClassName(template.getPersistentClassName());
        newTemplate.setCode(template.getCode());
        newTemplate.setPorjectName(template.getPorjectName());
        newTemplate.setTableName(template.getTableName());
        newTemplate.setRepositoryEntity(template.getRepositoryEntity());
        newTemplate.setDefaultVersion(template.getDefaultVersion());
        newTemplate.setFormStyle(template.getFormStyle());
        newTemplate.setTstatus(template.getTstatus());
        newTemplate.setProperties(template.getProperties());
        newTemplate.setRelations(template.getRelations());
        newTemplate.setGroupRelations(template.getGroupRelations());
        newTemplate.setItemRelations(template.getItemRelations());

        TemplateEntity jpaTemplate = dynamicTemplateService.initDynamicTemplate(newTemplate, principal);
        // 添加布局、权限等内容
        TemplateEntity templateUpdate = new TemplateEntity();
        templateUpdate.setId(jpaTemplate.getId());
        templateUpdate.setVisibility(template.getVisibility());
        templateUpdate.setTemplateLayout(template.getTemplateLayout());
        templateUpdate.setMobileTemplateLayout(template.getMobileTemplateLayout());
        templateUpdate.setPrintTemplateLayout(template.getPrintTemplateLayout());
        templateUpdate.setEvent(template.getEvent());
        templateUpdate = templateService.update(templateUpdate);
        return templateUpdate;
    }

    // 从记录文件中读取出数据
    private void readData(TemplateMigrateImportEntity importEntity, List<TemplateEntity> templates,
                          List<TemplateItemExcelEntity> itemExcelEntities, List<byte[]> excelBytes,
                          List<ListTemplateEntity> listTemplates, List<byte[]> listFiles,
                          List<FrontFileEntity> frontFileEntities, List<byte[]> frontFileBytes) {
        // Parses the same serial.in layout as the analysis service but keeps every part, appending
        // to the caller's lists: templates with layouts attached, excel entities and bytes, list
        // templates and layout bytes, and front-file entities and bytes. A missing layout, excel
        // or front-file entry aborts with an exception.
        Validate.notNull(importEntity, "模板迁移文件实体不能为空，请检查。");
        String fileName = importEntity.getFileName();
        String relativeLocal = importEntity.getRelativeLocal();
        // 1、文件内容读取
        byte[] fileBytes = nebulaFileService.readFileContent(relativeLocal, fileName);
        String zipFileName = "serial.in";
        // 2、内存流
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fileBytes);
        // 3、写入本地临时文件
        File dir = new File(fileRoot);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String uuid = UUID.randomUUID().toString();
        // The temporary copy is named by a random UUID, for example fileRoot/<uuid>.zip, and
        // opened as a ZipFile below.
        File localFile = new File(StringUtils.join(fileRoot, "/", uuid, ".zip"));
        try {
            if (!localFile.exists()) {
                Boolean createFlag = localFile.createNewFile();
                Validate.isTrue(createFlag, "创建文件失败，请检查！");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        try (FileOutputStream os = new FileOutputStream(localFile);) {
            int realLen;
            int maxLen = 4096;
            byte[] contents = new byte[maxLen];
            while ((realLen = byteArrayInputStream.read(contents, 0, maxLen)) != -1) {
                os.write(contents, 0, realLen);
            }
        } catch (IOException e) {
            // On a failed copy the partial temporary file is removed before the error is raised.
            localFile.delete();
            throw new IllegalArgumentException("读取保存的上传表单记录文件失败，失败原因：" + e.getMessage());
        }
        // 4、本地file读取出内容
        try (ZipFile zipFile = new ZipFile(localFile)) {
            ZipEntry zipEntry = zipFile.getEntry(zipFileName);
            //打开此压缩文件条目
            InputStream is = zipFile.getInputStream(zipEntry);
            //处理条目的数据
            ObjectInputStream ois = createImportObjectInputStream(is);
            // The three counts come first and in this order, matching the writer; each must be
            // non-negative.
            Integer formSize = ois.readInt();
            Validate.isTrue(formSize >= 0, "读取的表单模板数量异常，请检查！");
            //列表模板数
            Integer listSize = ois.readInt();
            Validate.isTrue(listSize >= 0, "读取的列表模板数量异常，请检查！");
            //前端文件数
            Integer frontFileSize = ois.readInt();
            Validate.isTrue(frontFileSize >= 0, "读取的前端文件数量异常，请检查！");
            for (int i = 0; i < formSize && formSize > 0; i++) {
                TemplateEntity templateEntity = (TemplateEntity) ois.readObject();
                Integer layoutSize = ois.readInt();
                Validate.isTrue(layoutSize >= 0, "读取的数量异常，请检查！");
                Integer excelSize = ois.readInt();
                Validate.isTrue(excelSize >= 0, "读取的数量异常，请检查！");
                // Each layout entity points to its own zip entry, which holds one serialized
                // layout object read with the same limited stream.
                for (int layoutInt = 0; layoutInt < layoutSize; layoutInt++) {
                    TemplateLayoutEntity layout = (TemplateLayoutEntity) ois.readObject();
                    // 遍历布局，便利出文件，读取出内容，然后写进去
                    Boolean startWith = StringUtils.startsWith(layout.getRelativePath(), "/") || StringUtils.startsWith(layout.getRelativePath(), "\\");
                    String layoutPath = Boolean.TRUE.equals(startWith) ? layout.getRelativePath().substring(1) : layout.getRelativePath();
                    String fullLayoutFilePath = StringUtils.join(layoutPath, "/", layout.getFileName());
                    ZipEntry layoutFile = zipFile.getEntry(fullLayoutFilePath);
                    Validate.notNull(layoutFile, "未找到指定的布局文件[" + fullLayoutFilePath + "]，导出失败，请检查!!");
                    try (InputStream fis = zipFile.getInputStream(layoutFile);
                         ObjectInputStream objectIn = createImportObjectInputStream(fis)) {
                        Object layoutObject = objectIn.readObject();
                        // Type 1 fills the main layout, 2 the mobile layout and 3 the print
                        // layout; any other type is read but not stored.
                        if (layout.getLayoutType() == 1) {
                            templateEntity.setTemplateLayout(layoutObject);
                        } else if (layout.getLayoutType() == 2) {
                            templateEntity.setMobileTemplateLayout(layoutObject);
                        } else if (layout.getLayoutType() == 3) {
                            templateEntity.setPrintTemplateLayout(layoutObject);
                        }
                    }
                }
                // excel 抽象数据,并从文件中读取出文件内容
                for (int excelInt = 0; excelInt < excelSize; excelInt++) {
                    TemplateItemExcelEntity itemExcel = (TemplateItemExcelEntity) ois.readObject();
                    // 文件获取
                    Boolean startWith = StringUtils.startsWith(itemExcel.getFilePath(), "/") || StringUtils.startsWith(itemExcel.getFilePath(), "\\");
                    String excelPath = Boolean.TRUE.equals(startWith) ? itemExcel.getFilePath().substring(1) : itemExcel.getFilePath();
                    String fullExcelFilePath = StringUtils.join(excelPath, "/", itemExcel.getFileName());
                    ZipEntry excelFile = zipFile.getEntry(fullExcelFilePath);
                    Validate.notNull(excelFile, "未找到指定的excel文件[" + fullExcelFilePath + "]，导入失败，请检查!!");
                    // 输入流
                    InputStream frontInput = zipFile.getInputStream(excelFile);
                    // Excel contents are kept as raw bytes, so each position in excelBytes matches
                    // the same position in itemExcelEntities.
                    byte[] bytes = IOUtils.toByteArray(frontInput);
                    itemExcelEntities.add(itemExcel);
                    excelBytes.add(bytes);
                }
                templates.add(templateEntity);
            }
            for (int i = 0; i < listSize; i++) {
                ListTemplateEntity listTemplate = (ListTemplateEntity) ois.readObject();
                // A null list template is skipped together with its file, so listTemplates and
                // listFiles stay the same length.
                if (listTemplate != null) {
                    listTemplates.add(listTemplate);
                    Boolean startWith = StringUtils.startsWith(listTemplate.getRelativePath(), "/") || StringUtils.startsWith(listTemplate.getRelativePath(), "\\");
                    String filePath = Boolean.TRUE.equals(startWith) ? listTemplate.getRelativePath().substring(1) : listTemplate.getRelativePath();
                    String fullFilePath = StringUtils.join(filePath, "/", listTemplate.getFileName());
                    // 列表模板布局文件获取
                    ZipEntry fileEntry = zipFile.getEntry(fullFilePath);
                    InputStream frontInput = zipFile.getInputStream(fileEntry);
                    byte[] bytes = IOUtils.toByteArray(frontInput);
                    listFiles.add(bytes);
                }
            }
            for (int j = 0; j < frontFileSize; j++) {
                FrontFileEntity frontFile = (FrontFileEntity) ois.readObject();
                Boolean startWith = StringUtils.startsWith(frontFile.getFilePath(), "/") || StringUtils.startsWith(frontFile.getFilePath(), "\\");
                String zipFrontFilePath = Boolean.TRUE.equals(startWith) ? frontFile.getFilePath().substring(1) : frontFile.getFilePath();
                String frontFileZipName = StringUtils.join(zipFrontFilePath, "/", frontFile.getFileName());
                ZipEntry frontFileEntry = zipFile.getEntry(frontFileZipName);
                Validate.notNull(frontFileEntry, "未找到指定的前端文件[" + frontFileZipName + "]，导入失败，请检查!!");
                // 输入流
                InputStream frontInput = zipFile.getInputStream(frontFileEntry);
                // Front-file bytes are appended at the same position as their entity, which
                // saveFrontFile relies on.
                byte[] bytes = IOUtils.toByteArray(frontInput);
                frontFileEntities.add(frontFile);
                frontFileBytes.add(bytes);
            }
            // The file is deleted here and again in finally; the second call matters when parsing
            // failed.
            if (!localFile.delete()) {
                LOGGER.warn("删除文件失败：{}", localFile.getPath());
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("读取保存的上传表单记录文件失败，失败原因：" + e.getMessage());
        } finally {
            localFile.delete();
        }
    }


    /**
     * Package-private so the analysis service reads packages with the same class limit.
     * resolveClass checks each class name in the stream before any class is loaded.
     */
    static ObjectInputStream createImportObjectInputStream(InputStream is) throws IOException {
        return new ObjectInputStream(is) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String className = desc.getName().replaceAll("^\\[+L?|;$", "");
                // A one-letter name, a primitive array element code, is let through. Every other
                // name must start with an entry of IMPORT_ALLOWED_PACKAGES, and each entry ends in
                // a dot, so java.lang. does not match java.langx.Foo.
                if (className.length() != 1 && !StringUtils.startsWithAny(className, IMPORT_ALLOWED_PACKAGES)) {
                    // InvalidClassException is an IOException, so callers see a rejected class
                    // through their IOException handling.
                    throw new InvalidClassException(desc.getName(), "不支持导入的数据类型");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * 根据账号获取当前用户信息
     *
     * @param account 账号
     * @return 用户账号
     */
    private String getCurrentUser(String account) {
        // The account must resolve to a user; the stored value is the account from the user
        // record.
        UserVo userVo = userService.findByAccount(account);
        Validate.notNull(userVo, "上传模板信息时未找到当前用户信息，请检查！");
        return userVo.getAccount();
    }

    /**
     * 复制的模板entity的id相关信息都置空
     *
     * @param template  源表单模板
     * @param principal 当前导入用户信息
     * @return 新的源表单模板对象
     */
    private TemplateEntity removeTemplateId(TemplateEntity template, Principal principal) {
        // Changes and returns the same template. Ids and back-links in every child set are cleared
        // so they save as new rows, and the importing account with the current time become creator
        // and creation time. Maintainers and instances are dropped; layout fields are kept.
        Validate.notNull(template, "所读取表单模板数量为空，请检查！");
        template.setId(null);
        template.setCreateTime(new Date());
        template.setCreator(getCurrentUser(principal.getName()));
        template.setMaintainers(null);
        // 1、property相关的维护关系置空
        Set<TemplatePropertyEntity> properties = template.getProperties();
        // For null or empty input the helpers return Collections.emptySet(), so child sets are
        // never null after this, though empty ones cannot be modified.
        template.setProperties(removePropertiesId(properties));
        // 2、relations置空
        Set<TemplateRelationEntity> relations = template.getRelations();
        template.setRelations(removeRelationsId(relations));
        // 3、group相关的置空
        Set<TemplateGroupEntity> groups = template.getGroupRelations();
        template.setGroupRelations(removeGroupId(groups));
        // 4、item相关的置空
        Set<TemplateItemEntity> items = template.getItemRelations();
        template.setItemRelations(removeItemsId(items));
        // 5、event相关置空
        Set<TemplateEventEntity> event = template.getEvent();
        template.setEvent(removeEventId(event));
        // 6、visibility相关置空
        Set<TemplateVisibilityEntity> visibilities = template.getVisibility();
        template.setVisibility(removeVisibilitiesId(visibilities));
        // 7、instance,置空
        template.setInstances(null);
        // 8、layout 等抽象字段忽略
        return template;
    }

    /**
     * Clears the id and all three owner links, so a property can be re-attached to whichever new
     * template, group or item owns it.
     */
    private Set<TemplatePropertyEntity> removePropertiesId(Set<TemplatePropertyEntity> properties) {
        if (CollectionUtils.isEmpty(properties)) {
            return Collections.emptySet();
        }
        properties.stream().forEach(property -> {
            property.setId(null);
            property.setCurrentTemplate(null);
            property.setCurrentGroup(null);
            property.setCurrentItem(null);
        });
        return properties;
    }

    /**
     * Sets only the template link; group and item links stay null.
     */
    private Set<TemplatePropertyEntity> addPropertiesId(Set<TemplatePropertyEntity> properties, String templateId) {
        if (CollectionUtils.isEmpty(properties)) {
            return Collections.emptySet();
        }
        properties.stream().forEach(property -> {
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            property.setCurrentTemplate(templateEntity);
        });
        return properties;
    }

    /**
     * Clears the id and the template, group and item links of each relation, as for properties.
     */
    private Set<TemplateRelationEntity> removeRelationsId(Set<TemplateRelationEntity> relations) {
        if (CollectionUtils.isEmpty(relations)) {
            return Collections.emptySet();
        }
        relations.stream().forEach(relation -> {
            relation.setId(null);
            relation.setCurrentTemplate(null);
            relation.setCurrentGroup(null);
            relation.setCurrentItem(null);
        });
        return relations;
    }

    private Set<TemplateRelationEntity> addRelationsId(Set<TemplateRelationEntity> relations, String templateId) {
        if (CollectionUtils.isEmpty(relations)) {
            return Collections.emptySet();
        }
        relations.stream().forEach(relation -> {
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            relation.setCurrentTemplate(templateEntity);
        });
        return relations;
    }

    /**
     * Clears each item's id and parent links and recurses into the item's own properties and
     * relations.
     */
    private Set<TemplateItemEntity> removeItemsId(Set<TemplateItemEntity> items) {
        if (CollectionUtils.isEmpty(items)) {
            return Collections.emptySet();
        }
        items.stream().forEach(item -> {
            item.setId(null);
            // 父模板置空
            item.setParentTemplate(null);
            // 父课题变量置空
            item.setParentGroup(null);
            // 属性相关置空
            Set<TemplatePropertyEntity> properties = item.getProperties();
            item.setProperties(removePropertiesId(properties));
            // relations相关置空
            Set<TemplateRelationEntity> relations = item.getRelations();
            item.setRelations(removeRelationsId(relations));
        });
        return items;
    }

    /**
     * Links items to the new template only; their parent group link stays null.
     */
    private Set<TemplateItemEntity> addItemsId(Set<TemplateItemEntity> items, String templateId) {
        if (CollectionUtils.isEmpty(items)) {
            return Collections.emptySet();
        }
        items.stream().forEach(item -> {
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            item.setParentTemplate(templateEntity);
        });
        return items;
    }

    /**
     * Clears each group's id and parent, then its properties, relations and nested items, so the
     * whole group tree saves as new rows.
     */
    private Set<TemplateGroupEntity> removeGroupId(Set<TemplateGroupEntity> groups) {
        if (CollectionUtils.isEmpty(groups)) {
            return Collections.emptySet();
        }
        groups.stream().forEach(group -> {
            // group的id置空
            group.setId(null);
            // 父模板置空
            group.setParentTemplate(null);
            // 属性置空
            Set<TemplatePropertyEntity> properties = group.getProperties();
            group.setProperties(removePropertiesId(properties));
            // relation置空
            Set<TemplateRelationEntity> relations = group.getRelations();
            group.setRelations(removeRelationsId(relations));
            // item置空
            Set<TemplateItemEntity> itemRelations = removeItemsId(group.getItemRelations());
            group.setItemRelations(itemRelations);
        });
        return groups;
    }

    private Set<TemplateGroupEntity> addGroupId(Set<TemplateGroupEntity> groups, String templateId) {
        if (CollectionUtils.isEmpty(groups)) {
            return Collections.emptySet();
        }
        groups.stream().forEach(group -> {
            // 设置父模板
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            group.setParentTemplate(templateEntity);
        });
        return groups;
    }

    /**
     * Clears the id and template link of each event.
     */
    private Set<TemplateEventEntity> removeEventId(Set<TemplateEventEntity> events) {
        if (CollectionUtils.isEmpty(events)) {
            return Collections.emptySet();
        }
        events.stream().forEach(event -> {
            event.setId(null);
            // 父模板置空
            event.setTemplate(null);
        });
        return events;
    }

    private Set<TemplateEventEntity> addEventId(Set<TemplateEventEntity> events, String templateId) {
        if (CollectionUtils.isEmpty(events)) {
            return Collections.emptySet();
        }
        events.stream().forEach(event -> {
            // 设置父模板
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            event.setTemplate(templateEntity);
        });
        return events;
    }

    /**
     * Clears each visibility's id and template, then the ids and back-links of its attributes and
     * the ids of its buttons.
     */
    private Set<TemplateVisibilityEntity> removeVisibilitiesId(Set<TemplateVisibilityEntity> visibilities) {
        if (CollectionUtils.isEmpty(visibilities)) {
            return Collections.emptySet();
        }
        visibilities.stream().forEach(visibility -> {
            visibility.setId(null);
            // 模板清空
            visibility.setTemplate(null);
            // 属性置空
            Set<TemplateVisibilityAttributesEntity> attributes = visibility.getAttributes();
            visibility.setAttributes(removeVisibilityAttributesId(attributes));
            // button置空
            Set<TemplateVisibilityButtonsEntity> buttons = visibility.getButtons();
            visibility.setButtons(removeVisibilityButtonsId(buttons));
        });
        return visibilities;
    }

    private Set<TemplateVisibilityEntity> addVisibilitiesId(Set<TemplateVisibilityEntity> visibilities
            , String templateId) {
        if (CollectionUtils.isEmpty(visibilities)) {
            return Collections.emptySet();
        }
        visibilities.stream().forEach(visibility -> {
            // 模板
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            visibility.setTemplate(templateEntity);
        });
        return visibilities;
    }

    /**
     * Clears each attribute's id and its link to the visibility.
     */
    private Set<TemplateVisibilityAttributesEntity> removeVisibilityAttributesId(Set<TemplateVisibilityAttributesEntity> attributes) {
        if (CollectionUtils.isEmpty(attributes)) {
            return Collections.emptySet();
        }
        attributes.stream().forEach(attribute -> {
            attribute.setId(null);
            attribute.setTemplateVisibility(null);
        });
        return attributes;
    }

    /**
     * Only button ids are cleared; no back-link is touched.
     */
    private Set<TemplateVisibilityButtonsEntity> removeVisibilityButtonsId(Set<TemplateVisibilityButtonsEntity> buttons) {
        if (CollectionUtils.isEmpty(buttons)) {
            return Collections.emptySet();
        }
        buttons.stream().forEach(button -> button.setId(null));
        return buttons;
    }
}
