/*
 * Validates and stores rule nodes through a repository, and looks them up by id, code, template
 * node or definition. Create and update each validate first. Create saves the given object, while
 * update loads the stored node, copies five fields onto it and flushes. Both validations require a
 * type, and a source type as well when the type is 2. Lookups with a blank key return null or an
 * empty set without querying.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.repository.RuleNodeEntityRepository;
import com.torvevio.platform.mars.service.RuleNodeService;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 规则节点Service实现
 */
@Service("RuleNodeServiceImpl")
public class RuleNodeServiceImpl implements RuleNodeService {
	@Autowired
	private RuleNodeEntityRepository ruleNodeEntityRepository;

	@Transactional
	@Override
	public RuleNodeEntity create(RuleNodeEntity ruleNodeEntity) {
		// Delegates to createForm, so both entry points share the same validation.
		return this.createForm(ruleNodeEntity);
	}
	
	@Transactional
	@Override
	public RuleNodeEntity createForm(RuleNodeEntity ruleNodeEntity) {
		this.createValidation(ruleNodeEntity);
		
		ruleNodeEntityRepository.save(ruleNodeEntity);
		return ruleNodeEntity;
	}
	
	private void createValidation(RuleNodeEntity ruleNodeEntity){
		Validate.notNull(ruleNodeEntity, "进行当前操作时，信息对象必须传入!!");
		Validate.isTrue(StringUtils.isBlank(ruleNodeEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		// A whitespace-only id passes the blank check and is cleared to null here.
		ruleNodeEntity.setId(null);

		Integer type = ruleNodeEntity.getType();
		Validate.notNull(type, "添加信息时，节点定义类型不能为空！");
		// Unboxing is safe because the previous line rejects null. For example, type 1 with no
		// source type passes, while type 2 with no source type throws NullPointerException.
		if (type == 2){
			Validate.notNull(ruleNodeEntity.getSourceType(), "添加信息时，节点定义工作逻辑类型不能为空！");
		}

	}

	@Transactional
	@Override
	public RuleNodeEntity update(RuleNodeEntity ruleNodeEntity) {
		return this.updateForm(ruleNodeEntity);
	}
	
	@Transactional
	@Override
	public RuleNodeEntity updateForm(RuleNodeEntity ruleNodeEntity) {
		this.updateValidation(ruleNodeEntity);
		
		String currentId = ruleNodeEntity.getId();
		Optional<RuleNodeEntity> op_currentRuleNodeEntity = ruleNodeEntityRepository.findById(currentId);
		RuleNodeEntity currentRuleNodeEntity = op_currentRuleNodeEntity.orElseGet(() -> null);
		// Throws NullPointerException when no node has the id, so an update never inserts a new
		// row.
		currentRuleNodeEntity = Validate.notNull(currentRuleNodeEntity, "未发现指定的原始模型对象信");
		
		// Only type, source type, template node, definition and edited are copied, nulls included.
		// Every other stored field keeps its value.
		currentRuleNodeEntity.setType(ruleNodeEntity.getType());
		currentRuleNodeEntity.setSourceType(ruleNodeEntity.getSourceType());
		currentRuleNodeEntity.setTemplateNode(ruleNodeEntity.getTemplateNode());
		currentRuleNodeEntity.setDefinition(ruleNodeEntity.getDefinition());
		currentRuleNodeEntity.setEdited(ruleNodeEntity.getEdited());
		// saveAndFlush writes immediately, so database errors appear inside this call.
		ruleNodeEntityRepository.saveAndFlush(currentRuleNodeEntity);
		return currentRuleNodeEntity;
	}
	
	private void updateValidation(RuleNodeEntity ruleNodeEntity){
		Validate.isTrue(!StringUtils.isBlank(ruleNodeEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");

		Integer type = ruleNodeEntity.getType();
		Validate.notNull(type, "修改信息时，节点定义类型不能为空！");
		// Same conditional rule as on create: a source type is needed only for type 2.
		if (type == 2){
			Validate.notNull(ruleNodeEntity.getSourceType(), "修改信息时，节点定义工作逻辑类型不能为空！");
		}

	}

	@Transactional
	@Override
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		RuleNodeEntity current = this.findById(id);
		// An unknown id is skipped without error, while a blank id throws.
		if (current != null) {
			ruleNodeEntityRepository.delete(current);
		}
	}

	@Override
	public void deleteByIds(String[] ids) {
		Validate.isTrue(ids != null && ids.length > 0, "进行删除时，必须给定至少一个主键信息!!");
		// Requires at least one id. The flush sends the bulk delete to the database right away.
		ruleNodeEntityRepository.deleteByIds(ids);
		ruleNodeEntityRepository.flush();
	}

	@Override
	public Set<RuleNodeEntity> findDetailsByTemplateNode(String templateNode) {
		if (StringUtils.isBlank(templateNode)) {
			// A blank template node gives a new empty set rather than null, and no query runs.
			return Sets.newHashSet();
		}
		return ruleNodeEntityRepository.findDetailsByTemplateNode(templateNode);
	}

	@Override
	public Set<RuleNodeEntity> findDetailsByDefinition(String definition) {
		if (StringUtils.isBlank(definition)) {
			return Sets.newHashSet();
		}
		return ruleNodeEntityRepository.findDetailsByDefinition(definition);
	}

	@Override
	public RuleNodeEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return ruleNodeEntityRepository.findDetailsById(id);
	}

	@Override
	public RuleNodeEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Optional<RuleNodeEntity> op = ruleNodeEntityRepository.findById(id);
		return op.orElseGet(() -> null);
	}

	@Override
	public RuleNodeEntity findByCode(String code) {
		// A blank code returns null without querying the repository.
		if (StringUtils.isBlank(code)) {
			return null;
		}
		return ruleNodeEntityRepository.findByCode(code);
	}
}
