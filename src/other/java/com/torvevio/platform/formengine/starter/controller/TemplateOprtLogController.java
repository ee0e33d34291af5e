/*
 * Returns the operation log entries recorded for one form template through a single GET endpoint.
 * The handler asks TemplateOprtLogService for the entries and passes them, with the template and
 * oprtUser association names, to the inherited buildHttpReslutW. On any Exception it logs the
 * error and returns the inherited exception response.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.TemplateOprtLogEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.TemplateOprtLogService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api("TemplateOprtLogController")
@RestController
@RequestMapping(value = "/v1/formengine/templates/oprtLog")
public class TemplateOprtLogController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateOprtLogController.class);

    @Autowired
    private TemplateOprtLogService templateOprtLogService;

    @RequestMapping(value = "/findByTemplateId", method = RequestMethod.GET)
    public ResponseModel findByTemplateId(
            @ApiParam(name = "templateId", value = "表单模板id") String templateId
    ) {
        try {
            // The result is a Set, so ordering and duplicates are decided by the service; nothing
            // is sorted here.
            Set<TemplateOprtLogEntity> result = templateOprtLogService.findByTemplateId(templateId);
            return this.buildHttpReslutW(result, new String[]{"template", "oprtUser"});
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }
}
