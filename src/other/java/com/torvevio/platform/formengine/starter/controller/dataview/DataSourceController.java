/*
 * Exposes HTTP endpoints under /v1/dataSources for managing data source definitions. Writes,
 * status changes, deletion and connection checks go through the dynamic data source manager, while
 * lookups go through the data source service and SQL execution for a code goes through the
 * executor. Every handler except executor catches any exception and returns a response model built
 * from it, so callers get an error response instead of a propagated failure. The three injected
 * collaborators are the only state the handlers share, and no endpoint depends on another being
 * called first.
 */
package com.torvevio.platform.formengine.starter.controller.dataview;

import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.starter.controller.BaseController;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.repository.dynamic.DynamicDataSourceExecutor;
import com.torvevio.platform.formengine.starter.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.formengine.starter.service.dataview.DataSourceService;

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

@RestController
@RequestMapping("/v1/dataSources")
public class DataSourceController extends BaseController {

  /**
   * Used only by the three read endpoints, findDetailsByCode, findDetailsById and findAll.
   */
  @Autowired
  private DataSourceService dataSourceService;

  /**
   * Handles every write path: create, update, enable, disable, delete and the connection check.
   */
  @Autowired
  private DynamicDataSourceManager dynamicDataSourceManager;

  /**
   * Used only by the PATCH /executor endpoint.
   */
  @Autowired
  private DynamicDataSourceExecutor dynamicDataSourceExecutor;

  @ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataSourceEntity中的基本信息以外，"
      + "还可以对dataSourceEntity中属于OneToMany关联的明细信息一同进行创建"
      + "注意：创建操作传入的dataSourceEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。"
      + "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
  @PostMapping("")
  public ResponseModel create(
      @RequestBody @ApiParam(name = "dataSource", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataSourceEntity中的基本信息以外，"
          + "还可以对dataSourceEntity中属于OneToMany关联的明细信息一同进行创建"
          + "注意：创建操作传入的dataSourceEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。"
          + "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataSourceEntity dataSource) {
    // The request entity goes to the manager as received. The entity the manager returns, not the
    // input, is wrapped into the response, so values the server assigns on creation appear in the
    // reply.
    try {
      DataSourceEntity currentDataSource = dynamicDataSourceManager.create(dataSource);
      return buildHttpReslutW(currentDataSource);
    } catch (Exception e) {
      return buildHttpReslutForException(e);
    }
  }

  @ApiOperation(value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，" +
      "包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，" +
      "虽然也会传入，但需要开发人员自行在Service层完善其更新过程" +
      "注意：修改操作传入的dataSourceEntityJSON对象，其主键信息必须有值，服务端将会验证这个主键值是否已经存在。" +
      "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
  @PutMapping("")
  public ResponseModel update(
      @RequestBody @ApiParam(name = "dataSource", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，" +
          "包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，" +
          "虽然也会传入，但需要开发人员自行在Service层完善其更新过程" +
          "注意：修改操作传入的dataSourceEntityJSON对象，其主键信息必须有值，服务端将会验证这个主键值是否已经存在。" +
          "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataSourceEntity dataSource) {
    // As with create, the manager's returned entity is what the response carries, so the caller
    // sees the state after the update rather than its own input echoed back.
    try {
      DataSourceEntity currentDataSource = dynamicDataSourceManager.update(dataSource);
      return buildHttpReslutW(currentDataSource);
    } catch (Exception e) {
      return buildHttpReslutForException(e);
    }
  }

  /**
   * dataSourceCode has no binding annotation, so Spring binds it from a request parameter of the
   * same name. There is no try/catch here, so an exception from executeSQL leaves the method
   * instead of becoming an error response. On success the response carries no data.
   */
  @PatchMapping("/executor")
  public ResponseModel executor(String dataSourceCode) {
    dynamicDataSourceExecutor.executeSQL(dataSourceCode);
    return buildHttpReslut();
  }

  @ApiOperation(value = "修改指定的数据源状态---(启用、禁用)")
  @RequestMapping(value = "/updateStatus/{dataSourceCode}", method = RequestMethod.PATCH)
  public ResponseModel updateStatus(@PathVariable(value = "dataSourceCode") String dataSourceCode,
      @ApiParam(name = "tstatus", value = "1：启；0和其它值为禁用") @RequestParam(value = "tstatus") Integer tstatus) {
    try {
      // Exactly 1 enables the data source. 0, 2 or any other value disables it. A missing tstatus
      // is rejected by the required @RequestParam before this method runs, so the unboxing here
      // sees a value.
      if (tstatus == 1) {
        dynamicDataSourceManager.enable(dataSourceCode);
      } else {
        dynamicDataSourceManager.disable(dataSourceCode);
      }
      return buildHttpReslut();
    } catch (Exception e) {
      return buildHttpReslutForException(e);
    }
  }

  @ApiOperation(value = "删除一个数据源，无论这个数据源的状态如何、是否正在工作")
  @RequestMapping(value = "/{dataSourceCode}", method = RequestMethod.DELETE)
  public ResponseModel delete(@PathVariable(value = "dataSourceCode") String dataSourceCode) {
    try {
      // Deletion is keyed by code, not by primary key, and the reply carries no data.
      dynamicDataSourceManager.delete(dataSourceCode);
      return buildHttpReslut();
    } catch (Exception e) {
      return buildHttpReslutForException(e);
    }
  }

  @ApiOperation(value = "检查指定的数据源是否可用。检查方式就是用dataSource对象描述的信息基于最原始的java jdbc连接进行操作。 如果当前连接成功，则测试成功。", notes = "如果连接过程出现问题，则抛出运行时异常")
  @PostMapping("/validate")
  public ResponseModel validate(
      @RequestBody @ApiParam(name = "dataSource", value = "数据源对象描述") DataSourceEntity dataSource) {
    try {
      // Success means check returned without throwing. A failed connection attempt surfaces as an
      // exception, which the catch turns into an error response.
      dynamicDataSourceManager.check(dataSource);
      return buildHttpReslut();
    } catch (Exception e) {
      return buildHttpReslutForException(e);
    }
  }

  @ApiOperation(value = "按照数据源编号进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
  @RequestMapping(value = "/findDetailsByCode", method = RequestMethod.GET)
  public ResponseModel findDetailsByCode(
      @RequestParam("code") @ApiParam(value = "数据源编号") String code) {
    try {
      // Looks up by business code. findDetailsById below does the same by primary key.
      DataSourceEntity dataSource = dataSourceService.findDetailsByCode(code);
      return buildHttpReslutW(dataSource);
    } catch (Exception e) {
      return buildHttpReslutForException(e);
    }
  }

  @ApiOperation(value = "按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
  @RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
  public ResponseModel findDetailsById(@RequestParam("id") @ApiParam(value = "主键") String id) {
    try {
      DataSourceEntity dataSource = dataSourceService.findDetailsById(id);
      return buildHttpReslutW(dataSource);
    } catch (Exception e) {
      return buildHttpReslutForException(e);
    }
  }

  @ApiOperation(value = "查找当前记录的所有第三方数据源信息")
  @RequestMapping(value = "", method = RequestMethod.GET)
  public ResponseModel findAll() {
    try {
      // The service's list is wrapped as returned, with no filtering or paging here.
      List<DataSourceEntity> dataSources = dataSourceService.findAll();
      return buildHttpReslutW(dataSources);
    } catch (Exception e) {
      return buildHttpReslutForException(e);
    }
  }
}
