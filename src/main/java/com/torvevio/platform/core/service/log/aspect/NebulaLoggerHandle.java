/*
 * Records an audit log entry around one intercepted method call, driven by a LoggerTemplateEntity
 * configuration. handLogger validates the template and optionally runs a configured pre-query bean
 * method on a chosen argument. It then proceeds with the call, runs an optional post-query, fills
 * a message template from the account, time and both query results, and persists a
 * LoggerInfoEntity. When comparison is enabled, the two query results become fastjson trees,
 * analysisProperties and analysisArrays diff them recursively, and the diff is saved as a text
 * file whose location is stored on the log record.
 */
package com.torvevio.platform.core.service.log.aspect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.core.entity.log.LoggerInfoEntity;
import com.torvevio.platform.core.entity.log.LoggerTemplateEntity;
import com.torvevio.platform.core.repository.log.LoggerTemplateEntityRepository;
import com.torvevio.platform.core.service.LoggerInfoEntityService;
import com.torvevio.platform.rbac.server.util.SecurityUtils;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton; its only instance fields are the injected collaborators, so each handLogger
 * call keeps its working state in locals and parameters.
 */
@Component
public class NebulaLoggerHandle {

    /**
     * Used for reflection and encoding failures; those failures are logged here and then rethrown
     * as IllegalArgumentException.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(NebulaLoggerHandle.class);
    /**
     * 特殊表达式
     */
    private static final String SPECIAL_EXPRESSION = "$[?(@.id = '";

