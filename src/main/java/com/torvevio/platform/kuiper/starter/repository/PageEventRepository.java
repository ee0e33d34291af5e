/*
 * Reads page events either by page id or by the combination of page-flow code, page code and event
 * id; the second lookup loads the page and its page flow in the same query.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.PageEventEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 页面事件的数据层
 */
@Repository("PageEventRepository")
public interface PageEventRepository extends JpaRepository<PageEventEntity, String>, JpaSpecificationExecutor<PageEventEntity> {

  /**
   * An unknown page id yields an empty set.
   */
  @Query("select e from PageEventEntity e where e.page.id = :pageId")
  Set<PageEventEntity> findByPageId(@Param("pageId") String pageId);

  /**
   * Although the joins are left joins, the where clause filters on pf.code, so an event whose page
   * has no page flow never matches. Returns null when nothing matches.
   */
  @Query("select e from PageEventEntity e left join fetch e.page p left join fetch p.pageFlow pf where pf.code = :pageFlowCode and p.code = :pageCode and e.eventId = :eventId")
  PageEventEntity findDetailByPageFlowCodeAndPageCodeAndEventId(@Param("pageFlowCode") String pageFlowCode, @Param("pageCode") String pageCode, @Param("eventId") String eventId);
}
