/*
 * Keeps the set of events attached to a form template in step with what a caller submits, and
 * copies events onto a template during an upgrade. save hands the submitted list to batchValidate,
 * which checks each event, compares it with the rows stored for the template, and sorts everything
 * into delete, update and insert lists keyed by the UPDATE, DELETE and INSERT constants. save then
 * writes those lists in that order inside one transaction. The remaining methods are lookups and a
 * bulk delete by template id that treat a blank id as "nothing to do".
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateEventEntity;
import com.torvevio.platform.formengine.starter.repository.TemplateEventRepository;
import com.torvevio.platform.formengine.starter.service.TemplateEventService;
import com.torvevio.platform.formengine.starter.service.TemplateService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * @description 控件事件管理Service
 */
@Service("TemplateEventServiceImpl")
public class TemplateEventServiceImpl implements TemplateEventService {

    /**
     * These three strings are only used as map keys linking batchValidate's result to save.
     */
    private static final String UPDATE = "UPDATE";
    private static final String DELETE = "DELETE";
    private static final String INSERT = "INSERT";
    /**
     * The check uses strict less-than, so a script of exactly 15000 characters is rejected.
     */
    private static final Integer MAX_JAVA_SCRIPTE_LENGTH = 15000;

    @Autowired
    private TemplateEventRepository templateEventRepository;

    @Autowired
    private TemplateService templateService;

    /**
     * Validation and sorting finish before any write, so a rejected event stops the call before
     * anything is deleted or saved.
     */
    @Override
    @Transactional
    public void save(String templateId, List<TemplateEventEntity> eventEntityVo) {
        Map<String, List<TemplateEventEntity>> validateResult = this.batchValidate(templateId, eventEntityVo);
        List<TemplateEventEntity> needUpdate = validateResult.get(UPDATE);
        List<TemplateEventEntity> needDelete = validateResult.get(DELETE);
        List<TemplateEventEntity> needInsert = validateResult.get(INSERT);
        // batchValidate always puts all three lists, so these checks mainly skip repository calls
        // for empty lists.
        if (needDelete != null && needDelete.size() > 0) {
            this.templateEventRepository.deleteInBatch(needDelete);
        }
        if (needUpdate != null && needUpdate.size() > 0) {
            this.templateEventRepository.save(needUpdate);
        }
        if (needInsert != null && needInsert.size() > 0) {
            this.templateEventRepository.save(needInsert);
        }
    }

    /**
     * The submitted list is treated as the template's complete event set. An event with an id
     * becomes an update, one without becomes an insert, and any stored row whose id is not among
     * the submitted ids becomes a delete. Every failed check throws IllegalArgumentException from
     * Validate.
     */
    private Map<String, List<TemplateEventEntity>> batchValidate(String templateId, List<TemplateEventEntity> eventEntityVo) {
        Validate.notBlank(templateId, "%s不能为空,请检查!!", "模板id");
        TemplateEntity template = this.templateService.findById(templateId);
        Validate.notNull(template, "模板不存在，请检查!!");
        List<TemplateEventEntity> dbTemplateEvents = this.templateEventRepository.findByTemplateId(templateId);
        List<TemplateEventEntity> needUpdateList = new ArrayList<>();
        List<TemplateEventEntity> needDeleteList = new ArrayList<>();
        List<TemplateEventEntity> needInsertList = new ArrayList<>();
        Set<String> eventIdSet = new HashSet<>();
        Date now = new Date();
        // A null or empty submission skips the loop, so every stored event of the template ends up
        // in the delete list.
        if (!CollectionUtils.isEmpty(eventEntityVo)) {
            // Each event is bound to the loaded template before validation, so even an event that
            // fails a later check has already been changed.
            eventEntityVo.forEach(event -> {
                event.setTemplate(template);
                Validate.notBlank(event.getOnEvent(), "事件名不能为空,请检查!!", "控件事件名");
                Validate.notBlank(event.getEventId(), "事件名: %s不能为空,请检查!!", "控件eventid编号", event.getOnEvent());
                // Set.add returns false for a repeat, so with two events carrying eventId "e1" the
                // second one fails here. Uniqueness is only checked within this submission.
                Validate.isTrue(eventIdSet.add(event.getEventId()), "事件名:%s , %s重复,请检查!!", event.getOnEvent(), "控件eventid编号");
                Validate.notBlank(event.getControllerId(), "事件名:%s , %s不能为空,请检查!!", event.getOnEvent(), "控件controllerid编号");
                Validate.notBlank(event.getControllerType(), "事件名:%s , %s不能为空,请检查!!", event.getOnEvent(), "控件类型");
                Validate.notBlank(event.getOnEvent(), "事件名:%s , %s不能为空,请检查!!", event.getOnEvent(), "控件事件名");
                Validate.notBlank(event.getAttributeName(), "事件名:%s , %s不能为空,请检查!!", event.getOnEvent(), "模板属性名");
                Validate.notNull(event.getEventType(), "事件名:%s , %s不能为空,请检查!!", event.getOnEvent(), "控件事件类型");
                Validate.notBlank(event.getEventDesc(), "事件名:%s , %s不能为空,请检查!!", event.getOnEvent(), "控件事件描述");
                // Only type 1 requires script text and a length limit. Other types pass with no
                // script, and the earlier null check keeps the unboxing here from failing.
                if (event.getEventType() == 1) {
                    Validate.notBlank(event.getJavascriptDesc(), "事件名:%s , %s不能为空,请检查!!", event.getOnEvent(), "控件脚本内容");
                    Validate.isTrue(event.getJavascriptDesc().length() < MAX_JAVA_SCRIPTE_LENGTH, "事件名:%s , %s长度太长,请检查!!", event.getOnEvent(), "控件脚本内容");
                }
                // The count covers stored rows of this template with the same eventId and
                // controllerId.
                int count = this.templateEventRepository.countByTemplateIdAndEventIdAndControllerId(templateId, event.getEventId(), event.getControllerId());
                if (StringUtils.isNotBlank(event.getId())) {
                    // An update allows one matching stored row, to leave room for the row being
                    // edited. An insert allows none.
                    Validate.isTrue(count <= 1, "事件名:%s , templateId、controllerId、eventId组合编号重复,请更换!!", event.getOnEvent(), 0);
                    needUpdateList.add(event);
                    // Taking the matched row out of the stored list is what leaves only the rows
                    // that are absent from the submission.
                    dbTemplateEvents.removeIf(needRemove -> StringUtils.equals(needRemove.getId(), event.getId()));
                } else {
                    Validate.isTrue(count == 0, "事件名:%s , templateId、controllerId、eventId组合编号重复,请更换!!", event.getOnEvent(), 0);
                    // Only inserts get a creation time; an update keeps whatever createTime the
                    // submitted entity carries.
                    event.setCreateTime(now);
                    needInsertList.add(event);
                }
            });
        }
        if (dbTemplateEvents.size() > 0) {
            needDeleteList.addAll(dbTemplateEvents);
        }
        Map<String, List<TemplateEventEntity>> validateResult = new HashMap<>();
        validateResult.put(DELETE, needDeleteList);
        validateResult.put(UPDATE, needUpdateList);
        validateResult.put(INSERT, needInsertList);
        return validateResult;
    }