    /**
     * Only flush() is called on this repository, to push pending changes before the post-query
     * runs.
     */
    @Autowired
    private LoggerTemplateEntityRepository loggerTemplateEntityRepository;
    /**
     * Makes the copies of pre- and post-query results that the handler logs and compares.
     */
    @Autowired
    private NebulaToolkitService nebulaToolkitService;
    /**
     * Persists the finished LoggerInfoEntity as the last step of a successful call.
     */
    @Autowired
    private LoggerInfoEntityService loggerInfoService;
    /**
     * Stores the diff text file written by doCompare.
     */
    @Autowired
    private VenusFileService venusFileService;
    /**
     * Resolves the pre- and post-query components by bean name, or by type when the name is a
     * class name.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 处理一个日志配置信息
     *
     * @param target          目标配置
     * @param point           连接点
     * @return 返回连接点方法的响应返回参数
     */
    @Transactional
    public Object handLogger(LoggerTemplateEntity target, MethodInvocation point) {
        //验证当前配置到目前为止信息准确性
        this.validate(target);
        //获取相关日志配置信息
        String expression = target.getExpression();
        // A missing index means the first argument, so a template for a single-argument method
        // needs no index.
        Integer methodParamIndex = target.getMethodParamIndex();
        if (methodParamIndex == null) {
            methodParamIndex = 0;
        }
        // Read before validation checks it; when true, validate has already required complete pre-
        // and post-query settings, including both filters.
        Boolean compare = target.getCompare();
        String account = this.getAccount();
        // Falls back to a fixed anonymous label so the {user} placeholder and the account column
        // are never blank.
        if (StringUtils.isBlank(account)) {
            account = "匿名用户";
        }
        // Captured once so the {time} placeholder and the record's opTime hold the same instant.
        Date opTime = new Date();
        String preQueryComponent = target.getPreQueryComponent();
        String preQueryMethod = target.getPreQueryMethod();
        String preReturnFilter = target.getPreReturnFilter();

        //获取入参信息，该入参信息一般为主键信息
        Object inputParam = point.getArguments()[methodParamIndex];
        // The chosen argument itself must be non-null; a nested property read from it may still be
        // null, which then skips the pre-query below.
        Validate.notNull(inputParam, "错误的入参设定，请检查方法调用的第[%d]个入参信息，", methodParamIndex);
        //该入参信息是否需要进行内部属性的访问
        String methodParamProperty = target.getMethodParamProperty();
        if (StringUtils.isNotBlank(methodParamProperty)) {
            // Follows a dotted getter path, e.g. property "org.id" calls getOrg() and then getId()
            // on the argument.
            inputParam = this.analysisValueByField(inputParam, methodParamProperty);
        }

        // The pre-query must run before proceed() so it captures the state before the intercepted
        // method changes it.
        Object preObject = null;
        if (StringUtils.isNotBlank(preQueryComponent)
                && StringUtils.isNotBlank(preQueryMethod) && inputParam != null) {
            // The query result is a whitelist copy, so it keeps the "before" values even if the
            // method later changes the same entity instance.
            preObject = this.invokeComponent(preQueryComponent, preQueryMethod, preReturnFilter, inputParam);
        }

        // obj keeps the intercepted method's return value, which is returned unchanged whether or
        // not logging adds anything.
        Object obj = null;
        Object lastObject = null;

        //在日志追踪的同时，方法继续正常调用
        try {
            // Any exception from the intercepted method skips everything below, so no log record
            // is written for a failed call.
            obj = point.proceed();
            // Flushing writes the call's pending persistence changes so the post-query reads them
            // rather than stale state.
            loggerTemplateEntityRepository.flush();

            //重新获取入参
            inputParam = point.getArguments()[methodParamIndex];
            // The argument is read again because the call may have set values on it, such as an id
            // assigned during a create, which the post-query and the op id then use.
            if (StringUtils.isNotBlank(methodParamProperty)) {
                inputParam = this.analysisValueByField(inputParam, methodParamProperty);
            }

            //了解是否有后置查询处理
            String lastQueryComponent = target.getLastQueryComponent();
            String lastQueryMethod = target.getLastQueryMethod();
            String lastReturnFilter = target.getLastReturnFilter();
            if (StringUtils.isNotBlank(lastQueryComponent)
                    && StringUtils.isNotBlank(lastQueryMethod) && inputParam != null) {
                // Built the same way as the pre-query, so in comparisons both sides come from the
                // same kind of copy.
                lastObject = invokeComponent(lastQueryComponent, lastQueryMethod, lastReturnFilter, inputParam);
            }

            //赋值表达式
            String expressionValue = this.analysisExpression(expression, account, opTime, preObject, lastObject);

            // type and module come straight from the template and were checked non-blank by
            // validate.
            String type = target.getType();
            String module = target.getModule();
            //表达式解析完毕，开始对日志对象进行信息填写
            LoggerInfoEntity loggerInfo = new LoggerInfoEntity();
            loggerInfo.setAccount(account);
            loggerInfo.setModule(module);
            loggerInfo.setType(type);
            loggerInfo.setMsg(expressionValue);

            //获取单前的操作id
            Object pkValue = null;
            // The op id is taken from the post-query's id first, then the pre-query's id, then the
            // argument itself; e.g. a create with no pre-query but a post-query returning id "7"
            // logs opId "7".
            if (lastObject != null) {
                pkValue = this.analysisValueByField(lastObject, "id");
            }
            if (pkValue == null && preObject != null) {
                pkValue = this.analysisValueByField(preObject, "id");
            }
            if (pkValue == null) {
                pkValue = inputParam;
            }
            // Only the last fallback can be null here, and inputParam was already checked non-null
            // unless a nested property resolved to null.
            Validate.notNull(pkValue, "未找到指定的数据唯一值依据(一般不可能出现)，请检查!!");

            loggerInfo.setOpId(pkValue.toString());
            loggerInfo.setOpTime(opTime);
            // createAccount comes from SecurityUtils, separately from the account resolved through
            // getAccount above.
            loggerInfo.setCreateAccount(SecurityUtils.getUserAccount());
            loggerInfo.setCreateTime(new Date());

            // The comparison only fills the file location fields on loggerInfo, so it must run
            // before create().
            if (compare) {
                this.doCompare(loggerInfo, preObject, lastObject, module, pkValue);
            }

            // Runs inside the same transaction as the intercepted call, because proceed() is
            // invoked within this transactional method.
            loggerInfoService.create(loggerInfo);
        } catch (RuntimeException | java.lang.Error ex) {
            // Unchecked exceptions and errors from the call or the logging steps pass through
            // unchanged.
            throw ex;
        } catch (Throwable thr) {
            // Checked throwables from proceed() are rethrown as they are, without wrapping,
            // although this method declares none.
            Rethrower.<RuntimeException>rethrow(thr);
        }
        return obj;
    }

    /**
     * Fails fast with an IllegalArgumentException naming the template code, before any query or
     * the intercepted call runs.
     */
    private void validate(LoggerTemplateEntity target) {
        String code = target.getCode();
        Validate.notBlank(code, "日志模板的业务编码必须填写(code)");

        String type = target.getType();
        Validate.notBlank(type, "日志操作类型必须填写[%s]!!", code);
        String module = target.getModule();
        Validate.notBlank(module, "日志操作模块必须设定[%s]!!", code);

        String methodName = target.getMethodName();
        Validate.notBlank(methodName, "必须设定日志的操作方法[%s]", code);
        String expression = target.getExpression();
        Validate.notBlank(expression, "日志表达式必须填写[%s]", code);

        Boolean compare = target.getCompare();
        String preQueryComponent = target.getPreQueryComponent();
        String preQueryMethod = target.getPreQueryMethod();
        String preReturnFilter = target.getPreReturnFilter();
        String lastQueryComponent = target.getLastQueryComponent();
        String lastQueryMethod = target.getLastQueryMethod();
        String lastReturnFilter = target.getLastReturnFilter();

        // Comparison needs both sides of the diff, so every pre- and post-query setting, including
        // both return filters, must be filled in.
        if (compare) {
            Validate.isTrue(StringUtils.isNotBlank(preQueryComponent)
                    && StringUtils.isNotBlank(preQueryMethod)
                    && StringUtils.isNotBlank(preReturnFilter), "日志模板[%s]设定了需要进行变化明细比对，但是其前置查询设定不完整，请检查!!", code);
            Validate.isTrue(StringUtils.isNotBlank(lastQueryComponent)
                    && StringUtils.isNoneBlank(lastQueryMethod)
                    && StringUtils.isNotBlank(lastReturnFilter), "日志模板[%s]设定了需要进行变化明细比对，但是其后置查询设定不完整，请检查!!", code);
        }
    }

