/*
 * Declares saving the pages of a page flow and reading pages by id, by page code within a flow
 * code, or as all pages of a flow by its id or code, in detail or plain form, plus deleting all
 * pages of a flow.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.PageEntity;
import com.torvevio.platform.kuiper.entity.PageFlowEntity;
import java.util.Set;

/**
 * 页面流中页面的服务
 */
public interface PageService {

	public Set<PageEntity> save(PageFlowEntity pageFlow, Set<PageEntity> pages);

	public PageEntity findDetailsById(String id);

	public PageEntity findDetailsByCodeAndPageFlowCode(String code, String pageFlowCode);

	public Set<PageEntity> findDetailsByPageFlowCode(String pageFlowCode);

	public Set<PageEntity> findDetailsByPageFlowId(String pageFlowId);

	public Set<PageEntity> findByPageFlowCode(String pageFlowCode);

	public void deleteByPageFlowId(String pageFlowId);
}
