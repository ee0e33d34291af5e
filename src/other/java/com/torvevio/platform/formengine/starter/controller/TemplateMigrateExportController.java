/*
 * Packages the selected form templates, front-end function files and list templates into one
 * archive built by TemplateMigrateExportService, and streams it back as a download. Every selector
 * array is optional and is forwarded unchanged; exportItems carries per-item include flags. The
 * method returns void, so it cannot hand back a ResponseModel. When the service yields no bytes,
 * or a RuntimeException arises, the handler writes a JSON error body straight to the servlet
 * response instead.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.migrate.TemplateMigrateExportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 模板的导出控制器，前端管理控制器
 *
 *
 */
@Api("TemplateMigrateExportController")
@RestController
@RequestMapping(value = "/v1/formengine/migrateExports")
public class TemplateMigrateExportController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMigrateExportController.class);

    @Autowired
    private TemplateMigrateExportService templateMigrateService;

    @ApiOperation(value = "导出指定数据编号的列表模板和表单模板信息，包括模板的全部关联信息，以及相关附件信息")
    @RequestMapping(value = "", method = RequestMethod.POST)
    public void export(
            @ApiParam(name = "templateFormIds", value = "需要导出表单模板数据编号信息", required = false) @RequestParam(name = "templateFormIds", required = false) String[] templateFormIds,
            @ApiParam(name = "frontFileIds", value = "需要导出前端函数信息的编号", required = false) @RequestParam(name = "frontFileIds", required = false) String[] frontFileIds,
            @ApiParam(name = "listTemplateIds", value = "需要导出列表模板数据编号信息（虽然V1.1版本不支持列表模板）", required = false) @RequestParam(name = "listTemplateIds", required = false) String[] listTemplateIds,
            @ApiParam(name = "exportItems", value = "导出的表单模板支持过滤特定的模板类型（例如不导出某个表单模板打印模板），这里说明这些模板的导出设定", required = false) @RequestParam(name = "exportItems", required = false) Boolean[] exportItems,
            HttpServletResponse response) {
        // The service takes list template ids before front file ids, which is the reverse of the
        // request parameter order. Keep this mapping in step if either signature changes.
        try {
            // 执行导出的代码出现异常，就返回出错的信息！
            byte[] result = templateMigrateService.export(templateFormIds, listTemplateIds, frontFileIds, exportItems);
            // Both null and a zero-length array count as an empty export and lead to the error
            // branch.
            if (null != result && 0 < result.length) {
                // StringUtils.join with no separator simply concatenates the parts. The name is a
                // random UUID followed directly by .zip, so each download gets a distinct name.
                String fileName = StringUtils.join(new String[]{UUID.randomUUID().toString(), ".zip"});
                writeResponseFile(response, result, fileName);
            } else {
                // The handler's own catch block below catches this exception and reports it to the
                // client as JSON, so it does not propagate.
                throw new IllegalArgumentException("没有任何下载信息，很大几率原因是导出逻辑出现错误!!");
            }
        } catch (RuntimeException e) {
            // Only unchecked exceptions are handled here. The error model is written into the same
            // response that would have carried the file.
            LOGGER.error(e.getMessage(), e);
            this.printErrorMessage(buildHttpReslutForException(e), response);
        }
    }

    /**
     * 打印出错误信息到客户端
     *
     * @param errorMessage 返回给客户端的错误信息
     */
    private void printErrorMessage(ResponseModel errorMessage, HttpServletResponse response) {
        // 设置响应文件的编码格式
        response.setContentType("application/json;charset=UTF-8");
        OutputStream out = null;
        try {
            out = response.getOutputStream();
            // fastjson serializes the model, and the text is encoded as UTF-8 to match the content
            // type set above.
            out.write(JSONObject.toJSONString(errorMessage).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // If the JSON body cannot be written, the IOException is rethrown as
            // IllegalArgumentException. Because this runs from inside export's catch block, that
            // exception leaves the handler uncaught.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
