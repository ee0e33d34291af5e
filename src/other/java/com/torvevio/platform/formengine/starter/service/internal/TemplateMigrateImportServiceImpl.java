/*
 * Uploads, lists and executes template migration packages. upload stores the zip and creates an
 * unexecuted import record with a unique code. execute re-reads the zip through readData and
 * rebuilds template and excel entities, with their file bytes, in parallel lists. It then re-runs
 * the analysis to decide per template whether to create it or add it under a new version. Each
 * template's ids are stripped, a static template skeleton is created, and the imported children
 * are linked to the new id. Excel files and front files are re-stored through the file upload
 * service, and deserialization in this class and in the analysis service goes through an
 * allow-listed ObjectInputStream.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.FrontFileEntity;
import com.torvevio.platform.formengine.entity.OrdinaryFileEntity;
import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateEventEntity;
import com.torvevio.platform.formengine.entity.TemplateGroupEntity;
import com.torvevio.platform.formengine.entity.TemplateItemEntity;
import com.torvevio.platform.formengine.entity.TemplateItemExcelEntity;
import com.torvevio.platform.formengine.entity.TemplateLayoutEntity;
import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisEntity;
import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisItemEntity;
import com.torvevio.platform.formengine.entity.TemplateMigrateImportEntity;
import com.torvevio.platform.formengine.entity.TemplatePropertyEntity;
import com.torvevio.platform.formengine.entity.TemplateRelationEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityAttributesEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityButtonsEntity;
import com.torvevio.platform.formengine.entity.TemplateVisibilityEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.repository.TemplateMigrateImportRepository;
import com.torvevio.platform.formengine.starter.service.FrontFileSevice;
import com.torvevio.platform.formengine.starter.service.StaticTemplateService;
import com.torvevio.platform.formengine.starter.service.TemplateItemExcelService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.file.FormEngineFileService;
import com.torvevio.platform.formengine.starter.service.image.FileUpdateService;
import com.torvevio.platform.formengine.starter.service.migrate.TemplateMigrateImportAnalysisItemService;
import com.torvevio.platform.formengine.starter.service.migrate.TemplateMigrateImportAnalysisService;
import com.torvevio.platform.formengine.starter.service.migrate.TemplateMigrateImportService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.UserVo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Base64;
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

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 表单模板迁移导入：上传迁移文件，并解析执行其中的表单模板与前端文件
 */
@Service("TemplateMigrateImportServiceImpl")
public class TemplateMigrateImportServiceImpl implements TemplateMigrateImportService {

    /**
     * Folder name passed to the file upload service for stored migration packages.
     */
    private static final String TEMPLATE_MIGRATE_FOLDER_NAME = "templateMigrate";

    /**
     * 迁移文件中允许反序列化的类所在的包
     */
    private static final String[] IMPORT_ALLOWED_PACKAGES = {"java.lang.", "java.util.", "java.math.", "java.sql.", "java.time.",
            "com.torvevio.platform.", "org.hibernate.collection.", "com.alibaba.fastjson."};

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
    private TemplateMigrateImportAnalysisService templateMigrateImportAnalysisService;
    @Autowired
    private FrontFileSevice frontFileSevice;
    @Autowired
    private TemplateMigrateImportAnalysisItemService templateMigrateImportAnalysisItemService;
    @Autowired
    private FormEngineFileService formEngineFileService;
    @Autowired
    private TemplateItemExcelService templateItemExcelService;

    /**
     * Root directory for temporary zip copies, named fileRoot + "/" + UUID + ".zip" in readData.
     */
    @Value("${kuiper.file.fileRoot}")
    private String fileRoot;


    @Override
    public TemplateMigrateImportEntity findById(String id) {
        // A blank id returns null without querying.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return this.templateMigrateImportRepository.findById(id);
    }

    @Override
    @Transactional
    public TemplateMigrateImportEntity upload(String code, String migrateDesc, Principal currentUser, MultipartFile file) {
        // A null file is rejected; currentUser must also be non-null because its name is used for
        // the creator and the upload owner.
        Validate.notNull(file, "上传文件不能为空！");
        TemplateMigrateImportEntity recordEntity = new TemplateMigrateImportEntity();
        recordEntity.setCode(code);
        recordEntity.setCreateTime(new Date());
        recordEntity.setExecuted(false);
        // The creator is a UserEntity holding only the id found by account name; an unknown
        // account throws.
        recordEntity.setCreator(this.getCurrentUser(currentUser.getName()));
        recordEntity.setOriginalFileName(file.getOriginalFilename());
        MultipartFile[] files = new MultipartFile[]{file};
        // Stores the uploaded file under the migration folder; only the first returned entity is
        // used for the record's stored name and relative location.
        List<OrdinaryFileEntity> ordinaryFileEntities = fileUpdateService.fileUpload(TEMPLATE_MIGRATE_FOLDER_NAME, currentUser.getName(), null, files);
        Validate.notEmpty(ordinaryFileEntities, "保存上传文件失败，请检查！");
        OrdinaryFileEntity fileEntity = ordinaryFileEntities.get(0);
        recordEntity.setFileName(fileEntity.getFileName());
        recordEntity.setRelativeLocal(fileEntity.getRelativeLocal());
        recordEntity.setMigrateDesc(migrateDesc);
        // create enforces the remaining rules, including that no other import record already has
        // this code.
        return this.create(recordEntity);
    }