    /**
     * Builds a fresh entity for each given event with no id set, copying its fields, stamping the
     * current time and binding it to the template found by templateId. The copies are saved and
     * returned in input order. A missing template throws even when the list is empty, while an
     * empty or null list then returns null without saving.
     */
    @Override
    public Set<TemplateEventEntity> upgrade(String templateId, List<TemplateEventEntity> templateEvents) {
        Validate.notBlank(templateId, "升级时,原始指定的templateId必须传入");
        TemplateEntity template = this.templateService.findById(templateId);
        Validate.notNull(template, "未找到指定的模板信息，请检查!!");

        if (templateEvents == null || templateEvents.isEmpty()) {
            return null;
        }

        Set<TemplateEventEntity> newTemplateEvents = new LinkedHashSet<TemplateEventEntity>();
        for (TemplateEventEntity templateEvent : templateEvents) {
            TemplateEventEntity newTemplateEvent = new TemplateEventEntity();
            newTemplateEvent.setAttributeName(templateEvent.getAttributeName());
            newTemplateEvent.setControllerId(templateEvent.getControllerId());
            newTemplateEvent.setControllerType(templateEvent.getControllerType());
            newTemplateEvent.setCreateTime(new Date());
            newTemplateEvent.setEventDesc(templateEvent.getEventDesc());
            newTemplateEvent.setEventId(templateEvent.getEventId());
            newTemplateEvent.setEventType(templateEvent.getEventType());
            newTemplateEvent.setJavascriptDesc(templateEvent.getJavascriptDesc());
            newTemplateEvent.setOnEvent(templateEvent.getOnEvent());
            newTemplateEvent.setServiceName(templateEvent.getServiceName());
            newTemplateEvent.setServiceParams(templateEvent.getServiceParams());
            newTemplateEvent.setTemplate(template);
            newTemplateEvents.add(newTemplateEvent);
        }
        this.templateEventRepository.save(newTemplateEvents);
        return newTemplateEvents;
    }

    @Override
    @Transactional
    public void deleteByTemplateId(String templateId) {
        // A blank id is silently ignored instead of raising an error.
        if (StringUtils.isBlank(templateId)) {
            return;
        }
        this.templateEventRepository.deleteByTemplateId(templateId);
    }

    @Override
    public TemplateEventEntity findDetailById(String id) {
        // A blank id returns null, so callers must check for null.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return this.templateEventRepository.findDetailById(id);
    }

    @Override
    public List<TemplateEventEntity> findByTemplateId(String templateId) {
        // A blank id returns null, not an empty list.
        if (StringUtils.isBlank(templateId)) {
            return null;
        }
        return this.templateEventRepository.findByTemplateId(templateId);
    }

    @Override
    public Set<TemplateEventEntity> findDetailsByTemplateId(String templateId) {
        // A blank id returns null, not an empty set.
        if (StringUtils.isBlank(templateId)) {
            return null;
        }
        return this.templateEventRepository.findDetailsByTemplateId(templateId);
    }
}
