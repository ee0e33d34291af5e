/*
 * Stores front-end file content in a file store and keeps its metadata, such as name,
 * classification, description, location and status, as FrontFileEntity rows in a repository.
 * create and update take the entity as a JSON string plus text content, write the text as UTF-8
 * under a generated name, and then save the metadata. saveEntity and updateEntity save metadata
 * only, and they check the given path and file name with validateFileLocation. Reads find the
 * entity by ID or name and load its bytes through the same file service, so the stored path and
 * file name must match what was written. Names are kept unique through the repository's
 * findByName.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.FrontFileEntity;
import com.torvevio.platform.formengine.starter.repository.FrontFileRepository;
import com.torvevio.platform.formengine.starter.service.FrontFileSevice;
import com.torvevio.platform.formengine.starter.service.file.FormEngineFileService;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 *
 * 前端文件服务实现类
 *
 */
@Service("FrontFileServiceImpl")
public class FrontFileServiceImpl implements FrontFileSevice {

    /**
     * Writes and reads content bytes, addressed by a relative directory path plus a file name.
     */
    @Autowired
    private FormEngineFileService formEngineFileService;

    /**
     * Holds the entity rows; findByName is also how name uniqueness is enforced.
     */
    @Autowired
    private FrontFileRepository frontFileRepository;

