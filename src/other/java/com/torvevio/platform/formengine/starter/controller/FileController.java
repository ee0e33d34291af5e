/*
 * Exposes HTTP endpoints under /v1/formengine/files for uploading files, marking stored files as
 * permanent, and downloading them. Uploads arrive either as multipart parts or as paired arrays of
 * file names and base64 strings; each handler passes them, with the subsystem path segment, the
 * caller's principal name and the optional effective value, to FileUpdateService. The returned
 * OrdinaryFileEntity list is wrapped by the inherited buildHttpReslut helper. Most handlers turn
 * any Exception into a response through buildHttpReslutForException, but the multipart image
 * upload and the download let exceptions propagate. Download first reads the bytes through
 * FileViewService, then looks up the matching entity to get its original file name.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.OrdinaryFileEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.image.FileUpdateService;
import com.torvevio.platform.formengine.starter.service.image.FileViewService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.security.Principal;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/v1/formengine/files")
public class FileController extends BaseController {
	/**
	 * Receives the upload lists and the permanent-effective update; the download endpoint does not
	 * use it.
	 */
	@Autowired
	private FileUpdateService fileUpdateService;
	
	/**
	 * Used only by download, for both the byte lookup and the entity lookup.
	 */
	@Autowired
	private FileViewService fileViewService;

	@ApiOperation(value = "这个方法可用于一次上传多个文件附件（支持文件附件上传）", notes = "1、目前支持普通文件，普通文件通过配置文件进行后缀名的白名单控制" + 
			"2、只能上传大小默认不超过2048KB的文件（可设置），也就是说如果上传的文件较大，那么客户端需要自行压缩一下<br>" + 
			"3、上传成功后，这个请求将返回文件在服务器端保存的唯一id还包括了文件对象的其它信息，如果是图片文件，那么在文件访问时还可以加相应特效哦，具体请参见/v1/kuiper/images下的controller api说明信息）")
	@RequestMapping(path = "/{subsystem}/fileUpload", method = RequestMethod.POST)
	public ResponseModel fileUpload(
			@PathVariable(name = "subsystem") String subsystem,
			@RequestParam(name = "effective", required = false) @ApiParam(required = false, name = "effective", value = "设定的文件有效期时长，时长单位为“天”") Integer effective,
			@RequestParam(name = "file", required = true) @ApiParam(required = true, name = "file", value = "上传的文件对象，提交的表单信息中，请命名为files（支持多个文件，建议不超过5个文件）") MultipartFile[] files,
			Principal opUser) {
		// The check sits outside the try block, so this IllegalArgumentException reaches Spring
		// directly instead of being wrapped by buildHttpReslutForException.
		if (files == null || files.length == 0) {
			throw new IllegalArgumentException("you must upload least one file !");
		}
		try {
			List<OrdinaryFileEntity> imageUploadPojos = new LinkedList<OrdinaryFileEntity>();
			// The list allocated on the previous line is replaced by the service result, so the
			// response carries exactly what the service returns.
			imageUploadPojos = this.fileUpdateService.fileUpload(subsystem, opUser.getName(), effective, files);
			return this.buildHttpReslut(imageUploadPojos);
		} catch (Exception e) {
			return this.buildHttpReslutForException(e);
		}
	}
	

	/**
	 * Overloads the multipart fileUpload by parameter list but is mapped to its own path, taking
	 * file contents as base64 strings instead of multipart parts. Both arrays go to the service
	 * unchanged, and unlike the multipart variant no emptiness check runs before the call.
	 */
	@ApiOperation(value = "这个方法可用于一次上传多个文件附件（支持文件附件上传）", notes = "1、目前支持普通文件，普通文件通过配置文件进行后缀名的白名单控制" + 
			"2、只能上传大小默认不超过2048KB的文件（可设置），也就是说如果上传的文件较大，那么客户端需要自行压缩一下<br>" + 
			"3、上传成功后，这个请求将返回文件在服务器端保存的唯一id还包括了文件对象的其它信息，如果是图片文件，那么在文件访问时还可以加相应特效哦，具体请参见/v1/kuiper/images下的controller api说明信息）")
	@RequestMapping(path = "/{subsystem}/fileUploadBase64", method = RequestMethod.POST)
	public ResponseModel fileUpload(
			@PathVariable(name = "subsystem") String subsystem,
			@RequestParam(name = "effective", required = false) @ApiParam(required = false, name = "effective", value = "设定的文件有效期时长，时长单位为“天”") Integer effective,
			@RequestParam(name = "fileNanmes", required = true)@ApiParam(required = true, name = "fileNanmes", value = "带有文件后缀，但是不带有文件路径的的文件名(一个或者多个)") String[] fileNanmes,
			@RequestParam(name = "base64Contents", required = true) @ApiParam(required = true, name = "base64Contents", value = "用base64编码的文件内容（一个或者多个）") String[] base64Contents,
			Principal opUser) {
		try {
			List<OrdinaryFileEntity> imageUploadPojos = new LinkedList<OrdinaryFileEntity>();
			imageUploadPojos = this.fileUpdateService.fileUpload(subsystem, opUser.getName(), effective, fileNanmes, base64Contents);
			return this.buildHttpReslut(imageUploadPojos);
		} catch (Exception e) {
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * Image-only counterpart of the multipart upload, delegating to fileImageUpload on the
	 * service.
	 */
	@ApiOperation(value = "这个方法可用于一次上传多个文件附件（支持文件附件上传）", notes = "1、只支持图片文件的上传2、只能上传大小默认不超过2048KB的图片文件（可设置）"
			+ "<br>3、上传成功后，这个请求将返回文件在服务器端保存的唯一id还包括了文件对象的其它信息，如果是图片文件，那么在文件访问时还可以加相应特效哦，具体请参见/v1/kuiper/images下的controller api说明信息）")
	@RequestMapping(path = "/{subsystem}/fileImageUpload", method = RequestMethod.POST)
	public ResponseModel fileImageUpload(
			@PathVariable(name = "subsystem") String subsystem,
			@RequestParam(name = "effective", required = false) @ApiParam(required = false, name = "effective", value = "设定的文件有效期时长，时长单位为“天”") Integer effective,
			@RequestParam(name = "file", required = true) @ApiParam(required = true, name = "file", value = "上传的文件对象，提交的表单信息中，请命名为files（支持多个文件，建议不超过5个文件）") MultipartFile[] files,
			Principal opUser) {
		if (files == null || files.length == 0) {
			throw new IllegalArgumentException("you must upload least one file !");
		}
		// This handler has no try block, so any exception from the service propagates to Spring
		// rather than being converted by buildHttpReslutForException.
		List<OrdinaryFileEntity> imageUploadPojos = new LinkedList<OrdinaryFileEntity>();
		imageUploadPojos = this.fileUpdateService.fileImageUpload(subsystem, opUser.getName(), effective, files);
		return this.buildHttpReslut(imageUploadPojos);
	}
	

	/**
	 * Base64 counterpart of fileImageUpload, mapped to a separate path.
	 */
	@ApiOperation(value = "这个方法可用于一次上传多个文件附件（支持文件附件上传）", notes = "1、只支持图片文件的上传2、只能上传大小默认不超过2048KB的图片文件（可设置）"
			+ "<br>3、上传成功后，这个请求将返回文件在服务器端保存的唯一id还包括了文件对象的其它信息，如果是图片文件，那么在文件访问时还可以加相应特效哦，具体请参见/v1/kuiper/images下的controller api说明信息）")
	@RequestMapping(path = "/{subsystem}/fileImageUploadBase64", method = RequestMethod.POST)
	public ResponseModel fileImageUpload(
			@PathVariable(name = "subsystem") String subsystem,
			@RequestParam(name = "effective", required = false) @ApiParam(required = false, name = "effective", value = "设定的文件有效期时长，时长单位为“天”") Integer effective,
			@RequestParam(name = "fileNames", required = true) @ApiParam(required = true, name = "fileNames", value = "上传的文件名，包括扩展名并且不包括相对路径") String[] fileNames,
			@RequestParam(name = "base64Contents", required = true) @ApiParam(required = true, name = "base64Contents", value = "用base64编码的文件内容（一个或者多个）") String[] base64Contents,
			Principal opUser) {
		// Only fileNames is checked here; base64Contents is handed to the service as received.
		if (fileNames == null || fileNames.length == 0) {
			throw new IllegalArgumentException("you must upload least one file !");
		}
		try {
			List<OrdinaryFileEntity> imageUploadPojos = new LinkedList<OrdinaryFileEntity>();
			imageUploadPojos = this.fileUpdateService.fileImageUpload(subsystem, opUser.getName(), effective, fileNames, base64Contents);
			return this.buildHttpReslut(imageUploadPojos);
		} catch (Exception e) {
			return this.buildHttpReslutForException(e);
		}
	}
	
	/**
	 * Unlike the upload handlers, this PATCH endpoint has no subsystem segment and takes no
	 * Principal; it works on names that already include their storage path.
	 */
	@ApiOperation(value = "将指定文件的有效期设置为“永久”，实际上有效期截止时间将设置为3999-01-01 00:00:00", notes = "文件信息是文件存储的相对路径 + 重命名后的文件名。例如/file/20190402/3/e18ab4f4-9fad-46c7-9754-fdfc3f08c488.jpg")
	@RequestMapping(path = "/updatePermanentEffective", method = RequestMethod.PATCH)
	public ResponseModel updatePermanentEffective(
			@RequestParam(name = "fileNanmes", required = true) @ApiParam(required = true, name = "fileNanmes", value = "带有文件后缀，且带有文件路径的的文件名(一个或者多个)") String[] fileNanmes) {
		try {
			this.fileUpdateService.updateEffective(fileNanmes);
			// The success response is built with the no-argument helper, so no data goes back
			// beyond what that helper adds.
			return this.buildHttpReslut();
		} catch (Exception e) {
			return this.buildHttpReslutForException(e);
		}
	}
	
	/**
	 * Writes the file body directly to the servlet response instead of returning a ResponseModel.
	 */
	@ApiOperation("按照给定的文件编号，下载一般性文件。")
	@RequestMapping(value = "/download", method = RequestMethod.GET)
	public void download(
			HttpServletResponse response,
			@ApiParam(name = "fileName", value = "下载文件的文件名") @RequestParam("fileName") String fileName,
		    @ApiParam(name = "relativeLocal", value = "相对文件路径") @RequestParam("relativeLocal") String relativeLocal
			) throws IOException{
		// If no bytes are found, the method returns without writing anything, so the client
		// receives whatever the container sends for an untouched response.
		byte[] imageBytes = fileViewService.fileQuery(fileName, relativeLocal);
		if (imageBytes == null) {
			return;
		}
		// A second lookup is needed because the bytes alone do not carry the original name used
		// for the response. A missing entity ends the request the same silent way as missing
		// bytes.
		OrdinaryFileEntity ordinaryFile = fileViewService.findByFileNameAndRelativeLocal(
				fileName, relativeLocal);
		if (ordinaryFile == null) {
			return;
		}
		
		// The original file name, not the stored name in fileName, is passed to writeResponseFile
		// along with the bytes.
		this.writeResponseFile(response, imageBytes, ordinaryFile.getOriginalFileName());
	}
}