    @Override
    @Transactional
    public TemplateMigrateImportEntity create(TemplateMigrateImportEntity importEntity) {
        // Import codes must be unique across import records; a duplicate throws before anything is
        // saved.
        Validate.notBlank(importEntity.getCode(), "新增模板的编号不能为空！");
        TemplateMigrateImportEntity existCode = this.templateMigrateImportRepository.findByCode(importEntity.getCode());
        Validate.isTrue(null == existCode, "模板编号已存在，请检查！");
        Validate.notNull(importEntity.getCreateTime(), "保存记录时，导入时间不能为空！");
        Validate.notBlank(importEntity.getRelativeLocal(), "导入文件在本地路径不能为空！");
        Validate.notBlank(importEntity.getFileName(), "导入文件重命名后的文件名字不能为空！");
        Validate.notNull(importEntity.getCreator(), "导入文件上传人不能为空！");
        Validate.notNull(importEntity.getCreateTime(), "导入文件上传时间不能为空！");
        Validate.notNull(importEntity.getExecuted(), "导入文件任务是否被执行不能为空！");
        return this.templateMigrateImportRepository.save(importEntity);
    }

    @Override
    public Page<TemplateMigrateImportEntity> findByConditions(Pageable pageable, String code, String fileName, String creator, Boolean executed, String executor) {
        // With no pageable given, the first page of 50 rows is returned.
        if (null == pageable) {
            pageable = new PageRequest(0, 50);
        }
        // Only non-blank text filters go into the map, while executed is added whenever it is
        // non-null, so false still filters.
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
        return this.templateMigrateImportRepository.queryPage(pageable, conditions);
    }

    @Override
    @Transactional
    public TemplateMigrateImportEntity execute(String templateMigrateImportId, Principal principal) {
        // The id must be non-blank and resolve to a record, or nothing is read.
        Validate.notBlank(templateMigrateImportId, "传入表单上传记录ID不能为空！");
        //根据传入ID查找到上传的记录，读取zip包内容并保存
        TemplateMigrateImportEntity recordEntity = this.templateMigrateImportRepository.findDetailById(templateMigrateImportId);
        Validate.notNull(recordEntity, "传入表单上传记录不能为空");
        // The record is marked executed and stamped with the executor before reading; it is saved
        // only at the end, after templates and front files are processed.
        recordEntity.setExecuted(true);
        UserEntity executor = this.getCurrentUser(principal.getName());
        recordEntity.setExecutor(executor);
        List<TemplateEntity> templateEntities = new ArrayList<>();
        List<TemplateItemExcelEntity> excelEntities = new ArrayList<>();
        List<byte[]> excelByte = new ArrayList<>();
        List<FrontFileEntity> frontFileEntities = new ArrayList<>();
        List<byte[]> frontFileByte = new ArrayList<>();
        // readData fills the five lists in place; excel entities and their bytes, and front files
        // and their bytes, are paired by position.
        this.readData(recordEntity, templateEntities, excelEntities, excelByte, frontFileEntities, frontFileByte);
        // Templates are saved before front files, so a template failure throws before any front
        // file is stored.
        if (!CollectionUtils.isEmpty(templateEntities)) {
            //保存表单
            this.saveTemplateAndLayout(templateEntities, principal, templateMigrateImportId, excelEntities, excelByte);
        }
        //保存前端文件
        this.saveFrontFile(frontFileEntities, frontFileByte, principal);
        return this.templateMigrateImportRepository.save(recordEntity);
    }

