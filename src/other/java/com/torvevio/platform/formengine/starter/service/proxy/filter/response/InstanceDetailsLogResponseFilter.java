/*
 * Records which values of a form instance a write service changed, by comparing snapshots of the
 * instance taken before and after the call against the fields its template declares. doFilter
 * decides whether to act at all. It stops on an earlier error and skips services scoped READ or
 * lacking recordQuery/recordUpdate. Otherwise it resolves the operator, the instance activity and
 * its template, and reads the two snapshots from the chain parameters. handle walks the template's
 * properties, relations, item lists and groups; analysisGroup and analysisItem descend into groups
 * and item rows and reuse analysisProperties and the two relation comparators, which yield null or
 * an empty array when nothing differs. handle then stores the resulting change JSON with a new
 * activity log entry, and failures in that step mark the context as failed and are rethrown as
 * ServicableException.
 */
package com.torvevio.platform.formengine.starter.service.proxy.filter.response;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.torvevio.platform.formengine.entity.InstanceActivityEntity;
import com.torvevio.platform.formengine.entity.InstanceActivityLogEntity;
import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateGroupEntity;
import com.torvevio.platform.formengine.entity.TemplateItemEntity;
import com.torvevio.platform.formengine.entity.TemplatePropertyEntity;
import com.torvevio.platform.formengine.entity.TemplateRelationEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.service.InstanceActivityLogService;
import com.torvevio.platform.formengine.starter.service.InstanceActivityService;
import com.torvevio.platform.formengine.starter.service.ServicableMethodService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.proxy.ServicableResponseFilter;
import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;
import com.torvevio.platform.formengine.starter.service.proxy.exception.ServicableException;
import com.torvevio.platform.formengine.starter.service.proxy.model.InputParamsModel;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.UserVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.security.Principal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过执行后的实例表单，日志关联的模板信息，计算出过程中所修改的数据，记录当前增量数据信息的过滤器
 * 
 *
 */
public class InstanceDetailsLogResponseFilter implements ServicableResponseFilter {

	private static final Logger LOGGER = LoggerFactory.getLogger(InstanceDetailsLogResponseFilter.class);

	/** 注入服务 */
	private InstanceActivityService instanceActivityService;
	/** 注入服务 */
	private ServicableMethodService servicableMethodService;
	/** 注入服务 */
	private TemplateService templateService;
	/** 注入服务 */
	private UserService userService;
	/** 注入服务 */
	private InstanceActivityLogService instanceActivityLogService;

	/**
	 * Constant ordering value 2 reported to the filter chain; it never depends on the context.
	 */
	@Override
	public int getSortIndex() {
		return 2;
	}

	/**
	 * Always false; doFilter handles a failed context itself by returning BREAK before doing any
	 * work.
	 */
	@Override
	public boolean handleException() {
		return false;
	}

	/**
	 * Always null: this filter contributes no return value, its only effect is the log entry
	 * written by handle.
	 */
	@Override
	public Object getReturn() {
		return null;
	}

	// 1.首先应该探测出模板中属性与关系

	// 2.根据模板中所定义的属性与关系中的属性名称，到两个文档中取出相应的属性值、关系结果

	// 3.根据上述取出的值，进行「增删改」计算，并以一种统一变更日志序列化方式进行传递

	// 4.根据操作人、操作时间、变更日志、实例（表单）id，插入到数据库中

