/*
 * Reads the pages of page flows with the owning flow and the page's events fetched in the same
 * query, and removes all pages of a flow in one bulk statement. Pages can be found by id, by
 * page-flow id or code, or by page code together with the code of their flow.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.PageEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 页面流中页面的数据层
 */
@Repository("PageRepository")
public interface PageRepository extends JpaRepository<PageEntity, String>, JpaSpecificationExecutor<PageEntity> {

  /**
   * The two left fetch joins load the page flow and the events; distinct removes the repeated page
   * rows, one per event.
   */
  @Query("select distinct p from PageEntity p left join fetch p.pageFlow pf left join fetch p.events e where p.id = :id")
  PageEntity findDetailsById(@Param("id") String id);

  /**
   * Returns null when no page matches; more than one match makes the single-result call fail.
   */
  @Query("select distinct p from PageEntity p left join fetch p.pageFlow pf left join fetch p.events e where p.code = :code and pf.code = :pageFlowCode")
  PageEntity findDetailsByCodeAndPageFlowCode(@Param("code") String code, @Param("pageFlowCode") String pageFlowCode);

  @Query("select distinct p from PageEntity p left join fetch p.pageFlow pf left join fetch p.events e where pf.id = :pageFlowId")
  Set<PageEntity> findDetailsByPageFlowId(@Param("pageFlowId") String pageFlowId);

  @Query("select distinct p from PageEntity p left join fetch p.pageFlow pf left join fetch p.events e where pf.code = :pageFlowCode")
  Set<PageEntity> findDetailsByPageFlowCode(@Param("pageFlowCode") String pageFlowCode);

  /**
   * No fetch joins, for callers that need only the page's own fields.
   */
  @Query("select p from PageEntity p where p.pageFlow.code = :pageFlowCode")
  Set<PageEntity> findByPageFlowCode(@Param("pageFlowCode") String pageFlowCode);

  /**
   * A bulk JPQL delete runs as one statement, skips cascades and ignores entities already in the
   * persistence context, so it does not remove events tied to these pages.
   */
  @Modifying
  @Query("delete from PageEntity p where p.pageFlow.id = :pageFlowId")
  void deleteByPageFlowId(@Param("pageFlowId") String pageFlowId);
}
