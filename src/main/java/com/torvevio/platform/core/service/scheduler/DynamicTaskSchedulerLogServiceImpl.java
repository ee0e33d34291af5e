/*
 * Validates and stores execution-log records for dynamic tasks through the log repository, and
 * reads, pages and deletes them. create and update only delegate to createForm and updateForm,
 * which run a private validation step before writing; createForm also stamps the application name
 * from the platform context. Lookups return an empty set or null for blank keys instead of
 * querying.
 */
package com.torvevio.platform.core.service.scheduler;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.entity.DynamicTaskSchedulerLogEntity;
import com.torvevio.platform.core.repository.DynamicTaskSchedulerLogRepository;
import com.torvevio.platform.core.service.DynamicTaskSchedulerLogService;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * 动态任务管理任务执行日志的Service实现类
 * 
 *
 */
@Service("DynamicTaskSchedulerLogServiceImpl")
public class DynamicTaskSchedulerLogServiceImpl implements DynamicTaskSchedulerLogService {

	@Autowired
	private DynamicTaskSchedulerLogRepository dynamicTaskSchedulerLogRepository;
	@Autowired
	private PlatformContext platformContext;


	@Override
	@Transactional
	public DynamicTaskSchedulerLogEntity create(DynamicTaskSchedulerLogEntity log) {
		return this.createForm(log);
	}

	@Override
	@Transactional
	public DynamicTaskSchedulerLogEntity createForm(DynamicTaskSchedulerLogEntity log) {
		this.createValidation(log);
		// The project name is overwritten from the platform context on every create, so any value
		// the caller set is replaced.
		log.setProjectName(this.platformContext.getAppName());
		// The caller's own object is returned, not the value that save returns.
		this.dynamicTaskSchedulerLogRepository.save(log);
		return log;
	}

