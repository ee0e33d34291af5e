/*
 * Persists a page's events as database rows plus one JavaScript file per event holding its
 * content, and reads them back with that content loaded from the files. save validates the
 * incoming set, then deletes everything, creates everything, or splits incoming and stored events
 * by eventId into create, update and delete sets. Rows keep only the file's relative path and
 * name, and loadEventContent fills in the content, so the plain finder returns events without it.
 * Writing and reading both use UTF-8.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.PageEntity;
import com.torvevio.platform.kuiper.entity.PageEventEntity;
import com.torvevio.platform.kuiper.starter.repository.PageEventRepository;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;
import com.torvevio.platform.kuiper.starter.service.PageEventService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 页面事件与服务接口实现
 */
@Service("PageEventServiceImpl")
public class PageEventServiceImpl implements PageEventService {

	@Autowired
	private PageEventRepository pageEventRepository;
	@Autowired
	private VenusFileService kuiperFileService;
	@Autowired
	private KuiperToolkitService kuiperToolkitService;
	@Autowired
	private PlatformContext platformContext;

	/**
	 * A null or empty events set means the page should have no events, so all stored ones are
	 * removed along with their files. The result holds the created and updated events, not the
	 * deleted ones.
	 */
	@Override
	@Transactional
	public Set<PageEventEntity> save(PageEntity page, Set<PageEventEntity> events) {
		this.saveValidation(page, events);
		Set<PageEventEntity> oldEvents = this.pageEventRepository.findByPageId(page.getId());
		if (CollectionUtils.isEmpty(events)) {
			this.deleteByPageId(page.getId());
			return Sets.newHashSet();
		}
		if (CollectionUtils.isEmpty(oldEvents)) {
			return this.create(page, events);
		} else {
			Set<PageEventEntity> createEvents = new HashSet<PageEventEntity>();
			Set<PageEventEntity> updateEvents = new HashSet<PageEventEntity>();
			Set<PageEventEntity> deleteEvents = new HashSet<PageEventEntity>();
			// Events are matched by eventId, and the toolkit fills the three target sets.
			kuiperToolkitService.collectionDiscrepancy(events, oldEvents, 
					PageEventEntity::getEventId, deleteEvents, updateEvents, createEvents);
			this.create(page, createEvents);
			// The diff's update set goes first and the full incoming set second, which update uses
			// to look up new content by eventId.
			this.update(updateEvents, events);
			this.delete(deleteEvents);
			// createEvents is reused as the return value, so it now holds both created and updated
			// events.
			createEvents.addAll(updateEvents);
			return createEvents;
		}
	}

	/**
	 * Returns rows only, and eventContent is not read from files here.
	 */
	@Override
	public Set<PageEventEntity> findByPageId(String pageId) {
		if (StringUtils.isBlank(pageId)) {
			return Sets.newHashSet();
		}
		return this.pageEventRepository.findByPageId(pageId);
	}
	
	@Override
	public Set<PageEventEntity> findDetailsByPageId(String pageId) {
		if (StringUtils.isBlank(pageId)) {
			return Sets.newHashSet();
		}
		Set<PageEventEntity> events = this.pageEventRepository.findByPageId(pageId);
		this.loadEventContent(events);
		return events;
	}

	@Override
	public PageEventEntity findDetailById(String id) {
		if(StringUtils.isBlank(id)) {
			return null;
		}
		// An unknown id yields null rather than an exception.
		PageEventEntity event = this.pageEventRepository.findById(id).orElse(null);
		if(event != null) {
			this.loadEventContent(event);
		}
		return event;
	}
	
	@Override
	public PageEventEntity findDetailByPageFlowCodeAndPageCodeAndEventId(String pageFlowCode, String pageCode, String eventId) {
		if(StringUtils.isAnyBlank(pageFlowCode, pageCode, eventId)) {
			return null;
		}
		PageEventEntity event = this.pageEventRepository.findDetailByPageFlowCodeAndPageCodeAndEventId(pageFlowCode, pageCode, eventId);
		if(event != null) {
			this.loadEventContent(event);
		}
		return event;
	}

	@Override
	@Transactional
	public void deleteByPageId(String pageId) {
		// A null or blank pageId fails validation before any lookup.
		Validate.notBlank(pageId, "事件ID不能为空！");
		Set<PageEventEntity> events = this.pageEventRepository.findByPageId(pageId);
		this.delete(events);
	}

