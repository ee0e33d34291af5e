/*
 * Serves the pre-analysis step of template import. It can run an analysis on an uploaded migration
 * record, and it can read stored results back either by upload record or by analysis id. Each
 * handler calls TemplateMigrateImportAnalysisService once and passes the result to the inherited
 * buildHttpReslutW. All three pass the same association names: the import record, the executor and
 * the analysis items. Any Exception is logged and turned into the inherited exception response.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportAnalysisEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.migrate.TemplateMigrateImportAnalysisService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("TemplateMigrateImportAnalysisController")
@RestController
@RequestMapping(value = "/v1/formengine/migrationImportAnalysis")
public class TemplateMigrateImportAnalysisController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMigrateImportAnalysisController.class);

    @Autowired
    private TemplateMigrateImportAnalysisService templateMigrateImportAnalysisService;


    @ApiOperation(value = "根据上传文件记录ID，查询该上传记录关联的预先分析结果")
    @RequestMapping(value = "/findByImportId", method = RequestMethod.GET)
    public ResponseModel findByImportId(
            @RequestParam(name = "templateMigrateImportId") @ApiParam(name = "templateMigrateImportId", value = "上传记录ID") String templateMigrateImportId) {
        try {
            // For one upload record the service returns a list of analyses. The association names
            // are given here as an explicit array, while the other two handlers pass identical
            // names as varargs.
            List<TemplateMigrateImportAnalysisEntity> analysisEntities = templateMigrateImportAnalysisService.findByImport(templateMigrateImportId);
            return this.buildHttpReslutW(
                    analysisEntities,
                    new String[]{"templateMigrateImportEntity", "executor", "analysisItemEntities"}
            );
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    @ApiOperation(value = "根据预分析ID，查询该预分析结果，包含本次分析模板明细")
    @RequestMapping(value = "/findDetailById", method = RequestMethod.GET)
    public ResponseModel findDetailById(
            @RequestParam(name = "analysisId") @ApiParam(name = "analysisId", value = "预分析ID") String analysisId) {
        try {
            // Reads one stored analysis by its own id; nothing is re-run.
            TemplateMigrateImportAnalysisEntity analysisEntity = templateMigrateImportAnalysisService.findDetailById(analysisId);
            return this.buildHttpReslutW(
                    analysisEntity,
                    "templateMigrateImportEntity", "executor", "analysisItemEntities"
            );
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }

    /**
     * This is a POST because the service both performs the analysis and saves its result. The only
     * input is the upload record id; how a repeated call for the same record is handled is left to
     * the service.
     */
    @ApiOperation(value = "根据上传文件记录ID，执行预分析，并保存分析结果")
    @RequestMapping(value = "/analysis", method = RequestMethod.POST)
    public ResponseModel analysis(
            @RequestParam(name = "templateMigrateImportId") @ApiParam(name = "templateMigrateImportId", value = "上传记录ID") String templateMigrateImportId) {
        try {
            TemplateMigrateImportAnalysisEntity analysisEntity = templateMigrateImportAnalysisService.analysis(templateMigrateImportId);
            return this.buildHttpReslutW(
                    analysisEntity,
                    "templateMigrateImportEntity", "executor", "analysisItemEntities"
            );
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpReslutForException(e);
        }
    }
}
