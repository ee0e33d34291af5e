/*
 * Builds a change log for one instance activity by comparing a before and an after JSON snapshot
 * of an instance, guided by the template that templateId names. handle walks the template's own
 * properties, its relations, its item tables and its groups, and analysisGroup walks each group
 * the same way, one level deep. analysisProperties, analysisManyToOneRelation,
 * analysisManyToManyRelation and analysisItem each return only what differs, and their callers
 * keep a section only when it holds something. When anything changed, the change JSON is saved
 * with a new InstanceActivityLogEntity and the activity's modifier is set to the creator;
 * otherwise nothing is written.
 */
package com.torvevio.platform.kuiper.starter.service.instances.handle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.entity.InstanceActivityLogEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.common.enums.RelationsTypeEnum;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityLogService;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Details LogUpdate 节点处理器的抽象定义
 */
public abstract class AbstractInstanceDetailsLogUpdateHandle implements InvokeResponseHandle {

    /**
     * properties 常量
     */
    private static final String PROPERTIES = "properties";

    /**
     * relations 常量
     */
    private static final String RELATIONS = "relations";

    /**
     * propertyName 常量
     */
    private static final String PROPERTY_NAME = "propertyName";

    /**
     * changeType 常量
     */
    private static final String CHANGE_TYPE = "changeType";

    /**
     * UPDATE 常量
     */
    private static final String UPDATE = "UPDATE";

    /**
     * propertyClassName 常量
     */
    private static final String PROPERTY_CLASS_NAME = "propertyClassName";

    /**
     * 按 id 过滤的 JSONPath 表达式前缀，后接 ID 的值以及 "')]"
     */
    private static final String SPECIAL_EXPRESSION = "$[?(@.id = '";

    /**
     * beforeValue 常量
     */
    private static final String BEFORE_VALUE = "beforeValue";

    /**
     * afterValue 常量
     */
    private static final String AFTER_VALUE = "afterValue";

    /**
     * 模板 Service 对象
     */
    @Autowired
    private TemplateService templateService;

    /**
     * 实例流程操作日志 Service 对象
     */
    @Autowired
    private InstanceActivityLogService instanceActivityLogService;

    /**
     * 实例流程操作 Service 对象
     */
    @Autowired
    private InstanceActivityService instanceActivityService;

    /**
     * 根据属性名获取 JSONArray 对象
     *
     * @param details      JSONObject 对象
     * @param propertyName 属性名
     * @return JSONArray 对象
     */
    private JSONArray getPropertyArray(JSONObject details, String propertyName) {
        // 获取关系对象
        Object relationValues = JSONPath.eval(details, "$['" + propertyName + "']");
        // The result is never null. A missing key, a JSON null or a value of another type (such as
        // an object or a plain string) all yield a fresh empty array, so callers can compare
        // without null checks. That fresh array is not put back into details.
        JSONArray relations = null;
        // 如果关系对象属于JSONArray的类型，则转换
        if (relationValues instanceof JSONArray) {
            relations = (JSONArray) relationValues;
        } else {
            // 否则新建JSON数组
            relations = new JSONArray();
        }
        return relations;
    }

    /**
     * 根据属性名获取 JSONObject 对象
     *
     * @param details      JSONObject 对象
     * @param propertyName 属性名
     * @return JSONOBject 对象
     */
    private JSONObject getPropertyObject(JSONObject details, String propertyName) {
        // 获取关系对象
        Object relationValue = JSONPath.eval(details, "$['" + propertyName + "']");
        // Like getPropertyArray, this never returns null. A relation stored as a bare id string,
        // rather than an object, reads here as an empty object, so its "id" later reads as null.
        JSONObject relation = null;
        // 如果关系对象属于JSONObject的类型，则转换
        if (relationValue instanceof JSONObject) {
            relation = (JSONObject) relationValue;
        } else {
            // 否则新建JSON对象
            relation = new JSONObject();
        }
        return relation;
    }

