/*
 * Exposes REST endpoints under /v1/venus/files for uploading files (multipart or base64, general
 * or image-only), making files permanent, downloading them, looking up their metadata and deleting
 * them. Upload handlers take the caller's name from getPrincipal and pass it, with the subsystem
 * and optional lifetime in days, to FileUpdateService. Read handlers pull raw bytes and the stored
 * record from FileViewService, and deletes go to FileUpdateService or, for filesystem-only
 * removal, VenusFileService. Handlers that take caller-supplied paths first run hasParentSegment
 * over every path and name part. JSON handlers wrap results with buildHttpResult and turn caught
 * exceptions into a response through buildHttpResultForException.
 */
package com.torvevio.platform.venus.web.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.venus.common.service.image.FileUpdateService;
import com.torvevio.platform.venus.common.service.image.FileViewService;
import com.torvevio.platform.venus.common.vo.OrdinaryFileVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.security.Principal;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 通用文件上传
 * 
 */
@RestController
@RequestMapping(value = { "/v1/venus/files" })
public class FileController extends BaseController {

    // Used only by the handlers that catch RuntimeException, which log the error before building
    // the error response; the Exception-catching upload handlers do not log.
    private static final Logger LOGGER = LoggerFactory.getLogger(FileController.class);

    // Handles both upload forms, expiry changes, the lookup by expiry date, and deletion by id or
    // by path.
    @Autowired
    private FileUpdateService fileUpdateService;
    // Supplies both the stored bytes and the metadata record whose original file name becomes the
    // download name.
    @Autowired
    private FileViewService fileViewService;
    // Used only by the deleteFileByFileRename endpoint.
    @Autowired
    private VenusFileService venusFileService;

    // Shared message for the empty-upload checks in the two multipart handlers and the base64
    // image handler.
    private static final String UPLOAD_ERROR = "you must upload least one file !";

