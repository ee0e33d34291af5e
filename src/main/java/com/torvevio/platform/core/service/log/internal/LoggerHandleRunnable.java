/*
 * Builds a persisted operation-log record from a notification message and, when that message asks
 * for it, attaches a field-by-field before/after diff. run copies the message fields into a
 * LoggerInfoEntity and calls doCompare if comparison is requested. doCompare turns both objects
 * into fastjson trees and diffs them with analysisProperties, which recurses into nested objects
 * and hands arrays to analysisArrays. The diff is written as a text file, and the file's path and
 * name are put on the entity before it is stored. Both setters must be called before run, since
 * run reads the message and account set through them.
 */
package com.torvevio.platform.core.service.log.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.torvevio.platform.core.entity.log.LoggerInfoEntity;
import com.torvevio.platform.core.service.LoggerInfoEntityService;
import com.torvevio.platform.core.service.log.LoggerHandler;
import com.torvevio.platform.core.service.log.aspect.NebulaLoggerHandle;
import com.torvevio.platform.core.service.log.pojo.LoggerNotifyPojo;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.CollectionUtils;

/**
 * 日志处理类
 */
public class LoggerHandleRunnable implements LoggerHandler {
	/**
	 * The logger is created under the NebulaLoggerHandle category, so errors from this class
	 * appear under that name in the log output.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(NebulaLoggerHandle.class);
	
	/**
	 * Prefix of a JSONPath filter. Callers append an id and "')]", so id 7 yields $[?(@.id =
	 * '7')], which selects the array elements whose id matches.
	 */
	private static final String SPECIAL_EXPRESSION = "$[?(@.id = '";

	/**
	 * 日志信息通知报文
	 */
	private LoggerNotifyPojo loggerNotifyPojo;

	/**
	 * 系统操作员账号
	 */
	private String opAccount;

	/**
	 * Stores the generated diff file. Autowired fields are filled only when Spring manages the
	 * instance.
	 */
	@Autowired
	private VenusFileService venusFileService;

	/**
	 * Marked lazy, so Spring injects a proxy and resolves the real service on first use.
	 */
	@Autowired
	@Lazy
	private LoggerInfoEntityService loggerInfoService;

	/**
	 * Steps run in a fixed order: copy the message fields, optionally diff, then persist. The diff
	 * step sets relativePath and fileName on the entity, so it must come before create.
	 */
	@Override
	public void run() {
		// 从通知报文获取属性值
		Object preObject = loggerNotifyPojo.getPreObject();
		Object lastObject = loggerNotifyPojo.getLastObject();
		String type = loggerNotifyPojo.getType();
		String module = loggerNotifyPojo.getModule();

		// 组织日志数据存储对象
		LoggerInfoEntity loggerInfo = new LoggerInfoEntity();
		loggerInfo.setAccount(loggerNotifyPojo.getAccount());							//操作员账号
		loggerInfo.setOprtorName(loggerNotifyPojo.getOprtorName());						//操作员名称
		loggerInfo.setModuleDisplayName(loggerNotifyPojo.getModuleDisplayName());		//模块名称
		loggerInfo.setPosition(loggerNotifyPojo.getPosition());							//职位
		loggerInfo.setModule(module);													//模块	
		loggerInfo.setType(type);														//操作类型
		loggerInfo.setMsg(loggerNotifyPojo.getMsg());									//日志描述	
		loggerInfo.setOpId(loggerNotifyPojo.getOpId());									//操作对象ID
		loggerInfo.setOpTime(loggerNotifyPojo.getOpTime());								//操作时间
		loggerInfo.setIpAddress(loggerNotifyPojo.getIpAddress());						//ip地址
		loggerInfo.setPageName(loggerNotifyPojo.getPageName());							//页面名称
		// The creating account comes from setOpAccount, not from the message, so the two can
		// differ.
		loggerInfo.setCreateAccount(this.opAccount);									//写日志的操作员ID

		// 对比调整前后的数据，并将内容写入文件，保存
		if (loggerNotifyPojo.getCompare()) {
			// The id of the operated object is passed on only to form the diff file name.
			this.doCompare(loggerInfo, preObject, lastObject, module,
					loggerNotifyPojo.getOpId());
		}

		// 真正的进行日志的存储
		loggerInfoService.create(loggerInfo);
	}
	
