/*
 * Manages dynamic-template drafts, each kept as a database row plus a JSON file written through
 * the file service. Creation validates the entity, writes the JSON under a per-day folder with a
 * random UUID file name, and stores that folder and name on the row so later reads, updates and
 * deletes can find the file again. Updates overwrite the same file and copy over only the
 * non-blank fields; deletes remove the row and then the file. Listing pages the drafts with the
 * most recently modified first, optionally filtered by exact table name.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.DynamicTemplateDraftEntity;
import com.torvevio.platform.kuiper.starter.repository.DynamicTemplateDraftRepository;
import com.torvevio.platform.kuiper.starter.service.DynamicTemplateDraftService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import javax.persistence.criteria.Predicate;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service("DynamicTemplateDraftServiceImpl")
public class DynamicTemplateDraftServiceImpl implements DynamicTemplateDraftService {

    /**
     * Extension added to every draft file name that create generates; update reuses the stored
     * name, so the extension never changes afterwards.
     */
    private static final String JSON_FILE_SUFFIX = "json";
    @Autowired
    private DynamicTemplateDraftRepository dynamicTemplateDraftRepository;
    @Autowired
    private VenusFileService venusFileService;
    @Autowired
    private PlatformContext platformContext;

    /**
     * Checks a new draft before create writes anything: the id must be blank, and code, name,
     * table name and version must be non-blank and shorter than 255 characters. No existing draft
     * may hold the same code or the same table name, so both stay unique across drafts. Validate
     * throws on the first failed check.
     */
    @Override
    public void createValidation(DynamicTemplateDraftEntity dynamicTemplateDraftEntity) {
        Validate.notNull(dynamicTemplateDraftEntity, "\u8fdb\u884c\u5f53\u524d\u64cd\u4f5c\u65f6\uff0c\u4fe1\u606f\u5bf9\u8c61\u5fc5\u987b\u4f20\u5165!!");
        Validate.isTrue(StringUtils.isBlank(dynamicTemplateDraftEntity.getId()), "\u6dfb\u52a0\u4fe1\u606f\u65f6\uff0c\u5f53\u671f\u4fe1\u606f\u7684\u6570\u636e\u7f16\u53f7\uff08\u4e3b\u952e\uff09\u4e0d\u80fd\u6709\u503c\uff01");
        // After the blank check, an empty or whitespace id is replaced by null, so no such string
        // reaches save as a key.
        dynamicTemplateDraftEntity.setId(null);
        Validate.notBlank(dynamicTemplateDraftEntity.getCode(), "\u4e1a\u52a1\u7f16\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff01");
        Validate.notBlank(dynamicTemplateDraftEntity.getName(), "\u4e1a\u52a1\u540d\u4e0d\u80fd\u4e3a\u7a7a\uff01");
        Validate.notBlank(dynamicTemplateDraftEntity.getTableName(), "\u52a8\u6001\u6a21\u677f\u8bbe\u5b9a\u7684\u6570\u636e\u8868\u540d\u4e0d\u80fd\u4e3a\u7a7a\uff01");
        Validate.notBlank(dynamicTemplateDraftEntity.getCversion(), "\u7248\u672c\u53f7\u4e0d\u80fd\u4e3a\u7a7a\uff01");
        // The length limit is strict: a 254-character code passes and a 255-character code fails.
        Validate.isTrue(dynamicTemplateDraftEntity.getCode() == null ||
                        dynamicTemplateDraftEntity.getCode().length() < 255,
                "\u4e1a\u52a1\u540d/\u4e1a\u52a1\u7f16\u53f7,\u586b\u5165\u503c\u8d85\u8fc7\u4e86\u9650\u5b9a\u957f\u5ea6(255)\uff0c\u8bf7\u68c0\u67e5!");
        Validate.isTrue(dynamicTemplateDraftEntity.getTableName() == null ||
                        dynamicTemplateDraftEntity.getTableName().length() < 255,
                "\u52a8\u6001\u6a21\u677f\u8bbe\u5b9a\u7684\u6570\u636e\u8868\u540d,\u586b\u5165\u503c\u8d85\u8fc7\u4e86\u9650\u5b9a\u957f\u5ea6(255)\uff0c\u8bf7\u68c0\u67e5!");
        Validate.isTrue(dynamicTemplateDraftEntity.getCversion() == null ||
                        dynamicTemplateDraftEntity.getCversion().length() < 255,
                "\u7248\u672c\u53f7,\u586b\u5165\u503c\u8d85\u8fc7\u4e86\u9650\u5b9a\u957f\u5ea6(255)\uff0c\u8bf7\u68c0\u67e5!");

        // a draft with the same code must not exist yet
        DynamicTemplateDraftEntity currentDynamicTemplateDraftEntity = dynamicTemplateDraftRepository.findByCode(dynamicTemplateDraftEntity.getCode());
        Validate.isTrue(currentDynamicTemplateDraftEntity == null, "\u8be5\u4e1a\u52a1\u540d/\u4e1a\u52a1\u7f16\u53f7\u7684\u8349\u7a3f\u5df2\u5b58\u5728,\u8bf7\u5728\u8349\u7a3f\u4e0a\u7f16\u8f91");
        // a draft with the same table name must not exist yet
        currentDynamicTemplateDraftEntity = dynamicTemplateDraftRepository.findByTableName(dynamicTemplateDraftEntity.getTableName());
        Validate.isTrue(currentDynamicTemplateDraftEntity == null, "\u8be5\u8868\u540d\u7684\u8349\u7a3f\u5df2\u5b58\u5728,\u8bf7\u5728\u8349\u7a3f\u4e0a\u7f16\u8f91");
    }

    /**
     * Runs the checks, requires non-blank JSON, writes the file, fills in the bookkeeping fields
     * and saves the row. rollbackOn = Exception.class rolls the transaction back on checked
     * exceptions as well as runtime ones.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public DynamicTemplateDraftEntity create(DynamicTemplateDraftEntity dynamicTemplateDraftEntity, String json) {
        createValidation(dynamicTemplateDraftEntity);

        Validate.notBlank(json, "\u52a8\u6001\u6a21\u677f\u7684\u8349\u7a3fjson\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a");
        Date nowDate = new Date();
        // Eight-digit yyyyMMdd day stamp taken from the same instant that is later stored as
        // create and modify time.
        String folderName = (new SimpleDateFormat("yyyyMMdd")).format(nowDate);
        String renameImage = UUID.randomUUID().toString();
        // The file name is the UUID plus ".json". The path below takes nextInt(100), a value from
        // 0 to 99, and keeps its last digit; for example, 57 gives "/draft/<day>/7".
        String fileRename = new StringBuilder().append(renameImage).append(".").append(JSON_FILE_SUFFIX).toString();
        // draft files are spread over ten sub folders per day
        String relativePath = StringUtils.join("/draft/", folderName, "/", (new Random().nextInt(100)) % 10);

        // Encoded as UTF-8, and findJsonById decodes with UTF-8, so the two charsets must stay
        // matched.
        byte[] jsonContent = json.getBytes(StandardCharsets.UTF_8);
        // fileCode keeps the relative folder and fileName keeps the generated name. update, both
        // delete methods and findJsonById need both values to locate this file.
        venusFileService.saveFile(relativePath, fileRename, fileRename, jsonContent);
        // createTime and modifyTime get the same instant, so a new draft sorts by its creation
        // time in findByConditions until it is updated.
        dynamicTemplateDraftEntity.setCreateTime(nowDate);
        dynamicTemplateDraftEntity.setModifyTime(nowDate);
        dynamicTemplateDraftEntity.setFileCode(relativePath);
        dynamicTemplateDraftEntity.setFileName(fileRename);
        dynamicTemplateDraftEntity.setProjectName(platformContext.getAppName());
        dynamicTemplateDraftRepository.save(dynamicTemplateDraftEntity);
        return dynamicTemplateDraftEntity;
    }

    @Override
    @Transactional
    public DynamicTemplateDraftEntity update(DynamicTemplateDraftEntity dynamicTemplateDraft, String json) {
        Validate.notNull(dynamicTemplateDraft, "\u672a\u80fd\u83b7\u53d6\u5230\u63d0\u4ea4\u7684\u8349\u7a3f\u4fe1\u606f\uff0c\u8bf7\u68c0\u67e5!!");
        Validate.notBlank(dynamicTemplateDraft.getId(), "\u8349\u7a3f\u7684id\u4e0d\u80fd\u4e3a\u7a7a");
        Validate.notBlank(json, "\u52a8\u6001\u6a21\u677f\u7684\u8349\u7a3fjson\u6570\u636e\u4e0d\u80fd\u4e3a\u7a7a");
        String id = dynamicTemplateDraft.getId();
        // The stored row is the object that gets changed and saved; the argument only supplies the
        // id and any new values. Fields left blank in the argument keep their stored values.
        DynamicTemplateDraftEntity dynamicTemplateDraftEntity = this.findDetailsById(id);
        Validate.notNull(dynamicTemplateDraftEntity, "\u8349\u7a3f\u4e0d\u5b58\u5728");
        // Runs only after the draft is known to exist, so the uniqueness counts exclude a real id.
        updateValidate(dynamicTemplateDraft);

        byte[] jsonContent = json.getBytes(StandardCharsets.UTF_8);
        // Reusing the stored folder and name means an update never moves or renames the file.
        String fileName = dynamicTemplateDraftEntity.getFileName();
        // the json file is overwritten in place, then only non-blank fields are taken over
        venusFileService.saveFile(dynamicTemplateDraftEntity.getFileCode(), fileName, fileName, jsonContent);
        dynamicTemplateDraftEntity.setModifyTime(new Date());
        if (StringUtils.isNotBlank(dynamicTemplateDraft.getCode())) {
            dynamicTemplateDraftEntity.setCode(dynamicTemplateDraft.getCode());
        }
        if (StringUtils.isNotBlank(dynamicTemplateDraft.getTableName())) {
            dynamicTemplateDraftEntity.setTableName(dynamicTemplateDraft.getTableName());
        }
        if (StringUtils.isNotBlank(dynamicTemplateDraft.getCversion())) {
            dynamicTemplateDraftEntity.setCversion(dynamicTemplateDraft.getCversion());
        }
        if (StringUtils.isNotBlank(dynamicTemplateDraft.getName())) {
            dynamicTemplateDraftEntity.setName(dynamicTemplateDraft.getName());
        }
        // The project name is refreshed from the platform context on every update, not only at
        // creation.
        dynamicTemplateDraftEntity.setProjectName(platformContext.getAppName());
        dynamicTemplateDraftRepository.save(dynamicTemplateDraftEntity);
        return dynamicTemplateDraftEntity;
    }

    /**
     * Counts other drafts, excluding this id, that hold the same code or table name, and rejects
     * any count other than zero. A blank field is skipped because update leaves that field
     * unchanged. For example, renaming a draft to its own current code passes, because its own row
     * is excluded from the count.
     */
    private void updateValidate(DynamicTemplateDraftEntity dynamicTemplateDraft) {
        if (StringUtils.isNotBlank(dynamicTemplateDraft.getCode())) {
            Long count = dynamicTemplateDraftRepository.countByCodeWithoutId(dynamicTemplateDraft.getId(), dynamicTemplateDraft.getCode());
            Validate.isTrue(count == 0, "\u4e1a\u52a1\u7f16\u53f7\u5df2\u5b58\u5728");
        }
        if (StringUtils.isNotBlank(dynamicTemplateDraft.getTableName())) {
            Long count = dynamicTemplateDraftRepository.countByTableNameWithoutId(dynamicTemplateDraft.getId(), dynamicTemplateDraft.getTableName());
            Validate.isTrue(count == 0, "\u4e1a\u52a1\u8868\u540d\u5df2\u5b58\u5728");
        }
    }

    /**
     * A blank id returns null without a query. update and findJsonById then fail their own
     * not-null checks.
     */
    @Override
    public DynamicTemplateDraftEntity findDetailsById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return dynamicTemplateDraftRepository.findDetailsById(id);
    }

    /**
     * Throws if no draft has this id. The row is deleted before the file; if deleteFile throws,
     * rollbackOn = Exception.class undoes the row delete.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public void deleteById(String id) {
        Validate.notBlank(id, "\u8fdb\u884c\u5220\u9664\u65f6\uff0c\u5fc5\u987b\u7ed9\u5b9a\u4e3b\u952e\u4fe1\u606f!!");
        Optional<DynamicTemplateDraftEntity> op = dynamicTemplateDraftRepository.findById(id);
        DynamicTemplateDraftEntity current = op.orElse(null);
        Validate.notNull(current, "\u5220\u9664\u7684\u6a21\u7248\u8349\u7a3f\u5bf9\u8c61\u4e0d\u5b58\u5728");
        dynamicTemplateDraftRepository.delete(current);
        venusFileService.deleteFile(current.getFileCode(), current.getFileName(), current.getFileName());
    }

    /**
     * Unlike deleteById, an unknown code is a silent no-op rather than an error.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public void deleteByCode(String code) {
        Validate.notBlank(code, "\u4e1a\u52a1\u7f16\u7801\u4e0d\u80fd\u4e3a\u7a7a");
        DynamicTemplateDraftEntity draftEntity = dynamicTemplateDraftRepository.findByCode(code);
        if (draftEntity == null) {
            return;
        }
        dynamicTemplateDraftRepository.delete(draftEntity);
        venusFileService.deleteFile(draftEntity.getFileCode(), draftEntity.getFileName(), draftEntity.getFileName());
    }

    /**
     * Only the page number and size of the caller's pageable are used; any sort it carries is
     * replaced by modifyTime descending.
     */
    @Override
    public Page<DynamicTemplateDraftEntity> findByConditions(Pageable pageable, String tableName) {
        Sort sort = Sort.by(Sort.Direction.DESC, "modifyTime");
        Pageable currentPageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), sort);
        Specification<DynamicTemplateDraftEntity> specification
                = (Specification & Serializable)(root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            if (StringUtils.isNotBlank(tableName)) {
                Predicate predicate = cb.equal(root.get("tableName").as(String.class), tableName);
                predicates.add(predicate);
            }
            // With a blank tableName the array is empty, and cb.and of no predicates is always
            // true, so every draft is returned page by page.
            return cb.and(predicates.toArray(new Predicate[0]));
        };

        return this.dynamicTemplateDraftRepository.findAll(specification, currentPageable);
    }

    /**
     * Fails if the id is blank or unknown; otherwise it reads the bytes at the stored fileCode and
     * fileName and decodes them as UTF-8.
     */
    @Override
    public String findJsonById(String id) {
        Validate.notBlank(id, "ID\u4e0d\u80fd\u4e3a\u7a7a");
        DynamicTemplateDraftEntity result = this.findDetailsById(id);
        Validate.notNull(result, "\u672a\u627e\u5230\u6a21\u7248\u8349\u7a3f");
        byte[] bytes = venusFileService.readFileContent(result.getFileCode(), result.getFileName());

        return new String(bytes, StandardCharsets.UTF_8);
    }
}
