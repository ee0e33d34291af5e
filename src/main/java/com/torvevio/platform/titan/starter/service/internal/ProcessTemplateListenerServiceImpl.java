/*
 * Stores and reads the listeners attached to elements of a process template, together with each
 * listener's variables. create checks new listeners, swaps their process listener and script
 * references for the stored records, stamps project name and times, saves each listener, then
 * saves its variables keyed by the listener's ID. update compares the incoming set with the
 * template's stored listeners: entries without an ID go through create, entries with an ID
 * overwrite the matching stored row, and stored rows left unmatched are deleted with their
 * variables. Both finders load listeners from the repository and then attach the variables of each
 * one.
 */
package com.torvevio.platform.titan.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.titan.starter.entity.ProcessListenerEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateListenerEntity;
import com.torvevio.platform.titan.starter.entity.ProcessVariableEntity;
import com.torvevio.platform.titan.starter.repository.ProcessTemplateListenerRepository;
import com.torvevio.platform.titan.starter.service.ProcessListenerService;
import com.torvevio.platform.titan.starter.service.ProcessTemplateListenerService;
import com.torvevio.platform.titan.starter.service.ProcessVariableService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class ProcessTemplateListenerServiceImpl implements ProcessTemplateListenerService {

    @Autowired
    protected ProcessTemplateListenerRepository processTemplateListenerRepository;

    @Autowired
    protected ScriptService                     scriptService;

    @Autowired
    protected ProcessVariableService            processVariableService;

    @Autowired
    protected ProcessListenerService            processListenerService;

    @Autowired
    protected PlatformContext                   platformContext;

    /**
     * Validate throws on the first failing rule, so one bad entry aborts the whole set before
     * anything is saved; a listener that already has an ID is rejected because create only
     * inserts.
     */
    protected void createValidation(Set<ProcessTemplateListenerEntity> processTemplateListeners) {
        for (ProcessTemplateListenerEntity listener : processTemplateListeners) {
            Validate.isTrue(listener.getId() == null, "创建流程模版监听器不能有ID");
            Validate.notBlank(listener.getTargetId(), "流程元素ID不能为空");
            Validate.notNull(listener.getProcessListener(), "监听器不能为空");
            validListenerAndScript(listener);
        }
    }

    /**
     * Replaces the caller's process listener and script references with the records found by their
     * IDs, so the listener is saved against stored rows and not the partial objects it came with.
     * A blank or unknown ID aborts; a null script is allowed and skipped.
     */
    protected void validListenerAndScript(ProcessTemplateListenerEntity listener) {
        if (listener.getProcessListener() != null) {
            ProcessListenerEntity processListener = listener.getProcessListener();
            Validate.notBlank(processListener.getId(), "关联的监听器ID不能为空");
            processListener = processListenerService.findById(processListener.getId());
            // The message reads the ID from the listener because processListener now holds the
            // lookup result, which is null in this failure case.
            Validate.notNull(processListener, "未找到关联的监听器:%s", listener.getProcessListener().getId());
            listener.setProcessListener(processListener);
        }
        if (listener.getScript() != null) {
            ScriptEntity script = listener.getScript();
            Validate.notBlank(script.getId(), "关联的脚本ID不能为空");
            script = scriptService.findById(script.getId());
            Validate.notNull(script, "未找到关联的脚本：%s", listener.getScript().getId());
            listener.setScript(script);
        }
    }

    @Transactional
    @Override
    public void create(ProcessTemplateEntity processTemplateEntity,
            Set<ProcessTemplateListenerEntity> processTemplateListeners) {
        Validate.notNull(processTemplateEntity, "流程模版不能为空");
        // Even on null or empty input the template gets a new mutable set, which update relies on
        // when it calls addAll after create.
        if (CollectionUtils.isEmpty(processTemplateListeners)) {
            processTemplateEntity.setProcessTemplateListeners(new HashSet<>());
            return;
        }

        createValidation(processTemplateListeners);
        for (ProcessTemplateListenerEntity listener : processTemplateListeners) {
            listener.setProjectName(platformContext.getAppName());
            listener.setCreateTime(new Date());
            listener.setModifyTime(new Date());
            listener.setProcessTemplate(processTemplateEntity);
            // The listener is saved before its variables because the variables are keyed by the
            // listener's ID, which was null on entry.
            processTemplateListenerRepository.save(listener);

            Set<ProcessVariableEntity> variables =
                    processVariableService.save(listener.getId(), listener.getVariables());
            listener.setVariables(variables);
        }
        processTemplateEntity.setProcessTemplateListeners(processTemplateListeners);
    }

    protected void updateValidation(Set<ProcessTemplateListenerEntity> processTemplateListeners) {
        for (ProcessTemplateListenerEntity listener : processTemplateListeners) {
            // An ID may be null (a new listener) or non-blank (an existing one); an empty or
            // whitespace-only ID is rejected.
            Validate.isTrue(listener.getId() == null || StringUtils.isNotBlank(listener.getId()), "更新流程模版监听器的ID不能为空字符串");
            Validate.notBlank(listener.getTargetId(), "流程元素ID不能为空");
            Validate.notNull(listener.getProcessListener(), "监听器不能为空");
            validListenerAndScript(listener);
        }
    }

    @Transactional
    @Override
    public void update(ProcessTemplateEntity processTemplateEntity,
            Set<ProcessTemplateListenerEntity> processTemplateListeners) {
        Validate.notNull(processTemplateEntity, "流程模版不能为空");
        // Null is treated as an empty set, so every stored listener of the template ends up
        // deleted below.
        if (processTemplateListeners == null) {
            processTemplateListeners = new HashSet<>();
        }
        updateValidation(processTemplateListeners);

        List<ProcessTemplateListenerEntity> oldListeners =
                this.processTemplateListenerRepository
                        .findByProcessTemplateId(processTemplateEntity.getId());

        // Stored listeners keyed by ID; each match is removed from the map, so whatever is left
        // after the loop is deleted.
        Map<String, ProcessTemplateListenerEntity> oldListenersMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(oldListeners)) {
            for (ProcessTemplateListenerEntity listener : oldListeners) {
                oldListenersMap.put(listener.getId(), listener);
            }
        }

        Set<ProcessTemplateListenerEntity> createListeners = new HashSet<>();
        Set<ProcessTemplateListenerEntity> updateListeners = new HashSet<>();
        for (ProcessTemplateListenerEntity listener : processTemplateListeners) {
            if (listener.getId() == null) {
                createListeners.add(listener);
            } else {
                ProcessTemplateListenerEntity listenerEntity =
                        oldListenersMap.get(listener.getId());
                // An ID that is not among this template's stored listeners aborts the transaction,
                // for example an ID that belongs to another template.
                Validate.notNull(listenerEntity, "更新对象不存在，ID:%s", listener.getId());
                // Only modify time, process listener, script and target ID are copied; project
                // name, create time and template link keep their stored values, and the variables
                // are replaced through the variable service under the stored ID.
                listenerEntity.setModifyTime(new Date());
                listenerEntity.setProcessListener(listener.getProcessListener());
                listenerEntity.setScript(listener.getScript());
                listenerEntity.setTargetId(listener.getTargetId());
                processTemplateListenerRepository.save(listenerEntity);

                Set<ProcessVariableEntity> variables =
                        processVariableService.save(listenerEntity.getId(), listener.getVariables());
                listenerEntity.setVariables(variables);
                updateListeners.add(listenerEntity);
                oldListenersMap.remove(listener.getId());
            }
        }
        // create always resets the template's listener set, to an empty set when nothing is new,
        // so addAll has a target; with two entries that have IDs and one without, the set holds
        // the new one and then the two updated ones.
        create(processTemplateEntity, createListeners);
        processTemplateEntity.getProcessTemplateListeners().addAll(updateListeners);

        if (!oldListenersMap.isEmpty()) {
            oldListenersMap.forEach((key, oldListener) -> {
                // Variables are removed by the listener's ID before the listener row itself is
                // deleted.
                processVariableService.deleteBySourceId(oldListener.getId());
                processTemplateListenerRepository.delete(oldListener);
            });
        }
    }

    @Override
    public Set<ProcessTemplateListenerEntity> findDetailsByProcessTemplateId(
            String processTemplateId) {
        // A blank ID returns an empty set without querying.
        if (StringUtils.isBlank(processTemplateId)) {
            return Sets.newHashSet();
        }
        Set<ProcessTemplateListenerEntity> listeners =
                this.processTemplateListenerRepository
                        .findDetailsByProcessTemplateId(processTemplateId);

        if (!CollectionUtils.isEmpty(listeners)) {
            for (ProcessTemplateListenerEntity listener : listeners) {
                Set<ProcessVariableEntity> variables =
                        processVariableService.findBySourceId(listener.getId());
                listener.setVariables(variables);
            }
        }

        return listeners;
    }

    @Override
    public List<ProcessTemplateListenerEntity> findDetailsByProcessDefinitionIdAndTargetIdAndEvent(
            String processDefinitionId, String targetId, String event) {
        // A blank value in any of the three arguments returns an empty list without querying.
        if (StringUtils.isBlank(processDefinitionId)) {
            return Lists.newArrayList();
        }
        if (StringUtils.isBlank(targetId)) {
            return Lists.newArrayList();
        }
        if (StringUtils.isBlank(event)) {
            return Lists.newArrayList();
        }
        List<ProcessTemplateListenerEntity> listeners =
                this.processTemplateListenerRepository
                        .findDetailsByProcessDefinitionIdAndTargetIdAndEvent(processDefinitionId,
                                targetId, event);

        if (!CollectionUtils.isEmpty(listeners)) {
            for (ProcessTemplateListenerEntity listener : listeners) {
                // Variables are fetched separately for each listener, one lookup per listener.
                Set<ProcessVariableEntity> variables =
                        processVariableService.findBySourceId(listener.getId());
                listener.setVariables(variables);
            }
        }
        return listeners;
    }

}
