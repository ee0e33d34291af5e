/*
 * Declares saving the event set of a page, reading events by page, by id, or by page-flow code,
 * page code and event id, and removing all events of a page.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.PageEntity;
import com.torvevio.platform.kuiper.entity.PageEventEntity;
import java.util.Set;

/**
 * 页面事件的服务
 */
public interface PageEventService {

	public Set<PageEventEntity> save(PageEntity page, Set<PageEventEntity> events);

	public Set<PageEventEntity> findByPageId(String pageId);

	public Set<PageEventEntity> findDetailsByPageId(String pageId);

	public PageEventEntity findDetailById(String id);

	public PageEventEntity findDetailByPageFlowCodeAndPageCodeAndEventId(String pageFlowCode, String pageCode, String eventId);

	public void deleteByPageId(String pageId);
}
