/*
 * Validates and stores rule-node parameter records through the injected repository, and reads and
 * deletes them. create and update hand off to createForm and updateForm, which each run a private
 * validation pass before writing. Create saves the caller's object stamped with the project name,
 * while update loads the stored row, copies selected fields onto it and flushes. Lookups answer
 * null or an empty set for a blank key without querying, and deletion works either by single id or
 * in bulk by node ids.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.mars.entity.RuleNodeParamsEntity;
import com.torvevio.platform.mars.repository.RuleNodeParamsEntityRepository;
import com.torvevio.platform.mars.service.RuleNodeParamsEntityService;
import com.google.common.collect.Sets;

import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
* RuleNodeParamsEntityService接口的实现
*
*  RuleNodeParamsEntityService
* 
*/
@Service("RuleNodeParamsEntityServiceImpl")
public class RuleNodeParamsEntityServiceImpl implements RuleNodeParamsEntityService {

	@Autowired
	private RuleNodeParamsEntityRepository ruleNodeParamsEntityRepository;

	/**
	* (non-Javadoc)
	* 
	*  RuleNodeParamsEntityService#create(RuleNodeParamsEntity)
	*/
	@Override
	@Transactional
	public RuleNodeParamsEntity create(RuleNodeParamsEntity ruleNodeParamsEntity) {
		// Delegates unchanged, so create and createForm enforce identical rules and return the
		// same saved object.
		return this.createForm(ruleNodeParamsEntity);
	}

	/**
	* (non-Javadoc)
	* 
	*  RuleNodeParamsEntityService#createForm(RuleNodeParamsEntity)
	*/
	@Override
	@Transactional
	public RuleNodeParamsEntity createForm(RuleNodeParamsEntity ruleNodeParamsEntity) {
		this.createValidation(ruleNodeParamsEntity);
		// The project name always comes from the application context, replacing any value the
		// caller set.
		ruleNodeParamsEntity.setProjectName(ApplicationContextUtils.getProjectName());
		// The saved object is the caller's own instance, which is what gets returned.
		ruleNodeParamsEntityRepository.save(ruleNodeParamsEntity);
		return ruleNodeParamsEntity;
	}

