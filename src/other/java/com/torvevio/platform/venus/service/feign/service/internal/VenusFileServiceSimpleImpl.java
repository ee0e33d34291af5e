/*
 * Saves, deletes and reads files in remote storage through FileFeignClient, addressing each file
 * by relative path plus stored name. saveFile wraps a raw byte array as a multipart upload before
 * sending it. readFileContent returns the response body as bytes. I/O failures in both are logged
 * and turned into an IllegalArgumentException with a fixed message.
 */
package com.torvevio.platform.venus.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.FileUtils;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.venus.service.feign.FileFeignClient;

import feign.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.Validate;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

public class VenusFileServiceSimpleImpl implements VenusFileService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VenusFileServiceSimpleImpl.class);

    @Autowired
    private FileFeignClient fileFeignClient;
    @Override
    public void saveFile(String relativePath, String fileName, String fileRename, byte[] fileContext) {
        Validate.notNull(fileContext, "文件内容不能为空");
        try(InputStream is = new ByteArrayInputStream(fileContext);) {
            // Builds an in-memory multipart part named file from the byte array, with the given
            // file name and an octet-stream content type; reading the stream here is what can
            // throw IOException.
            MultipartFile file = new MockMultipartFile("file", fileName, ContentType.APPLICATION_OCTET_STREAM.toString(), is);
            ResponseModel response = this.fileFeignClient.saveFile(relativePath, fileName, fileRename, file);
            // A failed save raises IllegalArgumentException with the remote message; it is not an
            // IOException, so it passes the catch below unchanged.
            Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            // After logging, the IOException is replaced by a fixed-message
            // IllegalArgumentException, so the original cause appears only in the log.
            throw new IllegalArgumentException("保存文件失败");
        }
    }

    @Override
    public void deleteFile(String relativePath, String fileName, String fileRename) {
        this.fileFeignClient.deleteFile(relativePath, fileName, fileRename);
    }

    @Override
    public byte[] readFileContent(String relativePath, String fileRename) {
        Response response = this.fileFeignClient.readFileContent(relativePath, fileRename);
        // An IOException while reading the body is logged and rethrown as an IllegalArgumentException.
        byte[] bytes = new byte[0];
        try {
            bytes = FileUtils.readByte(response);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException("读取文件失败");
        }
        return bytes;
    }
}