	/**
	 * 不同数据进行对比的处理
	 * @param beforeDetails 执行前的表单列表信息
	 * @param afterDetails 执行后的表单列表信息
	 * @param templateId 模板id
	 * @param creator 创建人
	 * @param activityId 活动信息
	 * @param entity entity
	 */
	public void handle(JSONObject beforeDetails, JSONObject afterDetails, String templateId, UserVo creator, String activityId, ServicableMethodEntity entity) {
		// The fields diffed below come from this freshly loaded template, including its nested
		// groups and items; doFilter passes the template id taken from the instance activity.
		TemplateEntity currentTemplate = templateService.findDetailsById(templateId);
		// Validate.notNull throws NullPointerException with this message; when reached from
		// doFilter the try block turns it into a ServicableException.
		Validate.notNull(currentTemplate, "没有发现指定的模板信息，请检查。");

		// Collects up to four keys, properties, relations, items and groups, each put only when
		// its array is non-empty, so an instance with no differences yields an empty object.
		JSONObject changeTemplate = new JSONObject();
		// 模板的属性信息
		Set<TemplatePropertyEntity> templateProperties = currentTemplate.getProperties();
		// analysisProperties iterates the set directly, so the template must return a non-null
		// property set here, unlike relations, items and groups, which are null-checked.
		JSONArray changeProperties = analysisProperties(beforeDetails, afterDetails, templateProperties);
		if (changeProperties != null && !changeProperties.isEmpty()) {
			changeTemplate.put("properties", changeProperties);
		}

		// 获取模板中的关系信息
		Set<TemplateRelationEntity> relations = currentTemplate.getRelations();
		JSONArray changeRelations = new JSONArray();
		if (relations != null && !relations.isEmpty()) {
			for (TemplateRelationEntity relationItem : relations) {
				String propertyName = relationItem.getPropertyName();
				JSONObject relationObject = null;
				// A relation whose type is neither ManyToMany nor ManyToOne leaves relationObject
				// null and is silently skipped.
				if (StringUtils.equals(relationItem.getRelationType(), "ManyToMany")) {
					// A ManyToMany value is an array of related objects; a missing key becomes an
					// empty array so that a relation filled from nothing or cleared to nothing
					// still compares as a change. A value that is not an array makes the cast
					// throw ClassCastException.
					JSONArray beforeRelations = (JSONArray) JSONPath.eval(beforeDetails, "$['" + propertyName + "']");
					beforeRelations = beforeRelations == null ? new JSONArray() : beforeRelations;
					JSONArray afterRelations = (JSONArray) JSONPath.eval(afterDetails, "$['" + propertyName + "']");
					afterRelations = afterRelations == null ? new JSONArray() : afterRelations;
					relationObject = analysisManyToManyRelation(beforeRelations, afterRelations, relationItem);
				} else if (StringUtils.equals(relationItem.getRelationType(), "ManyToOne")) {
					// A ManyToOne value is a single related object; a missing key becomes an empty
					// object whose id reads as null, so setting or clearing the reference is
					// detected.
					JSONObject beforeRelation = (JSONObject) JSONPath.eval(beforeDetails, "$['" + propertyName + "']");
					beforeRelation = beforeRelation == null ? new JSONObject() : beforeRelation;
					JSONObject afterRelation = (JSONObject) JSONPath.eval(afterDetails, "$['" + propertyName + "']");
					afterRelation = afterRelation == null ? new JSONObject() : afterRelation;
					relationObject = analysisManyToOneRelation(beforeRelation, afterRelation, relationItem);
				}
				if (relationObject != null) {
					changeRelations.add(relationObject);
				}
			}
		}
		if (!changeRelations.isEmpty()) {
			changeTemplate.put("relations", changeRelations);
		}

		// Item relations are lists of child rows identified by their id field; analysisItem
		// classifies each row as deleted, new or updated.
		Set<TemplateItemEntity> items = currentTemplate.getItemRelations();
		JSONArray changeItems = new JSONArray();
		if (items != null && !items.isEmpty()) {
			for (TemplateItemEntity item : items) {
				String itemName = item.getPropertyName();
				// As with relations, an absent list is treated as empty, so if every row was
				// removed each old row is reported as DELETE.
				JSONArray beforeItems = (JSONArray) JSONPath.eval(beforeDetails, "$['" + itemName + "']");
				beforeItems = beforeItems == null ? new JSONArray() : beforeItems;
				JSONArray afterItems = (JSONArray) JSONPath.eval(afterDetails, "$['" + itemName + "']");
				afterItems = afterItems == null ? new JSONArray() : afterItems;
				JSONObject itemObject = analysisItem(beforeItems, afterItems, item);
				if (itemObject != null) {
					changeItems.add(itemObject);
				}
			}
		}
		if (!changeItems.isEmpty()) {
			changeTemplate.put("items", changeItems);
		}

		// A group is one nested object carrying its own properties, relations and item lists;
		// analysisGroup does not descend into groups inside groups.
		Set<TemplateGroupEntity> groups = currentTemplate.getGroupRelations();
		JSONArray changeGroups = new JSONArray();
		if (groups != null && !groups.isEmpty()) {
			for (TemplateGroupEntity groupItem : groups) {
				String groupName = groupItem.getPropertyName();
				JSONObject beforeGroup = (JSONObject) JSONPath.eval(beforeDetails, "$['" + groupName + "']");
				beforeGroup = (beforeGroup == null ? new JSONObject() : beforeGroup);
				JSONObject afterGroup = (JSONObject) JSONPath.eval(afterDetails, "$['" + groupName + "']");
				afterGroup = (afterGroup == null ? new JSONObject() : afterGroup);
				JSONObject groupObject = analysisGroup(beforeGroup, afterGroup, groupItem);
				if (groupObject != null) {
					changeGroups.add(groupObject);
				}
			}
		}

		if (!changeGroups.isEmpty()) {
			changeTemplate.put("groups", changeGroups);
		}

		// The log entry is built and saved even when changeTemplate stayed empty, so a write call
		// that changed nothing still leaves an entry with an empty change object.
		InstanceActivityLogEntity instanceActivityLog = new InstanceActivityLogEntity();
		instanceActivityLog.setCreateTime(new Date());
		// Creator and activity are new entities holding only an id, enough to reference the
		// existing user and activity rows.
		UserEntity creatorEntity = new UserEntity();
		creatorEntity.setId(creator.getId());
		instanceActivityLog.setCreator(creatorEntity);

		InstanceActivityEntity currentActivity = new InstanceActivityEntity();
		currentActivity.setId(activityId);
		instanceActivityLog.setInstanceActivity(currentActivity);
		// Both service names were checked as non-blank in doFilter before handle is called from
		// there.
		instanceActivityLog.setQueryDetailsService(entity.getRecordQuery());
		instanceActivityLog.setUpdateDetailsService(entity.getRecordUpdate());

		// The change JSON travels to create beside the entity rather than as one of its fields set
		// here.
		instanceActivityLogService.create(instanceActivityLog, changeTemplate);
	}

