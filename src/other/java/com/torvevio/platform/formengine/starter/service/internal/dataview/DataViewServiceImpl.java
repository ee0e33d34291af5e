/*
 * Validates, stores and runs data views, each made of a source SQL, output fields, user filters
 * and system filters, tied to a group and optionally to a third-party data source. create saves
 * the view first, then links each child to it and saves the children. update compares stored and
 * incoming child sets by id, deletes the ones returned as removed, and creates or updates the
 * rest. Every execute method goes through dataViewLogic, which reloads the view by id, checks its
 * status and source kind, computes system presets for the principal, and hands an SQLAnalysis to
 * the custom repository. The @Async variants run on the "dynamicExecutor" pool and return a Future
 * holding either the result or the caught exception.
 */
package com.torvevio.platform.formengine.starter.service.internal.dataview;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.entity.DataViewFieldEntity;
import com.torvevio.platform.formengine.entity.DataViewFilterEntity;
import com.torvevio.platform.formengine.entity.DataViewGroupEntity;
import com.torvevio.platform.formengine.entity.DataViewSystemEntity;
import com.torvevio.platform.formengine.entity.UuidEntity;
import com.torvevio.platform.formengine.starter.common.utils.ChineseCharUtil;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewFieldRepository;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewFilterRepository;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewRepository;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewRepositoryCustom;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewSystemRepository;
import com.torvevio.platform.formengine.starter.repository.dataview.analysis.SQLAnalysis;
import com.torvevio.platform.formengine.starter.repository.dataview.analysis.SQLPresetValueAnalysis;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.formengine.starter.service.dataview.DataSourceService;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewFieldService;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewFilterService;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewGroupService;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewService;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewSystemService;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;

import java.math.BigInteger;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 数据视图主体业务逻辑接口实现
 * </p>
 */
@Service("DataViewEntityServiceImpl")
public class DataViewServiceImpl implements DataViewService {
	private static Logger LOGGER = LoggerFactory.getLogger(DataViewServiceImpl.class);

	@Autowired
	private DataViewRepository dataViewEntityRepository;
	@Autowired
	private DataViewRepositoryCustom dataViewRepositoryCustom;
	@Autowired
	private DataViewFieldService dataViewFieldService;
	@Autowired
	private DataViewFieldRepository dataViewFieldRepository;
	@Autowired
	private DataViewFilterService dataViewFilterService;
	@Autowired
	private DataViewFilterRepository dataViewFilterRepository;
	@Autowired
	private DataViewSystemRepository dataViewSystemRepository;
	@Autowired
	private DataViewSystemService dataViewSystemService;
	@Autowired
	private DataSourceService dataSourceService;
	@Autowired
	private DataViewGroupService dataViewGroupService;
	@Autowired
	private SQLPresetValueAnalysis sqlPresetValueAnalysis;
	@Autowired
	private KuiperToolkitService kuiperToolkitService;

	/**
	 * Rejects a preset id and then nulls it, so a blank id such as "" still leads to an insert.
	 * The null branches of the length checks below can't be reached, because notBlank has already
	 * failed on null code, name and SQL.
	 */
	@Override
	public void createValidation(DataViewEntity dataViewEntity) {
		Validate.notNull(dataViewEntity, "进行当前操作时，信息对象必须传入!!");
		Validate.isTrue(StringUtils.isBlank(dataViewEntity.getId()), "添加信息时，当前信息的数据编号（主键）不能有值！");
		dataViewEntity.setId(null);

		Validate.notBlank(dataViewEntity.getCode(), "数据视图编号不能为空！");
		// Any view that findByCode returns for the same code blocks creation. This lookup runs
		// before the name and SQL checks.
		DataViewEntity currentEntity = this.dataViewEntityRepository.findByCode(dataViewEntity.getCode());
		Validate.isTrue(null == currentEntity, "该CODE视图已存在，请改变编码！");
		Validate.notBlank(dataViewEntity.getName(), "视图中文名不能为空！");
		// Only the code is checked for Chinese characters; the name is meant to hold them.
		Validate.isTrue(!ChineseCharUtil.hasChinese(dataViewEntity.getCode()), "视图编码不能含有中文，请检查！");
		Validate.notBlank(dataViewEntity.getSourceSql(), "原始SQL不能为空！");

		Validate.notNull(dataViewEntity.getTstatus(), "视图状态不能为空！");

		// 验证长度
		Validate.isTrue(dataViewEntity.getCode() == null || dataViewEntity.getCode().length() <= 64,
				"数据视图编号,填入值超过了限定长度(64)，请检查!");
		// The code and name limits are inclusive, so 64 characters pass. The SQL limit is strict,
		// so 4095 characters pass and 4096 fail.
		Validate.isTrue(dataViewEntity.getName() == null || dataViewEntity.getName().length() <= 64,
				"视图中文名,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewEntity.getSourceSql() == null || dataViewEntity.getSourceSql().length() < 4096,
				"原始SQL,填入值超过了限定长度(4096)，请检查!");
	}