    private void saveFrontFile(List<FrontFileEntity> frontFileEntities, List<byte[]> frontFileByte, Principal principal) {
        // Nothing is stored when either list is empty.
        if (CollectionUtils.isEmpty(frontFileEntities) || CollectionUtils.isEmpty(frontFileByte)) {
            return;
        }
        // Entities and byte arrays are matched by index, so the two lists must be the same length.
        Validate.isTrue(frontFileEntities.size() == frontFileByte.size(),"读取出的前端文件entity与实体数量不匹配，请检查！");
        for (int i = 0; i < frontFileEntities.size(); i++) {
            FrontFileEntity frontFile = frontFileEntities.get(i);
            byte[] bytes = frontFileByte.get(i);
            // A front file with the same name keeps its data but is renamed with ".bak" suffixes
            // until the name is free: "main" becomes "main.bak", or "main.bak.bak" if "main.bak"
            // is taken.
            FrontFileEntity existName = this.frontFileSevice.findByName(frontFile.getName());
            if (existName != null) {
                String newName = StringUtils.join(new String[]{existName.getName(), ".bak"});
                FrontFileEntity existNewName = this.frontFileSevice.findByName(newName);
                while (existNewName != null) {
                    newName = StringUtils.join(new String[]{newName, ".bak"});
                    existNewName = this.frontFileSevice.findByName(newName);
                }
                existName.setName(newName);
                this.frontFileSevice.updateEntity(existName);
                // Flushes so the rename is written before the next name lookup or save in this
                // loop.
                this.templateMigrateImportRepository.flush();
            }
            //先保存文件到filePath
            String[] fileName = new String[]{frontFile.getFileName()};
            // The upload service takes content as Base64 strings, so raw bytes are encoded before
            // storing.
            String base64 = Base64.getEncoder().encodeToString(bytes);
            String[] base64s = new String[]{base64};
            List<OrdinaryFileEntity> fileEntities = this.fileUpdateService.fileUpload("frontFile",principal.getName(),null,fileName,base64s);
            Validate.notEmpty(fileEntities,"保存前端文件失效，请检查！");
            OrdinaryFileEntity fileEntity = fileEntities.get(0);
            frontFile.setFileName(fileEntity.getFileName());
            frontFile.setFilePath(fileEntity.getRelativeLocal());
            // Clearing the id makes the save insert a new row instead of updating the exported
            // one.
            frontFile.setId(null);
            this.frontFileSevice.saveEntity(frontFile);
            this.templateMigrateImportRepository.flush();
        }
    }

