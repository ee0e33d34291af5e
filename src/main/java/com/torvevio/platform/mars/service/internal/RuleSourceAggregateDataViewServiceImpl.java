/*
 * Manages rule-source aggregate data view records by checking each input and then handing
 * persistence to the injected repository. Create and update first run a private validation step,
 * so bad input fails with a Validate exception before anything is saved. An update loads the
 * stored row by id and copies exactly four fields onto it. Reads return null for a blank id
 * instead of throwing, and a delete ignores ids that match no row.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.mars.entity.RuleSourceAggregateDataViewEntity;
import com.torvevio.platform.mars.repository.RuleSourceAggregateDataViewEntityRepository;
import com.torvevio.platform.mars.service.RuleSourceAggregateDataViewEntityService;

import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 规则源数据视图聚合数据服务接口的实现
 * 
 * <p>
 * 规则源数据视图聚合数据实现类
 * </p>
 *
 */
@Service("RuleSourceAggregateDataViewEntityServiceImpl")
public class RuleSourceAggregateDataViewServiceImpl implements RuleSourceAggregateDataViewEntityService {


    
    @Autowired
    private RuleSourceAggregateDataViewEntityRepository ruleSourceAggregateDataViewEntityRepository;
    
    
    
    
    @Override
    @Transactional
	public RuleSourceAggregateDataViewEntity create(RuleSourceAggregateDataViewEntity ruleSourceAggregateDataViewEntity) {
    	// createForm is called on this instance, so its checks and save run inside the transaction
    	// opened for create.
    	return this.createForm(ruleSourceAggregateDataViewEntity);
	}

    @Override
    @Transactional
	public RuleSourceAggregateDataViewEntity createForm(RuleSourceAggregateDataViewEntity ruleSourceAggregateDataViewEntity) {
    	this.createValidation(ruleSourceAggregateDataViewEntity);
        // The result of save is not used; the method returns the same object that was passed in.
        this.ruleSourceAggregateDataViewEntityRepository.save(ruleSourceAggregateDataViewEntity);
    	return ruleSourceAggregateDataViewEntity;
    }
    
