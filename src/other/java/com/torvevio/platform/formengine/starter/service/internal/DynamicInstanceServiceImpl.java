/*
 * Reads, inserts and updates dynamic form data that lives in tables described by a form template,
 * converting between a JSON object and native SQL. A form instance id leads to its template. The
 * template's properties, relations, one-to-one groups and one-to-many items each name a table.
 * Reads fetch the main row, then attach related rows under each property name. Save and update
 * first validate the whole JSON tree, then write the main table, its many-to-many mapping tables,
 * its items and its groups, in that order. Many-to-many links sit in a table named from the two
 * table names, sorted, joined and suffixed with "_mapping".
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.InstanceEntity;
import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateGroupEntity;
import com.torvevio.platform.formengine.entity.TemplateItemEntity;
import com.torvevio.platform.formengine.entity.TemplatePropertyEntity;
import com.torvevio.platform.formengine.entity.TemplateRelationEntity;
import com.torvevio.platform.formengine.starter.repository.DynamicInstanceCustomRepository;
import com.torvevio.platform.formengine.starter.repository.table.TableOperateRepositoryCustom;
import com.torvevio.platform.formengine.starter.service.DynamicInstanceService;
import com.torvevio.platform.formengine.starter.service.InstanceService;
import com.torvevio.platform.formengine.starter.service.TemplateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 动态表单实例服务实现类
 */
@Service("DynamicInstanceServiceImpl")
public class DynamicInstanceServiceImpl implements DynamicInstanceService {

    /**
     * Template type that validateInstanceAndTemplateInfo requires before any read.
     */
    private static final String DYNAMIC = "dynamic";

    /**
     * Relation type value. The write paths match it exactly, while isManyToMany on the read paths
     * matches it case-insensitively.
     */
    private static final String MANY_TO_MANY = "ManyToMany";

    /**
     * Relation type value. The write paths match it exactly, while isManyToOne on the read paths
     * matches it case-insensitively.
     */
    private static final String MANY_TO_ONE = "ManyToOne";

    /**
     * Supplies the instance and its bound template for save, update and validation.
     */
    @Autowired
    private InstanceService instanceService;

    /**
     * Reloads the template in full by id on the read paths.
     */
    @Autowired
    private TemplateService templateService;

    /**
     * Runs the SQL statements built in this class and the read queries that return rows as a
     * JSONArray.
     */
    @Autowired
    private DynamicInstanceCustomRepository dynamicInstanceCustomRepository;

    /**
     * Used during validation to check that target tables and mapping tables exist.
     */
    @Autowired
    private TableOperateRepositoryCustom tableOperateRepositoryCustom;

    /**
     * 查询动态表单数据，根据传入的实例ID
     *
     * @param formInstanceId 实例ID
     * @return 动态表单的数据
     */
    @Override
    public JSONObject findByFormInstanceId(String formInstanceId) {
        //验证并获取模板的信息
        TemplateEntity template = validateInstanceAndTemplateInfo(formInstanceId);
        // The general properties decide which columns findProperties selects, so a template
        // without any is rejected.
        Set<TemplatePropertyEntity> properties = template.getProperties();
        Validate.isTrue(!CollectionUtils.isEmpty(properties), "未发现模板的一般属性信息，请检查!!");

        //操作数据库将一般属性值查询出来
        JSONArray jsonArr = dynamicInstanceCustomRepository
                .findProperties(properties, template.getTableName(), formInstanceId);
        // Only the first row is returned. When the query finds no row the result is null.
        return fetchOne(jsonArr);
    }

    /**
     * 根据传入的实例ID，查询动态表单明细
     *
     * @param formInstanceId 实例ID
     * @return 动态表单的数据
     */
    @Override
    public JSONObject findDetailsByFormInstanceId(String formInstanceId) {
        //验证并获取模板的信息
        TemplateEntity template = validateInstanceAndTemplateInfo(formInstanceId);
        Set<TemplatePropertyEntity> properties = template.getProperties();
        Validate.isTrue(!CollectionUtils.isEmpty(properties), "未发现模板的一般属性信息，请检查!!");

        //操作数据库将一般属性值查询出来
        JSONArray jsonArr = dynamicInstanceCustomRepository
                .findProperties(properties, template.getTableName(), formInstanceId);
        // If no row exists for this instance, null is returned before any relation lookup runs.
        if (!existJSON(jsonArr)) {
            return null;
        }
        // 取第一条记录
        JSONObject json = fetchOne(jsonArr);
        // Every relation, group and item query below filters on this row id.
        String mainId = json.getString("id");
        Validate.notBlank(mainId, "实例数据ID值不能为空，请检查!!");

        //处理single，多对多对象，一对多group，一对多item的数据信息
        Set<TemplateRelationEntity> mainRelations = template.getRelations();
        // Related values are stored in json under their property names, replacing any column value
        // that has the same key.
        if (!CollectionUtils.isEmpty(mainRelations)) {
            // 1. 处理主表single多对多信息
            processManyToMany(mainRelations, template.getTableName(), mainId, json);
            // 2. 处理主表single多对一对象
            processManyToOne(mainRelations, template.getTableName(), mainId, json);
        }

        //处理一对一的数据信息
        Set<TemplateGroupEntity> oneToOnes = template.getGroupRelations();
        if (!CollectionUtils.isEmpty(oneToOnes)) {
            // 3. 处理主表一对一对象
            processOneToOne(oneToOnes, mainId, json);
        }


        //处理一对多的数据信息
        Set<TemplateItemEntity> items = template.getItemRelations();
        if (!CollectionUtils.isEmpty(items)) {
            // 4. 处理主表一对多
            processOneToMany(items, mainId, json);
        }
        // The result holds the main row's columns plus nested objects and arrays for relations,
        // groups and items.
        return json;
    }

