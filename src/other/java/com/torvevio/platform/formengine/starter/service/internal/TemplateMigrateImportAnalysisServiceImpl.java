/*
 * Builds a dry-run report for an uploaded template migration package, changing no templates. It
 * loads the stored zip, reads the serialized header and records from its "serial.in" entry, and
 * classifies each template as create (1), update (2) or error (3) by checking it against templates
 * and persistent classes already in this system. For each front file it only checks that the
 * file's zip entry exists. The analysis row is saved first so that it has an id, then the
 * per-template items are linked to it and saved, and the item set is attached to the returned
 * analysis. TemplateMigrateImportServiceImpl supplies the restricted deserializing stream and also
 * re-runs this analysis during execution.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.FrontFileEntity;
import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisEntity;
import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisItemEntity;
import com.torvevio.platform.formengine.entity.TemplateMigrateImportEntity;
import com.torvevio.platform.formengine.starter.repository.TemplateMigrateImportAnalysisRepository;
import com.torvevio.platform.formengine.starter.service.KuiperStaticPersistentService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.file.FormEngineFileService;
import com.torvevio.platform.formengine.starter.service.migrate.TemplateMigrateImportAnalysisItemService;
import com.torvevio.platform.formengine.starter.service.migrate.TemplateMigrateImportAnalysisService;
import com.torvevio.platform.formengine.starter.service.migrate.TemplateMigrateImportService;
import com.torvevio.platform.saturn.model.PersistentClass;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 模板迁移导入分析服务具体实现类
 *
 */
@Service("TemplateMigrateImportAnalysisServiceImpl")
public class TemplateMigrateImportAnalysisServiceImpl implements TemplateMigrateImportAnalysisService {

    /**
     * Root directory for the temporary zip copy; analysis writes the package to fileRoot + "/" +
     * random UUID + ".zip" and deletes it afterwards.
     */
    @Value("${kuiper.file.fileRoot}")
    private String fileRoot;

    @Autowired
    private TemplateMigrateImportAnalysisRepository templateMigrateImportAnalysisRepository;

    @Autowired
    private TemplateMigrateImportService templateMigrateImportService;

    @Autowired
    private TemplateService templateService;

    @Autowired
    private FormEngineFileService formEngineFileService;

    @Autowired
    private TemplateMigrateImportAnalysisItemService templateMigrateImportAnalysisItemService;

    @Autowired
    private KuiperStaticPersistentService kuiperStaticPersistentService;

    @Override
    public List<TemplateMigrateImportAnalysisEntity> findByImport(String importId) {
        // A blank import id returns null without querying, so callers must handle null as well as
        // an empty list.
        if (StringUtils.isBlank(importId)) {
            return null;
        }
        return templateMigrateImportAnalysisRepository.findByImport(importId);
    }

    @Override
    public TemplateMigrateImportAnalysisEntity findDetailById(String id) {
        // A blank id returns null rather than throwing.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return templateMigrateImportAnalysisRepository.findDetailById(id);
    }