    /**
     * Converts both query results to JSON trees, diffs them, and saves the diff as a UTF-8 text
     * file; only the file's path and name are put on the log record.
     */
    private void doCompare(LoggerInfoEntity loggerInfo, Object preObject, Object lastObject, String module, Object pkValue) {
        JSONObject preJsonObject = null;
        if (preObject != null) {
            // The cast assumes each query result serializes as a JSON object, i.e. a bean or map
            // rather than a scalar or array.
            preJsonObject = (JSONObject) JSONObject.toJSON(preObject);
        }

        JSONObject lastJsonObject = null;
        if (lastObject != null) {
            lastJsonObject = (JSONObject) JSONObject.toJSON(lastObject);
        }

        JSONArray compareResults = this.analysisProperties(preJsonObject, lastJsonObject);
        // Kept as a guard so an empty diff still serializes as "[]" and a file is written even
        // when nothing changed.
        if (compareResults == null) {
            compareResults = new JSONArray();
        }

        byte[] contents = null;
        try {
            contents = compareResults.toJSONString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException uex) {
            LOGGER.error(uex.getMessage(), uex);
            // UTF-8 is a standard charset, so this branch is only a formal conversion of the
            // checked exception.
            throw new IllegalArgumentException(uex.getMessage(), uex);
        }

        //将比对结果输出为一个文本文件
        String fileName = StringUtils.join(new Object[]{"_op_log_", module, "_", pkValue, "_", UUID.randomUUID().toString(), ".txt"});
        //日志文件记录按天存储
        Date nowDate = new Date();
        String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
        // Spreads files over ten subfolders per day: nextInt(100) gives 0 to 99 and % 10 keeps the
        // last digit, e.g. 57 gives "/oplog/<yyyyMMdd>/7".
        String relativePath = StringUtils.join(new Serializable[]{"/oplog/", folderName, "/", new Random().nextInt(100) % 10});
        // The same value is passed as both file name arguments of saveFile.
        venusFileService.saveFile(relativePath, fileName, fileName, contents);

        // Only set after saveFile returns, so a failed save leaves these fields empty and the
        // exception aborts the log record.
        loggerInfo.setRelativePath(relativePath);
        loggerInfo.setFileName(fileName);
    }

