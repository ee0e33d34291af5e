/*
 * Forwards file uploads, effective-date lookups, effectiveness updates and deletions to
 * FileFeignClient and maps the ResponseModel data back to lists of OrdinaryFileVo. Uploads come in
 * two shapes, multipart files or parallel arrays of file names and base64 contents, with separate
 * entry points for general files and images. Every call except findByEffectiveDate throws an
 * IllegalArgumentException with the remote error message when the response is not successful.
 * findByEffectiveDate returns an empty list instead.
 */
package com.torvevio.platform.venus.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.venus.common.service.image.FileUpdateService;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;
import com.torvevio.platform.venus.service.feign.FileFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传服务接口<br/>
 *
 */
@Service("FileUpdateServiceImpl")
public class FileUpdateServiceImpl implements FileUpdateService {

    @Autowired
    private FileFeignClient fileFeignClient;

    @Override
    public List<OrdinaryFileVo> fileUpload(String subsystem, String creator, Integer effective, MultipartFile[] files) {
        // Validate.notEmpty throws NullPointerException for a null array and
        // IllegalArgumentException for a zero-length one before any remote request; the individual
        // files are not inspected.
        Validate.notEmpty(files, "文件内容不能为空");
        ResponseModel response = this.fileFeignClient.fileUpload(subsystem, effective, files);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        // The data is read with getData, with no fallback, only after success has been asserted;
        // the TypeReference keeps the List element type for the conversion.
        return JsonUtils.convert(response.getData(), new TypeReference<List<OrdinaryFileVo>>() {});
    }

    @Override
    public List<OrdinaryFileVo> fileUpload(String subsystem, String creator, Integer effective, String[] fileNanmes, String[] base64Contents) {
        // This base64 variant checks neither array locally, so null, empty or unequal-length
        // arrays go straight to the remote service.
        ResponseModel response = this.fileFeignClient.fileUpload(subsystem, effective, fileNanmes, base64Contents);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return JsonUtils.convert(response.getData(), new TypeReference<List<OrdinaryFileVo>>() {});
    }

    @Override
    public List<OrdinaryFileVo> findByEffectiveDate(Date currentDate) {
        ResponseModel response = this.fileFeignClient.findByEffectiveDate(currentDate);
        // A failed lookup is reported as an empty list, indistinguishable from a date with no
        // matching files.
        if(!response.getSuccess()) {
            return Lists.newArrayList();
        }
        return JsonUtils.convert(response.getData(), new TypeReference<List<OrdinaryFileVo>>() {});
    }

    @Override
    public void updateEffective(String[] fileReNames) {
        // The names are sent to updatePermanentEffective as given, with no local check on the
        // array.
        ResponseModel response = this.fileFeignClient.updatePermanentEffective(fileReNames);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    @Override
    public void deleteFiles(String[] fileIds) {
        ResponseModel response = this.fileFeignClient.deleteFiles(fileIds);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    @Override
    public void deleteFile(String filePath, String fileName) {
        ResponseModel response = this.fileFeignClient.deleteFile(filePath, fileName);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    @Override
    public List<OrdinaryFileVo> fileImageUpload(String subsystem, String creator, Integer effective, MultipartFile[] files) {
        Validate.notEmpty(files, "文件内容不能为空");
        ResponseModel response = this.fileFeignClient.fileImageUpload(subsystem, effective, files);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return JsonUtils.convert(response.getData(), new TypeReference<List<OrdinaryFileVo>>() {});
    }

    @Override
    public List<OrdinaryFileVo> fileImageUpload(String subsystem, String creator, Integer effective, String[] fileNanmes, String[] base64Contents) {
        // Both arrays must be non-null and non-empty, but their lengths are not compared, so
        // pairing each name with its content by index is left to the caller.
        Validate.notEmpty(fileNanmes, "文件名字不能为空");
        Validate.notEmpty(base64Contents, "文件描述不能为空");
        ResponseModel response = this.fileFeignClient.fileImageUpload(subsystem, effective, fileNanmes, base64Contents);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return JsonUtils.convert(response.getData(), new TypeReference<List<OrdinaryFileVo>>() {});
    }

}
