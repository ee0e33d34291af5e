/*
 * Reads and writes the business rows of dynamic form templates. Their fields live in plain tables
 * named by the template: a main table, group tables (one-to-one) and item tables (one-to-many),
 * both linked to their parent by a `<parentTable>_id` column, and many-to-many mapping tables
 * named `<a>_<b>_mapping` from the two table names sorted. Reads resolve and check the instance's
 * template, load the main row, then add many-to-many, many-to-one, group and item data onto that
 * JSON through the process helpers. create and update first run validDynamicTemplateData, then
 * assemble native INSERT, UPDATE and DELETE text in which escapeSql quotes strings and formatDate
 * turns millisecond timestamps into datetime text. The input JSON is changed along the way, since
 * generated ids are written into it and its nested objects.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.service.invoke.handle.request.PrincipalHandle;
import com.torvevio.platform.core.service.invoke.handle.request.TransactionalHandle;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.service.DynamicInstanceService;
import com.torvevio.platform.kuiper.service.InstanceService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.common.enums.RelationsTypeEnum;
import com.torvevio.platform.kuiper.starter.repository.DynamicInstanceCustomRepository;
import com.torvevio.platform.kuiper.starter.repository.table.TableOperateRepositoryCustom;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;
import com.torvevio.platform.kuiper.starter.service.instances.handle.DynamicFormDetailsRequestHandle;
import com.torvevio.platform.kuiper.starter.service.instances.handle.DynamicFormDetailsResponseHandle;
import com.torvevio.platform.kuiper.starter.service.instances.handle.DynamicInstanceDetailsLogUpdateHandle;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 动态实例的主服务内部接口实现类
 */
@Service("DynamicInstanceServiceImpl")
public class DynamicInstanceServiceImpl implements DynamicInstanceService {