    /**
     * Diffs two JSON objects in three passes: scalar properties, nested objects and arrays, in
     * that order. A null side is treated as an empty object, so (null, x) lists everything in x as
     * added. Each change is an object with name and changeType.
     */
    private static JSONArray analysisProperties(JSONObject preObject, JSONObject lastObject) {
        Set<Map.Entry<String, Object>> preEntris
                = preObject == null
                ? new HashSet<Map.Entry<String, Object>>()
                : preObject.entrySet();

        //根据preEntris条件，提取出所有非对象与非数组的属性
        //这里对于javabean的对象要进行模糊处理
        Set<Map.Entry<String, Object>> preProperties = preEntris.stream().filter(item -> {
            // Null values are dropped, so a property that becomes null shows up as DELETE rather
            // than MODIFY.
            Object value = item.getValue();
            //value虽然可以为null
            return value != null && !(value instanceof JSONObject) && !(value instanceof JSONArray);
        }).collect(Collectors.toSet());
        // Scalar keys of the "before" object; nested objects and arrays are handled in the later
        // passes.
        Set<String> preKeys = preProperties.stream().map(item -> item.getKey()).collect(Collectors.toSet());
        if (preKeys == null) {
            preKeys = new HashSet<>();
        }

        //根据lastEntris条件，提取出所有非对象与非数组的属性
        //这里对于javabean的对象要进行模糊处理
        Set<Map.Entry<String, Object>> lastEntris = lastObject == null
                ? new HashSet<Map.Entry<String, Object>>()
                : lastObject.entrySet();
        Set<Map.Entry<String, Object>> lastProperties = lastEntris.stream().filter(item -> {
            Object value = item.getValue();
            return value != null && !(value instanceof JSONObject) && !(value instanceof JSONArray);
        }).collect(Collectors.toSet());
        Set<String> lastKeys = lastProperties.stream().map(item -> item.getKey()).collect(Collectors.toSet());
        if (lastKeys == null) {
            lastKeys = new HashSet<>();
        }

        JSONArray properties = new JSONArray();
        //处理新增属性，也就是有的属性
        Set<String> createKeys = Sets.difference(lastKeys, preKeys);
        for (String createKey : createKeys) {
            JSONObject createProperty = new JSONObject();
            // lastObject is non-null here, since createKeys is empty when lastObject is null.
            Object createPropertyValue = lastObject.get(createKey);

            createProperty.put("name", createKey);
            createProperty.put("changeType", "ADD");
            createProperty.put("beforeValue", null);
            createProperty.put("afterValue", createPropertyValue == null ? null : createPropertyValue.toString());

            properties.add(createProperty);
        }
        //处理被删除的属性，也就是被删除的属性
        Set<String> deleteKeys = Sets.difference(preKeys, lastKeys);
        for (String deleteKey : deleteKeys) {
            JSONObject deleteProperty = new JSONObject();
            Object deletePropertyValue = preObject.get(deleteKey);

            deleteProperty.put("name", deleteKey);
            deleteProperty.put("changeType", "DELETE");
            deleteProperty.put("beforeValue", deletePropertyValue == null ? null : deletePropertyValue.toString());
            deleteProperty.put("afterValue", null);

            properties.add(deleteProperty);
        }
        //处理修改的属性，也就是有相同属性名称的内容
        Set<String> maybeModifyKeys = Sets.intersection(preKeys, lastKeys);
        for (String maybeModifyKey : maybeModifyKeys) {
            // Values are compared as their string forms, so 3 and "3" count as equal.
            String preValue = preObject == null ? null : preObject.getString(maybeModifyKey);
            String lastValue = lastObject == null ? null : lastObject.getString(maybeModifyKey);

            //由于preValue与lastValue内容可能为null，所以不要直接使用equals方法
            if (!StringUtils.equals(preValue, lastValue)) {
                JSONObject modifyProperty = new JSONObject();
                modifyProperty.put("name", maybeModifyKey);
                modifyProperty.put("changeType", "MODIFY");
                modifyProperty.put("beforeValue", preValue);
                modifyProperty.put("afterValue", lastValue);

                properties.add(modifyProperty);
            }
        }

        //提取对象型属性集合
        Set<Map.Entry<String, Object>> preItems = preEntris.stream().filter(item -> {
            Object value = item.getValue();
            return value != null && (value instanceof JSONObject);
        }).collect(Collectors.toSet());
        //对线对象最终变更，通过其id属性的有无进行新增、删除操作
        preKeys.clear();
        // A new set replaces the cleared one; only nested-object keys are compared from here on.
        preKeys = preItems.stream().map(item -> item.getKey()).collect(Collectors.toSet());

        //提取对象型属性的集合
        Set<Map.Entry<String, Object>> lastItems = lastEntris.stream().filter(item -> {
            Object value = item.getValue();
            return value != null && (value instanceof JSONObject);
        }).collect(Collectors.toSet());
        lastKeys.clear();
        lastKeys = lastItems.stream().map(item -> item.getKey()).collect(Collectors.toSet());

        //处理新增属性，也就是有的属性
        Set<String> createItemKeys = Sets.difference(lastKeys, preKeys);
        for (String createItemKey : createItemKeys) {
            if (lastObject == null) {
                continue;
            }
            JSONObject createItem = new JSONObject();
            JSONObject createItemObject = lastObject.getJSONObject(createItemKey);
            //属性无主键id，不做处理
            if (createItemObject == null || createItemObject.getString("id") == null) {
                continue;
            }

            //属性有主键id,以JavaBean对待
            createItem.put("name", createItemKey);
            createItem.put("changeType", "ADD");
            // Recursing with a null "before" side reports every property of the new nested object
            // as ADD.
            createItem.put("values", analysisProperties(null, createItemObject));

            properties.add(createItem);
        }
        //处理被删除的属性，也就是被删除的属性
        Set<String> deleteItemKeys = Sets.difference(preKeys, lastKeys);
        for (String deleteItemKey : deleteItemKeys) {
            if (preObject == null) {
                continue;
            }
            JSONObject deleteItem = new JSONObject();
            JSONObject deleteItemObject = preObject.getJSONObject(deleteItemKey);
            //属性无主键id，不做处理
            if (deleteItemObject == null || deleteItemObject.getString("id") == null) {
                continue;
            }

            //属性有主键id,则以javabean对待
            deleteItem.put("name", deleteItemKey);
            deleteItem.put("changeType", "DELETE");
            deleteItem.put("beforeValue", null);
            // Recursing with a null "after" side reports every property of the removed nested
            // object as DELETE.
            deleteItem.put("values", analysisProperties(deleteItemObject, null));

            properties.add(deleteItem);
        }

        //处理修改的属性，也就是有相同属性名称的内容
        Set<String> maybeModifyItemKeys = Sets.intersection(preKeys, lastKeys);
        for (String maybeModifyItemKey : maybeModifyItemKeys) {
            // Nested objects present on both sides are compared by their JSON text first, and only
            // recursed into when the text differs.
            JSONObject preValue = preObject == null ? new JSONObject() : preObject.getJSONObject(maybeModifyItemKey);
            JSONObject lastValue = lastObject == null ? new JSONObject() : lastObject.getJSONObject(maybeModifyItemKey);

            //比较两者的JSON字符串内容
            if (!StringUtils.equals(preValue.toJSONString(), lastValue.toJSONString())) {
                JSONObject modifyProperty = new JSONObject();
                modifyProperty.put("name", maybeModifyItemKey);
                modifyProperty.put("changeType", "MODIFY");
                modifyProperty.put("values", analysisProperties(preValue, lastValue));

                properties.add(modifyProperty);
            }
        }

        //提取数组型属性集合
        Set<Map.Entry<String, Object>> preArrays = preEntris.stream().filter(item -> {
            Object value = item.getValue();
            return value != null && (value instanceof JSONArray);
        }).collect(Collectors.toSet());
        preKeys.clear();
        preKeys = preArrays.stream().map(item -> item.getKey()).collect(Collectors.toSet());

        //提取数组型属性的集合
        Set<Map.Entry<String, Object>> lastArrays = lastEntris.stream().filter(item -> {
            Object value = item.getValue();
            return value != null && (value instanceof JSONArray);
        }).collect(Collectors.toSet());
        lastKeys.clear();
        lastKeys = lastArrays.stream().map(item -> item.getKey()).collect(Collectors.toSet());

        //处理新增属性，也就是有的属性
        Set<String> createArrayKeys = Sets.difference(lastKeys, preKeys);
        for (String createArrayKey : createArrayKeys) {
            if (lastObject == null) {
                continue;
            }
            JSONObject createItem = new JSONObject();
            JSONArray createItemObjects = lastObject.getJSONArray(createArrayKey);
            //数组为空，不做处理
            if (createItemObjects == null || CollectionUtils.isEmpty(createItemObjects)) {
                continue;
            }

            //数组中的各项按其id进行比对
            createItem.put("name", createArrayKey);
            createItem.put("changeType", "ADD");
            // Compared against an empty array, so every item of the new array is reported as NEW.
            createItem.put("values", analysisArrays(new JSONArray(), createItemObjects));

            properties.add(createItem);
        }
        //处理被删除的属性，也就是被删除的属性
        Set<String> deleteArrayKeys = Sets.difference(preKeys, lastKeys);
        for (String deleteArrayKey : deleteArrayKeys) {
            if (preObject == null) {
                continue;
            }
            JSONObject deleteItem = new JSONObject();
            JSONArray deleteItemObjects = preObject.getJSONArray(deleteArrayKey);
            //数组为空，不做处理
            if (deleteItemObjects == null || CollectionUtils.isEmpty(deleteItemObjects)) {
                continue;
            }

            //数组中的各项按其id进行比对
            deleteItem.put("name", deleteArrayKey);
            deleteItem.put("changeType", "DELETE");
            // Compared against an empty array, so every item of the removed array is reported as
            // DELETE.
            deleteItem.put("values", analysisArrays(deleteItemObjects, new JSONArray()));

            properties.add(deleteItem);
        }

        //处理修改的属性，也就是有相同属性名称的内容
        Set<String> maybeModifyArrayKeys = Sets.intersection(preKeys, lastKeys);
        for (String maybeModifyArrayKey : maybeModifyArrayKeys) {
            JSONArray preValue = preObject == null ? new JSONArray() : preObject.getJSONArray(maybeModifyArrayKey);
            JSONArray lastValue = lastObject == null ? new JSONArray() : lastObject.getJSONArray(maybeModifyArrayKey);

            //比较两者的JSON字符串内容
            if (!StringUtils.equals(preValue.toJSONString(), lastValue.toJSONString())) {
                JSONObject modifyProperty = new JSONObject();
                modifyProperty.put("name", maybeModifyArrayKey);
                modifyProperty.put("changeType", "MODIFY");
                modifyProperty.put("values", analysisArrays(preValue, lastValue));

                properties.add(modifyProperty);
            }
        }
        return properties;
    }

