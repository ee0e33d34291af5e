/*
 * Saves a set of process-check result items under one parent check record, inside one transaction.
 * create first checks the record and every item's required fields, then links each item to the
 * record, stamps its creation time and saves it through the repository one by one.
 */
package com.torvevio.platform.titan.starter.repository.internal;

import com.torvevio.platform.titan.entity.ProcessCheckRecordEntity;
import com.torvevio.platform.titan.entity.ProcessCheckRecordItemEntity;
import com.torvevio.platform.titan.starter.repository.ProcessCheckRecordItemRepository;
import com.torvevio.platform.titan.starter.service.ProcessCheckRecordItemService;

import java.util.Date;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 流程检测记录的表 接口实现
 * 
 */
@Service("ProcessCheckRecordItemServiceImpl")
public class ProcessCheckRecordItemServiceImpl implements ProcessCheckRecordItemService {

	@Autowired
	private ProcessCheckRecordItemRepository processCheckRecordItemRepository;
	

	/**
	 * 创建验证
	 */
	private void createValidation(Set<ProcessCheckRecordItemEntity> items) {
		// A null or empty set passes, so create then saves nothing.
		if (CollectionUtils.isEmpty(items)){
			return;
		}
		// Every item is checked before any save, so one bad item stops the whole batch.
		for (ProcessCheckRecordItemEntity item : items) {
			Validate.notBlank(item.getCheckType(), "检测类型不能为空");
			Validate.notBlank(item.getNodeKey(), "节点key不能为空");
			Validate.notBlank(item.getNodeName(), "节点名称不能为空");
			Validate.notBlank(item.getResult(), "检测结果不能为空");
			Validate.notBlank(item.getTaskId(), "任务ID不能为空");
			Validate.notNull(item.getState(), "状态不能为空");
		}
	}

	@Override
	@Transactional
	public Set<ProcessCheckRecordItemEntity> create(ProcessCheckRecordEntity record, Set<ProcessCheckRecordItemEntity> items) {
		// Only the record's presence is checked, not its fields.
		Validate.notNull(record,"检测记录不能为空");
		this.createValidation(items);
		
		if(!CollectionUtils.isEmpty(items)) {
			for(ProcessCheckRecordItemEntity item : items) {
				item.setProcessCheckRecord(record);
				// Each item gets its own new Date, so times can differ slightly.
				item.setCreateTime(new Date());
				this.processCheckRecordItemRepository.save(item);
			}
		}
		
		// Returns the caller's own set, null included.
		return items;
	}
}
