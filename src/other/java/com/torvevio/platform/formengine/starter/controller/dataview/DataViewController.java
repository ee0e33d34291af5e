/*
 * Exposes HTTP endpoints under /v1/dataViews that create, update and look up data view entities,
 * and that run a view's SQL against either the main data source or a third-party one chosen by
 * dataSourceCode. Every handler passes its input to DataViewService and wraps the outcome with the
 * response builders inherited from BaseController; any exception is logged and returned as an
 * error response instead of propagating. Execution endpoints read a JSON body whose dataView,
 * inputParams and page keys the private resolve helpers turn into a DataViewEntity,
 * KuiperInvokeParams and Pageable. Third-party calls return a Future that is awaited for at most
 * TIME_OUT seconds, while main data source calls return their result directly.
 */
package com.torvevio.platform.formengine.starter.controller.dataview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.entity.DataViewFieldEntity;
import com.torvevio.platform.formengine.entity.DataViewFilterEntity;
import com.torvevio.platform.formengine.starter.controller.BaseController;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewService;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParamsModel;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据视图管理控制器
 * 
 */
@RestController
@RequestMapping(value = "/v1/dataViews")
public class DataViewController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataViewController.class);

	/**
	 * Seconds that each third-party execution endpoint (executeTop1, executeByPage and execute
	 * with a dataSourceCode) waits on its Future before cancelling it.
	 */
	private static final Integer TIME_OUT = 10;

	/**
	 * These are the top-level request body keys the resolve helpers read: "page" holds the page
	 * and size numbers, "dataView" holds the view, and "inputParams" wraps a "kuiperInvokeParams"
	 * object of named parameters.
	 */
	private static final String PAGE_PARAM_NAME = "page";

	private static final String VIEW_PARAM_NAME = "dataView";

	private static final String INPUT_PARAM_NAME = "inputParams";

	private static final String KUIPER_PARAM_NAME = "kuiperInvokeParams";

	/**
	 * Every endpoint delegates its real work to this service. The controller only parses the
	 * request, waits on Futures and wraps results or exceptions.
	 */
	@Autowired
	private DataViewService dataViewEntityService;

	/**
	 * <p>
	 * 相关的创建过程，http接口。<br/>
	 * 请注意该创建过程除了可以创建dataViewEntity中的基本信息以外，还可以对dataViewEntity中属于OneToMany关联的明细信息一同进行创建
	 * <br/>
	 * 注意：创建操作传入的dataViewEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。<br/>
	 * 另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）
	 * </p>
	 *
	 * @param dataViewEntity
	 *            要创建的DataViewEntity对象
	 * @return 创建成功后的DataViewEntity的基本信息（不包括任何关联信息）
	 * 
	 */
	@ApiOperation(value = "相关的创建过程，http接口。"
		+ "请注意该创建过程除了可以创建dataViewEntity中的基本信息以外，还可以对dataViewEntity中属于OneToMany关联的明细信息一同进行创建"
		+ "注意：创建操作传入的dataViewEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，"
		+ "创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PostMapping(value = "")
	public ResponseModel create(
		@ApiParam(name = "dataViewEntity", value = "相关的创建过程，http接口。"
			+ "请注意该创建过程除了可以创建dataViewEntity中的基本信息以外，还可以对dataViewEntity中属于OneToMany关联的明细信息一同进行创建"
			+ "注意：创建操作传入的dataViewEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，"
			+ "创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") @RequestBody DataViewEntity dataViewEntity
	) {
		try {
			DataViewEntity current = dataViewEntityService.create(dataViewEntity, false);
			return buildHttpReslutW(current);
		} catch (Exception e) {
			// The failure is logged with its stack trace and converted into an error ResponseModel
			// rather than rethrown. Each handler below repeats this pattern.
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * <p>
	 * 相关的更新过程，http接口。<br/>
	 * 请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，
	 * 虽然也会传入，但需要开发人员自行在Service层完善其更新过程
	 * <br/>
	 * 注意：修改操作传入的dataViewEntityJSON对象，其主键信息必须有值，服务端将会验证这个主键值是否已经存在。另外，修改操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）
	 * </p>
	 *
	 * @param dataViewEntity
	 *            要更新的DataViewEntity对象
	 * @return 修改成功后的DataViewEntity的基本信息（不包括任何关联信息）
	 * 
	 */
	@ApiOperation(value = "相关的更新过程，http接口。"
		+ "请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，"
		+ "虽然也会传入，但需要开发人员自行在Service层完善其更新过程"
		+ "注意：修改操作传入的dataViewEntityJSON对象，其主键信息必须有值，服务端将会验证这个主键值是否已经存在。另外，"
		+ "创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping("")
	public ResponseModel update(
		@ApiParam(name = "dataViewEntity", value = "相关的更新过程，http接口。"
			+ "请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，"
			+ "虽然也会传入，但需要开发人员自行在Service层完善其更新过程" + "注意：修改操作传入的dataViewEntityJSON对象，其主键信息必须有值，"
			+ "服务端将会验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") @RequestBody DataViewEntity dataViewEntity) {
		try {
			DataViewEntity current = dataViewEntityService.update(dataViewEntity);
			return buildHttpReslutW(current);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "按照数据源code查询DataViewEntity")
	@ApiImplicitParam(name = "dataSourceCode", value = "按照数据源ID查询DataViewEntity", required = true)
	@RequestMapping(value = "/findByDataSourceCode", method = RequestMethod.GET)
	public ResponseModel findByDataSourceCode(
		@ApiParam("数据源code") @RequestParam(required = false) String dataSourceCode
	) {
		// dataSourceCode is declared optional, so a request without it passes null through to the
		// service.
		try {
			JSONArray jsonArr = dataViewEntityService.findByDataSourceCode(dataSourceCode);
			return this.buildHttpReslutW(jsonArr);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "按照数据源ID查询DataViewEntity")
	@ApiImplicitParam(name = "dataSourceId", value = "按照数据源ID查询DataViewEntity", required = true)
	@RequestMapping(value = "/findByDataSource", method = RequestMethod.GET)
	public ResponseModel findByDataSource(
			@ApiParam("数据源ID") @RequestParam("dataSourceId") String dataSourceId
	) {
		try {
			List<DataViewEntity> result = dataViewEntityService.findByDataSource(dataSourceId);
			// The strings after the result are association property names handed to
			// buildHttpReslutW together with the result. Here it is the association the lookup
			// filters by.
			return this.buildHttpReslutW(result, "dataSource");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "按照数据库分组查询DataViewEntity")
	@ApiImplicitParam(name = "dataViewGroupId", value = "按照数据库分组查询DataViewEntity", required = true)
	@RequestMapping(value = "/findByDataViewGroup", method = RequestMethod.GET)
	public ResponseModel findByDataViewGroup(
			@ApiParam("数据库分组") @RequestParam("dataViewGroupId") String dataViewGroupId
	) {
		try {
			List<DataViewEntity> result = dataViewEntityService.findByDataViewGroup(dataViewGroupId);
			return this.buildHttpReslutW(result, "dataViewGroup");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "按照结构字段查询DataViewEntity")
	@ApiImplicitParam(name = "filtersId", value = "按照结构字段查询DataViewEntity", required = true)
	@RequestMapping(value = "/findByFields", method = RequestMethod.GET)
	public ResponseModel findByFields(
			@ApiParam("结构字段") @RequestParam("fieldsId") String fieldsId
	) {
		try {
			DataViewEntity result = dataViewEntityService.findByFields(fieldsId);
			return this.buildHttpReslutW(result, "fields");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "按照过滤筛选字段查询DataViewEntity")
	@ApiImplicitParam(name = "filtersId", value = "按照过滤筛选字段查询DataViewEntity", required = true)
	@RequestMapping(value = "/findByFilters", method = RequestMethod.GET)
	public ResponseModel findByFilters(
			@ApiParam("过滤筛选字段") @RequestParam("filtersId") String filtersId
	) {
		try {
			DataViewEntity result = dataViewEntityService.findByFilters(filtersId);
			return this.buildHttpReslutW(result, "filters");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "按照系统查询字段查询DataViewEntity")
	@ApiImplicitParam(name = "systemFiltersId", value = "按照系统查询字段查询DataViewEntity", required = true)
	@RequestMapping(value = "/findBySystemFilters", method = RequestMethod.GET)
	public ResponseModel findBySystemFilters(
			@ApiParam("系统查询字段") @RequestParam("systemFiltersId") String systemFiltersId
	) {
		try {
			DataViewEntity result = dataViewEntityService.findBySystemFilters(systemFiltersId);
			return this.buildHttpReslutW(result, "systemFilters");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@ApiImplicitParam(name = "id", value = "按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性", required = true)
	@RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
	public ResponseModel findDetailsById(
		@ApiParam("主键") @RequestParam("id") String id) {
		try {
			// Filters and fields are re-sorted in place before serialising, so the client receives
			// them by sortIndex rather than in the set order the service returned.
			DataViewEntity result = dataViewEntityService.findDetailsById(id);
			if (result != null) {
				if (!CollectionUtils.isEmpty(result.getFilters())) {
					List<DataViewFilterEntity> filters = new ArrayList<DataViewFilterEntity>(result.getFilters());
					// The comparator orders by sortIndex with nulls last, then breaks ties by
					// position in a snapshot list. Without the tie-breaker, TreeSet would treat
					// equal sortIndex values as duplicates and drop them. For example, A(2),
					// B(null), C(2) in that iteration order become A, C, B.
					TreeSet<DataViewFilterEntity> tree = new TreeSet<DataViewFilterEntity>(
						Comparator.comparing(DataViewFilterEntity::getSortIndex, Comparator.nullsLast(Comparator.naturalOrder()))
							.thenComparingInt(filters::indexOf));
					tree.addAll(result.getFilters());
					result.setFilters(tree);
				}

				if (!CollectionUtils.isEmpty(result.getFields())) {
					List<DataViewFieldEntity> fields = new ArrayList<DataViewFieldEntity>(result.getFields());
					// Fields use the same ordering, so columns with equal sortIndex keep their
					// relative order and unindexed ones come last.
					TreeSet<DataViewFieldEntity> tree = new TreeSet<DataViewFieldEntity>(Comparator.comparing(DataViewFieldEntity::getSortIndex, Comparator.nullsLast(Comparator.naturalOrder()))
						.thenComparingInt(fields::indexOf));
					tree.addAll(result.getFields());
					
					result.setFields(tree);
				}
			}
			// This runs even when result is null, leaving that case to buildHttpReslutW.
			return this.buildHttpReslutW(result, "dataSource", "dataViewGroup", "fields", "filters", "filters.field", "systemFilters");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "使用指定的第三方数据源，进行正式的查询SQL执行，但是最多只返回一条记录")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "dataSourceCode", value = "第三方数据源编码", required = true),
		@ApiImplicitParam(name = "json", value = "第三方数据视图dataView和执行参数inputParams", required = true)
	})
	@RequestMapping(value = "/executeTop1", method = RequestMethod.POST)
	public ResponseModel executeTop1(
			@RequestParam("dataSourceCode") String dataSourceCode,
			@RequestBody JSONObject json, 
			Principal principal) {
		try {
			DataViewEntity dataView = this.resolveDataView(json);
			KuiperInvokeParams inputParams = this.resolveKuiperInvokeParams(json);
			
			// The service returns a Future. A value that is itself an Exception is treated below
			// as a failure of the call rather than as data.
			Future<?> futrue = this.dataViewEntityService.executeTop1(dataSourceCode, dataView, inputParams, principal);
			Object result;
			try {
				// On timeout the task is cancelled with interruption and the TimeoutException is
				// rethrown, so the outer catch builds the error response.
				result = futrue.get(TIME_OUT, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				futrue.cancel(true);
				throw e;
			}
			if (result instanceof Exception) {
				// The asynchronous paths report errors through builderHttpAsyncResultForException,
				// whereas the main data source paths use buildHttpReslutForException.
				return this.builderHttpAsyncResultForException((Exception) result);
			}
			// A non-Exception value is cast to JSONArray; any other type fails the cast and is
			// reported through the outer catch.
			JSONArray jsonArr = (JSONArray) result;
			return this.buildHttpReslutW(jsonArr);
		} catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.builderHttpAsyncResultForException(e);
		}
	}
	
	@ApiOperation(value = "使用主数据源，进行正式的查询SQL执行，但是最多只返回一条记录")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "json", value = "主数据源数据视图dataView和执行参数inputParams", required = true)
	})
	@RequestMapping(value = "/mainExecuteTop1", method = RequestMethod.POST)
	public ResponseModel executeTop1(
			@RequestBody JSONObject json, 
			Principal principal) {
		try {
			DataViewEntity dataView = this.resolveDataView(json);
			KuiperInvokeParams inputParams = this.resolveKuiperInvokeParams(json);
			
			JSONArray jsonArr = this.dataViewEntityService.executeTop1(dataView, inputParams, principal);
			return this.buildHttpReslutW(jsonArr);
		} catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "使用指定的第三方数据源，进行正式的分页SQL查询")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "dataSourceCode", value = "第三方数据源编码", required = true),
		@ApiImplicitParam(name = "json", value = "第三方数据视图dataView和执行参数inputParams", required = true)
	})
	@RequestMapping(value = "/executeByPage", method = RequestMethod.POST)
	public ResponseModel executeByPage(
			@RequestParam("dataSourceCode") String dataSourceCode, 
			@RequestBody JSONObject json, 
			Principal principal) {
		try {
			// Paging defaults to page 0 with 50 rows unless the body carries both page and size.
			Pageable pageable = this.resolvePageable(json);
			DataViewEntity dataView = this.resolveDataView(json);
			KuiperInvokeParams inputParams = this.resolveKuiperInvokeParams(json);
			
			Future<?> futrue = this.dataViewEntityService.execute(dataSourceCode, dataView, inputParams, pageable, principal);
			Object result;
			try {
				result = futrue.get(TIME_OUT, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				futrue.cancel(true);
				throw e;
			}
			if (result instanceof Exception) {
				return this.builderHttpAsyncResultForException((Exception) result);
			}
			// The Future's value is cast to a Page of JSON rows. An unexpected type surfaces as a
			// ClassCastException handled by the outer catch.
			Page<JSONObject> page = (Page<JSONObject>) result;
			return this.buildHttpReslutW(page);
		} catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.builderHttpAsyncResultForException(e);
		}
	}
	
	@ApiOperation(value = "使用主数据源，进行正式的查询SQL执行")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "json", value = "主数据源数据视图dataView和执行参数inputParams", required = true)
	})
	@RequestMapping(value = "/mainExecuteByPage", method = RequestMethod.POST)
	public ResponseModel mainExecuteByPage(
			@RequestBody JSONObject json, 
			Principal principal) {
		try {
			Pageable pageable = this.resolvePageable(json);
			DataViewEntity dataView = this.resolveDataView(json);
			KuiperInvokeParams inputParams = this.resolveKuiperInvokeParams(json);
			
			// On the main data source the page is returned directly, with no Future or timeout.
			Page<JSONObject> page = this.dataViewEntityService.execute(dataView, inputParams, pageable, principal);
			return this.buildHttpReslutW(page);
		} catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "使用指定的第三方数据源，进行正式的查询SQL执行")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "dataSourceCode", value = "第三方数据源编码", required = true),
		@ApiImplicitParam(name = "json", value = "第三方数据视图dataView和执行参数inputParams", required = true)
	})
	@RequestMapping(value = "/execute", method = RequestMethod.POST)
	public ResponseModel execute(
			@RequestParam("dataSourceCode") String dataSourceCode,
			@RequestBody JSONObject json, 
			Principal principal) {
		try {
			DataViewEntity dataView = this.resolveDataView(json);
			KuiperInvokeParams inputParams = this.resolveKuiperInvokeParams(json);
			
			// This overload takes no Pageable, so the service is asked for all rows the view's SQL
			// selects on the third-party source.
			Future<?> futrue = this.dataViewEntityService.execute(dataSourceCode, dataView, inputParams, principal);
			Object result;
			try {
				result = futrue.get(TIME_OUT, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				futrue.cancel(true);
				throw e;
			}
			if (result instanceof Exception) {
				return this.builderHttpAsyncResultForException((Exception) result);
			}
			JSONArray jsonArr = (JSONArray) result;
			return this.buildHttpReslutW(jsonArr);
		} catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.builderHttpAsyncResultForException(e);
		}
	}
	
	@ApiOperation(value = "使用主数据源，进行正式的查询SQL执行")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "json", value = "主数据源数据视图dataView和执行参数inputParams", required = true)
	})
	@RequestMapping(value = "/mainExecute", method = RequestMethod.POST)
	public ResponseModel mainExecute(
			@RequestBody JSONObject json, 
			Principal principal) {
		try {
			DataViewEntity dataView = this.resolveDataView(json);
			KuiperInvokeParams inputParams = this.resolveKuiperInvokeParams(json);
			
			// This call is synchronous on the main data source and returns every selected row as a
			// JSONArray.
			JSONArray jsonArr = this.dataViewEntityService.execute(dataView, inputParams, principal);
			return this.buildHttpReslutW(jsonArr);
		} catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "根据已有的视图ID以及系统参数信息（json格式），查找已有的数据信息")
	@ApiImplicitParams({
		@ApiImplicitParam(name = "json", value = "数据源数据视图dataView和执行参数inputParams", required = true)
	})
	@RequestMapping(value = "/findByViewAndDataKey", method = RequestMethod.POST)
	public ResponseModel findByViewAndDataKey(
			@RequestBody JSONObject json, 
			Principal principal) {
		try {
			DataViewEntity dataView = this.resolveDataView(json);
			KuiperInvokeParams inputParams = this.resolveKuiperInvokeParams(json);
			// primaryKey names the view field to match and primaryValue is read as a JSON array.
			// fastjson returns null for either one when the body omits it.
			String primaryKey = json.getString("primaryKey");
			JSONArray primaryValue = json.getJSONArray("primaryValue");
			
			JSONArray jsonArr = this.dataViewEntityService.findByViewAndDataKey(dataView, inputParams, principal, primaryKey, primaryValue);
			return this.buildHttpReslutW(jsonArr);
		} catch(Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "第三方数据源语句输出分析")
	@RequestMapping(value = "/sqlAnalysis", method = RequestMethod.PATCH)
	public ResponseModel sqlAnalysis(
			@ApiParam("第三方数据源编码") @RequestParam("dataSourceCode") String dataSourceCode,
			@ApiParam @RequestBody DataViewEntity dataView
	) {
		try {
			// The service returns the view with fields derived from its SQL's result metadata, and
			// that reassigned object is what gets serialised.
			dataView = dataViewEntityService.executeResource(dataSourceCode, dataView);
			return this.buildHttpReslutW(dataView, "dataSource", "dataViewGroup", "fields", "filters", "systemFilters");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "主数据源语句输出分析")
	@RequestMapping(value = "/mainSqlAnalysis", method = RequestMethod.PATCH)
	public ResponseModel mainSqlAnalysis(
			@ApiParam @RequestBody DataViewEntity dataView
	) {
		try {
			// This is the same analysis as sqlAnalysis, but run on the main data source, so no
			// data source code is needed.
			dataView = dataViewEntityService.executeResource(dataView);
			return this.buildHttpReslutW(dataView, "dataSource", "dataViewGroup", "fields", "filters", "systemFilters");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	/**
	 * Returns null when the body has no dataView object; otherwise fastjson binds the object onto
	 * DataViewEntity.
	 */
	private DataViewEntity resolveDataView(JSONObject json) {
		JSONObject jsonDataView = json.getJSONObject(VIEW_PARAM_NAME);
		DataViewEntity dataView = jsonDataView == null ? null : JSONObject.toJavaObject(jsonDataView, DataViewEntity.class);
		
		return dataView;
	}
	
	/**
	 * Never returns null: a missing inputParams or kuiperInvokeParams object yields an empty
	 * KuiperInvokeParams.
	 */
	private KuiperInvokeParams resolveKuiperInvokeParams(JSONObject json) {
		JSONObject jsonInputParams = json.getJSONObject(INPUT_PARAM_NAME);
		KuiperInvokeParams inputParams = new KuiperInvokeParams();
		if (jsonInputParams != null) {
			JSONObject models = jsonInputParams.getJSONObject(KUIPER_PARAM_NAME);
			if (models != null) {
				for (String e : models.keySet()) {
					// Each key under kuiperInvokeParams becomes a parameter name, and its value is
					// bound to a KuiperInvokeParamsModel.
					inputParams.add(e, models.getObject(e, KuiperInvokeParamsModel.class), false);
				}
			}
		}
		
		return inputParams;
	}
	
	/**
	 * The page number is zero-based, as Spring's PageRequest expects. For example,
	 * {"page":{"page":2,"size":20}} asks for rows 40 to 59. If either number is missing, the
	 * default of page 0 with 50 rows applies.
	 */
	private Pageable resolvePageable(JSONObject json) {
		JSONObject jsonPage = json.getJSONObject(PAGE_PARAM_NAME);
		Pageable pageable = null;
		if (jsonPage != null 
				&& jsonPage.getInteger("page") != null 
				&& jsonPage.getInteger("size") != null) {
			pageable = new PageRequest(jsonPage.getIntValue("page"), jsonPage.getIntValue("size"));
		} else {
			pageable = new PageRequest(0, 50);
		}
		
		return pageable;
	}
}
