/*
 * Validates, creates, updates, moves and deletes data view groups, and builds a group-and-view
 * tree as JSON for one data source. Groups with no data source belong to the main source, and the
 * others belong to a third-party source. create runs createValidation unless told to skip it, then
 * checks the data source and the target table, then saves. update runs updateValidation, then
 * copies the editable fields onto the stored row. findDetailsByDataSource reads the groups, reads
 * each group's views, and turns both into JSON nodes with "title" and "children" keys.
 */
package com.torvevio.platform.core.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.common.utils.ChineseCharUtil;
import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewGroupEntity;
import com.torvevio.platform.core.repository.DataSourceRepository;
import com.torvevio.platform.core.repository.DataViewGroupRepository;
import com.torvevio.platform.core.repository.DataViewRepository;
import com.torvevio.platform.core.repository.DataViewThirdDataSourceRepository;
import com.torvevio.platform.core.repository.internal.DataViewRepositoryCustom;
import com.torvevio.platform.core.service.dataview.DataViewGroupService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
 * DataViewGroupEntity 相关的服务接口实现层
 * 
 */
@Service("DataViewGroupEntityServiceImpl")
public class DataViewGroupServiceImpl implements DataViewGroupService {

	@Autowired
	private DataViewGroupRepository dataViewGroupEntityRepository;
	@Autowired
	private DataSourceRepository dataSourceRepository;
	@Autowired
	private DataViewRepository dataViewRepository;
	/**
	 * Used only by create, to check the target table of a main-source group.
	 */
	@Autowired
	private DataViewRepositoryCustom dataViewRepositoryCustom;
	/**
	 * Used only by create, to check the target table of a third-party group, found through that
	 * source's code.
	 */
	@Autowired
	private DataViewThirdDataSourceRepository dataViewThirdDataSourceRepository;