    @Override
    @Transactional
    public TemplateMigrateImportAnalysisEntity analysis(String templateMigrateImportId) {
        // The id must be non-blank and must resolve to a stored upload record, or Validate throws
        // before any file is read.
        Validate.notBlank(templateMigrateImportId, "传入表单上传记录ID不能为空！");
        TemplateMigrateImportEntity recordEntity = templateMigrateImportService.findById(templateMigrateImportId);
        Validate.notNull(recordEntity, "传入表单上传记录不能为空");
        String fileName = recordEntity.getFileName();
        String relativeLocal = recordEntity.getRelativeLocal();
        // 读取文件内容
        byte[] fileBytes = formEngineFileService.readFileContent(relativeLocal, fileName);
        // The analysis entity stays unsaved until every template and front file has been read, so
        // a failure part way through persists nothing.
        TemplateMigrateImportAnalysisEntity analysisEntity = new TemplateMigrateImportAnalysisEntity();
        TemplateMigrateImportEntity importEntity = templateMigrateImportService.findById(templateMigrateImportId);
        Validate.notNull(importEntity, "分析传入的迁移上传信息为空！");
        analysisEntity.setTemplateMigrateImportEntity(importEntity);
        // 准备Item对象
        List<TemplateMigrateImportAnalysisItemEntity> items = new ArrayList<>();
        // 准备流对象
        String zipFileName = "serial.in";
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fileBytes);
        // 4. 获取UUID
        String uuid = UUID.randomUUID().toString();
        // ZipFile needs a file on disk, so the in-memory bytes are copied to a uniquely named
        // temporary file first; the random UUID keeps concurrent analyses from sharing a path.
        File localFile = new File(StringUtils.join(new String[]{fileRoot, "/",uuid, ".zip"}));
        try{
            if (!localFile.exists()) {
                localFile.createNewFile();
            }
        } catch (IOException e){
            throw new IllegalArgumentException(e.getMessage(),e);
        }
        try (FileOutputStream os = new FileOutputStream(localFile)) {
            int realLen;
            int maxLen = 1024 * 4;
            byte[] contents = new byte[maxLen];
            // Copies in chunks of at most 4096 bytes; a 10000-byte package is written as 4096,
            // 4096 and 1808 bytes, and read returns -1 once the array is used up.
            while ((realLen = byteArrayInputStream.read(contents, 0, maxLen)) != -1) {
                os.write(contents, 0, realLen);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("解析上传文件模板数据失败，原因：" + e.getMessage());
        }
        try (ZipFile zipFile = new ZipFile(localFile)) {
            ZipEntry zipEntry = zipFile.getEntry(zipFileName);
            // A package without the "serial.in" entry is rejected outright instead of producing an
            // empty analysis.
            Validate.isTrue(zipEntry != null, "上传文件中缺少序列化内容，请检查！");
            InputStream is = zipFile.getInputStream(zipEntry);
            // 8.1. 为解析序列化内容的流对象ObjectInputSteam初始化
            ObjectInputStream ois = TemplateMigrateImportServiceImpl.createImportObjectInputStream(is);
            // 8.2. 读取模板的List.size
            Integer formSize = ois.readInt();
            Validate.isTrue(formSize >= 0, "读取的数量异常，请检查！");
            // 跳过此处不使用的数量
            ois.readInt();
            Integer frontFileSize = ois.readInt();
            Validate.isTrue(frontFileSize >= 0, "读取的数量异常，请检查！");
            analysisEntity.setTemplateTotalNum(formSize);
            // 8.3. 循环读取所有的模板实体、excelentity以及在设计器状态时候的Exists
            for (int i = 0; i < formSize && formSize > 0; i++) {
                TemplateMigrateImportAnalysisItemEntity item = new TemplateMigrateImportAnalysisItemEntity();
                TemplateEntity templateEntity = (TemplateEntity) ois.readObject();
                // May set status 2 or 3 and append messages; a null entity is marked 3 and keeps
                // no code, version or name.
                validTemplateEntity(item, templateEntity);
                if (templateEntity != null) {
                    // 设置本条记录item的CODE,VERSION,FORMTYPE,NAME
                    item.setCode(templateEntity.getCode());
                    item.setCversion(templateEntity.getCversion());
                    // 0:其他类型模板，1表单模分析板
                    item.setFormType(1);
                    item.setName(templateEntity.getName());
                }
                Integer layoutSize = ois.readInt();
                Validate.isTrue(layoutSize >= 0,"读取的数量异常，请检查！");
                Integer excelEntitySize = ois.readInt();
                Validate.isTrue(excelEntitySize >= 0,"读取的数量异常，请检查！");
                // 7. 效验LayOut的List.size()
                this.validLayoutSize(item, layoutSize);
                // Layout and excel objects are read and discarded only to move the stream to the
                // next template; their zip entries are not checked here.
                for (int i1 = 0; layoutSize != null && i1 < layoutSize; i1++) {
                    ois.readObject();
                }
                for(int i1 = 0;excelEntitySize != null && i1 < excelEntitySize;i1++){
                    ois.readObject();
                }
                items.add(item);
            }
            // 设置此次记录的统计数据
            Integer createNum = 0;
            Integer updateNum = 0;
            Integer errorNum = 0;
            // Status 1 counts as create, 2 as update and 3 as error; an item with any other status
            // is counted in none of the three.
            for (TemplateMigrateImportAnalysisItemEntity item : items) {
                if (item.getMigrateStatus() == 1) {
                    createNum++;
                }
                if (item.getMigrateStatus() == 2) {
                    updateNum++;
                }
                if (item.getMigrateStatus() == 3) {
                    errorNum++;
                }
            }
            // 存入分析实体
            analysisEntity.setTemplateCreateNum(createNum);
            analysisEntity.setTemplateUpdateNum(updateNum);
            analysisEntity.setTemplateErrorNum(errorNum);
            // 前端文件
            Integer frontCreateNum = 0;
            Integer frontErrorNum = 0;
            // Front files are only looked up by path. A filePath of "/front/js" with fileName
            // "a.js" loses its one leading slash or backslash and becomes the entry
            // "front/js/a.js"; a missing entry counts as an error, not an exception.
            for (int j = 0; j < frontFileSize; j++) {
                // 读取文件对象
                FrontFileEntity frontFileEntity = (FrontFileEntity) ois.readObject();
                Validate.notNull(frontFileEntity, "读取前端文件Entity时出错，请检查！");
                Boolean startWith = StringUtils.startsWith(frontFileEntity.getFilePath(), "/") || StringUtils.startsWith(frontFileEntity.getFilePath(), "\\");
                final String zipFrontFilePath = startWith ? frontFileEntity.getFilePath().substring(1) : frontFileEntity.getFilePath();
                String frontFileZipPath = StringUtils.join(new String[] {zipFrontFilePath, "/", frontFileEntity.getFileName()});
                ZipEntry frontFileEntry = zipFile.getEntry(frontFileZipPath);
                if (frontFileEntry == null) {
                    frontErrorNum++;
                } else {
                    frontCreateNum++;
                }
            }
            analysisEntity.setFrontFileCreateNum(frontCreateNum);
            analysisEntity.setFrontFileErrorNum(frontErrorNum);
            // 此处保存的目的是，将此次分析对象的ID生成，然后绑定入Item对象
            analysisEntity = templateMigrateImportAnalysisRepository.saveAndFlush(analysisEntity);
            for (TemplateMigrateImportAnalysisItemEntity item : items) {
                item.setAnalysisEntity(analysisEntity);
            }
            items = templateMigrateImportAnalysisItemService.save(items);
            // Items are collected into a HashSet, so how duplicates collapse depends on the item's
            // equals and hashCode.
            Set<TemplateMigrateImportAnalysisItemEntity> setItems = new HashSet<>(items);
            analysisEntity.setAnalysisItemEntities(setItems);
            localFile.delete();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("解析上传文件模板数据失败，原因：" + e.getMessage());
        } finally {
            localFile.delete();
        }
        return analysisEntity;
    }