    /** 动态类型 */
    private static final String DYNAMIC = "dynamic";
    /** 表单实例Id */
    private static final String MESS_FORMINSTANCE_ID = "formInstanceId";
    /** 中间表命名格式 */
    private static final String MAPPING = "%s_%s_mapping";
    /** 日志控制器 */
    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicInstanceServiceImpl.class);

    /** 流程实例 */
    @Autowired
    private InstanceService instanceService;
    /** 流程模板服务 */
    @Autowired
    private TemplateService templateService;
    /** 动态实例数据操作 */
    @Autowired
    private DynamicInstanceCustomRepository dynamicInstanceCustomRepository;
    /** 数据表相关操作自定义 */
    @Autowired
    private TableOperateRepositoryCustom tableOperateRepositoryCustom;
    /** 任务实例 */
    @Autowired
    private InstanceActivityService instanceActivityService;

    /**
     * Returns only the plain property columns of the main row, with no relations, groups or items,
     * taking the first row found or null when none matches. Template checks fail with
     * IllegalArgumentException or NullPointerException before any query.
     */
    @Override
    public JSONObject findByFormInstanceId(String formInstanceId) {
        // 待提取数据的动态模板信息，即流程信息
        TemplateEntity template = validateInstanceAndTemplateInfo(formInstanceId);
        Set<TemplatePropertyEntity> properties = template.getProperties();
        Validate.isTrue(!CollectionUtils.isEmpty(properties), "未发现模板的一般属性信息，请检查!!");
        JSONArray jsonArr = dynamicInstanceCustomRepository.findProperties(properties, template.getTableName(), formInstanceId);
        return fetchOne(jsonArr);
    }

    /**
     * Builds the full nested view of one instance: the main row, plus one key per main relation,
     * per group object and per item array, each added onto the same JSON object.
     */
    @Override
    public JSONObject findDetailsByFormInstanceId(String formInstanceId) {
        // 待提起数据的动态模板信息
        TemplateEntity template = this.validateInstanceAndTemplateInfo(formInstanceId);
        Set<TemplatePropertyEntity> properties = template.getProperties();
        Validate.isTrue(!CollectionUtils.isEmpty(properties), "未发现模板的一般属性信息，请检查!!");
        JSONArray jsonArr = dynamicInstanceCustomRepository.findProperties(properties, template.getTableName(), formInstanceId);
        // If the main table has no row for the instance, the result is null, not an empty object.
        if (!this.existJSON(jsonArr)) {
            return null;
        }
        JSONObject json = this.fetchOne(jsonArr);
        if (json == null) {
            return null;
        }
        // 主表明细ID
        String mainId = json.getString("id");
        // The main row's own id, not the form instance id, is the key that every relation, group
        // and item lookup below uses.
        Validate.notBlank(mainId, "实例数据ID值不能为空，请检查!!");
        // 主表关联属性
        Set<TemplateRelationEntity> mainRelations = template.getRelations();
        if (!CollectionUtils.isEmpty(mainRelations)) {
            // Both helpers only add keys to json; if a many-to-many and a many-to-one relation
            // share a property name, the many-to-one value is written last and wins.
            this.processManyToMany(mainRelations, template.getTableName(), mainId, json);
            this.processManyToOne(mainRelations, template.getTableName(), mainId, json);
        }
        // 分组属性
        Set<TemplateGroupEntity> oneToOnes = template.getGroupRelations();
        if (!CollectionUtils.isEmpty(oneToOnes)) {
            this.processOneToOne(oneToOnes, mainId, json);
        }
        // 明细属性
        Set<TemplateItemEntity> items = template.getItemRelations();
        if (!CollectionUtils.isEmpty(items)) {
            this.processOneToMany(items, mainId, json);
        }
        return json;
    }

    /**
     * Inserts a new record. The input must not carry an id; a fresh UUID becomes the main id. The
     * main row is written with its owning many-to-one columns, then its mapping rows, then its
     * item rows, and finally each group present in the input. The template comes from the task
     * activity when instanceActivityId is given, otherwise from formInstanceId, the same rule
     * validDynamicTemplateData has already applied.
     */
    @Override
    @NebulaServiceMethod(name = "dynamicInstanceService.save", desc = "动态模板业务数据的保存，括动态模板中的一般属性、关联属性、明细编辑属性和分组属性", requestHandleTypes = {
            PrincipalHandle.class, TransactionalHandle.class, DynamicFormDetailsRequestHandle.class }, responseHandleTypes = {
                    DynamicFormDetailsResponseHandle.class, DynamicInstanceDetailsLogUpdateHandle.class })
    public void create(JSONObject jsonObject) {
        // 校验模板-实例-动态数据
        this.validDynamicTemplateData(jsonObject, true);
        // 主表ID
        String parentId = UUID.randomUUID().toString();
        // The generated id is put into the input object because saveTable writes it as the id
        // column and saveMappingTable reads it as the owning id of every mapping row.
        jsonObject.put("id", parentId);
        // 任务实例ID
        String instanceActivityId = jsonObject.getString("instanceActivityId");
        // The lookup repeats the one in validDynamicTemplateData, which has already confirmed that
        // an instance with a template exists.
        InstanceEntity instance = null;
        if (StringUtils.isBlank(instanceActivityId)) {
            String formInstanceId = jsonObject.getString(MESS_FORMINSTANCE_ID);
            instance = instanceService.findDetailsById(formInstanceId);
        } else {
            InstanceActivityEntity instanceActivity = instanceActivityService.findDetailsById(instanceActivityId);
            instance = instanceActivity.getInstance();
        }
        // 模板
        TemplateEntity template = instance.getTemplate();
        // 保存主信息+保存字符串关联信息
        saveTable(jsonObject, template.getProperties(), template.getRelations(), template.getTableName(), false, null,
                null);
        // 保存主表的多对多关联关系
        saveMappingTable(template.getRelations(), jsonObject, template.getTableName());
        // 保存主表组件集合
        saveItems(template.getItemRelations(), jsonObject, parentId);

        // 保存一对一对象
        if (!CollectionUtils.isEmpty(template.getGroupRelations())) {
            // Only groups whose key is present in the input get a row. A group missing from the
            // input is skipped on create.
            Set<TemplateGroupEntity> groups = template.getGroupRelations().stream()
                    .filter(groupRelation -> null != jsonObject.get(groupRelation.getPropertyName()))
                    .collect(Collectors.toSet());
            String groupId;
            for (TemplateGroupEntity group : groups) {
                JSONObject itemJson = jsonObject.getJSONObject(group.getPropertyName());
                if (itemJson != null) {
                    // Each group row gets its own UUID. With isItem true, saveTable adds the
                    // `<parentTable>_id` column pointing at the main id, and the group id then
                    // becomes the parent id for the group's own items.
                    groupId = UUID.randomUUID().toString();
                    itemJson.put("id", groupId);
                    // 保存一对一主表信息
                    this.saveTable(itemJson, group.getProperties(), group.getRelations(), group.getTableName(), true,
                            group.getParentTableName(), parentId);
                    // 保存一对一主表的多对多关联关系
                    this.saveMappingTable(filterOneToOneRelation(group.getRelations(), group.getParentTableName()),
                            itemJson, group.getTableName());
                    // 保存一对一主表组件集合
                    this.saveItems(group.getItemRelations(), itemJson, groupId);
                }
            }
        }
    }

    /**
     * 过滤出一对一下除主表id外的其他多对一关联
     * @param relations
     * 一对一中多对一集合
     * @param parentTable
     * 主表名
     * @return Set<TemplateRelationEntity>
     */
    private Set<TemplateRelationEntity> filterOneToOneRelation(Set<TemplateRelationEntity> relations, String parentTable) {
        // Removes the relation whose database column is `<parentTable>_id`, the link back to the
        // parent row, so that it is not validated, updated or mapped like an ordinary relation.
        // For example, with parentTable "orders", the relation on column "orders_id" is dropped. A
        // null or empty input gives a new empty set.
        if (!CollectionUtils.isEmpty(relations)) {
            return relations.stream()
                    .filter(relation -> !relation.getPropertyDbName().equals(String.format("%s_id", parentTable)))
                    .collect(Collectors.toSet());
        }
        return new HashSet<>();
    }

    /**
     * 保存动态模板下的数据表数据：拼接directSql，保存主表或明细属性
     * @param jsonObject
     * 动态模板的数据信息
     * @param properties
     * 动态模板中一般属性信息
     * @param relations
     * 动态模板中表的关联属性信息
     * @param tableName
     * 数据库表的名称
     * @param isItem
     * 当前插入的数据是否是动态模板中明细组件的数据
     * @param parentTableName
     * 明细组件父表的表名称，主表的表名称
     * @param parentId
     * 明细组件父表的表ID，即主表ID
     */
    private void saveTable(JSONObject jsonObject, Set<TemplatePropertyEntity> properties,
                                  Set<TemplateRelationEntity> relations, String tableName, Boolean isItem, String parentTableName, String parentId) {
        // <数据库字段名称，数据>字典
        Map<String, String> kv = new HashMap<>();
        // 保存主表的一般属性信息
        if (!CollectionUtils.isEmpty(properties)) {
            // Each property becomes a backquoted column mapped to an SQL literal. Strings are
            // escaped and single-quoted, Date values given as millisecond text are formatted and
            // quoted, and anything else goes in as its String.valueOf text; a missing key becomes
            // null. For example, "ab'c" gives 'ab''c' and 12.5 gives 12.5.
            Map<String, String> propertyKV = new HashMap<>();
            for (TemplatePropertyEntity p : properties) {
                // 数据库字段名称
                String key = String.format("`%s`", p.getPropertyDbName());
                // 数据
                Object rawValue = jsonObject.get(p.getPropertyName());
                String res = rawValue == null ? null : String.valueOf(rawValue);
                // 类型为String时，数据需要转换为字符串类型
                if (StringUtils.equals(String.class.getName(), p.getPropertyClassName())) {
                    res = res == null ? null : String.format("'%s'", escapeSql(res));
                    // 类型为日期时，数据需要转换为字符串类型
                } else if (StringUtils.equals("java.util.Date", p.getPropertyClassName())) {
                    res = res == null ? null : String.format("'%s'", formatDate(res));
                }
                propertyKV.put(key, res);
            }
            // The id column is added here, in the branch for plain properties, and then the
            // property pairs are merged over it.
            kv.put(String.format("`%s`", "id"), String.format("'%s'", jsonObject.getString("id")));
            kv.putAll(propertyKV);
        }
        // 保存主表的关联属性信息,只存取manyToOne的
        if (null != relations && !CollectionUtils.isEmpty(relations)) {
            // Only many-to-one relations that are not back properties and have a value in the
            // input become columns. The value must be an object whose id is stored, so
            // {"customer":{"id":"c1"}} writes 'c1' into that relation's column.
            Set<TemplateRelationEntity> manyToOnes = relations.stream()
                    .filter(manyToOneRelation -> RelationsTypeEnum.MANY_TO_ONE.getRelation().equals(manyToOneRelation.getRelationType())
                            && !manyToOneRelation.getBackProperty() && null != jsonObject.get(manyToOneRelation.getPropertyName()))
                    .collect(Collectors.toSet());
            if (!CollectionUtils.isEmpty(manyToOnes)) {
                Map<String, String> map = new HashMap<>();
                for (TemplateRelationEntity p : manyToOnes) {
                    // 数据库字段名称
                    String key = String.format("`%s`", p.getPropertyDbName());
                    JSONObject json = jsonObject.getJSONObject(p.getPropertyName());
                    Validate.isTrue(json != null, "传入manyToOne对象不存在");
                    String manyToOneId = json.getString("id");
                    // An object without an id writes SQL null into the column; other ids are
                    // escaped and quoted.
                    String value = (manyToOneId == null) ? null : String.format("'%s'", escapeSql(manyToOneId));
                    map.put(key, value);
                }
                kv.putAll(map);
            }
        }
        // 明细主表与主表的关联属性信息
        if (Boolean.TRUE.equals(isItem)) {
            // For group and item rows, the parent link column is `<parentTableName>_id`; for
            // example, parent table "orders" with parent id p1 gives `orders_id`='p1'. It is put
            // last, so it replaces any relation column with the same name.
            String parentIdKey = String.format("`%s_id`", parentTableName);
            String parentIdValue = String.format("'%s'", parentId);
            kv.put(parentIdKey, parentIdValue);
        }
        // 拼接属性值信息
        StringBuilder vals = new StringBuilder();
        // The keys and values of the same unchanged HashMap iterate in matching order, which keeps
        // each value lined up with its column in the INSERT. null becomes the SQL keyword null, an
        // empty string leaves an empty slot, and anything else is appended as already quoted.
        for (String v : kv.values()) {
            if (v == null) {
                vals.append("null,");
            } else if (StringUtils.isEmpty(v)) {
                vals.append(",");
            } else {
                vals.append(v + ",");
            }
        }
        // StringUtils.left with length minus one drops the trailing comma. For example, columns
        // `id`,`title` with values 'u1','x' give INSERT INTO `t` (`id`,`title`) VALUES ('u1','x').
        dynamicInstanceCustomRepository.executeNativeSQL("INSERT INTO `%s` (%s) VALUES (%s)", tableName,
                StringUtils.join(kv.keySet(), ","), StringUtils.left(vals.toString(), vals.length() - 1));
    }

    /**
     * 保存多对多关联信息的中间表信息
     * @param relations
     * 关联信息
     * @param jsonObject
     * 数据信息
     * @param tableName
     * 表名称
     */
    private void saveMappingTable(Set<TemplateRelationEntity> relations, JSONObject jsonObject, String tableName) {
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        Set<TemplateRelationEntity> manyToManys = relations.stream()
                .filter(relation -> RelationsTypeEnum.MANY_TO_MANY.getRelation().equals(relation.getRelationType()))
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(manyToManys)) {
            return;
        }
        for (TemplateRelationEntity relation : manyToManys) {
            // 如果这个manyToMany的关系的backProperty为true，则说明这个关系在其他模板中被维护，因此过滤
            if (Boolean.TRUE.equals(relation.getBackProperty())) {
                continue;
            }
            // 获取中间表名称
            ArrayList<String> tableNames = new ArrayList<>(Lists.newArrayList(tableName, relation.getTargetTableName()));
            List<String> sortedName = tableNames.stream().sorted().collect(Collectors.toList());
            String dbMappingTable = String.format(MAPPING, sortedName.get(0), sortedName.get(1));
            // 中间表字段
            List<String> nameWithId = tableNames.stream().map(name -> "`" + name.concat("_id") + "`")
                    .collect(Collectors.toList());
            String keys = StringUtils.join(nameWithId, ",");
            // 维护manyToMany中间表
            JSONArray targetIds = jsonObject.getJSONArray(relation.getPropertyName());
            // An absent array for this relation writes no mapping rows and leaves existing ones
            // alone.
            if (targetIds == null) {
                continue;
            }
            for (Object targetIdObject : targetIds) {
                // Each element must be a map with a non-blank id, and one INSERT is issued per
                // element, with the owner id first and the target id second.
                String targetId = this.analysisTargetId((Map<String, Object>) targetIdObject);
                String values = String.format("'%s','%s'", escapeSql(jsonObject.getString("id")), escapeSql(targetId));
                // 维护关系的中间表
                dynamicInstanceCustomRepository.executeNativeSQL("INSERT INTO `%s` (%s) VALUES (%s)", dbMappingTable,
                        keys, values);
            }

        }
    }

    /**
     * 解析targetId
     * @param targetIdMap
     * @return id
     */
    private String analysisTargetId(Map<String, Object> targetIdMap) {
        // A missing id throws NullPointerException and a blank id throws IllegalArgumentException;
        // a numeric id is turned into text with toString.
        Object targetIdValue = targetIdMap.get("id");
        Validate.notNull(targetIdValue, "错误的id编号信息!!");
        String targetId = targetIdValue.toString();
        Validate.notBlank(targetId, "错误的id编号信息!!");
        return targetId;
    }

    /**
     * 动态模板数据中的明细数据的保存，包括模板主表和明细中间表
     * @param items
     * 明细组件的集合
     * @param jsonObject
     * 数据信息
     * @param parentId
     * 主表的ID
     */
    private void saveItems(Set<TemplateItemEntity> items, JSONObject jsonObject, String parentId) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        // Only items whose key is present in the input are handled, and a null or empty array
        // writes nothing.
        Set<TemplateItemEntity> templateItems = items.stream()
                .filter(itemRelation -> null != jsonObject.get(itemRelation.getPropertyName()))
                .collect(Collectors.toSet());
        for (TemplateItemEntity item : templateItems) {
            JSONArray jsonArray = jsonObject.getJSONArray(item.getPropertyName());
            if (jsonArray == null || jsonArray.isEmpty()) {
                continue;
            }
            // Each element becomes one row. Its relations are kept when they are not nullable or
            // have a value, and only the many-to-one ones are passed to saveTable, while
            // saveMappingTable receives all of the item's relations.
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject itemJson = jsonArray.getJSONObject(i);
                // Every element gets a fresh UUID, replacing any id it carried. The property
                // filter below keeps only keys present in this element, so absent columns are left
                // out of the INSERT and take the table's defaults instead of an explicit null.
                itemJson.put("id", UUID.randomUUID().toString());
                // 明细：处理一般属性+字符串属性关联
                Set<TemplatePropertyEntity> itemProperties = item.getProperties().stream()
                        .filter(property -> null != itemJson.get(property.getPropertyName()))
                        .collect(Collectors.toSet());
                // 对于非空的关联组件，如果前台数据为空则不处理
                Set<TemplateRelationEntity> itemRelations = item.getRelations().stream()
                        .filter(relation -> !Boolean.TRUE.equals(relation.getNullable())
                                || null != itemJson.get(relation.getPropertyName()))
                        .collect(Collectors.toSet());
                // 明细组件中只处理多对一，关系由主表进行维护
                Set<TemplateRelationEntity> itemManyToOnes = itemRelations.stream()
                        .filter(relation -> RelationsTypeEnum.MANY_TO_ONE.getRelation().equals(relation.getRelationType()))
                        .collect(Collectors.toSet());
                // 保存明细主表信息
                this.saveTable(itemJson, itemProperties, itemManyToOnes, item.getTableName(), true, item.getParentTableName(),
                        parentId);
                // 保存多对多关联信息的中间表信息
                this.saveMappingTable(item.getRelations(), itemJson, item.getTableName());
            }
        }
    }

    /**
     * Updates an existing record whose main row id is given as the input id. Only keys present in
     * the input are written, so an absent property, relation, item array or group keeps its stored
     * data. Each group object must carry its own row id, because its UPDATE statements match on
     * it. Here the instance is looked up by formInstanceId alone.
     */
    @Override
    @NebulaServiceMethod(name = "dynamicInstanceService.update", desc = "动态模板业务数据的更新，括动态模板中的一般属性、关联属性、明细编辑属性和分组属性", requestHandleTypes = {
            PrincipalHandle.class, TransactionalHandle.class, DynamicFormDetailsRequestHandle.class }, responseHandleTypes = {
                    DynamicFormDetailsResponseHandle.class, DynamicInstanceDetailsLogUpdateHandle.class })
    public void update(JSONObject jsonObject) {
        // 校验模板-实例-动态数据
        this.validDynamicTemplateData(jsonObject, false);
        // 表单实例ID
        String formInstanceId = jsonObject.getString("formInstanceId");
        InstanceEntity instance = instanceService.findDetailsById(formInstanceId);
        // 模板
        TemplateEntity template = instance.getTemplate();
        // 处理主表原有的一般属性
        Set<TemplatePropertyEntity> properties = template.getProperties();
        this.updateProperties(jsonObject, properties, template.getTableName());
        // 处理主表原有的关系
        this.updateRelations(jsonObject, template.getRelations(), template.getTableName());
        // 处理主表原有的组件集合
        this.updateItems(jsonObject, template.getItemRelations());
        // 更新一对一对象
        if (!CollectionUtils.isEmpty(template.getGroupRelations())) {
            Set<TemplateGroupEntity> groups = template.getGroupRelations().stream()
                    .filter(groupRelation -> null != jsonObject.get(groupRelation.getPropertyName()))
                    .collect(Collectors.toSet());
            for (TemplateGroupEntity group : groups) {
                JSONObject itemJson = jsonObject.getJSONObject(group.getPropertyName());
                if (itemJson != null) {
                    this.updateProperties(itemJson, group.getProperties(), group.getTableName());
                    this.updateRelations(itemJson, filterOneToOneRelation(group.getRelations(), group.getParentTableName()),
                            group.getTableName());
                    this.updateItems(itemJson, group.getItemRelations());
                }
            }
        }
    }

    /**
     * 更新主表的一般属性数据，只处理本表中的一般属性
     * @param jsonObject
     * 业务数据
     * @param properties
     * 一般属性
     * @param tableName
     * 数据库主表表名
     */
    private void updateProperties(JSONObject jsonObject, Set<TemplatePropertyEntity> properties, String tableName) {
        // Builds one UPDATE from `column`=literal pairs for present properties, skipping id and
        // formInstanceId (matched case-insensitively) so neither is rewritten. Quoting follows
        // saveTable; for example, {"title":"a'b","count":3} gives `title`='a''b',`count`=3 if
        // those are the column names. Nothing runs when no property qualifies.
        if (CollectionUtils.isEmpty(properties)) {
            return;
        }
        // 更新当前属性，不包括主表的关联属性
        List<String> kv = properties.stream().filter(property -> null != jsonObject.get(property.getPropertyName())
                        && !StringUtils.equalsIgnoreCase("id", property.getPropertyName())
                        && !StringUtils.equalsIgnoreCase(MESS_FORMINSTANCE_ID, property.getPropertyName()))
                .map(property -> {
                    String value = String.valueOf(jsonObject.get(property.getPropertyName()));
                    String valueStr = value;
                    if (StringUtils.equals(String.class.getName(), property.getPropertyClassName())) {
                        valueStr = String.format("'%s'", escapeSql(value));
                    } else if (StringUtils.equals("java.util.Date", property.getPropertyClassName())) {
                        valueStr = String.format("'%s'", formatDate(value));
                    }
                    return String.format("`%s`=%s", property.getPropertyDbName(), valueStr);
                }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(kv)) {
            return;
        }
        // The row is matched by the input's own id, escaped like the values.
        dynamicInstanceCustomRepository.executeNativeSQL("UPDATE `%s` SET %s WHERE `id` = '%s'", tableName,
                StringUtils.join(kv, ","), escapeSql(jsonObject.getString("id")));
    }

    /**
     * 处理属性关系：处理多对一关联属性、处理多对多关联属性
     * @param jsonObject
     * 业务数据
     * @param relations
     * 关联属性
     * @param tableName
     * 数据库主表表名
     */
    private void updateRelations(JSONObject jsonObject, Set<TemplateRelationEntity> relations, String tableName) {
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        // A relation counts only when its key is present, so an absent key leaves the stored link
        // and mapping rows as they are, while a present key replaces them.
        Set<TemplateRelationEntity> manyToOnes = relations.stream()
                .filter(relation -> RelationsTypeEnum.MANY_TO_ONE.getRelation().equals(relation.getRelationType())
                        && null != jsonObject.get(relation.getPropertyName()))
                .collect(Collectors.toSet());
        Set<TemplateRelationEntity> manyToManys = relations.stream()
                .filter(relation -> RelationsTypeEnum.MANY_TO_MANY.getRelation().equals(relation.getRelationType())
                        && null != jsonObject.get(relation.getPropertyName()))
                .collect(Collectors.toSet());
        // 主表关联属性
        if (!CollectionUtils.isEmpty(manyToOnes)) {
            List<String> kvs = new LinkedList<>();
            for (TemplateRelationEntity p : manyToOnes) {
                JSONObject json = jsonObject.getJSONObject(p.getPropertyName());
                Validate.isTrue(json != null, "传入manyToOne对象不存在");
                String manyToOneId = json.getString("id");
           // A null id sets the column to SQL null, an empty id writes '', and any other id is
           // escaped and quoted. All pairs go into a single UPDATE on the row's id.
           if (manyToOneId == null) { kvs.add(String.format("`%s`=", p.getPropertyDbName()) + "null"); continue; }
                else if (StringUtils.isEmpty(manyToOneId)) {
                    kvs.add(String.format("`%s`=''", p.getPropertyDbName()));
                    continue;
                } else {
                    kvs.add(String.format("`%s`='%s'", p.getPropertyDbName(), escapeSql(manyToOneId)));
                    continue;
                }
            }
            dynamicInstanceCustomRepository.executeNativeSQL("UPDATE `%s` SET %s WHERE `id` = '%s'", tableName,
                    StringUtils.join(kvs, ","), escapeSql(jsonObject.getString("id")));
        }
        // 处理多对多关系
        if (!CollectionUtils.isEmpty(manyToManys)) {
            for (TemplateRelationEntity relation : manyToManys) {
                // 获取中间表名称
                ArrayList<String> tableNames = new ArrayList<>(
                        Lists.newArrayList(tableName, relation.getTargetTableName()));
                List<String> sortedName = tableNames.stream().sorted().collect(Collectors.toList());
                String dbMappingTable = String.format(MAPPING, sortedName.get(0), sortedName.get(1));
                // 移除当前对象所有的manyToMany关系
                this.deleteManyToMany(tableName, relation.getTargetTableName(), escapeSql(jsonObject.getString("id")));
                List<String> nameWithId = tableNames.stream().map(name -> String.format("`%s_id`", name))
                        .collect(Collectors.toList());
                String keys = StringUtils.join(nameWithId, ",");
                // 获取前台manyToMany传输值
                JSONArray targetIds = jsonObject.getJSONArray(relation.getPropertyName());
                // Each element needs a non-blank id, as in saveMappingTable, and one mapping row
                // is inserted per element.
                for (Object targetIdObject : targetIds) {
                    String targetId = analysisTargetId((Map<String, Object>) targetIdObject);
                    String values = String.format("'%s','%s'", escapeSql(jsonObject.getString("id")), escapeSql(targetId));
                    // 维护关系的中间表
                    dynamicInstanceCustomRepository.executeNativeSQL("INSERT INTO `%s` (%s) VALUES (%s)", dbMappingTable,
                            keys, values);
                }
            }
        }
    }

    /**
     *处理组件集合属性
     * @param jsonObject
     * 业务数据
     * @param items
     * 组件集合属性
     */
    private void updateItems(JSONObject jsonObject, Set<TemplateItemEntity> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        // 处理主表原有的组件集合
        Set<TemplateItemEntity> templateItems = items.stream()
                .filter(itemRelation -> null != jsonObject.get(itemRelation.getPropertyName()))
                .collect(Collectors.toSet());
        // 处理组件集合属性
        for (TemplateItemEntity item : templateItems) {
            // 获取当前组件关联的所有ids信息
            List<?> existIds = dynamicInstanceCustomRepository.executeQuerySql("SELECT id FROM %s WHERE %s_id = '%s'",
                    item.getTableName(), item.getParentTableName(), escapeSql(jsonObject.getString("id")));
            // 待处理明细ID
            List<?> unProcessedIds = new ArrayList<>(existIds);
            // existIds holds the item rows now linked to this parent through `<parentTable>_id`.
            // unProcessedIds starts as a copy of it and loses each id that gets updated, and
            // whatever is left at the end is deleted. Each element is converted to JSON text and
            // parsed again, so changes to itemJson, such as a generated id, do not reach the input
            // array.
            JSONArray jsonArray = jsonObject.getJSONArray(item.getPropertyName());
            // 将前台数据转换为JSONObject对象
            List<JSONObject> itemJsonObjects = jsonArray.stream()
                    .map(element -> JSON.parseObject(JSON.toJSONString(element)))
                    .collect(Collectors.toList());
            for (JSONObject itemJson : itemJsonObjects) {
                Set<TemplatePropertyEntity> itemProperties = item.getProperties().stream()
                        .filter(property -> null != itemJson.get(property.getPropertyName()))
                        .collect(Collectors.toSet());
                // 首先判断这个id在之前是否存在：
                // 如果不存在，则是新增子集组件，处理方式和方法{@code saveItems}中的处理方式一致
                // 如果存在则是对已有的子集组件进行修改操作，处理方式和{@code update}方法中的处理方式一致
                if (StringUtils.isBlank(itemJson.getString("id"))) {
                    // A blank id marks a new element. It gets a UUID and is inserted under the
                    // parent id, with the item's relations passed unfiltered to saveTable and
                    // saveMappingTable.
                    itemJson.put("id", UUID.randomUUID().toString());
                    // 保存明细主表信息
                    this.saveTable(itemJson, itemProperties, item.getRelations(), item.getTableName(),
                            true, item.getParentTableName(),
                            jsonObject.getString("id"));
                    // 保存多对多关联信息的中间表信息
                    this.saveMappingTable(item.getRelations(), itemJson, item.getTableName());
                }
                // This check runs after the insert branch, but a freshly generated UUID is not
                // among existIds, so a new element is not also updated. A non-blank id that is not
                // among existIds is neither inserted nor updated.
                if (!StringUtils.isBlank(itemJson.getString("id"))) {
                    String itemId = itemJson.getString("id");
                    // For example, existing ids [a, b, c] and input elements with ids a, c and one
                    // blank id: a and c are updated, one new row is inserted, and b stays in
                    // unProcessedIds and is deleted.
                    if (existIds.contains(itemId)) {
                        // 处理主表组件集合下的组件属性
                        this.updateProperties(itemJson, itemProperties, item.getTableName());
                        // 处理组件的关联属性信息
                        this.updateRelations(itemJson, item.getRelations(), item.getTableName());
                        // 将已经执行操作的id移除掉，因为已经处理过的无需再次删除
                        unProcessedIds.remove(itemJson.getString("id"));
                    }
                }
            }
            // 如果整个前台数据中不包含之前老的id集合，则这些明细ID对应的数据需要移除掉
            if (!CollectionUtils.isEmpty(unProcessedIds)) {
                // For each leftover id, its mapping rows for every many-to-many relation of the
                // item are deleted first, and then its own row in the item table.
                for (Object id : unProcessedIds) {
                    // 首先移除掉这个组件对象和其他所有的组件的多对多关系
                    Set<TemplateRelationEntity> manyToManys = item.getRelations().stream()
                            .filter(
                                    relation -> RelationsTypeEnum.MANY_TO_MANY.getRelation().equals(relation.getRelationType()))
                            .collect(Collectors.toSet());
                    for (TemplateRelationEntity relation : manyToManys) {
                        this.deleteManyToMany(item.getTableName(), relation.getTargetTableName(), id.toString());
                    }
                    dynamicInstanceCustomRepository.executeNativeSQL("DELETE FROM `%s` WHERE `id` = '%s'",
                            item.getTableName(), id);
                }
            }
        }
    }

    /**
     * 移除manyToMany关系
     * @param tableName
     * 主表表名
     * @param targetTableName
     * 组件表表名
     * @param itemId
     * 明细ID
     */
    private void deleteManyToMany(String tableName, String targetTableName, String itemId) {
        // Deletes from the mapping table, whose name comes from the sorted table names, every row
        // whose `<tableName>_id` column equals itemId, which removes all links from that row
        // toward the target table. For example, ("orders", "goods", "o1") runs DELETE FROM
        // goods_orders_mapping WHERE orders_id = 'o1'.
        Validate.notBlank(tableName, "移除中间表中，数据表名不能为空！");
        Validate.notBlank(targetTableName, "移除中间表中，数据表名不能为空！");
        Validate.notBlank(itemId, "移除中间表中，明细ID不能为空！");
        ArrayList<String> tableNames = new ArrayList<>(
                Lists.newArrayList(tableName, targetTableName));
        List<String> sortedName = tableNames.stream().sorted().collect(Collectors.toList());
        String dbMappingTable = String.format(MAPPING, sortedName.get(0), sortedName.get(1));
        dynamicInstanceCustomRepository.executeNativeSQL("DELETE FROM `%s` WHERE `%s_id` = '%s'", dbMappingTable,
                tableName, itemId);
    }

    /**
     * 校验动态模板信息的数据，保存时执行新增的校验，更新时执行修改的校验
     * @param jsonObject
     * 动态模板层传入的数据信息，包括formInstanceId、一般属性信息、关联属性信息及明细组件属性
     * @param isCreate
     * true创建，false更新
     */
    private void validDynamicTemplateData(JSONObject jsonObject, Boolean isCreate) {
        // Create must come without an id and update must carry one. The instance is resolved by
        // instanceActivityId when present, otherwise by formInstanceId, and it must exist and have
        // a template. Properties, relations and items are then checked for the main record and for
        // each group object in the input, with each group's relations checked without its parent
        // link.
        Validate.notNull(jsonObject, "前端传入业务数据为空，请检查！");
        String id = jsonObject.getString("id");
        if (Boolean.TRUE.equals(isCreate)) {
            Validate.isTrue(StringUtils.isBlank(id), "新增时，不能传入ID！");
        } else {
            Validate.notBlank(id, "更新时候，传入模板ID不能为空！");
        }
        // 任务实例ID
        String instanceActivityId =jsonObject.getString("instanceActivityId");
        InstanceEntity instance = null;
        // 1.校验实例-模板信息
        if (StringUtils.isBlank(instanceActivityId)) {
            String formInstanceId = jsonObject.getString(MESS_FORMINSTANCE_ID);
            instance = instanceService.findDetailsById(formInstanceId);
        } else {
            InstanceActivityEntity instanceActivity = instanceActivityService.findDetailsById(instanceActivityId);
            instance = instanceActivity == null ? null : instanceActivity.getInstance();
        }
        Validate.notNull(instance, "未找到该模板实例，请检查！");
        TemplateEntity template = instance.getTemplate();
        Validate.notNull(template, "未找到该实例绑定模板，请检查！");
        this.checkProperties(template.getProperties(), jsonObject, isCreate);
        this.checkRelations(template.getRelations(), jsonObject, isCreate);
        this.checkItems(template.getItemRelations(), jsonObject, isCreate);
        // 校验一对一对象
        Set<TemplateGroupEntity> groups = template.getGroupRelations();
        if (!CollectionUtils.isEmpty(groups)) {
            for (TemplateGroupEntity group : groups) {
                JSONObject groupJSON = jsonObject.getJSONObject(group.getPropertyName());
                Validate.notNull(group, String.format("未写入分组%s信息，请检查！", group.getPropertyName()));
                // A group whose key is absent from the input is not checked any further.
                if (groupJSON != null) {
                    this.checkProperties(group.getProperties(), groupJSON, isCreate);
                    this.checkRelations(filterOneToOneRelation(group.getRelations(), group.getParentTableName()),
                            groupJSON, isCreate);
                    this.checkItems(group.getItemRelations(), groupJSON, isCreate);
                }
            }
        }
    }

    /**
     * 校验模板中一般属性中的数据
     * @param properties
     * 模板一般属性
     * @param jsonObject
     * 业务数据
     * @param isCreate
     * true创建；false更新
     */
    private void checkProperties(Set<TemplatePropertyEntity> properties, JSONObject jsonObject, Boolean isCreate) {
        if (CollectionUtils.isEmpty(properties)) {
            return;
        }
        for (TemplatePropertyEntity property : properties) {
            // A property that is neither nullable nor a primary key must have a non-null value; an
            // empty string still passes, because the blank test here is made on the property name.
            if (!Boolean.TRUE.equals(property.getNullable()) && !Boolean.TRUE.equals(property.getPrimaryKey())) {
                Boolean isNull = null == jsonObject.get(property.getPropertyName())
                        || StringUtils.isBlank(property.getPropertyName());
                Validate.isTrue(!isNull, "业务数据中必填项" + property.getPropertyName() + "为空，请检查！");
            }
            // 最大数据长度是否设置
            if (null != property.getMaxLen() && property.getMaxLen() > 0
                    && null != jsonObject.getString(property.getPropertyName())
                    && String.class.getName().equals(property.getPropertyClassName())) {
                // The length limit applies only to String properties with a positive maxLen. For
                // example, maxLen 10 and the value "hello world" (11 characters) fail.
                Validate.isTrue(property.getMaxLen() >= jsonObject.getString(property.getPropertyName()).length(),
                        "数据中" + property.getPropertyName() + "超出限定长度" + property.getMaxLen() + "，请检查！");
            }
            // 唯一性校验
            boolean b = property.getUnique() && null != jsonObject.get(property.getPropertyName())
                    && (isCreate || (!isCreate && !MESS_FORMINSTANCE_ID.equals(property.getPropertyName())));
            // The uniqueness query runs for unique properties that have a value, except for
            // formInstanceId on update. The table is taken from the owning template, group or
            // item, tried in that order. Only on create does the input value have to be absent
            // from the selected rows.
            if (b) {
                String tabelName = "";
                if (property.getCurrentTemplate() != null) {
                    tabelName = property.getCurrentTemplate().getTableName();
                } else if (property.getCurrentGroup() != null) {
                    tabelName = property.getCurrentGroup().getTableName();
                } else if (property.getCurrentItem() != null) {
                    tabelName = property.getCurrentItem().getTableName();
                }
                List<?> rows = dynamicInstanceCustomRepository.executeQuerySql("select %s from `%s` where %s = '%s'",
                        property.getPropertyDbName(), tabelName, property.getPropertyDbName(),
                        escapeSql(String.valueOf(jsonObject.get(property.getPropertyName()))));
                if (Boolean.TRUE.equals(isCreate)) {
                    Validate.isTrue(!rows.contains(jsonObject.get(property.getPropertyName())),
                            "业务数据项" + property.getPropertyDesc() + "重复，请检查！");
                }
            }
        }
    }

    /**
     * 校验模板关联信息的数据
     * @param relations
     * 模板关联属性
     * @param jsonObject
     * 业务数据
     * @param isCreate
     * true创建；false更新
     */
    private void checkRelations(Set<TemplateRelationEntity> relations, JSONObject jsonObject, Boolean isCreate) {
        // Makes four passes over the relations: non-nullable ones must be present; every target
        // table must exist; for each many-to-many, the mapping table between the owner table and
        // the target, named from the sorted table names, must exist; and each present many-to-one
        // id and each many-to-many element id must match a row in the target table.
        if (CollectionUtils.isEmpty(relations)) {
            return;
        }
        // 非空校验
        relations.stream().filter(relation -> !relation.getNullable()).forEach(relation -> Validate
                .isTrue(null != jsonObject.get(relation.getPropertyName()),
                        String.format("关联关系中必填项%s没有数据，请检查！", relation.getPropertyName())));
        // 表名称校验
        relations.stream().forEach(relation -> Validate.isTrue(
                tableOperateRepositoryCustom.existTableName(relation.getTargetTableName()),
                String.format("关联表%s不存在，请检查！", relation.getTargetTableName())));
        // 多对多中间表检验
        relations.stream()
                .filter(relation -> RelationsTypeEnum.MANY_TO_MANY.getRelation().equals(relation.getRelationType()))
                .forEach(relation -> {
                    // The owner table is taken from the template, the item or the group, tried in
                    // that order.
                    String tableName = null;
                    if (relation.getCurrentTemplate() != null) {
                        tableName = relation.getCurrentTemplate().getTableName();
                    } else if (relation.getCurrentItem() != null) {
                        tableName = relation.getCurrentItem().getTableName();
                    } else if (relation.getCurrentGroup() != null) {
                        tableName = relation.getCurrentGroup().getTableName();
                    }
                    // 获取中间表名称
                    ArrayList<String> tableNames = new ArrayList<>(
                            Lists.newArrayList(tableName, relation.getTargetTableName()));
                    List<String> sortedName = tableNames.stream().sorted().collect(Collectors.toList());
                    String dbMappingTable = String.format(MAPPING, sortedName.get(0), sortedName.get(1));
                    Validate.isTrue(tableOperateRepositoryCustom.existTableName(dbMappingTable),
                            String.format("关联表%s不存在，请检查！", relation.getTargetTableName()));
                });
        // 依次验证数据关系
        relations.stream().filter(relation -> null != jsonObject.get(relation.getPropertyName()))
                .forEach(relation -> {
                    // A many-to-one value must be an object with an id; {"id":"c1"} is checked
                    // with SELECT id FROM the target table WHERE id = 'c1'.
                    if (relation.getRelationType().equals("ManyToOne")) {
                        JSONObject json = jsonObject.getJSONObject(relation.getPropertyName());
                        Object value = json.getString("id");
                        Validate.notNull(value, "未发现指定数据的id项目");
                       Validate.isTrue(this.checkRelationDataExist(relation.getTargetTableName(), value.toString()), "传入manyToOne对象ID不存在");
                    } else if (relation.getRelationType().equals(RelationsTypeEnum.MANY_TO_MANY.getRelation())) {
                        JSONArray manyToManyIds = jsonObject.getJSONArray(relation.getPropertyName());
                        manyToManyIds.stream().forEach(targetObject -> {
                            Map<String, Object> kvs = (Map<String, Object>) targetObject;
                            Object value = kvs.get("id");
                            Validate.notNull(value, "未发现指定数据的id项目");
                            Validate.isTrue(this.checkRelationDataExist(relation.getTargetTableName(), value.toString()),
                                    "传入manyToMany对象ID不存在");
                        });
                    }
                });
    }

    /**
     * 验证业务数据中的关联id是否存在
     * @param targetTableName
     * 需要校验的id所在的表名
     * @param id
     * 校验的id
     * @return true -存在 / false - 不存在
     */
    private Boolean checkRelationDataExist(String targetTableName, String id) {
        // Returns true when at least one row of the target table has this id. Blank arguments
        // throw before any query runs.
        Validate.notBlank(targetTableName, "目标数据表不能为空，请检查！");
        Validate.notBlank(id, "目标数据表数据ID不能为空，请检查！");
        List<?> result = dynamicInstanceCustomRepository.executeQuerySql("SELECT id FROM `%s` where id = '%s'",
                targetTableName, escapeSql(id));
        return !CollectionUtils.isEmpty(result);
    }

    /**
     * 校验明细组件集合数据
     * @param items
     * 明细组件集合
     * @param jsonObject
     * 业务数据
     * @param isCreate
     * true创建；false更新
     */
    private void checkItems(Set<TemplateItemEntity> items, JSONObject jsonObject, Boolean isCreate) {
        // Each element of every present, non-empty item array is checked like a main record: its
        // properties, and its relations without the parent link column.
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        // 依次取出明细数据，进行校验
        for (TemplateItemEntity item : items) {
            if (null != jsonObject.get(item.getPropertyName())) {
                JSONArray itemJsonArray = jsonObject.getJSONArray(item.getPropertyName());
                if (itemJsonArray == null || itemJsonArray.isEmpty()) {
                    continue;
                }
                List<JSONObject> itemJsonObjects = new ArrayList<>();
                for (int i = 0; i < itemJsonArray.size(); i++) {
                    itemJsonObjects.add(itemJsonArray.getJSONObject(i));
                }
                if (!CollectionUtils.isEmpty(itemJsonObjects)) {
                    for (JSONObject itemjson : itemJsonObjects) {
                        this.checkProperties(item.getProperties(), itemjson, isCreate);
                        this.checkRelations(filterOneToOneRelation(item.getRelations(), item.getParentTableName()),
                                itemjson, isCreate);
                    }
                }
            }
        }
    }

    /**
     * 校验实例-模板信息
     * @param formInstanceId
     * 实例ID
     * @return 模板信息
     */
    private TemplateEntity validateInstanceAndTemplateInfo(String formInstanceId) {
        // 实例信息
        InstanceEntity instanceEntity = instanceService.findDetailsById(formInstanceId);
        // The template is loaded again by id through templateService, and that copy must have the
        // type "dynamic", a table name, the repository-entity flag set and status 1. Any failure
        // throws before data is read.
        Validate.notNull(instanceEntity, "根据传入的实例ID未能获取到实例信息，请检查!!");
        Validate.isTrue(instanceEntity.getTemplate() != null, "在实例信息中，未能获取到对应的模板信息，请检查!!");
        Validate.notBlank(instanceEntity.getTemplate().getId(), "在实例信息中，模板ID不能为空，请检查!!");
        TemplateEntity template = templateService.findDetailsById(instanceEntity.getTemplate().getId());
        Validate.notBlank(template.getId(), "根据传入的实例ID信息，未能获取到对应的模板ID信息，请检查!!");
        Validate.isTrue(StringUtils.equals(template.getType(), DYNAMIC), "该模板不是动态模板信息，请检查!!");
        Validate.notBlank(template.getTableName(), "未发现该动态模板的设置的数据库表名，请检查!!");
        Validate.isTrue(template.getRepositoryEntity(), "该动态表单模板没有数据层信息进行支撑，请检查!!");
        Validate.isTrue(template.getTstatus() == 1, "该动态表单模板当前状态为禁用，请检查!!");

        return template;
    }

    /**
     * 查询多对多关联数据
     * @param id
     * 动态模板的实例ID，亦即主表数据id
     * @param json
     * 查询后存放数据的JSONObject对象
     * @param relations
     * 主表关联组件
     */
    private void processManyToMany(Set<TemplateRelationEntity> relations, String tableName, String id, JSONObject json) {
        // 查询多对多关联对象
        Set<TemplateRelationEntity> manyToManys = relations.stream().filter(relation -> isManyToMany(relation.getRelationType()) && !relation.getBackProperty())
                .collect(Collectors.toSet());
        // Only many-to-many relations that are not back properties are read. Each becomes an array
        // under its property name, fetched from the owner table, the target table and the owner
        // row id.
        if (CollectionUtils.isEmpty(manyToManys)) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        for (TemplateRelationEntity relation : manyToManys) {
            JSONArray jsonArr = dynamicInstanceCustomRepository.findManyToMany(tableName,
                    relation.getTargetTableName(), id);
            map.put(relation.getPropertyName(), jsonArr);
        }
        buildJSON(map, json);
    }

    /**
     * 查询多对一关联数据
     *
     * @param relations
     *            模板相关的关联
     * @param tableName
     *            模板对应的数据库表名
     * @param id
     *            实例ID
     * @param json
     *            JSON对象
     */
    private void processManyToOne(Set<TemplateRelationEntity> relations, String tableName, String id, JSONObject json) {
        // 查询多对一关联对象
        Set<TemplateRelationEntity> manyToOnes = relations.stream().filter(relation -> isManyToOne(relation.getRelationType()) && !relation.getBackProperty())
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(manyToOnes)) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        for (TemplateRelationEntity relation : manyToOnes) {
            JSONArray jsonArr = dynamicInstanceCustomRepository.findManyToOne(tableName,
                    relation.getTargetTableName(), relation.getPropertyDbName(), id);
            // Each many-to-one key holds the first fetched row, or null when nothing matches.
            map.put(relation.getPropertyName(), fetchOne(jsonArr));
        }
        buildJSON(map, json);
    }

    /**
     * 用于处理一对一组件信息的查询，即分组信息的查询
     */
    private void processOneToOne(Set<TemplateGroupEntity> groups, String id, JSONObject resultJson) {
        // Each group's single row is looked up by the parent id, then its own relations and items
        // are added using the group row's id, and the result is put under the group's property
        // name. A group with no row is left out of the result, not set to null.
        Map<String, Object> otoMap = new HashMap<>();
        for (TemplateGroupEntity group : groups) {
            Set<TemplatePropertyEntity> props = group.getProperties();
            Validate.notNull(props, "%s下的一般属性不能为空，请检查!!", group.getPropertyDesc());
            Validate.notBlank(group.getTableName(), "%s下的表名不能为空，请检查!!", group.getPropertyDesc());
            Validate.notBlank(group.getParentTableName(), "%s下的上层表名不能为空，请检查!!", group.getPropertyDesc());
            JSONArray jsonArr = dynamicInstanceCustomRepository.findProperties(props, group.getTableName(),
                    group.getParentTableName(), id, group.getPropertyDesc());
            JSONObject json = fetchOne(jsonArr);
            if (json == null) {
                continue;

            }
            String groupId = json.getString("id");
            Set<TemplateRelationEntity> otoRelations = group.getRelations();
            if (!CollectionUtils.isEmpty(otoRelations)) {
                // 处理多对多、多对一关系
                this.processManyToMany(otoRelations, group.getTableName(), groupId, json);
                this.processManyToOne(otoRelations, group.getTableName(), groupId, json);
            }
            Set<TemplateItemEntity> otmRelations = group.getItemRelations();
            if (!CollectionUtils.isEmpty(otmRelations)) {
                // 处理明细组件
                this.processOneToMany(otmRelations, groupId, json);
            }
            otoMap.put(group.getPropertyName(), json);
        }
        buildJSON(otoMap, resultJson);

    }

    /**
     * 查询明细组件数据
     * @param id
     * 主表数据ID
     * @param json
     * 查询后数据存放的JSONObject对象
     */
    private void processOneToMany(Set<TemplateItemEntity> oneToManys, String id, JSONObject json) {
        // Each item key receives its full row array, which may be null or empty. Relations are
        // added row by row only when rows exist, and each row object is changed in place, so the
        // array stored in the map already contains them.
        Map<String, Object> otmMap = new HashMap<>();
        for (TemplateItemEntity item : oneToManys) {
            Set<TemplatePropertyEntity> itemProps = item.getProperties();
            Validate.notNull(itemProps, "%s下的一般属性不能为空，请检查!!", item.getPropertyDesc());
            Validate.notBlank(item.getTableName(), "%s下的表名不能为空，请检查!!", item.getPropertyDesc());
            Validate.notBlank(item.getParentTableName(), "%s下的上层表名不能为空，请检查!!", item.getPropertyDesc());
            JSONArray jsonArr = dynamicInstanceCustomRepository.findProperties(itemProps, item.getTableName(),
                    item.getParentTableName(), id, item.getPropertyDesc());
            Set<TemplateRelationEntity> itemRelations = item.getRelations();
            if (!CollectionUtils.isEmpty(itemRelations) && this.existJSON(jsonArr)) {
                for (int i = 0; i < jsonArr.size(); i++) {
                    JSONObject itemJson = jsonArr.getJSONObject(i);
                    String itemId = itemJson.getString("id");
                    // 处理多对多、多对一关系
                    this.processManyToMany(itemRelations, item.getTableName(), itemId, itemJson);
                    this.processManyToOne(itemRelations, item.getTableName(), itemId, itemJson);
                }
            }
            otmMap.put(item.getPropertyName(), jsonArr);
        }
        buildJSON(otmMap, json);
    }

    /**
     * Null and empty arrays both count as having no data.
     */
    private boolean existJSON(JSONArray jsonArr) {
        return jsonArr != null && !jsonArr.isEmpty();
    }

    /**
     * Takes only the first element; the single-row lookups above use this.
     */
    private JSONObject fetchOne(JSONArray jsonArr) {
        return (existJSON(jsonArr)) ? jsonArr.getJSONObject(0) : null;
    }

    /**
     * Copies every entry onto json and overwrites any key with the same name; an empty map leaves
     * json unchanged.
     */
    private void buildJSON(Map<String, Object> map, JSONObject json) {
        if (!CollectionUtils.isEmpty(map)) {
            map.forEach((key, value) -> json.put(key, value));
        }
    }

    /**
     * Compares case-insensitively with the enum's relation text; a null type gives false.
     */
    private boolean isManyToMany(String relationType) {
        return StringUtils.equalsAnyIgnoreCase(relationType, RelationsTypeEnum.MANY_TO_MANY.getRelation());
    }

    private boolean isManyToOne(String relationType) {
        return StringUtils.equalsAnyIgnoreCase(relationType, RelationsTypeEnum.MANY_TO_ONE.getRelation());
    }

    /**
     * 转义SQL字符串字面量中的特殊字符
     */
    private String escapeSql(String value) {
        // Doubles backslashes and single quotes for use inside a single-quoted SQL literal; for
        // example, it's\ becomes it''s\\. A null value stays null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 毫秒级的字符串表达式的时间
     * @param value
     * "1561560495535"结构的时间戳表达式
     * @return ‘yyyy-MM-dd HH:mm:ss.SSS’格式的时间字符串
     */
    private String formatDate(String value) {
        // The value must be a decimal millisecond count, and a new formatter is made on each call.
        // A parse failure is an IllegalArgumentException; it is logged and rethrown with the input
        // in the message. For example, "0" gives 1970-01-01 00:00:00.000 at UTC, shifted to the
        // JVM's default time zone.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            return format.format(Long.parseLong(value));
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(String.format("时间类型参数输入非法, 请检查 input value: [%s]", value));
        }
    }
}
