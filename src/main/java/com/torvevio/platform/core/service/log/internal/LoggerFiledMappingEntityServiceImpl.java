/*
 * Stores log field mappings through a Spring Data repository, supporting create, update, lookup by
 * id, delete and paged search. Create and update each stamp audit data, run a private validation
 * step and then call saveAndFlush. Create stamps the incoming object directly, while update copies
 * the incoming values onto the stored row loaded by id. Uniqueness of field name and of
 * application name is checked within the project name taken from PlatformContext. The public
 * create and update methods only delegate to createForm and updateForm inside a transaction.
 */
package com.torvevio.platform.core.service.log.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.entity.log.LoggerFiledMappingEntity;
import com.torvevio.platform.core.repository.log.LoggerFiledMappingEntityRepository;
import com.torvevio.platform.core.service.LoggerFiledMappingEntityService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class LoggerFiledMappingEntityServiceImpl implements LoggerFiledMappingEntityService {

	/**
	 * Backs every read, write, duplicate lookup and paged query in this service.
	 */
	@Autowired private LoggerFiledMappingEntityRepository loggerFiledMappingEntityRepository;

	/**
	 * Its app name is the project scope passed to both duplicate lookups, whatever the entity
	 * itself carries.
	 */
	@Autowired private PlatformContext platformContext;

	@Transactional
	@Override
	public LoggerFiledMappingEntity create(LoggerFiledMappingEntity loggerFiledMappingEntity) {
		// Runs in this transaction and adds no behaviour of its own.
		return this.createForm(loggerFiledMappingEntity);
	}

	@Transactional
	@Override
	public LoggerFiledMappingEntity createForm(LoggerFiledMappingEntity loggerFiledMappingEntity) {
		// One Date instance is used for both timestamps, so a new row's create and modify times
		// are equal. The stamping must happen before createValidation, which rejects a missing
		// create time.
		Date date = new Date();
		String userAccount = SecurityUtils.getUserAccount();
		loggerFiledMappingEntity.setCreateTime(date);
		loggerFiledMappingEntity.setCreateAccount(userAccount);
		loggerFiledMappingEntity.setModifyAccount(userAccount);
		loggerFiledMappingEntity.setModifyTime(date);
		// 在进行数据封装之后，执行创建
		this.createValidation(loggerFiledMappingEntity);
		// 执行完毕创建规则判断，则执行创建
		this.loggerFiledMappingEntityRepository.saveAndFlush(loggerFiledMappingEntity);
		return loggerFiledMappingEntity;
	}

	/**
	 * Fails fast with the first Validate that does not hold, so nothing is saved unless every
	 * check passes.
	 */
	private void createValidation(LoggerFiledMappingEntity loggerFiledMappingEntity) {
		Validate.notNull(loggerFiledMappingEntity, "进行当前操作时，信息对象必须传入!!");
		// Only a blank id is accepted. An id of "   " passes this check, and the next line turns
		// it into null so the whitespace is never stored as a key.
		Validate.isTrue(StringUtils.isBlank(loggerFiledMappingEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		loggerFiledMappingEntity.setId(null);
		Validate.notNull(loggerFiledMappingEntity.getCreateTime(), "添加信息时，创建时间不能为空！");

		// 业务校验
		Validate.notBlank(loggerFiledMappingEntity.getApplicationName(), "添加信息时，应用名称不能为空！");
		Validate.notBlank(loggerFiledMappingEntity.getLanguage(), "添加信息时，语言，默认CH不能为空！");
		Validate.notBlank(loggerFiledMappingEntity.getFieldName(), "添加信息时，字段名不能为空！");
		Validate.notNull(loggerFiledMappingEntity.getMappingType(), "添加信息时，映射方式 0--文本，1--字典表不能为空！");

		// Limits are strict: a 255-character application name fails and a 254-character one
		// passes. The null branches let the optional fieldDesc and dictCode be omitted.
		Validate.isTrue(
				loggerFiledMappingEntity.getApplicationName() == null
						|| loggerFiledMappingEntity.getApplicationName().length() < 255,
				"应用名称,在进行添加时填入值超过了限定长度(255)，请检查!");

		Validate.isTrue(
				loggerFiledMappingEntity.getLanguage() == null || loggerFiledMappingEntity.getLanguage().length() < 64,
				"语言，默认CH,在进行添加时填入值超过了限定长度(64)，请检查!");

		Validate.isTrue(
				loggerFiledMappingEntity.getFieldName() == null || loggerFiledMappingEntity.getFieldName().length() < 64,
				"字段名, 在进行添加时填入值超过了限定长度(64)，请检查!");

		Validate.isTrue(
				loggerFiledMappingEntity.getFieldDesc() == null
						|| loggerFiledMappingEntity.getFieldDesc().length() < 255,
				"字段描述,在进行添加时填入值超过了限定长度(255)，请检查!");

		Validate.isTrue(
				loggerFiledMappingEntity.getDictCode() == null || loggerFiledMappingEntity.getDictCode().length() < 255,
				"字典表code,在进行添加时填入值超过了限定长度(255)，请检查!");
		// 判断字段名，当前应用中，英文字段名不能重复
		LoggerFiledMappingEntity fieldEntity = this.loggerFiledMappingEntityRepository
				.findByFieldNameAndProjectName(loggerFiledMappingEntity.getFieldName(), this.platformContext.getAppName());
		// Any existing row with the same field name in the current project rejects the create.
		Validate.isTrue(fieldEntity == null, "添加信息时，英文字段名不能重复");
		// 判断应用名称，当前应用中，应用名称不能重复
		LoggerFiledMappingEntity applicationEntity = this.loggerFiledMappingEntityRepository
				.findByApplicationNameAndProjectName(loggerFiledMappingEntity.getApplicationName(), this.platformContext.getAppName());
		// Application name is checked on its own, so two mappings cannot share it even when their
		// field names differ.
		Validate.isTrue(applicationEntity == null, "添加信息时，应用名称不能重复");
	}

	@Transactional
	@Override
	public LoggerFiledMappingEntity update(LoggerFiledMappingEntity loggerFiledMappingEntity) {
		// Runs in this transaction and adds no behaviour of its own.
		return this.updateForm(loggerFiledMappingEntity);
	}

	@Transactional
	@Override
	public LoggerFiledMappingEntity updateForm(LoggerFiledMappingEntity loggerFiledMappingEntity) {
		// 执行自定义规则校验
		this.updateValidation(loggerFiledMappingEntity);
		// The stored row is fetched again here. updateValidation only checked that it exists and
		// compared names against it.
		String currentId = loggerFiledMappingEntity.getId();
		Optional<LoggerFiledMappingEntity> optionalCurrent = this.loggerFiledMappingEntityRepository
				.findById(currentId);
		LoggerFiledMappingEntity currentLoggerFiledMappingEntity = optionalCurrent.orElse(null);
		// 检查源对象信息，如果找不到，则进行提示
		currentLoggerFiledMappingEntity = Validate.notNull(currentLoggerFiledMappingEntity, "未发现指定的原始模型对象信");

		// 在进行数据封装之后，执行修改
		currentLoggerFiledMappingEntity.setModifyAccount(SecurityUtils.getUserAccount());
		// Only the modify audit fields and the six business fields are overwritten, so the create
		// time and create account of the stored row stay as they were.
		currentLoggerFiledMappingEntity.setModifyTime(new Date());
		// 业务信息
		currentLoggerFiledMappingEntity.setApplicationName(loggerFiledMappingEntity.getApplicationName());
		currentLoggerFiledMappingEntity.setLanguage(loggerFiledMappingEntity.getLanguage());
		currentLoggerFiledMappingEntity.setFieldName(loggerFiledMappingEntity.getFieldName());
		currentLoggerFiledMappingEntity.setMappingType(loggerFiledMappingEntity.getMappingType());
		currentLoggerFiledMappingEntity.setFieldDesc(loggerFiledMappingEntity.getFieldDesc());
		currentLoggerFiledMappingEntity.setDictCode(loggerFiledMappingEntity.getDictCode());
		// 执行完毕封装规则后，执行修改
		this.loggerFiledMappingEntityRepository.saveAndFlush(currentLoggerFiledMappingEntity);
		return currentLoggerFiledMappingEntity;
	}

	private void updateValidation(LoggerFiledMappingEntity loggerFiledMappingEntity) {
		// The id is required to find the stored row that the update is applied to.
		Validate.isTrue(!StringUtils.isBlank(loggerFiledMappingEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");

		// 业务校验
		Validate.notBlank(loggerFiledMappingEntity.getApplicationName(), "修改信息时，应用名称不能为空！");
		Validate.notBlank(loggerFiledMappingEntity.getLanguage(), "修改信息时，语言，默认CH不能为空！");

		Validate.notBlank(loggerFiledMappingEntity.getFieldName(), "修改信息时，语言，默认CH不能为空！");
		Validate.notNull(loggerFiledMappingEntity.getMappingType(), "修改信息时，映射方式 0--文本，1--字典表不能为空！");

		Validate.isTrue(
				loggerFiledMappingEntity.getApplicationName() == null
						|| loggerFiledMappingEntity.getApplicationName().length() < 255,
				"应用名称,在进行修改时填入值超过了限定长度(255)，请检查!");

		Validate.isTrue(
				loggerFiledMappingEntity.getLanguage() == null || loggerFiledMappingEntity.getLanguage().length() < 64,
				"语言，默认CH,在进行修改时填入值超过了限定长度(64)，请检查!");

		Validate.isTrue(
				loggerFiledMappingEntity.getFieldName() == null || loggerFiledMappingEntity.getFieldName().length() < 64,
				"语言，默认CH,在进行修改时填入值超过了限定长度(64)，请检查!");

		Validate.isTrue(
				loggerFiledMappingEntity.getFieldDesc() == null
						|| loggerFiledMappingEntity.getFieldDesc().length() < 255,
				"字段描述,在进行修改时填入值超过了限定长度(255)，请检查!");

		Validate.isTrue(
				loggerFiledMappingEntity.getDictCode() == null || loggerFiledMappingEntity.getDictCode().length() < 255,
				"字典表code,在进行修改时填入值超过了限定长度(255)，请检查!");

		LoggerFiledMappingEntity currentEntity = this.loggerFiledMappingEntityRepository
				.findById(loggerFiledMappingEntity.getId()).orElse(null);
		Validate.notNull(currentEntity, "未发现指定的原始模型对象信");
		// The duplicate lookup runs only when the name actually changes, so a record saved with
		// its own name does not collide with itself. For example, stored "userId" and incoming
		// "userId" skip the query, while incoming "orderId" must match no row in the project.
		if (!StringUtils.equals(currentEntity.getFieldName(), loggerFiledMappingEntity.getFieldName())) {
			// 判断字段名，当前应用中，英文字段名不能重复
			LoggerFiledMappingEntity fieldEntity = this.loggerFiledMappingEntityRepository
					.findByFieldNameAndProjectName(loggerFiledMappingEntity.getFieldName(), this.platformContext.getAppName());
			Validate.isTrue(fieldEntity == null, "添加信息时，英文字段名不能重复");
		}

		// The same change-only rule applies to the application name.
		if (!StringUtils.equals(currentEntity.getApplicationName(), loggerFiledMappingEntity.getApplicationName())) {
			// 判断应用名称，当前应用中，应用名称不能重复
			LoggerFiledMappingEntity applicationEntity = this.loggerFiledMappingEntityRepository
					.findByApplicationNameAndProjectName(loggerFiledMappingEntity.getApplicationName(), this.platformContext.getAppName());
			Validate.isTrue(applicationEntity == null, "添加信息时，应用名称不能重复");
		}

	}

	@Override
	public LoggerFiledMappingEntity findDetailsById(String id) {
		// A blank id returns null without touching the repository, as findById does.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Optional<LoggerFiledMappingEntity> current = this.loggerFiledMappingEntityRepository.findById(id);
		if (!current.isPresent()) {
			return null;
		}
		return current.get();
	}

	@Override
	public LoggerFiledMappingEntity findById(String id) {
		// A blank id, or an id with no matching row, gives null rather than an exception.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Optional<LoggerFiledMappingEntity> optional = this.loggerFiledMappingEntityRepository.findById(id);
		return optional.orElse(null);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		// A blank id throws, but a well-formed id with no row is silently ignored by the null
		// check below.
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		LoggerFiledMappingEntity current = this.findById(id);
		if (current != null) {
			this.loggerFiledMappingEntityRepository.delete(current);
		}
	}

	@Override
	public Page<LoggerFiledMappingEntity> findByConditions(LoggerFiledMappingEntity lf, Pageable pageable) {
		// The pageable must be given. The filter entity is read without a null check, so it must
		// also be non-null.
		Validate.notNull(pageable, "查询分页信息不能为空!");
		// Only non-blank values are added, under the keys applicationName, fieldName and
		// fieldDesc. If all three are blank, an empty map is passed on.
		Map<String, Object> conditions = new HashMap<>(5);
		String applicationName = lf.getApplicationName();
		if (StringUtils.isNotBlank(applicationName)) {
			conditions.put("applicationName", applicationName);
		}
		String fieldName = lf.getFieldName();
		if (StringUtils.isNotBlank(fieldName)) {
			conditions.put("fieldName", fieldName);
		}
		String fieldDesc = lf.getFieldDesc();
		if (StringUtils.isNotBlank(fieldDesc)) {
			conditions.put("fieldDesc", fieldDesc);
		}
		return this.loggerFiledMappingEntityRepository.findByConditions(pageable, conditions);

	}
}
