/*
 * Serves the dictionary export endpoints: one lists export log entries from DictExportService, the
 * other asks the same service for the export as a byte array and streams it back as a timestamped
 * zip download. Both hand all work to the injected service and turn any failure into a response
 * model built by BaseController, so callers get either data or an error body.
 */
package com.torvevio.platform.dictionary.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.dictionary.common.service.DictExportService;
import com.torvevio.platform.dictionary.common.vo.DictExportVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description：数据字典导出信息控制层
 */
@Api("DictExportController")
@RestController
@RequestMapping(value = "/v1/nebula/dictExport")
public class DictExportController extends BaseController {

    /**
     * Used only in the catch blocks, to log a failure with its stack trace before it becomes an
     * error response.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DictExportController.class);

    @Autowired
    private DictExportService dictExportService;

    /**
     * @Description:查询数据字典的导出日志列表
     */
    @GetMapping(value = "findAll")
    @ApiOperation("查询导出日志")
    public ResponseModel findAll() {
        try {
            List<DictExportVo> exports = dictExportService.findAll();
            // The export list is passed to buildHttpResultW with one field name; only
            // RuntimeException is caught, so anything else propagates to Spring.
            return buildHttpResultW(exports, "createUser");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * @Description:根据数据字典编号导出数据字典
     * @Param dictIds 筛选的数据ID，为空时导出全部
     */
    @ApiOperation(
            value = "导出指定编号的数据字典",
            notes = "传入导出的数据ID则按照传入的数据ID来导出，否则导出全部"
    )
    @GetMapping("/exportDict")
    public void exportDict(
            @RequestParam(required = false) @ApiParam("筛选的数据ID") String[] dictIds,
            HttpServletRequest request,
            HttpServletResponse response
    ) {
        try {
            byte[] bytes = dictExportService.exportDict(dictIds);
            // A null or empty result makes Validate throw IllegalArgumentException, which the
            // catch below turns into an error body instead of sending an empty zip.
            Validate.isTrue(bytes != null && bytes.length != 0, "没有任何下载信息，很大几率原因是导出逻辑出现错误!!");
            // A new SimpleDateFormat on each call gives a 14-digit local timestamp, so the file
            // name is the prefix, those digits and .zip.
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String fileName = StringUtils.join(new String[]{"数据字典-", time, ".zip"});
            writeResponseFile(request, response, bytes, fileName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            printResponseModel(buildHttpResultForException(e), response);
        }
    }

}