	/**
	 * 分析列表项的差异
	 * 
	 * @param beforeGroup
	 * @param afterGroup
	 * @param templateGroup
	 * @return
	 */
	private JSONObject analysisGroup(JSONObject beforeGroup, JSONObject afterGroup, TemplateGroupEntity templateGroup) {
		// A group is always reported as UPDATE because it is one object compared in place; a group
		// missing on one side arrives as an empty object, and its fields then show as set or
		// cleared.
		JSONObject changeGroup = new JSONObject();
		String propertyName = templateGroup.getPropertyName();
		changeGroup.put("propertyName", propertyName);
		changeGroup.put("changeType", "UPDATE");
		Set<TemplatePropertyEntity> templateProperties = templateGroup.getProperties();
		// Property differences are found with the same per-type rules as the top-level properties.
		JSONArray changeProperties = analysisProperties(beforeGroup, afterGroup, templateProperties);
		if (changeProperties != null && !changeProperties.isEmpty()) {
			changeGroup.put("properties", changeProperties);
		}
		Set<TemplateRelationEntity> templateRelations = templateGroup.getRelations();
		JSONArray changeRelations = new JSONArray();
		// Same ManyToMany/ManyToOne dispatch as in handle, but paths are resolved inside the group
		// object rather than the whole instance.
		if (templateRelations != null && !templateRelations.isEmpty()) {
			for (TemplateRelationEntity templateRelation : templateRelations) {
				String relationPropertyName = templateRelation.getPropertyName();
				JSONObject relationObject = null;
				if (StringUtils.equals(templateRelation.getRelationType(), "ManyToMany")) {
					// The same missing-value defaults apply: absent arrays become empty arrays and
					// absent objects empty objects, so each comparator always receives non-null
					// input.
					JSONArray beforeRelations = (JSONArray) JSONPath.eval(beforeGroup, "$['" + relationPropertyName + "']");
					beforeRelations = beforeRelations == null ? new JSONArray() : beforeRelations;
					JSONArray afterRelations = (JSONArray) JSONPath.eval(afterGroup, "$['" + relationPropertyName + "']");
					afterRelations = afterRelations == null ? new JSONArray() : afterRelations;
					relationObject = analysisManyToManyRelation(beforeRelations, afterRelations, templateRelation);
				} else if (StringUtils.equals(templateRelation.getRelationType(), "ManyToOne")) {
					JSONObject beforeRelation = (JSONObject) JSONPath.eval(beforeGroup, "$['" + relationPropertyName + "']");
					beforeRelation = beforeRelation == null ? new JSONObject() : beforeRelation;
					JSONObject afterRelation = (JSONObject) JSONPath.eval(afterGroup, "$['" + relationPropertyName + "']");
					afterRelation = afterRelation == null ? new JSONObject() : afterRelation;
					relationObject = analysisManyToOneRelation(beforeRelation, afterRelation, templateRelation);
				}
				if (relationObject != null) {
					changeRelations.add(relationObject);
				}
			}
		}
		if (!changeRelations.isEmpty()) {
			changeGroup.put("relations", changeRelations);
		}
		// Item lists nested in a group are diffed row by row exactly like top-level items.
		Set<TemplateItemEntity> templateItems = templateGroup.getItemRelations();
		JSONArray changeItems = new JSONArray();
		if (templateItems != null && !templateItems.isEmpty()) {
			for (TemplateItemEntity templateItem : templateItems) {
				String itemName = templateItem.getPropertyName();
				JSONArray beforeItems = (JSONArray) JSONPath.eval(beforeGroup, "$['" + itemName + "']");
				beforeItems = beforeItems == null ? new JSONArray() : beforeItems;
				JSONArray afterItems = (JSONArray) JSONPath.eval(afterGroup, "$['" + itemName + "']");
				afterItems = afterItems == null ? new JSONArray() : afterItems;
				JSONObject itemObject = analysisItem(beforeItems, afterItems, templateItem);
				if (itemObject != null) {
					changeItems.add(itemObject);
				}
			}
		}
		if (!changeItems.isEmpty()) {
			changeGroup.put("items", changeItems);
		}
		// Returns null when properties, relations and items are all unchanged, discarding
		// changeGroup so handle records nothing for this group.
		if ((changeProperties == null || changeProperties.isEmpty()) && changeRelations.isEmpty() && changeItems.isEmpty()) {
			return null;
		}
		return changeGroup;
	}

