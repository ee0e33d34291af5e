/*
 * Handles Excel import and export of form instance item data under
 * /v1/formengine/instancesItemImport. Sample workbooks and item data are uploaded to
 * InstanceItemImportService together with the caller's Principal. Import records are listed page
 * by page, and item data is exported by letting the service write to the servlet response. The
 * stored Excel template of a template item is fetched in two steps: TemplateItemExcelService
 * locates the record, then FileViewService reads its bytes, which the base class writes out. All
 * handlers returning ResponseModel log exceptions and convert them into responses, whereas the
 * template download lets its exceptions escape.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.InstanceItemImportEntity;
import com.torvevio.platform.formengine.entity.TemplateItemExcelEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.InstanceItemImportService;
import com.torvevio.platform.formengine.starter.service.TemplateItemExcelService;
import com.torvevio.platform.formengine.starter.service.image.FileViewService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 表单引擎明细导入记录REST控制器类，该类的访问路径入口为/v1/formengine/instancesItemImport
 */
@RestController
@RequestMapping("/v1/formengine/instancesItemImport")
public class InstanceItemImportController extends BaseController {

    /**
     * 本类专用日志类
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceItemImportController.class);

    @Autowired
    private InstanceItemImportService instanceItemImportService;
    @Autowired
    private TemplateItemExcelService templateItemExcelService;
    @Autowired
    private FileViewService fileViewService;

    /**
     * sheetNum and rowNum are required Integer query parameters passed through as received. The
     * service takes the file before them, ahead of the caller's Principal.
     */
    @ApiOperation("上传导入模版")
    @RequestMapping(value = "/uploadExample", method = RequestMethod.POST)
    public ResponseModel uploadExample(
            @RequestParam("templateItemId") String templateItemId,
            @RequestParam("sheetNum") Integer sheetNum,
            @RequestParam("rowNum") Integer rowNum,
            @RequestParam("file") MultipartFile file,
            Principal opUser) {
        try {
            JSONObject jsonResult = this.instanceItemImportService.uploadExample(templateItemId, file, sheetNum, rowNum, opUser);
            return super.buildHttpReslutW(jsonResult);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return super.buildHttpReslutForException(ex);
        }
    }

    @ApiOperation("导入明细数据")
    @RequestMapping(value = "/upload", method = RequestMethod.POST)
    public ResponseModel upload(
            @ApiParam(name = "json", value = "表单验证格式JSON") @RequestParam("json") String jsonObject,
            HttpServletRequest request,
            HttpServletResponse response,
            @ApiParam(name = "file", value = "上传文件") @RequestParam("file") MultipartFile file,
            @ApiParam(name = "sheetNum", value = "读入EXCEL第N页，若无，则默认读入第1页") @RequestParam("sheetNum") Integer sheetNum,
            @ApiParam(name = "startRow", value = "从第N行开始读入数据，若无则默认为2") @RequestParam("startRow") Integer startRow,
            @ApiParam(name = "endRow", value = "数据读至第N行，若无，则往下读至空白行") @RequestParam("endRow") Integer endRow,
            @ApiParam(name = "instanceId", value = "表单实例的ID") @RequestParam("instanceId") String instanceId,
            @ApiParam(name = "paramsJson", value = "干预源参数json格式") @RequestParam("paramsJson") String paramsJson,
            Principal opUser) {
        try {
            // The json parameter arrives as text and is parsed with fastjson before the service
            // call, so malformed JSON fails inside the try block and comes back as an exception
            // response. The service receives opUser before instanceId and paramsJson, unlike the
            // order declared in this signature.
            JSONObject jsonResult =
                    this.instanceItemImportService.upload(JSONObject.parseObject(jsonObject), request, response, file,
                            sheetNum, startRow, endRow, opUser, instanceId, paramsJson);
            return super.buildHttpReslutW(jsonResult);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return super.buildHttpReslutForException(ex);
        }
    }

    @ApiOperation("分页查询明细导入记录")
    @RequestMapping(value = "/findItemImport", method = RequestMethod.GET)
    public ResponseModel findItemImport(
        @ApiParam(name = "templateItemId", value = "表单明细模版Id") @RequestParam("templateItemId") String templateItemId,
        Pageable pageable) {
        // pageable carries no @PageableDefault here, so Spring's own default page and size apply
        // when the request omits them.
        try {
            Page<InstanceItemImportEntity> instanceItemImportEntities = this.instanceItemImportService
                .queryPage(templateItemId, pageable);
            return super.buildHttpReslutW(instanceItemImportEntities);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return super.buildHttpReslutForException(ex);
        }
    }

    @ApiOperation("导出实例明细数据")
    @RequestMapping(value = "/downloadItems", method = RequestMethod.POST)
    public ResponseModel downloadItems(
            @RequestBody @ApiParam(name = "templateItemInfo", value = "表单明细数据信息") JSONObject jsonObject,
            HttpServletResponse response) {
        try {
            // The service receives the raw HttpServletResponse and writes the exported data
            // itself. The ResponseModel returned afterwards carries no payload.
            this.instanceItemImportService.downloadItems(jsonObject, response);
            return super.buildHttpReslut();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return super.buildHttpReslutForException(ex);
        }
    }

    /**
     * Unlike the other handlers this one writes the file straight to the response and returns
     * nothing, and an IOException from it is not caught here.
     */
    @ApiOperation("按照表单模板明细ID，下载EXCEL文件。")
    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public void downloadExcelTemplate(
            HttpServletResponse response,
            @ApiParam(name = "templateItemId", value = "表单模板明细ID") @RequestParam("templateItemId") String templateItemId) throws IOException {
        // Each guard below ends the request without writing a file: a blank id, no
        // TemplateItemExcelEntity for the id, or no bytes for the stored name and path.
        if (StringUtils.isBlank(templateItemId)) {
            return;
        }
        TemplateItemExcelEntity itemExcel = this.templateItemExcelService.findByTemplateItem(templateItemId);
        if (itemExcel == null) {
            return;
        }
        // The file is located by the entity's stored file name together with its file path.
        byte[] fileByte = this.fileViewService.fileQuery(itemExcel.getFileName(), itemExcel.getFilePath());
        if (fileByte == null) {
            return;
        }
        // The download is named with the entity's original file name rather than its stored file
        // name.
        this.writeResponseFile(response, fileByte, itemExcel.getOriginalFileName());
    }
}