    private void saveTemplateAndLayout(List<TemplateEntity> templates, Principal principal, String importId, List<TemplateItemExcelEntity> excelEntities, List<byte[]> excelByte) {
        Validate.notNull(templates, "获取的模板解析结果为空，请检查");
        // Runs the analysis again at execution time, saving a new analysis record, so statuses
        // reflect the current database rather than the state at upload.
        TemplateMigrateImportAnalysisEntity newAnalysis = this.templateMigrateImportAnalysisService.analysis(importId);
        Validate.notNull(newAnalysis, "表单模板迁移数据执行插入中执行新的分析结果为空，请检查");
        List<TemplateMigrateImportAnalysisItemEntity> analysisItems = this.templateMigrateImportAnalysisItemService.findByAnalysis(newAnalysis.getId());
        Validate.notEmpty(analysisItems, "未查询到分析数据，请检查！");
        for (TemplateEntity template : templates) {
            // Excel entities are matched on the exported template id, so this must happen before
            // removeTemplateId clears that id.
            List<TemplateItemExcelEntity> thisTemplateExcels = new ArrayList<>();
            for (TemplateItemExcelEntity excelEntity : excelEntities) {
                if (StringUtils.equals(excelEntity.getTemplateId(), template.getId())) {
                    thisTemplateExcels.add(excelEntity);
                }
            }
            List<TemplateMigrateImportAnalysisItemEntity> templateItems = new ArrayList<>();
            for (TemplateMigrateImportAnalysisItemEntity itemEntity : analysisItems) {
                if (StringUtils.equals(template.getCode(), itemEntity.getCode()) && StringUtils.equals(template.getCversion(), itemEntity.getCversion())) {
                    templateItems.add(itemEntity);
                }
            }
            // Exactly one analysis item must match the template's code and version; zero or
            // several matches abort the import.
            Validate.isTrue(!CollectionUtils.isEmpty(templateItems) && templateItems.size() == 1, "分析模板发生错误，请检查！");
            TemplateMigrateImportAnalysisItemEntity templateItem = templateItems.get(0);
            // Strips ids and back-references from the template and its children so that they are
            // saved as new rows owned by the current user.
            template = this.removeTemplateId(template, principal);
            // Status 1 creates the template under its exported version.
            if (templateItem.getMigrateStatus() == 1) {
                initStaticTemplateAndMore(template, principal);
            }
            //版本已存在时，追加后缀生成新版本
            if (templateItem.getMigrateStatus() == 2) {
                // Status 2 keeps existing data and adds a new version: "1.0" becomes "1.0M", and
                // if "1.0M" already exists, random digits are appended, for example "1.0M7", until
                // no existing version of this code matches.
                template.setCversion(StringUtils.join(new String[]{template.getCversion(), "M"}));
                List<TemplateEntity> existTemplateEntities = this.templateService.findByCode(template.getCode());
                List<TemplateEntity> templateEntities = new ArrayList<>();
                for (TemplateEntity existTemplate : existTemplateEntities) {
                    if (StringUtils.equals(existTemplate.getCversion(), template.getCversion())) {
                        templateEntities.add(existTemplate);
                    }
                }
                List<String> versions = existTemplateEntities.stream().map((existTemplate) -> {
                    return existTemplate.getCversion();
                }).collect(Collectors.toList());
                while (versions.contains(template.getCversion())) {
                    template.setCversion(StringUtils.join(new Serializable[]{template.getCversion(), new Random().nextInt(10)}));
                }
                template = initStaticTemplateAndMore(template, principal);
            }
            // Flushes so the saved template and its children can be reloaded with their generated
            // ids.
            this.templateMigrateImportRepository.flush();
            // A template with status 3 is neither created nor updated, so its id stays null after
            // removeTemplateId, and it is skipped here and at the continue below.
            if(StringUtils.isNotBlank(template.getId())){
                template = this.templateService.findDetailsById(template.getId());
            }
            if(CollectionUtils.isEmpty(thisTemplateExcels) || StringUtils.isBlank(template.getId())){
                continue;
            }
            /**
             * 保存 excel 节点
             */
            for (TemplateItemExcelEntity excelEntity : thisTemplateExcels) {
                // An excel entry without a group id attaches to a top-level template item with the
                // same property name.
                if(StringUtils.isBlank(excelEntity.getTemplateGroupId())){
                    Set<TemplateItemEntity> newItems = template.getItemRelations();
                    for (TemplateItemEntity itemEntity : newItems) {
                        if(StringUtils.equals(excelEntity.getItemPropertyName(),itemEntity.getPropertyName())){
                            // The bytes are found at the entity's position in the full excel list,
                            // which readData filled in step with excelByte.
                            int index = excelEntities.indexOf(excelEntity);
                            byte[] excelFile = excelByte.get(index);
                            excelEntity.setId(null);
                            excelEntity.setTemplateId(template.getId());
                            excelEntity.setTemplateItemId(itemEntity.getId());
                            // Stores the file under "excelTemplate" and points the entity at the
                            // stored path, name and original name before saving it as a new row.
                            OrdinaryFileEntity file = saveSingleExcel(principal.getName(), excelEntity.getOriginalFileName(), excelFile);
                            excelEntity.setFilePath(file.getRelativeLocal());
                            excelEntity.setFileName(file.getFileName());
                            excelEntity.setOriginalFileName(file.getOriginalFileName());
                            this.templateItemExcelService.save(excelEntity);
                        }
                    }
                    continue;
                }
                // A grouped excel entry needs both the group property name and the item property
                // name to match; each match saves the entity again with that group's and item's
                // ids.
                Set<TemplateGroupEntity> groups = template.getGroupRelations();
                for (TemplateGroupEntity group : groups) {
                    if(!StringUtils.equals(group.getPropertyName(),excelEntity.getGroupPropertyName())){
                        continue;
                    }
                    Set<TemplateItemEntity> items = group.getItemRelations();
                    for (TemplateItemEntity item : items) {
                        if(!StringUtils.equals(excelEntity.getItemPropertyName(),item.getPropertyName())){
                            continue;
                        }
                        int index = excelEntities.indexOf(excelEntity);
                        byte[] excelFile = excelByte.get(index);
                        excelEntity.setId(null);
                        excelEntity.setTemplateId(template.getId());
                        excelEntity.setTemplateItemId(item.getId());
                        excelEntity.setTemplateGroupId(group.getId());
                        excelEntity.setGroupPropertyName(group.getPropertyName());
                        OrdinaryFileEntity file = saveSingleExcel(principal.getName(), excelEntity.getOriginalFileName(), excelFile);
                        excelEntity.setFilePath(file.getRelativeLocal());
                        excelEntity.setFileName(file.getFileName());
                        excelEntity.setOriginalFileName(file.getOriginalFileName());
                        this.templateItemExcelService.save(excelEntity);
                    }
                }
            }

        }
    }