    /**
     * 新增数据
     *
     * @param jsonObject 所有数据信息
     */
    @Override
    @Transactional
    public void save(JSONObject jsonObject) {
        // P-1 validation
        this.validDynamicTemplateData(jsonObject, true);
        //生成主键
        String parentId = UUID.randomUUID().toString();
        // The generated id goes into the input JSON. saveTable picks it up if the template has a
        // property for it. saveMappingTable reads it as the first key of each link row. Items and
        // groups receive it as their parent id.
        jsonObject.put("id", parentId);
        //获取实例相关信息
        String formInstanceId = jsonObject.getString("formInstanceId");
        // validDynamicTemplateData has already required a non-null instance and template, so
        // neither is checked again here.
        InstanceEntity instance = instanceService.findDetailsById(formInstanceId);
        TemplateEntity template = instance.getTemplate();
        //保存rootTemplate表单
        this.saveTable(jsonObject, template.getProperties(), template.getRelations(), template.getTableName(),
                false, null, null);
        //保存多对多的关系
        this.saveMappingTable(template.getRelations(), jsonObject, template.getTableName());
        //保存items
        this.saveItems(template.getItemRelations(), jsonObject, parentId);
        // Only groups whose property is present in the JSON are written. A group missing from the
        // input gets no row.
        if (!CollectionUtils.isEmpty(template.getGroupRelations())) {
            Set<TemplateGroupEntity> groups = template.getGroupRelations().stream().filter(o ->
                    null != jsonObject.get(o.getPropertyName())).collect(Collectors.toSet());
            for (TemplateGroupEntity group : groups) {
                JSONObject itemJson = jsonObject.getJSONObject(group.getPropertyName());
                if (itemJson != null) {
                    // Each group row gets its own UUID, which that group's items then use as their
                    // parent id.
                    String groupId = UUID.randomUUID().toString();
                    // set item id
                    itemJson.put("id", groupId);
                    // Passing isItem true adds the `<parentTable>_id` column holding the main row
                    // id, which links the group row to its parent.
                    this.saveTable(itemJson, group.getProperties(), group.getRelations(), group.getTableName(),
                            true, group.getParentTableName(), parentId);
                    // The relation that points back to the parent table is dropped, so no mapping
                    // rows are written for the parent link.
                    this.saveMappingTable(filterOneToOneRelation(group.getRelations(), group.getParentTableName())
                            , itemJson, group.getTableName());
                    this.saveItems(group.getItemRelations(), itemJson, groupId);
                }
            }
        }
    }

    /**
     * Removes the relations whose column is `<parentTable>_id`. With parent table order, a
     * relation whose column is order_id is dropped. Null or empty input gives an empty set.
     */
    private Set<TemplateRelationEntity> filterOneToOneRelation(Set<TemplateRelationEntity> relations,
                                                               String parentTable) {
        if (!CollectionUtils.isEmpty(relations)) {
            return relations.stream().filter(o -> !o.getPropertyDbName()
                    .equals(String.format("%s_id", parentTable))).collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * Builds one INSERT from three sources: properties that have a value, owning many-to-one
     * relations written as the target's id, and, when isItem is true, the parent link column.
     * Properties whose JSON value is null are left out. Example: properties name "a" and age 3
     * (class Integer) on table t give INSERT INTO `t` (`name`,`age`) VALUES ('a',3).
     */
    private void saveTable(JSONObject jsonObject, Set<TemplatePropertyEntity> properties,
                           Set<TemplateRelationEntity> relations, String tableName, Boolean isItem,
                           String parentTableName, String parentId) {
        Map<String, String> kv = new HashMap<>();
        if (!CollectionUtils.isEmpty(properties)) {
            // Collectors.toMap throws IllegalStateException if two present properties share the
            // same database column name.
            Map<String, String> propertyKV = properties.stream().filter(o1 ->
                            null != jsonObject.get(o1.getPropertyName())).collect(
                    Collectors.toMap(p -> String.format("`%s`", p.getPropertyDbName()), p -> {
                        //如果是string类型，则加上引号
                        return toSqlValue(jsonObject.get(p.getPropertyName()), p.getPropertyClassName());
                    }));
            kv.putAll(propertyKV);
        }
        if (null != relations && !CollectionUtils.isEmpty(relations)) {
            // Back-side many-to-one relations are skipped here. Only relations with a non-null
            // JSON value are kept.
            Set<TemplateRelationEntity> manyToOnes = relations.stream().filter(o -> MANY_TO_ONE.equals(o.getRelationType()) && !o.getBackProperty() && null != jsonObject.get(o.getPropertyName())).collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(manyToOnes)) {
                Map<String, String> manyToOneKV = manyToOnes.stream().collect(Collectors.toMap(p ->
                                String.format("`%s`", p.getPropertyDbName()), p -> {
                            JSONObject json = jsonObject.getJSONObject(p.getPropertyName());
                            // The value must be a JSON object, and its id becomes the foreign key
                            // value.
                            Validate.isTrue(json != null, "传入manyToOne对象不存在");
                            String manyToOneId = json.getString("id");
                            return quote(manyToOneId);
                        }
                ));
                kv.putAll(manyToOneKV);
            }
        }
        //判断是否是一对多关联表，如果是，增加带有id关联父表的字段
        if (isItem) {
            // With parent table order, this adds `order_id` set to the quoted parent id.
            String parentIdKey = String.format("`%s_id`", parentTableName);
            String parentIdValue = quote(parentId);
            // kv is a HashMap, so a property column with the same name would be overwritten by
            // this parent link.
            kv.put(parentIdKey, parentIdValue);
        }
        // 生成SQL
        dynamicInstanceCustomRepository.executeNativeSQL("INSERT INTO `%s` (%s) VALUES (%s)",
                tableName,
                StringUtils.join(kv.keySet(), ","),
                StringUtils.join(kv.values(), ","));
    }

    /**
     * For each owning many-to-many relation, inserts one mapping row per target object in the JSON
     * array, pairing this row's id with the target id. Example: table b with target a writes into
     * a_b_mapping with columns `b_id`,`a_id`.
     */
    private void saveMappingTable(Set<TemplateRelationEntity> relations, JSONObject jsonObject, String tableName) {
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        Set<TemplateRelationEntity> manyToManys = relations.stream().filter(o -> MANY_TO_MANY.equals(o.getRelationType())).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(manyToManys)) {
            return;
        }
        for (TemplateRelationEntity relation : manyToManys) {
            if (relation.getBackProperty()) {
                continue;
            }
            // The column list keeps the unsorted order (this table, then the target), so the first
            // column always takes this row's id, even though the mapping table name is sorted.
            ArrayList<String> tableNames = new ArrayList<>(Arrays.asList(tableName, relation.getTargetTableName()));
            List<String> sortedName = tableNames.stream().sorted().collect(Collectors.toList());
            String dbMappingTable = String.format("%s_%s_mapping", sortedName.get(0), sortedName.get(1));
            List<String> nameWithId = tableNames.stream().map(o -> "`" + o.concat("_id") + "`").collect(Collectors.toList());
            String keys = StringUtils.join(nameWithId, ",");
            JSONArray targetIds = jsonObject.getJSONArray(relation.getPropertyName());
            // A relation absent from the JSON writes no links.
            if (targetIds == null) {
                continue;
            }
            // Each array element is cast to JSONObject and must carry an id. Any other element
            // type throws ClassCastException.
            List<String> targetIdsStr = targetIds.stream().map(o -> ((JSONObject) o).getString("id")).collect(Collectors.toList());
            for (String targetId : targetIdsStr) {
                String values = String.format("%s,%s", quote(jsonObject.getString("id")), quote(targetId));
                dynamicInstanceCustomRepository.executeNativeSQL("INSERT INTO `%s` (%s) VALUES (%s)", dbMappingTable, keys, values);
            }
        }
    }

