/*
 * Builds in-memory zip archives that export list templates, page flows, form templates and front
 * files, and records each finished export as a history entry. Each export method picks its
 * entities either by the given ids, after checking that every id exists, or all of them when no
 * ids are given, and returns an empty array when nothing is found. Otherwise it Java-serializes
 * the entity list into one ".in" entry and copies each stored file the entities reference into the
 * archive. It then finishes the zip and saves a history record through the Spring bean, so the
 * transactional save applies. findDetailsByDataType reads that history back for the current
 * application name.
 */
package com.torvevio.platform.kuiper.starter.service.migrate.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.MigrateDataTypeEnum;
import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.ZipFileUtils;
import com.torvevio.platform.kuiper.entity.FrontFileEntity;
import com.torvevio.platform.kuiper.entity.ListTemplateEntity;
import com.torvevio.platform.core.entity.MigrateExportEntity;
import com.torvevio.platform.kuiper.entity.PageEntity;
import com.torvevio.platform.kuiper.entity.PageEventEntity;
import com.torvevio.platform.kuiper.entity.PageFlowEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateEventEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemExcelEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.common.enums.TemplateLayoutTypeEnum;
import com.torvevio.platform.core.repository.migrate.MigrateExportRepository;
import com.torvevio.platform.kuiper.starter.service.FrontFileSevice;
import com.torvevio.platform.kuiper.starter.service.ListTemplateService;
import com.torvevio.platform.kuiper.starter.service.PageFlowService;
import com.torvevio.platform.kuiper.starter.service.TemplateItemExcelService;
import com.torvevio.platform.kuiper.starter.service.TemplateLayoutService;
import com.torvevio.platform.kuiper.starter.service.migrate.MigrateExportService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipOutputStream;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 数据导出历史记录的Service实现类；
 * </p>
 *
 */
