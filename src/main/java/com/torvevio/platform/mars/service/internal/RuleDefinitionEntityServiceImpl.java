/*
 * Stores rule definitions through a JPA repository, validating them first and telling any
 * registered listeners after each create, update or delete. create stamps the creator, modifier,
 * times and project name, then hands off to createForm, which validates, saves and notifies.
 * update stamps the modifier, then updateForm loads the stored row, copies only the audit,
 * description and template-file fields onto it, saves and flushes, and notifies. Lookups return
 * null on blank keys, and findContentByCodeAndVersion reads the stored template file through the
 * file service and decodes it as UTF-8. Template paths with a ".." segment are rejected on write
 * and skipped on read.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.mars.entity.RuleDefinitionEntity;
import com.torvevio.platform.mars.repository.RuleDefinitionEntityRepository;
import com.torvevio.platform.mars.service.RuleDefinitionListener;
import com.torvevio.platform.mars.service.RuleDefinitionService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Registered under an explicit bean name, so any lookup by name depends on this exact string.
 */
@Service("RuleDefinitionEntityServiceImpl")
public class RuleDefinitionEntityServiceImpl extends AbstractMarsSaveableService implements RuleDefinitionService {

	@Autowired
	private RuleDefinitionEntityRepository ruleDefinitionEntityRepository;
	/**
	 * Optional injection: the list stays null when no listener bean exists, which is why each
	 * notification checks for null first.
	 */
	@Autowired(required = false)
	private List<RuleDefinitionListener> ruleDefinitionListeners;

	@Autowired
	private VenusFileService venusFileService;

	@Override
	@Transactional
	public RuleDefinitionEntity create(RuleDefinitionEntity ruleDefinitionEntity) {
		// The same account fills both creator and modifier, so a new record starts with matching
		// audit fields.
		String account = findCreator();
		ruleDefinitionEntity.setCreateAccount(account);
		ruleDefinitionEntity.setCreateTime(new Date());
		ruleDefinitionEntity.setModifyAccount(account);
		ruleDefinitionEntity.setModifyTime(new Date());

		ruleDefinitionEntity.setProjectName(ApplicationContextUtils.getProjectName());
		// createForm does not stamp anything itself, so callers that use it directly must already
		// have set the audit fields its validation demands.
		RuleDefinitionEntity current = createForm(ruleDefinitionEntity);
		return current;
	}

	@Override
	@Transactional
	public RuleDefinitionEntity createForm(RuleDefinitionEntity ruleDefinitionEntity) {
		// Validation runs before save, so a failed check throws and nothing is persisted or
		// announced.
		this.createValidation(ruleDefinitionEntity);

		this.ruleDefinitionEntityRepository.save(ruleDefinitionEntity);
		// Listeners run after the save inside the same transactional method, so an exception from
		// one propagates out of create.
		if (ruleDefinitionListeners != null) {
			ruleDefinitionListeners.forEach(item -> {
				item.onDefinitionModify(ruleDefinitionEntity);
			});
		}

		return ruleDefinitionEntity;
	}

