package com.torvevio.platform.core.repository.internal;

import com.torvevio.platform.core.entity.CodeRuleEntity;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/***
 * 编码规则 数据层
 * 
 */
@Repository("CodeRuleRepositoryCustom")
public interface CodeRuleRepositoryCustom {

	/**
	 * 查询分页(根据条件)
	 * 
	 * @param pageable   分页信息
	 * @param conditions 条件Map
	 * @return Page<CodeRuleEntity> 分页信息
	 */
	Page<CodeRuleEntity> findByConditions(Pageable pageable, Map<String, Object> conditions);

	/**
	 * 根据当前传入的条件，查询所有对象
	 * 
	 * @param codeRule 条件对象
	 * @return 查询结果集合
	 */
	List<CodeRuleEntity> findAllByConditions(CodeRuleEntity codeRule);
}
