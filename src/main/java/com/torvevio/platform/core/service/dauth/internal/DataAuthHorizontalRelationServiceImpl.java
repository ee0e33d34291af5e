/*
 * Reads, deletes and saves the relation rows that hold fixed permission values under one
 * horizontal data permission. Reads fill in each stored row's relation object through the
 * data-view relation service, using the parent's auth type. Saving first checks that the parent
 * exists and that each row has values and a sort index. It then compares the incoming rows with
 * the rows stored for that parent by id, deleting, updating and creating rows from the three
 * resulting sets. Each row that is updated or created is stamped with the current application name
 * from the platform context.
 */
package com.torvevio.platform.core.service.dauth.internal;

import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalRelationEntity;
import com.torvevio.platform.core.repository.dauth.DataAuthHorizontalRelationRepository;
import com.torvevio.platform.core.service.dataview.internal.DataViewAuthRelationService;
import com.torvevio.platform.core.service.dauth.DataAuthHorizontalRelationService;
import com.torvevio.platform.core.service.dauth.DataAuthHorizontalService;
import com.google.common.collect.Sets;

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
 * 横向数据权限关系表Service
 *
 */
@Service("DataAuthHorizontalRelationServiceImpl")
public class DataAuthHorizontalRelationServiceImpl implements DataAuthHorizontalRelationService {

	@Autowired
	private DataAuthHorizontalRelationRepository dataAuthHorizontalRelationRepository;
	@Autowired
	private NebulaToolkitService nebulaToolkitService;
	@Autowired
	private DataAuthHorizontalService dataAuthHorizontalService;
	@Autowired
	private DataViewAuthRelationService dataViewAuthRelationService;
	@Autowired
	private PlatformContext platformContext;

	@Override
	public Set<DataAuthHorizontalRelationEntity> findDetailsByAuthHorizontal(String authHorizontal) {
		// A blank id or an unknown parent both give an empty mutable set, never null, so callers
		// can iterate the result without checking it.
		if (StringUtils.isBlank(authHorizontal)) {
			return Sets.newHashSet();
		}
		DataAuthHorizontalEntity horizontal = this.dataAuthHorizontalService.findById(authHorizontal);
		if (horizontal == null) {
			return Sets.newHashSet();
		}
		Set<DataAuthHorizontalRelationEntity> relations = this.dataAuthHorizontalRelationRepository
				.findDetailsByAuthHorizontal(authHorizontal);
		// A null or empty repository result is returned as it is, and the loop below runs only
		// when there are rows to enrich.
		if (CollectionUtils.isEmpty(relations)) {
			return relations;
		}
		for (DataAuthHorizontalRelationEntity relation : relations) {
			// The parent's auth type is passed with each row's stored ids, so every row in the set
			// is resolved against the same type.
			UuidVo relationObj = this.dataViewAuthRelationService.findRelation(relation.getAuthRelationIds(),
					horizontal.getAuthType());
			relation.setRelation(relationObj);
		}
		return relations;
	}

	@Override
	public DataAuthHorizontalRelationEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.dataAuthHorizontalRelationRepository.findDetailsById(id);
	}

	@Override
	public DataAuthHorizontalRelationEntity findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		// A missing row maps to null instead of an empty Optional.
		return this.dataAuthHorizontalRelationRepository.findById(id).orElse(null);
	}

	@Override
	@Transactional
	public void deleteById(String id) {
		Validate.notBlank(id, "进行删除时，必须给定主键信息!!");
		Optional<DataAuthHorizontalRelationEntity> op = this.dataAuthHorizontalRelationRepository.findById(id);
		// Deleting an id that no longer exists does nothing, and only a blank id fails.
		op.ifPresent(dataAuthHorizontalRelationEntity -> this.dataAuthHorizontalRelationRepository.delete(dataAuthHorizontalRelationEntity));
	}

	@Override
	@Transactional
	public void deleteByAuthHorizontal(String authHorizontal) {
		Validate.notBlank(authHorizontal, "进行删除时，必须给定横向数据权限信息!");
		this.dataAuthHorizontalRelationRepository.deleteByAuthHorizontal(authHorizontal);
	}

	@Override
	@Transactional
	public Set<DataAuthHorizontalRelationEntity> save(DataAuthHorizontalEntity authHorizontal,
			Set<DataAuthHorizontalRelationEntity> authRelations) {
		// Validation runs before anything is read or written, so a null or unknown parent throws
		// without touching any rows. A null set passes validation and is replaced below by an
		// empty set.
		this.saveValidation(authHorizontal, authRelations);
		if (authRelations == null) {
			authRelations = Sets.newHashSet();
		}
		// If two entries share an id, the first one is kept. For example, two new rows with null
		// ids collapse to one key, which matters only because updates are looked up here by id.
		Map<String, DataAuthHorizontalRelationEntity> authRelationsMap = authRelations.stream()
				.collect(Collectors.toMap(UuidEntity::getId, r -> r, (r1, r2) -> r1));

		Set<DataAuthHorizontalRelationEntity> dbAuthRelations = this.dataAuthHorizontalRelationRepository
				.findDetailsByAuthHorizontal(authHorizontal.getId());
		Set<DataAuthHorizontalRelationEntity> deletes = Sets.newHashSet(), updates = Sets.newHashSet(),
				creates = Sets.newHashSet();
		// The stored rows are compared with the input by id, and the results are written into the
		// three sets declared above.
		this.nebulaToolkitService.collectionDiscrepancy(authRelations, dbAuthRelations, UuidEntity::getId,
				deletes, updates, creates);
		for (DataAuthHorizontalRelationEntity delete : deletes) {
			this.dataAuthHorizontalRelationRepository.delete(delete);
		}
		for (DataAuthHorizontalRelationEntity update : updates) {
			// The stored entity is the one that gets saved. Only the value ids and sort index are
			// copied from the input, so any other field sent with the row is ignored.
			DataAuthHorizontalRelationEntity relation = authRelationsMap.get(update.getId());
			update.setAuthRelationIds(relation.getAuthRelationIds());
			update.setSortIndex(relation.getSortIndex());
			update.setProjectName(this.platformContext.getAppName());
			this.dataAuthHorizontalRelationRepository.save(update);
		}
		for (DataAuthHorizontalRelationEntity create : creates) {
			// New rows are bound here to the given parent, so callers do not need to set the
			// parent on each row.
			create.setAuthHorizontal(authHorizontal);
			create.setProjectName(this.platformContext.getAppName());
			this.dataAuthHorizontalRelationRepository.save(create);
		}
		// The returned set holds the updated and created rows; deleted rows are not included.
		updates.addAll(creates);
		return updates;
	}

	/**
	 * Throws if the parent is null, has no id, or is not found by the horizontal service. The
	 * per-row checks are skipped for a null or empty set, so an empty save is allowed.
	 */
	private void saveValidation(DataAuthHorizontalEntity authHorizontal,
			Set<DataAuthHorizontalRelationEntity> relations) {
		Validate.notNull(authHorizontal, "横向权限不能为空");
		Validate.notBlank(authHorizontal.getId(), "横向权限ID不能为空");
		DataAuthHorizontalEntity horizontal = this.dataAuthHorizontalService.findById(authHorizontal.getId());
		Validate.notNull(horizontal, "未找到横向权限：%s", authHorizontal.getId());
		if (CollectionUtils.isEmpty(relations)) {
			return;
		}
		for (DataAuthHorizontalRelationEntity authRelation : relations) {
			Validate.notBlank(authRelation.getAuthRelationIds(), "权限值不能为空");
			Validate.notNull(authRelation.getSortIndex(), "权限值排序不能为空");
		}
	}
}