    /**
     * Inserts every element of each present item array as a new row in the item table, linked to
     * parentId, and then writes that row's many-to-many links.
     */
    private void saveItems(Set<TemplateItemEntity> items, JSONObject jsonObject, String parentId) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        Set<TemplateItemEntity> templateItems = items.stream().filter(o1 ->
                null != jsonObject.get(o1.getPropertyName())).collect(Collectors.toSet());
        for (TemplateItemEntity item : templateItems) {
            JSONArray jsonArray = jsonObject.getJSONArray(item.getPropertyName());
            // An empty array is skipped just like a missing one, so it writes nothing.
            if (jsonArray == null || jsonArray.size() == 0) {
                //该parent表单中，没有该item的信息
                continue;
            }
            for (Object obj : jsonArray) {
                // Reparsing the element produces a separate JSONObject, so the generated id is set
                // on the copy rather than on the element inside the caller's array.
                JSONObject itemJson = JSONObject.parseObject(obj.toString());
                itemJson.put("id", UUID.randomUUID().toString());
                // Only properties with a non-null value become columns.
                Set<TemplatePropertyEntity> itemProperties = item.getProperties().stream().filter(o1 ->
                        null != itemJson.get(o1.getPropertyName())).collect(Collectors.toSet());
                Set<TemplateRelationEntity> itemRelations = item.getRelations();
                Set<TemplateRelationEntity> itemManyToOnes = new HashSet<>();
                // saveTable receives only many-to-one relations, and among those it further skips
                // back properties.
                itemManyToOnes = itemRelations.stream().filter(o1 -> MANY_TO_ONE.equals(o1.getRelationType())).collect(Collectors.toSet());
                this.saveTable(itemJson, itemProperties, itemManyToOnes, item.getTableName(), true,
                        item.getParentTableName(), parentId);
                // saveMappingTable gets the full relation set and filters out the many-to-many
                // ones itself.
                this.saveMappingTable(item.getRelations(), itemJson, item.getTableName());
            }
        }
    }


    /**
     * Follows the same order as save: validate, then the main row, its relations, its items, then
     * each present group. Group rows are matched by the id inside the group JSON. An absent group
     * is left untouched.
     */
    @Override
    @Transactional
    public void update(JSONObject jsonObject) {
        // With isCreate false, the JSON must already carry the id of the row being updated.
        this.validDynamicTemplateData(jsonObject, false);
        //获取实例相关信息
        String formInstanceId = jsonObject.getString("formInstanceId");
        InstanceEntity instance = instanceService.findDetailsById(formInstanceId);
        TemplateEntity template = instance.getTemplate();
        //更新一般属性
        Set<TemplatePropertyEntity> properties = template.getProperties();
        this.updateProperties(jsonObject, properties, template.getTableName());
        //更新关联关系（manyToMany和 manyToOne）
        this.updateRelations(jsonObject, template.getRelations(), template.getTableName());
        //更新items的更新
        this.updateItems(jsonObject, template.getItemRelations());
        if (!CollectionUtils.isEmpty(template.getGroupRelations())) {
            Set<TemplateGroupEntity> groups = template.getGroupRelations().stream().filter(o ->
                    null != jsonObject.get(o.getPropertyName())).collect(Collectors.toSet());
            for (TemplateGroupEntity group : groups) {
                JSONObject itemJson = jsonObject.getJSONObject(group.getPropertyName());
                if (itemJson != null) {
                    //更新一般属性
                    this.updateProperties(itemJson, group.getProperties(), group.getTableName());
                    //更新关联关系--多对一，多对多
                    this.updateRelations(itemJson,
                            filterOneToOneRelation(group.getRelations(), group.getParentTableName()), group.getTableName());
                    //更新items的更新
                    this.updateItems(itemJson, group.getItemRelations());
                }
            }
        }
    }

    /**
     * Builds one UPDATE that sets each present property except id and formInstanceId, with names
     * matched case-insensitively, on the row whose id is in the JSON. Example: {id:"x", name:"b"}
     * on table t gives UPDATE `t` SET `name`='b' WHERE `id` = 'x'.
     */
    private void updateProperties(JSONObject jsonObject, Set<TemplatePropertyEntity> properties, String tableName) {
        if (CollectionUtils.isEmpty(properties)) {
            return;
        }
        List<String> kv = properties.stream().filter(o ->
                        null != jsonObject.get(o.getPropertyName()) &&
                                !StringUtils.equalsIgnoreCase("id", o.getPropertyName()) &&
                                !StringUtils.equalsIgnoreCase("formInstanceId", o.getPropertyName()))
                .map(o -> {
                    String value = String.valueOf(jsonObject.get(o.getPropertyName()));
                    String valueStr = toSqlValue(jsonObject.get(o.getPropertyName()), o.getPropertyClassName());
                    String result = String.format("`%s`=%s", o.getPropertyDbName(), valueStr);
                    return result;
                }).collect(Collectors.toList());
        // When nothing is left to set, no statement runs, which avoids an empty SET clause.
        if (CollectionUtils.isEmpty(kv)) {
            return ;
        }
        dynamicInstanceCustomRepository.executeNativeSQL("UPDATE `%s` SET %s WHERE `id` = %s",
                tableName, StringUtils.join(kv, ","), quote(jsonObject.getString("id")));
    }

    /**
     * Sets all present many-to-one columns in one UPDATE. For each present many-to-many relation,
     * deletes this row's links and reinserts them from the array, so the array fully replaces the
     * old set and an empty array clears it.
     */
    private void updateRelations(JSONObject jsonObject, Set<TemplateRelationEntity> relations, String tableName) {
        if (CollectionUtils.isEmpty(relations)) {
            return ;
        }
        Set<TemplateRelationEntity> manyToOnes = relations.stream().filter(o -> MANY_TO_ONE.equals(o.getRelationType()) && null != jsonObject.get(o.getPropertyName())).collect(Collectors.toSet());
        Set<TemplateRelationEntity> manyToManys = relations.stream().filter(o -> MANY_TO_MANY.equals(o.getRelationType()) && null != jsonObject.get(o.getPropertyName())).collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(manyToOnes)) {
            List<String> kvs = manyToOnes.stream().map(p -> {
                JSONObject json = jsonObject.getJSONObject(p.getPropertyName());
                Validate.isTrue(json != null, "传入manyToOne对象不存在");
                String manyToOneId = json.getString("id");
                return String.format("`%s`=%s", p.getPropertyDbName(), quote(manyToOneId));
            }).collect(Collectors.toList());
            dynamicInstanceCustomRepository.executeNativeSQL("UPDATE `%s` SET %s WHERE `id` = %s", tableName, StringUtils.join(kvs, ","), quote(jsonObject.getString("id")));
        }
        if (!CollectionUtils.isEmpty(manyToManys)) {
            for (TemplateRelationEntity relation : manyToManys) {
                ArrayList<String> tableNames = new ArrayList<>(Arrays.asList(tableName, relation.getTargetTableName()));
                List<String> sortedName = tableNames.stream().sorted().collect(Collectors.toList());
                String dbMappingTable = String.format("%s_%s_mapping", sortedName.get(0), sortedName.get(1));
                //移除原有多对多关系
                deleteManyToMany(tableName, relation.getTargetTableName(), jsonObject.getString("id"));
                List<String> nameWithId = tableNames.stream().map(o -> String.format("`%s_id`", o)).collect(Collectors.toList());
                String keys = StringUtils.join(nameWithId, ",");
                JSONArray targetIds = jsonObject.getJSONArray(relation.getPropertyName());
                // targetIds is non-null because the filter above kept only relations that are
                // present in the JSON.
                List<String> targetIdsStr = targetIds.stream().map(o -> ((JSONObject) o).getString("id")).collect(Collectors.toList());
                for (String targetId : targetIdsStr) {
                    String values = String.format("%s,%s", quote(jsonObject.getString("id")), quote(targetId));
                    dynamicInstanceCustomRepository.executeNativeSQL("INSERT INTO `%s` (%s) VALUES (%s)", dbMappingTable, keys, values);
                }
            }
        }
    }


    /**
     * Reconciles each present item array with the item rows that point at this parent. Elements
     * without an id are inserted. Elements whose id is among the existing rows are updated.
     * Existing rows not mentioned are deleted together with their many-to-many links. Example:
     * existing ids 1 and 2 with input [{id:1},{name:"n"}] updates row 1, inserts a new row and
     * deletes row 2.
     */
    private void updateItems(JSONObject jsonObject, Set<TemplateItemEntity> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        Set<TemplateItemEntity> templateItems = items.stream().filter(o1 ->
                null != jsonObject.get(o1.getPropertyName())).collect(Collectors.toSet());
        for (TemplateItemEntity item : templateItems) {
            // The parent link column is `<parentTable>_id`, the same column saveTable writes when
            // isItem is true.
            List<?> existIds = dynamicInstanceCustomRepository.executeQuerySql("SELECT id FROM %s WHERE %s_id = %s", item.getTableName(), item.getParentTableName(), quote(jsonObject.get("id")));
            // A separate copy tracks which existing rows were not seen, while existIds stays
            // intact for the contains check.
            ArrayList<?> unProcessedIds = new ArrayList<>(existIds);
            JSONArray jsonArray = jsonObject.getJSONArray(item.getPropertyName());
            List<JSONObject> itemJsonObjects = jsonArray.stream().map(o1 -> JSONObject.parseObject(o1.toString())).collect(Collectors.toList());
            for (JSONObject itemJson : itemJsonObjects) {
                Set<TemplatePropertyEntity> itemProperties = item.getProperties().stream().filter(o1 ->
                        null != itemJson.get(o1.getPropertyName())).collect(Collectors.toSet());
                if (StringUtils.isBlank(itemJson.getString("id"))) {
                    //新增
                    itemJson.put("id", UUID.randomUUID().toString());
                    this.saveTable(itemJson, itemProperties, item.getRelations(), item.getTableName(), true, item.getParentTableName(), jsonObject.getString("id"));
                    this.saveMappingTable(item.getRelations(), itemJson, item.getTableName());
                }
                // A freshly inserted element now has an id as well, but that new UUID is not in
                // existIds, so it is not updated a second time.
                if (!StringUtils.isBlank(itemJson.getString("id"))) {//更新
                    String itemId = itemJson.getString("id");
                    // contains uses equals against the query results, so a match needs the id
                    // column to come back as a String equal to the JSON id. An id that belongs to
                    // no row of this parent is ignored.
                    if (existIds.contains(itemId)) {
                        this.updateProperties(itemJson, itemProperties, item.getTableName());
                        this.updateRelations(itemJson, item.getRelations(), item.getTableName());
                        unProcessedIds.remove(itemJson.getString("id"));
                    }
                }
            }
            if (!CollectionUtils.isEmpty(unProcessedIds)) {
                //移除item
                for (Object id : unProcessedIds) {
                    // Mapping rows are deleted before the item row itself.
                    Set<TemplateRelationEntity> manyToManys = item.getRelations().stream().filter(o1 -> MANY_TO_MANY.equals(o1.getRelationType())).collect(Collectors.toSet());
                    for (TemplateRelationEntity relation : manyToManys) {
                        this.deleteManyToMany(item.getTableName(), relation.getTargetTableName(), id.toString());
                    }
                    dynamicInstanceCustomRepository.executeNativeSQL("DELETE FROM `%s` WHERE `id` = %s", item.getTableName(), quote(id));
                }
            }
        }
    }

    /**
     * Deletes every link of one row from the mapping table for the sorted table pair. For tables b
     * and a with id 7 it runs DELETE FROM `a_b_mapping` WHERE `b_id` = '7'. A null or blank
     * argument throws before any SQL runs.
     */
    private void deleteManyToMany(String tableName, String targetTableName, String itemId) {
        Validate.notBlank(tableName, "移除中间表中，数据表名不能为空！");
        Validate.notBlank(targetTableName, "移除中间表中，数据表名不能为空！");
        Validate.notBlank(itemId, "移除中间表中，明细ID不能为空！");
        ArrayList<String> tableNames = new ArrayList<>(Arrays.asList(tableName, targetTableName));
        List<String> sortedName = tableNames.stream().sorted().collect(Collectors.toList());
        String dbMappingTable = String.format("%s_%s_mapping", sortedName.get(0), sortedName.get(1));
        dynamicInstanceCustomRepository.executeNativeSQL("DELETE FROM `%s` WHERE `%s_id` = %s", dbMappingTable, tableName, quote(itemId));
    }

    /**
     * Turns any value into a single-quoted SQL string literal. Backslashes are doubled first, then
     * single quotes, so it's becomes 'it''s'. A null value becomes the quoted text 'null', because
     * String.valueOf returns "null".
     */
    private String quote(Object value) {
        String text = String.valueOf(value);
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Numbers and booleans are written bare unless the property class is java.lang.String. With
     * class Integer and value 5 the result is 5; with class String it is '5'. Every other value,
     * null included, goes through quote.
     */
    private String toSqlValue(Object value, String propertyClassName) {
        if (!"java.lang.String".equals(propertyClassName) && (value instanceof Number || value instanceof Boolean)) {
            return String.valueOf(value);
        }
        return quote(value);
    }

    //业务数据合规验证
    private void validDynamicTemplateData(JSONObject jsonObject, Boolean isCreate) {
        // Runs every check over the main JSON, its items and its groups before save or update
        // writes any row. A failure throws through Validate.
        Validate.notNull(jsonObject, "前端传入业务数据为空，请检查！");
        String id = jsonObject.getString("id");
        // On create, an id in the input is refused because save generates one. On update, the id
        // selects the row to change.
        if (isCreate) {
            Validate.isTrue(StringUtils.isBlank(id), "新增时，不能传入ID！");
        } else {
            Validate.notBlank(id, "更新时候，传入模板ID不能为空！");
        }
        //获取实例相关信息
        String formInstanceId = jsonObject.getString("formInstanceId");
        InstanceEntity instance = instanceService.findDetailsById(formInstanceId);
        Validate.notNull(instance, "未找到该模板实例，请检查！");
        TemplateEntity template = instance.getTemplate();
        Validate.notNull(template, "未找到该实例绑定模板，请检查！");

        //验证一般属性
        this.checkProperties(template.getProperties(), jsonObject, isCreate);
        //验证关联关系
        this.checkRelations(template.getRelations(), jsonObject, isCreate);
        //检测项
        this.checkItems(template.getItemRelations(), jsonObject, isCreate);
        //检测分组
        Set<TemplateGroupEntity> groups = template.getGroupRelations();
        if (!CollectionUtils.isEmpty(groups)) {
            for (TemplateGroupEntity group : groups) {
                JSONObject groupJSON = jsonObject.getJSONObject(group.getPropertyName());
                Validate.notNull(group, String.format("未写入分组%s信息，请检查！", group.getPropertyName()));
                // A group missing from the JSON is not checked here, and save and update skip it
                // as well.
                if (groupJSON != null) {
                    //验证一般属性
                    this.checkProperties(group.getProperties(), groupJSON, isCreate);
                    //验证关联关系
                    this.checkRelations(filterOneToOneRelation(group.getRelations(), group.getParentTableName()), groupJSON, isCreate);
                    //检测项
                    this.checkItems(group.getItemRelations(), groupJSON, isCreate);
                }
            }
        }
    }

    /**
     * For each property, three checks run. A required value that is not a primary key must be
     * present. A String value must fit maxLen when maxLen is positive. A unique value is looked up
     * in the property's own table. Example: maxLen 4 with value "abcde" fails because 5 > 4.
     */
    private void checkProperties(Set<TemplatePropertyEntity> properties, JSONObject jsonObject, Boolean isCreate) {
        if (CollectionUtils.isEmpty(properties)) {
            return;
        }
        for (TemplatePropertyEntity o : properties) {
            //非空值验证
            if (!o.getNullable() && !Boolean.TRUE.equals(o.getPrimaryKey())) {
                // Only a JSON null counts as missing, so an empty string passes this check.
                Boolean isNull = (null == jsonObject.get(o.getPropertyName())) || StringUtils.isBlank(o.getPropertyName());
                Validate.isTrue(!isNull, "业务数据中必填项" + o.getPropertyName() + "为空，请检查！");
            }
            if (null != o.getMaxLen() && o.getMaxLen() > 0 && null != jsonObject.getString(o.getPropertyName()) && "java.lang.String".equals(o.getPropertyClassName())) {
                //长度验证
                Validate.isTrue(o.getMaxLen() >= jsonObject.getString(o.getPropertyName()).length(), "数据中" + o.getPropertyName() + "超出限定长度" + o.getMaxLen() + "，请检查！");
            }
            // On update the uniqueness lookup still runs for every property except formInstanceId,
            // but its result is enforced only on create.
            boolean b = o.getUnique() && null != jsonObject.get(o.getPropertyName()) && (isCreate || (!isCreate && !"formInstanceId".equals(o.getPropertyName())));
            if (b) {
                // The table comes from whichever owner is set, checked in the order template,
                // group, item. With no owner set, the name stays empty.
                String tabelName = "";
                if (o.getCurrentTemplate() != null) {
                    tabelName = o.getCurrentTemplate().getTableName();
                } else if (o.getCurrentGroup() != null) {
                    tabelName = o.getCurrentGroup().getTableName();
                } else if (o.getCurrentItem() != null) {
                    tabelName = o.getCurrentItem().getTableName();
                }
                List<?> rows = dynamicInstanceCustomRepository.executeQuerySql("select %s from `%s` where %s = %s", o.getPropertyDbName(), tabelName, o.getPropertyDbName(), quote(jsonObject.get(o.getPropertyName())));
                if (isCreate) {
                    // Returned column values are compared with the JSON value using equals, so a
                    // match needs the database to return the same Java type that the JSON holds.
                    Validate.isTrue(!rows.contains(jsonObject.get(o.getPropertyName())), "业务数据项" + o.getPropertyDesc() + "重复，请检查！");
                }
            }
        }
    }

    /**
     * Checks four things in turn: required relations are present, each target table exists, each
     * many-to-many mapping table exists under the sorted name, and every referenced id is a row in
     * its target table. Each failure throws IllegalArgumentException through Validate.
     */
    private void checkRelations(Set<TemplateRelationEntity> relations, JSONObject jsonObject, Boolean isCreate) {
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        //验证关联关系是否可以为空
        relations.stream().filter(o -> !o.getNullable()).forEach(p ->
                Validate.isTrue(null != jsonObject.get(p.getPropertyName()),
                        String.format("关联关系中必填项%s没有数据，请检查！", p.getPropertyName())));
        //验证目标表是否存在
        relations.stream().forEach(p ->
                Validate.isTrue(
                        tableOperateRepositoryCustom.existTableName(p.getTargetTableName()),
                        String.format("关联表%s不存在，请检查！", p.getTargetTableName())));
        // Here the owning table is looked up in the order template, item, group, which differs
        // from the order used in checkProperties.
        relations.stream().filter(o -> MANY_TO_MANY.equals(o.getRelationType())).forEach(p -> {
            String tableName = null;
            if (p.getCurrentTemplate() != null) {
                tableName = p.getCurrentTemplate().getTableName();
            } else if (p.getCurrentItem() != null) {
                tableName = p.getCurrentItem().getTableName();
            } else if (p.getCurrentGroup() != null) {
                tableName = p.getCurrentGroup().getTableName();
            }
            ArrayList<String> tableNames = new ArrayList<>(Arrays.asList(tableName, p.getTargetTableName()));
            List<String> sortedName = tableNames.stream().sorted().collect(Collectors.toList());
            String dbMappingTable = String.format("%s_%s_mapping", sortedName.get(0), sortedName.get(1));
            //验证中间表是否存在
            Validate.isTrue(
                    tableOperateRepositoryCustom.existTableName(dbMappingTable),
                    String.format("关联表%s不存在，请检查！", p.getTargetTableName()));
        });
        // 判断前端传入ID是否存在数据库中
        relations.stream().filter(o -> null != jsonObject.get(o.getPropertyName())).forEach(p -> {
            // Relation types other than ManyToOne and ManyToMany get no id check.
            if (p.getRelationType().equals(MANY_TO_ONE)) {
                JSONObject json = jsonObject.getJSONObject(p.getPropertyName());
                Validate.isTrue(checkRelationDataExist(p.getTargetTableName(), json), "传入manyToOne对象ID不存在");
            } else if (p.getRelationType().equals(MANY_TO_MANY)) {
                JSONArray manyToManyIds = jsonObject.getJSONArray(p.getPropertyName());
                // Every element of the array must be an object whose id exists in the target
                // table.
                manyToManyIds.stream().forEach(o -> Validate.isTrue(checkRelationDataExist(p.getTargetTableName(), (JSONObject) o), "传入manyToMany对象ID不存在"));
            }
        });
    }

    /**
     * Returns true when SELECT id finds at least one row with the given id in the target table,
     * and false for a null or empty result. A missing table name, object or id throws instead of
     * returning false.
     */
    private Boolean checkRelationDataExist(String targetTableName, JSONObject json) {
        Validate.notBlank(targetTableName, "目标数据表不能为空，请检查！");
        Validate.notNull(json, "目标数据表数据不能为空，请检查！");
        String id = json.getString("id");
        Validate.notBlank(id, "目标数据表数据ID不能为空，请检查！");
        List<?> result = dynamicInstanceCustomRepository.executeQuerySql("SELECT id FROM `%s` where id = %s", targetTableName, quote(id));
        if (result == null || result.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Runs checkProperties and checkRelations on every element of each present item array, leaving
     * out the relation back to the parent table. Absent or empty arrays are skipped.
     */
    private void checkItems(Set<TemplateItemEntity> items, JSONObject jsonObject, Boolean isCreate) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        for (TemplateItemEntity item : items) {
            //检测项前端业务数据是否为空
            if (null != jsonObject.get(item.getPropertyName())) {
                JSONArray itemJsonArray = jsonObject.getJSONArray(item.getPropertyName());
                if (itemJsonArray == null || itemJsonArray.size() == 0) {
                    continue;
                }
                List<JSONObject> itemJsonObjects = itemJsonArray.stream().map(o -> JSONObject.parseObject(o.toString())).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(itemJsonObjects)) {
                    //检测一般属性，关联关系
                    for (JSONObject itemjson : itemJsonObjects) {
                        this.checkProperties(item.getProperties(), itemjson, isCreate);
                        this.checkRelations(filterOneToOneRelation(item.getRelations(), item.getParentTableName()), itemjson, isCreate);
                    }
                }
            }
        }
    }

    /**
     * 校验实例信息和模板信息
     */
    private TemplateEntity validateInstanceAndTemplateInfo(String formInstanceId) {
        // Loads the instance, then reloads its template in full through templateService. The
        // template must be dynamic, have a table name and repository entity support, and have
        // tstatus 1. Each failed condition throws with its own message.
        InstanceEntity instanceEntity = instanceService.findDetailsById(formInstanceId);
        Validate.notNull(instanceEntity, "根据传入的实例ID未能获取到实例信息，请检查!!");
        Validate.isTrue(instanceEntity.getTemplate() != null, "在实例信息中，未能获取到对应的模板信息，请检查!!");
        Validate.notBlank(instanceEntity.getTemplate().getId(), "在实例信息中，模板ID不能为空，请检查!!");
        // The full reload provides the properties, relations, groups and items that the read paths
        // walk.
        TemplateEntity template = templateService.findDetailsById(instanceEntity.getTemplate().getId());
        Validate.notBlank(template.getId(), "根据传入的实例ID信息，未能获取到对应的模板ID信息，请检查!!");
        Validate.isTrue(StringUtils.equals(template.getType(), DYNAMIC), "该模板不是动态模板信息，请检查!!");
        Validate.notBlank(template.getTableName(), "未发现该动态模板的设置的数据库表名，请检查!!");
        Validate.isTrue(template.getRepositoryEntity(), "该动态表单模板没有数据层信息进行支撑，请检查!!");
        Validate.isTrue(template.getTstatus() == 1, "该动态表单模板当前状态为禁用，请检查!!");
        return template;
    }

    /**
     * For each owning many-to-many relation, stores the linked target rows as a JSONArray under
     * the relation's property name in json.
     */
    private void processManyToMany(Set<TemplateRelationEntity> relations,
                                   String tableName,
                                   String id,
                                   JSONObject json) {
        // 外键在当前表，获取所有多对多的relation实例
        Set<TemplateRelationEntity> manyToManys = relations.stream()
                .filter(e -> isManyToMany(e.getRelationType())
                        && !e.getBackProperty()).collect(
                        Collectors.toSet());
        if (CollectionUtils.isEmpty(manyToManys)) {
            return;
        }
        // 遍历每个多对多的模型关联关系
        Map<String, Object> map = new HashMap<>();
        for (TemplateRelationEntity e : manyToManys) {
            JSONArray jsonArr = dynamicInstanceCustomRepository.
                    findManyToMany(tableName, e.getTargetTableName(), id);
            map.put(e.getPropertyName(), jsonArr);
        }
        // build json
        buildJSON(map, json);
    }

    /**
     * For each owning many-to-one relation, reads the target row through the column named by
     * propertyDbName and stores the first match under the property name.
     */
    private void processManyToOne(Set<TemplateRelationEntity> relations, String tableName,
                                  String id, JSONObject json) {
        // 外键在当前表，获取所有多对一的relation实例
        Set<TemplateRelationEntity> manyToOnes = relations.stream()
                .filter(e -> isManyToOne(e.getRelationType())
                        && !e.getBackProperty()).collect(
                        Collectors.toSet());
        if (CollectionUtils.isEmpty(manyToOnes)) {
            return;
        }
        // 遍历每个多对一的模型关联关系
        Map<String, Object> map = new HashMap<>();
        for (TemplateRelationEntity e : manyToOnes) {
            JSONArray jsonArr = dynamicInstanceCustomRepository
                    .findManyToOne(tableName, e.getTargetTableName(), e.getPropertyDbName(), id);
            // When no target row is found, fetchOne gives null for that property name.
            map.put(e.getPropertyName(), fetchOne(jsonArr));
        }
        // build json
        buildJSON(map, json);
    }

    /**
     * For each group, reads the one row linked to the parent id, fills its relations and items the
     * same way as for the main row, and nests it under the group's property name. A group without
     * a row is left out of the result.
     */
    private void processOneToOne(Set<TemplateGroupEntity> groups, String id, JSONObject resultJson) {
        // 1. 遍历 TemplateGroupEntity 实例（one-to-one）
        Map<String, Object> otoMap = new HashMap<>();
        for (TemplateGroupEntity group : groups) {
            Set<TemplatePropertyEntity> props = group.getProperties();
            // The message arguments fill the %s placeholder with the group's description.
            Validate.notNull(props, "%s下的一般属性不能为空，请检查!!", group.getPropertyDesc());
            Validate.notBlank(group.getTableName(), "%s下的表名不能为空，请检查!!", group.getPropertyDesc());
            Validate.notBlank(group.getParentTableName(), "%s下的上层表名不能为空，请检查!!", group.getPropertyDesc());
            // 2.1 通过后台处理类处理普通属性
            JSONArray jsonArr = dynamicInstanceCustomRepository
                    .findProperties(props, group.getTableName()
                            , group.getParentTableName(), id, group.getPropertyDesc());
            JSONObject json = fetchOne(jsonArr);
            if (json == null) {
                continue;
            }
            String groupId = json.getString("id");
            Set<TemplateRelationEntity> otoRelations = group.getRelations();
            if (!CollectionUtils.isEmpty(otoRelations)) {
                // 2.2 处理多对多关联的关系
                this.processManyToMany(otoRelations, group.getTableName(), groupId, json);
                // 2.3 处理多对一关联的关系
                this.processManyToOne(otoRelations, group.getTableName(), groupId, json);
            }
            // 2.4 处理 item
            Set<TemplateItemEntity> otmRelations = group.getItemRelations();
            if (!CollectionUtils.isEmpty(otmRelations)) {
                this.processOneToMany(otmRelations, groupId, json);
            }
            otoMap.put(group.getPropertyName(), json);
        }
        buildJSON(otoMap, resultJson);
    }

    /**
     * For each item, reads all rows linked to the parent id, fills each row's relations in place,
     * and puts the whole array under the item's property name.
     */
    private void processOneToMany(Set<TemplateItemEntity> oneToManys, String id, JSONObject json) {
        // 1. 遍历 TemplateItemEntity 实例（one-to-many）
        Map<String, Object> otmMap = new HashMap<>();
        for (TemplateItemEntity item : oneToManys) {
            Set<TemplatePropertyEntity> itemProps = item.getProperties();
            Validate.notNull(itemProps, "%s下的一般属性不能为空，请检查!!", item.getPropertyDesc());
            Validate.notBlank(item.getTableName(), "%s下的表名不能为空，请检查!!", item.getPropertyDesc());
            Validate.notBlank(item.getParentTableName(), "%s下的上层表名不能为空，请检查!!", item.getPropertyDesc());
            // 2.1 通过后台处理类处理普通属性
            JSONArray jsonArr = dynamicInstanceCustomRepository
                    .findProperties(itemProps, item.getTableName()
                            , item.getParentTableName(), id, item.getPropertyDesc());
            Set<TemplateRelationEntity> itemRelations = item.getRelations();
            if (!CollectionUtils.isEmpty(itemRelations) && existJSON(jsonArr)) {
                // Rows are changed in place inside jsonArr, so the array stored below already
                // carries the nested relations.
                for (int i = 0; i < jsonArr.size(); i++) {
                    JSONObject itemJson = jsonArr.getJSONObject(i);
                    String itemId = itemJson.getString("id");
                    // 2.2 处理多对多关联的关系
                    this.processManyToMany(itemRelations, item.getTableName(), itemId, itemJson);
                    // 2.3 处理多对一关联的关系
                    this.processManyToOne(itemRelations, item.getTableName(), itemId, itemJson);
                }
            }
            // The array is stored even when it is null or empty.
            otmMap.put(item.getPropertyName(), jsonArr);
        }
        buildJSON(otmMap, json);
    }

    /**
     * True only for a non-null, non-empty array.
     */
    private boolean existJSON(JSONArray jsonArr) {
        return (jsonArr != null && !jsonArr.isEmpty());
    }

    /**
     * Returns the first row, or null when the array is null or empty.
     */
    private JSONObject fetchOne(JSONArray jsonArr) {
        return existJSON(jsonArr) ? jsonArr.getJSONObject(0) : null;
    }

    /**
     * Copies each entry into json, overwriting any existing key of the same name.
     */
    private void buildJSON(Map<String, Object> map, JSONObject json) {
        if (!CollectionUtils.isEmpty(map)) {
            map.forEach((key, value) -> json.put(key, value));
        }
    }

    /**
     * equalsAnyIgnoreCase with a single candidate acts as a case-insensitive equals, so
     * "manytomany" matches here but not on the write paths, which use equals.
     */
    private boolean isManyToMany(String relationType) {
        return StringUtils.equalsAnyIgnoreCase(relationType, MANY_TO_MANY);
    }

    /**
     * Same case-insensitive match as isManyToMany, applied to the many-to-one type.
     */
    private boolean isManyToOne(String relationType) {
        return StringUtils.equalsAnyIgnoreCase(relationType, MANY_TO_ONE);
    }
}
