/*
 * Exposes HTTP endpoints under /v1/nebula/dictExport that list the dictionary export log and
 * download exported dictionaries as a zip file. Both handlers delegate to DictExportService and
 * log before answering with an error. findAll returns a ResponseModel built by the inherited
 * buildHttpResultW. exportDict returns nothing: it writes raw bytes into the servlet response, and
 * on failure it writes an error ResponseModel into that same response.
 */
package com.torvevio.platform.dictionary.service.local.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.dictionary.common.service.DictExportService;
import com.torvevio.platform.dictionary.common.vo.DictExportVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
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

@Api(value = "DictExportController")
@RestController
@RequestMapping(value = "/v1/nebula/dictExport")
public class DictExportController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(DictExportController.class);

    @Autowired
    private DictExportService dictExportService;

    @GetMapping("findAll")
    @ApiOperation("查询导出日志")
    public ResponseModel findAll() {
        try {
            List<DictExportVo> exports = dictExportService.findAll();
            // The string "createUser" is handed to the inherited result builder along with the
            // list.
            return buildHttpResultW(exports, "createUser");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(
        value = "导出指定编号的数据字典",
        notes = "传入导出的数据ID则按照传入的数据ID来导出，否则导出全部")
    @GetMapping(value = "/exportDict")
    public void exportDict(@RequestParam(required = false) @ApiParam("筛选的数据ID")String [] dictIds,
                                    HttpServletRequest request,  HttpServletResponse response) throws IOException {
        try {
            //创建导出文件的相关信息
            byte [] bytes = dictExportService.exportDict(dictIds);
            // A null or empty byte array counts as a failure. Validate.isTrue then throws
            // IllegalArgumentException, and the catch below turns it into an error response
            // instead of an empty download.
            Validate.isTrue(
                null != bytes && bytes.length > 0, "没有任何下载信息，很大几率原因是导出逻辑出现错误!!"
            );
            // A new SimpleDateFormat is built on each call because instances are not thread-safe.
            // The pattern gives fourteen digits, from the year down to the seconds, so the name
            // reads 数据字典-<14 digits>.zip.
            String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String fileName = StringUtils.join(new String [] {"数据字典-", time, ".zip"});
            this.writeResponseFile(request, response, bytes, fileName);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            printResponseModel(buildHttpResultForException(e), response);
        }
    }
}