	private void createValidation(RuleNodeParamsEntity ruleNodeParamsEntity) {
		Validate.notNull(ruleNodeParamsEntity, "进行当前操作时，信息对象必须传入!!");
		// A whitespace-only id such as " " passes this check because it is blank.
		Validate.isTrue(StringUtils.isBlank(ruleNodeParamsEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        // Clearing the id means such a blank-but-non-empty id is never saved as the key.
        ruleNodeParamsEntity.setId(null);
		Validate.notNull(ruleNodeParamsEntity.getType(), "添加信息时，出参还是入参：1、入参；2、出参不能为空！");
		Validate.notBlank(ruleNodeParamsEntity.getParamDesc(), "添加信息时，参数中文说明不能为空！");


        String contextParamName = ruleNodeParamsEntity.getContextParamName();
        String fixedValue = ruleNodeParamsEntity.getFixedValue();

        // Uses isEmpty rather than isBlank, so a fixed value of " " with no context name still
        // passes; only both null or "" are rejected.
        if(StringUtils.isEmpty(contextParamName) && StringUtils.isEmpty(fixedValue)){
            throw new IllegalArgumentException("添加信息时，入参来源必须从“固定值”/“上下文绑定”两种方式中，选择一种");
        }

        Validate.notBlank(ruleNodeParamsEntity.getTemplateParamName(), "添加信息时，对应的模板参数名不能为空！");
        Validate.notNull(ruleNodeParamsEntity.getParamType(), "添加信息时，参数类型不能为空！");
        Validate.notNull(ruleNodeParamsEntity.getNullable(), "添加信息时，参数是否可为null不能为空！");

		// The bound is strict: 511 characters pass, 512 are rejected.
		Validate.isTrue(ruleNodeParamsEntity.getParamDesc() == null || ruleNodeParamsEntity.getParamDesc().length() < 512, "参数中文说明,在进行添加时填入值超过了限定长度(512)，请检查!");
		// Context and template names allow at most 127 characters each, for example 128 fails.
		Validate.isTrue(ruleNodeParamsEntity.getContextParamName() == null || ruleNodeParamsEntity.getContextParamName().length() < 128, "上下文参数名,在进行添加时填入值超过了限定长度(128)，请检查!");
        Validate.isTrue(ruleNodeParamsEntity.getTemplateParamName() == null || ruleNodeParamsEntity.getTemplateParamName().length() < 128, "模板参数名,在进行添加时填入值超过了限定长度(128)，请检查!");
	}

	/**
	* (non-Javadoc)
	* 
	*  RuleNodeParamsEntityService#update(RuleNodeParamsEntity )
	*/
	@Override
	@Transactional
	public RuleNodeParamsEntity update(RuleNodeParamsEntity ruleNodeParamsEntity) {
		return this.updateForm(ruleNodeParamsEntity);
	}

	/**
	* (non-Javadoc)
	* 
	*  RuleNodeParamsEntityService#updateForm(RuleNodeParamsEntity )
	*/
	@Override
	@Transactional
	public RuleNodeParamsEntity updateForm(RuleNodeParamsEntity ruleNodeParamsEntity) {
		// Validation runs before the lookup, so a blank id fails here without touching the
		// repository.
		this.updateValidation(ruleNodeParamsEntity);
		String currentId = ruleNodeParamsEntity.getId();
		Optional<RuleNodeParamsEntity> op_currentRuleNodeParamsEntity = ruleNodeParamsEntityRepository.findById(currentId);
		RuleNodeParamsEntity currentRuleNodeParamsEntity = op_currentRuleNodeParamsEntity.orElse(null);
		// Validate.notNull throws NullPointerException with this message when no row has the given
		// id.
		currentRuleNodeParamsEntity  = Validate.notNull(currentRuleNodeParamsEntity, "未发现指定的原始模型对象信");
		currentRuleNodeParamsEntity.setType(ruleNodeParamsEntity.getType());
        currentRuleNodeParamsEntity.setParamDesc(ruleNodeParamsEntity.getParamDesc());
        // Only type, description, context name, fixed value, template name, parameter type, nullable
        // flag and node are copied onto the stored row. Every other stored field, including
        // projectName, keeps its existing value.
        currentRuleNodeParamsEntity.setContextParamName(ruleNodeParamsEntity.getContextParamName());
        currentRuleNodeParamsEntity.setFixedValue(ruleNodeParamsEntity.getFixedValue());
        currentRuleNodeParamsEntity.setTemplateParamName(ruleNodeParamsEntity.getTemplateParamName());
        currentRuleNodeParamsEntity.setParamType(ruleNodeParamsEntity.getParamType());
        currentRuleNodeParamsEntity.setNullable(ruleNodeParamsEntity.getNullable());
        currentRuleNodeParamsEntity.setNode(ruleNodeParamsEntity.getNode());

        // saveAndFlush writes the change to the database immediately rather than waiting for
        // commit.
        ruleNodeParamsEntityRepository.saveAndFlush(currentRuleNodeParamsEntity);
		return currentRuleNodeParamsEntity;
	}

	/**
	 * Unlike createValidation, a null entity is not checked first, so a null argument fails on
	 * getId.
	 */
	private void updateValidation(RuleNodeParamsEntity ruleNodeParamsEntity) {
		Validate.isTrue(!StringUtils.isBlank(ruleNodeParamsEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
		Validate.notNull(ruleNodeParamsEntity.getType(), "修改信息时，出参还是入参：1、入参；2、出参不能为空！");
		Validate.notBlank(ruleNodeParamsEntity.getParamDesc(), "修改信息时，参数中文说明不能为空！");


        String contextParamName = ruleNodeParamsEntity.getContextParamName();
        String fixedValue = ruleNodeParamsEntity.getFixedValue();

        if(StringUtils.isEmpty(contextParamName) && StringUtils.isEmpty(fixedValue)){
            throw new IllegalArgumentException("修改信息时，入参来源必须从“固定值”/“上下文绑定”两种方式中，选择一种");
        }

        Validate.notBlank(ruleNodeParamsEntity.getTemplateParamName(), "修改信息时，对应的模板参数名不能为空！");
        Validate.notNull(ruleNodeParamsEntity.getParamType(), "修改信息时，参数类型不能为空！");
        Validate.notNull(ruleNodeParamsEntity.getNullable(), "修改信息时，参数是否可为null不能为空！");

		// Same strict bounds as on create: descriptions up to 511 characters, context names up to
		// 127.
		Validate.isTrue(ruleNodeParamsEntity.getParamDesc() == null || ruleNodeParamsEntity.getParamDesc().length() < 512, "参数中文说明,在进行修改时填入值超过了限定长度(512)，请检查!");
		Validate.isTrue(ruleNodeParamsEntity.getContextParamName() == null || ruleNodeParamsEntity.getContextParamName().length() < 128, "上下文参数名,在进行修改时填入值超过了限定长度(128)，请检查!");
	}

	/**
	* (non-Javadoc)
	* 
	*  RuleNodeParamsEntityService#deleteById(String id)
	*/
	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		// Reuses findById, so a missing row makes this a silent no-op rather than an error.
		RuleNodeParamsEntity current = this.findById(id);
		if (current != null) {
			ruleNodeParamsEntityRepository.delete(current);
		}
	}

	/**
	* (non-Javadoc)
	* 
	*  RuleNodeParamsEntityService#deleteByRuleNodes(String[] ruleNodeIds)
	*/
	@Override
	@Transactional
	public void deleteByRuleNodes(String[] ruleNodeIds) {
		// A null or empty array is rejected before any repository call.
		Validate.isTrue(ruleNodeIds != null && ruleNodeIds.length > 0, "删除节点参数时，至少传入一个规则定义信息的编号");
		ruleNodeParamsEntityRepository.deleteByRuleNodes(ruleNodeIds);
		// Flushing pushes the bulk delete to the database so later work in the same transaction
		// sees it.
		ruleNodeParamsEntityRepository.flush();
	}


	/**
	* (non-Javadoc)
	* 
	*  RuleNodeParamsEntityService#findDetailsByNode(node)
	*/
	@Override
	public Set<RuleNodeParamsEntity> findDetailsByNode(String node) {
	    if(StringUtils.isBlank(node)){
	        // A blank node returns a new empty set instead of querying, so callers never receive
	        // null here.
	        return Sets.newHashSet();
        }
		return ruleNodeParamsEntityRepository.findDetailsByNode(node);
	}

	/**
	* (non-Javadoc)
	* 
	*  RuleNodeParamsEntityService#findDetailsById(id)
	*/
	@Override
	public RuleNodeParamsEntity findDetailsById(String id) {
	    if(StringUtils.isBlank(id)){
	        // Blank ids return null without a query, matching findById.
	        return null;
        }
		return ruleNodeParamsEntityRepository.findDetailsById(id);
	}

	/**
	* (non-Javadoc)
	* 
	*  RuleNodeParamsEntityService#findById(String id)
	*/
	@Override
	public RuleNodeParamsEntity findById(String id) {
	    if(StringUtils.isBlank(id)){
	        return null;
        }
        Optional<RuleNodeParamsEntity> op = ruleNodeParamsEntityRepository.findById(id);
        // Returns null rather than throwing when no row exists; deleteById relies on this.
        return op.orElse(null);
	}

}
