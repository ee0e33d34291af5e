/*
 * Keeps the stored process variables of one source ID in step with a submitted set, and reads them
 * back. `save` first validates the set. It then loads the stored rows and splits the names three
 * ways: new names are inserted, shared names are updated when the value differs, and names missing
 * from the submission are deleted, all in one transaction. `getVariablesByTargetId` builds on
 * `findBySourceId` to return a plain name-to-value map.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.titan.starter.entity.ProcessVariableEntity;
import com.torvevio.platform.titan.starter.repository.ProcessVariableRepository;
import com.torvevio.platform.titan.starter.service.ProcessVariableService;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class ProcessVariableServiceImpl implements ProcessVariableService {
	@Autowired
	protected ProcessVariableRepository processVariableRepository;
	@Autowired
	protected PlatformContext platformContext;
	/**
	 * Rejects a null name, a null value or a name seen twice in the set. It runs before anything
	 * is read or written, so a bad set fails with no repository change.
	 */
	protected void saveValidation(Set<ProcessVariableEntity> variables){
		Set<String> names = new HashSet<>();
		for(ProcessVariableEntity variable : variables){
			Validate.notNull(variable.getName(),"变量名不能为null");
			Validate.notNull(variable.getValue(),"变量值不能为null");
			Validate.isTrue(!names.contains(variable.getName()),"变量名[%s]重复,请检查",variable.getName());
			names.add(variable.getName());
		}
	}
	@Transactional
	@Override
	public Set<ProcessVariableEntity> save(String sourceId, Set<ProcessVariableEntity> variables) {
		Validate.notBlank(sourceId, "数据源ID不能为空");
		// A null set is treated as empty, which puts every stored variable for this source into
		// the delete set below.
		if(variables==null) {
			variables=new HashSet<ProcessVariableEntity>();
		}
		this.saveValidation(variables);
		Set<ProcessVariableEntity> resultSet = new HashSet<>();
		Set<ProcessVariableEntity> oldVariables = processVariableRepository.findBySourceId(sourceId);
		Map<String,ProcessVariableEntity> oldVariablesMap = new HashMap<>(16);
		Map<String,ProcessVariableEntity> variablesMap = new HashMap<>(16);
		Set<String> oldVariableNames = new HashSet<>();
		Set<String> variableNames = new HashSet<>();
		oldVariables.forEach(v->{
			oldVariablesMap.put(v.getName(), v);
			oldVariableNames.add(v.getName());
		});
		variables.forEach(v->{
			variablesMap.put(v.getName(), v);
			variableNames.add(v.getName());
		});

		// Example: stored {a,b} and submitted {b,c} give new {c}, delete {a} and update {b}.
		Set<String> newVariablesSet = Sets.difference(variableNames,oldVariableNames);
		Set<String> deleteVariablesSet = Sets.difference(oldVariableNames, variableNames);
		Set<String> updateVariablesSet = Sets.intersection(variableNames, oldVariableNames);
		//新增
		for(String name:newVariablesSet) {
			ProcessVariableEntity variable = variablesMap.get(name);
			variable.setProjectName(platformContext.getAppName());
			// Clearing the ID and stamping the source, project and times makes the caller's entity
			// a new record of this source.
			variable.setId(null);
			variable.setSourceId(sourceId);
			variable.setCreateTime(new Date());
			variable.setModifyTime(new Date());
			processVariableRepository.save(variable);
			resultSet.add(variable);
		}
		//修改
		for(String name:updateVariablesSet) {
			ProcessVariableEntity oldVariable = oldVariablesMap.get(name);
			ProcessVariableEntity variable = variablesMap.get(name);
			// An unchanged value skips the write, so its modify time stays as it was. Both
			// branches return the stored entity, so the result carries stored IDs and create
			// times.
			if(variable.getValue().equals(oldVariable.getValue())) {
				resultSet.add(oldVariable);
			}else {
				oldVariable.setModifyTime(new Date());
				oldVariable.setValue(variable.getValue());
				processVariableRepository.save(oldVariable);
				resultSet.add(oldVariable);
			}
		}
		//删除
		for(String name:deleteVariablesSet) {
			ProcessVariableEntity oldVariable = oldVariablesMap.get(name);
			processVariableRepository.delete(oldVariable);
		}
		return resultSet;
	}

	@Override
	@Transactional
	public void deleteBySourceId(String sourceId) {
		processVariableRepository.deleteBySourceId(sourceId);
	}

	@Override
	public Set<ProcessVariableEntity> findBySourceId(String sourceId) {
		return processVariableRepository.findBySourceId(sourceId);
	}

	@Override
	public Map<String, Object> getVariablesByTargetId(String targetId) {
		Map<String, Object> variables = new HashMap<>(16);
		Set<ProcessVariableEntity> variableEntities = findBySourceId(targetId);
		// For a null or empty result the empty map made above is returned, never null.
		if (!CollectionUtils.isEmpty(variableEntities)){
			// If two entities share a name, the merge function keeps the later one's value.
			variables = variableEntities.stream().collect(Collectors.toMap(ProcessVariableEntity::getName, ProcessVariableEntity::getValue, (a, b) -> b, () -> new HashMap<>(16)));
		}
		return variables;
	}
}
