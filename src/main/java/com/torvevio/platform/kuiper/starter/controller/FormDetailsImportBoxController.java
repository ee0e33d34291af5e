/*
 * REST endpoints for import records under one base path. Each handler delegates to the import
 * service, then wraps either the result or a caught exception into a ResponseModel through the
 * BaseController helpers, logging the error first. execute flattens the request's parameters into
 * a map and passes it to the service with the bound form object. errorFile is the one handler that
 * writes to the servlet response itself, so its failures are printed into the response body
 * instead of being returned.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxDetailsEntity;
import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;
import com.torvevio.platform.kuiper.starter.service.FormDetailsImportBoxService;
import com.torvevio.platform.kuiper.starter.vo.FormDetailsImportBoxVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * import_box 前端控制器
 * </p>
 *
 */
@Api("FormDetailsImportBoxController")
@RestController
@RequestMapping("/v1/kuiper/formDetailsImportBox")
public class FormDetailsImportBoxController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(FormDetailsImportBoxController.class);

	private FormDetailsImportBoxService formDetailsImportBoxService;

	public FormDetailsImportBoxController(FormDetailsImportBoxService formDetailsImportBoxService) {
		this.formDetailsImportBoxService = formDetailsImportBoxService;
	}

	@PostMapping("/execute")
	@ApiOperation("执行导入")
	public ResponseModel execute(@Valid FormDetailsImportBoxVo formDetailsImportBoxVo, HttpServletRequest request) {
		// A parameter with one value is stored as a String, and one with several values as a
		// String[]; names with no values are skipped. For ?a=1&b=2&b=3 the map holds a -> "1" and
		// b -> ["2", "3"], so the service must accept both shapes.
		Map<String, Object> params = new HashMap<String, Object>();
		Enumeration<String> names = request.getParameterNames();
		if (names != null) {
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				String[] values = request.getParameterValues(name);
				if (values != null && values.length == 1) {
					params.put(name, values[0]);
				} else if (values != null && values.length > 1) {
					params.put(name, values);
				}
			}
		}
		// The same try/catch shape repeats in every handler below: the exception is logged with
		// its stack trace and turned into an error ResponseModel, so the caller gets a response
		// body and the exception goes no further.
		try {
			FormDetailsImportBoxEntity entity = formDetailsImportBoxService.execute(formDetailsImportBoxVo, params);
			return this.buildHttpResultW(entity, new String[] { "creator", "executor" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("查询上传工具箱列表")
	@GetMapping("/queryAll")
	public ResponseModel queryAll(@ApiParam("分页信息") @PageableDefault(5) Pageable pageable) {
		// When the request carries no size, @PageableDefault(5) gives pages of five records.
		try {
			Page<FormDetailsImportBoxEntity> entitys = formDetailsImportBoxService.queryPage(pageable);
			return this.buildHttpResultW(entitys, new String[] { "creator", "executor" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("清除导入记录")
	@DeleteMapping("/{id}")
	public ResponseModel deleteById(@PathVariable("id") @ApiParam(value = "主键", required = true) String id) {
		try {
			// Deleting and cancelling return an empty success model once the service call
			// completes without throwing.
			formDetailsImportBoxService.deleteById(id);
			return this.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("取消当前导入任务")
	@PutMapping("/{id}")
	public ResponseModel cancel(@PathVariable("id") @ApiParam(value = "主键", required = true) String id) {
		try {
			formDetailsImportBoxService.cancel(id);
			return this.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("查看导入单条信息")
	@GetMapping("/{id}")
	public ResponseModel query(@PathVariable("id") @ApiParam(value = "主键", required = true) String id) {
		try {
			FormDetailsImportBoxEntity entity = formDetailsImportBoxService.findById(id);
			return this.buildHttpResultW(entity, new String[] { "creator", "executor" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("查看导入详情信息")
	@GetMapping("/details/{id}")
	public ResponseModel queryPageById(@PathVariable("id") @ApiParam(value = "主键", required = true) String id) {
		try {
			Page<FormDetailsImportBoxDetailsEntity> page = formDetailsImportBoxService.queryPageById(id);
			// Only the page's content list is returned, so the Page's totals and page numbers
			// never reach the client.
			return this.buildHttpResultW(page.getContent(), new String[] { "creator", "executor" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation("下载错误文件")
	@GetMapping("/errorFile/{id}")
	public void errorFile(@PathVariable("id") @ApiParam(value = "主键", required = true) String id,
			HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			// The bytes are fetched before the record lookup. A null or empty array fails the
			// isTrue check with IllegalArgumentException, which the catch below turns into a
			// response body.
			byte[] bytes = formDetailsImportBoxService.exportErrorFile(id);
			FormDetailsImportBoxEntity entity = formDetailsImportBoxService.findById(id);
			Validate.isTrue(ArrayUtils.isNotEmpty(bytes), "没有任何下载信息", new Object[0]);
			// Joining a one-element array yields that element, so this is the record's original
			// file name.
			String fileName = StringUtils.join(new String[] { entity.getOriginalFileName() });
			String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			// The timestamp goes before the last dot, so report.v2.xlsx becomes
			// report.v2-<yyyyMMddHHmmss>.xlsx. With no dot, lastIndexOf returns -1 and
			// substring(0, -1) throws StringIndexOutOfBoundsException, which the catch below
			// handles.
			fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "-" + time + "."
					+ fileName.substring(fileName.lastIndexOf(".") + 1);
			this.writeResponseFile(request, response, bytes, fileName);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			// The method returns void, so the error model has to be written straight into the
			// response instead of being returned.
			this.printResponseModel(this.buildHttpResultForException(e), response);
		}
	}

	@ApiOperation("通过该接口，系统将可以返回该进程中已经被扫描到的所有业务数据导入处理器的类名信息")
	@GetMapping("/findProcessClassNames")
	public ResponseModel findProcessClassNames() {
		try {
			Set<String> results = this.formDetailsImportBoxService.findProcessClassNames();
			return this.buildHttpResultW(results, new String[] {});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}
	
	@ApiOperation("清除导入列表所有数据")
	@DeleteMapping("/deleteAll")
	public ResponseModel clearAll() {
		try {
			// Nothing from the request is passed, so which records get cleared is decided entirely
			// by the service.
			formDetailsImportBoxService.deleteAll();
			return this.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

}