	/**
	 * 分析数据项的差异
	 * 
	 * @param beforeItems
	 * @param afterItems
	 * @param templateItem
	 * @return
	 */
	private JSONObject analysisItem(JSONArray beforeItems, JSONArray afterItems, TemplateItemEntity templateItem) {
		// Result shape: propertyClassName, propertyName and a datas array with one entry per
		// changed row; the object is returned only when datas is non-empty.
		String propertyClassName = templateItem.getPropertyClassName();
		String propertyName = templateItem.getPropertyName();
		JSONObject changeObjects = new JSONObject();
		changeObjects.put("propertyClassName", propertyClassName);
		changeObjects.put("propertyName", propertyName);

		// Row ids on each side; starting with empty sets keeps the set operations below valid when
		// a side has no ids.
		Set<String> beforeItemIdArrays = Sets.newHashSet();
		Set<String> afterItemIdArrays = Sets.newHashSet();

		if (beforeItems != null) {
			// On an array, the path $['id'] gathers the id of each row. Copying into a String
			// array requires every id to be a String, otherwise toArray throws
			// ArrayStoreException.
			JSONArray beforeItemArray = (JSONArray) JSONPath.eval(beforeItems, "$['id']");
			beforeItemIdArrays = beforeItemArray != null ? Sets.newHashSet(beforeItemArray.toArray(new String[] {})) : Sets.newHashSet();
		}
		if (afterItems != null) {
			JSONArray afterItemArray = (JSONArray) JSONPath.eval(afterItems, "$['id']");
			afterItemIdArrays = afterItemArray != null ? Sets.newHashSet(afterItemArray.toArray(new String[] {})) : Sets.newHashSet();
		}

		// Rows are classified by id alone. For example, with before ids {a, b} and after ids {b,
		// c}, a is deleted, c is new and b is an update candidate.
		Sets.SetView<String> deleteIds = Sets.difference(beforeItemIdArrays, afterItemIdArrays);
		Set<JSONObject> deleteItems = Sets.newLinkedHashSet();
		if (deleteIds != null && !deleteIds.isEmpty()) {
			deleteIds.stream().forEach(itemId -> {
				// The filter selects the rows with this id; the id came from this same array, so
				// at least one match exists, and with duplicate ids only the first row is used.
				JSONArray items = (JSONArray) JSONPath.eval(beforeItems, "$[?(@.id = '" + itemId + "')]");
				deleteItems.add(items.getJSONObject(0));
			});
		}

		Sets.SetView<String> newIds = Sets.difference(afterItemIdArrays, beforeItemIdArrays);
		Set<JSONObject> newItems = Sets.newLinkedHashSet();
		if (newIds != null && !newIds.isEmpty()) {
			newIds.stream().forEach(itemId -> {
				JSONArray items = (JSONArray) JSONPath.eval(afterItems, "$[?(@.id = '" + itemId + "')]");
				newItems.add(items.getJSONObject(0));
			});
		}

		// Rows present on both sides are only candidates: the after row is kept now and is
		// recorded later only if some field or relation really differs.
		Sets.SetView<String> updateIds = Sets.intersection(afterItemIdArrays, beforeItemIdArrays);
		Set<JSONObject> updateItems = Sets.newLinkedHashSet();
		if (updateIds != null && !updateIds.isEmpty()) {
			updateIds.stream().forEach(itemId -> {
				JSONArray items = (JSONArray) JSONPath.eval(afterItems, "$[?(@.id = '" + itemId + "')]");
				updateItems.add(items.getJSONObject(0));
			});
		}

		Set<TemplatePropertyEntity> templateProperties = templateItem.getProperties();
		Set<TemplateRelationEntity> templateRelations = templateItem.getRelations();
		JSONArray datas = new JSONArray();
		// Each deleted row is always added to datas, even when none of its fields produce a change
		// entry.
		if (deleteItems != null && !deleteItems.isEmpty()) {
			for (JSONObject deleteItem : deleteItems) {
				JSONObject deleteChange = new JSONObject();
				String id = deleteItem.getString("id");
				deleteChange.put("id", id);
				deleteChange.put("changeType", "DELETE");
				if (templateProperties != null && !templateProperties.isEmpty()) {
					// Compared against an empty object, each field appears with only a
					// beforeValue. A zero, false or empty value equals absence under
					// analysisProperties, except for BigDecimal. For example, a deleted row with
					// name "x" and Integer qty 0 yields a change for name only.
					JSONArray deletePropertiesChanges = analysisProperties(deleteItem, new JSONObject(), templateProperties);
					if (!deletePropertiesChanges.isEmpty()) {
						deleteChange.put("properties", deletePropertiesChanges);
					}
				}
				if (templateRelations != null && !templateRelations.isEmpty()) {
					JSONArray deleteRelationsChanges = new JSONArray();
					for (TemplateRelationEntity templateRelationItem : templateRelations) {
						JSONObject deleteRelationsChange = null;
						String itemPropertyName = templateRelationItem.getPropertyName();
						if (StringUtils.equals(templateRelationItem.getRelationType(), "ManyToMany")) {
							// The deleted row's related ids are compared with an empty array, so a
							// non-empty relation appears with beforeValue only.
							JSONArray deleteJSONArray = deleteItem.getJSONArray(itemPropertyName);
							deleteRelationsChange = analysisManyToManyRelation(deleteJSONArray == null ? new JSONArray() : deleteJSONArray, new JSONArray(), templateRelationItem);
						} else if (StringUtils.equals(templateRelationItem.getRelationType(), "ManyToOne")) {
							JSONObject deleteJSONObject = deleteItem.getJSONObject(itemPropertyName);
							// A ManyToOne reference of a deleted row becomes a change from its id
							// to null, unless it had no id.
							deleteRelationsChange = analysisManyToOneRelation(deleteJSONObject == null ? new JSONObject() : deleteJSONObject, new JSONObject(), templateRelationItem);
						}
						if (deleteRelationsChange != null) {
							deleteRelationsChanges.add(deleteRelationsChange);
						}
					}
					if (!deleteRelationsChanges.isEmpty()) {
						deleteChange.put("relations", deleteRelationsChanges);
					}
				}
				datas.add(deleteChange);
			}
		}

		// New rows mirror deleted ones: each is always added, with the row as the after side and
		// an empty object or array as the before side.
		if (newItems != null && !newItems.isEmpty()) {
			for (JSONObject newItem : newItems) {
				JSONObject newChange = new JSONObject();
				String id = newItem.getString("id");
				newChange.put("id", id);
				newChange.put("changeType", "NEW");
				if (templateProperties != null && !templateProperties.isEmpty()) {
					// Fields of a new row appear with afterValue only; zero, false and empty
					// values, apart from BigDecimal, produce no entry.
					JSONArray newPropertiesChanges = analysisProperties(new JSONObject(), newItem, templateProperties);
					if (newPropertiesChanges != null && !newPropertiesChanges.isEmpty()) {
						newChange.put("properties", newPropertiesChanges);
					}
				}
				if (templateRelations != null && !templateRelations.isEmpty()) {
					JSONArray newRelationsChanges = new JSONArray();
					for (TemplateRelationEntity templateRelationItem : templateRelations) {
						JSONObject newRelationsChange = null;
						String itemPropertyName = templateRelationItem.getPropertyName();
						if (StringUtils.equals(templateRelationItem.getRelationType(), "ManyToMany")) {
							JSONArray newJSONArray = newItem.getJSONArray(itemPropertyName);
							newRelationsChange = analysisManyToManyRelation(new JSONArray(), newJSONArray == null ? new JSONArray() : newJSONArray, templateRelationItem);
						} else if (StringUtils.equals(templateRelationItem.getRelationType(), "ManyToOne")) {
							JSONObject newJSONObject = newItem.getJSONObject(itemPropertyName);
							newRelationsChange = analysisManyToOneRelation(new JSONObject(), newJSONObject == null ? new JSONObject() : newJSONObject, templateRelationItem);
						}
						if (newRelationsChange != null) {
							newRelationsChanges.add(newRelationsChange);
						}
					}
					if (!newRelationsChanges.isEmpty()) {
						newChange.put("relations", newRelationsChanges);
					}
				}
				datas.add(newChange);
			}
		}

		// Updated rows are kept only when a difference is found; isUpdateItem tracks whether the
		// properties or the relations produced one.
		if (updateItems != null && !updateItems.isEmpty()) {
			for (JSONObject updateItem : updateItems) {
				boolean isUpdateItem = false;
				JSONObject updateChange = new JSONObject();
				String id = updateItem.getString("id");
				// Looks up the before version of the row by id; the id is in both sets, so the
				// first match always exists.
				JSONArray beforeUpdateItems = (JSONArray) JSONPath.eval(beforeItems, "$[?(@.id = '" + id + "')]");
				updateChange.put("id", id);
				updateChange.put("changeType", "UPDATE");
				if (templateProperties != null && !templateProperties.isEmpty()) {
					// Compares the before row with the after row using the template's per-type
					// rules for item properties.
					JSONArray updatePropertiesChanges = analysisProperties(beforeUpdateItems.getJSONObject(0), updateItem, templateProperties);
					if (updatePropertiesChanges != null && !updatePropertiesChanges.isEmpty()) {
						isUpdateItem = true;
						updateChange.put("properties", updatePropertiesChanges);
					}
				}
				if (templateRelations != null && !templateRelations.isEmpty()) {
					JSONArray updateRelationsChanges = new JSONArray();
					for (TemplateRelationEntity templateRelationItem : templateRelations) {
						JSONObject updateRelationsChange = null;
						String itemPropertyName = templateRelationItem.getPropertyName();
						if (StringUtils.equals(templateRelationItem.getRelationType(), "ManyToMany")) {
							JSONArray afterUpdateJSONArray = updateItem.getJSONArray(itemPropertyName);
							// Related ids are read from both versions of the row; a missing array
							// on either side counts as empty.
							JSONArray beforeUpdateJSONArray = beforeUpdateItems.getJSONObject(0).getJSONArray(itemPropertyName);
							updateRelationsChange = analysisManyToManyRelation(beforeUpdateJSONArray == null ? new JSONArray() : beforeUpdateJSONArray,
									afterUpdateJSONArray == null ? new JSONArray() : afterUpdateJSONArray, templateRelationItem);
						} else if (StringUtils.equals(templateRelationItem.getRelationType(), "ManyToOne")) {
							JSONObject afterUpdateJSONObject = updateItem.getJSONObject(itemPropertyName);
							JSONObject beforeUpdateJSONObject = beforeUpdateItems.getJSONObject(0).getJSONObject(itemPropertyName);
							updateRelationsChange = analysisManyToOneRelation(beforeUpdateJSONObject == null ? new JSONObject() : beforeUpdateJSONObject,
									afterUpdateJSONObject == null ? new JSONObject() : afterUpdateJSONObject, templateRelationItem);
						}
						if (updateRelationsChange != null) {
							updateRelationsChanges.add(updateRelationsChange);
						}
					}
					if (!updateRelationsChanges.isEmpty()) {
						isUpdateItem = true;
						updateChange.put("relations", updateRelationsChanges);
					}
				}
				// An update candidate with identical fields and relations is dropped, so unchanged
				// rows never appear in datas.
				if (isUpdateItem) {
					datas.add(updateChange);
				}
			}
		}
		// Within datas, deletes come first, then new rows, then updates; order inside each group
		// follows iteration of the hash sets and is not defined.
		if (!datas.isEmpty()) {
			changeObjects.put("datas", datas);
			return changeObjects;
		}
		return null;
	}