    /**
     * Builds the entity from JSON, rejects a duplicate name, writes the content, and then saves
     * the entity with the generated location.
     */
    @Override
    @Transactional
    public FrontFileEntity create(String frontFileEntityStr, String fileContent) {
        Validate.notBlank(frontFileEntityStr, "前端文件实体json不能为空！");
        Validate.notBlank(fileContent, "前端文件内容不能为空！");

        FrontFileEntity entity;
        try {
            // Any parsing or conversion failure is rethrown as IllegalArgumentException, so
            // callers see one exception type for bad input.
            Object json = JSONObject.parseObject(frontFileEntityStr);
            entity = JSONObject.toJavaObject((JSON) json, FrontFileEntity.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        Validate.notNull(entity, "前端文件json转化实体不能为空！");
        Validate.notBlank(entity.getName(), "前端文件实体名称不能为空！");
        // The name is checked before anything is written, so a duplicate name fails with no file
        // stored.
        FrontFileEntity existNameEntity = this.frontFileRepository.findByName(entity.getName());
        Validate.isTrue(null == existNameEntity, "存在重复名称，请检查！");
        Date nowDate = new Date();
        String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
        String uuid = UUID.randomUUID().toString();
        // The stored name is a random UUID plus ".txt", unrelated to the entity name. The
        // directory comes from the current day and a bucket of nextInt(100) % 10: a draw of 57
        // gives "/frontFile/<yyyyMMdd>/7", so buckets run from 0 to 9.
        String fileRename = uuid + ".txt";
        // 按日期目录存放，并随机分散到 0-9 的子目录中
        String relativePath = StringUtils.join(new Serializable[]{"/frontFile/", folderName, "/", new Random().nextInt(100) % 10});
        byte[] content;
        try {
            content = fileContent.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        // The file is written before the row is saved, so the saved path always names a file that
        // was written. fileRename is passed as both name arguments.
        formEngineFileService.saveFile(relativePath, content, fileRename, fileRename);
        entity.setFilePath(relativePath);
        entity.setFileName(fileRename);
        entity.setCreateTime(new Date());
        // New records start at status 0, the same value that enable sets.
        entity.setFileStatus(0);
        return this.frontFileRepository.save(entity);
    }

    /**
     * Registers metadata for content already in the store and writes no bytes. The ID must be
     * blank and the name unused; path, file name and status are required.
     */
    @Override
    public FrontFileEntity saveEntity(FrontFileEntity frontFileEntity) {
        Validate.notNull(frontFileEntity, "前端文件信息不能为空！");
        Validate.isTrue(StringUtils.isBlank(frontFileEntity.getId()), "前端文件新建时ID必须为空！");
        Validate.notBlank(frontFileEntity.getName(), "前端文件名称不能为空！");
        FrontFileEntity existName = this.frontFileRepository.findByName(frontFileEntity.getName());
        Validate.isTrue(null == existName, "前端文件名不能重复！");
        Validate.notBlank(frontFileEntity.getFilePath(), "前端文件文件路径不能为空！");
        Validate.notBlank(frontFileEntity.getFileName(), "前端文件文件名不能为空！");
        Validate.notNull(frontFileEntity.getFileStatus(), "前端文件状态不能为空！");
        // This runs before the save, so a path with a ".." segment or a file name with a separator
        // is never persisted.
        validateFileLocation(frontFileEntity.getFilePath(), frontFileEntity.getFileName());
        frontFileEntity.setCreateTime(new Date());
        return this.frontFileRepository.save(frontFileEntity);
    }

    /**
     * Overwrites an existing row's editable fields with the caller's values after the row is found
     * by ID.
     */
    @Override
    public FrontFileEntity updateEntity(FrontFileEntity frontFileEntity) {
        Validate.notNull(frontFileEntity, "前端文件信息不能为空！");
        Validate.isTrue(StringUtils.isNotBlank(frontFileEntity.getId()), "更新文件新建时ID不能为空！");
        FrontFileEntity existFront = this.frontFileRepository.findOne(frontFileEntity.getId());
        Validate.notNull(existFront, "前端文件根据ID查询不到信息！");
        Validate.notBlank(frontFileEntity.getName(), "前端文件名称不能为空！");
        // The uniqueness lookup runs only when the name changes, so keeping the current name does
        // not match the record against itself.
        if(!StringUtils.equals(frontFileEntity.getName(), existFront.getName())) {
            FrontFileEntity existName = this.frontFileRepository.findByName(frontFileEntity.getName());
            Validate.isTrue(existName == null, "修改后的前端文件名已重复，请修改");
        }
        // Path and name are optional here; a null value skips its part of the check.
        validateFileLocation(frontFileEntity.getFilePath(), frontFileEntity.getFileName());

        // Every copied field takes the caller's value as given, including createTime and
        // fileStatus, so a null in the input becomes null in storage.
        existFront.setName(frontFileEntity.getName());
        existFront.setFileClassify(frontFileEntity.getFileClassify());
        existFront.setFileDesc(frontFileEntity.getFileDesc());
        existFront.setFilePath(frontFileEntity.getFilePath());
        existFront.setFileName(frontFileEntity.getFileName());
        existFront.setCreateTime(frontFileEntity.getCreateTime());
        existFront.setFileStatus(frontFileEntity.getFileStatus());

        return this.frontFileRepository.save(existFront);
    }

    /**
     * Replaces the content of an existing record. New text is always written under a fresh UUID
     * name and day bucket, chosen the same way as in create, and the record is pointed at it.
     */
    @Override
    @Transactional
    public FrontFileEntity update(String frontFileEntityStr, String fileContent) {
        Validate.notBlank(frontFileEntityStr, "前端文件实体json不能为空！");
        Validate.notBlank(fileContent, "前端文件内容不能为空！");

        FrontFileEntity entity;
        try {
            Object json = JSONObject.parseObject(frontFileEntityStr);
            entity = JSONObject.toJavaObject((JSON) json, FrontFileEntity.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        Validate.notNull(entity, "前端文件json转化实体不能为空！");
        Validate.notBlank(entity.getId(), "更新时，前端文件实体ID不能为空！");
        // The stored row, not the parsed one, is modified and saved, so fields not copied below
        // keep their stored values.
        FrontFileEntity existEntity = this.frontFileRepository.findOne(entity.getId());
        Validate.notNull(existEntity, "未根据ID找到现有实体，请检查！");
        Validate.notBlank(entity.getName(), "前端文件实体名称不能为空！");
        Validate.notNull(entity.getFileStatus(), "前端文件实体状态不能为空！");
        Date nowDate = new Date();
        String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
        String uuid = UUID.randomUUID().toString();
        String fileRename = uuid + ".txt";
        String relativePath = StringUtils.join(new Serializable[]{"/frontFile/", folderName, "/", new Random().nextInt(100) % 10});
        byte[] content;
        try {
            content = fileContent.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        formEngineFileService.saveFile(relativePath, content, fileRename, fileRename);
        // Only location, name, classification and description change; fileStatus and createTime
        // stay as stored. The name is not checked against other records here.
        existEntity.setFilePath(relativePath);
        existEntity.setFileName(fileRename);
        existEntity.setName(entity.getName());
        existEntity.setFileClassify(entity.getFileClassify());
        existEntity.setFileDesc(entity.getFileDesc());
        return this.frontFileRepository.save(existEntity);
    }

    /**
     * Sets status 1. Paired with enable, which sets 0; both throw when the ID is blank or unknown.
     */
    @Override
    @Transactional
    public FrontFileEntity disable(String frontFileId) {
        Validate.notBlank(frontFileId, "传入前端文件ID不能为空！");

        FrontFileEntity entity = this.frontFileRepository.findOne(frontFileId);
        Validate.notNull(entity, "查询前端文件为空，请检查！");
        entity.setFileStatus(1);
        return this.frontFileRepository.save(entity);
    }

    @Override
    @Transactional
    public FrontFileEntity enable(String frontFileId) {
        Validate.notBlank(frontFileId, "传入前端文件ID不能为空！");

        FrontFileEntity entity = this.frontFileRepository.findOne(frontFileId);
        Validate.notNull(entity, "查询前端文件为空，请检查！");
        entity.setFileStatus(0);
        return this.frontFileRepository.save(entity);
    }

    /**
     * A blank name returns null without querying.
     */
    @Override
    public FrontFileEntity findByName(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        return this.frontFileRepository.findByName(name);
    }

    @Override
    public FrontFileEntity findById(String frontFileId) {
        if (StringUtils.isBlank(frontFileId)) {
            return null;
        }
        FrontFileEntity current = this.frontFileRepository.findOne(frontFileId);
        return current;
    }

    /**
     * Throws on a blank or unknown ID, whereas findContentByName returns null in both cases.
     */
    @Override
    public String findContentById(String frontFileId) {
        Validate.notBlank(frontFileId, "传入前端文件ID不能为空！");
        FrontFileEntity entity = this.frontFileRepository.findOne(frontFileId);
        Validate.notNull(entity, "查询前端文件为空，请检查！");
        byte[] content = formEngineFileService.readFileContent(entity.getFilePath(), entity.getFileName());
        // Decodes as UTF-8, matching the encoding used when create and update write content.
        return new String(content, StandardCharsets.UTF_8);
    }

    @Override
    public String findContentByName(String frontFileName) {
        if (StringUtils.isBlank(frontFileName)) {
            return null;
        }
        FrontFileEntity entity = this.frontFileRepository.findByName(frontFileName);
        if (null == entity) {
            return null;
        }
        byte[] content = formEngineFileService.readFileContent(entity.getFilePath(), entity.getFileName());
        return new String(content, StandardCharsets.UTF_8);
    }

    /**
     * Only supplied filters go into the conditions map, blank strings and a null status are left
     * out, so with no filters the map is empty and the repository receives just the paging.
     */
    @Override
    public Page<FrontFileEntity> queryPage(Pageable pageable, String name, String fileClassify, Integer fileStatus) {
        Validate.notNull(pageable, "分页信息不能为空");

        Map<String, Object> conditions = new HashMap<>();
        if (StringUtils.isNotBlank(name)) {
            conditions.put("name", name);
        }
        if (StringUtils.isNotBlank(fileClassify)) {
            conditions.put("fileClassify", fileClassify);
        }
        if (null != fileStatus) {
            conditions.put("fileStatus", fileStatus);
        }
        return this.frontFileRepository.queryPage(pageable, conditions);
    }

    /**
     * 校验文件相对路径与文件名不会指向存储目录之外
     */
    private static void validateFileLocation(String filePath, String fileName) {
        // Splits the path on both '/' and '\'. For example, "a/../b" yields the segment ".." and
        // is rejected, while "a..b" stays one segment and passes. A NUL character anywhere fails
        // too.
        if (filePath != null) {
            Validate.isTrue(filePath.indexOf('\0') < 0, "前端文件文件路径不合法！");
            for (String segment : filePath.split("[/\\\\]")) {
                Validate.isTrue(!"..".equals(segment), "前端文件文件路径不合法！");
            }
        }
        // The file name must be a single component: no separators or NUL, and not "." or "..".
        if (fileName != null) {
            Validate.isTrue(fileName.indexOf('/') < 0 && fileName.indexOf('\\') < 0 && fileName.indexOf('\0') < 0
                    && !"..".equals(fileName) && !".".equals(fileName), "前端文件文件名不合法！");
        }
    }
}
