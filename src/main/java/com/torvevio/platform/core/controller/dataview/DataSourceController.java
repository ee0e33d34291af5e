/*
 * Exposes REST endpoints under /v1/nebula/dataSources for managing data source records. Requests
 * that change a data source or test its connection go to DynamicDataSourceManager, while lookups
 * and listings go to DataSourceService. Each handler wraps its single call in a try/catch on
 * RuntimeException, logs the failure and turns it into an error ResponseModel through
 * BaseController helpers. Successful calls answer with buildHttpResultW when there is a payload
 * and buildHttpResult when there is none. The controller holds no state of its own beyond the two
 * injected beans.
 */
package com.torvevio.platform.core.controller.dataview;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.core.service.dataview.DataSourceService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户数据源信息管理Controller
 */
@RestController
@RequestMapping(value = "/v1/nebula/dataSources")
public class DataSourceController extends BaseController {

    /**
     * Used only inside catch blocks, to record each failure's message together with its stack
     * trace.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceController.class);

    /**
     * Serves the read-only endpoints: lookup by code, the full list and the paged query.
     */
    @Autowired
    private DataSourceService dataSourceService;
    /**
     * Serves the endpoints that change data sources (create, update, enable, disable, delete) and
     * the connection check.
     */
    @Autowired
    private DynamicDataSourceManager dynamicDataSourceManager;

    /**
     * 相关的创建过程，http接口。请注意该创建过程除了可以创建dataSourceEntity中的基本信息以外，还可以对dataSourceEntity
     * 中属于OneToMany关联的明细信息一同进行创建注意：创建操作传入的dataSourceEntityJSON对象，其主键信息不能有值，服务端将会
     * 自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）
     *
     * @param dataSource 数据源对象描述
     * @return 创建成功后返回的数据源对象
     */
    @ApiOperation(
            value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataSourceEntity中的基本信息以外，还可以对dataSourceEntity"
                    + "中属于OneToMany关联的明细信息一同进行创建"
                    + "注意：创建操作传入的dataSourceEntityJSON对象，其主键信息不能有值，服务端将会"
                    + "自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
    )
    @PostMapping("")
    public ResponseModel create(
            @RequestBody @ApiParam(
                    name = "dataSource", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataSourceEntity中的基本信息以外，还可以对dataSourceEntity"
                    + "中属于OneToMany关联的明细信息一同进行创建"
                    + "注意：创建操作传入的dataSourceEntityJSON对象，其主键信息不能有值，服务端将会"
                    + "自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
            ) DataSourceEntity dataSource) {
        try {
            // The deserialized body goes to the manager unchanged, and the entity the manager
            // returns is what the client receives.
            DataSourceEntity currentDataSource = this.dynamicDataSourceManager.create(dataSource);
            return this.buildHttpResultW(currentDataSource);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            // Because the exception is caught here, the client gets a ResponseModel error body
            // instead of Spring's default error handling. Exceptions other than RuntimeException
            // are not caught and would propagate.
            return buildHttpResultForException(e);
        }
    }