	/**
	 * 处理many to one关系
	 * 
	 * @param beforeRelation
	 * @param afterRelation
	 * @param templateRelation
	 * @return
	 */
	private JSONObject analysisManyToOneRelation(JSONObject beforeRelation, JSONObject afterRelation, TemplateRelationEntity templateRelation) {
		// Only the id of the related object is compared; changes to any other field of the related
		// object are ignored.
		String propertyClassName = templateRelation.getPropertyClassName();
		String propertyName = templateRelation.getPropertyName();
		String propertyDbName = templateRelation.getPropertyDbName();
		String beforeRelationValue = beforeRelation.getString("id");
		String afterRelationValue = afterRelation.getString("id");
		// StringUtils.equals treats two nulls as equal, so two missing references give no change.
		// For example, before id "u1" and an empty after object give beforeValue "u1" and
		// afterValue null.
		if (!StringUtils.equals(beforeRelationValue, afterRelationValue)) {
			JSONObject changeObject = new JSONObject();
			changeObject.put("propertyClassName", propertyClassName);
			changeObject.put("propertyName", propertyName);
			changeObject.put("propertyDbName", propertyDbName);
			changeObject.put("changeType", "UPDATE");
			changeObject.put("beforeValue", beforeRelationValue);
			changeObject.put("afterValue", afterRelationValue);
			return changeObject;
		}
		return null;
	}