    // Reports whether any part contains a ".." path segment, so callers can refuse paths that
    // climb out of the storage folder.
    private static boolean hasParentSegment(String... parts) {
        for (String part : parts) {
            // Null parts are skipped rather than rejected, so a missing value alone never makes
            // the result true.
            if (part == null) {
                continue;
            }
            // Splits on both forward and back slashes, so "a\\..\\b" is caught as well as
            // "a/../b".
            for (String segment : part.split("[/\\\\]")) {
                // Segments are trimmed, so "a/ .. /b" still matches, while a name such as "a..b"
                // is one segment and does not match.
                if ("..".equals(segment.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    @ApiOperation(value = "这个方法可用于一次上传多个文件附件（支持文件附件上传）", notes = "1、目前支持普通文件，普通文件通过配置文件进行后缀名的白名单控制" + "2、只能上传大小默认不超过2048KB的文件（可设置），也就是说如果上传的文件较大，那么客户端需要自行压缩一下" + "<br>" + "3、上传成功后，这个请求将返回文件在服务器端保存的唯一id" + "还包括了文件对象的其它信息，"
            + "如果是图片文件，那么在文件访问时还可以加相应特效哦，具体请参见/v1/kuiper/images" + "下的controller api说明信息）")
    @RequestMapping(path = "/fileUpload/{subsystem}", method = RequestMethod.POST)
    public ResponseModel fileUpload(@PathVariable(value = "subsystem") String subsystem,
            @RequestParam(name = "effective", required = false) @ApiParam(required = false, name = "effective", value = "设定的文件有效期时长，时长单位为“天”") Integer effective,
            @RequestParam(name = "file", required = true) @ApiParam(required = true, name = "file", value = "上传的文件对象，提交的表单信息中，请命名为files（支持多个文件，建议不超过5个文件）") final MultipartFile[] files) {
        // This check sits outside the try block, so an empty upload raises
        // IllegalArgumentException to the framework instead of becoming an error ResponseModel.
        if (null == files || files.length == 0) {
            throw new IllegalArgumentException(UPLOAD_ERROR);
        }
        try {
            // getPrincipal is called inside the try here, so a failure to resolve the caller is
            // also turned into an error response.
            Principal opUser = this.getPrincipal();
            List<OrdinaryFileVo> uploadPojos = fileUpdateService.fileUpload(subsystem, opUser.getName(), effective, files);
            return this.buildHttpResult(uploadPojos);
        } catch (Exception e) {
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "这个方法可用于一次上传多个文件附件（支持文件附件上传）", notes = "1、目前支持普通文件，普通文件通过配置文件进行后缀名的白名单控制" + "2、只能上传大小默认不超过2048KB的文件（可设置），也就是说如果上传的文件较大，那么客户端需要自行压缩一下" + "<br>" + "3、上传成功后，这个请求将返回文件在服务器端保存的唯一id" + "还包括了文件对象的其它信息，"
            + "如果是图片文件，那么在文件访问时还可以加相应特效哦，具体请参见/v1/kuiper/images" + "下的controller api说明信息）")
    @RequestMapping(path = "/fileUploadBase64/{subsystem}", method = RequestMethod.POST)
    public ResponseModel fileUpload(@PathVariable(value = "subsystem") String subsystem,
            @RequestParam(name = "effective", required = false) @ApiParam(required = false, name = "effective", value = "设定的文件有效期时长，时长单位为“天”") Integer effective,
            @RequestParam(name = "fileNanmes", required = true) @ApiParam(required = true, name = "fileNanmes", value = "带有文件后缀，但是不带有文件路径的的文件名(一个或者多个)") String[] fileNanmes,
            @RequestParam(name = "base64Contents", required = true) @ApiParam(required = true, name = "base64Contents", value = "用base64编码的文件内容（一个或者多个）") String[] base64Contents) {
        // Neither array is checked here; both go to the service exactly as received, and any
        // mismatch in their lengths is left to it.
        try {
            Principal opUser = this.getPrincipal();
            List<OrdinaryFileVo> imageUploadPojos = fileUpdateService.fileUpload(subsystem, opUser.getName(), effective, fileNanmes, base64Contents);
            return this.buildHttpResult(imageUploadPojos);
        } catch (Exception e) {
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "将指定文件的有效期设置为“永久”，实际上有效期截止时间将设置为3999-01-01 00:00:00", notes = "文件信息是文件存储的相对路径 + 重命名后的文件名。例如/file/20190402/3/e18ab4f4-9fad-46c7-9754-fdfc3f08c488.jpg")
    @RequestMapping(path = "/updatePermanentEffective", method = RequestMethod.PATCH)
    public ResponseModel updatePermanentEffective(
            @RequestParam(name = "fileNanmes", required = true) @ApiParam(required = true, name = "fileNanmes", value = "带有文件后缀，且带有文件相对路径的的文件名(一个或者多个)") String[] fileNanmes) {
        // The relative-path file names go to the service without a ".." check.
        try {
            fileUpdateService.updateEffective(fileNanmes);
            return this.buildHttpResult();
        } catch (Exception e) {
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("按照给定的文件路径和文件名，下载一般性文件。")
    @RequestMapping(value = { "/download" }, method = RequestMethod.GET)
    public void download(HttpServletRequest request, HttpServletResponse response,
            @ApiParam(name = "relativeLocal", value = "相对路径", required = true) @RequestParam("relativeLocal") String relativeLocal,
            @ApiParam(name = "fileName", value = "文件名（重命名后的）", required = true) @RequestParam("fileName") String fileName) throws IOException {
        // When a ".." segment is found the method returns without writing to the response, so the
        // client gets an empty body, not an error model.
        if (hasParentSegment(relativeLocal, fileName)) {
            return;
        }
        // Bytes are read before the metadata lookup; a null from either step ends the request with
        // nothing written.
        byte[] bytes = fileViewService.fileQuery(relativeLocal, fileName);
        if (null == bytes) {
            return;
        }
        // Note the argument order: file name first, then relative path, the reverse of fileQuery's
        // order.
        OrdinaryFileVo ordinaryFile = fileViewService.findByFileNameAndRelativeLocal(fileName, relativeLocal);
        if (null == ordinaryFile) {
            return;
        }
        // The download is named with the original upload name from the record, not the stored
        // (renamed) file name in the URL.
        this.writeResponseFile(request, response, bytes, ordinaryFile.getOriginalFileName());
    }

    @ApiOperation("按照给定的文件路径和文件名，下载一般性文件。")
    @RequestMapping(path = "/download/{subsystem}/{folder}/{randomfolder}/{fileName}", method = RequestMethod.GET)
    public void download(HttpServletRequest request, HttpServletResponse response, @PathVariable(value = "subsystem") String subsystem,
            @PathVariable(value = "folder") String folder, @PathVariable(value = "randomfolder") String randomfolder,
            @PathVariable(value = "fileName") String fileName) throws IOException {
        // Rebuilds a leading-slash relative path from the URL segments, e.g. subsystem "crm",
        // folder "f1", randomfolder "3" gives "/crm/f1/3", then delegates to the query-parameter
        // download, which applies the ".." check.
        String relativePath = StringUtils.join(new String[] { "/", subsystem, "/", folder, "/", randomfolder });
        this.download(request, response, relativePath, fileName);
    }

    @ApiOperation("按照给定的文件路径和文件名，下载一般性文件。")
    @RequestMapping(path = "/download/{folder}/{randomfolder}/{fileName}", method = RequestMethod.GET)
    public void download(HttpServletRequest request, HttpServletResponse response, @PathVariable(value = "folder") String folder,
            @PathVariable(value = "randomfolder") String randomfolder, @PathVariable(value = "fileName") String fileName) throws IOException {
        // Same as the four-segment form without a subsystem, e.g. folder "f1" and randomfolder "3"
        // give "/f1/3".
        String relativePath = StringUtils.join(new String[] { "/", folder, "/", randomfolder });
        this.download(request, response, relativePath, fileName);
    }

    @ApiOperation("根据文件名和相对路径查询文件信息")
    @GetMapping(value = "/fileQuery")
    public void fileQuery(HttpServletRequest request, HttpServletResponse response,
            @ApiParam(name = "relativeLocal", value = "相对路径", required = true) @RequestParam("relativeLocal") String relativeLocal,
            @ApiParam(name = "fileName", value = "文件名", required = true) @RequestParam("fileName") String fileName) throws IOException {
        // Same steps as the query-parameter download: reject ".." segments, load bytes, load the
        // record, then stream under the original name, writing nothing if any step fails.
        if (hasParentSegment(relativeLocal, fileName)) {
            return;
        }
        byte[] bytes = fileViewService.fileQuery(relativeLocal, fileName);
        if (null == bytes) {
            return;
        }
        OrdinaryFileVo ordinaryFile = fileViewService.findByFileNameAndRelativeLocal(fileName, relativeLocal);
        if (null == ordinaryFile) {
            return;
        }
        this.writeResponseFile(request, response, bytes, ordinaryFile.getOriginalFileName());
    }

    @GetMapping(value = "/findByFileNameAndRelativeLocal")
    @ApiOperation(value = "根据文件名和相对路径查询文件信息")
    public ResponseModel findByFileNameAndRelativeLocal(
            @ApiParam(name = "relativeLocal", value = "相对路径", required = true) @RequestParam("relativeLocal") String relativeLocal,
            @ApiParam(name = "fileName", value = "文件名", required = true) @RequestParam("fileName") String fileName) {
        try {
            // Returns the record as JSON rather than streaming the file; a null record is passed
            // to buildHttpResultW unchanged.
            OrdinaryFileVo ordinaryFile = fileViewService.findByFileNameAndRelativeLocal(fileName, relativeLocal);
            return buildHttpResultW(ordinaryFile);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @GetMapping(value = "findByEffectiveDate")
    @ApiOperation(value = "根据过期时间查询文件")
    public ResponseModel findByEffectiveDate(@RequestParam("date") @DateTimeFormat(pattern = "yyyy-MM-dd") Date date) {
        try {
            List<OrdinaryFileVo> files = fileUpdateService.findByEffectiveDate(date);
            return buildHttpResultW(files);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据ID删除文件")
    @DeleteMapping(value = "deleteFiles")
    public ResponseModel deleteFiles(@RequestParam("fileIds") String[] fileIds) {
        try {
            // Deletion by id involves no path parts, so no ".." check is applied.
            fileUpdateService.deleteFiles(fileIds);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "删除文件")
    @DeleteMapping(value = "deleteFile")
    public ResponseModel deleteFile(@RequestParam("filePath") String filePath, @RequestParam("fileName") String fileName) {
        try {
            // Unlike the download handlers, a rejected path here throws inside the try, so it is
            // logged and returned as an error response instead of an empty reply.
            if (hasParentSegment(filePath, fileName)) {
                throw new IllegalArgumentException("invalid file path or file name");
            }
            fileUpdateService.deleteFile(filePath, fileName);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @DeleteMapping(value = "deleteFileByFileRename")
    @ApiOperation(value = "删除文件系统文件", notes = "只删除文件系统中的文件，不会删除数据库记录")
    public ResponseModel deleteFile(@RequestParam("relativePath") String relativePath, @RequestParam("fileName") String fileName,
            @RequestParam("fileRename") String fileRename) {
        try {
            // All three parts are checked, including the renamed file name.
            if (hasParentSegment(relativePath, fileName, fileRename)) {
                throw new IllegalArgumentException("invalid file path or file name");
            }
            // Removes only the stored file through VenusFileService; the record handled by
            // FileUpdateService is left in place.
            venusFileService.deleteFile(relativePath, fileName, fileRename);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "这个方法可用于一次上传多个文件附件（支持文件附件上传）", notes = "1、只支持图片文件的上传" + "2、只能上传大小默认不超过2048KB的图片文件（可设置）" + "<br>" + "3、上传成功后，这个请求将返回文件在服务器端保存的唯一id" + "还包括了文件对象的其它信息，" + "如果是图片文件，那么在文件访问时还可以加相应特效哦，具体请参见/v1/kuiper/images"
            + "下的controller api说明信息）")
    @RequestMapping(path = "/{subsystem}/fileImageUpload", method = RequestMethod.POST)
    public ResponseModel fileImageUpload(@PathVariable(value = "subsystem") String subsystem,
            @RequestParam(name = "effective", required = false) @ApiParam(required = false, name = "effective", value = "设定的文件有效期时长，时长单位为“天”") Integer effective,
            @RequestParam(name = "file", required = true) @ApiParam(required = true, name = "file", value = "上传的文件对象，提交的表单信息中，请命名为files（支持多个文件，建议不超过5个文件）") final MultipartFile[] files) {
        // As in the multipart general upload, this check is outside the try and propagates
        // directly.
        if (null == files || files.length == 0) {
            throw new IllegalArgumentException(UPLOAD_ERROR);
        }
        // Unlike the general upload, getPrincipal is called outside the try, and only
        // RuntimeException is caught, so failures resolving the caller reach the framework.
        Principal opUser = this.getPrincipal();
        try {
            List<OrdinaryFileVo> imageUploadPojos = fileUpdateService.fileImageUpload(subsystem, opUser.getName(), effective, files);
            return this.buildHttpResult(imageUploadPojos);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "这个方法可用于一次上传多个文件附件（支持文件附件上传）", notes = "1、只支持图片文件的上传" + "2、只能上传大小默认不超过2048KB的图片文件（可设置）" + "<br>" + "3、上传成功后，这个请求将返回文件在服务器端保存的唯一id" + "还包括了文件对象的其它信息，" + "如果是图片文件，那么在文件访问时还可以加相应特效哦，具体请参见/v1/kuiper/images"
            + "下的controller api说明信息）")
    @RequestMapping(path = "/{subsystem}/fileImageUploadBase64", method = RequestMethod.POST)
    public ResponseModel fileImageUpload(@PathVariable(value = "subsystem") String subsystem,
            @RequestParam(name = "effective", required = false) @ApiParam(required = false, name = "effective", value = "设定的文件有效期时长，时长单位为“天”") Integer effective,
            @RequestParam(name = "fileNames", required = true) @ApiParam(required = true, name = "fileNames", value = "上传的文件名，包括扩展名并且不包括相对路径") String[] fileNames,
            @RequestParam(name = "base64Contents", required = true) @ApiParam(required = true, name = "base64Contents", value = "用base64编码的文件内容（一个或者多个）") String[] base64Contents) {
        // Only the names array is checked for emptiness; base64Contents goes to the service as
        // received.
        if (null == fileNames || fileNames.length == 0) {
            throw new IllegalArgumentException(UPLOAD_ERROR);
        }
        try {
            Principal opUser = this.getPrincipal();
            List<OrdinaryFileVo> imageUploadPojos = fileUpdateService.fileImageUpload(subsystem, opUser.getName(), effective, fileNames, base64Contents);
            return this.buildHttpResult(imageUploadPojos);
        } catch (Exception e) {
            return this.buildHttpResultForException(e);
        }
    }
}
