/*
 * REST endpoints under /v1/venus/documents that create, update, list as a tree, delete, read,
 * search, export and import documents, each handing the work straight to DocumentService. Only
 * create and update pass the caller's Principal, taken from BaseController, to the service. Each
 * endpoint catches RuntimeException and turns it into a ResponseModel through
 * buildHttpResultForException, so service failures come back as response bodies instead of
 * propagating. Every endpoint except export also logs the exception first. Export is the only
 * method that writes raw bytes to the servlet response instead of returning a model.
 */
package com.torvevio.platform.venus.web.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.venus.common.service.document.DocumentService;
import com.torvevio.platform.venus.common.vo.DocumentVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/v1/venus/documents")
public class DocumentController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DocumentController.class);

    /**
     * Field-injected by Spring. It is the only state the handlers share, and they never reassign
     * it.
     */
    @Autowired
    private DocumentService documentService;

    /**
     * 新建文档
     *
     * @param documentVo 新建文档时必须至少包括文档标题、文档排序等信息，如果有文档父节点id则必须传入
     * @return 创建后的文档数据
     */
    @ApiOperation(value = "新建文档")
    @PostMapping(value = "")
    public ResponseModel create(
        @ApiParam(name = "documentVo", value = "新建文档时必须至少包括文档标题、文档排序等信息，如果有文档父节点id则必须传入")
        @RequestBody DocumentVo documentVo) {
        try {
            // The principal is read inside the try, so a RuntimeException from getPrincipal is
            // also logged and turned into an error response.
            Principal principal = this.getPrincipal();
            DocumentVo result = documentService.create(documentVo, principal);
            return super.buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * 修改文档
     *
     * @param documentVo 保存时必须至少包括当前文档id、文档标题、文档排序等信息，如果有文档父节点id则必须传入
     * @return 更新后的文档数据
     */
    @ApiOperation(value = "修改文档")
    @PatchMapping("")
    public ResponseModel update(
        @ApiParam(name = "documentVo", value = "保存时必须至少包括当前文档id、文档标题、文档排序等信息，如果有文档父节点id则必须传入")
        @RequestBody DocumentVo documentVo) {
        try {
            Principal principal = this.getPrincipal();
            DocumentVo result = documentService.update(documentVo, principal);
            return super.buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * 获取树
     */
    @ApiOperation(value = "获取树")
    @GetMapping(value = "findTree")
    public ResponseModel findTree() {
        try {
            Set<DocumentVo> tree = this.documentService.findTree();
            // The tree comes back as a Set, so its order and any duplicate handling follow the Set
            // that the service returns.
            return this.buildHttpResult(tree);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * 删除文档，该文档下若有子文档则一并删除
     */
    @ApiOperation(value = "删除文档，该文档下若有子文档则一并删除")
    @DeleteMapping("/deleteById")
    public ResponseModel deleteById(
            @RequestParam("id") @ApiParam(value = "文档主键id", required = true) String id) {
        try {
             this.documentService.deleteById(id);
             return super.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * 读取内容
     */
    @ApiOperation(value = "读取内容")
    @GetMapping("/findDetailsById")
    public ResponseModel findDetailsById(
            @RequestParam("id") @ApiParam(value = "主键", required = true) String id) {
        try {
            DocumentVo content = this.documentService.findDetailsById(id);
            return super.buildHttpResultW(content);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    /**
     * 根据关键字查询文档
     * @param keyword 搜索关键字
     */
    @GetMapping("findByKeyword")
    @ApiOperation(value = "根据关键字查询文档")
    public ResponseModel findByKeyword(@RequestParam(required = false) @ApiParam("搜索关键字") String keyword) {
        try {
            // The keyword is optional, so it may be null here. It is passed on unchanged, and the
            // service decides what a missing keyword matches.
            List<DocumentVo> documents = this.documentService.findByKeyword(keyword);
            return this.buildHttpResult(documents);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

    @GetMapping("export")
    @ApiOperation(value = "导出文档数据")
    public void export(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Export has no return model. On success the zip bytes are written to the response, and on
        // a RuntimeException the error model is printed into the same response. A checked
        // IOException is not caught and leaves the method.
        try {
            byte[] result = this.documentService.export();
            // A null or zero-length array is treated as a failure. The IllegalArgumentException
            // thrown here is a RuntimeException, so the catch below writes it out as an error
            // model instead of sending an empty file.
            if (result == null || result.length == 0) {
                throw new IllegalArgumentException("没有任何下载信息，很大几率原因是导出逻辑出现错误!!");
            }
            // With no separator, join simply concatenates the two parts, for example a random UUID
            // string followed by ".zip", so each download gets a fresh name.
            final String fileName = StringUtils.join(new String[] { UUID.randomUUID().toString(), ".zip" });
            super.writeResponseFile(request, response, result, fileName);
        } catch (RuntimeException e) {
            super.printResponseModel(super.buildHttpResultForException(e), response);
        }
    }

    @PostMapping("importDoc")
    @ApiOperation(value = "导入文档数据")
    public ResponseModel importDoc(@RequestParam @ApiParam("压缩文件") MultipartFile file) {
        try {
            this.documentService.importDoc(file);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return super.buildHttpResultForException(e);
        }
    }

}
