/*
 * Keeps the pages of a page flow in step across three stores: page rows in the repository, page
 * events through the event service, and each page's content as a JSON file in file storage. Saving
 * diffs the incoming pages against the stored ones by code, then creates, updates or deletes each
 * page together with its file and events. Reads fill each entity's events and file content through
 * a shared loader. Deletion removes files and events before the page rows.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.kuiper.entity.PageEntity;
import com.torvevio.platform.kuiper.entity.PageEventEntity;
import com.torvevio.platform.kuiper.entity.PageFlowEntity;
import com.torvevio.platform.kuiper.starter.repository.PageRepository;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;
import com.torvevio.platform.kuiper.starter.service.PageEventService;
import com.torvevio.platform.kuiper.starter.service.PageService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Sets;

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
 * Desc: 流程页面服务实现类
 */
@Service("PageServiceImpl")
public class PageServiceImpl implements PageService {

	/**
	 * JSON文件后缀
	 */
	private static final String JSON_FILE_SUFFIX = "json";

	/**
	 * 文件保存位置 /page/json/
	 */
	private static final String SAVE_LOCATION = "/page/json/";

	@Autowired
	private PageRepository pageRepository;

	@Autowired
	private PageEventService pageEventService;

	/**
	 * Holds each page's content as a file, addressed by the page's relative path and file name.
	 */
	@Autowired
	private VenusFileService kuiperFileService;

	@Autowired
	private KuiperToolkitService kuiperToolkitService;

	@Autowired
	private PlatformContext platformContext;

	@Override
	@Transactional
	public Set<PageEntity> save(PageFlowEntity pageFlow, Set<PageEntity> pages) {
		// Empty or null pages pass validation, meaning "remove every page of this flow".
		this.saveValidation(pageFlow, pages);
		Set<PageEntity> oldPages = pageRepository.findDetailsByPageFlowId(pageFlow.getId());
		if (CollectionUtils.isEmpty(pages)) {
			// 删除所有
			this.delete(oldPages);
			return Sets.newHashSet();
		}
		Set<PageEntity> needInsertPages = new HashSet<>();
		Set<PageEntity> needUpdatePages = new HashSet<>();
		Set<PageEntity> needDeletePages = new HashSet<>();
		// Pages are matched by code between the incoming and stored sets, and the three sets are
		// filled from that comparison.
		kuiperToolkitService.collectionDiscrepancy(pages, oldPages, PageEntity::getCode, needDeletePages,
				needUpdatePages, needInsertPages);
		this.create(pageFlow, needInsertPages);
		this.update(pages, needUpdatePages);
		this.delete(needDeletePages);
		// The returned set holds the created pages plus the updated ones.
		needInsertPages.addAll(needUpdatePages);
		return needInsertPages;
	}

	private void delete(Set<PageEntity> pages) {
		if (CollectionUtils.isEmpty(pages)) {
			return;
		}
		// Events and files of each page go before the rows are removed in one batch.
		for (PageEntity page : pages) {
			pageEventService.deleteByPageId(page.getId());
			kuiperFileService.deleteFile(page.getRelativePath(), page.getFileName(), page.getFileName());
		}
		pageRepository.deleteAll(pages);
	}

	private void create(PageFlowEntity pageFlow, Set<PageEntity> needInsertPages) {
		needInsertPages.forEach(page -> {
			page.setPageFlow(pageFlow);
			// 保存文件
			this.saveFile(page);
			page.setProjectName(platformContext.getAppName());
			pageRepository.save(page);
			// The page is saved first so the events can be attached to a persisted page.
			pageEventService.save(page, page.getEvents());
		});
	}

	private void update(Set<PageEntity> pages, Set<PageEntity> needUpdatePages) {
		// 转Map
		Map<String, PageEntity> newUpdatePageMap = pages.stream()
				.collect(Collectors.toMap(PageEntity::getCode, e -> e));
		if (CollectionUtils.isEmpty(newUpdatePageMap)) {
			return;
		}
		// Each entry is treated as the stored page and overwritten with the incoming page of the
		// same code.
		needUpdatePages.forEach(page -> {
			// Reloading pulls the stored file content, so the comparison below sees what is on
			// disk.
			this.loadDetails(page);
			PageEntity updatePage = newUpdatePageMap.get(page.getCode());
			// The file is rewritten only when content differs, and it keeps its existing path and
			// name.
			if (!page.getPageContent().equals(updatePage.getPageContent())) {
				page.setPageContent(updatePage.getPageContent());
				byte[] pageContent = updatePage.getPageContent().getBytes(StandardCharsets.UTF_8);
				String fileName = page.getFileName();
				kuiperFileService.saveFile(page.getRelativePath(), fileName, fileName, pageContent);
			}
			// Name and events are applied on every update, whether or not the content changed.
			page.setName(updatePage.getName());
			pageRepository.save(page);
			pageEventService.save(page, updatePage.getEvents());
		});

	}