	/**
	 * 处理many to many的关系
	 * 
	 * @param beforeRelation
	 * @param afterRelation
	 * @param templateRelation
	 * @return
	 */
	private JSONObject analysisManyToManyRelation(JSONArray beforeRelation, JSONArray afterRelation, TemplateRelationEntity templateRelation) {
		// The related objects are reduced to their id lists and compared as sets.
		String propertyName = templateRelation.getPropertyName();
		String propertyClassName = templateRelation.getPropertyClassName();
		List<?> beforeRelationIds = null;
		List<?> afterRelationIds = null;

		if (beforeRelation != null) {
			// "$['id']" collects only the top-level id of each related element, not the ids of
			// objects nested inside it. Joining a one-element array yields that same
			// path string.
			beforeRelationIds = (List<?>) JSONPath.eval(beforeRelation, StringUtils.join(new String[] { "$['id']" }));
			beforeRelationIds = beforeRelationIds == null ? Lists.newArrayList() : beforeRelationIds;
		}

		if (afterRelation != null) {
			afterRelationIds = (List<?>) JSONPath.eval(afterRelation, StringUtils.join(new String[] { "$['id']" }));
			afterRelationIds = afterRelationIds == null ? Lists.newArrayList() : afterRelationIds;
		}
		// Sets ignore order and duplicates: before ids [1, 2] and after [2, 1] compare equal,
		// while [1, 2] against [2, 3] is a change.
		Set<?> beforeRelationIdSets = Sets.newLinkedHashSet(beforeRelationIds);
		Set<?> afterRelationIdSets = Sets.newLinkedHashSet(afterRelationIds);
		if (!Sets.difference(beforeRelationIdSets, afterRelationIdSets).isEmpty() || !Sets.difference(afterRelationIdSets, beforeRelationIdSets).isEmpty()) {
			JSONObject valueObject = new JSONObject();
			valueObject.put("propertyClassName", propertyClassName);
			valueObject.put("propertyName", propertyName);
			valueObject.put("changeType", "UPDATE");
			// The stored values are the original id lists, with their order and duplicates, and
			// each is omitted when empty, so a relation filled from nothing carries only
			// afterValue.
			if (beforeRelationIds != null && !beforeRelationIds.isEmpty()) {
				valueObject.put("beforeValue", beforeRelationIds);
			}
			if (afterRelationIds != null && !afterRelationIds.isEmpty()) {
				valueObject.put("afterValue", afterRelationIds);
			}
			return valueObject;
		}
		return null;
	}

