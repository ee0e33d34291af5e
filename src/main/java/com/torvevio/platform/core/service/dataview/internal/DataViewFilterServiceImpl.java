/*
 * Persists the filter definitions of a data view through the filter repository, checking required
 * fields, maximum lengths and parameter-name uniqueness before saving. Single-entity create and
 * update validate first, then stamp the application name from PlatformContext and save. The
 * set-based create binds each filter to the given view and to the view field whose name matches.
 * The set-based update compares incoming filters with the stored ones by id, then saves, copies
 * onto or deletes each group. Both set-based methods throw on the first invalid filter.
 */
package com.torvevio.platform.core.service.dataview.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.entity.DataViewFilterEntity;
import com.torvevio.platform.core.repository.dataview.DataViewFilterRepository;
import com.torvevio.platform.core.service.dataview.DataViewFilterService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * DataViewFilterEntity对象业务接口实现类
 */
@Service("DataViewFilterEntityServiceImpl")
public class DataViewFilterServiceImpl implements DataViewFilterService {
	/**
	 * Repository for all reads, saves and deletes of filters.
	 */
	@Autowired
	private DataViewFilterRepository dataViewFilterEntityRepository;
	/**
	 * Used only by the set-based update, to split incoming and stored filters by id.
	 */
	@Autowired
	private NebulaToolkitService nebulaToolkitService;
	/**
	 * Supplies the application name stamped as project name on every save.
	 */
	@Autowired
	private PlatformContext platformContext;
	
