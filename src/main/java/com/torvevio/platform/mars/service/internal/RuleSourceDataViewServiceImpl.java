/*
 * Manages rule-source data view records through the injected repository and validates input before
 * each write. A create requires a blank id and a non-blank view code. An update requires an id,
 * loads the stored row and replaces only its view code before flushing. Some public methods carry
 * NebulaServiceMethod metadata that names them and marks them as READ or WRITE scope. Lookups
 * return null for a blank id, and a delete skips ids with no row.
 */
package com.torvevio.platform.mars.service.internal;

import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.mars.entity.RuleSourceDataViewEntity;
import com.torvevio.platform.mars.repository.RuleSourceDataViewEntityRepository;
import com.torvevio.platform.mars.service.RuleSourceDataViewService;

import java.util.Optional;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 规则源数据视图数据服务接口的实现
 * 
 * <p>
 * 规则源数据视图数据实现类
 * </p>
 *
 */
@Service("RuleSourceDataViewServiceImpl")
public class RuleSourceDataViewServiceImpl implements RuleSourceDataViewService {


    
    @Autowired
    private RuleSourceDataViewEntityRepository ruleSourceDataViewEntityRepository;
    
    
    
    
    @Override
    @Transactional
	public RuleSourceDataViewEntity create(RuleSourceDataViewEntity ruleSourceDataViewEntity) {
    	// createForm is called on this instance, so validation and save run inside the transaction
    	// that create already holds.
    	return this.createForm(ruleSourceDataViewEntity);
	}

    @Override
    @Transactional
    @NebulaServiceMethod(
		name = "RuleSourceDataViewEntityService.createForm", 
		desc = "创建一个新的StudentEntity模型对象（默认不包括任何可能第三方系统调用、任何复杂逻辑处理等）", 
		returnPropertiesFilter = "", 
		scope = NebulaServiceMethod.ScopeType.WRITE
	)
	public RuleSourceDataViewEntity createForm(RuleSourceDataViewEntity ruleSourceDataViewEntity) {
    	this.createValidation(ruleSourceDataViewEntity);
        // The return value of save is ignored; the caller gets back the instance it passed in.
        this.ruleSourceDataViewEntityRepository.save(ruleSourceDataViewEntity);
    	return ruleSourceDataViewEntity;
    }
    
    private void createValidation(RuleSourceDataViewEntity ruleSourceDataViewEntity) {
    	Validate.notNull(ruleSourceDataViewEntity, "进行当前操作时，信息对象必须传入!!");
    	// A non-blank id is rejected. A blank id such as "" passes and is cleared to null on the
    	// next line, so the save treats the record as new.
    	Validate.isTrue(StringUtils.isBlank(ruleSourceDataViewEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
    	ruleSourceDataViewEntity.setId(null);
    	Validate.notBlank(ruleSourceDataViewEntity.getViewCode(), "添加信息时，数据视图业务编号不能为空！");
        // Because the check is a strict less-than, the view code is limited to 127 characters; a
        // 128-character code fails.
        Validate.isTrue((ruleSourceDataViewEntity.getViewCode() == null || ruleSourceDataViewEntity.getViewCode().length()<128),"数据视图业务编号,在进行添加时填入值超过了限定长度(128)，请检查!");
    }
    
    @Override
    @Transactional
    @NebulaServiceMethod(
		name = "RuleSourceDataViewEntityService.update", 
		desc = "该方法只用于处理业务表单信息，包括了主业务模型、其下的关联模型、分组信息和明细细信息等", 
		returnPropertiesFilter = "", 
		scope = NebulaServiceMethod.ScopeType.WRITE
	)
	public RuleSourceDataViewEntity update(RuleSourceDataViewEntity ruleSourceDataViewEntity) {
    	// The NebulaServiceMethod metadata sits on this method, while the work is done in
    	// updateForm.
    	return this.updateForm(ruleSourceDataViewEntity);
	}
	
    @Override
    @Transactional
	public RuleSourceDataViewEntity updateForm(RuleSourceDataViewEntity ruleSourceDataViewEntity) {
    	this.updateValidation(ruleSourceDataViewEntity);

        String currentId = ruleSourceDataViewEntity.getId();
        // An id with no stored row ends as null and is rejected by Validate.notNull below with a
        // NullPointerException.
        Optional<RuleSourceDataViewEntity> op_currentRuleSourceDataViewEntity = this.ruleSourceDataViewEntityRepository.findById(currentId);
        RuleSourceDataViewEntity currentRuleSourceDataViewEntity = op_currentRuleSourceDataViewEntity.orElse(null);
        currentRuleSourceDataViewEntity = 
    		Validate.notNull(
        		currentRuleSourceDataViewEntity, 
				"未发现指定的原始模型对象信"
    		);
                	
        // View code is the only field copied from the input; every other column of the stored row
        // is left as loaded.
        currentRuleSourceDataViewEntity.setViewCode(ruleSourceDataViewEntity.getViewCode());

        // Flushing sends the change to the database within this call.
        this.ruleSourceDataViewEntityRepository.saveAndFlush(currentRuleSourceDataViewEntity);

        return currentRuleSourceDataViewEntity;
    }
    
    private void updateValidation(RuleSourceDataViewEntity ruleSourceDataViewEntity) {
    	// The id must be non-blank here, because the existing row is fetched by it.
    	Validate.isTrue(!StringUtils.isBlank(ruleSourceDataViewEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
    	Validate.notBlank(ruleSourceDataViewEntity.getViewCode(), "修改信息时，数据视图业务编号不能为空！");
        Validate.isTrue((ruleSourceDataViewEntity.getViewCode() == null || ruleSourceDataViewEntity.getViewCode().length()<128),"数据视图业务编号,在进行修改时填入值超过了限定长度(128)，请检查!");
    }
    
	@Override
	@NebulaServiceMethod(
		name = "RuleSourceDataViewEntityService.findDetailsById", 
		desc = "按照主键进行详情查询（包括关联信息）", 
		returnPropertiesFilter = "", 
		scope = NebulaServiceMethod.ScopeType.READ
	)
	public RuleSourceDataViewEntity findDetailsById(@ServiceMethodParam(name = "id") String id) {
		// A blank id returns null rather than throwing.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		
		// This is a separate repository query from findById.
		return this.ruleSourceDataViewEntityRepository.findDetailsById(id);
	}
	
	@Override
	public RuleSourceDataViewEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		
		Optional<RuleSourceDataViewEntity> op = this.ruleSourceDataViewEntityRepository.findById(id);
        // An absent row becomes null, not an exception.
        return op.orElse(null);
	}
	
	@Override
	@Transactional
	public void deleteById(String id) {
		// A blank id fails here, unlike the lookups, which return null for one.
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		RuleSourceDataViewEntity current = this.findById(id);
		// Deleting an id that matches no row has no effect.
		if (current != null) {
			this.ruleSourceDataViewEntityRepository.delete(current);
		}		
	}	
}
