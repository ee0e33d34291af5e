/*
 * Exposes data-view REST endpoints. Each handler forwards its query parameters or JSON body to the
 * injected DataViewService and wraps the service result with the BaseController response builders.
 * Lookup handlers pass one association name with the result to buildHttpResultW, while the
 * analysis and detail handlers pass the combined name lists. Every handler except exportExcel
 * returns a ResponseModel: on failure it logs the error and returns the exception-built response
 * instead of propagating it. That failure is a RuntimeException in most handlers and any Exception
 * in moveGroup. exportExcel instead writes an .xlsx file straight to the servlet response.
 */
package com.torvevio.platform.core.controller.dataview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.service.dataview.DataViewService;
import com.torvevio.platform.core.service.dataview.ExcelExportTemplate;
import com.torvevio.platform.core.service.dataview.model.ExecuteParamModel;
import com.torvevio.platform.core.vo.dataview.DataviewExportExcelFieldVo;
import com.fasterxml.jackson.core.type.TypeReference;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.security.Principal;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * DataViewEntity的接口类 <br/>
 * 相关的增删改查控制请参考 {@link BaseController}
 *
 */
@RestController
@RequestMapping("/v1/nebula/dataViews")
public class DataViewController extends BaseController {

    /**
     * 日志记录器
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataViewController.class);
    /**
     * These association names are handed to buildHttpResultW together with a result. Each
     * single-association lookup passes only the constant that matches its query, so renaming a
     * constant changes what every handler using it sends.
     */
    private static final String DATASOURCE_PARAM_NAME = "dataSource";
    private static final String GROUP_PARAM_NAME = "dataViewGroup";
    private static final String FIELDS_PARAM_NAME = "fields";
    private static final String FILTERS_PARAM_NAME = "filters";
    private static final String SYSTEM_PARAM_NAME = "systemFilters";

    /**
     * The combined list used by both SQL analysis handlers. It holds the five top-level names and
     * lacks the dotted entry found in FIELD_FILTERS_F.
     */
    private static final String[] FIELD_FILTERS = new String[]{DATASOURCE_PARAM_NAME, GROUP_PARAM_NAME, FIELDS_PARAM_NAME, FILTERS_PARAM_NAME, SYSTEM_PARAM_NAME};
    /**
     * Used only by findDetailsByCode. Beside the five top-level names it holds the dotted entry
     * "filters.field", which names a property beneath the filters association.
     */
    private static final String[] FIELD_FILTERS_F = new String[]{DATASOURCE_PARAM_NAME, GROUP_PARAM_NAME, FIELDS_PARAM_NAME, FILTERS_PARAM_NAME, FILTERS_PARAM_NAME + ".field", SYSTEM_PARAM_NAME};

    /**
     * DataViewEntity模块的service接口，主要用于 DataViewEntity模块中的增删改查的接口服务。
     */
    @Autowired
    private DataViewService dataViewEntityService;

    /**
     * Supplies only the base name of the exported workbook; exportExcel appends the .xlsx
     * extension itself.
     */
    @Autowired
    private ExcelExportTemplate excelExportTemplate;


