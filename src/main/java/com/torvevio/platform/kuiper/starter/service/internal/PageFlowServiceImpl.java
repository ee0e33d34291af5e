/*
 * Manages page flow records by creating, updating, looking them up, deleting and importing them.
 * Each flow's JSON content lives in a file written through the file service, while the repository
 * row keeps the metadata and that file's path and name. Create and update validate input, stamp
 * the current user and time, write the content file, flush the entity, then pass the flow's pages
 * to the page service. Detail lookups rebuild users, file content and pages after the repository
 * query. Import reads a serialized list of flows from the zip entry "pageFlow.in" through a stream
 * that resolves only classes under listed prefixes, then decides per flow by code and execute mode
 * whether to skip, update or create, taking all content from files in the same zip.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.ImportExecuteModeEnum;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.common.util.ZipFileUtils;
import com.torvevio.platform.kuiper.entity.PageEntity;
import com.torvevio.platform.kuiper.entity.PageEventEntity;
import com.torvevio.platform.kuiper.entity.PageFlowEntity;
import com.torvevio.platform.kuiper.starter.repository.PageFlowRepository;
import com.torvevio.platform.kuiper.starter.service.PageFlowService;
import com.torvevio.platform.kuiper.starter.service.PageService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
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
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("PageFlowServiceImpl")
public class PageFlowServiceImpl implements PageFlowService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PageFlowServiceImpl.class);

    private static final String JSON_FILE_SUFFIX = "json";

    private static final String SAVE_LOCATION = "/pageFlow/json/";

    /**
     * Package prefixes checked against every class name met while deserializing import data; a
     * class matching none of them is refused before it is loaded.
     */
    private static final String[] IMPORT_CLASS_PREFIXES = {"java.", "com.torvevio.platform.", "org.hibernate.collection."};

    @Autowired
    private PageFlowRepository pageFlowRepository;

    @Autowired
    private UserService userService;

    @Autowired
    private VenusFileService kuiperFileService;

    @Autowired
    private PageService pageService;

    @Autowired
    private PlatformContext platformContext;

    @Override
    @Transactional
    public PageFlowEntity create(PageFlowEntity pageFlowEntity, Principal principal) {
        // Runs first, so an entity that already has an id, or whose name or code is taken, is
        // rejected before any file is written.
        this.createValidation(pageFlowEntity, principal);

        UserVo user = SecurityUtils.getCurrentUser();
        Date nowDate = new Date();
        pageFlowEntity.setCreateTime(nowDate);
        pageFlowEntity.setModifyTime(nowDate);
        pageFlowEntity.setCreateUser(user);
        pageFlowEntity.setModifyUser(user);
        pageFlowEntity.setCreator(user.getAccount());
        pageFlowEntity.setModifier(user.getAccount());
        // createValidation checks name uniqueness against this same app name, so a flow's name
        // only has to be unique within its project.
        pageFlowEntity.setProjectName(this.platformContext.getAppName());
        // Must come before saveAndFlush because saveFile sets fileName and relativePath on the
        // entity, and those fields are then persisted with the row.
        this.saveFile(pageFlowEntity);
        this.pageFlowRepository.saveAndFlush(pageFlowEntity);
        // Pages are saved only after the flow row is flushed, and are skipped entirely when the
        // set is null or empty.
        if(!CollectionUtils.isEmpty(pageFlowEntity.getPages())) {
            this.pageService.save(pageFlowEntity,pageFlowEntity.getPages());
        }
        return pageFlowEntity;
    }

    @Override
    @Transactional
    public PageFlowEntity update(PageFlowEntity pageFlowEntity, Principal principal) {
        this.updateValidation(pageFlowEntity, principal);

        UserVo user = SecurityUtils.getCurrentUser();
        // Reloads the stored record with details, so its pageFlowContent is the current file
        // content read back through loadDetails; the comparison below is made against that.
        PageFlowEntity updatePageFlow = this.findDetailsById(pageFlowEntity.getId());
        Validate.notNull(updatePageFlow, "当前更新对象不存在!");
        updatePageFlow.setModifyTime(new Date());
        updatePageFlow.setModifyUser(user);
        updatePageFlow.setModifier(user.getAccount());
        updatePageFlow.setName(pageFlowEntity.getName());
        // A blank comment keeps the stored one, while name, page count and line count are always
        // overwritten.
        if (StringUtils.isNotBlank(pageFlowEntity.getComment())) {
            updatePageFlow.setComment(pageFlowEntity.getComment());
        }
        updatePageFlow.setPageCount(pageFlowEntity.getPageCount());
        updatePageFlow.setLineCount(pageFlowEntity.getLineCount());
        // The file is rewritten only when the content differs, and it reuses the stored path and
        // name, so a flow's file location never changes after creation.
        if (!pageFlowEntity.getPageFlowContent().equals(updatePageFlow.getPageFlowContent())) {
            updatePageFlow.setPageFlowContent(pageFlowEntity.getPageFlowContent());

            byte[] pageFlowContent = pageFlowEntity.getPageFlowContent().getBytes(StandardCharsets.UTF_8);
            String fileName = updatePageFlow.getFileName();
            this.kuiperFileService.saveFile(updatePageFlow.getRelativePath(), fileName, fileName, pageFlowContent);
        }
        this.pageFlowRepository.saveAndFlush(updatePageFlow);
        // Unlike create, this runs even when the incoming page set is null or empty.
        this.pageService.save(pageFlowEntity,pageFlowEntity.getPages());
        return updatePageFlow;
    }

    private void saveFile(PageFlowEntity pageFlow) {
        // Files are grouped by day, e.g. /pageFlow/json/<yyyyMMdd>/7/<uuid>.json.
        String folderName = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String renameImage = UUID.randomUUID().toString();
        // 页面流JSON 文件名及保存的路径
        String fileRename = renameImage + "." + JSON_FILE_SUFFIX;
        // nextInt(100) % 10 yields 0 to 9, e.g. 47 gives 7, which spreads one day's files over ten
        // subfolders; the path has no trailing slash.
        String relativePath = StringUtils.join(SAVE_LOCATION, folderName, "/", new Random().nextInt(100) % 10);


        byte[] pageFlowContent = pageFlow.getPageFlowContent().getBytes(StandardCharsets.UTF_8);
        pageFlow.setFileName(fileRename);
        pageFlow.setRelativePath(relativePath);
        this.kuiperFileService.saveFile(relativePath, fileRename, fileRename, pageFlowContent);
    }

    @Override
    public PageFlowEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // A blank id returns null without a query; otherwise the row is enriched by loadDetails,
        // which also handles a null result.
        final PageFlowEntity pageFlow = this.pageFlowRepository.findDetailsById(id);
        return this.loadDetails(pageFlow);
    }

    @Override
    public PageFlowEntity findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        // Returns the bare row, without file content, users or pages.
        return this.pageFlowRepository.findById(id).orElse(null);
    }

    @Override
    public PageFlowEntity findByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        return this.pageFlowRepository.findByCode(code);
    }

    @Override
    public PageFlowEntity findDetailsByCode(String code) {
        if (StringUtils.isBlank(code)) {
            return null;
        }
        final PageFlowEntity entity = this.pageFlowRepository.findDetailsByCode(code);
        return this.loadDetails(entity);
    }

    @Override
    public Page<PageFlowEntity> findByConditions(PageFlowEntity pageFlow, Pageable pageable) {
        return this.pageFlowRepository.findByConditions(pageFlow, pageable);
    }

    @Override
    @Transactional
    public void deleteById(String id) {
        // A blank id throws, but an id with no matching row is silently ignored.
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        PageFlowEntity pageFlow = this.pageFlowRepository.findById(id).orElse(null);
        if (null != pageFlow) {
            // Pages go first, then the flow row, and the content file is removed last, using the
            // path and name read from the row before deletion.
            this.pageService.deleteByPageFlowId(id);
            this.pageFlowRepository.delete(pageFlow);
            this.kuiperFileService.deleteFile(pageFlow.getRelativePath(), pageFlow.getFileName(), pageFlow.getFileName());
        }
    }

    @Override
    public List<PageFlowEntity> findAll() {
        // Newest flows come first.
        return this.pageFlowRepository.findAll(Sort.by(Sort.Direction.DESC, "createTime"));
    }

    @Override
    public long countByIds(String[] ids) {
        // A null or empty array returns 0 without querying.
        if (ArrayUtils.isEmpty(ids)) {
            return 0;
        }
        return this.pageFlowRepository.countByIds(ids);
    }

    @Override
    public List<PageFlowEntity> findDetailsByIds(String[] ids) {
        if (ArrayUtils.isEmpty(ids)) {
            return Lists.newArrayList();
        }
        return pageFlowRepository.findDetailsByids(ids);

    }

    /**
     * The import runs in its own new transaction; create and update are called through this, so
     * they join it instead of starting their own.
     */
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    @Override
    public void importData(MigrateImportModel importModel) {
        Validate.notNull(importModel, "导入信息不能为空");
        ZipFile zipFile = importModel.getZipFile();
        Validate.notNull(zipFile, "导入文件不能为空");
        Validate.notNull(importModel.getExecuteMode(), "执行模式不能为空");
        importModel.appendLine("开始导入数据");
        // A zip without this entry is reported in the import log and the method returns normally.
        ZipEntry templateEntry = zipFile.getEntry("pageFlow.in");
        if (templateEntry == null) {
            importModel.appendLine("导入压缩包中未发现数据文件，请检查");
            return;
        }
        // Both streams are closed by try-with-resources; a class refused by the filter surfaces as
        // InvalidClassException, an IOException, and is reported below.
        try (
                InputStream is = zipFile.getInputStream(templateEntry);
                ObjectInputStream ois = this.createImportObjectInputStream(is)
        ) {
            // The top-level object is cast to a list of page flows; only IOException and
            // ClassNotFoundException are caught here.
            List<PageFlowEntity> pageFlows = (List<PageFlowEntity>) ois.readObject();
            if (CollectionUtils.isEmpty(pageFlows)) {
                importModel.appendLine("导入的数据为空，请检查数据");
                return;
            }
            this.importData(pageFlows, importModel);
        } catch (IOException | ClassNotFoundException e) {
            LOGGER.error(e.getMessage(),e);
            importModel.append("读取模版数据失败：").appendLine(e.getMessage());
        }
    }

    private ObjectInputStream createImportObjectInputStream(InputStream is) throws IOException {
        // The anonymous subclass checks each class descriptor by name in resolveClass, so a
        // refused class is never resolved or loaded.
        return new ObjectInputStream(is) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!isImportClassAccepted(name)) {
                    throw new InvalidClassException(name, "不支持导入的数据类型");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /**
     * Array descriptors are unwrapped to their element type: "[Ljava.lang.String;" loses its
     * brackets and then the L and semicolon to give "java.lang.String", which matches a prefix;
     * "[[B" reduces to "B", a one-letter primitive code, and is accepted.
     */
    private static boolean isImportClassAccepted(String className) {
        String name = className;
        while (name.startsWith("[")) {
            name = name.substring(1);
        }
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        } else if (name.length() == 1) {
            return true;
        }
        return StringUtils.startsWithAny(name, IMPORT_CLASS_PREFIXES);
    }

    private void importData(List<PageFlowEntity> pageFlows, MigrateImportModel importModel) {
        // The total is set before any flow is processed; each flow is numbered from 1 in the log.
        importModel.setTotalCount(pageFlows.size());
        for (int i = 0; i < pageFlows.size(); i ++) {
            PageFlowEntity pageFlow = pageFlows.get(i);
            importModel.appendLine(StringUtils.join("--------[", i + 1, "]----------"));
            this.importData(pageFlow, importModel);
        }
    }

    @SuppressWarnings("squid:S3776")
    private void importData(PageFlowEntity pageFlow, MigrateImportModel importModel) {
        importModel.appendLine("开始导入页面流：name=%s,code=%s", pageFlow.getName(), pageFlow.getCode());
        ImportExecuteModeEnum executeMode = importModel.getExecuteMode();
        // Existence is decided by code alone, so an imported flow and a stored one with the same
        // code are treated as the same flow.
        PageFlowEntity dbPageFlow = this.pageFlowRepository.findByCode(pageFlow.getCode());
        if (dbPageFlow != null && ImportExecuteModeEnum.SKIP == executeMode) {
            importModel.appendLine("页面流数据已存在，执行跳过");
            importModel.addSkipCount();
            return;
        }
        if (dbPageFlow != null && ImportExecuteModeEnum.UPDATE == executeMode) {
            importModel.appendLine("页面流数据已存在，执行更新导入");
            this.handleUpdateData(pageFlow, dbPageFlow, importModel);
            return;
        }
        // In ADD mode an existing flow is not added again and is counted as skipped.
        if (dbPageFlow != null && ImportExecuteModeEnum.ADD == executeMode) {
            importModel.appendLine("不支持的执行模式");
            importModel.addSkipCount();
            return;
        }
        // A flow with no stored match is created whatever the execute mode is.
        if (dbPageFlow == null) {
            this.handleCreateData(pageFlow, importModel);
            return;
        }
    }

    private void handleCreateData(PageFlowEntity pageFlow, MigrateImportModel importModel) {
        importModel.appendLine("导入新增数据");
        // Ids are cleared so createValidation's null-id check passes and new rows are created for
        // the flow, its pages and events.
        this.handleImportDataId(pageFlow);
        // Content is read using the path and name carried in the exported entity; create's
        // saveFile then assigns a new name and path.
        this.loadFileContentFromZip(pageFlow, importModel);
        this.create(pageFlow, SecurityUtils.getPrincipal());
        importModel.addCreateCount();
    }

    private void handleUpdateData(PageFlowEntity pageFlow, PageFlowEntity dbPageFlow, MigrateImportModel importModel) {
        this.handleImportDataId(pageFlow);
        // Page and event ids stay cleared, but the flow takes the stored id so that update targets
        // the existing record.
        pageFlow.setId(dbPageFlow.getId());
        this.loadFileContentFromZip(pageFlow, importModel);
        this.update(pageFlow, SecurityUtils.getPrincipal());
        importModel.addUpdateCount();
        importModel.appendLine("更新数据成功");
    }

    /**
     * Every flow, page and event file must be present and non-empty in the zip; a failure throws
     * IllegalArgumentException, which propagates out of the import.
     */
    private PageFlowEntity loadFileContentFromZip(PageFlowEntity pageFlow, MigrateImportModel importModel) {
        ZipFile zipFile = importModel.getZipFile();

        byte[] bytes = this.getBytesFromZip(zipFile, pageFlow.getRelativePath(), pageFlow.getFileName());
        pageFlow.setPageFlowContent(new String(bytes, StandardCharsets.UTF_8));

        Set<PageEntity> pages = pageFlow.getPages();
        if (CollectionUtils.isEmpty(pages)) {
            return pageFlow;
        }
        for (PageEntity page : pages) {
            byte[] pageBytes = this.getBytesFromZip(zipFile, page.getRelativePath(), page.getFileName());
            page.setPageContent(new String(pageBytes, StandardCharsets.UTF_8));
            Set<PageEventEntity> events = page.getEvents();
            if (CollectionUtils.isEmpty(events)) {
                continue;
            }
            for (PageEventEntity event : events) {
                byte[] eventBytes = this.getBytesFromZip(zipFile, event.getRelativePath(), event.getFileName());
                event.setEventContent(new String(eventBytes, StandardCharsets.UTF_8));
            }
        }
        return pageFlow;
    }

    private byte[] getBytesFromZip(ZipFile zipFile, String relativePath, String fileName) {
        byte[] bytes;
        try {
            // An IOException is rethrown as IllegalArgumentException carrying the path and name; a
            // null or empty result also fails through Validate.isTrue.
            bytes = ZipFileUtils.readZipFile(zipFile, relativePath, fileName);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(),e);
            throw new IllegalArgumentException(String.format("读取压缩包文件出错:%s/%s", relativePath, fileName), e);
        }
        Validate.isTrue(ArrayUtils.isNotEmpty(bytes),"未从压缩包中读取到文件：%s/%s", relativePath, fileName);
        return bytes;
    }

    private void handleImportDataId(PageFlowEntity pageFlow) {
        // Clears the flow id and every nested page and event id; null or empty sets are skipped.
        pageFlow.setId(null);
        if (!CollectionUtils.isEmpty(pageFlow.getPages())) {
            for (PageEntity page : pageFlow.getPages()) {
                page.setId(null);
                if (!CollectionUtils.isEmpty(page.getEvents())) {
                    for (PageEventEntity event : page.getEvents()) {
                        event.setId(null);
                    }
                }
            }
        }
    }

    private PageFlowEntity loadDetails(PageFlowEntity pageFlow) {
        if (Objects.isNull(pageFlow)) {
            return null;
        }
        // A null flow returns null; otherwise users are resolved from the stored account names,
        // content is read from the file, and pages are replaced by the page service's detailed
        // set.
        final Set<PageEntity> pages = this.pageService.findDetailsByPageFlowId(pageFlow.getId());
        pageFlow.setCreateUser(userService.findByAccount(pageFlow.getCreator()));
        pageFlow.setModifyUser(userService.findByAccount(pageFlow.getModifier()));
        pageFlow.setPageFlowContent(this.readFileContent(pageFlow.getRelativePath(), pageFlow.getFileName()));
        pageFlow.setPages(pages);
        return pageFlow;
    }

    private String readFileContent(String relativePath, String fileRename) {
        byte[] bytes = this.kuiperFileService.readFileContent(relativePath, fileRename);
        String content = null;
        // Returns null when the file service returns null, so a loaded flow may have null content.
        if (bytes != null) {
            content = new String(bytes,StandardCharsets.UTF_8);
        }
        return content;
    }

    private void updateValidation(PageFlowEntity pageFlow, Principal principal) {
        Validate.notNull(principal, "获取当前登录人信息失败！");
        Validate.notBlank(principal.getName(), "获取当前登录人的用户名失败!");
        Validate.notBlank(pageFlow.getId(), "更新数据必须要有ID");
        Validate.notBlank(pageFlow.getName(), "页面流名称不能为空!");
        Validate.notBlank(pageFlow.getCode(), "页面流编码不能为空!");
        Validate.notNull(pageFlow.getPageCount(), "页面流页面数不能为空!");
        Validate.notNull(pageFlow.getLineCount(), "页面流规则连线数不能为空!");
        Validate.notBlank(pageFlow.getPageFlowContent(), "保存的页面流文件内容不能为空!");

        // The name must be unique within the current app excluding this flow's own id, while the
        // code check below uses no project name.
        long countByName = this.pageFlowRepository.countByNameWithoutIdAndProjectName(pageFlow.getName(), pageFlow.getId(),this.platformContext.getAppName());
        Validate.isTrue(countByName == 0, "页面流名称已存在，请替换");

        long countByCode = this.pageFlowRepository.countByCodeWithoutId(pageFlow.getCode(), pageFlow.getId());
        Validate.isTrue(countByCode == 0, "页面流编码已存在，请替换");

    }

    private void createValidation(PageFlowEntity pageFlow, Principal principal) {
        Validate.notNull(principal, "获取当前登录人信息失败！");
        Validate.notBlank(principal.getName(), "获取当前登录人的用户名失败!");
        Validate.notNull(pageFlow, "保存对象不存在!");
        // Only the principal is checked here; create takes the user it stamps from SecurityUtils,
        // not from this principal.
        Validate.isTrue(pageFlow.getId() == null, "创建数据不能有ID");
        Validate.notBlank(pageFlow.getName(), "页面流名称不能为空!");
        Validate.notBlank(pageFlow.getCode(), "页面流编码不能为空!");
        Validate.notNull(pageFlow.getPageCount(), "页面流页面数不能为空!");
        Validate.notNull(pageFlow.getLineCount(), "页面流规则连线数不能为空!");
        Validate.notBlank(pageFlow.getPageFlowContent(), "保存的页面流文件内容不能为空!");

        long countByName = this.pageFlowRepository.countByNameAndProjectName(pageFlow.getName(),this.platformContext.getAppName());
        Validate.isTrue(countByName == 0, "页面流名称已存在，请替换");

        // The code is checked across all rows, without the project name that limits the name
        // check.
        long countByCode = this.pageFlowRepository.countByCode(pageFlow.getCode());
        Validate.isTrue(countByCode == 0, "页面流编码已存在，请替换");

    }
}
