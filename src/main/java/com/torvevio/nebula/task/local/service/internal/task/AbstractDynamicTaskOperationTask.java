/*
 * Stores a dynamic task's parameter list as param entities linked to that task. Subclasses call
 * createTaskParams once they hold the task entity. It first validates every parameter, then orders
 * and renumbers them. Each value is turned into a string by the first injected converter that
 * accepts its index and type, or by the first converter flagged as default if none does, and one
 * row is saved per parameter. The caller's value objects are then updated in place with the saved
 * id and the new index.
 */
package com.torvevio.nebula.task.local.service.internal.task;

import com.torvevio.nebula.task.local.entity.DynamicTaskParamEntity;
import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.nebula.task.local.repository.DynamicTaskParamRepository;
import com.torvevio.nebula.task.service.strategy.DynamicTaskParamValueConverter;
import com.torvevio.nebula.task.vo.DynamicTaskParamVo;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * 动态任务的公共操作的抽离
 */
public abstract class AbstractDynamicTaskOperationTask {

    @Autowired
    private DynamicTaskParamRepository dynamicTaskParamRepository;

    /**
     * Converters are tried in list order, so the first one whose canConverter accepts a param wins
     * even when a later one would too.
     */
    @Autowired(required = false)
    private List<DynamicTaskParamValueConverter> dynamicTaskParamValueConverters;

    /**
     * 创建动态任务的参数列表信息
     *
     * @param taskEntity   动态任务对象
     * @param taskParams 动态任务的参数列表
     */
    protected void createTaskParams(DynamicTaskSchedulerEntity taskEntity, List<DynamicTaskParamVo> taskParams) {
        // A null or empty list saves nothing.
        if (!CollectionUtils.isEmpty(taskParams)) {
            DynamicTaskParamValueConverter defaultDynamicTaskParamValueConverter = dynamicTaskParamValueConverters.stream().filter(item -> item.isDefault()).findFirst().orElse(null);
            // Every param is checked before any is saved, so a missing type or value, or a
            // negative index, throws before a row is written.
            for (DynamicTaskParamVo taskParam : taskParams) {
                Class<?> paramType = taskParam.getParamType();
                Object value = taskParam.getParamValue();
                Integer index = taskParam.getParamIndex();
                Validate.notNull(paramType, "动态任务执行参数的类型必须传入!!");
                Validate.notNull(value, "动态任务执行参数的值必须传入!!");
                Validate.isTrue(index == null || index >= 0, "动态任务执行参数的索引位如果传入，则必须不为负数!!");
            }
            // Params without an index sort last, and the loop then renumbers densely from 0. For
            // example, indexes 3, 7 and 10 are stored as 0, 1 and 2.
            List<DynamicTaskParamVo> currentTaskParams = taskParams.stream().sorted(Comparator.comparing(DynamicTaskParamVo::getParamIndex, Comparator.nullsLast(Comparator.naturalOrder()))).collect(Collectors.toList());
            for (int index = 0; index < currentTaskParams.size(); index++) {
                DynamicTaskParamVo currentTaskParam = currentTaskParams.get(index);
                Class<?> paramType = currentTaskParam.getParamType();
                Object value = currentTaskParam.getParamValue();
                boolean canConverter = false;
                DynamicTaskParamValueConverter currntDynamicTaskParamValueConverter = null;
                for (DynamicTaskParamValueConverter dynamicTaskParamValueConverter : dynamicTaskParamValueConverters) {
                    // Converters see the renumbered index, not the one sent: a param sent with
                    // index 7 among 3, 7 and 10 is matched and serialized as index 1.
                    if (canConverter = dynamicTaskParamValueConverter.canConverter(index, paramType)) {
                        currntDynamicTaskParamValueConverter = dynamicTaskParamValueConverter;
                        break;
                    }
                }
                // canConverter is true only after a break, so this branch means no converter
                // accepted the param.
                if (!canConverter) {
                    currntDynamicTaskParamValueConverter = defaultDynamicTaskParamValueConverter;
                }
                String serialize = currntDynamicTaskParamValueConverter.serialize(index, paramType, value);
                DynamicTaskParamEntity dynamicTaskParam = new DynamicTaskParamEntity();
                dynamicTaskParam.setDynamicTask(taskEntity);
                dynamicTaskParam.setParamIndex(index);
                dynamicTaskParam.setParamType(paramType.getName());
                dynamicTaskParam.setParamValue(serialize);
                dynamicTaskParamRepository.save(dynamicTaskParam);
                // The saved id and dense index are written back into the caller's object, so
                // afterwards its indexes match the stored rows.
                currentTaskParam.setId(dynamicTaskParam.getId());
                currentTaskParam.setParamIndex(index);
            }
        }
    }

}