    /**
     * 相关的创建过程，http接口。<br/>
     * <p>
     * 请注意该创建过程除了可以创建dataViewEntity中的基本信息以外，还可以对dataViewEntity中属于OneToMany关联的明细信息一同进行创建。
     * </p>
     *
     * @param dataViewEntity
     * @return
     */
    @ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建" +
            "dataViewEntity中的基本信息以外，还可以对dataViewEntity中属于OneToMany关联的明细信息一" +
            "同进行创建注意：创建操作传入的dataViewEntityJSON对象，其主键信息不能有值，服务端将会自" +
            "动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
    @PostMapping(value = "")
    public ResponseModel create(@RequestBody @ApiParam(name = "dataViewEntity", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建" +
            "dataViewEntity中的基本信息以外，还可以对dataViewEntity中属于OneToMany关联的明细信息一" +
            "同进行创建注意：创建操作传入的dataViewEntityJSON对象，其主键信息不能有值，服务端将会自" +
            "动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewEntity dataViewEntity) {
        try {
            // 执行对象创建，返回创建成功后的对象到前端
            DataViewEntity current = this.dataViewEntityService.create(dataViewEntity, false);
            // The created entity is wrapped without any association names, unlike the lookup
            // handlers further down.
            return this.buildHttpResultW(current);
        } catch (RuntimeException e) {
            // Logging comes before building the error response, so the stack trace is kept on the
            // server while the caller only receives the built ResponseModel.
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }


    /**
     * 相关的更新过程，http接口。<br/>
     * <p>
     * <p>
     * 请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程</p>
     * <p>
     * 注意：修改操作传入的dataViewEntityJSON对象，其主键信息必须有值，服务端将会验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）
     * </p>
     *
     * @param dataViewEntity
     * @return
     */
    @ApiOperation(value = "相关的更新过程，http接口。请注意该更新过程只会更新" +
            "在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要" +
            "开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewEntityJSON对象，" +
            "其主键信息必须有值，服务端将会验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
    @PatchMapping(value = "")
    public ResponseModel update(@RequestBody @ApiParam(name = "dataViewEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新" +
            "在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要" +
            "开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewEntityJSON对象，" +
            "其主键信息必须有值，服务端将会验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewEntity dataViewEntity) {
        try {
            // The controller makes no check on the body before delegating, so any validation of
            // the primary key has to happen in the service.
            DataViewEntity current = this.dataViewEntityService.update(dataViewEntity);
            return this.buildHttpResultW(current);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 按照数据源code查询DataViewEntity<br/>
     * 关联数据源ID
     *
     * @param dataSourceCode
     * @return
     */
    @ApiOperation(value = "按照数据源code查询DataViewEntity")
    @ApiImplicitParam(name = "dataSourceCode", value = "按照数据源ID查询DataViewEntity", required = true)
    @RequestMapping(value = "/findByDataSourceCode", method = RequestMethod.GET)
    public ResponseModel findByDataSourceCode(@RequestParam(required = false) @ApiParam(value = "数据源code") String dataSourceCode) {
        try {
            // The parameter is optional, so when the query omits it the service receives null. The
            // returned JSONArray is wrapped without association names.
            JSONArray jsonArr = this.dataViewEntityService.findByDataSourceCode(dataSourceCode);
            return this.buildHttpResultW(jsonArr);

        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 按照数据源ID查询DataViewEntity<br/>
     * 关联数据源
     *
     * @param datasourceId
     * @return
     */
    @ApiOperation(value = "按照数据源ID查询DataViewEntity")
    @ApiImplicitParam(name = "dataSourceId", value = "按照数据源ID查询DataViewEntity", required = true)
    @RequestMapping(value = "/findByDataSource", method = RequestMethod.GET)
    public ResponseModel findByDataSource(@RequestParam("dataSourceId") @ApiParam(value = "数据源ID") String datasourceId) {
        try {
            List<DataViewEntity> result = this.dataViewEntityService.findByDataSource(datasourceId);
            // Only the dataSource name is passed. The list is therefore wrapped with a different
            // name list than findDetailsByCode, which passes all five names plus filters.field.
            return this.buildHttpResultW(result, DATASOURCE_PARAM_NAME);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 按照数据库分组查询DataViewEntity<br/>
     * 关联数据库分组
     *
     * @param datasourceId
     * @return
     */
    @ApiOperation(value = "按照数据库分组查询DataViewEntity")
    @ApiImplicitParam(name = "dataViewGroupId", value = "按照数据库分组查询DataViewEntity", required = true)
    @RequestMapping(value = "/findByDataViewGroup", method = RequestMethod.GET)
    public ResponseModel findByDataViewGroup(@RequestParam("dataViewGroupId") @ApiParam(value = "数据库分组") String datasourceId) {
        try {
            // The variable named datasourceId holds the value of the dataViewGroupId request
            // parameter, not a data source ID.
            List<DataViewEntity> result = this.dataViewEntityService.findByDataViewGroup(datasourceId);
            return this.buildHttpResultW(result, GROUP_PARAM_NAME);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 按照结构字段查询DataViewEntity<br/>
     * 关联结构字段
     *
     * @param datasourceId
     * @return
     */
    @ApiOperation(value = "按照结构字段查询DataViewEntity")
    @ApiImplicitParam(name = "filtersId", value = "按照结构字段查询DataViewEntity", required = true)
    @RequestMapping(value = "/findByFields", method = RequestMethod.GET)
    public ResponseModel findByFields(@RequestParam("fieldsId") @ApiParam(value = "结构字段") String datasourceId) {
        try {
            // Binding uses the @RequestParam name fieldsId, not the Swagger annotation's name.
            // Because the parameter is required by default, a request without fieldsId is rejected
            // by Spring before this method runs.
            DataViewEntity result = this.dataViewEntityService.findByFields(datasourceId);
            return this.buildHttpResultW(result, FIELDS_PARAM_NAME);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 按照过滤筛选字段查询DataViewEntity<br/>
     * 关联过滤筛选字段
     *
     * @param datasourceId
     * @return
     */
    @ApiOperation(value = "按照过滤筛选字段查询DataViewEntity")
    @ApiImplicitParam(name = "filtersId", value = "按照过滤筛选字段查询DataViewEntity", required = true)
    @RequestMapping(value = "/findByFilters", method = RequestMethod.GET)
    public ResponseModel findByFilters(@RequestParam("filtersId") @ApiParam(value = "过滤筛选字段") String datasourceId) {
        try {
            DataViewEntity result = this.dataViewEntityService.findByFilters(datasourceId);
            return this.buildHttpResultW(result, FILTERS_PARAM_NAME);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 按照系统查询字段查询DataViewEntity<br/>
     * 关联系统查询字段
     *
     * @param datasourceId
     * @return
     */
    @ApiOperation(value = "按照系统查询字段查询DataViewEntity")
    @ApiImplicitParam(name = "systemFiltersId", value = "按照系统查询字段查询DataViewEntity", required = true)
    @RequestMapping(value = "/findBySystemFilters", method = RequestMethod.GET)
    public ResponseModel findBySystemFilters(@RequestParam("systemFiltersId") @ApiParam(value = "系统查询字段") String datasourceId) {
        try {
            // As in the other single-entity lookups, a null from the service goes straight to
            // buildHttpResultW, because this handler makes no not-found check.
            DataViewEntity result = this.dataViewEntityService.findBySystemFilters(datasourceId);
            return this.buildHttpResultW(result, SYSTEM_PARAM_NAME);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 按照数据视图的唯一业务编号信息进行详情查询（包括关联信息）
     *
     * @param code
     * @return
     */
    @ApiOperation(value = "按照数据视图的唯一业务编号信息进行详情查询（包括关联信息）")
    @RequestMapping(value = "/findDetailsByCode", method = RequestMethod.GET)
    public ResponseModel findDetailsByCode(@RequestParam("code") @ApiParam(value = "数据视图的唯一业务编号信息") String code) {
        try {
            DataViewEntity result = this.dataViewEntityService.findDetailsByCode(code);
            // FIELD_FILTERS_F is the only list with filters.field, so this is the one handler that
            // passes a nested filter property along with its result.
            return this.buildHttpResultW(result, FIELD_FILTERS_F);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 第三方数据源语句输出分析
     */
    @ApiOperation(value = "第三方数据源语句输出分析")
    @RequestMapping(value = "/sqlAnalysis", method = RequestMethod.PATCH)
    public ResponseModel sqlAnalysis(@RequestParam("dataSourceCode") @ApiParam("第三方数据源编码") String dataSourceCode,
                                     @RequestBody @ApiParam DataViewEntity dataView) {
        try {
            // This overload takes the third-party data source code plus the view from the body.
            // mainSqlAnalysis below calls the single-argument overload instead. Both handlers
            // return the analysed DataViewEntity wrapped with FIELD_FILTERS.
            DataViewEntity result = this.dataViewEntityService.executeResource(dataSourceCode, dataView);
            return this.buildHttpResultW(result, FIELD_FILTERS);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 主数据源语句输出分析
     */
    @ApiOperation(value = "主数据源语句输出分析")
    @RequestMapping(value = "/mainSqlAnalysis", method = RequestMethod.PATCH)
    public ResponseModel mainSqlAnalysis(@RequestBody @ApiParam DataViewEntity dataView) {
        try {
            DataViewEntity result = this.dataViewEntityService.executeResource(dataView);
            return this.buildHttpResultW(result, FIELD_FILTERS);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Spring joins the mapping "executeQuery" onto the class prefix, giving
     * /v1/nebula/dataViews/executeQuery. This handler uses buildHttpResult rather than
     * buildHttpResultW, so no association names accompany the rows.
     */
    @PostMapping(value = "executeQuery")
    @ApiOperation(value = "执行数据视图")
    public ResponseModel executeQuery(@RequestBody @ApiParam ExecuteParamModel executeParam) {
        try {
            List<JSONObject> list = dataViewEntityService.executeQuery(executeParam);
            return buildHttpResult(list);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Takes the same request model as executeQuery, but the service returns a Spring Data Page.
     * The response therefore carries one page of rows together with its paging information, not
     * the full list.
     */
    @PostMapping(value = "executePageQuery")
    @ApiOperation(value = "执行数据视图分页查询")
    public ResponseModel executePageQuery(@RequestBody @ApiParam ExecuteParamModel executeParam) {
        try {
            Page<JSONObject> page = dataViewEntityService.executePageQuery(executeParam);
            return buildHttpResult(page);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * This method returns nothing. The file is written straight to the servlet response. A
     * RuntimeException or IOException is logged and answered with status 500, but this method
     * adds no error body to the response.
     */
    @PostMapping(value = "exportExcel")
    @ApiOperation(value = "导出数据到excel")
    public void exportExcel(HttpServletRequest request,
                            HttpServletResponse response,
                            @RequestParam(value = "executeParam") String executeParamJson,
                            @RequestParam(value = "exportExcelParams") String exportExcelParamsJson) {

        try {
            // The current principal comes from BaseController and is handed to the service
            // together with the query model and the column list.
            Principal principal = super.getPrincipal();

            // executeParam stays null when the form value is empty or only whitespace. That null
            // reaches both the service and fileName unchanged. A missing parameter never gets
            // here, because both request parameters are required.
            ExecuteParamModel executeParam = null;
            if (StringUtils.isNotBlank(executeParamJson)) {
                executeParam = JsonUtils.json2Obj(executeParamJson, ExecuteParamModel.class);
            }

            // Unlike executeParam, this value is parsed with no blank check. The anonymous
            // TypeReference subclass keeps the element type List<DataviewExportExcelFieldVo>,
            // which a plain List.class would lose to type erasure.
            List<DataviewExportExcelFieldVo> excelFields = JsonUtils.json2Obj(exportExcelParamsJson, new TypeReference<List<DataviewExportExcelFieldVo>>() {
            });
            // The whole workbook is built in memory as a byte array before anything is written. A
            // failure while building it therefore happens before any file output starts.
            byte[] bytes = dataViewEntityService.exportExcel(executeParam, principal, excelFields);
            String fileName = excelExportTemplate.fileName(executeParam);
            // StringUtils.join with no separator simply concatenates, so "sales" becomes
            // "sales.xlsx". A null base name counts as an empty string and gives ".xlsx".
            fileName = StringUtils.join(new String[]{fileName, ".xlsx"});
            super.writeResponseFile(request, response, bytes, fileName);
        } catch (RuntimeException | IOException e) {
            LOGGER.error(e.getMessage(), e);
            // setStatus has no effect once the response is committed. A failure after
            // writeResponseFile has begun streaming may leave the status already sent in place.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Moves a view into another group and answers with a result that carries no payload. This is
     * the one handler that catches any Exception, so checked exceptions from the service also
     * become an error response.
     */
    @ApiOperation(value = "将某视图移动至新的分组下")
    @RequestMapping(value = "/moveGroup", method = RequestMethod.PATCH)
    public ResponseModel moveGroup(@RequestParam("dataViewId") @ApiParam(value = "数据视图ID") String dataViewId,
                                   @RequestParam("dataViewGroupId") @ApiParam(value = "移至分组ID") String dataViewGroupId) {
        try {
            dataViewEntityService.moveGroup(dataViewId, dataViewGroupId);
            return buildHttpResult();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Both values are query parameters. When authCode is omitted, null is passed to the service.
     * The result is a Set of field names, so the response holds each name at most once.
     */
    @GetMapping("findFieldsByCodeAndAuthCode")
    @ApiOperation(value = "根据数据视图和指定权限预言执行结果的字段", notes = "权限编码不传或传空则返回数据视图的所有字段")
    public ResponseModel findFieldsByCodeAndAuthCode(@RequestParam @ApiParam(value = "数据视图编码", required = true) String code,
                                                     @RequestParam(required = false) @ApiParam(value = "权限编码") String authCode) {
        try {
            Set<String> fields = dataViewEntityService.findFieldsByCodeAndAuthCode(code, authCode);
            return this.buildHttpResultW(fields);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
