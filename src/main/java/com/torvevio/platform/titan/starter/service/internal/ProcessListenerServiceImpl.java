/*
 * Manages workflow listener definitions for the running application. create and update first run
 * their own validation method, which checks required fields, allowed ranges and name uniqueness.
 * They then set timestamps and save the entity passed in. handleState switches a listener between
 * state 0 and 1. A listener whose executeMode is not 0 can be neither edited nor set to state 0.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.titan.starter.entity.ProcessListenerEntity;
import com.torvevio.platform.titan.starter.repository.ProcessListenerRepository;
import com.torvevio.platform.titan.starter.service.ProcessListenerService;

import java.util.Date;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 工作流监听器Service实现
 * 
 */
public class ProcessListenerServiceImpl implements ProcessListenerService {

	@Autowired
	protected ProcessListenerRepository processListenerRepository;
	@Autowired
	protected PlatformContext platformContext;

	@Override
	public Page<ProcessListenerEntity> findByConditions(ProcessListenerEntity processListener, Pageable pageable) {
		// Null conditions become an empty entity. The project name is then always overwritten with
		// the current app name, which also mutates the caller's object.
		processListener = ObjectUtils.defaultIfNull(processListener, new ProcessListenerEntity());
		processListener.setProjectName(this.platformContext.getAppName());
		return this.processListenerRepository.findByConditions(processListener, pageable);
	}

	/**
	 * Allowed ranges: state 0 or 1, type 1 to 3, executeMode 0 or 1. A new listener must have no
	 * id yet.
	 */
	protected void createValidation(ProcessListenerEntity processListener) {
		Validate.notNull(processListener, "创建对象不能为空");
		Validate.isTrue(processListener.getId() == null, "创建对象不能有ID");
		Validate.notBlank(processListener.getListenerEvent(), "事件不能为空");
		Validate.notNull(processListener.getState(), "状态不能为空");
		Validate.inclusiveBetween(0L, 1L, processListener.getState(), "状态非法");
		Validate.notBlank(processListener.getName(), "监听器名称不能为空");
		Validate.notBlank(processListener.getListenerClass(), "监听器类不能为空");
		Validate.notNull(processListener.getType(), "监听器类型不能为空");
		Validate.inclusiveBetween(1L, 3L, processListener.getType(), "监听器类型不合法");
		Validate.notNull(processListener.getExecuteMode(), "执行方式不能为空");
		Validate.inclusiveBetween(0L, 1L, processListener.getExecuteMode(), "执行方式不合法");

		Long count = processListenerRepository.countByName(processListener.getName());
		// A null count counts as zero, so the name passes when no match is reported.
		Validate.isTrue(count == null || count == 0L, "监听器名称重复:%s", processListener.getName());

	}

	@Override
	@Transactional
	public ProcessListenerEntity create(ProcessListenerEntity processListener) {
		// Validation runs before any field is stamped, so a rejected listener is left untouched.
		this.createValidation(processListener);

		processListener.setProjectName(this.platformContext.getAppName());
		processListener.setCreateTime(new Date());
		processListener.setModifyTime(new Date());
		processListener.setProjectName(this.platformContext.getAppName());

		return processListenerRepository.save(processListener);
	}

	/**
	 * Loads the stored listener to check that it exists and to read its current executeMode. State
	 * is not checked on update.
	 */
	protected void updateValidation(ProcessListenerEntity processListener) {
		Validate.notNull(processListener, "更新对象不能为空");
		Validate.notBlank(processListener.getId(), "更新对象ID不能为空");
		ProcessListenerEntity listenerEntity = this.processListenerRepository.findById(processListener.getId()).orElse(null);
		Validate.notNull(listenerEntity, "更新对象不存在");
		Validate.notBlank(processListener.getListenerEvent(), "事件不能为空");
		Validate.notBlank(processListener.getName(), "监听器名称不能为空");
		Validate.notBlank(processListener.getListenerClass(), "监听器类不能为空");
		Validate.notNull(processListener.getType(), "监听器类型不能为空");
		Validate.inclusiveBetween(1L, 3L, processListener.getType(), "监听器类型不合法");
		Validate.notNull(processListener.getExecuteMode(), "执行方式不能为空");
		Validate.inclusiveBetween(0L, 1L, processListener.getExecuteMode(), "执行方式不合法");
		// Only stored listeners with executeMode 0 may be updated, and only to executeMode 0.
		Validate.isTrue(listenerEntity.getExecuteMode() == 0 && processListener.getExecuteMode() == 0, "脚本监听器不能编辑");

		// The listener's own id is excluded, so keeping an unchanged name does not count as a
		// duplicate.
		Long count = processListenerRepository.countByNameExclusiveId(processListener.getName(), processListener.getId());
		Validate.isTrue(count == null || count == 0L, "监听器名称重复:%s", processListener.getName());

	}

	@Override
	@Transactional
	public ProcessListenerEntity update(ProcessListenerEntity processListener) {
		this.updateValidation(processListener);

		// The stored listener is loaded again to keep its createTime.
		ProcessListenerEntity oldListener = this.processListenerRepository.findById(processListener.getId()).orElse(null);
		Validate.notNull(oldListener, "为找到需要更新的监听器！");

		processListener.setModifyTime(new Date());
		// createTime always comes from the stored row, so any value sent by the caller is
		// discarded.
		processListener.setCreateTime(oldListener.getCreateTime());

		return processListenerRepository.save(processListener);
	}

	@Override
	@Transactional
	public void handleState(String id, Integer state) {
		Validate.notBlank(id, "ID不能为空");
		Validate.notNull(state, "状态不能为空");
		// State must be 0 or 1; any other value throws IllegalArgumentException.
		Validate.inclusiveBetween(0L, 1L, state, "状态非法");

		ProcessListenerEntity listener = this.processListenerRepository.findById(id).orElse(null);
		Validate.notNull(listener, "更新对象不存在");

		// A listener with executeMode 0 may take either state. Any other mode may only be set to
		// 1. For example, mode 1 with state 0 throws.
		Validate.isTrue(listener.getExecuteMode() == 0 || state == 1, "脚本监听器不能禁用");

		// Saves only when the state actually changes, so repeating the current state writes
		// nothing.
		if (!listener.getState().equals(state)) {
			listener.setState(state);
			this.processListenerRepository.save(listener);
		}
	}

	@Override
	public ProcessListenerEntity findById(String id) {
		// A blank id returns null without querying the repository.
		if (StringUtils.isBlank(id)) return null;
		return this.processListenerRepository.findById(id).orElse(null);
	}

}
