/*
 * Gives subclasses one way to wrap results in a ResponseModel stamped with the current time: E0
 * for success, E501 with the throwable for failure. The whitelist variants send data through
 * filterByWhiteList, which recurses with filterCollection. Maps and simple values pass through, a
 * Page is rebuilt around its filtered content, collections are filtered element by element, and
 * any other object is copied by the shared toolkit. The other helpers read the caller from Spring
 * Security's thread-bound context and write raw bytes or JSON to the servlet response.
 */
package com.torvevio.platform.common.controller;

import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.service.internal.NebulaToolkitServiceImpl;
import com.torvevio.platform.common.util.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 控制器基类：统一构建ResponseModel响应，并提供当前登录者与文件输出等常用方法
 * <p>
 * buildHttpResultW系列方法按属性路径白名单输出对象图：一般属性总是输出，关联对象与集合只输出白名单中的路径
 * （路径写法见NebulaToolkitService），避免懒加载关联与双向关联造成的问题。
 */
public abstract class BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseController.class);

    /**
     * Created directly rather than injected, and static, so every subclass shares this one
     * instance for whitelist copies.
     */
    private static final NebulaToolkitService TOOLKIT = new NebulaToolkitServiceImpl();

    /**
     * 构建一个成功且没有数据的响应
     */
    protected ResponseModel buildHttpResult() {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E0, null);
    }

    /**
     * 构建一个成功的响应，数据原样输出
     */
    protected ResponseModel buildHttpResult(Object data) {
        return new ResponseModel(System.currentTimeMillis(), data, ResponseCode.E0, null);
    }

    /**
     * 构建一个成功的响应，数据按属性路径白名单输出；分页对象按其内容元素进行筛选
     *
     * @param entity 数据对象
     * @param propertyPaths 白名单属性路径
     */
    protected ResponseModel buildHttpResultW(Object entity, String... propertyPaths) {
        // A collection whose static type is Object still lands here, but filterByWhiteList routes
        // it to filterCollection, so both overloads give the same result.
        return new ResponseModel(System.currentTimeMillis(), this.filterByWhiteList(entity, propertyPaths), ResponseCode.E0, null);
    }

    /**
     * 构建一个成功的响应，集合中每个元素按属性路径白名单输出
     *
     * @param entities 数据集合
     * @param propertyPaths 白名单属性路径
     */
    protected <T> ResponseModel buildHttpResultW(Collection<T> entities, String... propertyPaths) {
        return new ResponseModel(System.currentTimeMillis(), this.filterByWhiteList(entities, propertyPaths), ResponseCode.E0, null);
    }

    /**
     * 构建一个失败的响应
     */
    protected ResponseModel buildHttpResultForException(Throwable e) {
        // Accepts null: a null message is logged and the response then carries no throwable.
        LOGGER.error(e == null ? null : e.getMessage(), e);
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E501, e);
    }

    /**
     * 当前登录者
     */
    protected Principal getPrincipal() {
        // Returns the Authentication itself, which implements Principal. It is null when no
        // authentication is set, but may be an anonymous token when anonymous access is
        // configured.
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * 当前登录者账号，没有登录者时返回null
     */
    protected String getPrincipalAccount() {
        Principal principal = this.getPrincipal();
        return principal == null ? null : principal.getName();
    }

    /**
     * 以附件下载的方式输出文件
     *
     * @param request 请求
     * @param response 响应
     * @param bytes 文件内容
     * @param fileName 下载时的文件名
     */
    protected void writeResponseFile(HttpServletRequest request, HttpServletResponse response, byte[] bytes, String fileName) throws IOException {
        // URLEncoder turns spaces into '+', which a browser would show literally, so they are
        // rewritten as %20; "a b.pdf" becomes "a%20b.pdf". A null name becomes the empty string.
        String encodeFileName = URLEncoder.encode(StringUtils.defaultString(fileName), StandardCharsets.UTF_8.name()).replace("+", "%20");
        response.setContentType("application/octet-stream");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // Sends the encoded name both as plain filename and in the extended filename* form, so a
        // client reading either one decodes the same UTF-8 name.
        response.setHeader("Content-Disposition", "attachment;filename=" + encodeFileName + ";filename*=UTF-8''" + encodeFileName);
        this.writeBytes(response, bytes);
    }

    /**
     * 直接输出文件内容
     *
     * @param response 响应
     * @param type 1：图片（按内容判断图片类型，无法判断时为image/png）；其他：二进制流
     * @param bytes 文件内容
     */
    protected void writeResponseFile(HttpServletResponse response, int type, byte[] bytes) throws IOException {
        String contentType = null;
        if (type == 1) {
            if (bytes != null) {
                // guessContentTypeFromStream checks the leading bytes and needs mark support,
                // which ByteArrayInputStream has. It returns null for content it does not
                // recognise.
                contentType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
            }
            if (contentType == null) {
                contentType = "image/png";
            }
        } else {
            contentType = "application/octet-stream";
        }
        // With null bytes the type is still set (image/png for type 1), but no length or body
        // follows.
        response.setContentType(contentType);
        this.writeBytes(response, bytes);
    }

    /**
     * 将响应对象以JSON输出
     */
    protected void printResponseModel(ResponseModel responseModel, HttpServletResponse response) throws IOException {
        // Uses getWriter, so this response cannot also be written through the byte helpers; the
        // servlet API rejects using getOutputStream after getWriter.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(JsonUtils.obj2JsonString(responseModel));
    }

    private void writeBytes(HttpServletResponse response, byte[] bytes) throws IOException {
        // A null body writes nothing, not even Content-Length, while headers the caller already
        // set stay in place.
        if (bytes == null) {
            return;
        }
        // Setting the exact length first lets the container send a fixed-length body; the flush
        // then commits the response.
        response.setContentLength(bytes.length);
        OutputStream out = response.getOutputStream();
        out.write(bytes);
        out.flush();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object filterByWhiteList(Object entity, String... propertyPaths) {
        // plain values (Boolean, numbers, dates, enums, strings) are answered as they are
        if (entity == null || entity instanceof Map || BeanUtils.isSimpleValueType(entity.getClass())) {
            return entity;
        }
        // A Page is rebuilt rather than treated as a collection so paging metadata survives: with
        // 120 total items, the filtered page still reports 120 and its original pageable.
        if (entity instanceof Page) {
            Page<?> page = (Page<?>) entity;
            // filterCollection is typed as Collection, and PageImpl takes a List, so the filtered
            // content is wrapped in an ArrayList.
            List<Object> content = new ArrayList<>(this.filterCollection(page.getContent(), propertyPaths));
            return new PageImpl<>(content, page.getPageable(), page.getTotalElements());
        }
        if (entity instanceof Collection) {
            return this.filterCollection((Collection) entity, propertyPaths);
        }
        // Any other object is copied into a new instance of its own runtime class, with nested
        // Sets built as LinkedHashSet and Lists as ArrayList, keeping only whitelisted association
        // paths.
        return TOOLKIT.copyObjectByWhiteList(entity, entity.getClass(), LinkedHashSet.class, ArrayList.class, propertyPaths);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Collection<Object> filterCollection(Collection<?> entities, String... propertyPaths) {
        if (entities == null) {
            return null;
        }
        // Keeps the kind: a Set input yields an insertion-ordered LinkedHashSet, anything else an
        // ArrayList. Copies that compare equal collapse into one entry in the set.
        Collection<Object> result = entities instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
        for (Object item : entities) {
            // Each element is filtered on its own with the same paths, so mixed entities and plain
            // values both work; null elements stay in their position.
            result.add(item == null ? null : this.filterByWhiteList(item, propertyPaths));
        }
        return result;
    }
}