	/**
	 * 处理模板属性的相关操作
	 */
	private JSONArray analysisProperties(JSONObject beforeProperties, JSONObject afterProperties, Set<TemplatePropertyEntity> templateProperties) {
		// Never returns null: an empty array means no declared property differs.
		JSONArray changeResults = new JSONArray();
		// The set must not be null; each property is compared under the rule chosen by its
		// declared class name.
		for (TemplatePropertyEntity templateProperty : templateProperties) {
			String propertyClassName = templateProperty.getPropertyClassName();
			String propertyName = templateProperty.getPropertyName();
			String propertyDbName = templateProperty.getPropertyDbName();
			Boolean isChange = false;
			Object beforeValue = null;
			Object afterValue = null;
			// The dispatch is by class name string. Numeric and boolean types accept the wrapper
			// or primitive name, for example "java.lang.Long" or "long", while String, BigDecimal
			// and Date match only their full class names.
			if (StringUtils.equals(propertyClassName, String.class.getName())) {
				beforeValue = beforeProperties.getString(propertyName);
				afterValue = afterProperties.getString(propertyName);
				// Null and the empty string count as equal, so clearing a text field from "" to
				// absent is not a change, while "a" to absent is.
				if (!StringUtils.equals(beforeValue == null ? "" : beforeValue.toString(), afterValue == null ? "" : afterValue.toString())) {
					isChange = true;
				} else {
					continue;
				}
			} else if (StringUtils.equals(propertyClassName, Long.class.getName()) || StringUtils.equals(propertyClassName, long.class.getName())) {
				beforeValue = beforeProperties.getLong(propertyName);
				afterValue = afterProperties.getLong(propertyName);
				// Absence is read as 0, so absent to 0 is no change, while absent to 5 records
				// afterValue 5 with no beforeValue.
				long beforeLongValue = beforeValue == null ? 0l : ((Long) beforeValue).longValue();
				long afterLongValue = afterValue == null ? 0l : ((Long) afterValue).longValue();
				if (beforeLongValue != afterLongValue && !(beforeValue == null && afterValue == null)) {
					isChange = true;
				} else {
					continue;
				}
			} else if (StringUtils.equals(propertyClassName, Integer.class.getName()) || StringUtils.equals(propertyClassName, int.class.getName())) {
				beforeValue = beforeProperties.getInteger(propertyName);
				afterValue = afterProperties.getInteger(propertyName);
				// Same rule as Long: null counts as 0 and only a differing int value is reported.
				int beforeIntValue = beforeValue == null ? 0 : ((Integer) beforeValue).intValue();
				int afterIntValue = afterValue == null ? 0 : ((Integer) afterValue).intValue();
				if (beforeIntValue != afterIntValue && !(beforeValue == null && afterValue == null)) {
					isChange = true;
				} else {
					continue;
				}
			} else if (StringUtils.equals(propertyClassName, Short.class.getName()) || StringUtils.equals(propertyClassName, short.class.getName())) {
				beforeValue = beforeProperties.getShort(propertyName);
				afterValue = afterProperties.getShort(propertyName);
				// Short values are widened into int for the comparison; null counts as 0.
				int beforeShortValue = beforeValue == null ? 0 : ((Short) beforeValue).shortValue();
				int afterShortValue = afterValue == null ? 0 : ((Short) afterValue).shortValue();
				if (beforeShortValue != afterShortValue && !(beforeValue == null && afterValue == null)) {
					isChange = true;
				} else {
					continue;
				}
			} else if (StringUtils.equals(propertyClassName, Byte.class.getName()) || StringUtils.equals(propertyClassName, byte.class.getName())) {
				beforeValue = beforeProperties.getByte(propertyName);
				afterValue = afterProperties.getByte(propertyName);
				// Byte values are widened into int for the comparison; null counts as 0.
				int beforeByteValue = beforeValue == null ? 0 : ((Byte) beforeValue).byteValue();
				int afterByteValue = afterValue == null ? 0 : ((Byte) afterValue).byteValue();
				if (beforeByteValue != afterByteValue && !(beforeValue == null && afterValue == null)) {
					isChange = true;
				} else {
					continue;
				}
			} else if (StringUtils.equals(propertyClassName, Boolean.class.getName()) || StringUtils.equals(propertyClassName, boolean.class.getName())) {
				beforeValue = beforeProperties.getBoolean(propertyName);
				afterValue = afterProperties.getBoolean(propertyName);
				// Absence counts as false, so absent to false is no change, while absent to true
				// is one.
				boolean beforeBooleanValue = beforeValue == null ? false : ((Boolean) beforeValue).booleanValue();
				boolean afterBooleanValue = afterValue == null ? false : ((Boolean) afterValue).booleanValue();
				if (beforeBooleanValue != afterBooleanValue && !(beforeValue == null && afterValue == null)) {
					isChange = true;
				} else {
					continue;
				}
			} else if (StringUtils.equals(propertyClassName, Float.class.getName()) || StringUtils.equals(propertyClassName, float.class.getName())) {
				beforeValue = beforeProperties.getFloat(propertyName);
				afterValue = afterProperties.getFloat(propertyName);

				// Floats are compared with exact equality after treating null as 0.0.
				float beforeFloatValue = beforeValue == null ? 0.0f : ((Float) beforeValue).floatValue();
				float afterFloatValue = afterValue == null ? 0.0f : ((Float) afterValue).floatValue();
				if (beforeFloatValue != afterFloatValue && !(beforeValue == null && afterValue == null)) {
					isChange = true;
				} else {
					continue;
				}
			} else if (StringUtils.equals(propertyClassName, Double.class.getName()) || StringUtils.equals(propertyClassName, double.class.getName())) {
				beforeValue = beforeProperties.getDouble(propertyName);
				afterValue = afterProperties.getDouble(propertyName);

				// Doubles are compared with exact equality after treating null as 0.0.
				double beforeDoubleValue = beforeValue == null ? 0.0d : ((Double) beforeValue).doubleValue();
				double afterDoubleValue = afterValue == null ? 0.0d : ((Double) afterValue).doubleValue();
				if (beforeDoubleValue != afterDoubleValue && !(beforeValue == null && afterValue == null)) {
					isChange = true;
				} else {
					continue;
				}
			} else if (StringUtils.equals(propertyClassName, BigDecimal.class.getName())) {
				beforeValue = beforeProperties.getBigDecimal(propertyName);
				afterValue = afterProperties.getBigDecimal(propertyName);

				BigDecimal beforeBigDecimalValue = beforeValue == null ? BigDecimal.ZERO : (BigDecimal) beforeValue;
				BigDecimal afterBigDecimalValue = afterValue == null ? BigDecimal.ZERO : (BigDecimal) afterValue;
				// Unlike the other numeric types, BigDecimal records any change of presence, even
				// absent→0. When both sides are present they are compared by numeric value,
				// ignoring scale. So 1.00 and 1.0 are equal.
				if ((beforeValue == null && afterValue != null) || (beforeValue != null && afterValue == null)) {
					isChange = true;
				} else {
					// Reached only when both sides are null or both present; two nulls become zero
					// and equal, so they end in continue.
					if (beforeBigDecimalValue.compareTo(afterBigDecimalValue) != 0 && !(beforeValue == null && afterValue == null)) {
						isChange = true;
					} else {
						continue;
					}
				}
			} else if (StringUtils.equals(propertyClassName, Date.class.getName())) {
				beforeValue = beforeProperties.getDate(propertyName);
				afterValue = afterProperties.getDate(propertyName);
				// Dates are compared by epoch milliseconds with null read as 0, so two instants
				// differing by one millisecond are a change.
				long beforeDateValue = beforeValue == null ? 0l : ((Date) beforeValue).getTime();
				long afterDateValue = afterValue == null ? 0l : ((Date) afterValue).getTime();
				if (beforeDateValue != afterDateValue && !(beforeValue == null && afterValue == null)) {
					isChange = true;
				} else {
					continue;
				}
			}

			// A property whose class name matches none of the branches keeps isChange false and is
			// never recorded.
			JSONObject changeObject = new JSONObject();
			if (isChange) {
				changeObject.put("propertyClassName", propertyClassName);
				changeObject.put("propertyName", propertyName);
				changeObject.put("propertyDbName", propertyDbName);
				changeObject.put("changeType", "UPDATE");
				// A null side is left out of the entry, so a field that was set shows only
				// afterValue and a cleared field only beforeValue.
				if (beforeValue != null) {
					changeObject.put("beforeValue", beforeValue);
				}
				if (afterValue != null) {
					changeObject.put("afterValue", afterValue);
				}
				changeResults.add(changeObject);
			}
		}
		return changeResults;
	}