    /**
     * 相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataSourceEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）
     *
     * @param dataSource 数据源对象描述
     * @return 创建成功后返回的数据源对象
     */
    @ApiOperation(
            value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
                    + "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程"
                    + "注意：修改操作传入的dataSourceEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。"
                    + "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
    )
    @PutMapping("")
    public ResponseModel update(
            @RequestBody @ApiParam(
                    name = "dataSource", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
                    + "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程"
                    + "注意：修改操作传入的dataSourceEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。"
                    + "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）"
            ) DataSourceEntity dataSource) {
        try {
            // Same flow as create: the body is passed through and the manager's result is wrapped
            // into the response.
            DataSourceEntity currentDataSource = this.dynamicDataSourceManager.update(dataSource);
            return this.buildHttpResultW(currentDataSource);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * 修改指定的数据源状态---(启用、禁用)
     *
     * @param dataSourceCode 数据源编号
     * @param tstatus 1：启用；0和其它值为禁用
     */
    @ApiOperation(value = "修改指定的数据源状态---(启用、禁用)")
    @RequestMapping(value = "/updateStatus/{dataSourceCode}", method = RequestMethod.PATCH)
    public ResponseModel updateStatus(
            @PathVariable("dataSourceCode") String dataSourceCode,
            @ApiParam(name = "tstatus", value = "1：启；0和其它值为禁用") @RequestParam("tstatus") Integer tstatus) {
        try {
            // The Integer is unboxed before comparison, so this compares values rather than
            // references. For example, tstatus=1 enables the source, while 0, 2 or -1 all take the
            // disable branch.
            if (tstatus == 1) {
                dynamicDataSourceManager.enable(dataSourceCode);
            } else {
                dynamicDataSourceManager.disable(dataSourceCode);
            }
            // No payload is returned; success is signalled only by reaching this line without an
            // exception.
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * 删除一个数据源，无论这个数据源的状态如何、是否正在工作
     *
     * @param dataSourceCode 数据源编号
     */
    @ApiOperation(value = "删除一个数据源，无论这个数据源的状态如何、是否正在工作")
    @RequestMapping(value = "/{dataSourceCode}", method = RequestMethod.DELETE)
    public ResponseModel delete(
            @PathVariable("dataSourceCode") String dataSourceCode) {
        try {
            // Deletion is keyed by the code from the URL path, not by a primary key.
            dynamicDataSourceManager.delete(dataSourceCode);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }


    /**
     * 检查指定的数据源是否可用。检查方式就是用dataSource对象描述的信息基于最原始的java
     * jdbc连接进行操作。
     * 如果当前连接成功，则测试成功。
     *
     * @param dataSource 数据源对象描述
     */
    @ApiOperation(value = "检查指定的数据源是否可用。检查方式就是用dataSource对象描述的信息基于最原始的java "
            + "jdbc连接进行操作。"
            + " "
            + "如果当前连接成功，则测试成功。", notes = "如果连接过程出现问题，则抛出运行时异常")
    @PostMapping("/validate")
    public ResponseModel validate(
            @RequestBody @ApiParam(name = "dataSource", value = "数据源对象描述") DataSourceEntity dataSource) {
        try {
            // The check's outcome is carried entirely by exceptions. If no RuntimeException is
            // thrown the response reports success, otherwise the catch block reports the failure.
            this.dynamicDataSourceManager.check(dataSource);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 按照数据源编号进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。
     *
     * @param code 数据源编号
     */
    @ApiOperation(value = "按照数据源编号进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
    @RequestMapping(value = "/findDetailsByCode", method = RequestMethod.GET)
    public ResponseModel findDetailsByCode(
            @RequestParam("code") @ApiParam(value = "数据源编号") String code) {
        try {
            // The entity found for the code is wrapped as returned, with no extra handling here
            // for a code that matches nothing.
            DataSourceEntity dataSource = dataSourceService.findDetailsByCode(code);
            return buildHttpResultW(dataSource);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查找当前记录的所有第三方数据源信息")
    @RequestMapping(value = "", method = RequestMethod.GET)
    public ResponseModel findAll() {
        try {
            // Returns every record in one list without paging; findByConditons is the paged
            // alternative.
            List<DataSourceEntity> dataSources = dataSourceService.findAll();
            return buildHttpResultW(dataSources);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The relative path is appended to the class-level mapping, giving
     * /v1/nebula/dataSources/findByConditons.
     */
    @GetMapping("findByConditons")
    @ApiOperation(value = "根据条件分页查询")
    public ResponseModel findByConditons(@RequestParam(required = false) @ApiParam("数据库编号") String code, @PageableDefault(50) Pageable pageable) {
        try {
            // Builds a probe entity whose only populated field is the code, used as the query
            // condition.
            DataSourceEntity dataSource = new DataSourceEntity();
            // Because the parameter is optional, the code is null when the client leaves it out.
            dataSource.setCode(code);
            // When the request gives no size, @PageableDefault(50) sets the page size to 50. For
            // example, a request with only page=2 asks for the third page of 50 entries.
            Page<DataSourceEntity> page = dataSourceService.findByConditions(dataSource, pageable);
            // The whole Page object is returned, so the response carries paging metadata such as
            // totals along with the content.
            return buildHttpResultW(page);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