	/**
	 * With ignoreValidate true, none of the createValidation checks run, including the id reset
	 * and the code uniqueness lookup, so the caller must have done them.
	 */
	@Override
	@Transactional
	public DataViewEntity create(DataViewEntity dataViewEntity, boolean ignoreValidate) {
		if (!ignoreValidate) {
			this.createValidation(dataViewEntity);
		}
		DataSourceEntity dataSource = dataViewEntity.getDataSource();
		// The data source is looked up only when it carries a non-blank id. A data source object
		// with a blank id passes without any lookup.
		if (dataSource != null && StringUtils.isNotBlank(dataSource.getId())) {
			DataSourceEntity currentDataSource = dataSourceService.findDetailsById(dataSource.getId());
			Validate.notNull(currentDataSource, "未找到该数据源!");
		}
		// 校验视图所选择的分组
		DataViewGroupEntity dataViewGroup = dataViewEntity.getDataViewGroup();
		// The group must be present with an id, but it is not looked up here.
		Validate.notNull(dataViewGroup, "视图分组信息不能为空，请检查!!");
		Validate.notBlank(dataViewGroup.getId(), "视图所选分组id不能为空，请检查!!");

		// The view is saved before its children are validated, so each child's setDataView below
		// refers to a view that has been given its id.
		this.dataViewEntityRepository.save(dataViewEntity);
		Set<DataViewFieldEntity> fields = dataViewEntity.getFields();
		// At least one output field is required. A null or empty set fails here, after the view
		// has been saved, inside the same transaction.
		Validate.isTrue(!CollectionUtils.isEmpty(fields), "视图结构的输出字段信息不能为空，请检查!!");
		fields.stream().forEach(e -> {
			this.dataViewFieldService.createValidation(e);
			e.setDataView(dataViewEntity);
		});

		Set<DataViewFilterEntity> filters = dataViewEntity.getFilters();
		if (!CollectionUtils.isEmpty(filters)) {
			for (DataViewFilterEntity filter : filters) {
				this.dataViewFilterService.createValidation(filter);
				filter.setDataView(dataViewEntity);
			}
		}

		Set<DataViewSystemEntity> systemFilters = dataViewEntity.getSystemFilters();
		if (!CollectionUtils.isEmpty(systemFilters)) {
			systemFilters.stream().forEach(e -> {
				this.dataViewSystemService.createValidation(e);
				e.setDataView(dataViewEntity);
			});
		}

		// Fields are saved before filters are matched, so each filter ends up pointing at a field
		// instance from this saved set.
		this.dataViewFieldRepository.save(fields);
		if (filters != null) {
			// Each filter's field is matched to the new fields by fieldName, and the first match
			// wins. For example, a filter whose field is named "amount" is re-pointed to the field
			// in the set named "amount"; if no field has that name, creation fails.
			filters.stream().forEach(filter -> {
				Optional<DataViewFieldEntity> optional = fields.stream()
						.filter(field -> StringUtils.equals(field.getFieldName(), filter.getField().getFieldName()))
						.findFirst();
				Validate.isTrue(optional.isPresent(), "过滤字段中，未发现字段信息，请检查!!");
				filter.setField(optional.get());
			});
		}
		this.dataViewFilterRepository.save(filters);
		this.dataViewSystemRepository.save(systemFilters);
		
		// The saved child sets are put back on the returned entity so the caller sees them linked
		// to the view.
		dataViewEntity.setFields(fields);
		dataViewEntity.setFilters(filters);
		dataViewEntity.setSystemFilters(systemFilters);

		return dataViewEntity;
	}

