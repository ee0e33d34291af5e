/*
 * Stores and reads log records through the repository, and reads each record's stored log file. On
 * create and update the audit fields are stamped, required fields and length limits are checked,
 * and the entity is saved. Reads return null for a blank or unknown id. File details load the
 * record first, read its stored file through the file service and parse it as a JSON array. Paged
 * search builds a condition map from only the filters that were given.
 */
package com.torvevio.platform.core.service.log.internal;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.entity.log.LoggerInfoEntity;
import com.torvevio.platform.core.repository.log.LoggerInfoEntityRepository;
import com.torvevio.platform.core.service.LoggerInfoEntityService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class LoggerInfoEntityServiceImpl implements LoggerInfoEntityService {

	@Autowired
	private LoggerInfoEntityRepository loggerInfoEntityRepository;
	@Autowired
	private VenusFileService venusFileService;
	@Autowired
	private PlatformContext platformContext;

	@Override
	@Transactional
	public LoggerInfoEntity create(LoggerInfoEntity loggerInfoEntity) {
		return this.createForm(loggerInfoEntity);
	}

	@Override
	@Transactional
	public LoggerInfoEntity createForm(LoggerInfoEntity loggerInfoEntity) {
		// One Date is used for both times, so a new record starts with equal create and modify
		// times.
		Date date = new Date();
		// A create account set by the caller is kept; only a blank one falls back to the current
		// user's account.
		if (StringUtils.isBlank(loggerInfoEntity.getCreateAccount())) {
			loggerInfoEntity.setCreateAccount(SecurityUtils.getUserAccount());
		}
		loggerInfoEntity.setCreateTime(date);
		loggerInfoEntity.setModifyTime(date);
		// The project name always comes from the platform context's app name, whatever the caller
		// set.
		loggerInfoEntity.setProjectName(this.platformContext.getAppName());
		// The modify account copies the create account, so both match on a new record.
		loggerInfoEntity.setModifyAccount(loggerInfoEntity.getCreateAccount());

		// Validation runs after stamping, so the stamped fields are already in place when the
		// checks run.
		this.createValidation(loggerInfoEntity);

		// The repository's return value is ignored and the caller's own instance is returned.
		this.loggerInfoEntityRepository.save(loggerInfoEntity);
		return loggerInfoEntity;
	}

	private void createValidation(LoggerInfoEntity loggerInfoEntity) {
		Validate.notNull(loggerInfoEntity, "进行当前操作时，信息对象必须传入!!");
		// An id of "" or "  " passes this check, and the next line turns it into null before
		// saving.
		Validate.isTrue(StringUtils.isBlank(loggerInfoEntity.getId()),
				"添加信息时，当期信息的数据编号（主键）不能有值！");
		loggerInfoEntity.setId(null);

		// These required checks reject null, empty and whitespace-only values; opTime only has to
		// be non-null.
		Validate.notBlank(loggerInfoEntity.getModule(), "添加信息时，日志所属模块不能为空！");
		Validate.notBlank(loggerInfoEntity.getOpId(), "添加信息时，日志对应的业务数据唯一标识不能为空！");
		Validate.notBlank(loggerInfoEntity.getType(), "添加信息时，日志操作类型（同模板中的设定）不能为空！");
		Validate.notNull(loggerInfoEntity.getOpTime(), "添加信息时，日志事件操作时间不能为空！");
		Validate.notBlank(loggerInfoEntity.getAccount(), "添加信息时，操作账号信息（可能匿名）不能为空！");
		Validate.notBlank(loggerInfoEntity.getMsg(), "添加信息时，日志信息描述（来源于模板的信息格式设定）不能为空！");

		// The limit is strict: a 254-character value passes and a 255-character value fails. The
		// null branch only matters for relativePath and fileName, which are not required.
		Validate.isTrue(loggerInfoEntity.getModule() == null || loggerInfoEntity.getModule().length() < 255,
				"日志所属模块,在进行添加时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getOpId() == null || loggerInfoEntity.getOpId().length() < 255,
				"日志对应的业务数据唯一标识,在进行添加时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getType() == null || loggerInfoEntity.getType().length() < 255,
				"日志操作类型（同模板中的设定）,在进行添加时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getAccount() == null || loggerInfoEntity.getAccount().length() < 255,
				"操作账号信息（可能匿名）,在进行添加时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getMsg() == null || loggerInfoEntity.getMsg().length() < 255,
				"日志信息描述（来源于模板的信息格式设定）,在进行添加时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getRelativePath() == null || loggerInfoEntity.getRelativePath().length() < 255,
				"日志文件存储相对位置,在进行添加时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getFileName() == null || loggerInfoEntity.getFileName().length() < 255,
				"日志文件文件名,在进行添加时填入值超过了限定长度(255)，请检查!");
	}

	@Override
	@Transactional
	public LoggerInfoEntity update(LoggerInfoEntity loggerInfoEntity) {
		return this.updateForm(loggerInfoEntity);
	}

	@Override
	@Transactional
	public LoggerInfoEntity updateForm(LoggerInfoEntity loggerInfoEntity) {
		// Validation runs before the lookup, so bad input fails without a database read.
		this.updateValidation(loggerInfoEntity);

		String currentId = loggerInfoEntity.getId();
		Optional<LoggerInfoEntity> op_currentLoggerInfoEntity = this.loggerInfoEntityRepository.findById(currentId);
		LoggerInfoEntity currentLoggerInfoEntity = op_currentLoggerInfoEntity.orElse(null);
		// Validate.notNull returns its argument, or throws NullPointerException when no record has
		// this id.
		currentLoggerInfoEntity = Validate.notNull(currentLoggerInfoEntity, "未发现指定的原始模型对象信");
		currentLoggerInfoEntity.setModifyTime(new Date());
		// A blank modify account on the input is filled with the current user's account and then
		// copied to the stored record.
		if (StringUtils.isBlank(loggerInfoEntity.getModifyAccount())) {
			loggerInfoEntity.setModifyAccount(SecurityUtils.getUserAccount());
		}
		currentLoggerInfoEntity.setModifyAccount(loggerInfoEntity.getModifyAccount());

		// Each listed field is overwritten as given, so a null position, relativePath or fileName
		// on the input clears the stored value. Create time, create account and project name are
		// left unchanged.
		currentLoggerInfoEntity.setModule(loggerInfoEntity.getModule());
		currentLoggerInfoEntity.setOpId(loggerInfoEntity.getOpId());
		currentLoggerInfoEntity.setType(loggerInfoEntity.getType());
		currentLoggerInfoEntity.setOpTime(loggerInfoEntity.getOpTime());
		currentLoggerInfoEntity.setAccount(loggerInfoEntity.getAccount());
		currentLoggerInfoEntity.setPosition(loggerInfoEntity.getPosition());
		currentLoggerInfoEntity.setMsg(loggerInfoEntity.getMsg());
		currentLoggerInfoEntity.setRelativePath(loggerInfoEntity.getRelativePath());
		currentLoggerInfoEntity.setFileName(loggerInfoEntity.getFileName());

		// saveAndFlush writes the change to the database right away, while create only calls save.
		this.loggerInfoEntityRepository.saveAndFlush(currentLoggerInfoEntity);
		return currentLoggerInfoEntity;
	}

	private void updateValidation(LoggerInfoEntity loggerInfoEntity) {
		// Update needs an existing id, the reverse of the create rule.
		Validate.isTrue(!StringUtils.isBlank(loggerInfoEntity.getId()),
				"修改信息时，当期信息的数据编号（主键）必须有值！");

		Validate.notBlank(loggerInfoEntity.getModule(), "修改信息时，日志所属模块不能为空！");
		Validate.notBlank(loggerInfoEntity.getOpId(), "修改信息时，日志对应的业务数据唯一标识不能为空！");
		Validate.notBlank(loggerInfoEntity.getType(), "修改信息时，日志操作类型（同模板中的设定）不能为空！");
		Validate.notNull(loggerInfoEntity.getOpTime(), "修改信息时，日志事件操作时间不能为空！");
		Validate.notBlank(loggerInfoEntity.getAccount(), "修改信息时，操作账号信息（可能匿名）不能为空！");
		Validate.notBlank(loggerInfoEntity.getMsg(), "修改信息时，日志信息描述（来源于模板的信息格式设定）不能为空！");

		Validate.isTrue(loggerInfoEntity.getModule() == null || loggerInfoEntity.getModule().length() < 255,
				"日志所属模块,在进行修改时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getOpId() == null || loggerInfoEntity.getOpId().length() < 255,
				"日志对应的业务数据唯一标识,在进行修改时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getType() == null || loggerInfoEntity.getType().length() < 255,
				"日志操作类型（同模板中的设定）,在进行修改时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getAccount() == null || loggerInfoEntity.getAccount().length() < 255,
				"操作账号信息（可能匿名）,在进行修改时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getMsg() == null || loggerInfoEntity.getMsg().length() < 255,
				"日志信息描述（来源于模板的信息格式设定）,在进行修改时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getRelativePath() == null || loggerInfoEntity.getRelativePath().length() < 255,
				"日志文件存储相对位置,在进行修改时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(loggerInfoEntity.getFileName() == null || loggerInfoEntity.getFileName().length() < 255,
				"日志文件文件名,在进行修改时填入值超过了限定长度(255)，请检查!");
	}

	/**
	 * 根据指定的日志详情主键，返回当前对应的日志对象，包含其中的日志文件信息
	 * 
	 * @param id 日志主键
	 * @return 日志信息和对应日志文件信息
	 */
	@Override
	public LoggerInfoEntity findDetailsById(String id) {
		// A blank id returns null without querying the repository.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.loggerInfoEntityRepository.findDetailsById(id);
	}

	/**
	 * 根据指定日志信息主键，从文件磁盘中返回日志文件信息
	 * 
	 * @param id 日志主键
	 * @return 日志文件信息
	 */
	@Override
	public JSONArray findFileDetailsById(String id) {
		LoggerInfoEntity detailsById = this.findDetailsById(id);
		if (detailsById == null) {
			return null;
		}
		// The stored relativePath and fileName locate the file. A null or zero-length result
		// returns null rather than an empty array.
		byte[] bytes = this.venusFileService.readFileContent(detailsById.getRelativePath(), detailsById.getFileName());
		if (ArrayUtils.isEmpty(bytes)) {
			return null;
		} else {
			// The whole content is decoded as UTF-8 and must be a JSON array; parse errors reach
			// the caller.
			String s = StringUtils.toEncodedString(bytes, Charset.forName("UTF-8"));
			return JSONArray.parseArray(s);
		}
	}

	/**
	 * 通过主键，返回一对当前的日志信息
	 * 
	 * @param id 进行查询的主键信息
	 * @return 如果能找到当前信息的结果将返回当前查询的结果，如果找不到则返回null
	 */
	@Override
	public LoggerInfoEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Optional<LoggerInfoEntity> op = this.loggerInfoEntityRepository.findById(id);
		return op.orElse(null);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		// A null id throws NullPointerException, and an empty or whitespace id throws
		// IllegalArgumentException.
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");

		// An unknown id does nothing and raises no error.
		LoggerInfoEntity current = this.findById(id);
		if (current != null) {
			loggerInfoEntityRepository.delete(current);
		}
	}

	@Override
	public Page<LoggerInfoEntity> findByOpidAndModule(String opId, String module, String oprtorName, Pageable pageable) {
		// Paging is required, but every filter is optional.
		Validate.notNull(pageable, "查询分页信息不能为空!");
		// Only non-blank filters become map entries. For example, opId "A1" and a blank module and
		// name give {opId=A1}, and with no filters an empty map is passed.
		Map<String, Object> conditions = new HashMap<>(2);
		if (StringUtils.isNotBlank(opId)) {
			conditions.put("opId", opId);
		}
		if (StringUtils.isNotBlank(module)) {
			conditions.put("module", module);
		}
		if (StringUtils.isNotBlank(oprtorName)) {
			conditions.put("oprtorName", oprtorName);
		}
		return this.loggerInfoEntityRepository.findByConditions(pageable, conditions);
	}

}