    /**
     * Matches array items by id: ids only before are DELETE, ids only after are NEW, and shared
     * ids are MODIFY when their properties differ. E.g. before ids {1,2} and after ids {2,3} give
     * DELETE 1, NEW 3 and a property diff for 2. Returns {"datas": [...]}, or null when there is
     * nothing to report.
     */
    private static JSONObject analysisArrays(JSONArray beforeItems, JSONArray afterItems) {
        JSONObject changeObjects = new JSONObject();

        Set<Object> beforeItemIdArrays = Sets.newHashSet();
        Set<Object> afterItemIdArrays = Sets.newHashSet();
        if (beforeItems != null) {
            // A JSONPath on an array projects the field from each item, giving the ids of all
            // items as a JSONArray.
            Object beforeItemArrayValue = JSONPath.eval(beforeItems, "$['id']");
            JSONArray beforeItemArray = null;
            if (beforeItemArrayValue instanceof JSONArray) {
                beforeItemArray = (JSONArray) beforeItemArrayValue;
            }
            // A non-array result leaves the set empty, so that side contributes no ids.
            beforeItemIdArrays = beforeItemArray == null ? Sets.newHashSet() : Sets.newHashSet(beforeItemArray.toArray());
        }
        if (afterItems != null) {
            Object afterItemArrayObject = JSONPath.eval(afterItems, "$['id']");
            JSONArray afterItemArray = null;
            if (afterItemArrayObject instanceof JSONArray) {
                afterItemArray = (JSONArray) afterItemArrayObject;
            }
            afterItemIdArrays = afterItemArray == null ? Sets.newHashSet() : Sets.newHashSet(afterItemArray.toArray());
        }

        //处理删除项
        Sets.SetView<Object> deleteIds = Sets.difference(beforeItemIdArrays, afterItemIdArrays);
        Set<JSONObject> deleteItems = Sets.newLinkedHashSet();
        if (deleteIds != null && !deleteIds.isEmpty()) {
            deleteIds.stream().forEach(itemId -> {
                // SPECIAL_EXPRESSION plus the id plus "')]" forms a filter such as $[?(@.id =
                // '5')]; the first match is taken as the item for that id.
                JSONArray items = (JSONArray) JSONPath.eval(beforeItems, SPECIAL_EXPRESSION + itemId + "')]");
                deleteItems.add(items.getJSONObject(0));
            });
        }
        //处理新增项
        Sets.SetView<Object> newIds = Sets.difference(afterItemIdArrays, beforeItemIdArrays);
        Set<JSONObject> newItems = Sets.newLinkedHashSet();
        if (newIds != null && !newIds.isEmpty()) {
            newIds.stream().forEach(itemId -> {
                JSONArray items = (JSONArray) JSONPath.eval(afterItems, SPECIAL_EXPRESSION + itemId + "')]");
                newItems.add(items.getJSONObject(0));
            });
        }
        //处理修改项
        Sets.SetView<Object> updateIds = Sets.intersection(afterItemIdArrays, beforeItemIdArrays);
        Set<JSONObject> updateItems = Sets.newLinkedHashSet();
        if (updateIds != null && !updateIds.isEmpty()) {
            updateIds.stream().forEach(itemId -> {
                // The "after" version is collected here; its "before" version is looked up again
                // by id in the update loop.
                JSONArray items = (JSONArray) JSONPath.eval(afterItems, SPECIAL_EXPRESSION + itemId + "')]");
                updateItems.add(items.getJSONObject(0));
            });
        }

        JSONArray datas = new JSONArray();
        if (deleteItems != null && !deleteItems.isEmpty()) {
            for (JSONObject deleteItem : deleteItems) {
                JSONObject deleteChange = new JSONObject();

                String id = deleteItem.getString("id");
                deleteChange.put("id", id);
                deleteChange.put("changeType", "DELETE");

                // Comparing against an empty object reports each scalar property of the removed
                // item as DELETE.
                JSONArray deletePropertiesChanges = analysisProperties(deleteItem, new JSONObject());
                deleteChange.put("properties", deletePropertiesChanges);

                datas.add(deleteChange);
            }
        }

        if (newItems != null && !newItems.isEmpty()) {
            for (JSONObject newItem : newItems) {
                JSONObject newChange = new JSONObject();

                String id = newItem.getString("id");
                newChange.put("id", id);
                // Items added to an array use changeType NEW, while added properties elsewhere use
                // ADD.
                newChange.put("changeType", "NEW");

                JSONArray newPropertiesChanges = analysisProperties(new JSONObject(), newItem);
                newChange.put("properties", newPropertiesChanges);

                datas.add(newChange);
            }
        }

        if (updateItems != null && !updateItems.isEmpty()) {
            for (JSONObject updateItem : updateItems) {
                JSONObject updateChange = new JSONObject();

                String id = updateItem.getString("id");
                // Finds the item with the same id in the "before" array so the two versions can be
                // diffed property by property.
                JSONArray beforeUpdateItems = (JSONArray) JSONPath.eval(beforeItems, SPECIAL_EXPRESSION + id + "')]");

                updateChange.put("id", id);
                updateChange.put("changeType", "MODIFY");

                JSONArray updatePropertiesChanges = analysisProperties(beforeUpdateItems.getJSONObject(0), updateItem);
                updateChange.put("properties", updatePropertiesChanges);

                // An item whose id matched but whose properties did not change is left out of the
                // result.
                if (!CollectionUtils.isEmpty(updatePropertiesChanges)) {
                    datas.add(updateChange);
                }
            }
        }

        if (!datas.isEmpty()) {
            changeObjects.put("datas", datas);
            return changeObjects;
        }
        return null;
    }

