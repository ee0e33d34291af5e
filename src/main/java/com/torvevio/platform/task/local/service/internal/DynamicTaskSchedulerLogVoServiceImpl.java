/*
 * Creates, deletes and reads the execution log records of dynamic tasks, converting between log Vo
 * objects and log entities with the toolkit's white-list copy. Creation validates the Vo and fills
 * a missing application name and tenant code from configuration and the current tenant. It then
 * saves an entity linked to its task by id. The read methods copy the entity's fields, then set
 * the task id, task code, application name and app code from the linked task entity. Condition
 * queries are always narrowed to the current tenant and the configured application.
 */
package com.torvevio.platform.task.local.service.internal;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.task.dto.DynamicTaskSchedulerLogDto;
import com.torvevio.platform.task.local.configuration.DynamicTaskProperties;
import com.torvevio.platform.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.task.local.entity.DynamicTaskSchedulerLogEntity;
import com.torvevio.platform.task.local.repository.DynamicTaskSchedulerLogRepository;
import com.torvevio.platform.task.service.DynamicTaskSchedulerLogVoService;
import com.torvevio.platform.task.vo.DynamicTaskSchedulerLogVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 动态任务日志表业务逻辑层服务实现类
 *
 */
@Service("DynamicTaskSchedulerLogServiceImpl")
public class DynamicTaskSchedulerLogVoServiceImpl implements DynamicTaskSchedulerLogVoService {

    @Autowired
    private DynamicTaskSchedulerLogRepository dynamicTaskSchedulerLogRepository;
    /**
     * Supplies the application name that create uses as a default and findByConditions forces as a
     * filter.
     */
    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Override
    @Transactional
    public DynamicTaskSchedulerLogVo create(DynamicTaskSchedulerLogVo log) {
        return this.createForm(log);
    }

    private DynamicTaskSchedulerLogVo createForm(DynamicTaskSchedulerLogVo log) {
        this.createValidation(log);
        DynamicTaskSchedulerLogEntity logEntity = nebulaToolkitService.copyObjectByWhiteList(
                log,
                DynamicTaskSchedulerLogEntity.class,
                LinkedHashSet.class, ArrayList.class
        );
        // The task relation is set by hand from dynamicTaskId: a new task entity with only its id
        // set is what the saved log uses to reference its task.
        DynamicTaskSchedulerEntity dynamicTask = new DynamicTaskSchedulerEntity();
        dynamicTask.setId(log.getDynamicTaskId());
        logEntity.setDynamicTaskScheduler(dynamicTask);
        dynamicTaskSchedulerLogRepository.save(logEntity);
        // Copies the id assigned on save back to the caller's Vo, so the returned object
        // identifies the stored row.
        log.setId(logEntity.getId());
        return log;
    }

    /**
     * Checks and normalises the Vo before anything is saved; any failed check throws from
     * Validate, so no row is written.
     */
    private void createValidation(DynamicTaskSchedulerLogVo log) {
        Validate.notNull(
                log,
                "进行当前操作时，信息对象必须传入!!"
        );
        // A new log must not carry an id; a blank but non-null id passes and is reset to null on
        // the next line.
        Validate.isTrue(
                StringUtils.isBlank(log.getId()),
                "添加信息时，当期信息的数据编号（主键）不能有值！"
        );
        log.setId(null);
        Validate.notBlank(log.getDynamicTaskId(), "执行涉及的具体任务技术编号必须传入! ");
        Validate.notBlank(log.getTaskCode(), "执行涉及的具体任务业务编号必须传入! ");
        // A missing application name falls back to the configured one, and a missing app code to
        // the current tenant, so callers may omit both.
        if (StringUtils.isBlank(log.getApplicationName())) {
            log.setApplicationName(dynamicTaskProperties.getApplicationName());
        }
        if (StringUtils.isBlank(log.getAppCode())) {
            log.setAppCode(TenantUtils.getAppCode());
        }
        Validate.notNull(log.getStartTime(), "执行开始时间不能为空！");
        Validate.notNull(log.getEndTime(), "执行结束时间不能为空！");
        Validate.notNull(log.getSuccess(), "执行是否成功不能为空！");
        // errorContents may be at most 512 characters.
        Validate.isTrue(
                log.getErrorContents() == null || log.getErrorContents().length() <= 512,
                "可能的错误日志,填入值超过了限定长度(512)，请检查!"
        );
    }

    /**
     * Deleting an id that does not exist does nothing; only a blank id is rejected.
     */
    @Transactional
    public void deleteById(String id) {
        Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
        Optional<DynamicTaskSchedulerLogEntity> current = dynamicTaskSchedulerLogRepository.findById(id);
        if (current.isPresent()) {
            dynamicTaskSchedulerLogRepository.delete(current.get());
        }
    }

    @Override
    @Transactional
    public void deleteByDynamicTaskId(String dynamicTaskId) {
        Validate.notBlank(dynamicTaskId, "进行删除时，必须给定动态任务编号信息!!");
        // Removes every log of the given task with one repository call inside this transaction.
        this.dynamicTaskSchedulerLogRepository.deleteByDynamicTaskId(dynamicTaskId);
    }

