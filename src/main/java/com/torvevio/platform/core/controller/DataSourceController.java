/*
 * Exposes REST endpoints under /v1/kuiper/dataSources for managing external data source records.
 * Writes (create, update, enable or disable, delete) and the connection check go through the
 * dynamic data source manager. Reads go through the data source service, and SQL execution goes
 * through the executor. Every handler except the executor endpoint wraps its call in try/catch:
 * failures become the inherited exception response, and successes use the inherited result
 * builders, with or without a payload.
 */
package com.torvevio.platform.core.controller;

import com.torvevio.platform.core.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.repository.dynamic.DynamicDataSourceExecutor;
import com.torvevio.platform.core.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.core.service.dataview.DataSourceService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 提供第三方数据源相关的界面层操作服务
 *
 */
@RestController
@RequestMapping("/v1/kuiper/dataSources")
public class DataSourceController extends BaseController{

    /**
     * Used only by the three read endpoints: lookup by code, lookup by id, and list all.
     */
    @Autowired
    private DataSourceService dataSourceService;

    /**
     * Used by create, update, the status change, delete and the connection check, so all state
     * changes to data sources pass through it.
     */
    @Autowired
    private DynamicDataSourceManager dynamicDataSourceManager;

    /**
     * Used only by the executor endpoint.
     */
    @Autowired
    private DynamicDataSourceExecutor dynamicDataSourceExecutor;

