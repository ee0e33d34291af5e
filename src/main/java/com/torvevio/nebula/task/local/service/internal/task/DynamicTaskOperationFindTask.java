/*
 * Runs one read of dynamic task schedules as a Callable: either a single task looked up by task
 * code, application name and app code, or a paged search by conditions. The constructor used
 * decides which read call() performs and stores its inputs in fields, so each instance serves one
 * query. call() is marked @Transactional and returns either a DynamicTaskSchedulerVo or a Page of
 * them as Object, so the caller must cast according to the constructor it chose. Entities are
 * copied to value objects through the toolkit service, and the parameters of a single task are
 * mapped by hand.
 */
package com.torvevio.nebula.task.local.service.internal.task;

import com.torvevio.platform.common.constant.Constants;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.nebula.task.dto.DynamicTaskSchedulerDto;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.local.entity.DynamicTaskParamEntity;
import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.nebula.task.local.repository.DynamicTaskSchedulerRepository;
import com.torvevio.nebula.task.service.strategy.DynamicTaskOperatorConverter;
import com.torvevio.nebula.task.vo.DynamicTaskParamVo;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * 动态任务的子任务执行实现类
 */
public class DynamicTaskOperationFindTask extends AbstractDynamicTaskOperationTask implements Callable<Object> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskOperationFindTask.class);

    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;

    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Autowired
    private DynamicTaskSchedulerRepository dynamicTaskSchedulerRepository;

    @Autowired
    @Lazy
    private List<DynamicTaskOperatorConverter> dynamicTaskOperatorConverters;

    /**
     *
     * 应用名称
     */
    private String applicationName;
    /**
     * 所属户
     */
    private String appCode;
    /**
     * 定时任务代码
     */
    private String taskCode;
    /**
     * 分页对象
     */
    private Pageable pageable;
    /**
     * 查询条件
     */
    private DynamicTaskSchedulerDto conditions;
    /**
     * 当前数据库操作类型
     */
    private DynamicTaskOperation dynamicTaskOperation;

    /**
     * Keys a single-task lookup; all three values must be non-blank, or the lookup returns null
     * without querying.
     */
    public DynamicTaskOperationFindTask(String taskCode, String applicationName, String appCode) {
        this.taskCode = taskCode;
        this.applicationName = applicationName;
        this.appCode = appCode;
        this.dynamicTaskOperation = DynamicTaskOperation.findByTaskCodeAndApplicationNameAndAppCode;
    }

    /**
     * This constructor fixes the operation to a paged search. The appCode is the one the service
     * put into the conditions.
     */
    public DynamicTaskOperationFindTask(Pageable pageable, DynamicTaskSchedulerDto conditions) {
        this.pageable = pageable;
        this.conditions = conditions;
        this.appCode = conditions.getAppCode();
        this.dynamicTaskOperation = DynamicTaskOperation.findByConditions;
    }

    /**
     * Executes the task
     *
     * @throws Exception if unable to compute a result
     */
    @Override
    @Transactional
    public Object call() throws Exception {
        // Any other operation value falls through to return null; only the two constructors set
        // this field.
        switch (dynamicTaskOperation) {
            case findByTaskCodeAndApplicationNameAndAppCode:
                return findByTaskCodeAndApplicationNameAndAppCode(taskCode, applicationName, appCode);
            case findByConditions:
                return findByConditions(pageable, conditions);
            default:
        }
        return null;
    }

    /**
     * 根据任务对象的主键从数据库中查出原有的任务值
     *
     * @param taskCode        任务主键
     * @param applicationName 应用名
     * @param appCode         所属客户
     * @return 找到任务值
     */
    private DynamicTaskSchedulerVo findByTaskCodeAndApplicationNameAndAppCode(String taskCode, String applicationName, String appCode) {
        if (StringUtils.isAnyBlank(taskCode, applicationName, appCode)) {
            return null;
        }
        DynamicTaskSchedulerEntity dynamicTask = dynamicTaskSchedulerRepository.findByTaskCodeAndApplicationNameAndAppCode(taskCode, applicationName, appCode);
        if (dynamicTask == null) {
            return null;
        }
        // Copies the task's fields through the toolkit; params are then replaced by value objects
        // built below from the entity list.
        DynamicTaskSchedulerVo schedulerVo = nebulaToolkitService.copyObjectByWhiteList(dynamicTask, DynamicTaskSchedulerVo.class, LinkedHashSet.class, ArrayList.class);
        List<DynamicTaskParamEntity> params = dynamicTask.getParams();
        // A task with a null param list gets an empty list, never null.
        params = ObjectUtils.defaultIfNull(params, Lists.newArrayList());
        schedulerVo.setParams(params.stream().map(entity -> {
            DynamicTaskParamVo paramVo = new DynamicTaskParamVo();
            paramVo.setParamIndex(entity.getParamIndex());
            // The value stays the serialized string from storage; it is not converted back to its
            // original type here.
            paramVo.setParamValue(entity.getParamValue());
            if (StringUtils.isNotBlank(entity.getParamType())) {
                // If the stored class name cannot be loaded, the error is logged and the param is
                // returned with a null type instead of failing the whole lookup.
                try {
                    paramVo.setParamType(Class.forName(entity.getParamType()));
                } catch (Exception e) {
                    LOGGER.error("转换参数类型是出现异常:{}", entity.getParamType());
                }
            }
            return paramVo;
        }).collect(Collectors.toList()));
        return schedulerVo;
    }

    private Page<DynamicTaskSchedulerVo> findByConditions(Pageable pageable, DynamicTaskSchedulerDto conditions) {
        Pageable actualPageable = pageable;
        // A missing pageable falls back to page 0 with Constants.DEFAULT_PAGE_SIZE rows.
        if (actualPageable == null) {
            actualPageable = PageRequest.of(0, Constants.DEFAULT_PAGE_SIZE);
        }
        if (conditions == null) {
            conditions = new DynamicTaskSchedulerDto();
        }

        // The search is always scoped to this application's name from configuration and to the
        // stored appCode. These overwrite whatever the caller put in those fields, and the
        // conditions object is changed in place.
        String applicationName = dynamicTaskProperties.getApplicationName();
        conditions.setAppCode(this.appCode);
        conditions.setApplicationName(applicationName);
        Page<DynamicTaskSchedulerEntity> results = dynamicTaskSchedulerRepository.findByConditions(actualPageable, conditions);
        // An empty or null result yields null rather than an empty page, so callers must check for
        // null.
        if (results != null && !results.isEmpty()) {
            Collection<DynamicTaskSchedulerVo> dynamicTaskSchedulerVos = nebulaToolkitService.copyCollectionByWhiteList(results,
                    DynamicTaskSchedulerEntity.class,
                    DynamicTaskSchedulerVo.class,
                    LinkedHashSet.class,
                    ArrayList.class);
            // The total comes from the entity page, so the paging metadata stays that of the query
            // even though the content is a copied list.
            return new PageImpl<>(Lists.newArrayList(dynamicTaskSchedulerVos), actualPageable, results.getTotalElements());
        } else {
            return null;
        }
    }
}