    /**
     * Returns null for a blank id or when no log is found; otherwise returns the copied Vo with
     * its task-derived fields set.
     */
    public DynamicTaskSchedulerLogVo findById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        DynamicTaskSchedulerLogEntity currentDynamicTask = dynamicTaskSchedulerLogRepository.findDetailsById(id);
        if (currentDynamicTask == null) {
            return null;
        }
        DynamicTaskSchedulerLogVo result = nebulaToolkitService.copyObjectByWhiteList(
                currentDynamicTask,
                DynamicTaskSchedulerLogVo.class,
                LinkedHashSet.class, ArrayList.class
        );
        // The four task fields are taken from the linked task entity and overwrite whatever the
        // copy put there.
        DynamicTaskSchedulerEntity dynamicTaskScheduler = currentDynamicTask.getDynamicTaskScheduler();
        result.setDynamicTaskId(dynamicTaskScheduler.getId());
        result.setTaskCode(dynamicTaskScheduler.getTaskCode());
        result.setApplicationName(dynamicTaskScheduler.getApplicationName());
        result.setAppCode(dynamicTaskScheduler.getAppCode());
        return result;
    }

    /**
     * Returns null, not an empty set, both for a blank task id and when the task has no logs, so
     * callers must check for null.
     */
    public Set<DynamicTaskSchedulerLogVo> findDetailsByDynamicTask(String dynamicTaskId) {
        if (StringUtils.isBlank(dynamicTaskId)) {
            return null;
        }
        Set<DynamicTaskSchedulerLogEntity> dynamicTaskSchedulerLogs = dynamicTaskSchedulerLogRepository.findDetailsByDynamicTask(dynamicTaskId);
        if (CollectionUtils.isEmpty(dynamicTaskSchedulerLogs)) {
            return null;
        }
        // Indexes entities by id so each copied Vo can find its source entity, e.g. a Vo with id
        // a1 is paired with the entity whose getId() is a1.
        Map<String, DynamicTaskSchedulerLogEntity> taskMap = dynamicTaskSchedulerLogs.stream().collect(Collectors.toMap(
                UuidEntity::getId, item -> item
        ));
        Collection<DynamicTaskSchedulerLogVo> dynamicTaskSchedulerLogVos = this.nebulaToolkitService
                .copyCollectionByWhiteList(dynamicTaskSchedulerLogs, DynamicTaskSchedulerLogEntity.class, DynamicTaskSchedulerLogVo.class
                        , LinkedHashSet.class, ArrayList.class);
        for(DynamicTaskSchedulerLogVo dynamicTaskSchedulerLogItem: dynamicTaskSchedulerLogVos){
            DynamicTaskSchedulerLogEntity taskLogEntity = taskMap.get(dynamicTaskSchedulerLogItem.getId());
            DynamicTaskSchedulerEntity taskEntity = taskLogEntity.getDynamicTaskScheduler();
            dynamicTaskSchedulerLogItem.setDynamicTaskId(taskEntity.getId());
            dynamicTaskSchedulerLogItem.setTaskCode(taskEntity.getTaskCode());
            dynamicTaskSchedulerLogItem.setApplicationName(taskEntity.getApplicationName());
            dynamicTaskSchedulerLogItem.setAppCode(taskEntity.getAppCode());

        }
        // A LinkedHashSet keeps the iteration order of the copied collection.
        return Sets.newLinkedHashSet(dynamicTaskSchedulerLogVos);
    }

    /**
     * Returns null, not an empty page, when the repository page is null or has no content.
     */
    public Page<DynamicTaskSchedulerLogVo> findByConditions(Pageable pageable, DynamicTaskSchedulerLogDto conditions) {
        Pageable pageableValue = pageable;
        // A null pageable means the first page with 50 rows.
        if (pageableValue == null) {
            pageableValue = PageRequest.of(0, 50);
        }
        if (conditions == null) {
            conditions = new DynamicTaskSchedulerLogDto();
        }
        // Tenant and application filters are always overwritten, so any values the caller set
        // there are ignored; a null conditions object is replaced first so they can be set.
        conditions.setAppCode(TenantUtils.getAppCode());
        String applicationName = this.dynamicTaskProperties.getApplicationName();
        conditions.setApplicationName(applicationName);

        Page<DynamicTaskSchedulerLogEntity> page = dynamicTaskSchedulerLogRepository.findByConditions(pageableValue, conditions);
        if(page != null && page.hasContent()){
            List<DynamicTaskSchedulerLogEntity> entityContents = page.getContent();
            // Uses the same id-keyed pairing as findDetailsByDynamicTask, applied to one page of
            // entities.
            Map<String, DynamicTaskSchedulerLogEntity> pageMap = entityContents.stream().collect(Collectors.toMap(
                    UuidEntity::getId, item -> item
            ));
            Collection<DynamicTaskSchedulerLogVo> dynamicTaskSchedulerLogVos = this.nebulaToolkitService
                    .copyCollectionByWhiteList(entityContents, DynamicTaskSchedulerLogEntity.class, DynamicTaskSchedulerLogVo.class
                    , LinkedHashSet.class, ArrayList.class);
            for(DynamicTaskSchedulerLogVo dynamicTaskSchedulerLogVo: dynamicTaskSchedulerLogVos){
                DynamicTaskSchedulerLogEntity taskLogEntity = pageMap.get(dynamicTaskSchedulerLogVo.getId());
                DynamicTaskSchedulerEntity taskEntity = taskLogEntity.getDynamicTaskScheduler();
                dynamicTaskSchedulerLogVo.setDynamicTaskId(taskEntity.getId());
                dynamicTaskSchedulerLogVo.setTaskCode(taskEntity.getTaskCode());
                dynamicTaskSchedulerLogVo.setApplicationName(taskEntity.getApplicationName());
                dynamicTaskSchedulerLogVo.setAppCode(taskEntity.getAppCode());

            }
            // The result keeps the request's pageable and the repository's total count, so the
            // paging figures match the query while the content is the converted Vos.
            return new PageImpl<DynamicTaskSchedulerLogVo>(
                    Lists.newArrayList(dynamicTaskSchedulerLogVos),
                    pageableValue,
                    page.getTotalElements()
            );
        }
        return null;
    }
}
