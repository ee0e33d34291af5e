/*
 * Serves a single GET that lists a template's operation-log entries from TemplateOprtLogService.
 * It logs any RuntimeException and turns it into the base class's exception response.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.TemplateOprtLogEntity;
import com.torvevio.platform.kuiper.starter.service.TemplateOprtLogService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Api("TemplateOprtLogController")
@RestController
@RequestMapping("/v1/kuiper/templates/oprtLog")
public class TemplateOprtLogController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateOprtLogController.class);

    @Autowired
    private TemplateOprtLogService templateOprtLogService;

    @GetMapping(value = "/findByTemplateId")
    public ResponseModel findByTemplateId(@ApiParam(name = "templateId", value = "表单模板id") String templateId) {
        try {
            Set<TemplateOprtLogEntity> result = this.templateOprtLogService.findByTemplateId(templateId);
            // The names "template" and "oprtUser" are passed as an explicit array, where the other
            // controllers list their names as separate arguments.
            return this.buildHttpResultW(result, new String[]{"template", "oprtUser"});
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
