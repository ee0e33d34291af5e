/*
 * Stands in for FileFeignClient during fallback, and ignores its arguments throughout. Methods
 * returning ResponseModel stamp the current time in milliseconds and pass null for both object
 * arguments. The two lookups use ResponseCode.E0, while uploads, saves, deletes and the
 * permanent-effective update use E703. fileQuery and readFileContent instead build a Response with
 * a zero-length body.
 */
package com.torvevio.platform.venus.service.feign.fallback;

import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.venus.service.feign.FileFeignClient;

import feign.Response;

import java.util.Date;

import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
public class FileFeignClientFallback implements FileFeignClient {

    @Override
    public ResponseModel updatePermanentEffective(String[] fileNanmes) {
        // Treated as a write, so it reports E703 whatever names were passed.
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel fileUpload(String subsystem, Integer effective, MultipartFile[] files) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    /**
     * Both Base64 overloads return the same E703 result as the multipart ones, so the code does
     * not show which upload path failed.
     */
    @Override
    public ResponseModel fileUpload(String subsystem, Integer effective, String[] fileNanmes, String[] base64Contents) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel fileImageUpload(String subsystem, Integer effective, MultipartFile[] files) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel fileImageUpload(String subsystem, Integer effective, String[] fileNames, String[] base64Contents) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public Response fileQuery(String relativeLocal, String fileName) {
        // A caller copying this body gets zero bytes, so it should check the length before
        // treating the result as a real file.
        byte[] body = new byte[0];
        return Response.builder().body(body).build();
    }

    @Override
    public ResponseModel findByFileNameAndRelativeLocal(String fileName, String relativeLocal) {
        // Answers E0 with null arguments, matching how the document fallback treats reads.
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E0, null);
    }

    @Override
    public ResponseModel findByEffectiveDate(Date date) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E0, null);
    }

    @Override
    public ResponseModel deleteFiles(String[] fileIds) {
        // Reports E703 even for an empty fileIds array, and no files are deleted here.
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel deleteFile(String filePath, String fileName) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public ResponseModel saveFile(String relativePath, String fileName, String fileRename, MultipartFile file) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    /**
     * The three-argument deleteFile overload returns the same E703 result as the two-argument one.
     */
    @Override
    public ResponseModel deleteFile(String relativePath, String fileName, String fileRename) {
        return new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E703, null);
    }

    @Override
    public Response readFileContent(String relativePath, String fileRename) {
        // Same zero-length body as fileQuery.
        byte[] body = new byte[0];
        return Response.builder().body(body).build();
    }

}