    /**
     * 处理器
     *
     * @param beforeDetails  beforeDetails 对象
     * @param afterDetails   afterDetails 对象
     * @param templateId     模板 ID
     * @param creator        创建用户
     * @param activityId     流程项目 ID
     */
    void handle(JSONObject beforeDetails, JSONObject afterDetails, String templateId, String creator, String activityId) {
        // 根据模板 ID查询模板对象，如果无法获取，则抛出异常
        TemplateEntity currentTemplate = this.templateService.findDetailsById(templateId);
        // Validate.notNull throws a NullPointerException with this message, so a missing template
        // stops the call before any comparison, log write or modifier update.
        Validate.notNull(currentTemplate, "没有发现指定的模板信息，请检查。");
        // 实例化changeTemplate 对象
        JSONObject changeTemplate = new JSONObject();
        //获取模板属性列表
        Set<TemplatePropertyEntity> templateProperties = currentTemplate.getProperties();
        //根据实例数据与模板属性进行比较,分析属性'properties'字段的变化
        JSONArray changeProperties = this.analysisProperties(beforeDetails, afterDetails, templateProperties);
        // Each section goes into changeTemplate only when it is non-empty, and the same holds
        // below for relations, items and groups. That is what lets the emptiness check further
        // down mean "nothing changed".
        if (changeProperties != null && !changeProperties.isEmpty()) {
            changeTemplate.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTIES, changeProperties);
        }
        //从模板中获取关系列表
        Set<TemplateRelationEntity> relations = currentTemplate.getRelations();
        JSONArray changeRelations = new JSONArray();
        //如果关系列表不为空,遍历列表,进行比较
        if (!CollectionUtils.isEmpty(relations)) {
            for (TemplateRelationEntity relationItem : relations) {
                //获取模板属性名称
                String propertyName = relationItem.getPropertyName();
                // The relation type string is matched against only the two enum values. Any other
                // type leaves relationObject null, so that relation is silently left out of the
                // log.
                JSONObject relationObject = null;
                //如果业务模板关系类型为多对多,则进行多对多分析
                if (StringUtils.equals(relationItem.getRelationType(), RelationsTypeEnum.MANY_TO_MANY.getRelation())) {
                    // Many-to-many relations are read as arrays and many-to-one relations as
                    // single objects. Both helpers never return null, so the analysis methods
                    // always receive non-null inputs from here.
                    JSONArray beforeRelations = this.getPropertyArray(beforeDetails, propertyName);
                    JSONArray afterRelations = this.getPropertyArray(afterDetails, propertyName);
                    relationObject = this.analysisManyToManyRelation(beforeRelations, afterRelations, relationItem);
                    //如果业务模板关系类型为多对一,则进行多对一分析
                } else if (StringUtils.equals(relationItem.getRelationType(), RelationsTypeEnum.MANY_TO_ONE.getRelation())) {
                    JSONObject beforeRelation = this.getPropertyObject(beforeDetails, propertyName);
                    JSONObject afterRelation = this.getPropertyObject(afterDetails, propertyName);
                    relationObject = this.analysisManyToOneRelation(beforeRelation, afterRelation, relationItem);
                }
                if (relationObject != null) {
                    //返回结果不为空,添加到changeRelations对象
                    changeRelations.add(relationObject);
                }
            }
        }
        //如果changeRelations不为空,则将其添加到changeTemplate对象中
        if (!changeRelations.isEmpty()) {
            changeTemplate.put(AbstractInstanceDetailsLogUpdateHandle.RELATIONS, changeRelations);
        }
        //获取业务模板明细表列表
        Set<TemplateItemEntity> items = currentTemplate.getItemRelations();
        //准备明细表结果表集合
        JSONArray changeItems = new JSONArray();
        //进入条件:如果模板明细表列表不为空
        if (!CollectionUtils.isEmpty(items)) {
            //循环明细表列表
            for (TemplateItemEntity item : items) {
                //获取明细表属性名
                String itemName = item.getPropertyName();
                //获取修改前明细表列表
                JSONArray beforeItems = this.getPropertyArray(beforeDetails, itemName);
                //获取修改后明细表列表
                JSONArray afterItems = this.getPropertyArray(afterDetails, itemName);
                //调用分析明细函数
                JSONObject itemObject = this.analysisItem(beforeItems, afterItems, item);
                // analysisItem returns null when no row was added, removed or changed, so
                // unchanged item tables add nothing.
                if (itemObject != null) {
                    //返回结果不为空,添加到changeItems集合中
                    changeItems.add(itemObject);
                }
            }
        }
        if (!changeItems.isEmpty()) {
            //如果changeItems集合不为空,将其添加到changeTemplate中.
            changeTemplate.put("items", changeItems);
        }
        //获取业务模板头属性集合
        Set<TemplateGroupEntity> groups = currentTemplate.getGroupRelations();
        //准备对象头属性集合
        JSONArray changeGroups = new JSONArray();
        //进入条件:如果模板头列表不为空
        if (!CollectionUtils.isEmpty(groups)) {
            //循环头列表
            for (TemplateGroupEntity groupItem : groups) {
                //获取头属性名字
                String groupName = groupItem.getPropertyName();
                //获取修改前和修改后的头属性
                JSONObject beforeGroup = this.getPropertyObject(beforeDetails, groupName);
                JSONObject afterGroup = this.getPropertyObject(afterDetails, groupName);
                //调用分析头函数
                JSONObject groupObject = this.analysisGroup(beforeGroup, afterGroup, groupItem);
                if (groupObject != null) {
                    //返回结果不为空,添加到changeGroups集合中
                    changeGroups.add(groupObject);
                }
            }
        }
        if (!changeGroups.isEmpty()) {
            //如果changeGroups集合不为空,将其添加到changeTemplate中.
            changeTemplate.put("groups", changeGroups);
        }
        // changeTemplate can hold up to four keys: properties, relations, items and groups. When
        // it is empty the method returns here, so neither the log service nor the activity service
        // is called.
        if (changeTemplate.isEmpty()) {
            //如果changeTemplate对象为空则放弃插入Log
            return;
        }
        //创建log表实体,设置创建人,创建时间.
        InstanceActivityLogEntity instanceActivityLog = new InstanceActivityLogEntity();
        // The timestamp is taken at the moment the log is written, not from either snapshot.
        instanceActivityLog.setCreateTime(new Date());
        instanceActivityLog.setCreator(creator);
        //创建流程项目实体,设置主键
        InstanceActivityEntity currentActivity = new InstanceActivityEntity();
        // Only the id is set, so this entity serves purely as a reference to the existing activity
        // the log belongs to.
        currentActivity.setId(activityId);
        //给流程项目添加日志
        instanceActivityLog.setInstanceActivity(currentActivity);
        // 调用log表的create方法,可以更新数据库log表
        instanceActivityLogService.create(instanceActivityLog, changeTemplate);
        //流程项目绑定修改人
        this.instanceActivityService.updateModifyer(activityId, creator);
    }

    /**
     * 1.正向遍历两个实例记录头属性集合,判断属性是否发生变化,如果属性发生变化
     * 则返回一个头属性变化对象
     * 2.如果头属性没变化,遍历查看头关系列表以及头明细列表,看是否由变化,如果产生变化,
     * 则返回一个头属性变化对象
     * 3.头属性没有变化则返回null对象
     */
    private JSONObject analysisGroup(JSONObject beforeGroup, JSONObject afterGroup, TemplateGroupEntity templateGroup) {
        //创建一个头变化对象,放入头部属性名称以及headupdate状态
        JSONObject changeGroup = new JSONObject();
        // propertyName and changeType UPDATE are filled in before anything is known to have
        // changed. The final check at the end of the method decides whether to return, so these
        // two keys never reach the caller on their own.
        String propertyName = templateGroup.getPropertyName();
        changeGroup.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTY_NAME, propertyName);
        changeGroup.put(AbstractInstanceDetailsLogUpdateHandle.CHANGE_TYPE, "UPDATE");
        //获取业务模板头属性集合
        Set<TemplatePropertyEntity> templateProperties = templateGroup.getProperties();
        //调用分析属性变化函数
        JSONArray changeProperties = this.analysisProperties(beforeGroup, afterGroup, templateProperties);
        // JSONArray is a List, so CollectionUtils.isEmpty applies to it. A group with no property
        // differences simply omits the "properties" key.
        if (!CollectionUtils.isEmpty(changeProperties)) {
            changeGroup.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTIES, changeProperties);
        }
        //定义变量templateRelations,获取模板关系列表
        Set<TemplateRelationEntity> templateRelations = templateGroup.getRelations();
        //定义变化对象changeRelations,设定其类型为JSONArray
        JSONArray changeRelations = new JSONArray();
        // 如果变量templateRelations不为空
        if (!CollectionUtils.isEmpty(templateRelations)) {
            // 循环变量templateRelations
            for (TemplateRelationEntity templateRelation : templateRelations) {
                // 定义变量relationPropertyName，取自变量templateRelation
                String relationPropertyName = templateRelation.getPropertyName();
                // 定义变量relationObject，默认为Null
                JSONObject relationObject = null;
                // 本逻辑对关系的模式类型进行判断，类型为MANY_TO_MANY应选择使用analysisManyToManyRelation，类型为MANY_TO_ONE应选择使用analysisManyToOneRelation，根据不同的情况进行处理
                if (StringUtils.equals(templateRelation.getRelationType(), RelationsTypeEnum.MANY_TO_MANY.getRelation())) {
                    // This is the same relation dispatch as in handle, but it reads from the group
                    // objects. Those come from getPropertyObject and are never null, so the
                    // lookups cannot start from a null parent.
                    JSONArray beforeRelations = this.getPropertyArray(beforeGroup, relationPropertyName);
                    JSONArray afterRelations = this.getPropertyArray(afterGroup, relationPropertyName);
                    relationObject = this.analysisManyToManyRelation(beforeRelations, afterRelations, templateRelation);
                } else if (StringUtils.equals(templateRelation.getRelationType(), RelationsTypeEnum.MANY_TO_ONE.getRelation())) {
                    JSONObject beforeRelation = this.getPropertyObject(beforeGroup, relationPropertyName);
                    JSONObject afterRelation = this.getPropertyObject(afterGroup, relationPropertyName);
                    relationObject = this.analysisManyToOneRelation(beforeRelation, afterRelation, templateRelation);
                }
                // 如果变量relationObject不为null，则将该变量设置到变量changeRelations
                if (relationObject != null) {
                    changeRelations.add(relationObject);
                }
            }
        }
        // 如果变量changeRelations不为空，则将该变量设置到变量changeGroup
        if (!changeRelations.isEmpty()) {
            // The literal "relations" is the same key as the RELATIONS constant, so group and
            // top-level entries share one shape.
            changeGroup.put("relations", changeRelations);
        }
        // 从变量templateGroup获取业务模板明细表变量templateItems
        Set<TemplateItemEntity> templateItems = templateGroup.getItemRelations();
        // 准备明细表结果表集合
        JSONArray changeItems = new JSONArray();
        // 进入条件:如果模板明细表列表不为空
        if (!CollectionUtils.isEmpty(templateItems)) {
            // 循环明细的结构，目的是在每个循环内部，对循环内的Item调用analysisItem方法，并后续将结果设置到changeItems
            for (TemplateItemEntity templateItem : templateItems) {
                // 定义变量itemName，取自变量对象templateItem
                String itemName = templateItem.getPropertyName();
                // 获取修改前明细表列表变量beforeItems
                JSONArray beforeItems = this.getPropertyArray(beforeGroup, itemName);
                // 获取修改后明细表列表变量afterItems
                JSONArray afterItems = this.getPropertyArray(afterGroup, itemName);
                //调用分析明细函数，并将结果设置到变量itemObject，若itemObject不为null，则将改变量设置到changeItems
                JSONObject itemObject = this.analysisItem(beforeItems, afterItems, templateItem);
                if (itemObject != null) {
                    changeItems.add(itemObject);
                }
            }
        }
        // 如果变量changeItems不为空，则将该变量设置到变量changeGroup
        if (!changeItems.isEmpty()) {
            changeGroup.put("items", changeItems);
        }
        // 变量changeProperties、changeRelations以及changeItems任一有数据，则返回changeGroup变量结果
        if (CollectionUtils.isEmpty(changeProperties) && changeRelations.isEmpty() && changeItems.isEmpty()) {
            // For example, a group whose only difference is one many-to-one id returns an object
            // with propertyName, changeType and a single-element relations array, with no
            // properties or items keys.
            return null;
        }
        return changeGroup;
    }

    /**
     * 分析明细表返回明细表变化对象数据
     */
    private JSONObject analysisItem(JSONArray beforeItems, JSONArray afterItems, TemplateItemEntity templateItem) {
        //获取明细表的propertyClassName和propertyName
        String propertyClassName = templateItem.getPropertyClassName();
        String propertyName = templateItem.getPropertyName();
        // changeObjects always carries the table's class and property name. It is returned only
        // once the "datas" key holding the per-row entries has been added.
        JSONObject changeObjects = new JSONObject();
        //准备返回值changeObjects
        changeObjects.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTY_CLASS_NAME, propertyClassName);
        changeObjects.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTY_NAME, propertyName);
        //准备beforeItemsArray,afterItemsArray集合
        Set<String> beforeItemIdArrays = Sets.newHashSet();
        // Both id sets start empty and are replaced below. Every caller in this class passes
        // non-null arrays, so both branches run.
        Set<String> afterItemIdArrays = Sets.newHashSet();
        //进入条件:如果beforeItems不为空
        if (beforeItems != null) {
            //预定义beforeItemArray
            Object beforeItemArrayValue = JSONPath.eval(beforeItems, "$['id']");
            JSONArray beforeItemArray = null;
            if (beforeItemArrayValue instanceof JSONArray) {
                beforeItemArray = (JSONArray) beforeItemArrayValue;
            }
            //给beforeItemIdArrays赋值,赋值步骤:先通过JSONPath为beforeItemArray赋值
            //如果有值直接赋值,无值则为空集合
            beforeItemIdArrays = beforeItemArray == null ? Sets.newHashSet()
                    : Sets.newHashSet(beforeItemArray.toArray(new String[] {}));
        }
        if (afterItems != null) {
            //预定义afterItemArray
            Object afterItemArrayObject = JSONPath.eval(afterItems, "$['id']");
            JSONArray afterItemArray = null;
            if (afterItemArrayObject instanceof JSONArray) {
                afterItemArray = (JSONArray) afterItemArrayObject;
            }

            //给afterItemIdArrays赋值,赋值步骤:先通过JSONPath为afterItemArray赋值
            //如果有值直接赋值,无值则为空集合
            afterItemIdArrays = afterItemArray == null ? Sets.newHashSet()
                    : Sets.newHashSet(afterItemArray.toArray(new String[] {}));
        }
        //通过对比beforeItems和afterItems找到删除的数组deleteItemIdArrays
        Sets.SetView<String> deleteIds = Sets.difference(beforeItemIdArrays, afterItemIdArrays);
        //进入条件:如果删除数组不为空,遍历删除数组
        Set<JSONObject> deleteItems = Sets.newLinkedHashSet();
        if (deleteIds != null && !deleteIds.isEmpty()) {
            deleteIds.stream().forEach(itemId -> {
                //把删除的对象添加到返回值数组
                JSONArray items = (JSONArray) JSONPath.eval(beforeItems, SPECIAL_EXPRESSION + itemId + "')]");
                deleteItems.add(items.getJSONObject(0));
            });
        }
        //通过对比beforeItems和afterItems找到新增的数组ids
        Sets.SetView<String> newIds = Sets.difference(afterItemIdArrays, beforeItemIdArrays);
        Set<JSONObject> newItems = Sets.newLinkedHashSet();
        //进入条件:如果新增的对象数组ids不为空,
        if (newIds != null && !newIds.isEmpty()) {
            newIds.stream().forEach(itemId -> {
                //将新增的对象添加到返回值数组
                JSONArray items = (JSONArray) JSONPath.eval(afterItems, SPECIAL_EXPRESSION + itemId + "')]");
                newItems.add(items.getJSONObject(0));
            });
        }
        //通过对比beforeItems和afterItems找到两者都有的(可能修改的)数组
        Sets.SetView<String> updateIds = Sets.intersection(afterItemIdArrays, beforeItemIdArrays);
        // updateItems holds the after version of each shared row. The before version is looked up
        // again by id inside the update loop.
        Set<JSONObject> updateItems = Sets.newLinkedHashSet();
        //进入条件:如果可能修改的对象数组不为空,
        if (updateIds != null && !updateIds.isEmpty()) {
            updateIds.stream().forEach(itemId -> {
                //把修改后的对象加入到返回值数组
                JSONArray items = (JSONArray) JSONPath.eval(afterItems, SPECIAL_EXPRESSION + itemId + "')]");
                updateItems.add(items.getJSONObject(0));
            });
        }
        //准备返回值的datas数组
        Set<TemplatePropertyEntity> templateProperties = templateItem.getProperties();
        // The item template's properties and relations apply to every row of the table, whichever
        // way it changed.
        Set<TemplateRelationEntity> templateRelations = templateItem.getRelations();
        JSONArray datas = new JSONArray();
        //删除数组不为空.
        if (deleteItems != null && !deleteItems.isEmpty()) {
            //增加对象变化deleteChange
            for (JSONObject deleteItem : deleteItems) {
                // A DELETE entry compares the removed row against an empty object. Every property
                // recorded therefore carries only a beforeValue. For example, a String field "x"
                // yields beforeValue "x" and no afterValue.
                JSONObject deleteChange = new JSONObject();
                String id = deleteItem.getString("id");
                deleteChange.put("id", id);
                deleteChange.put("changeType", "DELETE");
                if (templateProperties != null && !templateProperties.isEmpty()) {
                    // Missing numbers and booleans count as 0 or false in analysisProperties. A
                    // deleted Long of 0 or a Boolean of false therefore produces no property
                    // entry, though the DELETE entry itself is still added.
                    JSONArray deletePropertiesChanges = this.analysisProperties(deleteItem, new JSONObject(), templateProperties);
                    //如果返回值不为空,赋值给deletechange
                    if (!deletePropertiesChanges.isEmpty()) {
                        deleteChange.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTIES,
                                deletePropertiesChanges);
                    }
                }
                if (templateRelations != null && !templateRelations.isEmpty()) {
                    JSONArray deleteRelationsChanges = new JSONArray();
                    for (TemplateRelationEntity templateRelationItem : templateRelations) {
                        JSONObject deleteRelationsChange = null;
                        String itemPropertyName = templateRelationItem.getPropertyName();
                        if (StringUtils.equals(templateRelationItem.getRelationType(),
                                RelationsTypeEnum.MANY_TO_MANY.getRelation())) {
                            // Relations of the deleted row are compared against an empty array or
                            // object, and a missing relation is replaced by an empty one. Any
                            // related ids become beforeValue only.
                            JSONArray deleteJSONArray = deleteItem.getJSONArray(itemPropertyName);
                            deleteRelationsChange = this.analysisManyToManyRelation(
                                    deleteJSONArray == null ? new JSONArray() : deleteJSONArray,
                                    new JSONArray(),
                                    templateRelationItem);
                        } else if (StringUtils.equals(templateRelationItem.getRelationType(),
                                RelationsTypeEnum.MANY_TO_ONE.getRelation())) {
                            JSONObject deleteJSONObject = deleteItem.getJSONObject(itemPropertyName);
                            deleteRelationsChange = this.analysisManyToOneRelation(
                                    deleteJSONObject == null
                                            ? new JSONObject() : deleteJSONObject,
                                    new JSONObject(),
                                    templateRelationItem);
                        }
                        if (deleteRelationsChange != null) {
                            deleteRelationsChanges.add(deleteRelationsChange);
                        }
                    }
                    if (!deleteRelationsChanges.isEmpty()) {
                        //如果该变量不为空,则赋值给deleteChange
                        deleteChange.put(AbstractInstanceDetailsLogUpdateHandle.RELATIONS, deleteRelationsChanges);
                    }
                }
                // Delete entries are added whether or not they carry properties or relations, so a
                // removed row is always logged by its id.
                datas.add(deleteChange);
            }
        }
        //新增数组不为空
        if (newItems != null && !newItems.isEmpty()) {
            for (JSONObject newItem : newItems) {
                JSONObject newChange = new JSONObject();
                String id = newItem.getString("id");
                newChange.put("id", id);
                // NEW entries mirror DELETE. The added row is compared against an empty object, so
                // recorded values carry only afterValue, and the entry is added even when no
                // property or relation differs.
                newChange.put("changeType", "NEW");
                if (templateProperties != null && !templateProperties.isEmpty()) {
                    JSONArray newPropertiesChanges = this.analysisProperties(new JSONObject(), newItem, templateProperties);
                    if (newPropertiesChanges != null && !newPropertiesChanges.isEmpty()) {
                        newChange.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTIES, newPropertiesChanges);
                    }
                }
                if (templateRelations != null && !templateRelations.isEmpty()) {
                    JSONArray newRelationsChanges = new JSONArray();
                    for (TemplateRelationEntity templateRelationItem : templateRelations) {
                        JSONObject newRelationsChange = null;
                        String itemPropertyName = templateRelationItem.getPropertyName();
                        if (StringUtils.equals(templateRelationItem.getRelationType(),
                                RelationsTypeEnum.MANY_TO_MANY.getRelation())) {
                            // The new row's relation is compared against an empty array; a missing
                            // one is replaced by an empty array as well.
                            JSONArray newJSONArray = newItem.getJSONArray(itemPropertyName);
                            newRelationsChange = this.analysisManyToManyRelation(
                                    new JSONArray(),
                                    newJSONArray == null ? new JSONArray() : newJSONArray,
                                    templateRelationItem);
                        } else if (StringUtils.equals(templateRelationItem.getRelationType(),
                                RelationsTypeEnum.MANY_TO_ONE.getRelation())) {
                            JSONObject newJSONObject = newItem.getJSONObject(itemPropertyName);
                            newRelationsChange = this.analysisManyToOneRelation(
                                    new JSONObject(),
                                    newJSONObject == null
                                            ? new JSONObject() : newJSONObject,
                                    templateRelationItem);
                        }
                        if (newRelationsChange != null) {
                            newRelationsChanges.add(newRelationsChange);
                        }
                    }
                    if (!newRelationsChanges.isEmpty()) {
                        newChange.put(AbstractInstanceDetailsLogUpdateHandle.RELATIONS, newRelationsChanges);
                    }
                }
                // As with deletions, the NEW entry is added unconditionally.
                datas.add(newChange);
            }
        }
        //修改数组不为空
        if (updateItems != null && !updateItems.isEmpty()) {
            //修改变化对象
            for (JSONObject updateItem : updateItems) {
                // isUpdateItem becomes true only when a property or relation comparison finds a
                // difference. A row matched by id with identical content produces no entry.
                boolean isUpdateItem = false;
                JSONObject updateChange = new JSONObject();
                String id = updateItem.getString("id");
                // The id came from the intersection of both id sets, so this lookup in beforeItems
                // finds at least one row. Index 0 is that row's before version.
                JSONArray beforeUpdateItems = (JSONArray) JSONPath.eval(beforeItems, SPECIAL_EXPRESSION + id + "')]");
                updateChange.put("id", id);
                updateChange.put("changeType", "UPDATE");

                if (templateProperties != null && !templateProperties.isEmpty()) {
                    // The before row comes from beforeItems and the after row is updateItem
                    // itself, so each recorded value pairs the two versions of the same id.
                    JSONArray updatePropertiesChanges = this.analysisProperties(beforeUpdateItems.getJSONObject(0), updateItem, templateProperties);
                    if (updatePropertiesChanges != null && !updatePropertiesChanges.isEmpty()) {
                        isUpdateItem = true;
                        updateChange.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTIES, updatePropertiesChanges);
                    }
                }

                if (templateRelations != null && !templateRelations.isEmpty()) {
                    JSONArray updateRelationsChanges = new JSONArray();
                    for (TemplateRelationEntity templateRelationItem : templateRelations) {
                        JSONObject updateRelationsChange = null;
                        String itemPropertyName = templateRelationItem.getPropertyName();
                        if (StringUtils.equals(templateRelationItem.getRelationType(), RelationsTypeEnum.MANY_TO_MANY.getRelation())) {
                            JSONArray afterUpdateJSONArray = updateItem.getJSONArray(itemPropertyName);
                            // A relation missing on either side is replaced by an empty array, so
                            // adding the first link or removing the last one still registers as a
                            // change.
                            JSONArray beforeUpdateJSONArray = beforeUpdateItems.getJSONObject(0).getJSONArray(itemPropertyName);
                            updateRelationsChange = this.analysisManyToManyRelation(beforeUpdateJSONArray == null ? new JSONArray() : beforeUpdateJSONArray,
                                    afterUpdateJSONArray == null ? new JSONArray() : afterUpdateJSONArray,
                                    templateRelationItem);
                        } else if (StringUtils.equals(templateRelationItem.getRelationType(), RelationsTypeEnum.MANY_TO_ONE.getRelation())) {
                            JSONObject afterUpdateJSONObject = updateItem.getJSONObject(itemPropertyName);
                            JSONObject beforeUpdateJSONObject = beforeUpdateItems.getJSONObject(0).getJSONObject(itemPropertyName);
                            updateRelationsChange = this.analysisManyToOneRelation(
                                    beforeUpdateJSONObject == null ? new JSONObject() : beforeUpdateJSONObject,
                                    afterUpdateJSONObject == null ? new JSONObject() : afterUpdateJSONObject,
                                    templateRelationItem);
                        }
                        if (updateRelationsChange != null) {
                            updateRelationsChanges.add(updateRelationsChange);
                        }
                    }
                    if (!updateRelationsChanges.isEmpty()) {
                        isUpdateItem = true;
                        updateChange.put(AbstractInstanceDetailsLogUpdateHandle.RELATIONS, updateRelationsChanges);
                    }
                }
                // The UPDATE entry is built in full first and only kept when the flag shows that
                // something in it differs.
                if (isUpdateItem) {
                    datas.add(updateChange);
                }
            }
        }
        // datas lists deletions first, then new rows, then updates. Within each kind, the order
        // follows hash-set iteration of the ids, not the rows' positions in the arrays.
        if (!datas.isEmpty()) {
            changeObjects.put("datas", datas);
            return changeObjects;
        }
        // A null result means that no row was added, removed or changed, and the caller then omits
        // this table.
        return null;
    }

    /**
     * 分析多对一关系，返回多对一关系变化列表
     */
    private JSONObject analysisManyToOneRelation(JSONObject beforeRelation, JSONObject afterRelation, TemplateRelationEntity templateRelation) {
        //获取需要的propertyClassName 、propertyName、propertyDbName 、beforeRelationValue、afterRelationValue
        String propertyClassName = templateRelation.getPropertyClassName();
        // Only the related object's "id" is compared; changes to its other fields are ignored. For
        // example, {id:"1",name:"A"} against {id:"1",name:"B"} gives null, while {id:"1"} against
        // {} gives beforeValue "1" with a null afterValue.
        String propertyName = templateRelation.getPropertyName();
        String propertyDbName = templateRelation.getPropertyDbName();
        // A missing id reads as null. StringUtils.equals treats two nulls as equal, so a relation
        // absent on both sides gives no entry.
        String beforeRelationValue = beforeRelation.getString("id");
        String afterRelationValue = afterRelation.getString("id");
        //进入条件:如果beforeRelationValue和afterRelationValue两者不相等
        if (!StringUtils.equals(beforeRelationValue, afterRelationValue)) {
            //定义返回值changeObject
            JSONObject changeObject = new JSONObject();
            //将获取的数据放进返回值里面
            changeObject.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTY_CLASS_NAME, propertyClassName);
            changeObject.put(PROPERTY_NAME, propertyName);
            // Unlike the many-to-many entry, this one also records propertyDbName.
            changeObject.put("propertyDbName", propertyDbName);
            changeObject.put(AbstractInstanceDetailsLogUpdateHandle.CHANGE_TYPE, AbstractInstanceDetailsLogUpdateHandle.UPDATE);
            changeObject.put(AbstractInstanceDetailsLogUpdateHandle.BEFORE_VALUE, beforeRelationValue);
            changeObject.put(AbstractInstanceDetailsLogUpdateHandle.AFTER_VALUE, afterRelationValue);
            return changeObject;
        }
        return null;
    }

    /**
     * 分析多对多关系，返回多对多关系变化列表
     */
    private JSONObject analysisManyToManyRelation(JSONArray beforeRelation, JSONArray afterRelation, TemplateRelationEntity templateRelation) {
        //从业务模板关系实体中获取propertyName和propertyClassName
        String propertyName = templateRelation.getPropertyName();
        // "$['id']" takes only the top-level id of each related entry, not the ids of objects
        // nested inside it. The comparison is by set, so reordering or repeating ids is no change.
        // [1, 2] against [2, 1] returns null, while [1, 2] against [2, 3] returns an entry with
        // beforeValue [1, 2] and afterValue [2, 3].
        String propertyClassName = templateRelation.getPropertyClassName();
        // Every caller in this class passes non-null arrays, so both lists are assigned before the
        // set conversion below.
        List<?> beforeRelationIds = null;
        List<?> afterRelationIds = null;
        //如save前的业务模板关系JSON数组不为空的话
        if (beforeRelation != null) {
            //beforeRelationIds赋值
            beforeRelationIds = (List<?>) JSONPath.eval(beforeRelation,
                    StringUtils.join(new String[] { "$['id']" }));
            // An eval result of null, for example from an empty array, is replaced by an empty
            // list, so the set comparison below still works.
            if (beforeRelationIds == null) {
                //beforeRelationIds为空,取一个空集赋值
                beforeRelationIds = Lists.newArrayList();
            }
        }
        if (afterRelation != null) {
            //afterRelationIds赋值
            afterRelationIds = (List<?>) JSONPath.eval(afterRelation,
                    StringUtils.join(new String[] { "$['id']" }));
            if (afterRelationIds == null) {
                //afterRelationIds为空,取一个空集赋值
                afterRelationIds = Lists.newArrayList();
            }
        }
        //转化哈希数据类型
        Set<?> beforeRelationIdSets = Sets.newLinkedHashSet(beforeRelationIds);
        // The sets are used only for the comparison. The stored beforeValue and afterValue are the
        // raw lists, with their original order and any repeats.
        Set<?> afterRelationIdSets = Sets.newLinkedHashSet(afterRelationIds);
        //如果beforeRelationIdSets和afterRelationIdSets之间没差异则返回null
        if (Sets.difference(beforeRelationIdSets, afterRelationIdSets).isEmpty()
                && Sets.difference(afterRelationIdSets, beforeRelationIdSets).isEmpty()) {
            return null;
        }
        //定义返回对象
        JSONObject valueObject = new JSONObject();
        //设置propertyClassName和propertyName和变化类型
        valueObject.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTY_CLASS_NAME, propertyClassName);
        valueObject.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTY_NAME, propertyName);
        valueObject.put(AbstractInstanceDetailsLogUpdateHandle.CHANGE_TYPE, AbstractInstanceDetailsLogUpdateHandle.UPDATE);
        //如果beforeRelationIds不为空,将其转化成json塞入返回值中
        if (beforeRelationIds != null && !beforeRelationIds.isEmpty()) {
            valueObject.put(AbstractInstanceDetailsLogUpdateHandle.BEFORE_VALUE, beforeRelationIds);
        }
        //如果afterRelationIds不为空,将其转化成json塞入返回值中
        if (afterRelationIds != null && !afterRelationIds.isEmpty()) {
            valueObject.put(AbstractInstanceDetailsLogUpdateHandle.AFTER_VALUE, afterRelationIds);
        }
        //返回结果
        return valueObject;
    }

    /**
     * 分析属性'properties'字段的变化，返回属性变化列表
     */

    private JSONArray analysisProperties(JSONObject beforeProperties, JSONObject afterProperties, Set<TemplatePropertyEntity> templateProperties) {

        // The result is always a fresh array, possibly empty, never null. It holds one entry for
        // each template property whose values differ.
        JSONArray changeResults = new JSONArray();
        for (TemplatePropertyEntity templateProperty : templateProperties) {
            String propertyClassName = templateProperty.getPropertyClassName();
            String propertyName = templateProperty.getPropertyName();
            String propertyDbName = templateProperty.getPropertyDbName();

            boolean isChange = false;
            Object beforeValue = null;
            Object afterValue = null;
            // Dispatch uses the exact class name string. Numeric and boolean types also accept
            // primitive names, but String, BigDecimal and Date match only their full names. Any
            // unlisted type matches no branch and is never recorded.
            if (StringUtils.equals(propertyClassName, "java.lang.String")) {
                beforeValue = beforeProperties.getString(propertyName);
                afterValue = afterProperties.getString(propertyName);
                if ((beforeValue == null && afterValue != null) || (beforeValue != null && afterValue == null)) {
                    isChange = true;
                }
                // null and "" compare equal, so null against "" gives no entry. "a" against null
                // gives an entry with beforeValue "a" only.
                if (StringUtils.equals(beforeValue == null ? "" : beforeValue.toString(), afterValue == null ? "" : afterValue.toString())) {
                    continue;
                }
                isChange = true;
            } else if (StringUtils.equals(propertyClassName, "java.lang.Long") || StringUtils.equals(propertyClassName, "long")) {
                beforeValue = beforeProperties.getLong(propertyName);
                afterValue = afterProperties.getLong(propertyName);
                //判断beforeValue是否为空
                long beforeLongValue = beforeValue == null ? 0L : ((Long) beforeValue).longValue();
                long afterLongValue = afterValue == null ? 0L : ((Long) afterValue).longValue();
                //判断beforeValue是否为null判断一个为null，一个不为
                if (((beforeValue == null) && (afterValue != null)) || ((beforeValue != null) && (afterValue == null))) {
                    isChange = true;
                }
                //判断beforeValue是否和afterValue相等，如相等则不存在
                if (beforeLongValue == afterLongValue || (beforeValue == null && afterValue == null)) {
                    continue;
                }
                isChange = true;
            } else if (StringUtils.equals(propertyClassName, "java.lang.Integer") || StringUtils.equals(propertyClassName, "int")) {
                beforeValue = beforeProperties.getInteger(propertyName);
                afterValue = afterProperties.getInteger(propertyName);
                //判断beforeValue是否为空
                int beforeIntValue = beforeValue == null ? 0 : ((Integer) beforeValue).intValue();
                int afterIntValue = afterValue == null ? 0 : ((Integer) afterValue).intValue();
                //判断beforeValue是否为null判断一个为null，一个不为
                if (((beforeValue == null) && (afterValue != null)) || ((beforeValue != null) && (afterValue == null))) {
                    isChange = true;
                }
                //判断beforeValue是否和afterValue相等，如相等则不存在
                if (beforeIntValue == afterIntValue || (beforeValue == null && afterValue == null)) {
                    continue;
                }
                isChange = true;

            } else if (StringUtils.equals(propertyClassName, "java.lang.Short") || StringUtils.equals(propertyClassName, "short")) {
                beforeValue = beforeProperties.getShort(propertyName);
                afterValue = afterProperties.getShort(propertyName);
                //判断beforeValue是否为空
                int beforeShortValue = beforeValue == null ? 0 : ((Short) beforeValue).shortValue();
                int afterShortValue = afterValue == null ? 0 : ((Short) afterValue).shortValue();
                //判断beforeValue是否为null判断一个为null，一个不为
                if (((beforeValue == null) && (afterValue != null)) || ((beforeValue != null) && (afterValue == null))) {
                    isChange = true;
                }
                //判断beforeValue是否和afterValue相等，如相等则不存在
                if (beforeShortValue == afterShortValue || (beforeValue == null && afterValue == null)) {
                    continue;
                }
                isChange = true;

            } else if (StringUtils.equals(propertyClassName, "java.lang.Byte") || StringUtils.equals(propertyClassName, "byte")) {
                beforeValue = beforeProperties.getByte(propertyName);
                afterValue = afterProperties.getByte(propertyName);
                //判断beforeValue是否为空
                byte beforeByteValue = beforeValue == null ? 0 : ((Byte) beforeValue).byteValue();
                byte afterByteValue = afterValue == null ? 0 : ((Byte) afterValue).byteValue();
                //判断beforeValue是否为null判断一个为null，一个不为
                if (((beforeValue == null) && (afterValue != null)) || ((beforeValue != null) && (afterValue == null))) {
                    isChange = true;
                }
                //判断beforeValue是否和afterValue相等，如相等则不存在
                if (beforeByteValue == afterByteValue || (beforeValue == null && afterValue == null)) {
                    continue;
                }
                isChange = true;

            } else if (StringUtils.equals(propertyClassName, "java.lang.Boolean") || StringUtils.equals(propertyClassName, "boolean")) {
                beforeValue = beforeProperties.getBoolean(propertyName);
                afterValue = afterProperties.getBoolean(propertyName);
                //判断beforeValue是否为空
                boolean beforeBooleanValue = beforeValue == null ? false : ((Boolean) beforeValue).booleanValue();
                boolean afterBooleanValue = afterValue == null ? false : ((Boolean) afterValue).booleanValue();
                //判断beforeValue是否为null判断一个为null，一个不为
                if (((beforeValue == null) && (afterValue != null)) || ((beforeValue != null) && (afterValue == null))) {
                    isChange = true;
                }
                //判断beforeValue是否和afterValue相等，如相等则不存在
                if (beforeBooleanValue == afterBooleanValue || (beforeValue == null && afterValue == null)) {
                    continue;
                }
                isChange = true;

            } else if (StringUtils.equals(propertyClassName, "java.lang.Float") || StringUtils.equals(propertyClassName, "float")) {
                beforeValue = beforeProperties.getFloat(propertyName);
                afterValue = afterProperties.getFloat(propertyName);
                //判断beforeValue是否为空
                float beforeFloatValue = beforeValue == null ? 0 : ((Float) beforeValue).floatValue();
                float afterFloatValue = afterValue == null ? 0 : ((Float) afterValue).floatValue();
                //判断beforeValue是否为null判断一个为null，一个不为
                if (((beforeValue == null) && (afterValue != null)) || ((beforeValue != null) && (afterValue == null))) {
                    isChange = true;
                }
                //判断beforeValue是否和afterValue相等，如相等则不存在
                if (beforeFloatValue == afterFloatValue || (beforeValue == null && afterValue == null)) {
                    continue;
                }
                isChange = true;

            } else if (StringUtils.equals(propertyClassName, "java.lang.Double") || StringUtils.equals(propertyClassName, "double")) {
                beforeValue = beforeProperties.getDouble(propertyName);
                afterValue = afterProperties.getDouble(propertyName);
                //判断beforeValue是否为空
                double beforeDoubleValue = beforeValue == null ? 0 : ((Double) beforeValue).doubleValue();
                double afterDoubleValue = afterValue == null ? 0 : ((Double) afterValue).doubleValue();
                //判断beforeValue是否为null判断一个为null，一个不为
                if (((beforeValue == null) && (afterValue != null)) || ((beforeValue != null) && (afterValue == null))) {
                    isChange = true;
                }
                //判断beforeValue是否和afterValue相等，如相等则不存在
                if (beforeDoubleValue == afterDoubleValue || (beforeValue == null && afterValue == null)) {
                    continue;
                }
                isChange = true;

            } else if (StringUtils.equals(propertyClassName, "java.math.BigDecimal")) {
                beforeValue = beforeProperties.getBigDecimal(propertyName);
                afterValue = afterProperties.getBigDecimal(propertyName);
                //判断beforeValue是否为空
                BigDecimal beforeBigDecimalValue = beforeValue == null ? BigDecimal.ZERO : (BigDecimal) beforeValue;
                // Both sides are compared by numeric value, so a difference in scale alone never
                // counts: 1.0 and 1.00 give no entry.
                BigDecimal afterBigDecimalValue = afterValue == null ? BigDecimal.ZERO : (BigDecimal) afterValue;
                //判断beforeValue是否为null判断一个为null，一个不为
                if (((beforeValue == null) && (afterValue != null)) || ((beforeValue != null) && (afterValue == null))) {
                    isChange = true;
                } else {
                    //判断beforeValue是否和afterValue相等，如相等则不存在
                    if (beforeBigDecimalValue.compareTo(afterBigDecimalValue) == 0 || (beforeValue == null && afterValue == null)) {
                        continue;
                    }
                    isChange = true;
                }

            } else if (StringUtils.equals(propertyClassName, "java.util.Date")) {
                beforeValue = beforeProperties.getDate(propertyName);
                afterValue = afterProperties.getDate(propertyName);
                //判断beforeValue是否为空
                long beforeDateValue = beforeValue == null ? 0 : ((Date) beforeValue).getTime();
                long afterDateValue = afterValue == null ? 0 : ((Date) afterValue).getTime();
                //判断beforeValue是否和afterValue相等，如相等则不存在
                if (beforeDateValue == afterDateValue || (beforeValue == null && afterValue == null)) {
                    continue;
                }
                isChange = true;
            }

            // This point is reached only when a branch did not continue. For unlisted types
            // isChange is still false, and this object is dropped.
            JSONObject changeObject = new JSONObject();
            if (isChange) {
                changeObject.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTY_CLASS_NAME, propertyClassName);
                changeObject.put(AbstractInstanceDetailsLogUpdateHandle.PROPERTY_NAME, propertyName);
                changeObject.put("propertyDbName", propertyDbName);
                changeObject.put(AbstractInstanceDetailsLogUpdateHandle.CHANGE_TYPE, AbstractInstanceDetailsLogUpdateHandle.UPDATE);
                // Null sides are left out, so a newly set value has only afterValue and a cleared
                // one only beforeValue. The stored values are the converted objects (Long, Date,
                // BigDecimal and so on) read above.
                if (beforeValue != null) {
                    changeObject.put(AbstractInstanceDetailsLogUpdateHandle.BEFORE_VALUE, beforeValue);
                }
                if (afterValue != null) {
                    changeObject.put(AbstractInstanceDetailsLogUpdateHandle.AFTER_VALUE, afterValue);
                }
                changeResults.add(changeObject);
            }
        }

        // Callers test this array for emptiness rather than null, since it is always created at
        // the start of the method.
        return changeResults;
    }

}