	/**
	 * The steps run in a fixed order: validate, load the stored view, check code uniqueness, copy
	 * the plain fields, confirm the data source is unchanged, check the group, validate children,
	 * delete removed children, create or update the remaining children, and finally save the view.
	 */
	@Override
	@Transactional
	public DataViewEntity update(DataViewEntity dataViewEntity) {
		this.updateValidation(dataViewEntity);
		// 查询出当前body对应entity
		String currentId = dataViewEntity.getId();
		DataViewEntity currentDataViewEntity = this.dataViewEntityRepository.findOne(currentId);
		Validate.notNull(currentDataViewEntity, "未发现指定的原始模型对象信");
		DataViewEntity sameCodeEntity = this.dataViewEntityRepository.findByCode(dataViewEntity.getCode());
		// A hit on the view's own id passes, so a view may keep its code while no other view may
		// take it.
		Validate.isTrue(sameCodeEntity == null || StringUtils.equals(sameCodeEntity.getId(), currentId),
				"该CODE视图已存在，请改变编码！");
		// 开始处理可直接修改的字段部分
		currentDataViewEntity.setCode(dataViewEntity.getCode());
		currentDataViewEntity.setName(dataViewEntity.getName());
		currentDataViewEntity.setSourceSql(dataViewEntity.getSourceSql());
		currentDataViewEntity.setTstatus(dataViewEntity.getTstatus());
		// 校验视图所对应的数据源没有更改
		DataSourceEntity currentDataSourceEntity = currentDataViewEntity.getDataSource();
		DataSourceEntity dataSource = dataViewEntity.getDataSource();
		// Because && binds tighter than ||, this is true only when both sources are null or both
		// are non-null. Moving a view between the main source and a third-party source is
		// therefore rejected, and the id check below rejects a switch between two third-party
		// sources.
		boolean isDataSourceEmpty = currentDataSourceEntity == null && dataSource == null
				|| currentDataSourceEntity != null && dataSource != null;
		Validate.isTrue(isDataSourceEmpty, "传入的数据视图数据源与原有的数据源信息不一致，不能进行更新操作！！");
		if (dataSource != null) {
			Validate.isTrue(StringUtils.equals(dataSource.getId(), currentDataSourceEntity.getId()),
					"传入的数据视图数据源与原有的数据源信息不一致，不能进行更新操作！！");
		}
		// 校验视图所选择的分组
		DataViewGroupEntity dataViewGroup = dataViewEntity.getDataViewGroup();
		// As in create, only the presence of the group and its id is checked; the group's
		// existence is not.
		Validate.notNull(dataViewGroup, "视图所选分组不能为空，请检查!!");
		Validate.notBlank(dataViewGroup.getId(), "视图所选分组id不能为空，请检查!!");
		// 开始校验字段信息
		Set<DataViewFieldEntity> fields = dataViewEntity.getFields();
		Validate.isTrue(!CollectionUtils.isEmpty(fields), "传入的视图结构的输出字段信息集不能为空，请检查!!");
		// An incoming field with an id is validated as an update and one without an id as a
		// create, so the client marks new fields by leaving the id blank.
		fields.stream().forEach(e -> {
			if (StringUtils.isNotBlank(e.getId())) {
				this.dataViewFieldService.updateValidation(e);
			} else {
				this.dataViewFieldService.createValidation(e);
			}
		});
		// 处理字段删除
		Set<DataViewFieldEntity> dbFields = null;
		// An empty stored set is replaced by an empty set, so collectionDiffent always gets two
		// non-null sets.
		if (!CollectionUtils.isEmpty(currentDataViewEntity.getFields())) {
			dbFields = currentDataViewEntity.getFields();
		} else {
			dbFields = new LinkedHashSet<DataViewFieldEntity>();
		}
		// The ids returned from comparing the stored and incoming fields by getId are the fields
		// to remove. For each one, filters tied to that field are deleted through deleteByField
		// before the field itself is deleted.
		Set<String> needDeleteFieldKeys = this.kuiperToolkitService.collectionDiffent(dbFields, fields,
				UuidEntity::getId);
		if (!CollectionUtils.isEmpty(needDeleteFieldKeys)) {
			needDeleteFieldKeys.forEach(e -> {
				this.dataViewFilterService.deleteByField(e);
				this.dataViewFieldService.deleteById(e);
			});
		}
		// 开始校验过滤信息
		Set<DataViewFilterEntity> filters = dataViewEntity.getFilters();
		if (!CollectionUtils.isEmpty(filters)) {
			filters.stream().forEach(e -> {
				// With a single argument, isNoneBlank behaves like isNotBlank.
				if (StringUtils.isNoneBlank(e.getId())) {
					this.dataViewFilterService.updateValidation(e);
				} else {
					this.dataViewFilterService.createValidation(e);
				}
			});
		} else {
			// A null or empty incoming filter set becomes an empty set, so the comparison below
			// and the update loop run without null checks.
			filters = new LinkedHashSet<DataViewFilterEntity>();
		}
		// 处理过滤信息字段删除
		Set<DataViewFilterEntity> dbFilters = null;
		if (!CollectionUtils.isEmpty(currentDataViewEntity.getFilters())) {
			dbFilters = currentDataViewEntity.getFilters();
		} else {
			dbFilters = new LinkedHashSet<DataViewFilterEntity>();
		}
		// Filters are compared by id the same way as fields. Each returned id is deleted.
		Set<String> needDeleteFilterKeys = this.kuiperToolkitService.collectionDiffent(dbFilters, filters,
				UuidEntity::getId);
		if (!CollectionUtils.isEmpty(needDeleteFilterKeys)) {
			needDeleteFilterKeys.forEach(e -> {
				this.dataViewFilterService.deleteById(e);
			});
		}
		// 开始校验系统过滤信息
		Set<DataViewSystemEntity> systemFilters = dataViewEntity.getSystemFilters();
		if (!CollectionUtils.isEmpty(systemFilters)) {
			systemFilters.stream().forEach(e -> {
				if (StringUtils.isNoneBlank(e.getId())) {
					this.dataViewSystemService.updateValidation(e);
				} else {
					this.dataViewSystemService.createValidation(e);
				}
			});
		} else {
			// System filters are normalised to an empty set for the same reason as the filters
			// above.
			systemFilters = new LinkedHashSet<DataViewSystemEntity>();
		}
		// 处理系统过滤信息删除
		Set<DataViewSystemEntity> dbSystemFilters = null;
		if (!CollectionUtils.isEmpty(currentDataViewEntity.getSystemFilters())) {
			dbSystemFilters = currentDataViewEntity.getSystemFilters();
		} else {
			dbSystemFilters = new LinkedHashSet<DataViewSystemEntity>();
		}
		Set<String> needDeleteSystemFilterKeys = this.kuiperToolkitService.collectionDiffent(dbSystemFilters,
				systemFilters, UuidEntity::getId);
		if (!CollectionUtils.isEmpty(needDeleteSystemFilterKeys)) {
			needDeleteSystemFilterKeys.forEach(e -> {
				this.dataViewSystemService.deleteById(e);
			});
		}
		// 开始进行字段集合更新
		for (DataViewFieldEntity fieldEntity : fields) {
			fieldEntity.setDataView(currentDataViewEntity);
			if (StringUtils.isBlank(fieldEntity.getId())) {
				this.dataViewFieldService.create(fieldEntity, true);
			} else {
				this.dataViewFieldService.update(fieldEntity);
			}
		}
		// 开始进行过滤集合更新
		filters.stream().forEach(e -> {
			e.setDataView(currentDataViewEntity);
			// The filter's field is matched by name against the incoming fields that were just
			// created or updated. If no field has that name, the whole update fails.
			Optional<DataViewFieldEntity> optional = fields.stream()
					.filter(x -> StringUtils.equals(e.getField().getFieldName(), x.getFieldName())).findFirst();
			Validate.isTrue(optional.isPresent(), "没有找到相应的字段信息与筛选信息相匹配，请检查!!");
			e.setField(optional.get());
			if (StringUtils.isBlank(e.getId())) {
				this.dataViewFilterService.create(e, true);
			} else {
				this.dataViewFilterService.update(e);
			}
		});
		// 开始进行系统信息集合更新
		for (DataViewSystemEntity systemFilterEntity : systemFilters) {
			systemFilterEntity.setDataView(currentDataViewEntity);
			if (StringUtils.isBlank(systemFilterEntity.getId())) {
				this.dataViewSystemService.create(systemFilterEntity, true);
			} else {
				this.dataViewSystemService.update(systemFilterEntity);
			}
		}
		// The checks above make sure this data source is either null, as the stored one was, or
		// has the same id as the stored one. The group reference, however, is replaced by whatever
		// the caller sent.
		currentDataViewEntity.setDataSource(dataSource);
		currentDataViewEntity.setDataViewGroup(dataViewGroup);
		currentDataViewEntity.setFields(fields);
		currentDataViewEntity.setFilters(filters);
		currentDataViewEntity.setSystemFilters(systemFilters);
		// Saved last, so the view's collections hold the same instances that were written above.
		this.dataViewEntityRepository.save(currentDataViewEntity);
		return currentDataViewEntity;
	}