    private void createValidation(RuleSourceAggregateDataViewEntity ruleSourceAggregateDataViewEntity) {
    	// The null check runs first so that the getters below cannot fail on a null entity.
    	Validate.notNull(ruleSourceAggregateDataViewEntity, "进行当前操作时，信息对象必须传入!!");
    	// A new record must arrive without a key. A non-blank id fails here, while an empty or
    	// whitespace id passes and is reset to null on the next line, so an id of "  " becomes
    	// null before saving.
    	Validate.isTrue(StringUtils.isBlank(ruleSourceAggregateDataViewEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
    	ruleSourceAggregateDataViewEntity.setId(null);
    	
    	Validate.notBlank(ruleSourceAggregateDataViewEntity.getViewCode(), "添加信息时，数据视图业务编号不能为空！");
    	Validate.notBlank(ruleSourceAggregateDataViewEntity.getAggregateField(), "添加信息时，聚集函数对应的视图字段不能为空！");
    	Validate.notNull(ruleSourceAggregateDataViewEntity.getAggregateType(), "添加信息时，SQL集合函数类型不能为空！");
    	Validate.notNull(ruleSourceAggregateDataViewEntity.getScale(), "添加信息时，小数保留尾数（默认为2）不能为空！");

        // The length checks use a strict less-than, so a view code may hold at most 127 characters
        // and an aggregate field at most 255; a 128-character view code is rejected.
        Validate.isTrue((ruleSourceAggregateDataViewEntity.getViewCode() == null || ruleSourceAggregateDataViewEntity.getViewCode().length()<128),"数据视图业务编号,在进行添加时填入值超过了限定长度(128)，请检查!");
        Validate.isTrue((ruleSourceAggregateDataViewEntity.getAggregateField() == null || ruleSourceAggregateDataViewEntity.getAggregateField().length()<256),"聚集函数对应的视图字段,在进行添加时填入值超过了限定长度(256)，请检查!");
    }
    
    @Override
    @Transactional
	public RuleSourceAggregateDataViewEntity update(RuleSourceAggregateDataViewEntity ruleSourceAggregateDataViewEntity) {
    	return this.updateForm(ruleSourceAggregateDataViewEntity);
	}
	
    @Override
    @Transactional
	public RuleSourceAggregateDataViewEntity updateForm(RuleSourceAggregateDataViewEntity ruleSourceAggregateDataViewEntity) {
    	this.updateValidation(ruleSourceAggregateDataViewEntity);

        String currentId = ruleSourceAggregateDataViewEntity.getId();
        // An unknown id gives an empty Optional, which becomes null and then makes
        // Validate.notNull below throw a NullPointerException.
        Optional<RuleSourceAggregateDataViewEntity> op_currentRuleSourceAggregateDataViewEntity = this.ruleSourceAggregateDataViewEntityRepository.findById(currentId);
        RuleSourceAggregateDataViewEntity currentRuleSourceAggregateDataViewEntity = op_currentRuleSourceAggregateDataViewEntity.orElse(null);
        currentRuleSourceAggregateDataViewEntity = 
    		Validate.notNull(
        		currentRuleSourceAggregateDataViewEntity, 
				"未发现指定的原始模型对象信"
    		);
                	
        // Only these four fields come from the input; every other column of the stored row keeps
        // its value, and its id never changes.
        currentRuleSourceAggregateDataViewEntity.setViewCode(ruleSourceAggregateDataViewEntity.getViewCode());
        currentRuleSourceAggregateDataViewEntity.setAggregateField(ruleSourceAggregateDataViewEntity.getAggregateField());
        currentRuleSourceAggregateDataViewEntity.setAggregateType(ruleSourceAggregateDataViewEntity.getAggregateType());
        currentRuleSourceAggregateDataViewEntity.setScale(ruleSourceAggregateDataViewEntity.getScale());

        // saveAndFlush writes to the database at once, so database errors surface inside this
        // call.
        this.ruleSourceAggregateDataViewEntityRepository.saveAndFlush(currentRuleSourceAggregateDataViewEntity);

        return currentRuleSourceAggregateDataViewEntity;
    }
    
    private void updateValidation(RuleSourceAggregateDataViewEntity ruleSourceAggregateDataViewEntity) {
    	// Unlike create, an update needs a non-blank id, because the row is looked up by it.
    	Validate.isTrue(!StringUtils.isBlank(ruleSourceAggregateDataViewEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
    	Validate.notBlank(ruleSourceAggregateDataViewEntity.getViewCode(), "修改信息时，数据视图业务编号不能为空！");
    	Validate.notBlank(ruleSourceAggregateDataViewEntity.getAggregateField(), "修改信息时，聚集函数对应的视图字段不能为空！");
    	Validate.notNull(ruleSourceAggregateDataViewEntity.getAggregateType(), "修改信息时，SQL集合函数类型不能为空！");
    	Validate.notNull(ruleSourceAggregateDataViewEntity.getScale(), "修改信息时，小数保留尾数（默认为2）不能为空！");

        Validate.isTrue((ruleSourceAggregateDataViewEntity.getViewCode() == null || ruleSourceAggregateDataViewEntity.getViewCode().length()<128),"数据视图业务编号,在进行修改时填入值超过了限定长度(128)，请检查!");
        Validate.isTrue((ruleSourceAggregateDataViewEntity.getAggregateField() == null || ruleSourceAggregateDataViewEntity.getAggregateField().length()<256),"聚集函数对应的视图字段,在进行修改时填入值超过了限定长度(256)，请检查!");
    }
    
	@Override
	public RuleSourceAggregateDataViewEntity findDetailsById(String id) {
		// A null or blank id returns null without a query.
		if (StringUtils.isBlank(id)) {
			return null;
		}		
		
		// This uses the repository's separate details query rather than findById.
		return this.ruleSourceAggregateDataViewEntityRepository.findDetailsById(id);
	}
	
	@Override
	public RuleSourceAggregateDataViewEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		
		Optional<RuleSourceAggregateDataViewEntity> op = this.ruleSourceAggregateDataViewEntityRepository.findById(id);
        // A missing row yields null, not an exception, so callers must check the result.
        return op.orElse(null);
	}
	
	@Override
	@Transactional
	public void deleteById(String id) {
		// A blank id is an error here, although the find methods return null for one.
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		RuleSourceAggregateDataViewEntity current = this.findById(id);
		// An id with no stored row is ignored, so a repeated delete does nothing.
		if (current != null) {
			this.ruleSourceAggregateDataViewEntityRepository.delete(current);
		}		
	}	
}