	private void saveFile(PageEntity page) {
		// The folder is named by the current day and then split into ten buckets.
		String folderName = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// 生成文件名称
		String renameImage = UUID.randomUUID().toString();
		String fileRename = renameImage + "." + JSON_FILE_SUFFIX;
		// For example, if nextInt returns 47, then 47 % 10 is 7 and the path is "/page/json/" +
		// the yyyyMMdd day + "/7".
		String relativePath = StringUtils.join(SAVE_LOCATION, folderName, "/",
				new Random().nextInt(100) % 10);
		// 名称和路径
		page.setFileName(fileRename);
		page.setRelativePath(relativePath);
		byte[] pageContent = page.getPageContent().getBytes(StandardCharsets.UTF_8);
		// 保存文件
		kuiperFileService.saveFile(relativePath, fileRename, fileRename, pageContent);
	}

	@Override
	public PageEntity findDetailsById(String id) {
		// A blank id gives null rather than an error, and loadDetails also passes a null lookup
		// through.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		PageEntity page = pageRepository.findDetailsById(id);
		return this.loadDetails(page);
	}

	@Override
	public PageEntity findDetailsByCodeAndPageFlowCode(String code, String pageFlowCode) {
		if (StringUtils.isAnyBlank(code, pageFlowCode)) {
			return null;
		}
		PageEntity page = pageRepository.findDetailsByCodeAndPageFlowCode(code, pageFlowCode);
		return this.loadDetails(page);
	}

	@Override
	public Set<PageEntity> findDetailsByPageFlowCode(String pageFlowCode) {
		// A blank code gives an empty set, and each found page gets its events and file content
		// loaded.
		if (StringUtils.isBlank(pageFlowCode)) {
			return Sets.newHashSet();
		}
		Set<PageEntity> pages = pageRepository.findDetailsByPageFlowCode(pageFlowCode);
		if (!CollectionUtils.isEmpty(pages)) {
			pages.forEach(page -> this.loadDetails(page));
		}
		return pages;
	}

	@Override
	public Set<PageEntity> findDetailsByPageFlowId(String pageFlowId) {
		if (StringUtils.isBlank(pageFlowId)) {
			return Sets.newHashSet();
		}
		Set<PageEntity> pages = pageRepository.findDetailsByPageFlowId(pageFlowId);
		if (!CollectionUtils.isEmpty(pages)) {
			pages.forEach(page -> this.loadDetails(page));
		}
		return pages;
	}

	@Override
	public Set<PageEntity> findByPageFlowCode(String pageFlowCode) {
		if (StringUtils.isBlank(pageFlowCode)) {
			return Sets.newHashSet();
		}
		// Returns bare entities, without loading events or file content.
		return pageRepository.findByPageFlowCode(pageFlowCode);
	}

	@Override
	@Transactional
	public void deleteByPageFlowId(String pageFlowId) {
		// Unlike the lookups, a blank id throws here.
		Validate.notBlank(pageFlowId, "页面流ID不能为空！");

		Set<PageEntity> pages = pageRepository.findDetailsByPageFlowId(pageFlowId);
		if (!CollectionUtils.isEmpty(pages)) {
			pages.forEach(page -> {
				// 删除页面配置文件
				kuiperFileService.deleteFile(page.getRelativePath(), page.getFileName(), page.getFileName());
				// 删除页面配置项
				pageEventService.deleteByPageId(page.getId());
			});
			// The bulk delete runs only when pages were found, after their files and events are
			// gone.
			pageRepository.deleteByPageFlowId(pageFlowId);
		}

	}

	private PageEntity loadDetails(PageEntity page) {
		if (page == null) {
			return null;
		}
		// Events and content are written onto the given entity, which is also returned.
		Set<PageEventEntity> pageEvents = pageEventService.findDetailsByPageId(page.getId());
		page.setEvents(pageEvents);
		byte[] bytes = kuiperFileService.readFileContent(page.getRelativePath(), page.getFileName());
		// If the file read gives null, any content already on the entity stays as it was.
		if (null != bytes) {
			String content = new String(bytes, StandardCharsets.UTF_8);
			page.setPageContent(content);
		}
		return page;
	}

	/**
	 * 保存时参数校验
	 *
	 * @param pageFlow
	 * @param pages
	 */
	private void saveValidation(PageFlowEntity pageFlow, Set<PageEntity> pages) {
		Validate.notNull(pageFlow, "页面流对象不存在!");
		Validate.notBlank(pageFlow.getId(), "页面流对象ID不能为空!");
		// Individual pages are checked only when the set is non-empty.
		if (CollectionUtils.isEmpty(pages)) {
			return;
		}
		Set<String> pageCodes = new HashSet<>();
		// 校验页面数据
		pages.forEach(pageEntity -> {
			Validate.notBlank(pageEntity.getName(), "页面流页面名称不能为空!");
			Validate.notBlank(pageEntity.getCode(), "页面流页面编码不能为空!");
			Validate.notBlank(pageEntity.getPageContent(), "保存的页面流页面文件内容不能为空!");
			// The set collects codes already seen, so a second page with the same code fails
			// validation before anything is written.
			Validate.isTrue(!pageCodes.contains(pageEntity.getCode()), "页面流页面编码重复，请替换!");
			pageCodes.add(pageEntity.getCode());
		});
	}

}