	/**
	 * Applies the same presence and length rules as createValidation, but it doesn't check code
	 * uniqueness; update does that itself after loading the stored view.
	 */
	@Override
	public void updateValidation(DataViewEntity dataViewEntity) {
		Validate.isTrue(!StringUtils.isBlank(dataViewEntity.getId()), "修改信息时，当前信息的数据编号（主键）必须有值！");

		Validate.notBlank(dataViewEntity.getCode(), "数据视图编号不能为空！");
		Validate.notBlank(dataViewEntity.getName(), "视图中文名不能为空！");
		Validate.notBlank(dataViewEntity.getSourceSql(), "原始SQL不能为空！");
		Validate.notNull(dataViewEntity.getTstatus(), "视图状态不能为空！");

		// 验证长度
		Validate.isTrue(dataViewEntity.getCode() == null || dataViewEntity.getCode().length() <= 64,
				"数据视图编号,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewEntity.getName() == null || dataViewEntity.getName().length() <= 64,
				"视图中文名,填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewEntity.getSourceSql() == null || dataViewEntity.getSourceSql().length() < 4096,
				"原始SQL,填入值超过了限定长度(4096)，请检查!");
	}

	@Override
	public List<DataViewEntity> findByDataSource(String dataSourceId) {
		// A blank id gives an empty list here, while the single-entity finders below return null
		// for a blank id.
		if (StringUtils.isBlank(dataSourceId)) {
			return Collections.emptyList();
		}
		return this.dataViewEntityRepository.findByDataSource(dataSourceId);
	}