    /**
     * Calls one query method for the pre- or post-query and returns a whitelist copy of its
     * result, or null when the method returns null.
     */
    private Object invokeComponent(String queryComponent, String queryMethod, String returnFilter, Object inputParam) {
        Object targetBean = null;
        Class<?> sourceClass = null;

        boolean hasBean = true;
        try {
            // queryComponent is first treated as a bean name.
            targetBean = applicationContext.getBean(queryComponent);
        } catch (NoSuchBeanDefinitionException ex) {
            //不存在该bean
            hasBean = false;
        }

        if (hasBean) {
            // getUserClass unwraps a CGLIB proxy subclass, so the method lookup sees the class
            // that declares the query method.
            sourceClass = ClassUtils.getUserClass(targetBean);
        } else {
            ClassLoader classLoader = ClassUtils.getDefaultClassLoader();
            try {
                sourceClass = classLoader.loadClass(queryComponent);
            } catch (ClassNotFoundException e1) {
                // A failed class load is only logged; the null class then fails the lookup or the
                // checks below.
                LOGGER.error(e1.getMessage(), e1);
            }
            targetBean = applicationContext.getBean(sourceClass);
        }

        Validate.notNull(targetBean, "未找到指定的spring bean对象信息，请检查!!");
        Validate.notNull(sourceClass, "未找到指定的source class信息，请检查!!");

        // Picks the overload of that name with the fewest parameters; it is called with the single
        // input argument, so that overload must take exactly one.
        Method targetMethod = BeanUtils.findMethodWithMinimalParameters(sourceClass, queryMethod);
        Validate.notNull(targetMethod, "未找到指定的方法信息，请检查方法名[%s]的设定", queryMethod);

        Object value = null;
        try {
            // Reflection errors and exceptions thrown by the query method are logged and rethrown
            // as IllegalArgumentException, which aborts the log entry.
            value = targetMethod.invoke(targetBean, inputParam);
        } catch (RuntimeException | InvocationTargetException | IllegalAccessException ex) {
            LOGGER.error(ex.getMessage(), ex);
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        if (value == null) {
            return null;
        }
        Class<?> sourceUserClass = ClassUtils.getUserClass(value.getClass());
        // Only single-object results are supported; a collection return fails here instead of
        // being diffed.
        Validate.isTrue(!Collection.class.isAssignableFrom(sourceUserClass), "目前日志操作配置不支持对集合性质的批量操作方法进行日志配置，请重新配置!1");

        Object copyValue = null;
        if (StringUtils.isBlank(returnFilter)) {
            // With no filter, the result is copied with only the class and collection types passed
            // along.
            copyValue = nebulaToolkitService.copyObjectByWhiteList(value, sourceUserClass, HashSet.class, ArrayList.class);
        } else {
            // A filter such as "roles,org" is split on commas and each name is passed as an extra
            // argument to the copy.
            copyValue = nebulaToolkitService.copyObjectByWhiteList(value, sourceUserClass, HashSet.class, ArrayList.class, StringUtils.split(returnFilter, ","));
        }
        return copyValue;
    }

    /**
     * Returns the authenticated principal's name, or null when there is no security context or no
     * authentication.
     */
    private String getAccount() {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        if (securityContext == null) {
            return null;
        }
        Authentication authentication = securityContext.getAuthentication();
        if (authentication == null) {
            return null;
        }
        return authentication.getName();
    }

    /**
     * Fills the message template in order: {user}, {time} as yyyy-MM-dd HH:mm:ss, then {pre.path}
     * placeholders, then {last.path}. E.g. "{user} renamed {pre.name} to {last.name}" with account
     * u1 and names a and b becomes "u1 renamed a to b".
     */
    private String analysisExpression(String expression, String account, Date opTime, Object preObject, Object lastObject) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String opTimeValue = simpleDateFormat.format(opTime);

        String expressionResult = null;
        expressionResult = StringUtils.replace(expression, "{user}", account);
        expressionResult = StringUtils.replace(expressionResult, "{time}", opTimeValue);

        int startIndex = -1, endIndex = -1;
        // Each loop handles the first remaining placeholder and replaces every occurrence of that
        // exact text, so repeated placeholders cost one lookup.
        while ((startIndex = StringUtils.indexOf(expressionResult, "{pre.")) != -1) {
            // A template that references {pre.} fails here when the pre-query was not configured
            // or returned null.
            Validate.notNull(preObject, "在日志表达式中发现前置对象要求，但是前置查询得到的结果为null，请检查!!");
            endIndex = StringUtils.indexOf(expressionResult, "}", startIndex);
            Validate.isTrue(endIndex != -1, "错误的表达式{pre.#}");

            String preIncludeExpression = StringUtils.substring(expressionResult, startIndex, endIndex + 1);
            // Skips the five characters of "{pre." to get the dotted path, e.g. "{pre.org.name}"
            // gives "org.name".
            String preExpression = StringUtils.substring(expressionResult, startIndex + 5, endIndex);
            Object preExpressionValue = analysisValueByField(preObject, preExpression);
            expressionResult = StringUtils.replace(expressionResult, preIncludeExpression,
                    preExpressionValue == null ? "null" : preExpressionValue.toString());
        }
        while ((startIndex = StringUtils.indexOf(expressionResult, "{last.")) != -1) {
            Validate.notNull(lastObject, "在日志表达式中发现后置对象要求，但是后置查询得到的结果为null，请检查!!");
            endIndex = StringUtils.indexOf(expressionResult, "}", startIndex);
            Validate.isTrue(endIndex != -1, "错误的表达式{last.#}");

            String lastIncludeExpression = StringUtils.substring(expressionResult, startIndex, endIndex + 1);
            // Skips the six characters of "{last." to get the path.
            String lastExpression = StringUtils.substring(expressionResult, startIndex + 6, endIndex);
            Object lastExpressionValue = analysisValueByField(lastObject, lastExpression);
            expressionResult = StringUtils.replace(expressionResult, lastIncludeExpression,
                    lastExpressionValue == null ? "null" : lastExpressionValue.toString());
        }

        return expressionResult;
    }