    /**
     * 相关的创建过程，http接口。请注意该创建过程除了可以创建dataSourceEntity中的基本信息以外，还可以对dataSourceEntity中属于OneToMany关联的明细信息一同进行创建
     * 注意：创建操作传入的dataSourceEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）
     *
     * @param dataSource
     *            第三方数据源对象
     * @return 返回值是一个包含通用返回结构体，该结构体中包括第三方数据源内容
     */
    @ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataSourceEntity中的基本信息以外，还可以对dataSourceEntity中属于OneToMany关联的明细信息一同进行创建" + "注意：创建操作传入的dataSourceEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
    @PostMapping("")
    public ResponseModel create(
            @RequestBody
            @ApiParam(name = "dataSource", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataSourceEntity中的基本信息以外，还可以对dataSourceEntity中属于OneToMany关联的明细信息一同进行创建" + "注意：创建操作传入的dataSourceEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataSourceEntity dataSource) {
        // Any exception from the manager, such as a rejected body, is caught here and returned as
        // an error response instead of reaching the framework.
        try {
            // The entity returned by the manager, not the request body, is what gets wrapped, so
            // server-assigned values such as the key appear in the response.
            DataSourceEntity currentDataSource = this.dynamicDataSourceManager.create(dataSource);
            return buildHttpReslutW(currentDataSource);
        } catch (Exception e) {
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程
     * 注意：修改操作传入的dataSourceEntityJSON对象，其主键信息必须有值，服务端将会验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）
     *
     * @param dataSource
     *            第三方数据源对象
     * @return 返回值是一个包含通用返回结构体，该结构体中包括第三方数据源内容
     */
    @ApiOperation(value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程" + "注意：修改操作传入的dataSourceEntityJSON对象，其主键信息必须有值，服务端将会验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
    @PutMapping("")
    public ResponseModel update(
            @RequestBody
            @ApiParam(name = "dataSource", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程" + "注意：修改操作传入的dataSourceEntityJSON对象，其主键信息必须有值，服务端将会验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataSourceEntity dataSource) {
        try {
            // Same flow as create: the manager's returned entity is wrapped, and any exception
            // becomes an error response.
            DataSourceEntity currentDataSource = this.dynamicDataSourceManager.update(dataSource);
            return buildHttpReslutW(currentDataSource);
        } catch (Exception e) {
            return buildHttpReslutForException(e);
        }
    }
    /**
     * 根据数据源编号执行SQL
     */
    @PatchMapping("/executor")
    public ResponseModel executor(String dataSourceCode) {
        // The parameter has no annotation, so Spring binds it from a request parameter of the same
        // name, and it may be null when absent. This call sits outside any try/catch, so an
        // exception here propagates out of the method rather than going through
        // buildHttpReslutForException.
        this.dynamicDataSourceExecutor.executeSQL(dataSourceCode);
        // Only a payload-free success result is returned; nothing from the execution is passed
        // back.
        return buildHttpReslut();
    }


    /**
     * * 修改指定的数据源状态---(启用、禁用)
     * @param code 数据源编码
     * @param status 1：启；其它值为禁用
     * @return 返回通用返回结果
     */
    @ApiOperation(value = "修改指定的数据源状态---(启用、禁用)")
    @RequestMapping(value = "/updateStatus/{dataSourceCode}", method = RequestMethod.PATCH)
    public ResponseModel updateStatus(@PathVariable("dataSourceCode") String code, @ApiParam(name="tstatus",value="1：启；0和其它值为禁用") @RequestParam("tstatus") Integer status){
        try {
            // tstatus is a required request parameter, so status is not null here. The Integer is
            // unboxed for the comparison. For example, tstatus=1 enables the source.
            if(status == 1){
                this.dynamicDataSourceManager.enable(code);
            }else{
                // Any value other than 1, for example 0 or 2, disables the source.
                this.dynamicDataSourceManager.disable(code);
            }
            return buildHttpReslut();
        } catch (Exception e) {
            return buildHttpReslutForException(e);
        }
    }

    /**
     * * 删除一个数据源，无论这个数据源的状态如何、是否正在工作
     * @param code 数据源编码
     * @return 返回通用返回结果
     */
    @ApiOperation(value = "删除一个数据源，无论这个数据源的状态如何、是否正在工作")
    @RequestMapping(value = "/{dataSourceCode}", method = RequestMethod.DELETE)
    public ResponseModel delete(@PathVariable("dataSourceCode") String code){
        try {
            // Removal is keyed by code alone, and this handler does no status check before calling
            // the manager.
            this.dynamicDataSourceManager.delete(code);
            return buildHttpReslut();
        } catch (Exception e) {
            return buildHttpReslutForException(e);
        }
    }

    /**
     * The check reports failure by throwing, so a success result means the manager's connection
     * attempt with the described settings went through. A failure comes back as the exception
     * response.
     */
    @ApiOperation(value = "检查指定的数据源是否可用。检查方式就是用dataSource对象描述的信息基于最原始的java jdbc连接进行操作。 如果当前连接成功，则测试成功。"
        , notes = "如果连接过程出现问题，则抛出运行时异常")
    @PostMapping("/validate")
    public ResponseModel validate(
            @RequestBody
            @ApiParam(name = "dataSource", value = "数据源对象描述") DataSourceEntity dataSource) {
        try {
            // The body is passed straight to the check, and only its outcome matters: nothing is
            // returned in the response on success.
            this.dynamicDataSourceManager.check(dataSource);
            return buildHttpReslut();
        } catch (Exception e) {
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 按照数据源编号进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。
     *
     * @return 返回的是当前数据源编号对应的明细对象
     */
    @ApiOperation(value = "按照数据源编号进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
    @RequestMapping(value = "/findDetailsByCode", method = RequestMethod.GET)
    public ResponseModel findDetailsByCode(
            @RequestParam("code")
            @ApiParam(value = "数据源编号") String code) {
        try {
            // Whatever the service returns for this code is wrapped unchanged, including its
            // associated details.
            DataSourceEntity dataSource = dataSourceService.findDetailsByCode(code);
            return buildHttpReslutW(dataSource);
        } catch (Exception e) {
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。
     *
     * @return 返回的是当前主键对应的明细对象
     */
    @ApiOperation(value = "按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
    @RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
    public ResponseModel findDetailsById(
            @RequestParam("id")
            @ApiParam(value = "主键") String id) {
        try {
            // Same as the code lookup, but keyed by primary key.
            DataSourceEntity dataSource = dataSourceService.findDetailsById(id);
            return buildHttpReslutW(dataSource);
        } catch (Exception e) {
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 查找当前记录的所有第三方数据源信息
     *
     * @return 查找当前记录的所有第三方数据源对象。
     */
    @ApiOperation(value = "查找当前记录的所有第三方数据源信息")
    @RequestMapping(value = "", method = RequestMethod.GET)
    public ResponseModel findAll() {
        try {
            // The full list is returned in one response, with no paging or filtering.
            List<DataSourceEntity> dataSources = dataSourceService.findAll();
            return buildHttpReslutW(dataSources);
        } catch (Exception e) {
            return buildHttpReslutForException(e);
        }
    }
}