	private void delete(Set<PageEventEntity> events) {
		if(CollectionUtils.isEmpty(events)) {
			return;
		}
		for(PageEventEntity event : events) {
			// The event's file is deleted first, then its row.
			this.kuiperFileService.deleteFile(event.getRelativePath(), event.getFileName(), event.getFileName());
			this.pageEventRepository.delete(event);
		}
	}

	private Set<PageEventEntity> update(Set<PageEventEntity> events, Set<PageEventEntity> updateEvents) {
		if(CollectionUtils.isEmpty(events)) {
			return Sets.newHashSet();
		}
		// Collectors.toMap throws on duplicate keys, but save's validation already rejects
		// repeated eventIds in the incoming set.
		Map<String, PageEventEntity> updateEventMap = updateEvents.stream()
				.collect(Collectors.toMap(PageEventEntity::getEventId, e->e));
		for(PageEventEntity event : events) {
			PageEventEntity updateEvent = updateEventMap.get(event.getEventId());
			// The stored content is read from the file so it can be compared, and the file is
			// rewritten only when the incoming content differs.
			this.loadEventContent(event);
			if(!updateEvent.getEventContent().equals(event.getEventContent())) {
				event.setEventContent(updateEvent.getEventContent());
				this.saveFile(event);
			}
		}
		return events;
	}

	private Set<PageEventEntity> loadEventContent(Set<PageEventEntity> events) {
		if(CollectionUtils.isEmpty(events)) {
			return events;
		}
		for(PageEventEntity event : events) {
			this.loadEventContent(event);
		}
		return events;
	}

	private PageEventEntity loadEventContent(PageEventEntity event) {
		byte[] bytes = this.kuiperFileService.readFileContent(event.getRelativePath(), event.getFileName());
		// If the file service returns null, the event keeps whatever eventContent it already had.
		if(bytes != null) {
			String content = new String(bytes, StandardCharsets.UTF_8);
			event.setEventContent(content);
		}
		return event;
	}

	private Set<PageEventEntity> create(PageEntity page, Set<PageEventEntity> events) {
		if(CollectionUtils.isEmpty(events)) {
			return Sets.newHashSet();
		}
		for(PageEventEntity event : events) {
			event.setPage(page);
			// saveFile runs before the repository save, while the event is still new, so it
			// assigns a fresh path and file name that the saved row then stores.
			this.saveFile(event);
			event.setProjectName(platformContext.getAppName());
			this.pageEventRepository.save(event);
		}
		return events;
	}

	private PageEventEntity saveFile(PageEventEntity event) {
		// Only an event with a blank id gets a new location, and an existing one keeps its path
		// and name, so its file is overwritten in place. The path is /page/event/ plus today's
		// date as yyyyMMdd and a random bucket from 0 to 9, and the name is a random UUID with a
		// .js suffix.
		if(StringUtils.isBlank(event.getId())) {
			String folderName = new SimpleDateFormat("yyyyMMdd").format(new Date());
			String rename = UUID.randomUUID().toString();
			String fileRename = StringUtils.join(new String[] {rename, ".", "js"});
			String relativePath = StringUtils.join(new Serializable[] {"/page/event/", folderName, "/", new Random().nextInt(10)});
			event.setRelativePath(relativePath);
			event.setFileName(fileRename);
		}
		// eventContent must be non-null here, which save's validation ensures for incoming events.
		byte[] content = event.getEventContent().getBytes(StandardCharsets.UTF_8);
		this.kuiperFileService.saveFile(event.getRelativePath(), event.getFileName(), event.getFileName(), content);
		return event;
	}

	private void saveValidation(PageEntity page, Set<PageEventEntity> events) {
		Validate.notNull(page, "页面对象不能为空");
		Validate.notBlank(page.getId(), "页面对象的ID不能为空");
		// An empty set passes, and save treats it as deleting all events.
		if(CollectionUtils.isEmpty(events)) {
			return;
		}
		Set<String> eventIds = new HashSet<String>();
		for(PageEventEntity event : events) {
			Validate.notBlank(event.getEventId(), "事件ID不能为空");
			// HashSet.add returns false for a repeated eventId, so a duplicate fails validation.
			Validate.isTrue(eventIds.add(event.getEventId()), "事件ID重复，请检查");
			Validate.notNull(event.getEventContent(), "事件内容不能为空");
		}
	}
}