	/**
	 * Builds the change list between the two objects, stores it as a UTF-8 JSON file, and records
	 * where it went on loggerInfo. Either object may be null; a null side is treated as having no
	 * properties.
	 */
	private void doCompare(LoggerInfoEntity loggerInfo, Object preObject, Object lastObject,
			String module, Object pkValue) {
		JSONObject preJsonObject = null;
		if (preObject != null) {
			preJsonObject = (JSONObject) JSONObject.toJSON(preObject);
		}
		// 解决在实体转JSONObject的时候，Date数据处理问题
		if (lastObject != null) {
			// Rewrites every java.util.Date field of lastObject in place as a Timestamp, so the
			// caller's object is changed. Only fields declared on the runtime class are visited,
			// not inherited ones, and preObject is not rewritten.
			Class<?> c = lastObject.getClass();
			Field[] fs = c.getDeclaredFields();
			try {
				for (Field f : fs) {
					f.setAccessible(true);
					Object o = f.get(lastObject);
					if (o instanceof Date) {
						f.set(lastObject, new Timestamp(((Date) o).getTime()));
					}
				}
			} catch (IllegalAccessException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		JSONObject lastJsonObject = null;
		if (lastObject != null) {
			lastJsonObject = (JSONObject) JSONObject.toJSON(lastObject);
		}
		// 对比JSON
		JSONArray compareResults = LoggerHandleRunnable.analysisProperties(preJsonObject, lastJsonObject);
		
		// Guards the serialisation below; an empty diff is still written as the file content "[]".
		if (compareResults == null) {
			compareResults = new JSONArray();
		}
		byte[] contents;
		try {
			// UTF-8 is a charset every JVM must support, so this catch only rethrows as an
			// unchecked exception.
			contents = compareResults.toJSONString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		// The name depends on module, the operated object's id and a random unique part, so two
		// compares of the same object never share a name.
		String fileName = StringUtils.join("_op_log_", module, "_", pkValue, "_", UUID.randomUUID().toString(), ".txt");
		Date nowDate = new Date();
		// Files are grouped into one folder per day of the current system date.
		String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
		// nextInt(100) is 0..99 and % 10 reduces it to one of ten buckets, e.g. 57 gives
		// "/oplog/<yyyyMMdd>/7", which spreads a day's files over ten subfolders.
		String relativePath = StringUtils.join("/oplog/", folderName, "/",
				new Random().nextInt(100) % 10);
		// The same generated name is passed as both name arguments. The entity is updated only
		// after saveFile returns, so a failing save leaves it without a path.
		venusFileService.saveFile(relativePath, fileName, fileName, contents);
		loggerInfo.setRelativePath(relativePath);
		loggerInfo.setFileName(fileName);
	}

	/**
	 * 本方法实际上已经开始做对象差异的计算了，这是一个复杂度无比高的算法。
	 * <p>
	 * 如果处于递归调用中，无论是前或者后的逻辑为null，都按照“不存在”进行处理，如果递归一开始的前或者后的逻辑为null，请自行处理。
	 *
	 * @param preObject  操作开始之前的业务逻辑
	 * @param lastObject 操作结束之后的业务逻辑
	 * @return 返回完整的修改信息列表
	 */
	private static JSONArray analysisProperties(JSONObject preObject, JSONObject lastObject) {
		// Only plain values pass this filter: non-null values that are neither objects nor arrays.
		// A key whose value is null counts as absent, so "a" becoming null is reported as DELETE
		// rather than MODIFY.
		Set<Map.Entry<String, Object>> preEntris = preObject == null ? new HashSet<>() : preObject.entrySet(), preProperties = preEntris
				.stream()
				.filter((item) -> {
					Object value = item.getValue();
					return (value != null && !(value instanceof JSONObject) && !(value instanceof JSONArray));
				}).collect(Collectors.toSet());
		Set<String> preKeys = preProperties.stream().map(Map.Entry::getKey).collect(Collectors.toSet());
		if (preKeys == null) {
			preKeys = new HashSet<>();
		}
		Set<Map.Entry<String, Object>> lastEntris = lastObject == null ? new HashSet<>() : lastObject.entrySet(), lastProperties = lastEntris
				.stream().filter((item) -> {
					Object value = item.getValue();
					return (value != null && !(value instanceof JSONObject) && !(value instanceof JSONArray));
				}).collect(Collectors.toSet());
		Set<String> lastKeys = lastProperties.stream().map(Map.Entry::getKey).collect(Collectors.toSet());
		if (lastKeys == null) {
			lastKeys = new HashSet<>();
		}

		JSONArray properties = new JSONArray();
		// 首先会进行删除和新增的对比，如果有新的属性被添加入lastObject中，那么就应该被视为新增
		Set<String> createKeys = Sets.difference(lastKeys, preKeys);
		// Each ADD entry carries name, changeType, a null beforeValue and the new value's
		// toString.
		for (String createKey : createKeys) {
			JSONObject createProperty = new JSONObject();
			Object createPropertyValue = lastObject.get(createKey);
			createProperty.put("name", createKey);
			createProperty.put("changeType", "ADD");
			createProperty.put("beforeValue", null);
			createProperty.put("afterValue", createPropertyValue == null ? null : createPropertyValue.toString());
			properties.add(createProperty);
		}

		// 如果有新的属性从preObject中被删除，那么它应该被视作删除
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

		// 大部分时候的比较，如果属性值发生了变化，那么视为修改过了
		Set<String> maybeModifyKeys = Sets.intersection(preKeys, lastKeys);
		// Values are compared through their string forms, so an Integer 1 before and a String "1"
		// after give equal strings and produce no entry.
		for (String maybeModifyKey : maybeModifyKeys) {
			String preValue = preObject == null ? null : preObject.getString(maybeModifyKey),
					lastValue = lastObject == null ? null : lastObject.getString(maybeModifyKey);
			if (!StringUtils.equals(preValue, lastValue)) {
				JSONObject modifyProperty = new JSONObject();
				modifyProperty.put("name", maybeModifyKey);
				modifyProperty.put("changeType", "MODIFY");
				modifyProperty.put("beforeValue", preValue);
				modifyProperty.put("afterValue", lastValue);
				properties.add(modifyProperty);
			}
		}

		/**
		 * 接下来的部分非常重要，我们必须要取出所有的属性值是JSONObject的对象，然后重新比较一次，这个地方是非常容易出现逻辑疏漏的
		 */
		Set<Map.Entry<String, Object>> preItems = preEntris.stream()
				.filter((item) -> {
					Object value = item.getValue();
					return (value != null && value instanceof JSONObject);
				}).collect(Collectors.toSet());
		// The earlier difference and intersection sets are live views over these key sets.
		// Clearing here is harmless only because the loops over those views have already finished.
		preKeys.clear();
		preKeys = preItems.stream().map(Map.Entry::getKey).collect(Collectors.toSet());

		Set<Map.Entry<String, Object>> lastItems = lastEntris.stream()
				.filter((item) -> {
					Object value = item.getValue();
					return (value != null && value instanceof JSONObject);
				}).collect(Collectors.toSet());
		lastKeys.clear();
		lastKeys = lastItems.stream().map(Map.Entry::getKey).collect(Collectors.toSet());

		// 如果有新的对象属性被添入到lastObject中，那么我们的系统应该会将它视为一个新增逻辑来看
		Set<String> createItemKeys = Sets.difference(lastKeys, preKeys);
		// A key whose value changes kind, such as a scalar before and an object after, appears as
		// a scalar DELETE above and as an object ADD here.
		for (String createItemKey : createItemKeys) {
			if (lastObject == null) {
				// 此处出现lastObject为null，理论上不存在的吧？
				continue;
			}
			JSONObject createItem = new JSONObject();
			JSONObject createItemObject = lastObject.getJSONObject(createItemKey);
			// A nested object counts as added only if it has a non-null "id". Its own fields are
			// listed by recursing with a null before side, so every plain value becomes an ADD.
			if (createItemObject != null && createItemObject.getString("id") != null) {
				createItem.put("name", createItemKey);
				createItem.put("changeType", "ADD");
				createItem.put("values", LoggerHandleRunnable.analysisProperties(null, createItemObject));
				properties.add(createItem);
			}
		}

		// 如果有新的对象属性从preObject中被删除，那么它应该被视为一次删除操作
		Set<String> deleteItemKeys = Sets.difference(preKeys, lastKeys);
		for (String deleteItemKey : deleteItemKeys) {
			if (preObject == null) {
				// 此处可能存在preObject为null的情况，理论上存在的吧？
				continue;
			}
			JSONObject deleteItem = new JSONObject();
			JSONObject deleteItemObject = preObject.getJSONObject(deleteItemKey);
			if (deleteItemObject != null && deleteItemObject.getString("id") != null) {
				deleteItem.put("name", deleteItemKey);
				deleteItem.put("changeType", "DELETE");
				deleteItem.put("beforeValue", null);
				deleteItem.put("values", LoggerHandleRunnable.analysisProperties(deleteItemObject, null));
				properties.add(deleteItem);
			}
		}

		// 重要！有可能会对比出对象属性的改变！这个时候，会采用“toJSONString”方法做一次比较，以便于确定是否the same object
		Set<String> maybeModifyItemKeys = Sets.intersection(preKeys, lastKeys);
		for (String maybeModifyItemKey : maybeModifyItemKeys) {
			// The nested objects are compared by their serialised JSON text; only when that
			// differs does the recursion produce a MODIFY entry with the inner changes in
			// "values".
			JSONObject preValue = preObject == null ? new JSONObject() : preObject.getJSONObject(maybeModifyItemKey), lastValue = lastObject == null
					? new JSONObject() : lastObject.getJSONObject(maybeModifyItemKey);
			if (!StringUtils.equals(preValue.toJSONString(), lastValue.toJSONString())) {
				JSONObject modifyProperty = new JSONObject();
				modifyProperty.put("name", maybeModifyItemKey);
				modifyProperty.put("changeType", "MODIFY");
				modifyProperty.put("values", LoggerHandleRunnable.analysisProperties(preValue, lastValue));
				properties.add(modifyProperty);
			}
		}

		/**
		 * 接下来是最后的部分，需要寻找出JSONArray属性，并且做出新增、删除、以及修改的对比才行。
		 */
		Set<Map.Entry<String, Object>> preArrays = preEntris.stream()
				.filter((item) -> {
					Object value = item.getValue();
					return (value != null && value instanceof JSONArray);
				}).collect(Collectors.toSet());
		preKeys.clear();
		preKeys = preArrays.stream().map(Map.Entry::getKey).collect(Collectors.toSet());

		Set<Map.Entry<String, Object>> lastArrays = lastEntris.stream()
				.filter((item) -> {
					Object value = item.getValue();
					return (value != null && value instanceof JSONArray);
				}).collect(Collectors.toSet());
		lastKeys.clear();
		lastKeys = lastArrays.stream().map(Map.Entry::getKey).collect(Collectors.toSet());

		// 如果有新的JSON数组属性添加到了lastObject中，那么我们认为该数组“新增”的数据，都是发生在这个属性里面
		Set<String> createArrayKeys = Sets.difference(lastKeys, preKeys);
		// Added and removed array properties are expanded element by element through
		// analysisArrays, with an empty array on the missing side.
		for (String createArrayKey : createArrayKeys) {
			if (lastObject == null) {
				// 此处出现lastObject为null，理论上不存在的吧？
				continue;
			}
			JSONObject createItem = new JSONObject();
			JSONArray createItemObjects = lastObject.getJSONArray(createArrayKey);
			// An added array with no elements produces no entry at all.
			if (createItemObjects == null || CollectionUtils.isEmpty(createItemObjects)) {
				continue;
			}
			createItem.put("name", createArrayKey);
			createItem.put("changeType", "ADD");
			createItem.put("values", LoggerHandleRunnable.analysisArrays(new JSONArray(), createItemObjects));
			properties.add(createItem);
		}

		// 同样的，如果有JSON数组属性是在preObject中被删除了，那么我们记录了一次“删除”的事件
		Set<String> deleteArrayKeys = Sets.difference(preKeys, lastKeys);
		for (String deleteArrayKey : deleteArrayKeys) {
			if (preObject == null) {
				// 此处可能存在preObject为null的情况，理论上存在的吧？
				continue;
			}
			JSONObject deleteItem = new JSONObject();
			JSONArray deleteItemObjects = preObject.getJSONArray(deleteArrayKey);
			if (deleteItemObjects == null || CollectionUtils.isEmpty(deleteItemObjects)) {
				continue;
			}
			deleteItem.put("name", deleteArrayKey);
			deleteItem.put("changeType", "DELETE");
			deleteItem.put("values", LoggerHandleRunnable.analysisArrays(deleteItemObjects, new JSONArray()));
			properties.add(deleteItem);
		}

		// 得对比JSON数组出来
		Set<String> maybeModifyArrayKeys = Sets.intersection(preKeys, lastKeys);
		for (String maybeModifyArrayKey : maybeModifyArrayKeys) {
			JSONArray preValue = preObject == null ? new JSONArray() : preObject.getJSONArray(maybeModifyArrayKey), lastValue = lastObject == null
					? new JSONArray() : lastObject.getJSONArray(maybeModifyArrayKey);
			// Arrays are diffed only when their JSON text differs, so a change in element order
			// alone also triggers a comparison by id.
			if (!StringUtils.equals(preValue.toJSONString(), lastValue.toJSONString())) {
				JSONObject modifyProperty = new JSONObject();
				modifyProperty.put("name", maybeModifyArrayKey);
				modifyProperty.put("changeType", "MODIFY");
				modifyProperty.put("values", LoggerHandleRunnable.analysisArrays(preValue, lastValue));
				properties.add(modifyProperty);
			}
		}
		return properties;
	}
	
	/**
	 * 本方法是用于比较JSON数组的
	 */
	private static JSONArray analysisArrays(JSONArray beforeItems, JSONArray afterItems) {
		//1.准备beforeItem的ID数组
		Set<Object> beforeItemIdArrays = Sets.newHashSet();
		Set<Object> afterItemIdArrays  = Sets.newHashSet();
		
		if(beforeItems != null) {
			// Evaluating $['id'] on the array collects the id of each element. Only a JSONArray
			// result is used; anything else leaves the id set empty, so every element on that side
			// is ignored.
			Object beforeItemArrayValue = JSONPath.eval(beforeItems, "$['id']");
			JSONArray beforeItemArray = null;
			if(beforeItemArrayValue instanceof JSONArray) {
				beforeItemArray = (JSONArray) beforeItemArrayValue;
			}
			beforeItemIdArrays = beforeItemArray != null?Sets.newHashSet(beforeItemArray.toArray()):Sets.newHashSet();
		}
		if(afterItems != null) {
			Object afterItemArrayObject = JSONPath.eval(afterItems, "$['id']");
			JSONArray afterItemArray = null;
			if(afterItemArrayObject instanceof JSONArray) {
				afterItemArray = (JSONArray) afterItemArrayObject;
			}
			afterItemIdArrays = afterItemArray!=null?Sets.newHashSet(afterItemArray.toArray()):Sets.newHashSet();
		}
		
		//2.首先从beforeItems中抽取afterItems中没有的数据，这就应该被视为一个删除，
		//要注意这个时候放入可能是重复的对象，所以我们要使用LinkedHashSet来做顺序——是否重复的校验
		Set<Object> deleteIds = Sets.difference(beforeItemIdArrays, afterItemIdArrays);
		Set<JSONObject> deleteItems = Sets.newLinkedHashSet();
		if(deleteIds!=null && deleteIds.isEmpty() == false) {
			deleteIds.stream().forEach((itemId) -> {
				// Fetches the elements of the before array whose id matches and keeps only the
				// first, so elements sharing an id are reported once.
				JSONArray items = (JSONArray) JSONPath.eval(beforeItems, SPECIAL_EXPRESSION + (itemId) + "')]");
				deleteItems.add(items.getJSONObject(0));
			});
		}
		
		//3.然后从afterItems中抽取beforeItems中没有的数据，这就应该被视作是一个新增操作了。
		//要注意这个时候放入可能是重复的对象，所以我们要使用LinkedHashSet来做顺序——是否重复的校验
		Set<Object> newIds = Sets.difference(afterItemIdArrays, beforeItemIdArrays);
		Set<JSONObject> newItems = Sets.newLinkedHashSet();
		if(newIds!=null && newIds.isEmpty() == false) {
			newIds.stream().forEach((itemId) -> {
				JSONArray items = (JSONArray) JSONPath.eval(afterItems, SPECIAL_EXPRESSION + (itemId) + "')]");
				newItems.add(items.getJSONObject(0));
			});
		}
		
		//4.最后是两个数组中都存在的数据，这些数据需要逐一对比差异
		Set<Object> updateIds = Sets.intersection(afterItemIdArrays, beforeItemIdArrays);
		Set<JSONObject> updateItems = Sets.newLinkedHashSet();
		if(updateIds!=null && updateIds.isEmpty() == false) {
			updateIds.stream().forEach((itemId) -> {
				// Elements present on both sides are taken from the after array; their before
				// versions are looked up again in step 7.
				JSONArray items = (JSONArray) JSONPath.eval(afterItems, SPECIAL_EXPRESSION + (itemId) + "')]");
				updateItems.add(items.getJSONObject(0));
			});
		}
		
		JSONArray datas = new JSONArray();
		//5.读取deleteItems；
		if(deleteItems!=null && deleteItems.isEmpty() == false) {
			for(JSONObject deleteItem : deleteItems) {
				JSONObject deleteChange = new JSONObject();
				// The id is stored as a string in each change entry, whatever its JSON type in the
				// element.
				String id = deleteItem.getString("id");
				deleteChange.put("id", id);
				deleteChange.put("changeType", "DELETE");
				JSONArray deletePropertiesChanges = analysisProperties(deleteItem, new JSONObject());
				deleteChange.put("properties", deletePropertiesChanges);
				datas.add(deleteChange);
			}
		}
		
		//6.读取newItems
		if(newItems!=null && newItems.isEmpty() == false) {
			for(JSONObject newItem : newItems) {
				JSONObject newChange = new JSONObject();
				String id = newItem.getString("id");
				newChange.put("id", id);
				// Added array elements are tagged "NEW", while added properties in
				// analysisProperties use "ADD", so a reader of the file must accept both.
				newChange.put("changeType", "NEW");
				JSONArray newPropertiesChanges = analysisProperties(new JSONObject(), newItem);
				newChange.put("properties", newPropertiesChanges);
				datas.add(newChange);
			}
		}
		
		//7.读取updateItems，此处最复杂，需要全部比较；
		if(updateItems!=null && updateItems.isEmpty() == false) {
			for(JSONObject updateItem : updateItems) {
				JSONObject updateChange = new JSONObject();
				String id = updateItem.getString("id");
				// Finds the before version of the element by the same id filter and diffs it
				// against the after version. Only the first match is used.
				JSONArray beforeUpdateItems = (JSONArray) JSONPath.eval(beforeItems, SPECIAL_EXPRESSION + (id) + "')]");
				updateChange.put("id", id);
				updateChange.put("changeType", "MODIFY");
				JSONArray updatePropertiesChanges = analysisProperties(beforeUpdateItems.getJSONObject(0), updateItem);
				updateChange.put("properties", updatePropertiesChanges);
				// Elements whose properties show no differences are left out, so the result lists
				// only elements that actually changed.
				if(CollectionUtils.isEmpty(updatePropertiesChanges)) {
					continue;
				}
				datas.add(updateChange);
			}
		}
		return datas;
	}

	@Override
	public void setOpAccount(String opAccount) {
		this.opAccount = opAccount;
	}

	@Override
	public void setLoggerNotifyPojo(LoggerNotifyPojo loggerNotifyPojo) {
		this.loggerNotifyPojo = loggerNotifyPojo;
	}
}