    /**
     * Resolves a dotted getter path such as "org.name" against an object; a null start object
     * gives null.
     */
    private Object analysisValueByField(Object currentObject, String fieldNames) {
        if (currentObject == null) {
            return null;
        }

        // A blank path splits into an empty array, which the index check in the overload rejects.
        return this.analysisValueByField(currentObject, StringUtils.split(fieldNames, "."), 0);
    }

    /**
     * Recursive step: reads fieldNames[index] through its getter and continues from the result. It
     * stops early with null when an intermediate value is null.
     */
    private Object analysisValueByField(Object currentObject, String[] fieldNames, int index) {
        Validate.isTrue((index < fieldNames.length), "错误的属性顺序索引位置!!");

        //当前要查询的字段名
        String currentFieldName = fieldNames[index];
        //当前查询对象本身的类型
        Class<?> currentObjectClass = currentObject.getClass();
        // Collections are rejected at every step of the path, since there is no single element to
        // read from.
        Validate.isTrue(!Collection.class.isAssignableFrom(currentObjectClass), "表单式中的对象描述不支持“集合”，请检查!!");

        //通过该字段的getter方法获得该属性的value值
        Object currentValue = null;
        try {
            char[] chars = currentFieldName.toCharArray();
            // Subtracting 32 turns an ASCII lowercase first letter into uppercase, so "name" looks
            // up getName(); the field name must start with a lowercase ASCII letter, and only
            // public get-prefixed methods are found.
            chars[0] -= 32;

            Method getMethod = currentObjectClass.getMethod("get" + String.valueOf(chars));
            currentValue = getMethod.invoke(currentObject);
        } catch (RuntimeException | InvocationTargetException | NoSuchMethodException | IllegalAccessException ex) {
            // Only the message is logged and carried over; the original exception is not attached
            // as the cause.
            LOGGER.error(ex.getMessage());
            throw new IllegalArgumentException(ex.getMessage());
        }

        // Recursion ends at the last path segment or at the first null value.
        if (index != (fieldNames.length - 1) && currentValue != null) {
            return analysisValueByField(currentValue, fieldNames, index + 1);
        }
        return currentValue;
    }

    /**
     * Lets handLogger rethrow checked throwables from proceed() unchanged without declaring them.
     */
    @SuppressWarnings("all")
    private static class Rethrower {
        /*
         * Rethrows <code>exception</code> without declaring it, using an
         * unchecked cast to a generic throwable type.
         *
         * @param exception the throwable to rethrow.
         */
        public static void rethrow(Throwable exception) {
            // The cast to a type parameter is unchecked and erased at runtime, so the original
            // throwable is thrown as it is.
            class CheckedExceptionRethrower<T extends Throwable> {
                @SuppressWarnings("unchecked")
                private void rethrow(Throwable exception) throws T {
                    throw (T) exception;
                }
            }
            // Instantiating with RuntimeException makes the call's throws clause unchecked for the
            // compiler, while the thrown object keeps its real type.
            new CheckedExceptionRethrower<RuntimeException>().rethrow(exception);
        }
    }
}
