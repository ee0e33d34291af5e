/*
 * Compares every Spring MVC request mapping with the competence table and brings the table into
 * step when run as an init process. Each path pattern paired with an HTTP method forms a key
 * "path+METHOD". Keys not yet stored become new competence rows. Each row takes the Swagger
 * @ApiOperation value as its comment, or else the path, and the controller's first @Api tag, or
 * else a springfox group name, as its tag. Stored rows that are not view items get a missing tag
 * filled in, and a placeholder comment replaced by the current @ApiOperation text.
 */
package com.torvevio.platform.rbac2.server.starter.init;

import com.torvevio.platform.common.service.init.InitProcessEnvironmentService;
import com.torvevio.platform.rbac2.sdk.constant.Constants;
import com.torvevio.platform.rbac2.server.starter.entity.CompetenceEntity;
import com.torvevio.platform.rbac2.server.starter.service.CompetenceService;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import springfox.documentation.spring.web.ControllerNamingUtils;

/**
 * 功能权限保存处理
 */
@Component("rbac2FrameworkEndpointProcess")
public class FrameworkEndpointInitProcess implements InitProcessEnvironmentService {

	private static final Logger LOGGER = LoggerFactory.getLogger(FrameworkEndpointInitProcess.class);

	@Autowired
	private RequestMappingHandlerMapping frameworkEndpointHandler;

	@Autowired
	private CompetenceService competenceService;

	@Override
	public int sort() {
		return -1;
	}

	/**
	 * Returns true for any app code; no app code is filtered out here.
	 */
	@Override
	public boolean doInitForAppCode(String appCode) {
		return true;
	}

	@Override
	@Transactional
	public void initForAppCode(String appCode) {
		initFrameworkEndpoint();
	}

	/**
	 * 提供Swagger的api中Tags的解析方法
	 *
	 * @param handlerMethod
	 * @return
	 */
	private List<String> getTags(HandlerMethod handlerMethod) {
		// Reads @Api from the controller class, not the method; it returns an empty list when the
		// annotation is absent and drops blank tags, so tags {"", "A"} yield [A].
		Class<?> clazz = handlerMethod.getBeanType();
		Api api = clazz.getAnnotation(Api.class);
		if (api == null) {
			return Lists.newArrayList();
		}
		String[] controllerTags = api.tags();
		return Arrays.stream(controllerTags).filter(tag -> StringUtils.isNotBlank(tag)).collect(Collectors.toList());
	}

	/**
	 * Tag属性的统一获取器
	 *
	 * @param handlerMethod
	 * @return Tag
	 */
	private String getTag(HandlerMethod handlerMethod) {
		// With several tags only the first counts; with none, the name comes from springfox's
		// group naming for the controller.
		List<String> tags = getTags(handlerMethod);
		String tag;
		if (CollectionUtils.isEmpty(tags)) {
			tag = ControllerNamingUtils.controllerNameAsGroup(handlerMethod);
		} else {
			tag = tags.get(0);
		}
		return tag;
	}

