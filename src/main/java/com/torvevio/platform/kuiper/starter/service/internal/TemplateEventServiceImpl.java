/*
 * Stores a template's events as repository rows, with each event's JavaScript body kept in a file
 * through the file service instead of inline. On lookup, each event's file is read back into its
 * entity. save reconciles a submitted list against the stored rows. It validates each event,
 * writes its file, saves the row, and then removes rows (and their files) named by the toolkit's
 * comparison of stored and submitted ids. upgrade copies events into new entities bound to a
 * template. Every file path is built from the template id, controller id and event name, and its
 * segments are checked before any file is written or deleted.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateEventEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.repository.TemplateEventRepository;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;
import com.torvevio.platform.kuiper.starter.service.TemplateEventService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service("TemplateEventServiceImpl")
public class TemplateEventServiceImpl implements TemplateEventService {

	/**
	 * Root directory under which every template's script files are placed.
	 */
	private static final String SCRIPT_PATH = "/javascript";

	@Autowired
	private TemplateEventRepository templateEventRepository;
	@Autowired
	private TemplateService templateService;
	@Autowired
	private VenusFileService venusFileService;
	@Autowired
	private KuiperToolkitService kuiperToolkitService;
	@Autowired
	private PlatformContext platformContext;

	@Override
	@Transactional
	public void save(String templateId, List<TemplateEventEntity> eventEntityVos) {
		Validate.notBlank(templateId, "%s不能为空,请检查!!", "模板id");
		TemplateEntity template = templateService.findById(templateId);
		Validate.notNull(template, "模板不存在，请检查!!");
		List<TemplateEventEntity> dbTemplateEvents = templateEventRepository.findByTemplateId(templateId);
		// Collects eventIds seen in this call, so validate can reject a repeated eventId within
		// one submission.
		Set<String> eventIdSet = new HashSet<>();
		// One timestamp is shared by every newly created event in this call.
		Date now = new Date();
		// 校验并保存
		if (!CollectionUtils.isEmpty(eventEntityVos)) {
			eventEntityVos.forEach(event -> {
				validate(eventIdSet, template, event);
				int count = templateEventRepository.countByTemplateIdAndEventIdAndControllerId(template.getId(),
						event.getControllerId(), event.getEventId());
				if (StringUtils.isNotBlank(event.getId())) {
					// An event with an id may already be stored and match itself, so one existing
					// match is tolerated; a new event must match none.
					Validate.isTrue(count <= 1, "事件名:%s , templateId、controllerId、eventId组合编号重复,请更换!!",
							event.getOnEvent(), 0);
				} else {
					Validate.isTrue(count == 0, "事件名:%s , templateId、controllerId、eventId组合编号重复,请更换!!",
							event.getOnEvent(), 0);
					event.setCreateTime(now);
				}

				// 设置当前应用名称
				event.setProjectName(platformContext.getAppName());

				// Must run before the repository save, because saveFile sets fileName and
				// relativePath on the entity that is then persisted.
				this.saveFile(event, templateId);
				templateEventRepository.save(event);
			});
		}
		// 取出变化的集合
		Set<String> needDeleteKeys = kuiperToolkitService.collectionDiffent(dbTemplateEvents, eventEntityVos,
				UuidEntity::getId);
		// 删除需要删除的脏数据
		if (!CollectionUtils.isEmpty(needDeleteKeys)) {
			needDeleteKeys.forEach(e -> {
				// The stored entity is needed to rebuild the file path from its onEvent and
				// controllerId; if none is found, only the row is deleted.
				Optional<TemplateEventEntity> op = dbTemplateEvents.stream().filter(x -> StringUtils.equals(e, x.getId())).findFirst();
				TemplateEventEntity eventEntity = op.orElse(null);
				if(eventEntity != null) {
					this.deleteFile(eventEntity, templateId);
				}
				templateEventRepository.deleteById(e);
			});
		}

	}

	/**
	 * Binds the template to the event before checking it, so the save that follows persists that
	 * link. eventIdSet.add returns false for an eventId already seen; for two events both with
	 * eventId "e1", the second check fails and the whole transactional save throws.
	 */
	private void validate(Set<String> eventIdSet, TemplateEntity template, TemplateEventEntity event) {
		event.setTemplate(template);
		Validate.notBlank(event.getOnEvent(), "事件名不能为空,请检查!!", "控件事件名 ");
		Validate.notBlank(event.getEventId(), "事件名: %s不能为空,请检查!!", "控件eventid编号", event.getOnEvent());
		Validate.isTrue(eventIdSet.add(event.getEventId()), "事件名:%s , %s重复,请检查!!", event.getOnEvent(), "控件eventid编号");
		Validate.notBlank(event.getControllerId(), "事件名：%s , %s不能为空,请检查!!", event.getOnEvent(), "控件controllerid编号 ");
		Validate.notBlank(event.getControllerType(), "事件名：%s , %s不能为空,请检查!!", event.getOnEvent(), "控件类型");
		Validate.notBlank(event.getOnEvent(), "事件名:%s, %s不能为空,请检查!!", event.getOnEvent(), " 控件事件名");
		Validate.notBlank(event.getAttributeName(), "事件名:%s, %s不能为空,请检查!!", event.getOnEvent(), "模板属性名");
		Validate.notNull(event.getEventType(), "事件名:%s , %s 不能为空,请检查!!", event.getOnEvent(), "控件事件类型");
		Validate.notBlank(event.getEventDesc(), "事件名:%s , %s 不能为空,请检查!!", event.getOnEvent(), "控件事件描述");
	}

	/**
	 * Builds new entities rather than reusing the inputs, copying descriptive fields but not ids.
	 * A LinkedHashSet keeps the input order. An empty or null list returns an empty set without
	 * touching the repository.
	 */
	@Override
	public Set<TemplateEventEntity> upgrade(String templateId, List<TemplateEventEntity> templateEvents) {
		Validate.notBlank(templateId, "升级时,原始指定的templateId必须传入");
		TemplateEntity template = templateService.findById(templateId);
		Validate.notNull(template, "未找到指定的模板信息，请检查!!");
		if (templateEvents == null || templateEvents.isEmpty()) {
			return Sets.newHashSet();
		}
		Set<TemplateEventEntity> newTemplateEvents = new LinkedHashSet<>();
		for (TemplateEventEntity templateEvent : templateEvents) {
			TemplateEventEntity newTemplateEvent = new TemplateEventEntity();
			newTemplateEvent.setAttributeName(templateEvent.getAttributeName());// 模板属性名
			newTemplateEvent.setControllerId(templateEvent.getControllerId());// 控件id
			newTemplateEvent.setControllerType(templateEvent.getControllerType());// 控件类型
			newTemplateEvent.setCreateTime(new Date());
			newTemplateEvent.setEventDesc(templateEvent.getEventDesc());// 事件描述
			newTemplateEvent.setEventId(templateEvent.getEventId());// 事件id编号
			newTemplateEvent.setEventType(templateEvent.getEventType());// 事件类型
			newTemplateEvent.setOnEvent(templateEvent.getOnEvent());// 事件名称
			newTemplateEvent.setServiceName(templateEvent.getServiceName());// 服务名称
			newTemplateEvent.setServiceParams(templateEvent.getServiceParams());// 服务参数
			newTemplateEvent.setJavascriptDesc(templateEvent.getJavascriptDesc());// js脚本
			newTemplateEvent.setTemplate(template);
			newTemplateEvent.setProjectName(platformContext.getAppName());
			newTemplateEvents.add(newTemplateEvent);
			// Writes the file and fills in the path fields before saveAll persists the set.
			this.saveFile(newTemplateEvent, templateId);
		}
		templateEventRepository.saveAll(newTemplateEvents);
		return newTemplateEvents;
	}

	/**
	 * A blank id is ignored; only rows are removed here, and no script files are deleted by this
	 * method.
	 */
	@Override
	@Transactional
	public void deleteByTemplateId(String templateId) {
		if (StringUtils.isBlank(templateId)) {
			return;
		}
		templateEventRepository.deleteByTemplateId(templateId);
	}

	/**
	 * Returns null for a blank id; readFile also tolerates a null result from the repository.
	 */
	@Override
	public TemplateEventEntity findDetailById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		TemplateEventEntity event = templateEventRepository.findDetailById(id);

		this.readFile(event);
		return event;
	}

	@Override
	public List<TemplateEventEntity> findByTemplateId(String templateId) {
		if (StringUtils.isBlank(templateId)) {
			return Lists.newArrayList();
		}
		List<TemplateEventEntity> events = templateEventRepository.findByTemplateId(templateId);
		this.readFiles(events);
		return events;
	}

	@Override
	public Set<TemplateEventEntity> findDetailsByTemplateId(String templateId) {
		if (StringUtils.isBlank(templateId)) {
			return Sets.newHashSet();
		}
		Set<TemplateEventEntity> events = templateEventRepository.findDetailsByTemplateId(templateId);
		this.readFiles(events);
		return events;
	}

	/**
	 * Writes the event's script and records where it went. For example, templateId "ab-cd",
	 * controllerId "c-1" and onEvent "click" give the directory "/javascript/abcd/c1" and the file
	 * "click.txt". A null javascriptDesc is written as an empty file.
	 */
	private void saveFile(TemplateEventEntity event, String templateId) {
		if (event == null) {
			return;
		}
		String relativePath = StringUtils.join(SCRIPT_PATH, "/", RegExUtils.replaceAll(templateId, "-", ""), "/");
		Validate.notBlank(event.getOnEvent(), "事件名:%s , %s不能为空,请检查!", event.getOnEvent(), "控件事件名");
		Validate.notBlank(event.getControllerId(), "事件名:%s , %s不能为空,请检查!", event.getOnEvent(),
				"控件controllerid编号");
		byte[] fileContext = StringUtils.defaultString(event.getJavascriptDesc()).getBytes(StandardCharsets.UTF_8);

		String fileRename = StringUtils.join(event.getOnEvent(), ".txt");
		String controllerId = RegExUtils.replaceAll(event.getControllerId(), "-", "");
		// The segments are checked after the path is assembled but before the file service is
		// called, so a rejected name writes nothing.
		this.validatePathSegment(RegExUtils.replaceAll(templateId, "-", ""), "模板id");
		this.validatePathSegment(controllerId, "控件controllerid编号");
		this.validatePathSegment(fileRename, "控件事件名");
		venusFileService.saveFile(relativePath + controllerId, fileRename, fileRename, fileContext);

		event.setFileName(fileRename);
		event.setRelativePath(relativePath + controllerId);
	}

	/**
	 * Derives the path exactly as saveFile does; if the two derivations drift apart, deletes will
	 * miss the stored files.
	 */
	private void deleteFile(TemplateEventEntity event, String templateId) {
		if (event == null) {
			return;
		}
		String relativePath = StringUtils.join(SCRIPT_PATH, "/", RegExUtils.replaceAll(templateId, "-", ""), "/");
		Validate.notBlank(event.getOnEvent(), "事件名:%s , %s不能为空,请检查!!", event.getOnEvent(), "控件事件名");
		Validate.notBlank(event.getControllerId(), "事件名:%s , %s不能为空,请检查!!", event.getOnEvent(),
				"控件controllerid编号");
		String fileRename = StringUtils.join(event.getOnEvent(), ".txt");
		String controllerId = RegExUtils.replaceAll(event.getControllerId(), "-", "");
		this.validatePathSegment(RegExUtils.replaceAll(templateId, "-", ""), "模板id");
		this.validatePathSegment(controllerId, "控件controllerid编号");
		this.validatePathSegment(fileRename, "控件事件名");
		venusFileService.deleteFile(relativePath + controllerId, fileRename, fileRename);
	}

	/**
	 * Rejects any segment containing '/', '\\' or NUL, as well as "." and "..", so a segment
	 * cannot step out of its directory. For example, "click.txt" passes, but "a/b.txt" and ".."
	 * fail with an IllegalArgumentException.
	 */
	private void validatePathSegment(String segment, String name) {
		Validate.isTrue(!StringUtils.containsAny(segment, '/', '\\', '\0') && !".".equals(segment)
				&& !"..".equals(segment), "%s包含非法的路径字符,请检查!!", name);
	}

	/**
	 * Only loads a file when both the path and the file name are set. If the file service returns
	 * null, the entity's existing javascriptDesc is left unchanged.
	 */
	private void readFile(TemplateEventEntity event) {
		if (event == null) {
			return;
		}
		if (StringUtils.isNotBlank(event.getRelativePath()) && StringUtils.isNotBlank(event.getFileName())) {
			byte[] contexts = venusFileService.readFileContent(event.getRelativePath(), event.getFileName());
			if (contexts != null) {
				event.setJavascriptDesc(new String(contexts, StandardCharsets.UTF_8));
			}
		}
	}

	/**
	 * Fills each entity in place, so callers get their own collection back with script bodies
	 * loaded.
	 */
	private void readFiles(Collection<TemplateEventEntity> events) {
		if (CollectionUtils.isEmpty(events)) {
			return;
		}
		for (TemplateEventEntity e : events) {
			this.readFile(e);
		}
	}

}