	private void createValidation(RuleDefinitionEntity ruleDefinitionEntity) {
		Validate.notNull(ruleDefinitionEntity, "进行当前操作时，信息对象必须传入!!");
		// A non-null but blank id such as "  " passes this check and is then normalized to null
		// before saving.
		Validate.isTrue(StringUtils.isBlank(ruleDefinitionEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		ruleDefinitionEntity.setId(null);

		Validate.notBlank(ruleDefinitionEntity.getCreateAccount(), "添加信息时，创建人账号不能为空！");
		Validate.notNull(ruleDefinitionEntity.getCreateTime(), "添加信息时，创建时间不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getModifyAccount(), "添加信息时，更新人账号不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getCode(), "添加信息时，规则定义业务编号不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getCverion(), "添加信息时，规则定义版本不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getDesc(), "添加信息时，规则定义用途说明不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getTemplateFilename(), "添加信息时，规则定义用途说明不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getTemplateRelativepath(), "添加信息时，前端图形化展示结构描述文件的相对路径不能为空！");

		// Limits are strict: a 255-character account fails, 254 passes. The null branches are
		// never reached because the notBlank checks above already reject null.
		Validate.isTrue(ruleDefinitionEntity.getCreateAccount() == null || ruleDefinitionEntity.getCreateAccount().length() < 255, "创建人账号,在进行添加时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(ruleDefinitionEntity.getModifyAccount() == null || ruleDefinitionEntity.getModifyAccount().length() < 255, "更新人账号,在进行添加时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(ruleDefinitionEntity.getCode() == null || ruleDefinitionEntity.getCode().length() < 128, "规则定义业务编号,在进行添加时填入值超过了限定长度(128)，请检查!");
		Validate.isTrue(ruleDefinitionEntity.getCverion() == null || ruleDefinitionEntity.getCverion().length() < 128, "规则定义版本,在进行添加时填入值超过了限定长度(128)，请检查!");
		Validate.isTrue(ruleDefinitionEntity.getDesc() == null || ruleDefinitionEntity.getDesc().length() < 512, "规则定义用途说明,在进行添加时填入值超过了限定长度(512)，请检查!");
		Validate.isTrue(ruleDefinitionEntity.getTemplateFilename() == null || ruleDefinitionEntity.getTemplateFilename().length() < 256, "规则定义用途说明,在进行添加时填入值超过了限定长度(256)，请检查!");
		Validate.isTrue(ruleDefinitionEntity.getTemplateRelativepath() == null || ruleDefinitionEntity.getTemplateRelativepath().length() < 256, "前端图形化展示结构描述文件的相对路径,在进行添加时填入值超过了限定长度(256)，请检查!");
		// For example "a/../b" is rejected, while "a..b" is accepted because ".." is not a whole
		// segment.
		Validate.isTrue(!hasParentSegment(ruleDefinitionEntity.getTemplateFilename()), "添加信息时，规则定义文件名不能包含上级目录(..)，请检查!");
		Validate.isTrue(!hasParentSegment(ruleDefinitionEntity.getTemplateRelativepath()), "添加信息时，前端图形化展示结构描述文件的相对路径不能包含上级目录(..)，请检查!");
	}

	/**
	 * Splits on both forward and back slashes and trims each piece, so "x\\ .. \\y" returns true;
	 * a null path returns false.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return true;
			}
		}
		return false;
	}

	@Override
	@Transactional
	public RuleDefinitionEntity update(RuleDefinitionEntity ruleDefinitionEntity) {
		// Only the modifier is stamped here; creator fields keep their stored values because
		// updateForm never copies them.
		String account = findModifyor();
		ruleDefinitionEntity.setModifyAccount(account);
		ruleDefinitionEntity.setModifyTime(new Date());
		RuleDefinitionEntity current = this.updateForm(ruleDefinitionEntity);
		return current;
	}

	@Override
	@Transactional
	public RuleDefinitionEntity updateForm(RuleDefinitionEntity ruleDefinitionEntity) {
		this.updateValidation(ruleDefinitionEntity);
		String currentId = ruleDefinitionEntity.getId();
		// Safe to call only after updateValidation has proved the id non-blank.
		Optional<RuleDefinitionEntity> op_currentRuleDefinitionEntity = this.ruleDefinitionEntityRepository.findById(currentId);
		RuleDefinitionEntity currentRuleDefinitionEntity = op_currentRuleDefinitionEntity.orElse(null);
		// Throws when no stored row matches the id.
		Validate.notNull(currentRuleDefinitionEntity, "未发现指定的原始模型对象信");
		// Changes are applied to the loaded row, so code, version, creator fields and project name
		// cannot be changed through update.
		currentRuleDefinitionEntity.setModifyAccount(ruleDefinitionEntity.getModifyAccount());
		currentRuleDefinitionEntity.setModifyTime(ruleDefinitionEntity.getModifyTime());

		currentRuleDefinitionEntity.setDesc(ruleDefinitionEntity.getDesc());
		currentRuleDefinitionEntity.setTemplateFilename(ruleDefinitionEntity.getTemplateFilename());
		currentRuleDefinitionEntity.setTemplateRelativepath(ruleDefinitionEntity.getTemplateRelativepath());

		// saveAndFlush runs the SQL update now, so a database error surfaces before listeners are
		// notified.
		ruleDefinitionEntityRepository.saveAndFlush(currentRuleDefinitionEntity);
		if (ruleDefinitionListeners != null) {
			ruleDefinitionListeners.forEach(item -> {
				item.onDefinitionModify(currentRuleDefinitionEntity);
			});
		}
		return currentRuleDefinitionEntity;
	}

	/**
	 * Mirrors createValidation but leaves out code, version and creator fields, since updateForm
	 * does not copy them.
	 */
	private void updateValidation(RuleDefinitionEntity ruleDefinitionEntity) {
		Validate.isTrue(!StringUtils.isBlank(ruleDefinitionEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");

		Validate.notBlank(ruleDefinitionEntity.getModifyAccount(), "修改信息时，更新人账号不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getDesc(), "修改信息时，规则定义用途说明不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getTemplateFilename(), "修改信息时，规则定义用途说明不能为空！");
		Validate.notBlank(ruleDefinitionEntity.getTemplateRelativepath(), "修改信息时，前端图形化展示结构描述文件的相对路径不能为空！");

		Validate.isTrue(ruleDefinitionEntity.getModifyAccount() == null || ruleDefinitionEntity.getModifyAccount().length() < 255, "更新人账号,在进行修改时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(ruleDefinitionEntity.getDesc() == null || ruleDefinitionEntity.getDesc().length() < 512, "规则定义用途说明,在进行修改时填入值超过了限定长度(512)，请检查!");
		Validate.isTrue(ruleDefinitionEntity.getTemplateFilename() == null || ruleDefinitionEntity.getTemplateFilename().length() < 256, "规则定义用途说明,在进行修改时填入值超过了限定长度(256)，请检查!");
		Validate.isTrue(ruleDefinitionEntity.getTemplateRelativepath() == null || ruleDefinitionEntity.getTemplateRelativepath().length() < 256, "前端图形化展示结构描述文件的相对路径,在进行修改时填入值超过了限定长度(256)，请检查!");
		Validate.isTrue(!hasParentSegment(ruleDefinitionEntity.getTemplateFilename()), "修改信息时，规则定义文件名不能包含上级目录(..)，请检查!");
		Validate.isTrue(!hasParentSegment(ruleDefinitionEntity.getTemplateRelativepath()), "修改信息时，前端图形化展示结构描述文件的相对路径不能包含上级目录(..)，请检查!");
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		// Throws on a blank id instead of returning quietly as the finders do.
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		RuleDefinitionEntity current = this.findById(id);
		// A missing row is not an error; nothing is deleted.
		if (current != null) {
			this.ruleDefinitionEntityRepository.delete(current);
		}

		// Listeners are notified even when no row was found, in which case they receive null.
		if (ruleDefinitionListeners != null) {
			ruleDefinitionListeners.forEach(item -> item.onDefinitionDelete(current));
		}
	}

	@Override
	public RuleDefinitionEntity findDetailsById(String id) {
		// A blank id returns null without querying the repository.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.ruleDefinitionEntityRepository.findDetailsById(id);
	}

	@Override
	public RuleDefinitionEntity findDetailsByCodeAndVersion(String code, String cversion) {
		// Both keys must be non-blank; either one blank returns null.
		if (StringUtils.isBlank(code) || StringUtils.isBlank(cversion)) {
			return null;
		}
		return this.ruleDefinitionEntityRepository.findDetailsByCodeAndVersion(code, cversion);
	}

	@Override
	public RuleDefinitionEntity findByCodeAndVersion(String code, String cversion) {
		if (StringUtils.isBlank(code) || StringUtils.isBlank(cversion)) {
			return null;
		}
		return this.ruleDefinitionEntityRepository.findByCodeAndVersion(code, cversion);
	}

	@Override
	public RuleDefinitionEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Optional<RuleDefinitionEntity> op = this.ruleDefinitionEntityRepository.findById(id);
		return op.orElse(null);
	}

	@Override
	public List<RuleDefinitionEntity> findAll() {
		// Sort.by with no direction sorts ascending, so the oldest definitions come first.
		return ruleDefinitionEntityRepository.findAll(Sort.by("createTime"));
	}

	@Override
	public String findContentByCodeAndVersion(String code, String version) {
		if (StringUtils.isBlank(code) || StringUtils.isBlank(version)) {
			return null;
		}

		RuleDefinitionEntity ruleDefinition = ruleDefinitionEntityRepository.findByCodeAndVersion(code, version);
		if (ruleDefinition == null) {
			return null;
		}
		// Stored paths are checked again; any ".." segment yields null instead of reading a file.
		if (hasParentSegment(ruleDefinition.getTemplateRelativepath()) || hasParentSegment(ruleDefinition.getTemplateFilename())) {
			return null;
		}
		// The file is located by the stored relative path and filename together.
		byte[] content = venusFileService.readFileContent(ruleDefinition.getTemplateRelativepath(), ruleDefinition.getTemplateFilename());
		// A missing or empty file both give null, so callers never receive an empty string.
		if (content == null || content.length == 0) {
			return null;
		}
		// Bytes are always decoded as UTF-8, whatever encoding the file was written in.
		return new String(content, StandardCharsets.UTF_8);
	}
}