	private void createValidation(DynamicTaskSchedulerLogEntity log) {
		Validate.notNull(log, "进行当前操作时，信息对象必须传入!!");
		// A non-blank id is rejected, so create cannot overwrite an existing record under a chosen
		// key.
		Validate.isTrue(StringUtils.isBlank(log.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		
		// Clears an empty or whitespace id that passed the check above, so no blank key is stored.
		log.setId(null);
		Validate.notNull(log.getStartTime(), "执行开始时间不能为空！");
		Validate.notNull(log.getEndTime(), "执行结束时间不能为空！");
		Validate.notNull(log.getSuccess(), "执行是否成功不能为空！");
		// Null is allowed. Otherwise the text may hold at most 512 characters.
		Validate.isTrue(log.getErrorContents() == null || log.getErrorContents().length() <= 512, "可能的错误日志,填入值超过了限定长度(512)，请检查!");
	}

	@Transactional
	@Override
	public DynamicTaskSchedulerLogEntity update(DynamicTaskSchedulerLogEntity dynamicTaskSchedulerLogEntity) {
		return this.updateForm(dynamicTaskSchedulerLogEntity);
	}

	@Override
	@Transactional
	public DynamicTaskSchedulerLogEntity updateForm(DynamicTaskSchedulerLogEntity dynamicTaskSchedulerLogEntity) {
		// Requires a non-blank id plus the same time, success and 512-character rules as creation;
		// projectName is not checked here.
		this.updateValidation(dynamicTaskSchedulerLogEntity);
		String currentId = dynamicTaskSchedulerLogEntity.getId();
		Optional<DynamicTaskSchedulerLogEntity> found = this.dynamicTaskSchedulerLogRepository.findById(currentId);
		DynamicTaskSchedulerLogEntity currentDynamicTaskSchedulerLogEntity = found.orElse(null);
		// A missing record fails with Validate's IllegalArgumentException instead of inserting a
		// new one.
		Validate.notNull(currentDynamicTaskSchedulerLogEntity, "未发现指定的原始模型对象信");
		//对原始对象里面的对应数据项目进行处理更新。
		currentDynamicTaskSchedulerLogEntity.setStartTime(dynamicTaskSchedulerLogEntity.getStartTime());
		currentDynamicTaskSchedulerLogEntity.setEndTime(dynamicTaskSchedulerLogEntity.getEndTime());
		currentDynamicTaskSchedulerLogEntity.setSuccess(dynamicTaskSchedulerLogEntity.getSuccess());
		currentDynamicTaskSchedulerLogEntity.setErrorContents(dynamicTaskSchedulerLogEntity.getErrorContents());
		currentDynamicTaskSchedulerLogEntity.setDynamicTaskScheduler(dynamicTaskSchedulerLogEntity.getDynamicTaskScheduler());
		// Only the five fields above are copied onto the stored entity, so id and projectName keep
		// their stored values; saveAndFlush writes the change before the method returns.
		this.dynamicTaskSchedulerLogRepository.saveAndFlush(currentDynamicTaskSchedulerLogEntity);
		return currentDynamicTaskSchedulerLogEntity;
	}

	private void updateValidation(DynamicTaskSchedulerLogEntity dynamicTaskSchedulerLogEntity) {
		Validate.isTrue(!StringUtils.isBlank(dynamicTaskSchedulerLogEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
		Validate.notNull(dynamicTaskSchedulerLogEntity.getStartTime(), "执行开始时间不能为空！");
		Validate.notNull(dynamicTaskSchedulerLogEntity.getEndTime(), "执行结束时间不能为空！");
		Validate.notNull(dynamicTaskSchedulerLogEntity.getSuccess(), "执行是否成功不能为空！");
		Validate.isTrue(dynamicTaskSchedulerLogEntity.getErrorContents() == null || dynamicTaskSchedulerLogEntity.getErrorContents().length() <= 512, "可能的错误日志,填入值超过了限定长度(512)，请检查!");
	}

	@Override
	public Set<DynamicTaskSchedulerLogEntity> findDetailsByDynamicTaskScheduler(String dynamicTaskScheduler) {
		// A blank scheduler id gives a new empty mutable set, so callers can iterate without a
		// null check.
		if(StringUtils.isBlank(dynamicTaskScheduler)) {
			return Sets.newHashSet();
		}
		return this.dynamicTaskSchedulerLogRepository.findDetailsByDynamicTaskScheduler(dynamicTaskScheduler);
	}

	@Override
	public DynamicTaskSchedulerLogEntity findDetailsById(String id) {
		// Blank ids return null without querying the repository; findById below does the same.
		if(StringUtils.isBlank(id)) {
			return null;
		}
		return this.dynamicTaskSchedulerLogRepository.findDetailsById(id);
	}

	@Override
	public DynamicTaskSchedulerLogEntity findById(String id) {
		if(StringUtils.isBlank(id)) {
			return null;
		}
		Optional<DynamicTaskSchedulerLogEntity> found = this.dynamicTaskSchedulerLogRepository.findById(id);
		return found.orElse(null);
	}

	@Override
	public Page<DynamicTaskSchedulerLogEntity> findByConditions(Pageable pageable, String taskId, Boolean success, String logtime) {
		Map<String, Object> conditions = new HashMap<>();
		// taskId is mandatory and always added; success and logtime enter the condition map only
		// when given.
		Validate.notBlank(taskId, "查询时，任务id编号必须传入!!");
		
		conditions.put("taskId", taskId);
		
		if (null != success) {
			conditions.put("success", success);
		}
		
		if (StringUtils.isNotBlank(logtime)) {
			conditions.put("logtime", logtime);
		}
		
		// With no paging given, the first page of 50 rows is requested (page index 0, size 50).
		if(pageable == null){
			pageable = PageRequest.of(0, 50);
		}
		
		return this.dynamicTaskSchedulerLogRepository.queryPage(pageable, conditions);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		Optional<DynamicTaskSchedulerLogEntity> current = this.dynamicTaskSchedulerLogRepository.findById(id);
		// An id with no stored record is ignored instead of treated as an error.
		if(current.isPresent()) {
			this.dynamicTaskSchedulerLogRepository.delete(current.get());
		}
	}

	@Override
	@Transactional
	public void deleteByDynamicTaskSchedulerId(String dynamicTaskSchedulerId) {
		Validate.notBlank(dynamicTaskSchedulerId, "进行删除时，必须给定动态任务编号信息!!");
		// Deletion by task id goes straight to the repository, with no lookup first.
		this.dynamicTaskSchedulerLogRepository.deleteByDynamicTaskSchedulerId(dynamicTaskSchedulerId);
	}
}
