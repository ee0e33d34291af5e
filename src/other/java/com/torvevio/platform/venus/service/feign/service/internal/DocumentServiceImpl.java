/*
 * Adapts the document service interface to remote calls through DocumentFeignClient: each method
 * checks its input, sends one request and converts the returned ResponseModel into the caller's
 * types with JsonUtils.convert. Create, update, import and delete throw an
 * IllegalArgumentException carrying the remote error message when the response is not successful.
 * Lookups differ: keyword search passes an empty list as the fallback, the tree returns an empty
 * set on failure, and the detail lookup throws. Create and update check the principal's account
 * against UserService before any remote write.
 */
package com.torvevio.platform.venus.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.FileUtils;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.venus.common.service.document.DocumentService;
import com.torvevio.platform.venus.common.vo.DocumentVo;
import com.torvevio.platform.venus.service.feign.DocumentFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import feign.Response;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service("DocumentServiceImpl")
public class DocumentServiceImpl implements DocumentService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentServiceImpl.class);

    @Autowired
    private DocumentFeignClient documentFeignClient;
    @Autowired
    private UserService userService;

    @Override
    public List<DocumentVo> findByKeyword(String keyword) {
        // A null, empty or whitespace-only keyword returns a fresh empty list without calling the
        // remote service.
        if(StringUtils.isBlank(keyword)) {
            return Lists.newArrayList();
        }
        ResponseModel response = this.documentFeignClient.findByKeyword(keyword);
        // An empty list is the fallback handed to getSuccessDataOrElse, and the TypeReference
        // keeps the DocumentVo element type for the conversion despite erasure.
        return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<DocumentVo>>(){});
    }

    @Override
    public byte[] export() {
        Response response = this.documentFeignClient.export();
        // An IOException while reading the body is logged and rethrown, so the caller can tell a
        // failed read from an empty export.
        byte[] bytes = new byte[0];
        try {
            bytes = FileUtils.readByte(response);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalStateException(e.getMessage(), e);
        }
        return bytes;
    }

    @Override
    public void importDoc(MultipartFile file) {
        Validate.notNull(file, "上传的文件不能为空");
        ResponseModel response = this.documentFeignClient.importDoc(file);
        // Validate.isTrue throws IllegalArgumentException with the remote error message when the
        // import did not succeed; on success nothing is returned.
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    @Override
    public DocumentVo create(DocumentVo documentVo, Principal principal) {
        Validate.notNull(documentVo, "文档对象必须传入，请检查!!");
        // The user check runs before the remote create, so an unknown account or blank name stops
        // the call before anything is sent.
        validateUser(principal);
        ResponseModel response = this.documentFeignClient.create(documentVo);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return JsonUtils.convert(response.getSuccessDataOrElse(null), DocumentVo.class);
    }
    /**
     * Checks in order that the principal's name is not blank, that UserService finds a user for
     * that account, and that this user's account is not blank; each failed check throws through
     * Validate. The principal must be non-null because its name is read directly.
     */
    private void validateUser(Principal principal) {
        String creator = principal.getName();
        Validate.notBlank(creator, "文档提交人必须传入，请检查!!");
        UserVo user = userService.findByAccount(creator);
        Validate.notNull(user, "没有找到任何创建者信息，请检查!!");
        Validate.notBlank(user.getAccount(), "用户账号信息不存在!");
    }
    @Override
    public DocumentVo update(DocumentVo documentVo, Principal principal) {
        Validate.notNull(documentVo, "文档对象必须传入，请检查!!");
        validateUser(principal);
        ResponseModel response = this.documentFeignClient.update(documentVo);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return JsonUtils.convert(response.getSuccessDataOrElse(null), DocumentVo.class);
    }

    @Override
    public void deleteById(String id) {
        Validate.notNull(id, "id必须传入，请检查!!");
        ResponseModel response = this.documentFeignClient.deleteById(id);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    @Override
    public DocumentVo findDetailsById(String id) {
        // A blank id returns null rather than throwing, whereas deleteById rejects only a null id.
        if(StringUtils.isBlank(id)) {
            return null;
        }
        ResponseModel response = this.documentFeignClient.findDetailsById(id);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return JsonUtils.convert(response.getSuccessDataOrElse(null), DocumentVo.class);
    }

    @Override
    public Set<DocumentVo> findTree() {
        ResponseModel response = this.documentFeignClient.findTree();
        // An unsuccessful tree response yields an empty set, so callers see a failure the same way
        // as an empty tree.
        if(!response.getSuccess()) {
            return Sets.newHashSet();
        }
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        // The result is a Set, so DocumentVo equality decides whether nodes that compare equal
        // collapse into one entry.
        return JsonUtils.convert(response.getSuccessDataOrElse(null), new TypeReference<Set<DocumentVo>>(){});
    }
}
