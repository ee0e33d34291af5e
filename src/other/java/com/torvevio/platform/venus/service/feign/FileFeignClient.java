/*
 * Declares a Feign client for the file endpoints under /v1/venus/files on the
 * venus.application.name service, covering upload, lookup, download, save and delete. Uploads come
 * in two forms: multipart methods send MultipartFile parts, and same-named overloads send arrays
 * of names and Base64 strings as request parameters. Content downloads return the raw Response so
 * their bytes can be streamed. The other methods return ResponseModel, and failures route to
 * FileFeignClientFallback.
 */
package com.torvevio.platform.venus.service.feign;

import com.torvevio.platform.common.configuration.FeignSupportConfig;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.venus.service.feign.fallback.FileFeignClientFallback;

import feign.Response;

import java.util.Date;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.multipart.MultipartFile;

/**
 * Unlike the document and image clients, this one applies FeignSupportConfig alongside the request
 * interceptor.
 */
@FeignClient(qualifier = "FileFeignClient",
        name = "${venus.application.name}",
        path = "/v1/venus/files",
        fallback = FileFeignClientFallback.class,
        configuration = {FeignRequestInterceptor.class, FeignSupportConfig.class}
)
public interface FileFeignClient {

    // Each array element is sent as a repeated fileNanmes request parameter.
    @PatchMapping("/updatePermanentEffective")
    ResponseModel updatePermanentEffective(@RequestParam(name = "fileNanmes") String[] fileNanmes);

    // The subsystem value fills the {subsystem} path segment, effective is sent as a request
    // parameter, and each file is sent as a part named file.
    @PostMapping(value = "/{subsystem}/fileUpload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    ResponseModel fileUpload(@PathVariable(name = "subsystem") String subsystem,
                             @RequestParam(name = "effective") Integer effective,
                             @RequestPart(name = "file") MultipartFile[] files
    );

    // This overload of fileUpload carries its content as Base64 strings in request parameters
    // instead of multipart parts. Base64 turns every 3 bytes into 4 characters, so a 3,000-byte
    // file becomes 4,000 characters.
    @SuppressWarnings("all")
    @PostMapping(value = "/{subsystem}/fileUploadBase64")
    ResponseModel fileUpload(@RequestParam(name = "subsystem") String subsystem,
                             @RequestParam(name = "effective") Integer effective,
                             @RequestParam(name = "fileNanmes") String[] fileNanmes,
                             @RequestParam(name = "base64Contents") String[] base64Contents);

    // Multipart counterpart of fileUpload that posts to fileImageUpload, with its parameters bound
    // the same way.
    @PostMapping(value = "/{subsystem}/fileImageUpload", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    ResponseModel fileImageUpload(@PathVariable(name = "subsystem") String subsystem,
                                  @RequestParam(name = "effective") Integer effective,
                                  @RequestPart(name = "file") MultipartFile[] files);

    // The names parameter here is fileNames, not the fileNanmes used by the general Base64 upload,
    // so the two requests send different parameter names.
    @SuppressWarnings("all")
    @PostMapping(value = "/{subsystem}/fileImageUploadBase64")
    ResponseModel fileImageUpload(@RequestParam(name = "subsystem") String subsystem,
                                  @RequestParam(name = "effective") Integer effective,
                                  @RequestParam(name = "fileNames") String[] fileNames,
                                  @RequestParam(name = "base64Contents") String[] base64Contents);

    // Returns the raw Response so the file bytes can be streamed; relativeLocal and fileName
    // together locate the file.
    @GetMapping(value = "/fileQuery")
    Response fileQuery(@RequestParam(value = "relativeLocal") String relativeLocal, @RequestParam("fileName") String fileName);

    // Takes the same two values as fileQuery in the opposite order, but returns a ResponseModel
    // instead of a streamed body.
    @GetMapping("findByFileNameAndRelativeLocal")
    ResponseModel findByFileNameAndRelativeLocal(@RequestParam("fileName") String fileName, @RequestParam("relativeLocal") String relativeLocal);

    // @DateTimeFormat declares the yyyy-MM-dd pattern for this parameter, a day-level format with
    // no time of day.
    @GetMapping("findByEffectiveDate")
    ResponseModel findByEffectiveDate(@RequestParam("date") @DateTimeFormat(pattern="yyyy-MM-dd") Date date);

    @DeleteMapping("deleteFiles")
    ResponseModel deleteFiles(@RequestParam("fileIds") String [] fileIds);

    @DeleteMapping("deleteFile")
    ResponseModel deleteFile(@RequestParam("filePath") String filePath, @RequestParam("fileName") String fileName);


    // Sends the location and both names as request parameters, with the content as the part named
    // file.
    @PostMapping(value = "saveFile", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    ResponseModel saveFile(@RequestParam("relativePath") String relativePath, @RequestParam("fileName") String fileName,
                           @RequestParam("fileRename") String fileRename, @RequestPart("file") MultipartFile file);


    // Same Java name as the two-argument deleteFile but mapped to a different path,
    // deleteFileByFileRename, and also sends fileRename.
    @DeleteMapping("deleteFileByFileRename")
    ResponseModel deleteFile(@RequestParam("relativePath") String relativePath, @RequestParam("fileName") String fileName,
                             @RequestParam("fileRename") String fileRename);


    // Locates the file by relativePath and fileRename rather than fileName, and returns the raw
    // Response to read its content.
    @GetMapping("readFileContent")
    Response readFileContent(@RequestParam("relativePath") String relativePath, @RequestParam("fileRename") String fileRename);
}
