/*
 * Replaces the stored temporary parameters of a scheduled task and reads them back by task id.
 * update deletes the task's existing rows, checks every incoming parameter, sorts them by
 * paramIndex with nulls last, and saves one row per parameter whose value is serialized by a
 * converter picked by position and type. Stored indexes are the sorted positions 0 to n-1, not the
 * given paramIndex values. For example, indexes 5, null, 2 are stored as 0 (was 2), 1 (was 5) and
 * 2 (was null). The delete and the saves run in one transaction, so a failed check, which throws a
 * runtime exception, rolls the delete back as well.
 */
package com.torvevio.nebula.task.local.service.internal;

import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.nebula.task.local.entity.DynamicTaskTemporaryParamEntity;
import com.torvevio.nebula.task.local.repository.DynamicTaskTemporaryParamRepository;
import com.torvevio.nebula.task.local.service.DynamicTaskTemporaryParamService;
import com.torvevio.nebula.task.service.strategy.DynamicTaskParamValueConverter;
import com.torvevio.nebula.task.vo.DynamicTaskParamVo;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 临时参数的创建逻辑业务实现服务
 */
@Service
public class DynamicTaskTemporaryParamServiceImpl implements DynamicTaskTemporaryParamService {

	/**
	 * The order of this list decides which converter wins in update, both for matching and for
	 * choosing the default.
	 */
	@Autowired(required = false)
	private List<DynamicTaskParamValueConverter> dynamicTaskParamValueConverters;
	@Autowired
	private DynamicTaskTemporaryParamRepository dynamicTaskTemporaryParamRepository;

	@Override
	public List<DynamicTaskTemporaryParamEntity> findByDynamicTask(String dynamicTaskId) {
		// A blank id yields null, not an empty list.
		if(StringUtils.isBlank(dynamicTaskId)) {
			return null;
		}
		return dynamicTaskTemporaryParamRepository.findByDynamicTask(dynamicTaskId);
	}

	@Override
	@Transactional
	public void update(DynamicTaskSchedulerEntity taskSchedulerEntity, List<DynamicTaskParamVo> taskParams) {
		// Existing parameters are always deleted first, so a null or empty list clears all stored
		// parameters of the task.
		dynamicTaskTemporaryParamRepository.deleteByDynamicTask(taskSchedulerEntity.getId());
		// Validation happens only after the delete; an invalid list throws and rolls back within
		// the transaction.
		if (CollectionUtils.isEmpty(taskParams)) {
			// 动态调度任务的参数集合本身为空时
			return;
		}
		// The default converter is the first one flagged isDefault, or null if none is.
		DynamicTaskParamValueConverter defaultDynamicTaskParamValueConverter = this.dynamicTaskParamValueConverters
				.stream().filter(item -> {
					return item.isDefault();
				}).findFirst().orElse(null);

		// 所有的临时参数都必须有效
		for (DynamicTaskParamVo taskParam : taskParams) {
			// Every parameter is checked before any is saved, so one bad entry stops all inserts.
			Class<?> paramType = taskParam.getParamType();
			Object value = taskParam.getParamValue();
			Integer index = taskParam.getParamIndex();
			Validate.notNull(paramType, "动态任务执行参数的类型必须传入!!");
			Validate.notNull(value, "动态任务执行参数的值必须传入!!");
			Validate.isTrue(index == null || index >= 0, "动态任务执行参数的索引位如果传入，则必须不为负数!!");
		}

		// 以基于paramIndex为升序后的顺序集合,逐个序列化并保存参数
		List<DynamicTaskParamVo> currentTaskParams = taskParams.stream()
				.sorted(Comparator.comparing(DynamicTaskParamVo::getParamIndex, Comparator.nullsLast(Comparator.naturalOrder())))
				.collect(Collectors.toList());
		// The loop index, not the original paramIndex, is what the converter sees and what gets
		// stored, so gaps and duplicates in the input are closed up.
		for (int index = 0; index < currentTaskParams.size(); index++) {
			DynamicTaskParamVo currentTaskParam = currentTaskParams.get(index);
			Class<?> paramType = currentTaskParam.getParamType();
			Object value = currentTaskParam.getParamValue();
			boolean canConverter = false;
			DynamicTaskParamValueConverter currntDynamicTaskParamValueConverter = null;
			// The first converter in list order that accepts the normalized position and type
			// wins.
			for (DynamicTaskParamValueConverter dynamicTaskParamValueConverter : this.dynamicTaskParamValueConverters) {
				if (dynamicTaskParamValueConverter.canConverter(index, paramType)) {
					canConverter = dynamicTaskParamValueConverter.canConverter(index, paramType);
					currntDynamicTaskParamValueConverter = dynamicTaskParamValueConverter;
					break;
				}
			}
			// 没有转换器能处理当前参数时，采用默认的转换器
			if (!canConverter) {
				currntDynamicTaskParamValueConverter = defaultDynamicTaskParamValueConverter;
			}

			// 序列化字面参数
			String serialize = currntDynamicTaskParamValueConverter.serialize(index, paramType, value);

			// 被检验参数有效后，新增该临时参数
			DynamicTaskTemporaryParamEntity dynamicTaskTemporaryParam = new DynamicTaskTemporaryParamEntity();
			// The row is tied to the same task entity whose id was used for the delete above, so
			// the next update removes it again.
			dynamicTaskTemporaryParam.setDynamicTask(taskSchedulerEntity);
			dynamicTaskTemporaryParam.setParamIndex(index);
			// Only the class name is stored, so the type must be resolvable by that name when read
			// back.
			dynamicTaskTemporaryParam.setParamType(paramType.getName());
			// The serialized form comes from whichever converter was chosen, so reading it back
			// needs a converter that accepts the same position and type.
			dynamicTaskTemporaryParam.setParamValue(serialize);
			dynamicTaskTemporaryParamRepository.save(dynamicTaskTemporaryParam);
		}
	}

}
