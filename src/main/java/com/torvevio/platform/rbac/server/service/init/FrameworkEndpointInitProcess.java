/*
 * Synchronises the Spring MVC handler mappings with the stored competence records. It builds a
 * "pattern+METHOD" key for each mapped endpoint and records the Swagger tag per pattern and the
 * @ApiOperation text per key. Keys that are not yet stored become new competences. Existing
 * non-page records then get a missing tag filled in and a default comment replaced by the endpoint
 * description. init runs this as one transaction.
 */
package com.torvevio.platform.rbac.server.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.rbac.server.service.CompetenceService;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;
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
 * 框架RequestMapping初始化类，请其他组件无需再进行注册了
 *
 */
@Component("frameworkEndpointProcess")
public class FrameworkEndpointInitProcess implements InitProcessService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FrameworkEndpointInitProcess.class);

    /**
     * The registered handler methods of this mapping are read as the current endpoint list.
     */
    @Autowired
    private RequestMappingHandlerMapping frameworkEndpointHandler;
    @Autowired
    private CompetenceService competenceService;

    @Override
    public int sort() {
        //最先执行此处
        return -1;
    }

    /**
     * Returns true unconditionally; no stored state is consulted.
     */
    @Override
    public boolean doProcess() {
        return true;
    }

    /**
     * The single transaction makes the creates and updates below commit or roll back together.
     */
    @Transactional
    public void init() {
        initFrameworkEndpoint();
    }


    private List<String> getTags(HandlerMethod handlerMethod) {
        Class<?> clazz = handlerMethod.getBeanType();
        Api api = clazz.getAnnotation(Api.class);
        //说明没有加这个注解，那么不用管它
        if (api == null) {
            return Lists.newArrayList();
        }
        String[] controllerTags = api.tags();
        return Arrays.stream(controllerTags).filter(tag -> StringUtils.isNotBlank(tag)).collect(Collectors.toList());
    }

    private String getTag(HandlerMethod handlerMethod) {
        String tag;
        List<String> tags = getTags(handlerMethod);
        if (CollectionUtils.isEmpty(tags)) {
            tag = ControllerNamingUtils.controllerNameAsGroup(handlerMethod);
        } else {
            tag = tags.get(0);
        }
        return tag;
    }

    private void initFrameworkEndpoint() {
        LOGGER.info("正在检测和调整requestMapping和数据库中Competence的对应关系======");
        //检测对应关系哪些是新增的，哪些是修改过的，然后作出对应的操作
        Map<RequestMappingInfo, HandlerMethod> pathMapping = this.frameworkEndpointHandler.getHandlerMethods();

        // Keys join pattern and HTTP method with '+', e.g. "/user/{id}+GET".
        Set<String> currentRequstUrls = Sets.newHashSet();
        Set<RequestMappingInfo> requestMappings = pathMapping.keySet();
        Map<String, String> urlCommentMapping = Maps.newHashMap();
        // Tags are keyed by pattern alone, so when one pattern is mapped by controllers with
        // different tags, the last one iterated wins.
        Map<String, String> urlTags = new HashMap<>(128);
        for(RequestMappingInfo requestMappingInfo : requestMappings) {
            Set<String> perCurrentRequstUrls = Sets.newHashSet();
            HandlerMethod handlerMethod = pathMapping.get(requestMappingInfo);
            String tag = getTag(handlerMethod);
            //HTTP METHOD
            Set<RequestMethod> requestMethods = requestMappingInfo.getMethodsCondition().getMethods();
            //URL集合
            Set<String> patterns = requestMappingInfo.getPatternsCondition().getPatterns();
            // A mapping without an HTTP method condition yields an empty array, so its patterns
            // produce no keys and get no competence.
            String[] methodValues = requestMethods.stream().map(Object::toString).collect(Collectors.toList()).toArray(new String[0]);
            for (int index = 0; methodValues != null && index < methodValues.length; index++) {
                String methodValue = methodValues[index];
                patterns.forEach(item -> {
                    perCurrentRequstUrls.add(item + "+" + methodValue);
                    urlTags.put(item, tag);
                });
            }
            //再读取接口上的说明信息
            if (handlerMethod == null) {
                continue;
            }
            ApiOperation apiOperation = handlerMethod.getMethodAnnotation(ApiOperation.class);
            // The @ApiOperation value becomes the comment for every key of this mapping, across
            // all its patterns and methods.
            if (apiOperation != null) {
                String comment = apiOperation.value();
                if (StringUtils.isNotBlank(comment)) {
                    perCurrentRequstUrls.forEach(item -> {
                        urlCommentMapping.put(item, comment);
                    });
                }
            }
            currentRequstUrls.addAll(perCurrentRequstUrls);
        }

        //查询数据库存储的url列表，这里没做分页查询
        List<CompetenceVo> dbCompetenes = this.competenceService.findAll();
        Set<String> dbRequstUrls = null;
        if (dbCompetenes != null) {
            // Stored keys are built in the same format as the current keys, so an equal string
            // means the endpoint is already stored; new records below hold one method each and
            // therefore match on the next run.
            dbRequstUrls = dbCompetenes.stream().map(item -> item.getResource() + "+" + item.getMethods()).collect(Collectors.toSet());
        } else {
            dbRequstUrls = Sets.newHashSet();
        }
        //找到框架中有的，数据库没有的
        Sets.SetView<String> difference = Sets.difference(currentRequstUrls, dbRequstUrls);
        // Matches a path variable such as {id}: "/user/{id}" gets extractUri 1 and "/user/list"
        // gets 0, while a variable carrying a regex such as {id:\d+} does not match.
        Pattern pattern = Pattern.compile("\\{[\\w]+\\}");
        if (difference != null) {
            List<CompetenceVo> newCompetences = difference.stream().map(item -> {
                String[] urlAndMethod = item.split("\\+");
                String url = urlAndMethod[0];
                String method = urlAndMethod[1];
                CompetenceVo currentCompetence = new CompetenceVo();
                // Without an operation description the url itself becomes the comment, and the
                // update pass later recognises that default and replaces it.
                String comment = urlCommentMapping.get(item);
                if (StringUtils.isNotBlank(comment)) {
                    currentCompetence.setComment(comment);
                } else {
                    currentCompetence.setComment(url);
                }
                currentCompetence.setMethods(method);
                currentCompetence.setResource(url);
                // New records get viewItem 0, so later runs may still update them, unlike records
                // with viewItem 1.
                currentCompetence.setSortIndex(100);
                currentCompetence.setViewItem(0);
                currentCompetence.setTag(urlTags.get(url));
                // rbac2 shares engine_competence and keys its competence cache by code, as its own
                // endpoint init process does
                currentCompetence.setCode(UUID.randomUUID().toString());
                if (pattern.matcher(url).find()) {
                    currentCompetence.setExtractUri(1);
                } else {
                    currentCompetence.setExtractUri(0);
                }
                return currentCompetence;
            }).collect(Collectors.toList());

            // createAll is called only when at least one new competence was built.
            if (newCompetences != null && !newCompetences.isEmpty()) {
                competenceService.createAll(newCompetences);
            }

        }
        if (dbCompetenes != null) {
            //对于已经存在映射关系更新
            for (CompetenceVo dbCompetene : dbCompetenes) {
                // Records with viewItem 1 are never altered by this synchronisation.
                if (dbCompetene.getViewItem() == 1) {   //前端页面和后端需求保持一致
                    continue;
                }
                String dbResource = dbCompetene.getResource();
                String dbMethod = dbCompetene.getMethods();
                // Records missing a resource or a method cannot form a key and are skipped.
                if (StringUtils.isBlank(dbResource) || StringUtils.isBlank(dbMethod)) {
                    continue;
                }
                String dbFullUrl = dbResource + "+" + dbMethod;
                String comment = urlCommentMapping.get(dbFullUrl);
                String dbcomment = dbCompetene.getComment();
                // The tag is looked up by resource only; it is null when the resource is no longer
                // mapped.
                String tag = urlTags.get(dbResource);
                //按需补全tag，并用接口说明替换默认的说明
                boolean update = false;
                // Only a blank tag is filled, so a stored tag is never overwritten even if the
                // @Api tag has changed.
                if (StringUtils.isBlank(dbCompetene.getTag())) {
                    dbCompetene.setTag(tag);
                    update = true;
                }
                // The comment is replaced only while it still equals a default (the full key or
                // the bare url): a stored "/user/{id}" with the description "查询用户" is replaced,
                // but a hand-written comment is kept.
                if (StringUtils.isNotBlank(comment) &&
                        !StringUtils.equals(comment, dbcomment) &&
                        (StringUtils.equals(dbcomment, dbFullUrl) || StringUtils.equals(dbcomment, dbResource))) {
                    dbCompetene.setComment(comment);
                    update = true;
                }
                // A record is written back only when its tag or comment actually changed.
                if (update) {
                    competenceService.update(dbCompetene);
                }
            }
        }
    }
}