@Service("kuiperMigrateExportService")
public class MigrateExportServiceImpl implements MigrateExportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MigrateExportServiceImpl.class);

    /**
     *
     * 数据导出历史记录的Repository（DAO）接口类；
     */
    @Autowired
    private MigrateExportRepository migrateExportRepository;

    /**
     * Used only by the private save to fetch this service's own Spring bean instead of calling the
     * public save on this.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private UserService userService;
    @Autowired
    private PageFlowService pageFlowService;
    @Autowired
    private TemplateService templateService;
    @Autowired
    private VenusFileService venusFileService;
    @Autowired
    private ListTemplateService listTemplateService;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;
    @Autowired
    private TemplateLayoutService templateLayoutService;
    @Autowired
    private TemplateItemExcelService templateItemExcelService;
    @Autowired
    private FrontFileSevice frontFileSevice ;

    /**
     * Supplies the application name that save stores as the project name and findDetailsByDataType
     * filters by.
     */
    @Autowired
    private PlatformContext platformContext;

    @Override
    @Transactional
    public MigrateExportEntity save(MigrateExportEntity export) {
        Validate.notNull(export.getDataType(), "数据类型不能为空");
        UserVo user = SecurityUtils.getCurrentUser();
        export.setCreateTime(new Date());
        export.setCreateUser(user);
        export.setCreator(user.getAccount());
        export.setProjectName(platformContext.getAppName());
        return migrateExportRepository.save(export);
    }

    /**
     * Wraps an export's data type and the comma-joined ids into a new history entity. With
     * StringUtils.join, ids {"a","b"} become "a,b", an empty array becomes "" and a null array
     * stays null, so an export of everything stores no id list.
     */
    private MigrateExportEntity save(Integer dataType, String datas) {
        Validate.notNull(dataType, "数据类型不能为空");
        MigrateExportEntity export = new MigrateExportEntity();
        export.setDataType(dataType);
        export.setDatas(datas);
        // Going through the bean rather than this.save lets the Spring proxy apply @Transactional;
        // a self-call would bypass it.
        MigrateExportService migrateExportService = applicationContext.getBean(MigrateExportService.class);
        return migrateExportService.save(export);
    }

    @Override
    public List<MigrateExportEntity> findDetailsByDataType(Integer dataType) {
        // A null type yields an empty list rather than querying.
        if (dataType == null) {
            return Lists.newArrayList();
        }
        List<MigrateExportEntity> exports = null;
        String projectName = platformContext.getAppName();
        // A blank application name switches to a separate repository query that matches records
        // saved without a project name.
        if (StringUtils.isNotBlank(projectName)) {
            exports = migrateExportRepository.findByDataTypeAndProjectName(dataType, projectName);
        } else {
            exports = migrateExportRepository.findByDataTypeAndBlankProjectName(dataType);
        }
        if (CollectionUtils.isEmpty(exports)) {
            return Lists.newArrayList();
        }
        // Caches users per creator account so each distinct account is looked up once, e.g. five
        // records from two accounts cost two findByAccount calls. A null result is stored but
        // reads back as a miss, so it is queried again.
        Map<String, UserVo> userCache = new HashMap<>();
        for (MigrateExportEntity export : exports) {
            String creator = export.getCreator();
            UserVo user = userCache.get(creator);
            if (user == null) {
                user = userService.findByAccount(creator);
                userCache.put(creator, user);
            }
            export.setCreateUser(user);
        }

        return exports;
    }

    @Override
    public byte[] exportListTempate(String[] ids) {
        List<ListTemplateEntity> templates;
        // With no ids, every enabled list template is exported.
        if (ArrayUtils.isEmpty(ids)) {
            ListTemplateEntity condition = new ListTemplateEntity();
            condition.setTstatus(NormalStatusEnum.ENABLE.getStatus());
            templates = listTemplateService.findAllByConditions(condition);
        } else {
            // The count must equal the number of ids, e.g. three ids with only two matching
            // records fail with IllegalArgumentException before anything is written.
            int count = listTemplateService.countByIds(ids);
            Validate.isTrue(ids.length == count, "指定导出的数据视图信息与数据库存储的信息不符，请检查");
            templates = listTemplateService.findByIds(ids);
        }

        // Nothing to export returns a zero-length array, and no history record is saved.
        if (CollectionUtils.isEmpty(templates)) {
            return new byte[0];
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zos = new ZipOutputStream(baos);) {
            try (ByteArrayOutputStream objBaos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(objBaos);) {
                // The whole template list is serialized as one object into the "listTemplate.in"
                // entry. The importer depends on this entry name and layout.
                oos.writeObject(templates);
                ZipFileUtils.writeZipFile(zos, "listTemplate.in", objBaos.toByteArray());
            }

            // Each template's stored file is copied in; a missing or empty file throws and aborts
            // the whole export.
            for (ListTemplateEntity template : templates) {
                writeFileToZip(zos, template.getRelativePath(), template.getFileName(),
                        String.format("未找到模版文件：编码=%s，版本=%s", template.getCode(), template.getCversion()));
            }

            // finish writes the zip's central directory; reading baos before this would give an
            // incomplete archive.
            zos.finish();

            // History is saved only after the archive is complete, so a failed export leaves no
            // record.
            save(MigrateDataTypeEnum.LIST_TEMPLATE.getType(), StringUtils.join(ids, ","));
            return baos.toByteArray();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] exportPageFlow(String[] ids) {
        List<PageFlowEntity> pageFlows;
        // Unlike the template exports, an empty id list exports every page flow without a status
        // filter.
        if (ArrayUtils.isEmpty(ids)) {
            pageFlows = pageFlowService.findAll();
        } else {
            long count = pageFlowService.countByIds(ids);
            Validate.isTrue(count == ids.length, "指定导出的数据视图信息与数据库存储的信息不符，请检查");
            pageFlows = pageFlowService.findDetailsByIds(ids);
        }

        if (CollectionUtils.isEmpty(pageFlows)) {
            return new byte[0];
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zos = new ZipOutputStream(baos);) {

            try (ByteArrayOutputStream objBaos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(objBaos);) {
                oos.writeObject(pageFlows);
                ZipFileUtils.writeZipFile(zos, "pageFlow.in", objBaos.toByteArray());
            }

            // Adds the flow files, their pages and the pages' event files after the serialized
            // "pageFlow.in" entry.
            writePageFlowFile(zos, pageFlows);

            zos.finish();

            save(MigrateDataTypeEnum.PAGE_FLOW.getType(), StringUtils.join(ids, ","));
            return baos.toByteArray();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public byte[] exportFormTemplate(String[] ids) {
        List<TemplateEntity> templates;
        // With no ids, only enabled form templates are exported.
        if (ArrayUtils.isEmpty(ids)) {
            TemplateEntity condition = new TemplateEntity();
            condition.setTstatus(NormalStatusEnum.ENABLE.getStatus());
            templates = templateService.findAllByConditions(condition);
        } else {
            int count = templateService.countByIds(ids);
            Validate.isTrue(count == ids.length, "指定导出的数据视图信息与数据库存储的信息不符，请检查");
            templates = templateService.findDetailsByIds(ids);
        }

        if (CollectionUtils.isEmpty(templates)) {
            return new byte[0];
        }

        // Passes the loaded templates with a whitelist of nested property paths. The returned
        // collection, not the loaded entities, is what gets layouts attached, serialized and
        // written.
        Collection<TemplateEntity> collection = nebulaToolkitService.copyCollectionByWhiteList(templates, TemplateEntity.class, TemplateEntity.class, HashSet.class, ArrayList.class, new String[]{
                "properties",
                "properties.currentGroup",
                "properties.currentItem",
                "relations",
                "relations.currentView",
                "relations.currentGroup",
                "relations.currentItem",
                "itemRelations.parentGroup",
                "itemRelations.properties",
                "itemRelations.relations",
                "itemRelations.relations.currentView",
                "event",
                "visibility",
                "visibility.attributes",
                "visibility.buttons",
                "maintainers"
        });
        List<TemplateEntity> exportTemplates = new ArrayList<>(collection);

        // 根据已有的数据，进行字段填充
        loadFormTemplateLayout(exportTemplates);

        // Looks up the item import spreadsheets per template before the zip is opened.
        Map<String, List<TemplateItemExcelEntity>> templateItemExcel = getTemplateItemExcel(exportTemplates);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ZipOutputStream zos = new ZipOutputStream(baos);) {

            try (ByteArrayOutputStream objBaos = new ByteArrayOutputStream();
                 ObjectOutputStream oos = new ObjectOutputStream(objBaos);) {
                // Two objects go into "formTemplate.in" in this order, the template list and then
                // the spreadsheet map, so a reader must read them in the same order.
                oos.writeObject(exportTemplates);
                oos.writeObject(templateItemExcel);
                ZipFileUtils.writeZipFile(zos, "formTemplate.in", objBaos.toByteArray());
            }

            writeTemplateFile(zos, exportTemplates, templateItemExcel);

            zos.finish();

            save(MigrateDataTypeEnum.FORM_TEMPLATE.getType(), StringUtils.join(ids, ","));
            return baos.toByteArray();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Writes each template's event files, skipping templates without events, then every item
     * spreadsheet file in the map. Any missing file aborts the export.
     */
    private void writeTemplateFile(ZipOutputStream zos, List<TemplateEntity> exportTemplates, Map<String, List<TemplateItemExcelEntity>> templateItemExcel) throws IOException {
        for (TemplateEntity template : exportTemplates) {
            Set<TemplateEventEntity> events = template.getEvent();

            if (CollectionUtils.isEmpty(events)) {
                continue;
            }

            for (TemplateEventEntity event : events) {
                writeFileToZip(zos, event.getRelativePath(), event.getFileName(),
                        String.format("未找到表单模版的事件内容：%s/%s", event.getRelativePath(), event.getFileName()));
            }
        }

        for (List<TemplateItemExcelEntity> value : templateItemExcel.values()) {
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }

            for (TemplateItemExcelEntity excel : value) {
                writeFileToZip(zos, excel.getFilePath(), excel.getFileName(),
                        String.format("未找到表单明细导入模版：%s/%s", excel.getFilePath(), excel.getFileName()));
            }
        }
    }

    /**
     * Keys spreadsheet lists by "code|version", e.g. code "order" version "1.0" gives "order|1.0".
     * A later template with the same code and version replaces the earlier entry, and a template
     * without spreadsheets still gets its key with whatever list the service returns.
     */
    private Map<String, List<TemplateItemExcelEntity>> getTemplateItemExcel(List<TemplateEntity> exportTemplates) {
        Map<String, List<TemplateItemExcelEntity>> excelMap = new HashMap<>();
        for (TemplateEntity template : exportTemplates) {
            List<TemplateItemExcelEntity> itemExcels = templateItemExcelService.findByTemplate(template.getId());
            String key = String.format("%s|%s", template.getCode(), template.getCversion());
            excelMap.put(key, itemExcels);
        }
        return excelMap;
    }

    /**
     * A PC layout is mandatory and its absence throws, naming the template code and version.
     * Mobile and print layouts may be null and are set as returned.
     */
    private void loadFormTemplateLayout(List<TemplateEntity> exportTemplates) {
        for (TemplateEntity template : exportTemplates) {
            JSONObject pcLayout = templateLayoutService.findDetailsByTemplateId(template.getId(), TemplateLayoutTypeEnum.PC.getType());
            Validate.notNull(pcLayout, "未找到表单模版的布局文件：模版编号=%s, 版本号=%s", template.getCode(), template.getCversion());
            JSONObject mobileLayout = templateLayoutService.findDetailsByTemplateId(template.getId(), TemplateLayoutTypeEnum.MOBILE.getType());
            JSONObject printLayout = templateLayoutService.findDetailsByTemplateId(template.getId(), TemplateLayoutTypeEnum.PRINT.getType());
            template.setTemplateLayout(pcLayout);
            template.setMobileTemplateLayout(mobileLayout);
            template.setPrintTemplateLayout(printLayout);
        }
    }

    /**
     * Walks three levels: writes each page flow's file, then each of its pages' files, then each
     * page's event files. Flows without pages and pages without events are skipped at that level.
     */
    private void writePageFlowFile(ZipOutputStream zos, List<PageFlowEntity> pageFlows) throws IOException {
        for (PageFlowEntity pageFlow : pageFlows) {
            writeFileToZip(zos, pageFlow.getRelativePath(), pageFlow.getFileName(),
                    String.format("未找到页面流文件：%s", pageFlow.getCode()));
            Set<PageEntity> pages = pageFlow.getPages();
            if (CollectionUtils.isEmpty(pages)) {
                continue;
            }

            for (PageEntity page : pages) {
                writeFileToZip(zos, page.getRelativePath(), page.getFileName(),
                        String.format("未找到页面文件：%s", page.getCode()));

                Set<PageEventEntity> events = page.getEvents();
                if (CollectionUtils.isEmpty(events)) {
                    continue;
                }

                for (PageEventEntity event : events) {
                    writeFileToZip(zos, event.getRelativePath(), event.getFileName(),
                            String.format("未找到事件文件：%s", event.getEventId()));
                }
            }
        }
    }

    /**
     * Reads the file from storage by relative path and name and stores it in the archive under the
     * same path and name. Null or zero-length content throws IllegalArgumentException, with the
     * caller's message plus the path and name, so no empty entries are ever written.
     */
    private void writeFileToZip(ZipOutputStream zos, String relativePath, String fileName, String errorMsg) throws IOException {
        byte[] pageBytes = venusFileService.readFileContent(relativePath, fileName);
        Validate.isTrue(ArrayUtils.isNotEmpty(pageBytes), "%s, {文件路径：%s,文件名:%s}", errorMsg, relativePath, fileName);
        ZipFileUtils.writeZipFile(zos, relativePath, fileName, pageBytes);
    }

    @Override
    public byte[] exportFrontFile(String[] frontFileIds) {
        List<FrontFileEntity> frontFiles ;
        // Null or empty ids export every front file; otherwise the count must match the number of
        // ids.
        if(frontFileIds ==null || frontFileIds.length ==0){
            frontFiles = frontFileSevice.findAll();
        }else{
            int count = frontFileSevice.countByIds(frontFileIds);
            Validate.isTrue(count == frontFileIds.length, "指定导出的编码规则信息与数据库存储的信息不符，请检查") ;
            // The service returns a set, which is copied into a list so the serialized form
            // matches the export-all branch.
            Set<FrontFileEntity> detailsByIds = frontFileSevice.findByIds(frontFileIds);
            frontFiles = Lists.newArrayList(detailsByIds);
        }

        if (CollectionUtils.isEmpty(frontFiles)) {
            return new byte[0];
        }
        // Unlike the other exports, the file entries are written first and the serialized
        // "frontFile.in" entry comes last. Files are read inline with a generic error message that
        // omits the path.
        try (ByteArrayOutputStream fullZipBis = new ByteArrayOutputStream();) {
            try (ZipOutputStream zipf = new ZipOutputStream(fullZipBis);) {
                try (ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
                    try (ObjectOutputStream oos = new ObjectOutputStream(bos);) {
                        oos.writeObject(frontFiles);
                        for (FrontFileEntity frontFile : frontFiles) {
                            String relativePath = frontFile.getFilePath();
                            String fileName = frontFile.getFileName() ;
                            byte[] bytes = venusFileService.readFileContent(relativePath, fileName);
                            // Missing or empty content throws IllegalArgumentException and
                            // abandons the archive under construction.
                            Validate.isTrue(bytes !=null && bytes.length>0 , "未找到指定文件的内容，请检查！！") ;
                            ZipFileUtils.writeZipFile(zipf,relativePath, fileName,bytes);
                        }
                        ZipFileUtils.writeZipFile(zipf, "frontFile.in", bos.toByteArray());
                    }
                }
                // The history record is saved only after the zip is finished, just before its
                // bytes are returned.
                zipf.finish();
                save(MigrateDataTypeEnum.FRONT_FILE.getType(), StringUtils.join(frontFileIds, ","));
                return fullZipBis.toByteArray();
            }
        } catch (IOException e) {
            // The IOException is rethrown without being logged and without its cause, keeping only
            // its message.
            throw new IllegalArgumentException(e.getMessage()) ;
        }
    }
}