    private OrdinaryFileEntity saveSingleExcel(String creator, String fileName, byte[] bytes) {
        // Wraps one file in single-element arrays for the upload service and returns the first
        // stored entity; an empty result throws.
        String[] fileNames = new String[]{fileName};
        String base64 = Base64.getEncoder().encodeToString(bytes);
        String[] base64Contents = new String[]{base64};
        List<OrdinaryFileEntity> files = this.fileUpdateService.fileUpload("excelTemplate", creator, null, fileNames, base64Contents);
        Validate.notEmpty(files, "保存EXCEL文件失败！");
        return files.get(0);
    }

    private TemplateEntity initStaticTemplateAndMore(TemplateEntity template, Principal principal) {
        // Only the persistent class, version, name and form style go to the static template
        // initializer, which creates the skeleton and supplies the new id.
        TemplateEntity newTemplateEntity = new TemplateEntity();
        newTemplateEntity.setPersistentClassName(template.getPersistentClassName());
        newTemplateEntity.setCversion(template.getCversion());
        newTemplateEntity.setName(template.getName());
        newTemplateEntity.setFormStyle(template.getFormStyle());
        //是否添加业务默认字段
        newTemplateEntity = this.staticTemplateService.initStaticTemplate(newTemplateEntity, principal, false);
        String templateId = newTemplateEntity.getId();
        // The imported template takes the skeleton's id so that the update below writes onto that
        // row.
        template.setId(templateId);
        // Top-level children get a stub TemplateEntity holding only the new id as their parent;
        // items nested inside groups are not relinked here.
        this.addPropertiesId(template.getProperties(), templateId);
        this.addRelationsId(template.getRelations(), templateId);
        this.addGroupId(template.getGroupRelations(), templateId);
        this.addItemsId(template.getItemRelations(), templateId);
        this.addVisibilitiesId(template.getVisibility(), templateId);
        this.addEventId(template.getEvent(), templateId);
        template.setTemplateLayout(template.getTemplateLayout());
        template.setMobileTemplateLayout(template.getMobileTemplateLayout());
        template.setPrintTemplateLayout(template.getPrintTemplateLayout());
        // The update persists the imported properties, relations, groups, items, visibilities,
        // events and layouts onto the skeleton, and its result is returned.
        template = this.templateService.update(template, principal);
        return template;
    }

