/*
 * Exposes HTTP endpoints for importing spreadsheet business data and for storing and serving the
 * xls/xlsx template file attached to a list template's import button. Uploaded files are read
 * fully into memory and passed, with the request's form fields and the caller's principal, to
 * FromDetailsImportService. The two download endpoints first find the stored
 * FromDetailsImportEntity through that service, then read the bytes through VenusFileService, and
 * write them out under the entity's original name. The JSON endpoints log failures and return them
 * as an exception result; the download endpoints declare IOException and instead return with
 * nothing written when a lookup comes back empty.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.FromDetailsImportEntity;
import com.torvevio.platform.kuiper.starter.service.FromDetailsImportService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = { "/v1/kuiper/fromDetailsImports" })
public class FromDetailsImportController extends BaseController {

	@Autowired
	private FromDetailsImportService fromDetailsImportService;
	
	@Autowired
	private VenusFileService venusFileService;

	private static final Logger LOGGER = LoggerFactory.getLogger(FromDetailsImportController.class);

    /**
     *
     * @param file
     *            受到请求时将文件进行接收。前端向后端发送文件时，文件的请求名为file(如有特殊需求请自行修改)
     * @param request
     *            请求对象
     */
    @ApiOperation("执行基于表单引擎、列表引起的业务数据导入过程，业务侧技术人员，只需要关注如何将xls/xlsx文件中的内容进行校验和对象转换")
    @PostMapping("")
    public ResponseModel imports(@RequestParam(name = "file", required = true) @ApiParam(required = true, name = "file", value = "上传的xls/xlsx文件信息，目前只支持单个文件的上传") MultipartFile file,
    		@RequestParam(name = "templateCode", required = true) @ApiParam(required = true, name = "templateCode", value = "导入业务数据后，将为业务数据创建表单实例，该templateCode指向将要创建表单实例时所参照的模板") String templateCode,
    		@RequestParam(name = "templateVersion", required = false) @ApiParam(required = false, name = "templateVersion", value = "导入业务数据后，将为业务数据创建表单实例，该templateVersion指向将要创建表单实例时所参照的模板版本（该参数可以不传入，如果不传入，则会使用指定模板的默认版本，如果没有设置默认版本，则会抛出异常）") String templateVersion,
    		@RequestParam(name = "processClassName", required = true) @ApiParam(required = true, name = "processClassName", value = "用于处理本次xls业务数据导入所使用的完成导入处理类") String processClassName,
    		HttpServletRequest request, Principal principal) {
        // Flattens every request parameter into one map: a single value is stored as a String and
        // several values as the whole String[], while a parameter with a null or empty value array
        // is dropped. For example, a=1&b=2&b=3 gives {a="1", b=["2","3"]}. Named fields such as
        // templateCode and processClassName are request parameters too, so they also appear in
        // this map.
        Map<String, Object> params = new HashMap<>();
		Enumeration<String> names = request.getParameterNames();
		// getParameterNames may return null, so it is checked before the loop.
		if(names != null){
			while(names.hasMoreElements()){
				String name = names.nextElement();
				String[] values = request.getParameterValues(name);
				if(values != null && values.length == 1){
					params.put(name, values[0]);
				}else if(values != null && values.length > 1){
					params.put(name, values);
				}
			}
		}// 将页面提交的字段转换成参数
        // file.getBytes() can throw IOException, which is why that checked exception is caught
        // alongside RuntimeException.
        try {
            fromDetailsImportService.imports(file.getBytes(), params, principal,
            		templateCode, templateVersion, processClassName);
            // A successful import returns a result with no payload.
            return buildHttpResult();
        } catch (IOException | RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
    
    @ApiOperation("通过该接口，系统将可以返回该进程中已经被扫描到的所有业务数据导入处理器的类名信息")
    @GetMapping("/findProcessClassNames")
    public ResponseModel findProcessClassNames() {
    	try {
    		// The set holds the names of import processor classes known to the service.
    		Set<String> results = this.fromDetailsImportService.findProcessClassNames();
			return buildHttpResultW(results, new String[0]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
		}
    }
    
    @ApiOperation("该功能为指定的列表模板、基于指定的进行业务数据批量导入功能的按钮，上传xls、xlsx格式的模板文件使用。以保证使用该功能进行业务数据批量导入的xls、xlsx文件的统一性")
    @PostMapping("/importTemplate")
    public ResponseModel importTemplate(@RequestParam(name = "file", required = true) @ApiParam(required = true, name = "file", value = "上传的xls/xlsx（模板）文件信息，目前只支持单个文件的上传") MultipartFile file,
    		@RequestParam(name = "listTemplateCode", required = true) @ApiParam(required = true, name = "listTemplateCode", value = "对应的列表模板业务编号") String listTemplateCode,
    		@RequestParam(name = "listTemplateVersion", required = true) @ApiParam(required = true, name = "listTemplateVersion", value = "对应的列表模板版本信息") String listTemplateVersion,
    		@RequestParam(name = "buttonCode", required = true) @ApiParam(required = true, name = "buttonCode", value = "对应的列表模板中进行业务数据批量导入功能的按钮code") String buttonCode) {
    	try {
    		byte[] fileBytes = file.getBytes();
    		// The client-side file name is stored with the template so the download endpoints can
    		// restore it later.
    		String originalFilename = file.getOriginalFilename();
			FromDetailsImportEntity result = this.fromDetailsImportService.importTemplate(fileBytes, listTemplateCode, 
					listTemplateVersion, buttonCode, originalFilename);
			return buildHttpResultW(result, new String[0]);
		} catch (IOException | RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
		}
    }

	@ApiOperation("按照给定的文件路径和文件名，下载一般性文件。")
    @RequestMapping(value = "/downloadTemplate", method = RequestMethod.GET)
	public void downloadTemplate(HttpServletRequest request, HttpServletResponse response,
			@ApiParam(name = "relativeLocal", value = "相对路径", required = true) @RequestParam("relativeLocal") String relativeLocal,
			@ApiParam(name = "fileName", value = "文件名（重命名后的）", required = true) @RequestParam("fileName") String fileName)
			throws IOException {
		// The file is only served if a matching record exists; when it does not, the method
		// returns and the response body stays empty.
		FromDetailsImportEntity ordinaryFile = this.fromDetailsImportService.findByFileNameAndRelativeLocal(fileName, relativeLocal);
		if (ordinaryFile == null) {
			return;
		}
		// A null read also ends the request with nothing written.
		byte[] bytes = venusFileService.readFileContent(relativeLocal, fileName);
		if (bytes == null) {
			return;
		}
		// The original upload name is preferred; a blank one falls back to the stored file name.
		String downloadFileName = ordinaryFile.getOriginalFilename();
		if (StringUtils.isBlank(downloadFileName)) {
			downloadFileName = ordinaryFile.getFileName();
		}
		this.writeResponseFile(request, response, bytes, downloadFileName);
	}
	
	@ApiOperation("按照给定的列表编码，列表版本以及按钮的编号，查询导入模板文件")
    @RequestMapping(value = "/downloadTemplateByCode", method = RequestMethod.GET)
	public void downloadTemplateByCode(HttpServletRequest request, HttpServletResponse response,
			@ApiParam(name = "listTemplateCode", value = "列表编码", required = true) @RequestParam("listTemplateCode") String listTemplateCode,
			@ApiParam(name = "listTemplateVersion", value = "列表版本号", required = true) @RequestParam("listTemplateVersion") String listTemplateVersion,
			@ApiParam(name = "buttonCode", value = "按钮编码", required = true) @RequestParam("buttonCode") String buttonCode) throws IOException {
		// Unlike downloadTemplate, the storage path and file name come from the found entity, not
		// from the request.
		FromDetailsImportEntity ordinaryFile = this.fromDetailsImportService.findByCodeAndVersionAndButtonCode(listTemplateCode, listTemplateVersion, buttonCode);
		if (ordinaryFile == null) {
			return;
		}
		byte[] bytes = venusFileService.readFileContent(ordinaryFile.getRelativePath(), ordinaryFile.getFileName());
		if (bytes == null) {
			return;
		}
		String downloadFileName = ordinaryFile.getOriginalFilename();
		if (StringUtils.isBlank(downloadFileName)) {
			downloadFileName = ordinaryFile.getFileName();
		}
		this.writeResponseFile(request, response, bytes, downloadFileName);
	}
	
	@ApiOperation("按照给定的列表编码，列表版本以及按钮的编号，查询导入模板文件")
    @GetMapping("/findTemplateByCode")
	public ResponseModel findTemplateByCode(HttpServletRequest request, HttpServletResponse response,
			@ApiParam(name = "listTemplateCode", value = "列表编码", required = true) @RequestParam("listTemplateCode") String listTemplateCode,
			@ApiParam(name = "listTemplateVersion", value = "列表版本号", required = true) @RequestParam("listTemplateVersion") String listTemplateVersion,
			@ApiParam(name = "buttonCode", value = "按钮编码", required = true) @RequestParam("buttonCode") String buttonCode) {
		try {
			// A missing template yields a null entity, which is wrapped as the result rather than
			// treated as an error.
			FromDetailsImportEntity entity = this.fromDetailsImportService.findByCodeAndVersionAndButtonCode(listTemplateCode, listTemplateVersion, buttonCode);
			return buildHttpResultW(entity, new String[0]);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
		}
	}
}