	@Override
	public void createValidation(DataViewGroupEntity dataViewGroupEntity) {
		Validate.notNull(dataViewGroupEntity, "进行当前操作时，信息对象必须传入!!");
		// A caller-supplied id is rejected, and the id is then cleared so that the repository
		// assigns one on save.
		Validate.isTrue(StringUtils.isBlank(dataViewGroupEntity.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
		// 添加信息时，主键是自动生成的，所以算法本身是需要强制将用户传入进来的主键信息清空
		dataViewGroupEntity.setId(null);
		Validate.notBlank(dataViewGroupEntity.getGroupName(), "分组名(中文名)不能为空！");
		Validate.notBlank(dataViewGroupEntity.getTargetTable(), "基准数据表不能为空！");

		// The limits use strict less-than, so a 63-character value passes and a 64-character one
		// fails.
		Validate.isTrue(dataViewGroupEntity.getGroupName() == null || dataViewGroupEntity.getGroupName().length() < 64, "分组名(中文名),填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewGroupEntity.getTargetTable() == null || dataViewGroupEntity.getTargetTable().length() < 64, "基准数据表,填入值超过了限定长度(64)，请检查!");

		// 相同数据源下，基准表名不能重复
		List<DataViewGroupEntity> existGroups = this.dataViewGroupEntityRepository.findDetails();
		Set<DataViewGroupEntity> mainGroups = new HashSet<DataViewGroupEntity>();
		Set<DataViewGroupEntity> threeGroups = new HashSet<DataViewGroupEntity>();
		// With no stored groups there is nothing to clash with, so validation ends here.
		if (CollectionUtils.isEmpty(existGroups)) {
			return;
		}

		// Groups without a data source go to the main set, and every other group goes into one
		// shared set, whichever third-party source it uses.
		existGroups.stream().forEach(e -> {
			if (e.getDataSource() == null) {
				mainGroups.add(e);
			} else {
				threeGroups.add(e);
			}
		});

		// Example: a new main-source group with target table t_order fails if any stored
		// main-source group already uses t_order, and the match is case-sensitive.
		if (dataViewGroupEntity.getDataSource() == null) {
			Validate.isTrue(mainGroups.stream().allMatch(e -> {
				return !StringUtils.equals(e.getTargetTable(), dataViewGroupEntity.getTargetTable());
			}), "新增基准表已存在于主数据源分组:%s,请检查", dataViewGroupEntity.getTargetTable());
		} else {
			Validate.isTrue(threeGroups.stream().allMatch(e -> {
				return !StringUtils.equals(e.getTargetTable(), dataViewGroupEntity.getTargetTable());
			}), "新增基准表已存在于数据源分组:%s,请检查", dataViewGroupEntity.getTargetTable());
		}

	}

	@Override
	@Transactional
	public DataViewGroupEntity create(DataViewGroupEntity dataViewGroupEntity, boolean ignoreValidate) {
		// With ignoreValidate set to true, only createValidation is skipped, and the data source
		// and table checks below still run and can still throw.
		if (!ignoreValidate) {
			this.createValidation(dataViewGroupEntity);
		}

		// A third-party group needs a source id that exists in the repository, and a target table
		// name for which ChineseCharUtil.hasChinese is false.
		if (null != dataViewGroupEntity.getDataSource()) {
			DataSourceEntity dataSource = dataViewGroupEntity.getDataSource();
			Validate.notNull(dataSource.getId(), "所选数据源ID不能为空");
			Optional<DataSourceEntity> op = dataSourceRepository.findById(dataSource.getId());
			Validate.isTrue(op.isPresent(), "未在数据库中找到第三方数据源");
			Validate.isTrue(!ChineseCharUtil.hasChinese(dataViewGroupEntity.getTargetTable()), "基准表表名不能含有中文，请检查！");
		}

		// 新增分组前判断数据表是否存在且可用
		if (null == dataViewGroupEntity.getDataSource()) {
			// The table check runs before save, so if it throws, nothing is persisted.
			dataViewRepositoryCustom.checkTable(dataViewGroupEntity.getTargetTable());
		} else {
			// The table is checked through the code on the data source object passed in, not the
			// one loaded above.
			dataViewThirdDataSourceRepository.checkTable(dataViewGroupEntity.getDataSource().getCode(), dataViewGroupEntity.getTargetTable());
		}

		this.dataViewGroupEntityRepository.save(dataViewGroupEntity);
		return dataViewGroupEntity;
	}

	@Override
	@Transactional
	public DataViewGroupEntity update(DataViewGroupEntity dataViewGroupEntity) {
		this.updateValidation(dataViewGroupEntity);

		String currentId = dataViewGroupEntity.getId();

		Optional<DataViewGroupEntity> op = this.dataViewGroupEntityRepository.findById(currentId);

		Validate.isTrue(op.isPresent(), "未发现指定的原始模型对象信");

		DataViewGroupEntity currentDataViewGroupEntity = op.get();
		// Only the name and the target table are copied, so the stored data source and any other
		// fields keep their saved values.
		currentDataViewGroupEntity.setGroupName(dataViewGroupEntity.getGroupName());
		// 基准表也允许修改
		currentDataViewGroupEntity.setTargetTable(dataViewGroupEntity.getTargetTable());

		// saveAndFlush writes the change at once, within the transaction.
		this.dataViewGroupEntityRepository.saveAndFlush(currentDataViewGroupEntity);
		return currentDataViewGroupEntity;
	}

	@Override
	public void updateValidation(DataViewGroupEntity dataViewGroupEntity) {
		Validate.isTrue(!StringUtils.isBlank(dataViewGroupEntity.getId()), "修改信息时，当期信息的数据编号（主键）必须有值！");
		Validate.notBlank(dataViewGroupEntity.getGroupName(), "分组名(中文名)不能为空！");
		Validate.notBlank(dataViewGroupEntity.getTargetTable(), "基准数据表不能为空！");

		Validate.isTrue(dataViewGroupEntity.getGroupName() == null || dataViewGroupEntity.getGroupName().length() < 64, "分组名(中文名),填入值超过了限定长度(64)，请检查!");
		Validate.isTrue(dataViewGroupEntity.getTargetTable() == null || dataViewGroupEntity.getTargetTable().length() < 64, "基准数据表,填入值超过了限定长度(64)，请检查!");

		// The stored group, loaded by id, decides which data source the name must be unique
		// within, so any data source on the incoming object is ignored.
		DataViewGroupEntity dataViewGroup = this.dataViewGroupEntityRepository.findDetailsById(dataViewGroupEntity.getId());

		// 同一数据源下，修改后的视图分组名不能重复
		List<DataViewGroupEntity> existGroups = this.dataViewGroupEntityRepository.findDetails();
		if (CollectionUtils.isEmpty(existGroups)) {
			return;
		}

		// Keeps sourceless groups when the stored group is main-source, and otherwise keeps the
		// groups whose source id equals the stored group's source id.
		List<DataViewGroupEntity> sameSourceGroups = existGroups.stream()
				.filter(o -> {
					if (null == dataViewGroup.getDataSource()) {
						//主数据源
						return null == o.getDataSource();
					} else {
						// 第三方数据源
						return o.getDataSource() != null && dataViewGroup.getDataSource().getId().equals(o.getDataSource().getId());
					}
				})
				.collect(Collectors.toList());
		// Each same-source group with a different id must have a different name. For example,
		// renaming to Sales fails if a sibling is already named Sales, while keeping the group's
		// own name passes.
		if (!CollectionUtils.isEmpty(sameSourceGroups)) {
			//判断同源之间是否存在名字相同的
			sameSourceGroups.stream().forEach(o -> Validate.isTrue(StringUtils.equals(o.getId(), dataViewGroupEntity.getId()) || !o.getGroupName().equals(dataViewGroupEntity.getGroupName()), "同一数据源下，修改数据视图分组名不能重复！请检查"));
		}
	}

	@Override
	public List<DataViewGroupEntity> findByDataSource(String dataSourceId) {
		// A blank id returns null rather than an empty list.
		if (StringUtils.isBlank(dataSourceId)) {
			return null;
		}
		return this.dataViewGroupEntityRepository.findByDataSource(dataSourceId);
	}

	@Override
	public DataViewGroupEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.dataViewGroupEntityRepository.findDetailsById(id);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");

		Optional<DataViewGroupEntity> op = this.dataViewGroupEntityRepository.findById(id);

		// A missing id is ignored, so deleting twice does not fail.
		if (op.isPresent()) {
			this.dataViewGroupEntityRepository.delete(op.get());
		}
	}

	@Override
	@Transactional
	public void moveGroup(String dataViewId, String dataViewGroupId) {
		// Both ids must be non-blank and both records must exist, otherwise Validate throws before
		// anything changes.
		Validate.notBlank(dataViewId, "所选视图ID不能为空！");
		Validate.notBlank(dataViewGroupId, "所选新分组ID不能为空！");

		Optional<DataViewEntity> opView = dataViewRepository.findById(dataViewId);
		Validate.isTrue(opView.isPresent(), "未找到所选视图信息，请检查！");
		DataViewEntity dataViewEntity = opView.get();

		Optional<DataViewGroupEntity> opGroup = dataViewGroupEntityRepository.findById(dataViewGroupId);
		Validate.isTrue(opGroup.isPresent(), "未找到所选分组信息，请检查！");
		DataViewGroupEntity dataViewGroupEntity = opGroup.get();

		// Only the view's group reference changes.
		dataViewEntity.setDataViewGroup(dataViewGroupEntity);
		dataViewRepository.saveAndFlush(dataViewEntity);
	}

	@Override
	public List<DataViewGroupEntity> findByDataSourceCode(String code) {
		List<DataViewGroupEntity> gourpList = null;
		// A null, empty or whitespace code selects the groups with no data source, and any other
		// code looks the groups up by source code.
		if (StringUtils.isBlank(code)) {
			// 查询主数据源分组
			gourpList = dataViewGroupEntityRepository.findByDataSource();
		} else {
			// 查询code对应数据源分组
			gourpList = dataViewGroupEntityRepository.findByDataSourceCode(code);
		}
		return gourpList;
	}

	/**
	 * 查询指定数据源（为空时为主数据源）下的分组及各分组下的视图，组装为树形结构
	 */
	@Override
	public List<JSONObject> findDetailsByDataSource(String dataSourceId) {
		List<DataViewGroupEntity> firstLayer = null;
		if (StringUtils.isBlank(dataSourceId)) {
			firstLayer = this.dataViewGroupEntityRepository.findByDataSource();
		} else {
			firstLayer = this.dataViewGroupEntityRepository.findByDataSource(dataSourceId);
		}

		List<JSONObject> list = new ArrayList<>();
		// No groups gives an empty list, not null.
		if (CollectionUtils.isEmpty(firstLayer)) {
			return list;
		}

		for (DataViewGroupEntity group : firstLayer) {
			// The data source is cleared so that it is left out of the group's JSON.
			group.setDataSource(null);
			String jsonStr = JSONObject.toJSONString(group);
			JSONObject json = JSONObject.parseObject(jsonStr);
			// "title" repeats the group name next to the group's serialized fields.
			json.put("title", group.getGroupName());
			// 为每一个分组添加其下的视图
			List<DataViewEntity> views = this.dataViewRepository.findByDataViewGroup(group.getId());
			JSONArray jaArray = new JSONArray();
			if (!CollectionUtils.isEmpty(views)) {
				for (DataViewEntity view : views) {
					// The group, fields, filters, system filters and data source are cleared so
					// that they are left out of each view's JSON, and "title" carries the view
					// name.
					view.setDataViewGroup(null);
					view.setFields(null);
					view.setFilters(null);
					view.setSystemFilters(null);
					view.setDataSource(null);
					String vs = JSONObject.toJSONString(view);
					JSONObject jvs = JSONObject.parseObject(vs);
					jvs.put("title", view.getName());
					jaArray.add(jvs);
				}
			}
			// "children" is always set, and is an empty array when the group has no views.
			json.put("children", jaArray);
			list.add(json);
		}
		return list;
	}

}