	/**
	 * 初始化框架自身的endpoint
	 */
	private void initFrameworkEndpoint() {
		LOGGER.info("正在检测和调整requestMapping和数据库中Competence的对应关系======");
		Map<RequestMappingInfo, HandlerMethod> pathMapping = frameworkEndpointHandler.getHandlerMethods();
		Set<String> currentRequstUrls = Sets.newHashSet();
		Set<RequestMappingInfo> requestMappings = pathMapping.keySet();
		// URL+方法与ApiOperation注释的映射关系
		Map<String, String> urlCommentMapping = Maps.newHashMap();
		// 功能权限的URL和Controller的Tag的映射关系
		Map<String, String> urlTags = new HashMap<>(128);
		// Each mapping yields keys for the cross product of its patterns and HTTP methods, e.g. /a
		// and /b with GET and POST give four keys; a mapping that declares no method yields no
		// keys.
		for (RequestMappingInfo requestMappingInfo : requestMappings) {
			Set<String> perCurrentRequstUrls = Sets.newHashSet();
			HandlerMethod handlerMethod = pathMapping.get(requestMappingInfo);
			String tag = getTag(handlerMethod);
			Set<RequestMethod> requestMethods = requestMappingInfo.getMethodsCondition().getMethods();
			Set<String> patterns = requestMappingInfo.getPatternsCondition().getPatterns();
			String[] methodValues = requestMethods.stream().map(Object::toString).collect(Collectors.toList())
					.toArray(new String[] {});
			for (int index = 0; methodValues != null && index < methodValues.length; index++) {
				String methodValue = methodValues[index];
				patterns.forEach(item -> {
					perCurrentRequstUrls.add(item + "+" + methodValue);
					// urlTags is keyed by path alone, so when several mappings share a path the
					// last one iterated sets its tag.
					urlTags.put(item, tag);
				});
			}
			if (handlerMethod == null) {
				continue;
			}
			// 如果没有获得ApiOperation信息的，则不进行设置
			ApiOperation apiOperation = handlerMethod.getMethodAnnotation(ApiOperation.class);
			if (apiOperation != null) {
				String comment = apiOperation.value();
				if (StringUtils.isNotBlank(comment)) {
					// Only this mapping's own keys receive its comment, so each handler's text
					// stays with its own path+method keys.
					perCurrentRequstUrls.forEach(item -> urlCommentMapping.put(item, comment));
				}
			}
			currentRequstUrls.addAll(perCurrentRequstUrls);
		}
		//进行比较并提取
		List<CompetenceEntity> dbCompetenes = competenceService.findAll();
		Set<String> dbRequstUrls = null;
		if (dbCompetenes != null) {
			dbRequstUrls = dbCompetenes.stream().map(item -> item.getResource() + "+" + item.getMethods())
					.collect(Collectors.toSet());
		} else {
			dbRequstUrls = Sets.newHashSet();
		}
		// Keeps only keys found in code but not in the table; rows whose mapping has disappeared
		// are neither deleted nor changed.
		Sets.SetView<String> difference = Sets.difference(currentRequstUrls, dbRequstUrls);
		//进行URL的匹配的正则
		Pattern pattern = Pattern.compile("\\{[\\w]+\\}");
		//并更新新的数据
		if (difference != null) {
			List<CompetenceEntity> newCompetences = difference.stream().map(item -> {
				//获得URL以及其方法Method的数据
				String[] urlAndMethod = item.split("\\+");
				String url = urlAndMethod[0];
				String method = urlAndMethod[1];
				//创建一个新的功能权限
				CompetenceEntity currentCompetence = new CompetenceEntity();
				//设置注释
				String comment = urlCommentMapping.get(item);
				if (StringUtils.isNotBlank(comment)) {
					currentCompetence.setComment(comment);
				} else {
					currentCompetence.setComment(url);
				}
				//设置其他属性
				currentCompetence.setMethods(method);
				currentCompetence.setResource(url);
				currentCompetence.setSortIndex(Constants.DEFAULT_COMPETENCE_SORT_INDEX);
				// viewItem 0 leaves the row open to the update pass on later runs, which skips
				// rows with 1.
				currentCompetence.setViewItem(0);
				currentCompetence.setTag(urlTags.get(url));
				// Each newly found key gets a fresh random code.
				currentCompetence.setCode(UUID.randomUUID().toString());
				//设置提取的URL信息
				if (pattern.matcher(url).find()) {
					currentCompetence.setExtractUri(1);
				} else {
					currentCompetence.setExtractUri(0);
				}
				return currentCompetence;
			}).collect(Collectors.toList());
			//如果存在差异（即有新权限生成）
			if (newCompetences != null && !newCompetences.isEmpty()) {
				competenceService.create(newCompetences);
			}
		}
		// 对于原有的数据，则对其进行比对和更新
		if (dbCompetenes != null) {
			for (CompetenceEntity dbCompetene : dbCompetenes) {
				// getViewItem() is unboxed for this comparison, so a stored row must not hold null
				// there.
				if (dbCompetene.getViewItem() == 1) {
					continue;
				}
				//数据库对应的URL和其方法
				String dbResource = dbCompetene.getResource();
				String dbMethod = dbCompetene.getMethods();
				//如果不全（或者没有）则继续下一次检测
				if (StringUtils.isBlank(dbResource) || StringUtils.isBlank(dbMethod)) {
					continue;
				}
				String dbFullUrl = dbResource + "+" + dbMethod;
				String comment = urlCommentMapping.get(dbFullUrl);
				String dbcomment = dbCompetene.getComment();
				//控制器名称
				String tag = urlTags.get(dbResource);
				boolean update = false;
				//控制器名称不存在则设置
				if (StringUtils.isBlank(dbCompetene.getTag())) {
					dbCompetene.setTag(tag);
					update = true;
				}
				//如果代码中备注不为空，并且不与注释相同，并且备注描述为url+方法名或者url，则更新注释
				if (StringUtils.isNotBlank(comment) && !StringUtils.equals(comment, dbcomment)) {
					// Replaces the comment only while it still holds a placeholder, the full key
					// or the bare path, so edited comments survive; e.g. "/user/{id}" becomes "Get
					// user" once @ApiOperation("Get user") is present.
					if (StringUtils.equals(dbcomment, dbFullUrl)
							|| StringUtils.equals(dbcomment, dbResource)) {
						dbCompetene.setComment(comment);
						update = true;
					}
				}
				// Each changed row is saved by its own call; unchanged rows cause no write.
				if (update) {
					competenceService.update(dbCompetene);
				}
			}
		}
	}
}