    private void readData(TemplateMigrateImportEntity importEntity, List<TemplateEntity> templates, List<TemplateItemExcelEntity> itemExcelEntities, List<byte[]> excelBytes, List<FrontFileEntity> frontFileEntities, List<byte[]> frontFileBytes) {
        // Reads the package in full: templates with their layouts attached, excel entities with
        // bytes, and front files with bytes, added to the caller's lists in stream order.
        Validate.notNull(importEntity, "模板迁移文件实体不能为空，请检查。");
        String fileName = importEntity.getFileName();
        String relativeLocal = importEntity.getRelativeLocal();
        //读取zip包内容
        byte[] fileBytes = this.formEngineFileService.readFileContent(relativeLocal, fileName);
        //zip包内serial.in依次记录各类数量及序列化对象，布局、excel与前端文件按记录的路径存放
        String zipFileName = "serial.in";
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fileBytes);
        String uuid = UUID.randomUUID().toString();
        //先创建一个zip文件，写入内容
        File localFile = new File(StringUtils.join(new String[]{fileRoot, "/", uuid, ".zip"}));
        try {
            if (!localFile.exists()) {
                localFile.createNewFile();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(),e);
        }
        try (FileOutputStream os = new FileOutputStream(localFile);){
            int maxLen = 4096;
            byte[] contents = new byte[maxLen];
            int realLen;
            // Copies at most 4096 bytes per read until the byte array is used up.
            while ((realLen = byteArrayInputStream.read(contents, 0, maxLen)) != -1) {
                os.write(contents,0,realLen);
            }
        } catch (IOException e) {
            localFile.delete();
            throw new IllegalArgumentException("读取保存的上传表单记录文件失败，失败原因：" + e.getMessage());
        }
        try (ZipFile zipFile = new ZipFile(localFile);){
            //表单文件
            ZipEntry zipEntry = zipFile.getEntry(zipFileName);
            InputStream is = zipFile.getInputStream(zipEntry);
            // The same allow-listed stream used by the analysis, so both read the package under
            // the same class rules.
            ObjectInputStream ois = createImportObjectInputStream(is);
            //表单个数
            Integer formSize = ois.readInt();
            Validate.isTrue(formSize >= 0, "读取的数量异常，请检查！");
            //跳过未使用的数量
            ois.readInt();
            //前端文件数量
            Integer frontFileSize = ois.readInt();
            Validate.isTrue(frontFileSize >= 0, "读取的数量异常，请检查！");
            for (int i = 0; i < formSize && formSize > 0; i++) {
                TemplateEntity templateEntity = (TemplateEntity) ois.readObject();
                //每个表单模板下对应的布局文件数量
                Integer layoutSize = ois.readInt();
                Validate.isTrue(layoutSize >= 0, "读取的数量异常，请检查！");
                //excel文件数量
                Integer excelSize = ois.readInt();
                Validate.isTrue(excelSize >= 0, "读取的数量异常，请检查！");
                // Each layout object names a zip entry that holds the real layout as another
                // serialized object; a missing entry throws and aborts the import.
                for (int layoutInt = 0; layoutInt < layoutSize; layoutInt++) {
                    TemplateLayoutEntity layout = (TemplateLayoutEntity) ois.readObject();
                    //获取zip包内压缩文件的layout文件
                    Boolean startWith = StringUtils.startsWith(layout.getRelativePath(), "/") || StringUtils.startsWith(layout.getRelativePath(), "\\");
                    String layoutPath = startWith ? layout.getRelativePath().substring(1) : layout.getRelativePath();
                    String fullLayoutFilePath = StringUtils.join(new String[]{layoutPath, "/", layout.getFileName()});
                    ZipEntry layoutFile = zipFile.getEntry(fullLayoutFilePath);
                    Validate.notNull(layoutFile, "未找到指定的布局文件[" + fullLayoutFilePath + "]，导出失败，请检查!!");
                    //赋值给Layout对应的属性
                    try (InputStream fis = zipFile.getInputStream(layoutFile);
                         ObjectInputStream objectIn = createImportObjectInputStream(fis);) {
                        //读取Layout内容
                        Object layoutObject = objectIn.readObject();
                        //赋予给对应属性
                        if (layout.getLayoutType() == 1) {
                            templateEntity.setTemplateLayout(layoutObject);
                        } else if (layout.getLayoutType() == 2) {
                            templateEntity.setMobileTemplateLayout(layoutObject);
                        } else if (layout.getLayoutType() == 3) {
                            templateEntity.setPrintTemplateLayout(layoutObject);
                        }
                    }

                }
                // Excel files are read fully into memory; each entity and its bytes are appended
                // together to keep the two lists aligned by index.
                for (int excelInt = 0; excelInt < excelSize; excelInt++) {
                    TemplateItemExcelEntity itemExcel = (TemplateItemExcelEntity) ois.readObject();
                    Boolean startWith = StringUtils.startsWith(itemExcel.getFilePath(), "/") || StringUtils.startsWith(itemExcel.getFilePath(), "\\");
                    String excelPath = startWith ? itemExcel.getFilePath().substring(1) : itemExcel.getFilePath();
                    String fullExcelFilePath = StringUtils.join(new String[]{excelPath, "/", itemExcel.getFileName()});
                    ZipEntry excelFile = zipFile.getEntry(fullExcelFilePath);
                    Validate.notNull(excelFile, "未找到指定的excel文件[" + fullExcelFilePath + "]，导入失败，请检查!!");
                    InputStream frontInput = zipFile.getInputStream(excelFile);
                    byte[] bytes1 = IOUtils.toByteArray(frontInput);
                    itemExcelEntities.add(itemExcel);
                    excelBytes.add(bytes1);

                }
                templates.add(templateEntity);
            }
            // Front files follow every template record, and each must have a zip entry or the
            // import fails; their bytes are kept aligned with the entities.
            for (int j = 0; j < frontFileSize; j++) {
                FrontFileEntity frontFile = (FrontFileEntity) ois.readObject();
                Boolean startWith = StringUtils.startsWith(frontFile.getFilePath(), "/") || StringUtils.startsWith(frontFile.getFilePath(), "\\");
                String zipFrontFilePath = startWith ? frontFile.getFilePath().substring(1) : frontFile.getFilePath();
                String frontFileZipName = StringUtils.join(new String[]{zipFrontFilePath, "/", frontFile.getFileName()});
                ZipEntry frontFileEntry = zipFile.getEntry(frontFileZipName);
                Validate.notNull(frontFileEntry, "未找到指定的前端文件[" + frontFileZipName + "]，导入失败，请检查!!");
                InputStream frontInput = zipFile.getInputStream(frontFileEntry);
                byte[] bytes1 = IOUtils.toByteArray(frontInput);
                frontFileEntities.add(frontFile);
                frontFileBytes.add(bytes1);
            }
            localFile.delete();
        } catch (IOException|ClassNotFoundException e) {
            // IO and class-resolution failures, including a refused class, surface as
            // IllegalArgumentException with the cause's message.
            throw new IllegalArgumentException("读取保存的上传表单记录文件失败，失败原因：" + e.getMessage());
        } finally {
            localFile.delete();
        }

    }

    /**
     * Package-private and static so the analysis service builds the same restricted stream; only
     * the class resolution step is changed.
     */
    static ObjectInputStream createImportObjectInputStream(InputStream is) throws IOException {
        return new ObjectInputStream(is) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Leading array brackets with an optional "L", and a trailing ";", are stripped:
                // "[Ljava.lang.String;" becomes "java.lang.String", and "[I" becomes "I".
                String className = desc.getName().replaceAll("^\\[+L?|;$", "");
                // A one-character name, left by a primitive array such as "[I", is accepted; any
                // other name must start with an allowed prefix, and the trailing dot in each
                // prefix keeps "java.lang." from matching "java.langx".
                if (className.length() != 1 && !StringUtils.startsWithAny(className, IMPORT_ALLOWED_PACKAGES)) {
                    throw new InvalidClassException(desc.getName(), "不支持导入的数据类型");
                }
                return super.resolveClass(desc);
            }
        };
    }

    private UserEntity getCurrentUser(String account) {
        // Returns a UserEntity carrying only the id of the account; an unknown account throws.
        UserVo userVo = this.userService.findByAccount(account);
        Validate.notNull(userVo, "上传模板信息时未找到当前用户信息，请检查！");
        UserEntity userEntity = new UserEntity();
        userEntity.setId(userVo.getId());
        return userEntity;
    }

    private TemplateEntity removeTemplateId(TemplateEntity template, Principal principal) {
        // Mutates the given template in place and returns it: it gets a new creation time and
        // creator, and maintainers and instances are cleared so that only the imported structure
        // is saved.
        Validate.notNull(template, "所读取表单模板数量为空，请检查！");
        template.setId(null);
        template.setCreateTime(new Date());
        template.setCreator(this.getCurrentUser(principal.getName()));
        template.setMaintainers(null);
        Set<TemplatePropertyEntity> properties = template.getProperties();
        template.setProperties(removePropertiesId(properties));

        Set<TemplateRelationEntity> relations = template.getRelations();
        template.setRelations(removeRelationsId(relations));

        Set<TemplateGroupEntity> groups = template.getGroupRelations();
        template.setGroupRelations(removeGroupId(groups));

        Set<TemplateItemEntity> items = template.getItemRelations();
        template.setItemRelations(removeItemsId(items));

        Set<TemplateEventEntity> event = template.getEvent();
        template.setEvent(removeEventId(event));

        Set<TemplateVisibilityEntity> visibilities = template.getVisibility();
        template.setVisibility(removeVisibilitiesId(visibilities));

        template.setInstances(null);
        return template;
    }

    private Set<TemplatePropertyEntity> removePropertiesId(Set<TemplatePropertyEntity> properties) {
        // An empty or null set becomes null rather than an empty set; otherwise each property
        // loses its id and all three owner links.
        if (CollectionUtils.isEmpty(properties)) {
            return null;
        }
        properties.stream().forEach((property) -> {
            property.setId(null);
            property.setCurrentTemplate(null);
            property.setCurrentGroup(null);
            property.setCurrentItem(null);
        });
        return properties;
    }

    private Set<TemplatePropertyEntity> addPropertiesId(Set<TemplatePropertyEntity> properties, String templateId) {
        // Gives each property a stub template with only the id; the caller ignores the returned
        // set and relies on the in-place change.
        if (CollectionUtils.isEmpty(properties)) {
            return null;
        }
        properties.stream().forEach((property) -> {
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            property.setCurrentTemplate(templateEntity);
        });
        return properties;
    }

    private Set<TemplateRelationEntity> removeRelationsId(Set<TemplateRelationEntity> relations) {
        // Same rule as for properties: null for empty, otherwise ids and owner links cleared.
        if (CollectionUtils.isEmpty(relations)) {
            return null;
        }
        relations.stream().forEach((relation) -> {
            relation.setId(null);
            relation.setCurrentTemplate(null);
            relation.setCurrentGroup(null);
            relation.setCurrentItem(null);
        });
        return relations;
    }

    private Set<TemplateRelationEntity> addRelationsId(Set<TemplateRelationEntity> relations, String templateId) {
        // Links relations to a stub template with the new id; empty input is left as it is.
        if (CollectionUtils.isEmpty(relations)) {
            return null;
        }
        relations.stream().forEach((relation) -> {
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            relation.setCurrentTemplate(templateEntity);
        });
        return relations;
    }

    private Set<TemplateItemEntity> removeItemsId(Set<TemplateItemEntity> items) {
        // Clears item ids and parent links, and recursively clears the item's own properties and
        // relations.
        if (CollectionUtils.isEmpty(items)) {
            return null;
        }
        items.stream().forEach((item) -> {
            item.setId(null);
            item.setParentTemplate(null);
            item.setParentGroup(null);
            Set<TemplatePropertyEntity> properties = item.getProperties();
            item.setProperties(removePropertiesId(properties));
            Set<TemplateRelationEntity> relations = item.getRelations();
            item.setRelations(removeRelationsId(relations));
        });
        return items;
    }

    private Set<TemplateItemEntity> addItemsId(Set<TemplateItemEntity> items, String templateId) {
        // Links only the items in the given set to the stub template.
        if (CollectionUtils.isEmpty(items)) {
            return null;
        }
        items.stream().forEach((item) -> {
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            item.setParentTemplate(templateEntity);
        });
        return items;
    }

    private Set<TemplateGroupEntity> removeGroupId(Set<TemplateGroupEntity> groups) {
        // Clears group ids, then the group's properties, relations and nested items through the
        // same helpers.
        if (CollectionUtils.isEmpty(groups)) {
            return null;
        }
        groups.stream().forEach((group) -> {
            group.setId(null);
            group.setParentTemplate(null);
            Set<TemplatePropertyEntity> properties = group.getProperties();
            group.setProperties(removePropertiesId(properties));
            Set<TemplateRelationEntity> relations = group.getRelations();
            group.setRelations(removeRelationsId(relations));
            Set<TemplateItemEntity> itemRelations = removeItemsId(group.getItemRelations());
            group.setItemRelations(itemRelations);
        });
        return groups;
    }

    private Set<TemplateGroupEntity> addGroupId(Set<TemplateGroupEntity> groups, String templateId) {
        // Sets only the group's parent template; items inside groups keep a null parent from
        // removeItemsId.
        if (CollectionUtils.isEmpty(groups)) {
            return null;
        }
        groups.stream().forEach((group) -> {
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            group.setParentTemplate(templateEntity);
        });
        return groups;
    }

    private Set<TemplateEventEntity> removeEventId(Set<TemplateEventEntity> events) {
        // Events lose their id and template link; an empty set becomes null.
        if (CollectionUtils.isEmpty(events)) {
            return null;
        }
        events.stream().forEach((event) -> {
            event.setId(null);
            event.setTemplate(null);
        });
        return events;
    }

    private Set<TemplateEventEntity> addEventId(Set<TemplateEventEntity> events, String templateId) {
        // Events point to a stub template with the new id.
        if (CollectionUtils.isEmpty(events)) {
            return null;
        }
        events.stream().forEach((event) -> {
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            event.setTemplate(templateEntity);
        });
        return events;
    }

    private Set<TemplateVisibilityEntity> removeVisibilitiesId(Set<TemplateVisibilityEntity> visibilities) {
        // Visibilities lose their id and template link, and their attributes and buttons are
        // cleared as well.
        if (CollectionUtils.isEmpty(visibilities)) {
            return null;
        }
        visibilities.stream().forEach((visibility) -> {
            visibility.setId(null);
            visibility.setTemplate(null);
            Set<TemplateVisibilityAttributesEntity> attributes = visibility.getAttributes();
            visibility.setAttributes(removeVisibilityAttributesId(attributes));
            Set<TemplateVisibilityButtonsEntity> buttons = visibility.getButtons();
            visibility.setButtons(removeVisibilityButtonsId(buttons));
        });
        return visibilities;
    }

    private Set<TemplateVisibilityEntity> addVisibilitiesId(Set<TemplateVisibilityEntity> visibilities, String templateId) {
        // Only the visibility itself is relinked; its attributes and buttons are not touched here.
        if (CollectionUtils.isEmpty(visibilities)) {
            return null;
        }
        visibilities.stream().forEach((visibility) -> {
            TemplateEntity templateEntity = new TemplateEntity();
            templateEntity.setId(templateId);
            visibility.setTemplate(templateEntity);
        });
        return visibilities;
    }

    private Set<TemplateVisibilityAttributesEntity> removeVisibilityAttributesId(Set<TemplateVisibilityAttributesEntity> attributes) {
        // Attributes lose their id and their link to the visibility.
        if (CollectionUtils.isEmpty(attributes)) {
            return null;
        }
        attributes.stream().forEach((attribute) -> {
            attribute.setId(null);
            attribute.setTemplateVisibility(null);
        });
        return attributes;
    }

    private Set<TemplateVisibilityButtonsEntity> removeVisibilityButtonsId(Set<TemplateVisibilityButtonsEntity> buttons) {
        // Buttons only lose their id; no owner link is cleared.
        if (CollectionUtils.isEmpty(buttons)) {
            return null;
        }
        buttons.stream().forEach((button) -> {
            button.setId(null);
        });
        return buttons;
    }
}
