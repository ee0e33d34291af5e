/*
 * Declares a Feign client for the document endpoints under /v1/venus/documents on the service
 * named by the venus.application.name property. Spring generates the implementation, and each
 * method becomes one HTTP call. JSON operations return ResponseModel, while export returns the raw
 * Response so its bytes can be streamed. Failed calls route to DocumentFeignClientFallback, which
 * answers reads and writes with different codes.
 */
package com.torvevio.platform.venus.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.venus.common.vo.DocumentVo;
import com.torvevio.platform.venus.service.feign.fallback.DocumentFeignClientFallback;

import feign.Response;

import io.swagger.annotations.ApiOperation;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

@FeignClient(qualifier = "DocumentFeignClient", name = "${venus.application.name}", path = "/v1/venus/documents",
        fallback = DocumentFeignClientFallback.class, configuration = FeignRequestInterceptor.class)
public interface DocumentFeignClient {

    @GetMapping("findByKeyword")
    @ApiOperation("根据关键字查询文档")
    ResponseModel findByKeyword(@RequestParam(name = "keyword") String keyword);

    @ApiOperation("新建文档")
    @PostMapping("")
    ResponseModel create(@RequestBody DocumentVo documentVo);

    @ApiOperation("修改文档")
    @PatchMapping("")
    ResponseModel update(@RequestBody DocumentVo documentVo);

    @ApiOperation("获取树")
    @GetMapping("findTree")
    ResponseModel findTree();

    /**
     * The operation description says the server also removes child documents, so one call can
     * delete a whole subtree.
     */
    @ApiOperation("删除文档，该文档下若有子文档则一并删除")
    @DeleteMapping("/deleteById")
    ResponseModel deleteById(@RequestParam("id") String id);

    @ApiOperation("读取内容")
    @GetMapping("/findDetailsById")
    ResponseModel findDetailsById(@RequestParam("id") String id);

    /**
     * Returns the raw Feign Response rather than a ResponseModel, so the caller reads the body
     * itself and should close it.
     */
    @GetMapping("export")
    Response export();

    /**
     * The consumes setting makes this a multipart request, with the upload sent as the part named
     * file.
     */
    @PostMapping(value = "importDoc", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    ResponseModel importDoc(@RequestPart("file") MultipartFile file);
}