	/**
	 * Throws NullPointerException or IllegalArgumentException from Validate on the first failed
	 * check; it returns nothing.
	 */
	@Override
	public void createValidation(DataViewFilterEntity dataViewFilterEntity) {
		Validate.notNull(dataViewFilterEntity, "进行当前操作时，信息对象必须传入!!");
		// A new filter must arrive without an id.
		Validate.isTrue(StringUtils.isBlank(dataViewFilterEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		// A whitespace-only id passes the blank check above, so it is cleared here to leave the
		// entity with no id.
		dataViewFilterEntity.setId(null);
		//通用验证
		Validate.notBlank(dataViewFilterEntity.getOpType(), "操作符类型不能为空！");
		Validate.notNull(dataViewFilterEntity.getSortIndex(), "字段排序不能为空！");
		Validate.notNull(dataViewFilterEntity.getNullable(), "是否可以不进行选择不能为空！");
		Validate.notBlank(dataViewFilterEntity.getDisplayName(), "显示中文信息不能为空！");
		Validate.notBlank(dataViewFilterEntity.getParamName(), "参数名不能为空");
		// 验证field
		Validate.notNull(dataViewFilterEntity.getField(), "字段不能为空");
		// Only the field's name is needed here; the set-based create later resolves the actual
		// field from this name.
		Validate.notBlank(dataViewFilterEntity.getField().getFieldName(), "字段名不能为空");

		// The limit is strict, so 254 characters pass and 255 fail.
		Validate.isTrue(dataViewFilterEntity.getOpType() == null || dataViewFilterEntity.getOpType().length() < 255, "显示中文信息,填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(dataViewFilterEntity.getDisplayName() == null || dataViewFilterEntity.getDisplayName().length() < 64, "显示中文信息,填入值超过了限定长度(64)，请检查!");
	}

	@Override
	@Transactional
	public DataViewFilterEntity create(DataViewFilterEntity dataViewFilterEntity, boolean ignoreValidate) {
		// With ignoreValidate set, the entity is saved unchecked, and a non-empty id may then
		// reach the repository.
		if (!ignoreValidate) {
			createValidation(dataViewFilterEntity);
		}

		// Any project name the caller set is overwritten.
		dataViewFilterEntity.setProjectName(platformContext.getAppName());
		dataViewFilterEntityRepository.save(dataViewFilterEntity);
		return dataViewFilterEntity;
	}

	@Override
	@Transactional
	public DataViewFilterEntity update(DataViewFilterEntity dataViewFilterEntity) {
		this.updateValidation(dataViewFilterEntity);
		String currentId = dataViewFilterEntity.getId();
		// The stored entity is loaded so only selected columns change.
		DataViewFilterEntity currentDataViewFilterEntity = dataViewFilterEntityRepository.findById(currentId).orElse(null);
		Validate.notNull(currentDataViewFilterEntity, "未发现指定的原始模型对象信息");

		// Only op type, sort index, nullable flag and display name are copied; the stored param
		// name, field and data view stay as they were.
		currentDataViewFilterEntity.setOpType(dataViewFilterEntity.getOpType());
		currentDataViewFilterEntity.setSortIndex(dataViewFilterEntity.getSortIndex());
		currentDataViewFilterEntity.setNullable(dataViewFilterEntity.getNullable());
		currentDataViewFilterEntity.setDisplayName(dataViewFilterEntity.getDisplayName());
		currentDataViewFilterEntity.setProjectName(platformContext.getAppName());

		dataViewFilterEntityRepository.save(currentDataViewFilterEntity);
		return currentDataViewFilterEntity;
	}

	@Override
	public void updateValidation(DataViewFilterEntity dataViewFilterEntity) {
		// Unlike createValidation, this does not check the field.
		Validate.isTrue(!StringUtils.isBlank(dataViewFilterEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
		//通用验证
		Validate.notBlank(dataViewFilterEntity.getOpType(), "操作符类型不能为空！");
		Validate.notNull(dataViewFilterEntity.getSortIndex(), "字段排序不能为空！");
		Validate.notNull(dataViewFilterEntity.getNullable(), "是否可以不进行选择不能为空！");
		Validate.notBlank(dataViewFilterEntity.getDisplayName(), "显示中文信息不能为空！");
		Validate.notBlank(dataViewFilterEntity.getParamName(), "参数名不能为空");
		
		Validate.isTrue(dataViewFilterEntity.getOpType() == null || dataViewFilterEntity.getOpType().length() < 255, "显示中文信息,填入值超过了限定长度(255)，请检查!");
		Validate.isTrue(dataViewFilterEntity.getDisplayName() == null || dataViewFilterEntity.getDisplayName().length() < 64, "显示中文信息,填入值超过了限定长度(64)，请检查!");
	}

	@Override
	public List<DataViewFilterEntity> findByDataView(String dataViewId) {
		// A blank id returns an empty list without querying.
		if (StringUtils.isBlank(dataViewId)) {
			return Lists.newArrayList();
		}
		return dataViewFilterEntityRepository.findByDataView(dataViewId);
	}

	@Override
	public List<DataViewFilterEntity> findByField(String fieldId) {
		if (StringUtils.isBlank(fieldId)) {
			return Lists.newArrayList();
		}
		return dataViewFilterEntityRepository.findByField(fieldId);
	}

	@Override
	public DataViewFilterEntity findDetailsById(String id) {
		// A blank id yields null rather than an exception.
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return dataViewFilterEntityRepository.findDetailsById(id);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		Optional<DataViewFilterEntity> op = dataViewFilterEntityRepository.findById(id);
		// An unknown id is a silent no-op.
		op.ifPresent((dataViewFilterEntity) -> {
			dataViewFilterEntityRepository.delete(dataViewFilterEntity);
		});
	}

	@Override
	@Transactional
	public void deleteByField(String fieldId) {
		// Filters are deleted one at a time by id; an empty result deletes nothing.
		Validate.notBlank(fieldId, "进行删除时，必须给定Field主键信息!!");
		List<DataViewFilterEntity> filters = this.dataViewFilterEntityRepository.findByField(fieldId);
		if (!CollectionUtils.isEmpty(filters)) {
			for (DataViewFilterEntity filter : filters) {
				this.dataViewFilterEntityRepository.deleteById(filter.getId());
			}
		}
	}
	
	@Override
	@Transactional
	public void create(Set<DataViewFilterEntity> filters, Set<DataViewFieldEntity> fields, DataViewEntity dataViewEntity) {
		Validate.notNull(dataViewEntity, "数据视图为空，请检查！");
		if (!CollectionUtils.isEmpty(filters)) {
			Set<String> paramNames = new HashSet<>();
			for (DataViewFilterEntity filter : filters) {
				//验证
				createValidation(filter);
				filter.setProjectName(platformContext.getAppName());
				// Set.add returns false for a repeat, so two filters both named "code" fail on the
				// second.
				Validate.isTrue(paramNames.add(filter.getParamName()), "重复的参数名：%s", filter.getParamName());
				filter.setDataView(dataViewEntity);
			}
		}

		// This pass runs only after every filter has passed the checks above, so a bad filter
		// stops the method before anything is saved.
		if(filters != null) {
			filters.forEach((filter) -> {
				Optional<DataViewFieldEntity> optional = fields.stream().filter((field) -> {
					// The first field with an equal name wins.
					return StringUtils.equals(field.getFieldName(), filter.getField().getFieldName());
				}).findFirst();
				Validate.isTrue(optional.isPresent(), "过滤字段中，未发现字段信息，请检查!!");
				// The filter's placeholder field is replaced by the matching field from the given
				// set.
				filter.setField(optional.get());
				filter.setProjectName(platformContext.getAppName());
			});
			dataViewFilterEntityRepository.saveAll(filters);
		}
	}

	@Override
	@Transactional
	public Set<DataViewFilterEntity> update(DataViewEntity dataView, Set<DataViewFilterEntity> filters) {
		Validate.notNull(dataView, "数据视图不能为空！");
		Validate.notBlank(dataView.getId(), "数据视图ID不能为空！");
		// Checks run before the null default below; the private overload returns at once for null
		// or empty.
		this.updateValidation(filters);
		
		if(filters == null) {
			filters = Sets.newHashSet();
		}
		
		// Collectors.toMap without a merge function throws IllegalStateException if two view
		// fields share a name.
		Map<String, DataViewFieldEntity> fields = dataView.getFields().stream().collect(Collectors.toMap(DataViewFieldEntity::getFieldName, v -> v));
		List<DataViewFilterEntity> dbFilters = dataViewFilterEntityRepository.findByDataView(dataView.getId());
		// Filters sharing an id keep the first one seen.
		Map<String, DataViewFilterEntity> filterMap = filters.stream().collect(Collectors.toMap(UuidEntity::getId, v -> v, (v1, v2) -> v1));

		Set<DataViewFilterEntity> createFilters = new HashSet<DataViewFilterEntity>();
		Set<DataViewFilterEntity> updateFilters = new HashSet<>();
		Set<DataViewFilterEntity> deleteFilters = new HashSet<>();

		// Splits by getId into the three sets; the loops below create, copy onto or delete their
		// members.
		nebulaToolkitService.collectionDiscrepancy(filters, dbFilters, UuidEntity::getId, deleteFilters, updateFilters, createFilters);

		for (DataViewFilterEntity filter : createFilters) {
			// A new filter must name a field of this view, otherwise Validate throws.
			DataViewFieldEntity field = fields.get(filter.getField().getFieldName());
			Validate.notNull(field, "数据视图不存在字段：%s", filter.getField().getFieldName());
			filter.setField(field);
			filter.setDataView(dataView);
			filter.setProjectName(platformContext.getAppName());
			dataViewFilterEntityRepository.save(filter);
		}
		for (DataViewFilterEntity filter : updateFilters) {
			// Values come from the incoming filter with the same id and are copied onto the member
			// of updateFilters that is saved.
			DataViewFilterEntity updateFilter = filterMap.get(filter.getId());
			DataViewFieldEntity field = fields.get(updateFilter.getField().getFieldName());
			Validate.notNull(field, "数据视图不存在字段：%s", updateFilter.getField().getFieldName());

			filter.setField(field);
			filter.setDisplayName(updateFilter.getDisplayName());
			filter.setNullable(updateFilter.getNullable());
			filter.setOpType(updateFilter.getOpType());
			filter.setSortIndex(updateFilter.getSortIndex());
			filter.setProjectName(platformContext.getAppName());

			dataViewFilterEntityRepository.save(filter);
		}
		// Filters placed in the delete set are removed from the repository.
		dataViewFilterEntityRepository.deleteAll(deleteFilters);

		// Returns created and updated filters together; deleted ones are not included.
		createFilters.addAll(updateFilters);
		return createFilters;
	}
	
	/**
	 * Same checks as updateValidation plus field presence and param-name uniqueness across the
	 * whole set.
	 */
	private void updateValidation(Set<DataViewFilterEntity> filters) {
		if (CollectionUtils.isEmpty(filters)) {
			return;
		}
		Set<String> paramNames = new HashSet<>();
		for (DataViewFilterEntity filter : filters) {
			//通用验证
			Validate.notBlank(filter.getOpType(), "操作符类型不能为空！");
			Validate.notNull(filter.getSortIndex(), "字段排序不能为空！");
			Validate.notNull(filter.getNullable(), "是否可以不进行选择不能为空！");
			Validate.notBlank(filter.getDisplayName(), "显示中文信息不能为空！");
			Validate.notBlank(filter.getParamName(), "参数名不能为空");
			Validate.isTrue(paramNames.add(filter.getParamName()), "重复的参数名：%s", filter.getParamName());
			
			Validate.notNull(filter.getField(), "字段不能为空");
			Validate.notBlank(filter.getField().getFieldName(), "字段名不能为空");

			Validate.isTrue(filter.getOpType() == null || filter.getOpType().length() < 255, "显示中文信息,填入值超过了限定长度(255)，请检查!");
			Validate.isTrue(filter.getDisplayName() == null || filter.getDisplayName().length() < 64, "显示中文信息,填入值超过了限定长度(64)，请检查!");
		}
	}
}