    /**
     * 判断模板相关表达式，校验模板并录入item的相关参数
     *
     * @param itemEntity
     * @param templateEntity
     */
    public void validTemplateEntity(TemplateMigrateImportAnalysisItemEntity itemEntity, TemplateEntity templateEntity) {
        // A null template is recorded as an error item rather than thrown, and later templates are
        // still analyzed; concat requires the item's message to start non-null.
        if (templateEntity == null) {
            itemEntity.setMigrateStatus(3);
            itemEntity.setMessage(itemEntity.getMessage().concat("此模板实体为空。"));
            return;
        }
        // The code is replaced by the persistent class name, so the existence lookup and the
        // item's code both use that name.
        templateEntity.setCode(templateEntity.getPersistentClassName());
        // A blank code or a type other than "static" throws and aborts the whole analysis instead
        // of marking just this item.
        Validate.notBlank(templateEntity.getCode(), StringUtils.join(new String[]{"迁移时表单模板code不能为空！", "ID:", templateEntity.getId(), ",相关版本：", templateEntity.getCversion()}));
        Validate.isTrue(StringUtils.equals(templateEntity.getType(), "static"), StringUtils.join(new String[]{"迁移的表单模板必须为静态模板！错误模板ID：", templateEntity.getId()}));
        // 根据传入的数码按code从数据库中查找此模板
        List<TemplateEntity> exist = templateService.findByCode(templateEntity.getCode());
        // 进行过滤，将Code相同，version相同的过滤出来
        if (!CollectionUtils.isEmpty(exist)) {
            // Only existing templates with the same code and the same version count as a match;
            // the same code with a different version leaves the status untouched.
            exist = exist.stream().filter(o -> StringUtils.equals(o.getCversion(), templateEntity.getCversion())).collect(Collectors.toList());
        }
        if (!CollectionUtils.isEmpty(exist)) {
            itemEntity.setMigrateStatus(2);
            itemEntity.setMessage(itemEntity.getMessage().concat("此模板编号已存在，将进行覆盖。"));
        }
        // 第三步验证持久类名是否存在
        String persistentClassName = templateEntity.getPersistentClassName();
        // The persistent class must resolve in this system; a failure sets status 3, which
        // overrides an earlier 2, and messages accumulate so one item can report several problems.
        if (StringUtils.isBlank(persistentClassName)) {
            itemEntity.setMigrateStatus(3);
            itemEntity.setMessage(itemEntity.getMessage().concat("该表单模板在对应静态模型名为空，请检查。"));
        } else {
            PersistentClass persistentClass = kuiperStaticPersistentService.findByPersistentClass(persistentClassName);
            if (null == persistentClass) {
                itemEntity.setMigrateStatus(3);
                itemEntity.setMessage(itemEntity.getMessage().concat("未找到该表单模板在本系统内的对应静态模型，请检查。"));
            }
        }
    }

    /**
     * A layout count that is null or outside 1 to 3 marks the item as an error, so 0 or 4 fails
     * while 1, 2 and 3 leave the status unchanged.
     */
    private void validLayoutSize(TemplateMigrateImportAnalysisItemEntity itemEntity, Integer layoutSize) {
        if (null == layoutSize) {
            itemEntity.setMigrateStatus(3);
            itemEntity.setMessage(itemEntity.getMessage().concat("此模板缺少布局信息数量！"));
            return;
        }
        if (layoutSize < 1 || layoutSize > 3) {
            itemEntity.setMigrateStatus(3);
            itemEntity.setMessage(itemEntity.getMessage().concat("此模板布局信息数量异常（不在1-3之间），请检查！"));
            return;
        }
    }
}
