/*
 * Spring service that checks and stores rule-node link records (from node, to node, sort order,
 * line type, conditions, exceptions) through a JPA repository, and looks them up by id, by start
 * node, by end node or by a start/end pair. Create and update each run a private validation step
 * before saving. Update loads the stored row and copies the editable fields onto it rather than
 * saving the object passed in. Lookups turn blank input into an empty set or null without calling
 * the repository.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.mars.entity.RuleNodeNextsEntity;
import com.torvevio.platform.mars.repository.RuleNodeNextsEntityRepository;
import com.torvevio.platform.mars.service.RuleNodeNextsService;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 链接线服务实现
 */
@Service("RuleNodeNextsServiceImpl")
public class RuleNodeNextsServiceImpl implements RuleNodeNextsService {

	@Autowired
	private RuleNodeNextsEntityRepository ruleNodeNextsEntityRepository;

	/**
	 * Delegates to createForm, so both entry points share one validation and save path.
	 */
	@Override
	@Transactional
	public RuleNodeNextsEntity create(
			RuleNodeNextsEntity ruleNodeNextsEntity) {
		return createForm(ruleNodeNextsEntity);
	}

	@Override
	@Transactional
	public RuleNodeNextsEntity createForm(
			RuleNodeNextsEntity ruleNodeNextsEntity) {
		createValidation(ruleNodeNextsEntity);

		ruleNodeNextsEntityRepository.save(ruleNodeNextsEntity);

		return ruleNodeNextsEntity;
	}

	/**
	 * Validate.notNull throws NullPointerException and Validate.isTrue throws
	 * IllegalArgumentException, each with the given message. The length limits are strict: 254
	 * characters pass, but exactly 255 fails the < 255 test.
	 */
	private void createValidation(RuleNodeNextsEntity ruleNodeNextsEntity) {
		// 进行当前操作时，信息对象必须传入
		Validate.notNull(ruleNodeNextsEntity, "进行当前操作时，信息对象必须传入!!");
		// 添加信息时，当期信息的数据编号（主键）不能有值！
		Validate.isTrue(StringUtils.isBlank(ruleNodeNextsEntity.getId()),
				"添加信息时，当期信息的数据编号（主键）不能有值！");
		// The check above lets only a null, empty or whitespace id through, so this turns a blank
		// id into null before the save.
		ruleNodeNextsEntity.setId(null);
		// 添加信息时，连接线的判定顺序不能为空
		Validate.notNull(ruleNodeNextsEntity.getSort(),
				"添加信息时，连接线的判定顺序不能为空！");
		// 添加信息时，线条类型(1：正常线；2：异常线)不能为空
		Validate.notNull(ruleNodeNextsEntity.getLineType(),
				"添加信息时，线条类型(1：正常线；2：异常线)不能为空！");
		// 流转表达式（流转条件）,在进行添加时填入值超过了限定长度(255)，请检查!
		Validate.isTrue(ruleNodeNextsEntity.getConditions() == null
				|| ruleNodeNextsEntity.getConditions().length() < 255,
				"流转表达式（流转条件）,在进行添加时填入值超过了限定长度(255)，请检查!");
		// 异常线支持的完整异常类型,在进行添加时填入值超过了限定长度(255)，请检查!
		Validate.isTrue(ruleNodeNextsEntity.getExceptions() == null
				|| ruleNodeNextsEntity.getExceptions().length() < 255,
				"异常线支持的完整异常类型,在进行添加时填入值超过了限定长度(255)，请检查!");
	}

	@Override
	@Transactional
	public RuleNodeNextsEntity update(
			RuleNodeNextsEntity ruleNodeNextsEntity) {
		return updateForm(ruleNodeNextsEntity);
	}

	@Override
	@Transactional
	public RuleNodeNextsEntity updateForm(
			RuleNodeNextsEntity ruleNodeNextsEntity) {
		updateValidation(ruleNodeNextsEntity);
		String currentId = ruleNodeNextsEntity.getId();
		// updateValidation has already rejected a blank id, so this lookup always gets a real key.
		Optional<RuleNodeNextsEntity> op_currentRuleNodeNextsEntity = ruleNodeNextsEntityRepository.findById(currentId);
		
		RuleNodeNextsEntity currentRuleNodeNextsEntity = op_currentRuleNodeNextsEntity.orElse(null);
		
		// If the row is missing, this throws NullPointerException with the message. Otherwise
		// Validate.notNull returns the same reference.
		currentRuleNodeNextsEntity = Validate.notNull(
				currentRuleNodeNextsEntity, "未发现指定的原始模型对象信");

		// Only these seven fields are copied, as given, onto the loaded row. Any other column
		// keeps its stored value.
		currentRuleNodeNextsEntity.setSort(ruleNodeNextsEntity.getSort());
		currentRuleNodeNextsEntity.setLineType(ruleNodeNextsEntity.getLineType());
		currentRuleNodeNextsEntity.setConditions(ruleNodeNextsEntity.getConditions());
		currentRuleNodeNextsEntity.setExceptions(ruleNodeNextsEntity.getExceptions());
		currentRuleNodeNextsEntity.setFromNode(ruleNodeNextsEntity.getFromNode());
		currentRuleNodeNextsEntity.setToNode(ruleNodeNextsEntity.getToNode());
		currentRuleNodeNextsEntity.setBindParam(ruleNodeNextsEntity.getBindParam());

		// Flushes the change at once inside the transaction. The caller gets back the loaded
		// entity, not its own argument.
		ruleNodeNextsEntityRepository.saveAndFlush(currentRuleNodeNextsEntity);
		return currentRuleNodeNextsEntity;
	}