	@Override
	public List<DataViewEntity> findByDataViewGroup(String dataViewGroupId) {
		if (StringUtils.isBlank(dataViewGroupId)) {
			return Collections.emptyList();
		}
		return this.dataViewEntityRepository.findByDataViewGroup(dataViewGroupId);
	}

	@Override
	public DataViewEntity findByFields(String fieldsId) {
		if (StringUtils.isBlank(fieldsId)) {
			return null;
		}
		return this.dataViewEntityRepository.findByFields(fieldsId);
	}

	@Override
	public DataViewEntity findByFilters(String filtersId) {
		if (StringUtils.isBlank(filtersId)) {
			return null;
		}
		return this.dataViewEntityRepository.findByFilters(filtersId);
	}

	@Override
	public DataViewEntity findBySystemFilters(String systemFiltersId) {
		if (StringUtils.isBlank(systemFiltersId)) {
			return null;
		}
		return this.dataViewEntityRepository.findBySystemFilters(systemFiltersId);
	}

	@Override
	public DataViewEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.dataViewEntityRepository.findDetailsById(id);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		// An unknown id is ignored rather than raising an error.
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		DataViewEntity current = this.dataViewEntityRepository.findOne(id);
		if (current != null) {
			this.dataViewEntityRepository.delete(current);
		}
	}

	/**
	 * Runs with the third-party code and no paging. Any exception is logged and returned as the
	 * Future's value, so callers must check whether get() returned an Exception instead of a
	 * JSONArray.
	 */
	@Override
	@Async("dynamicExecutor")
	public Future<?> executeTop1(String dataSourceCode, DataViewEntity dataView, KuiperInvokeParams invokeParams,
			Principal principal) {
		AsyncResult<Object> result = null;
		try {
			SQLAnalysis sqlAnalysis = this.dataViewLogic(dataView, dataSourceCode, principal, invokeParams, null);
			JSONArray jsonArr = this.dataViewRepositoryCustom.executeSQLTop1(dataSourceCode, sqlAnalysis);
			result = new AsyncResult<Object>(jsonArr);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			result = new AsyncResult<Object>(e);
		}
		return result;
	}

	@Override
	public JSONArray executeTop1(DataViewEntity dataView, KuiperInvokeParams invokeParams, Principal principal) {
		// The main-source single-row variant passes PageRequest(0, 1), meaning page 0 with size 1,
		// while the async third-party variant above passes no pageable.
		SQLAnalysis sqlAnalysis = this.dataViewLogic(dataView, null, principal, invokeParams, new PageRequest(0, 1));
		return this.dataViewRepositoryCustom.executeSQLTop1(sqlAnalysis);
	}

	@Override
	@Async("dynamicExecutor")
	public Future<?> execute(String dataSourceCode, DataViewEntity dataView, KuiperInvokeParams invokeParams,
			Principal principal) {
		AsyncResult<Object> result = null;
		try {
			SQLAnalysis sqlAnalysis = this.dataViewLogic(dataView, dataSourceCode, principal, invokeParams, null);
			// The view that was reloaded from the database is what gets passed back to executeSQL.
			JSONArray jsonArr = this.dataViewRepositoryCustom.executeSQL(dataSourceCode, sqlAnalysis, dataView);
			result = new AsyncResult<Object>(jsonArr);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			result = new AsyncResult<Object>(e);
		}
		return result;
	}

	@Override
	@Async("dynamicExecutor")
	public Future<?> execute(String dataSourceCode, DataViewEntity dataView, KuiperInvokeParams invokeParams,
			Pageable pageable, Principal principal) {
		AsyncResult<Object> result = null;
		try {
			SQLAnalysis sqlAnalysis = this.dataViewLogic(dataView, dataSourceCode, principal, invokeParams, pageable);
			Page<JSONObject> page = this.dataViewRepositoryCustom.executeSQLPageAble(dataSourceCode, sqlAnalysis,
					pageable);
			result = new AsyncResult<Object>(page);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			result = new AsyncResult<Object>(e);
		}
		return result;
	}

	@Override
	public Page<JSONObject> execute(DataViewEntity dataView, KuiperInvokeParams invokeParams, Pageable pageable,
			Principal principal) {
		SQLAnalysis sqlAnalysis = this.dataViewLogic(dataView, null, principal, invokeParams, pageable);
		// Main-source paged run. It goes through validateMainInfo, so the view must have no data
		// source.
		return this.dataViewRepositoryCustom.executeSQLPageAble(sqlAnalysis);
	}

	@Override
	public JSONArray execute(DataViewEntity dataView, KuiperInvokeParams invokeParams, Principal principal) {
		SQLAnalysis sqlAnalysis = this.dataViewLogic(dataView, null, principal, invokeParams, null);
		return this.dataViewRepositoryCustom.executeSQL(sqlAnalysis);
	}

	/**
	 * 数据视图业务运行
	 * 
	 * @param dataView         数据视图信息
	 * @param dataSourceCode   第三方dataSourceCode
	 * @param principal        操作用户
	 * @param invokeParams     显性传参
	 * @param pageable         分页信息
	 * @return 构造好的SQL分析器
	 */
	private SQLAnalysis dataViewLogic(DataViewEntity dataView, String dataSourceCode, Principal principal,
			KuiperInvokeParams invokeParams, Pageable pageable) {
		// A blank code selects the main-source checks, otherwise the third-party checks. Both
		// reload the view by id, so only the id of the passed view is used, and its passed fields
		// and filters are ignored.
		if (StringUtils.isBlank(dataSourceCode)) {
			dataView = this.validateMainInfo(dataView);
		} else {
			dataView = this.validateThirdInfo(dataSourceCode, dataView);
		}
		// 系统预设处理
		Map<String, Object> sysPresets = this.sqlPresetValueAnalysis.systemPresetValues(dataView.getSystemFilters(),
				principal);
		// 获取其他非系统参数
		Set<DataViewFilterEntity> filters = dataView.getFilters();
		// 构造SQL分析器
		SQLAnalysis sqlAnalysis = new SQLAnalysis(dataView, filters, dataView.getSystemFilters(), invokeParams,
				pageable);
		// 设置系统参数与缺省值
		sqlAnalysis.setPresets(sysPresets);
		// The presets were computed from the reloaded view's system filters for this principal and
		// are attached to the analysis only after it is constructed.
		return sqlAnalysis;
	}

	@Override
	public DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView) {
		// 当执行执行SQL-参考程序
		this.checkSQL(dataView);
		return this.dataViewRepositoryCustom.executeResource(dataSourceCode, dataView);
	}

	@Override
	public DataViewEntity executeResource(DataViewEntity dataView) {
		// 当执行执行SQL-参考程序
		this.checkSQL(dataView);
		return this.dataViewRepositoryCustom.executeResource(dataView);
	}

	/**
	 * A semicolon anywhere is rejected first. The SQL is then split on whitespace, and its first
	 * token must be "select" in any case. Each token is compared whole, case-insensitively,
	 * against the banned words. For example, "SELECT a FROM t" passes, and so does "select
	 * create_time from t", because "create_time" is not equal to "create".
	 */
	private void checkSQL(DataViewEntity dataView) {
		// 1、SQL语句中不能含有delete、insert、drop、create、alter、;等关键字
		// 4、最后一个词后不能接分号;
		String[] notAllowed = { "delete", "insert", "drop", "create", "alter", ";" };
		List<String> notAllowedList = Arrays.asList(notAllowed);
		Validate.notNull(dataView, "数据视图不能为空！");
		Validate.notBlank(dataView.getSourceSql(), "原始SQL不能为空！");
		String sql = dataView.getSourceSql();

		Validate.isTrue(!sql.contains(";"), String.format("语句中不能含有字符%s", ";"));
		List<String> words = Arrays.asList(org.apache.commons.lang3.StringUtils.split(sql));
		if (!CollectionUtils.isEmpty(words)) {
			// 2、SQL语句必须以select开头
			Validate.isTrue("select".equals(StringUtils.lowerCase(words.get(0))), "查询语句只允许以'select'起始的查询语句");
			// 3、SQL语句中不能含有notAllowed之中的关键字
			words.stream().forEach(o1 -> {
				Validate.isTrue(!notAllowedList.contains(StringUtils.lowerCase(o1)), String.format("语句中不能含有字符%s", o1));
			});
			Validate.isTrue(!words.get(words.size() - 1).contains(";"), "最后一个词后不能接分号");
		}
	}

	/**
	 * The data source is checked first: it must exist for the code and have tstatus 1. Then the
	 * view is reloaded by id, must have tstatus 1, and must have a data source whose code equals
	 * the given one.
	 */
	private DataViewEntity validateThirdInfo(String dataSourceCode, DataViewEntity dataView) {
		DataSourceEntity dataSourceEntity = this.dataSourceService.findDetailsByCode(dataSourceCode);
		Validate.notNull(dataSourceEntity, "根据传入的code值，未能获取到第三方数据源信息，请检查!!");
		Validate.isTrue(dataSourceEntity.getTstatus().intValue() == 1, "数据源状态是禁用状态，请检查!!");

		Validate.notNull(dataView, "传入的视图信息不能为空，请检查!!");
		Validate.notBlank(dataView.getId(), "传入的视图信息id不能为空，请检查!!");

		// 其次通过id在数据库中找到视图数据
		dataView = this.dataViewEntityRepository.findDetailsById(dataView.getId());
		Validate.notNull(dataView, "根据视图id信息未能获取到视图信息，请检查!!");
		Validate.isTrue(dataView.getTstatus().intValue() == 1, "视图状态是禁用状态，请检查!!");

		// 将传入的数据源code与数据库中的数据源code进行对比，校验不一致
		Validate.notNull(dataView.getDataSource(), "当前数据视图信息有误，未能获取到第三方数据源信息，请检查!!");
		Validate.isTrue(StringUtils.equals(dataSourceCode, dataView.getDataSource().getCode()),
				"传入的数据源code值%s与当前数据视图不匹配，请检查!!", dataSourceCode);
		return dataView;
	}

	/**
	 * Accepts only views with no data source, so a third-party view can't be run through the
	 * main-source methods.
	 */
	private DataViewEntity validateMainInfo(DataViewEntity dataView) {
		Validate.notNull(dataView, "传入的视图信息不能为空，请检查!!");
		Validate.notBlank(dataView.getId(), "传入的视图信息id不能为空，请检查!!");

		// 其次通过id在数据库中找到视图数据
		dataView = this.dataViewEntityRepository.findDetailsById(dataView.getId());
		Validate.notNull(dataView, "根据视图id信息未能获取到视图信息，请检查!!");
		Validate.isTrue(dataView.getTstatus().intValue() == 1, "视图状态是禁用状态，请检查!!");

		// 校验视图属于主数据源（未关联第三方数据源）
		Validate.isTrue(dataView.getDataSource() == null, "传入的数据视图不是主数据源类型，请检查!!");
		return dataView;
	}

	/**
	 * Builds a group tree. Each row is read by position: 0 is the id, 1 the code, 2 the title, 3
	 * the group id, and 4 and 5 are BigInteger counts, where null becomes 0. A blank code uses the
	 * no-argument queries for both views and groups.
	 */
	@Override
	public JSONArray findByDataSourceCode(String dataSourceCode) {
		List<Object[]> jsonList = null;
		if (StringUtils.isBlank(dataSourceCode)) {
			jsonList = this.dataViewEntityRepository.findByDataSourceCode();
		} else {
			jsonList = this.dataViewEntityRepository.findByDataSourceCode(dataSourceCode);
		}
		JSONArray jsonViewArr = new JSONArray();
		if (!CollectionUtils.isEmpty(jsonList)) {
			jsonList.stream().forEach(e -> {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("id", e[0].toString());
				jsonObject.put("code", e[1].toString());
				jsonObject.put("title", e[2].toString());
				jsonObject.put("datasourcegroup", e[3].toString());
				jsonObject.put("outCount", e[4] == null ? 0 : ((BigInteger) e[4]).intValue());
				jsonObject.put("displayCount", e[5] == null ? 0 : ((BigInteger) e[5]).intValue());
				jsonViewArr.add(jsonObject);
			});
		}

		JSONArray groupArr = new JSONArray();
		// 获取数据源下面视图分组
		List<DataViewGroupEntity> groupList = this.dataViewGroupService.findByDataSourceCode(dataSourceCode);
		// The group list comes from DataViewGroupService.findByDataSourceCode, which passes
		// through whatever the repository returns.
		Validate.notNull(groupList, "根据数据源code值未能获取到视图分组信息，请检查!!");
		groupList.stream().forEach(e -> {
			JSONObject jsonObject = new JSONObject();
			JSONArray viewArr = new JSONArray();
			jsonObject.put("id", e.getId());
			jsonObject.put("title", e.getGroupName());
			jsonObject.put("targetTable", e.getTargetTable());
			// 获取分组下面的所有视图集合
			if (!jsonViewArr.isEmpty()) {
				// A view lands under a group only when its "datasourcegroup" equals the group id.
				// For example, a view with group id "g1" appears only under group "g1", and views
				// whose group is not in groupList appear nowhere. A group with no views gets an
				// empty "children" array.
				jsonViewArr.stream().filter(view -> {
					return StringUtils.equals(e.getId(), ((JSONObject) view).getString("datasourcegroup"));
				}).forEach(action -> {
					viewArr.add(action);
				});
			}
			jsonObject.put("children", viewArr);
			groupArr.add(jsonObject);
		});
		return groupArr;
	}

	@Override
	public JSONArray findByViewAndDataKey(DataViewEntity dataViewEntity, KuiperInvokeParams invokeParams,
			Principal principal, String primaryKey, JSONArray primaryValue) {
		// primaryKey is required even when primaryValue is null, but a null primaryValue then
		// returns null before the view is looked up.
		Validate.notBlank(primaryKey, "传入的视图primaryKey唯一性键标识不能为空!!");
		if (primaryValue == null) {
			return null;
		}
		Validate.notNull(dataViewEntity, "传入的视图参数不能为空!!");
		Validate.notBlank(dataViewEntity.getId(), "根据传入的视图参数，未能获取视图ID信息，请检查!!");
		DataViewEntity dataView = this.dataViewEntityRepository.findDetailsById(dataViewEntity.getId());
		Validate.notNull(dataView, "根据视图ID，未能获取到视图信息，请检查!!");
		String sql = dataView.getSourceSql();
		Validate.notBlank(sql, "未能获取到视图SQL信息，请检查!!");
		Map<String, Object> sysPresets = null;

		// 获取本视图的系统预设参数集合，放入后面的参数填充
		Set<DataViewSystemEntity> systemEntities = dataView.getSystemFilters();
		if (!CollectionUtils.isEmpty(systemEntities)) {
			sysPresets = this.sqlPresetValueAnalysis.systemPresetValues(systemEntities, principal);
		}
		return this.dataViewRepositoryCustom.executeSQLEcho(dataView, invokeParams, sysPresets, primaryKey,
				primaryValue);
	}
}
