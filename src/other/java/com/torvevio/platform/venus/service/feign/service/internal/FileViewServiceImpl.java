/*
 * Reads stored files back from the remote file service. The image and plain-file queries return
 * the raw response body as bytes, and the metadata lookup maps the response data to an
 * OrdinaryFileVo. Image bytes come through ImageFileFeignClient and everything else through
 * FileFeignClient.
 */
package com.torvevio.platform.venus.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.FileUtils;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.venus.common.service.image.FileViewService;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;
import com.torvevio.platform.venus.service.feign.FileFeignClient;
import com.torvevio.platform.venus.service.feign.ImageFileFeignClient;

import feign.Response;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 文件查看接口
 *
 */
@Service("FileViewServiceImpl")
public class FileViewServiceImpl implements FileViewService {

    @Autowired
    private FileFeignClient fileFeignClient;
    @Autowired
    private ImageFileFeignClient imageFileFeignClient;

    @Override
    public byte[] imageQuery(String folder, String imageFile, String prefix, String special) throws IOException {
        Response response = this.imageFileFeignClient.imageQuery(folder, imageFile, prefix, special);
        // An IOException from reading the body reaches the caller unchanged, unlike the services
        // that log it and wrap it.
        return FileUtils.readByte(response);
    }

    @Override
    public byte[] fileQuery(String relativeLocal, String fileName) throws IOException {
        Response response = this.fileFeignClient.fileQuery(relativeLocal, fileName);
        return FileUtils.readByte(response);
    }

    @Override
    public OrdinaryFileVo findByFileNameAndRelativeLocal(String fileName, String relativeLocal) {
        ResponseModel responseModel = this.fileFeignClient.findByFileNameAndRelativeLocal(fileName, relativeLocal);
        // An unsuccessful lookup returns null instead of throwing, so callers must handle a null
        // result for a file that is not found.
        if(!responseModel.getSuccess()) {
            return null;
        }
        return JsonUtils.convert(responseModel.getData(), OrdinaryFileVo.class);
    }
}