	/**
	 * Same rules as createValidation, except that the id must be present. The 255 bound is just as
	 * strict.
	 */
	private void updateValidation(RuleNodeNextsEntity ruleNodeNextsEntity) {
		// 修改信息时，当期信息的数据编号（主键）必须有值！
		Validate.isTrue(!StringUtils.isBlank(ruleNodeNextsEntity.getId()),
				"修改信息时，当期信息的数据编号（主键）必须有值！");
		// 修改信息时，连接线的判定顺序不能为空
		Validate.notNull(ruleNodeNextsEntity.getSort(), "修改信息时，连接线的判定顺序不能为空！");
		// 修改信息时，线条类型(1：正常线；2：异常线)不能为空
		Validate.notNull(ruleNodeNextsEntity.getLineType(), "修改信息时，线条类型(1：正常线；2：异常线)不能为空！");
		// 流转表达式（流转条件）,在进行修改时填入值超过了限定长度(255)，请检查!
		Validate.isTrue(ruleNodeNextsEntity.getConditions() == null
				|| ruleNodeNextsEntity.getConditions().length() < 255, "流转表达式（流转条件）,在进行修改时填入值超过了限定长度(255)，请检查!");
		// 异常线支持的完整异常类型,在进行修改时填入值超过了限定长度(255)，请检查!
		Validate.isTrue(ruleNodeNextsEntity.getExceptions() == null
				|| ruleNodeNextsEntity.getExceptions().length() < 255, "异常线支持的完整异常类型,在进行修改时填入值超过了限定长度(255)，请检查!");
	}

	/**
	 * An unknown or absent id is ignored. findById returns null, nothing is deleted and no error
	 * is raised.
	 */
	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		RuleNodeNextsEntity current = findById(id);
		if (current != null) {
			ruleNodeNextsEntityRepository.delete(current);
		}
	}

	/**
	 * Rejects a null or empty array, then removes every link whose start node is in the batch.
	 */
	@Override
	@Transactional
	public void deleteByFromNodes(String[] fromNodes) {
		Validate.isTrue(fromNodes != null && fromNodes.length > 0, "删除节点连线时，至少传入一个开始节点信息的编号");
		ruleNodeNextsEntityRepository.deleteByFromNodes(fromNodes);
		// Sends the pending deletions to the database now instead of at commit.
		ruleNodeNextsEntityRepository.flush();
	}

	/**
	 * A blank fromNode returns a fresh empty HashSet without a query, so callers can iterate
	 * without a null check.
	 */
	@Override
	public Set<RuleNodeNextsEntity> findDetailsByFromNode(String fromNode) {
		if (StringUtils.isBlank(fromNode)) {
			return Sets.newHashSet();
		}
		return ruleNodeNextsEntityRepository.findDetailsByFromNode(fromNode);
	}

	@Override
	public Set<RuleNodeNextsEntity> findDetailsByToNode(String toNode) {
		if (StringUtils.isBlank(toNode)) {
			return Sets.newHashSet();
		}
		return ruleNodeNextsEntityRepository.findDetailsByToNode(toNode);
	}

	/**
	 * A blank id returns null. Otherwise the result comes from a separate repository query, not
	 * from findById.
	 */
	@Override
	public RuleNodeNextsEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return ruleNodeNextsEntityRepository.findDetailsById(id);
	}

	/**
	 * Unwraps the Optional to null when no row matches. deleteById relies on this null to skip the
	 * delete.
	 */
	@Override
	public RuleNodeNextsEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		Optional<RuleNodeNextsEntity> op = ruleNodeNextsEntityRepository.findById(id);
		return op.orElse(null);
	}

	/**
	 * Returns null when either code is blank. Otherwise the single match comes from the
	 * repository.
	 */
	@Override
	public RuleNodeNextsEntity findByFromAndTo(String fromCode, String toCode) {
		if (StringUtils.isBlank(fromCode) || StringUtils.isBlank(toCode)) {
			return null;
		}
		return ruleNodeNextsEntityRepository.findByFromAndTo(fromCode, toCode);
	}

}
