/*
 * Creates, updates, looks up and deletes rule template groups through the repository, tying saves
 * and list queries to the current project name. create stamps creator and modifier accounts and
 * times, forces status 1, then calls createForm, which validates required fields, lengths and code
 * uniqueness before saving. update stamps only the modifier fields and calls updateForm, which
 * copies the modifier account and time, name and status onto the stored row and flushes it.
 * Deletion is refused while the node template service still counts templates linked to the group.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.mars.entity.RuleTemplateGroupEntity;
import com.torvevio.platform.mars.repository.RuleTemplateGroupEntityRepository;
import com.torvevio.platform.mars.service.RuleTemplateGroupEntityService;
import com.torvevio.platform.mars.service.RuleTemplateNodeEntityService;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 模版分组信息 服务实现类
 */
@Service("RuleTemplateGroupEntityServiceImpl")
public class RuleTemplateGroupEntityServiceImpl extends AbstractMarsSaveableService implements RuleTemplateGroupEntityService {

	@Autowired
	private RuleTemplateGroupEntityRepository ruleTemplateGroupEntityRepository;
	
	/**
	 * Used only by deleteById, to count node templates that still belong to a group.
	 */
	@Autowired
	private RuleTemplateNodeEntityService ruleTemplateNodeEntityService;
	
	@Transactional
	@Override
	public RuleTemplateGroupEntity create(RuleTemplateGroupEntity ruleTemplateGroupEntity) {
		String account = findCreator();
		ruleTemplateGroupEntity.setCreateAccount(account);
		// Create and modify times come from two separate Date calls, so they can differ by a few
		// milliseconds.
		ruleTemplateGroupEntity.setCreateTime(new Date());
		ruleTemplateGroupEntity.setModifyAccount(account);
		ruleTemplateGroupEntity.setModifyTime(new Date()); 

		// Any status the caller supplied is overwritten, so groups made through create always
		// start with status 1.
		ruleTemplateGroupEntity.setGroupStatus(1); 
 
		return this.createForm(ruleTemplateGroupEntity);
	}
	
	@Transactional
	@Override
	public RuleTemplateGroupEntity createForm(RuleTemplateGroupEntity ruleTemplateGroupEntity) {
		this.createValidation(ruleTemplateGroupEntity);
		// The project name is set after validation and replaces any value the caller supplied.
		ruleTemplateGroupEntity.setProjectName(ApplicationContextUtils.getProjectName());
		this.ruleTemplateGroupEntityRepository.save(ruleTemplateGroupEntity);
		return ruleTemplateGroupEntity;
	}

