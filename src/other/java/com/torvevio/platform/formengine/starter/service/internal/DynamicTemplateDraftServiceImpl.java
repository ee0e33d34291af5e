/*
 * Keeps dynamic-template drafts as database rows and stores each draft's JSON body as a separate
 * file. Create validates the entity and writes the JSON to a new file. It then saves the row with
 * that file's folder (fileCode) and name (fileName), and the update, delete and read methods use
 * that pair to find the file again. Code and table name must be unique across drafts. Update
 * changes only the non-blank fields that were submitted. The paged search always sorts by
 * modification time, newest first.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.DynamicTemplateDraftEntity;
import com.torvevio.platform.formengine.starter.repository.DynamicTemplateDraftRepository;
import com.torvevio.platform.formengine.starter.service.DynamicTemplateDraftService;
import com.torvevio.platform.formengine.starter.service.file.FormEngineFileService;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.persistence.criteria.Predicate;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
	 * json文件后缀
	 */
	private static final String JSON_FILE_SUFFIX = "json";
	/**
	 * LOGGER,方便定位输出日志
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTemplateDraftServiceImpl.class);
	@Autowired
	private DynamicTemplateDraftRepository dynamicTemplateDraftRepository;
	/**
	 * File store for the JSON bodies; a row keeps only the location of its file, never its
	 * content.
	 */
	@Autowired
	private FormEngineFileService formEngineFileService;

	/**
	 * 创建时的验证方法
	 *
	 * @param dynamicTemplateDraftEntity
	 *            当前给定的实体信息
	 */
	@Override
	public void createValidation(DynamicTemplateDraftEntity dynamicTemplateDraftEntity) {
		Validate.notNull(dynamicTemplateDraftEntity, "进行当前操作时，信息对象必须传入!!");
		// A new draft must arrive with a blank key, and the next line turns a blank-but-non-null
		// id into null so persistence assigns one.
		Validate.isTrue(StringUtils.isBlank(dynamicTemplateDraftEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		dynamicTemplateDraftEntity.setId(null);
		Validate.notBlank(dynamicTemplateDraftEntity.getCode(), "业务编号不能为空！");
		Validate.notBlank(dynamicTemplateDraftEntity.getName(), "业务名不能为空！");
		Validate.notBlank(dynamicTemplateDraftEntity.getTableName(), "动态模板设定的数据表名不能为空！");
		Validate.notBlank(dynamicTemplateDraftEntity.getCversion(), "版本号不能为空！");
		// Each length must be below 255, so 254 characters is the longest value accepted.
		Validate.isTrue(dynamicTemplateDraftEntity.getCode() == null || dynamicTemplateDraftEntity.getCode().length() < 255,
			"业务名/业务编号,填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(dynamicTemplateDraftEntity.getTableName() == null || dynamicTemplateDraftEntity.getTableName().length() < 255,
			"动态模板设定的数据表名,填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(dynamicTemplateDraftEntity.getCversion() == null || dynamicTemplateDraftEntity.getCversion().length() < 255,
			"版本号,填入值超过了限定长度(255)，请检查!");
		//校验业务编号不允许重复
		DynamicTemplateDraftEntity currentDynamicTemplateDraftEntity = this.dynamicTemplateDraftRepository.findByCode(dynamicTemplateDraftEntity.getCode());
		Validate.isTrue(currentDynamicTemplateDraftEntity == null, "该业务名/业务编号的草稿已存在,请在草稿上编辑");
		//校验表名不允许重复
		currentDynamicTemplateDraftEntity = this.dynamicTemplateDraftRepository.findByTableName(dynamicTemplateDraftEntity.getTableName());
		Validate.isTrue(currentDynamicTemplateDraftEntity == null, "该表名的草稿已存在,请在草稿上编辑");

	}

	@Override
	@Transactional(rollbackOn = Exception.class)
	public DynamicTemplateDraftEntity create(DynamicTemplateDraftEntity dynamicTemplateDraftEntity, String json) {
		// Validation runs before anything is written, so rejected input leaves no file behind.
		this.createValidation(dynamicTemplateDraftEntity);
		Validate.notBlank(json, "动态模板的草稿json数据不能为空");
		/**
		 * 创建的时候只存json草稿文件
		 */
		Date nowDate = new Date();
		String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
		String renameImage = UUID.randomUUID().toString();
		// The file name is a random UUID plus ".json". The join below adds no separators, so the
		// path becomes "/draft/" + the yyyyMMdd folder + "/" + one digit from 0 to 9 (nextInt(100)
		// % 10). A day's drafts therefore land in one of ten subfolders.
		String fileRename = new StringBuilder().append(renameImage).append(".").append(JSON_FILE_SUFFIX).toString();
		//模板存放路径
		String relativePath = StringUtils.join(new Serializable[] { "/draft/", folderName, "/", new Random().nextInt(100) % 10 });
		//保存json草稿
		byte[] jsonContent;
        try {
            // Every Java platform must support UTF-8, so the catch only wraps the checked
            // exception.
            jsonContent = json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(),e);
            throw new IllegalArgumentException(e);
        }
        // The file is written before the row is saved; the same UUID name is passed for both name
        // arguments.
        this.formEngineFileService.saveFile(relativePath,jsonContent,fileRename, fileRename);

		dynamicTemplateDraftEntity.setCreateTime(nowDate);
		dynamicTemplateDraftEntity.setModifyTime(nowDate);
		// This folder/name pair is the only link update, deleteById, deleteByCode and findJsonById
		// have to the file.
		dynamicTemplateDraftEntity.setFileCode(relativePath);
		dynamicTemplateDraftEntity.setFileName(fileRename);
		this.dynamicTemplateDraftRepository.save(dynamicTemplateDraftEntity);
		return dynamicTemplateDraftEntity;
	}

	/**
	 * 修改模板草稿信息
	 *
	 * @param dynamicTemplateDraft
	 *            模板草稿信息实体
	 * @param json
	 *            草稿的json信息
	 * @return 模板草稿
	 */
	@Override
	@Transactional
	public DynamicTemplateDraftEntity update(DynamicTemplateDraftEntity dynamicTemplateDraft, String json) {
		Validate.notNull(dynamicTemplateDraft, "未能获取到提交的草稿信息，请检查!!");
		Validate.notBlank(dynamicTemplateDraft.getId(), "草稿的id不能为空");
		Validate.notBlank(json, "动态模板的草稿json数据不能为空");
		String id = dynamicTemplateDraft.getId();
		// The stored row is the one saved; the submitted object only supplies the id and any
		// changed fields.
		DynamicTemplateDraftEntity dynamicTemplateDraftEntity = this.findDetailsById(id);
		Validate.notNull(dynamicTemplateDraftEntity, "草稿不存在");
		// Duplicate checks run before the file is overwritten.
		updateValidate(dynamicTemplateDraft);
		//保存json草稿
		byte[] jsonContent;
        try {
            jsonContent = json.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(),e);
            throw new IllegalArgumentException(e);
        }
        String fileName = dynamicTemplateDraftEntity.getFileName();
        // The JSON overwrites the draft's existing file in place, so its folder and name never
        // change on update.
        this.formEngineFileService.saveFile(dynamicTemplateDraftEntity.getFileCode(), jsonContent,fileName, fileName);

		dynamicTemplateDraftEntity.setModifyTime(new Date());
		// Blank submitted fields keep the stored value. For example, submitting code "" and name
		// "X" changes only the name.
		if (StringUtils.isNotBlank(dynamicTemplateDraft.getCode()))
			dynamicTemplateDraftEntity.setCode(dynamicTemplateDraft.getCode());
		if (StringUtils.isNotBlank(dynamicTemplateDraft.getTableName()))
			dynamicTemplateDraftEntity.setTableName(dynamicTemplateDraft.getTableName());
		if (StringUtils.isNotBlank(dynamicTemplateDraft.getCversion()))
			dynamicTemplateDraftEntity.setCversion(dynamicTemplateDraft.getCversion());
		if (StringUtils.isNotBlank(dynamicTemplateDraft.getName()))
			dynamicTemplateDraftEntity.setName(dynamicTemplateDraft.getName());
		this.dynamicTemplateDraftRepository.save(dynamicTemplateDraftEntity);
		return dynamicTemplateDraftEntity;
	}

	/**
	 * 修改时校验所更改内容是否重复
	 */
	private void updateValidate(DynamicTemplateDraftEntity dynamicTemplateDraft) {
		// Counts other drafts, excluding this id, that already use the new code or table name. A
		// blank value skips its check, and any count above zero rejects the update.
		if (StringUtils.isNotBlank(dynamicTemplateDraft.getCode())) {
			Long count = this.dynamicTemplateDraftRepository.countByCodeWithoutId(dynamicTemplateDraft.getId(),
					dynamicTemplateDraft.getCode());
			Validate.isTrue(count == 0, "业务编号已存在");
		}
		if (StringUtils.isNotBlank(dynamicTemplateDraft.getTableName())) {
			Long count = this.dynamicTemplateDraftRepository.countByTableNameWithoutId(dynamicTemplateDraft.getId(),
					dynamicTemplateDraft.getTableName());
			Validate.isTrue(count == 0, "业务表名已存在");
		}
	}

	@Override
	public DynamicTemplateDraftEntity findDetailsById(String id) {
		// A blank id returns null without querying, so callers must check for null.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.dynamicTemplateDraftRepository.findDetailsById(id);
	}

    @Override
    @Transactional(rollbackOn = Exception.class)
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        // Throws for an unknown id. The row is deleted before the file, and rollbackOn = Exception
        // undoes the row deletion if the file deletion throws.
        DynamicTemplateDraftEntity current = this.dynamicTemplateDraftRepository.findOne(id);
        Validate.notNull(current, "删除的模版草稿对象不存在");
        this.dynamicTemplateDraftRepository.delete(current);
        //删除草稿文件
        this.formEngineFileService.deleteFile(current.getFileCode(), current.getFileName(),current.getFileName());
    }

    @Override
    @Transactional(rollbackOn = Exception.class)
    public void deleteByCode(String code) {
        Validate.notBlank(code, "业务编码不能为空");
        DynamicTemplateDraftEntity draftEntity = this.dynamicTemplateDraftRepository.findByCode(code);
        // Unlike deleteById, a missing code is not an error and nothing is deleted.
        if(draftEntity==null) return;//没有找到模板草稿，直接返回
        this.dynamicTemplateDraftRepository.delete(draftEntity);
        //删除草稿文件
        this.formEngineFileService.deleteFile(draftEntity.getFileCode(), draftEntity.getFileName(),draftEntity.getFileName());
    }

    /**
	 * 按表名分页查询草稿，按修改时间倒序
	 */
	@Override
	public Page<DynamicTemplateDraftEntity> findByConditions(Pageable pageable, String tableName) {
		// Any sort on the caller's pageable is replaced; only its page number and size are kept.
		Sort sort = new Sort(Sort.Direction.DESC, "modifyTime");
		pageable = new PageRequest(pageable.getPageNumber(), pageable.getPageSize(), sort);
		Specification<DynamicTemplateDraftEntity> specification = (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<>();
			// With a blank tableName no predicate is added, and cb.and of an empty array is always
			// true, so every draft is paged.
			if (StringUtils.isNotBlank(tableName)) {
				Predicate predicate = cb.equal(root.get("tableName").as(String.class), tableName);
				predicates.add(predicate);
			}
			return cb.and(predicates.toArray(new Predicate[0]));
		};
		return this.dynamicTemplateDraftRepository.findAll(specification, pageable);
	}

    @Override
    public String findJsonById(String id) {
        Validate.notBlank(id, "ID不能为空");
        DynamicTemplateDraftEntity result = this.findDetailsById(id);
        Validate.notNull(result, "未找到模版草稿");
        // Reads the file at the stored folder and name and decodes it as UTF-8, the same charset
        // create and update wrote.
        byte[] bytes = this.formEngineFileService.readFileContent(result.getFileCode(),result.getFileName());
        try {
            String json = new String(bytes,"UTF-8");
            return json;
        }catch(UnsupportedEncodingException e) {
            LOGGER.error(e.getMessage(),e);
            throw new IllegalArgumentException(e);
        }
    }

}