	/**
	 * Entry point in the response chain: returns BREAK when the context already failed, CONTINUE
	 * when there is nothing to record or recording succeeded, and throws ServicableException when
	 * recording fails.
	 */
	@Override
	public ChainLogic doFilter(ServicableContext context, Throwable e) {
		// 如果当前服务体系已经出现异常，则不执行记录表单实例的操作
		if (context.isException()) {
			// No log is written for a failed service call, and BREAK is returned instead of
			// CONTINUE.
			return ChainLogic.BREAK;
		}

		// 获取当前模块正在执行的服务名称，由此获取后续走向判断条件及内容
		InputParamsModel model = context.getInputParams();

		// 首先判定当前服务方法是否需要做处理，具体还得看服务方法的entity定义的记录执行信息是否也一致有效
		ServicableMethodEntity entity = servicableMethodService.queryDetailsByName(model.getServiceName());
		// This check runs outside the try block, so a missing service definition propagates as a
		// plain NullPointerException without the context being marked as failed.
		Validate.notNull(entity, "根据服务名%s，没有查询到服务的相关信息，请检查!!", model.getServiceName());

		// 先判定当前服务是否为“读”的服务模式，如果是，则不再执行相应操作
		String usedScope = entity.getUsedScope();
		// Read-scoped services change nothing, so there is nothing to diff; the chain simply
		// continues.
		if (StringUtils.equals(usedScope, "READ")) {
			return ChainLogic.CONTINUE;
		}

		String recordUpdate = entity.getRecordUpdate();
		String recordQuery = entity.getRecordQuery();

		// 未设定recordUpdate、recordQuery方法的“写”服务，只给出警告，不做记录
		if (StringUtils.isBlank(recordUpdate) || StringUtils.isBlank(recordQuery)) {
			// Both method names are stored in the log entry by handle, so without either the call
			// continues unlogged after this warning.
			LOGGER.warn("警告：服务源[{}]是“写”性质的服务过程，但是并未设定其数据恢复使用的recordUpdate、recordQuery方法，数据无法进行恢复，请检查服务源定义",
					model.getServiceName());
			return ChainLogic.CONTINUE;
		}
		try {
			// 1、首先是从信息载体中应该获取到重要的信息，用户信息、实例任务id
			Principal principal = context.getPrincipal();
			// The principal's name is used as the account to look up the operator; a null
			// principal throws inside the try and is reported like any other failure.
			String userName = principal.getName();
			UserVo creator = userService.findByAccount(userName);
			Validate.notNull(creator, "最找到操作者信息，请检查!!");

			// notBlank throws NullPointerException for a null id and IllegalArgumentException for
			// a blank one; both are caught below.
			Validate.notBlank(model.getInstanceActivityId(), "实例活动id信息不能为空，请检查!!");
			// The activity supplies both the instance activity id and the template id passed to
			// handle.
			InstanceActivityEntity activity = instanceActivityService.findDetailsById(model.getInstanceActivityId());
			Validate.notNull(activity, "根据传入的活动id，未能查询到相应活动信息，请检查!!");
			TemplateEntity template = activity.getTemplate();
			Validate.notNull(template, "未找到当前活动对应的模板信息（也就是表单实例对应的模板信，请检查息）");

			// 2、获取用于已经在非结束点进行过记录的值
			Map<String, Object> chainParams = context.getChainParams();
			// Both snapshots must already be in the chain parameters under these keys as JSON
			// objects; another type makes the cast throw ClassCastException, which is caught
			// below.
			JSONObject beforeDetails = (JSONObject) chainParams.get("_beforeDetails");
			JSONObject afterDetails = (JSONObject) chainParams.get("_afterDetails");

			// Without both snapshots there is nothing to compare, so the call fails rather than
			// writing an empty log.
			Validate.isTrue(beforeDetails != null && afterDetails != null, "没有发现可用的对比信息，请检查传参!!");

			// Passes the template id from the activity, so handle reloads the full template with
			// all nested definitions before diffing.
			this.handle(beforeDetails, afterDetails, template.getId(), creator, activity.getId(), entity);
		} catch (Exception e2) {
			// Only the message is logged, not the stack trace; the exception itself is kept on the
			// context below.
			LOGGER.error(e2.getMessage());
			// 记录在服务过程中的异常信息
			context.setErrFilter(this);
			// The context records this filter, the message, the failure flag and the exception, so
			// later code can tell which filter failed and why.
			context.setErrMsg(e2.getMessage());
			context.setException(true);
			// The overload taking the exception stores it, while the boolean call above sets the
			// failure flag.
			context.setException(e2);

			// 抛出异常信息
			ServicableException excep = new ServicableException(context, e2.getMessage());
			// Rethrowing stops the chain; the wrapped exception carries the context with the
			// recorded failure.
			throw excep;
		}
		// Reached only after handle saved the log entry.
		return ChainLogic.CONTINUE;
	}

	/**
	 * Setter method for property <tt>instanceActivityService</tt>.
	 * 
	 * @param instanceActivityService
	 *            value to be assigned to property instanceActivityService
	 */
	public void setInstanceActivityService(InstanceActivityService instanceActivityService) {
		// Every injected service is used by doFilter or handle without a null check, so all five
		// setters must be called before the filter runs.
		this.instanceActivityService = instanceActivityService;
	}

	/**
	 * Setter method for property <tt>servicableMethodService</tt>.
	 * 
	 * @param servicableMethodService
	 *            value to be assigned to property servicableMethodService
	 */
	public void setServicableMethodService(ServicableMethodService servicableMethodService) {
		this.servicableMethodService = servicableMethodService;
	}

	/**
	 * Setter method for property <tt>templateService</tt>.
	 * 
	 * @param templateService
	 *            value to be assigned to property templateService
	 */
	public void setTemplateService(TemplateService templateService) {
		this.templateService = templateService;
	}

	/**
	 * Setter method for property <tt>userService</tt>.
	 * 
	 * @param userService
	 *            value to be assigned to property userService
	 */
	public void setUserService(UserService userService) {
		this.userService = userService;
	}

	/**
	 * Setter method for property <tt>instanceActivityLogService</tt>.
	 * 
	 * @param instanceActivityLogService
	 *            value to be assigned to property instanceActivityLogService
	 */
	public void setInstanceActivityLogService(InstanceActivityLogService instanceActivityLogService) {
		this.instanceActivityLogService = instanceActivityLogService;
	}

}