	private void createValidation(RuleTemplateGroupEntity ruleTemplateGroupEntity) {
		Validate.notNull(ruleTemplateGroupEntity, "进行当前操作时，信息对象必须传入!!");
		// A blank but non-null id, such as whitespace, passes this check, so the next line nulls
		// it before saving.
		Validate.isTrue(StringUtils.isBlank(ruleTemplateGroupEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		ruleTemplateGroupEntity.setId(null);
		Validate.notBlank(ruleTemplateGroupEntity.getCreateAccount(), "添加信息时，创建人账号不能为空！");
		Validate.notNull(ruleTemplateGroupEntity.getCreateTime(), "添加信息时，创建时间不能为空！");
		Validate.notBlank(ruleTemplateGroupEntity.getModifyAccount(), "添加信息时，更新人账号不能为空！");
		Validate.notBlank(ruleTemplateGroupEntity.getCode(), "添加信息时，分组编号编号不能为空！");
		Validate.notBlank(ruleTemplateGroupEntity.getName(), "添加信息时，模板分组名称（中文）不能为空！");
		Validate.notNull(ruleTemplateGroupEntity.getGroupStatus(), "添加信息时，分组可用状态不能为空！");
		Validate.notNull(ruleTemplateGroupEntity.getType(), "添加信息时，分组类型不能为空！");
		

		// The null checks cannot be reached because the notBlank checks above already ran. The
		// limits are strict: an account of 254 characters passes and one of 255 fails.
		Validate.isTrue(ruleTemplateGroupEntity.getCreateAccount() == null || ruleTemplateGroupEntity.getCreateAccount().length() < 255, "创建人账号,在进行添加时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(ruleTemplateGroupEntity.getModifyAccount() == null || ruleTemplateGroupEntity.getModifyAccount().length() < 255, "更新人账号,在进行添加时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(ruleTemplateGroupEntity.getCode() == null || ruleTemplateGroupEntity.getCode().length() < 128, "分组编号编号,在进行添加时填入值超过了限定长度(128)，请检查!");
		Validate.isTrue(ruleTemplateGroupEntity.getName() == null || ruleTemplateGroupEntity.getName().length() < 128, "模板分组名称（中文）,在进行添加时填入值超过了限定长度(128)，请检查!");
		
		// Any stored group with the same code fails creation, and findByCode returns null for a
		// blank code.
		RuleTemplateGroupEntity currentRuleTemplateGroupEntity = this.findByCode(ruleTemplateGroupEntity.getCode());
		Validate.isTrue(currentRuleTemplateGroupEntity == null, "分组编号编号已存在,请检查");
		
	}

	@Transactional
	@Override
	public RuleTemplateGroupEntity update(RuleTemplateGroupEntity ruleTemplateGroupEntity) {
		String account = findModifyor();
		ruleTemplateGroupEntity.setModifyAccount(account);
		ruleTemplateGroupEntity.setModifyTime(new Date()); 
	 
		return this.updateForm(ruleTemplateGroupEntity);
	}
	
	@Transactional
	@Override
	public RuleTemplateGroupEntity updateForm(RuleTemplateGroupEntity ruleTemplateGroupEntity) {
		this.updateValidation(ruleTemplateGroupEntity);
		String currentId = ruleTemplateGroupEntity.getId();	
		// The stored row is the one that gets saved. Fields not copied below keep their stored
		// values.
		Optional<RuleTemplateGroupEntity> op_currentRuleTemplateGroupEntity = this.ruleTemplateGroupEntityRepository.findById(currentId); 
		RuleTemplateGroupEntity currentRuleTemplateGroupEntity = op_currentRuleTemplateGroupEntity.orElse(null);
		currentRuleTemplateGroupEntity = Validate.notNull(currentRuleTemplateGroupEntity, "未发现指定的原始模型对象信");
		currentRuleTemplateGroupEntity.setModifyAccount(ruleTemplateGroupEntity.getModifyAccount());
		currentRuleTemplateGroupEntity.setModifyTime(ruleTemplateGroupEntity.getModifyTime());
		currentRuleTemplateGroupEntity.setName(ruleTemplateGroupEntity.getName());
		currentRuleTemplateGroupEntity.setGroupStatus(ruleTemplateGroupEntity.getGroupStatus());
		// saveAndFlush writes the change at once instead of waiting for the transaction to end.
		this.ruleTemplateGroupEntityRepository.saveAndFlush(currentRuleTemplateGroupEntity);
		
		return currentRuleTemplateGroupEntity;
	}
	

	private void updateValidation(RuleTemplateGroupEntity ruleTemplateGroupEntity) {
		Validate.isTrue(!StringUtils.isBlank(ruleTemplateGroupEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
		Validate.notBlank(ruleTemplateGroupEntity.getModifyAccount(), "修改信息时，更新人账号不能为空！");
		Validate.notBlank(ruleTemplateGroupEntity.getName(), "修改信息时，模板分组名称（中文）不能为空！");
		Validate.notNull(ruleTemplateGroupEntity.getGroupStatus(), "修改信息时，分组可用状态不能为空！"); 

		// Another group may not hold this code, but the group itself may. For example, updating
		// group A with code X fails only if X belongs to a different group B. A blank code finds
		// nothing and passes.
		RuleTemplateGroupEntity currentForCode = this.findByCode(ruleTemplateGroupEntity.getCode());
		Validate.isTrue(currentForCode == null || StringUtils.equals(currentForCode.getId(), ruleTemplateGroupEntity.getId()), "分组编号编号已存在,请检查");


		// These length checks run after the code lookup, so an over-long value still costs one
		// repository query before it is rejected.
		Validate.isTrue(ruleTemplateGroupEntity.getModifyAccount() == null || ruleTemplateGroupEntity.getModifyAccount().length() < 255, "更新人账号,在进行修改时填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(ruleTemplateGroupEntity.getName() == null || ruleTemplateGroupEntity.getName().length() < 128, "模板分组名称（中文）,在进行修改时填入值超过了限定长度(128)，请检查!");
	}

	@Override
	public RuleTemplateGroupEntity findDetailsById(String id) {
		// A blank id returns null without a repository call.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.ruleTemplateGroupEntityRepository.findDetailsById(id);
	}

	@Override
	public RuleTemplateGroupEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Optional<RuleTemplateGroupEntity> op = this.ruleTemplateGroupEntityRepository.findById(id);
		return op.orElse(null);
	}

	@Transactional
	@Override
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		// A missing group gives null, and the method then ends without deleting anything and
		// without an error, provided no node templates are linked.
		RuleTemplateGroupEntity current = this.findById(id);
		
		// The check runs even when no group was found. For example, an id with 2 linked node
		// templates fails here.
		Validate.isTrue(this.ruleTemplateNodeEntityService.countByTemplateGroup(id) == 0L, "当前要被删除的分组信息还存在关联的节点模板，请检查!!");
		
		if (current != null) {
			this.ruleTemplateGroupEntityRepository.delete(current);
		}
	}

	@Override
	public RuleTemplateGroupEntity findByCode(String code) {
		if (StringUtils.isBlank(code)) {
			return null;
		}
		return this.ruleTemplateGroupEntityRepository.findByCode(code);
	}

	@Override
	public Set<RuleTemplateGroupEntity> findByGroupStatus(Integer groupStatus) {
		// A null status removes the status filter and uses a different repository query, still
		// limited to the current project.
		if (groupStatus == null) {
			return this.ruleTemplateGroupEntityRepository.findAllOrderByTypeAndNameAndProjectName(ApplicationContextUtils.getProjectName());
		}
		
		return this.ruleTemplateGroupEntityRepository.findByGroupStatusAndProjectName(groupStatus, ApplicationContextUtils.getProjectName());
	}

	@Override
	public Set<RuleTemplateGroupEntity> findByType(Integer type) {
		// Null, zero or a negative type returns null rather than an empty set, so callers must
		// check for null.
		if (type == null || type <= 0) {
			return null;
		}
		
		return this.ruleTemplateGroupEntityRepository.findByTypeAndProjectName(type, ApplicationContextUtils.getProjectName());
	}
 
}
