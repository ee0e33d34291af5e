/*
 * Exposes three endpoints over TemplateMigrateImportAnalysisService for the pre-analysis of an
 * uploaded migration file. One lists the analyses of an upload record, one fetches a single
 * analysis with its detail, and one runs a new analysis. Each calls a single service method and
 * passes the result to the inherited buildHttpResultW together with the same three property-name
 * constants. Each turns any RuntimeException into a logged error response through
 * buildHttpResultForException. The controller keeps no state between requests beyond the injected
 * service.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.TemplateMigrateImportAnalysisEntity;
import com.torvevio.platform.kuiper.starter.service.migrate.TemplateMigrateImportAnalysisService;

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
@RequestMapping("/v1/formengine/migrationImportAnalysis")
public class TemplateMigrateImportAnalysisController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateMigrateImportAnalysisController.class);
    /**
     * Every endpoint here passes these three names to buildHttpResultW, so changing one changes
     * the responses of all three endpoints at once.
     */
    private static final String TEMPLATE_MIGRATE_IMPORTENTITY = "templateMigrateImportEntity";
    private static final String EXECUTOR = "executor";
    private static final String ANALYSIS_ITEMENTITIES = "analysisItemEntities";

    @Autowired
    private TemplateMigrateImportAnalysisService templateMigrateImportAnalysisService;

    @ApiOperation(value = "根据上传文件记录ID，查询该上传记录关联的预先分析结果")
    @RequestMapping(value = "/findByImportId", method = RequestMethod.GET)
    public ResponseModel findByImportId(
            @RequestParam(name = "templateMigrateImportId")
            @ApiParam(name = "templateMigrateImportId", value = "上传记录ID") String templateMigrateImportId
    ) {
        try {
            // Looked up by upload record ID, so this can yield several analyses, and the whole
            // list goes to buildHttpResultW.
            List<TemplateMigrateImportAnalysisEntity> analysisEntities = this.templateMigrateImportAnalysisService.findByImport(templateMigrateImportId);
            return super.buildHttpResultW(analysisEntities, TEMPLATE_MIGRATE_IMPORTENTITY, EXECUTOR, ANALYSIS_ITEMENTITIES);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据预分析ID，查询该预分析结果，包含本次分析模板明细")
    @RequestMapping(value = "/findDetailById", method = RequestMethod.GET)
    public ResponseModel findDetailById(
            @RequestParam(name = "analysisId")
            @ApiParam(name = "analysisId", value = "预分析ID") String analysisId
    ) {
        try {
            // Unlike findByImportId, this looks up by analysis ID and returns one entity rather
            // than a list.
            TemplateMigrateImportAnalysisEntity analysisEntity = this.templateMigrateImportAnalysisService.findDetailById(analysisId);
            return super.buildHttpResultW(analysisEntity, TEMPLATE_MIGRATE_IMPORTENTITY, EXECUTOR, ANALYSIS_ITEMENTITIES);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据上传文件记录ID，执行预分析，并保存分析结果")
    @RequestMapping(value = "/analysis", method = RequestMethod.POST)
    public ResponseModel analysis(
            @RequestParam(name = "templateMigrateImportId")
            @ApiParam(name = "templateMigrateImportId", value = "上传记录ID") String templateMigrateImportId
    ) {
        try {
            // Mapped to POST, unlike the two lookups, because it runs the analysis through the
            // service; the entity the service returns is what the response carries.
            TemplateMigrateImportAnalysisEntity analysisEntity = this.templateMigrateImportAnalysisService.analysis(templateMigrateImportId);
            return super.buildHttpResultW(analysisEntity, TEMPLATE_MIGRATE_IMPORTENTITY, EXECUTOR, ANALYSIS_ITEMENTITIES);
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught, and the endpoint then answers with the error
            // model instead of a result.
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
