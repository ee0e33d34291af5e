/*
 * Stores change logs for form instances and undoes the changes they record. create writes each
 * log's JSON body to the file service under a per-day folder and saves the entity with that file
 * location, and findContentById reads and parses the body again. Recovery undoes either only the
 * newest log of an instance (single step) or every log after a chosen activity (batch, with the
 * log list built by analysisActivityLogs). Both paths follow one pipeline: load the current data
 * as JSON, apply recoveryByStep to a copy, strip ids of child rows with no current counterpart
 * through defineDiff, write the result back, then delete the undone logs. For static templates the
 * write-back rebuilds the persistent object through the convertJSONToObject methods and calls the
 * logged update method by reflection; dynamic data goes through DynamicInstanceService. The
 * validate methods run a recovery and then always throw, so the surrounding transaction rolls back
 * and the call acts as a trial run.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;
import com.torvevio.platform.kuiper.entity.InstanceActivityEntity;
import com.torvevio.platform.kuiper.entity.InstanceActivityLogEntity;
import com.torvevio.platform.kuiper.entity.InstanceEntity;
import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.entity.TemplateGroupEntity;
import com.torvevio.platform.kuiper.entity.TemplateItemEntity;
import com.torvevio.platform.kuiper.entity.TemplatePropertyEntity;
import com.torvevio.platform.kuiper.entity.TemplateRelationEntity;
import com.torvevio.platform.kuiper.service.DynamicInstanceService;
import com.torvevio.platform.kuiper.service.TemplateService;
import com.torvevio.platform.kuiper.starter.common.enums.FormTemplateTypeEnum;
import com.torvevio.platform.kuiper.starter.common.enums.RelationsTypeEnum;
import com.torvevio.platform.kuiper.starter.repository.InstanceActivityLogRepository;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityLogService;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityService;
import com.torvevio.platform.kuiper.starter.service.KuiperToolkitService;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatFlagsException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * 实例活动日志记录日志服务实现类
 *
 */
@Service("InstanceActivityLogServiceImpl")
public class InstanceActivityLogServiceImpl implements InstanceActivityLogService {
	
	/**
	 * Reloads templates by id for the recovery paths, which then read the template's property,
	 * relation, item and group sets.
	 */
	@Autowired
	private TemplateService templateService;
	/**
	 * Reads and updates dynamic form data as JSON, keyed by form instance id.
	 */
	@Autowired
	private DynamicInstanceService dynamicInstanceService;
	/**
	 * Resolves activities by id and lists the activities of an instance; batch recovery depends on
	 * the iteration order of that list.
	 */
	@Autowired
	private InstanceActivityService instanceActivityService;
	/**
	 * Holds the log entities, whose JSON bodies live in files; findTopByInstanceId yields the only
	 * log id that single-step recovery accepts.
	 */
	@Autowired
	private InstanceActivityLogRepository instanceActivityLogRepository;
	/**
	 * Writes and reads the JSON body of each log by relative path and file name.
	 */
	@Autowired
	private VenusFileService venusFileService;
	/**
	 * Maps a logged query service name to the interface whose bean is invoked for both query and
	 * update.
	 */
	@Autowired
	private ServicableMethodService servicableMethodService;
	/**
	 * Supplies the class loader for template class names and resolves service beans by interface
	 * type.
	 */
	@Autowired
	private ApplicationContext applicationContext;
	/**
	 * Supplies the application name stamped on each new log.
	 */
	@Autowired
	private PlatformContext platformContext;
	/**
	 * Builds property white lists from a template and copies a business object restricted to them.
	 */
	@Autowired
	@Qualifier("KuiperToolkitService")
	private KuiperToolkitService kuiperToolkitService;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(InstanceActivityLogServiceImpl.class);

	/**
	 * JSONPath to a log's properties array; group and item conversion also reuse it as a pattern
	 * by replacing the word properties, so property name address yields $['address'].
	 */
	private static final String PROPERTIES = "$['properties']";
	/**
	 * Key that names the target field in every property, relation, item and group log entry.
	 */
	private static final String PROPERTY_NAME = "propertyName";
	/**
	 * JSONPath to a log's relations array.
	 */
	private static final String RELATIONS = "$['relations']";
	
	@Override
	@Transactional
	public InstanceActivityLogEntity create(InstanceActivityLogEntity instanceActivityLog, JSONObject log) {
		// The entity, its creator and a non-null log JSON are required; the id must be blank, and
		// is then set to null so a new row is saved.
		Validate.notNull(instanceActivityLog, "进行保存操作时，日志描述对象必须传入!!");
		String id = instanceActivityLog.getId();
		Validate.isTrue(StringUtils.isBlank(id), "进行保存操作是，日志描述对象的id编号不能有值");
		instanceActivityLog.setId(null);

		InstanceActivityEntity instanceActivity = instanceActivityLog.getInstanceActivity();
		Validate.notNull(instanceActivity, "进行保存时，关联的实例活动信息必须传入");
		String instanceActivityId = instanceActivity.getId();
		Validate.isTrue(StringUtils.isNotBlank(instanceActivityId), "进行保存时，关联的实例活动编号信息必须传入!!");
		
		// The referenced activity must exist in storage, not only carry an id.
		InstanceActivityEntity currentInstanceActivity = instanceActivityService.findById(instanceActivityId);
		Validate.notNull(currentInstanceActivity, "未找到当前活动日志对应的实例活动信息，请检查传参!!");
		
		String creator = instanceActivityLog.getCreator();
		Validate.notBlank(creator, "进行保存操作时，必须传入创建者信息!!");
		
		Date nowDate = new Date();
		
		// Bodies are spread into folders by day and by a digit from 0 to 9, giving paths shaped
		// like /activityLog/<yyyyMMdd>/7; the random UUID name keeps files in one folder apart.
		String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
		String subSystem = "activityLog";
		String relativePath = StringUtils.join(new Serializable[]{
			"/",  subSystem, "/", folderName, "/", new Random().nextInt(100) % 10
		});
		
		String fileName = StringUtils.join(new String[]{
			UUID.randomUUID().toString(), ".json"
		});
		// The file is written before the entity is saved; the bytes use the platform default
		// charset, the same one findContentById decodes with.
		venusFileService.saveFile(
			relativePath, fileName, fileName, log.toJSONString().getBytes()
		);
		
		instanceActivityLog.setCreateTime(new Date());
		instanceActivityLog.setRelativePath(relativePath);
		instanceActivityLog.setFileName(fileName);
		
		// Only the storage location, creation time and application name are set here; every other
		// field comes from the caller's entity.
		instanceActivityLog.setProjectName(this.platformContext.getAppName());
		instanceActivityLogRepository.save(instanceActivityLog);
		
		return instanceActivityLog;
	}

	@Override
	public Set<InstanceActivityLogEntity> findDetailsByInstanceActivity(String instanceActivityId) {
		// A blank id yields an empty set without querying.
		if (StringUtils.isBlank(instanceActivityId)) {
			return Sets.newHashSet();
		}
		return this.instanceActivityLogRepository.findDetailsByInstanceActivity(instanceActivityId);
	}
	
	@Override
	public InstanceActivityLogEntity findDetailsById(String instanceActivityLogId) {
		// A blank id yields null without querying.
		if (StringUtils.isBlank(instanceActivityLogId)) {
			return null;
		}
		return instanceActivityLogRepository.findDetailsById(instanceActivityLogId);
	}
	
	@Override
	public JSONObject findContentById(String instanceActivityLogId) {
		// Returns null for a blank id, an unknown log, or a missing or empty file; otherwise the
		// whole file is parsed as one JSON object.
		if (StringUtils.isBlank(instanceActivityLogId)) {
			return null;
		}
		InstanceActivityLogEntity currentLog = instanceActivityLogRepository.findDetailsById(instanceActivityLogId);
		if (currentLog == null) {
			return null;
		}
		String relativePath = currentLog.getRelativePath();
		String fileName = currentLog.getFileName();
		byte[] contents = venusFileService.readFileContent(relativePath, fileName);
		if (contents == null || contents.length == 0) {
			return null;
		}
		return JSON.parseObject(new String(contents));
	}
	
	@Override
	public String findTopByInstanceId(String instanceId) {
		// Returns the id of the newest log of the instance as the repository defines it, or null
		// for a blank id.
		if (StringUtils.isBlank(instanceId)) {
			return null;
		}
		return instanceActivityLogRepository.findTopByInstanceId(instanceId);
	}

	/**
	 * Trial run of single-step recovery: a failure propagates as its own RuntimeException, and
	 * success still ends in IllegalStateException, so with rollbackOn Exception no write-back or
	 * log deletion survives.
	 */
	@Transactional(rollbackOn = Exception.class)
	@Override
	public void validateRecoveryByInstanceActivityLogId(String instanceActivityLogId) {
		try {
			// Called on this, so the recovery runs inside this method's transaction.
			this.recoveryByInstanceActivityLogId(instanceActivityLogId);
		} catch (RuntimeException e) {
			throw e;
		}
		// Reached only when recovery succeeded, so this exception type signals success to the
		// caller.
		throw new IllegalStateException();
	}

	/**
	 * Undoes exactly one log, which must be the newest of its instance, and returns the restored
	 * data; the log entity is deleted once the write-back returns.
	 */
	@Transactional
	@Override
	public JSONObject recoveryByInstanceActivityLogId(String instanceActivityLogId) {
		InstanceActivityLogEntity instanceActivityLog = this.findDetailsById(instanceActivityLogId);
		Validate.notNull(instanceActivityLog, "未找到对应的数据变化日志!!");

		InstanceActivityEntity instanceActivity = instanceActivityLog.getInstanceActivity();
		Validate.notNull(instanceActivity, "未发现实例活动信息，请检查!!");
		String instanceActivityId = instanceActivity.getId();
		Validate.notBlank(instanceActivityId, "未找到指定实例活动编号，请检查!!");
		
		InstanceEntity currentInstance = instanceActivity.getInstance();
		Validate.notNull(currentInstance, "未发现实例信息，请检查!!");
		String instanceId = currentInstance.getId();
		
		TemplateEntity currentTemplate = currentInstance.getTemplate();
		String templateType = currentTemplate.getType();
		// Only STATIC and DYNAMIC templates can be restored; any other type fails here before the
		// log body is read.
		Validate.isTrue(
			StringUtils.equals(templateType, FormTemplateTypeEnum.STATIC.getType()) || StringUtils.equals(templateType, FormTemplateTypeEnum.DYNAMIC.getType()), 
			"目前数据恢复功能只支持静态/动态表单实例,请确认!!"
		);
		
		Validate.notNull(currentTemplate, "未发现关联的模板信息，请检查!!");
		String templateId = currentTemplate.getId();
		
		// A missing file or empty content stops the recovery here.
		JSONObject logJson = this.findContentById(instanceActivityLogId);
		Validate.notNull(logJson, "未找到变化日志内容，请检查文件系统!");
		
		// Refuses any log that is not the newest for the instance, because the before-values are
		// written straight over the current data and only fit the state the newest change
		// produced.
		String newestLogId = this.instanceActivityLogRepository.findTopByInstanceId(instanceId);
		Validate.isTrue(
			StringUtils.equals(newestLogId, instanceActivityLogId), 
			"当前数据变化日志并不是本实例[%s]最近一次数据变动，不允许基于这个日志进行数据恢复!!", 
			instanceId
		);
		
		// The final else cannot be reached after the type check above; it keeps the dispatch
		// exhaustive.
		if (StringUtils.equals(templateType, FormTemplateTypeEnum.STATIC.getType())) {
			return this.recoveryByStaticInstanceActivityLogId(
				instanceId, currentTemplate, instanceActivityLogId, logJson
			);
		} else if(StringUtils.equals(templateType, FormTemplateTypeEnum.DYNAMIC.getType())){
			return this.recoveryByDynamicInstanceActivityLogId(
				instanceId, templateId, instanceActivityLogId, logJson
			);
		} else {
			throw new IllegalFormatFlagsException("目前数据恢复功能只支持静态/动态表单实例，请确认!!");
		}
	}

	/**
	 * 静态类型的日志记录恢复逻辑
	 *
	 * @param instanceId            实例编号
	 * @param currentTemplate       当前模板信息
	 * @param instanceActivityLogId 活动日志编号
	 * @param logJson               数据记录日志的json格式表达式
	 * @return JSONObject 返回恢复前的JSON数据
	 */
	private JSONObject recoveryByStaticInstanceActivityLogId(
		String instanceId, 
		TemplateEntity currentTemplate, 
		String instanceActivityLogId, 
		JSONObject logJson
	) {
		Validate.notBlank(instanceActivityLogId, "数据变化日志编号必须传入!!");
		
		Validate.notBlank(instanceId, "静态实例编号必须传入!!");
		// The persistent class name is needed later to rebuild the object the update method
		// accepts.
		String persistentClassName = currentTemplate.getPersistentClassName();
		Validate.notBlank(persistentClassName, "未说明的模型类定义，请检查设定!!");
		
		// The log is loaded again to read the names of the query and update services it recorded.
		InstanceActivityLogEntity instanceActivityLog = this.findDetailsById(instanceActivityLogId);
		Validate.notNull(instanceActivityLog, "未找到对应的数据变化日志!!");
		
		String templateId = currentTemplate.getId();
		
		String queryDetailsService = instanceActivityLog.getQueryDetailsService();
		String updateDetailsService = instanceActivityLog.getUpdateDetailsService();
		Validate.notBlank(queryDetailsService, "未发现数据明细查询服务，请检查!!");
		Validate.notBlank(updateDetailsService, "未发现数据更新服务，请检查!!");
		String queryMethodName = null;
		String updateMethodName = null;
		try {
			// Names are split on dots and the second segment is the method name, so
			// orderService.findDetails gives findDetails; a name without a dot throws and is
			// reported as a bad service name.
			queryMethodName = queryDetailsService.split("\\.")[1];
			updateMethodName = updateDetailsService.split("\\.")[1];
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException("错误的服务名，请检查服务源配置!!");
		}
		
		// The full query service name resolves the interface whose bean provides both the query
		// and the update method.
		ServicableMethodInfo servicableMethod=this.servicableMethodService.findDetailsByName(queryDetailsService);
		Validate.notNull(servicableMethod, "未找到对应的服务方法信息，请检查");
		String interfaceName = servicableMethod.getInterfaceName();
		// The current business object is fetched by instance id, and its runtime class drives the
		// whitelisted copy.
		Object details = this.invokeQueryDetails(interfaceName, queryMethodName, instanceId);
		Validate.notNull(details, "根据服务方法[%s.%s]，未查询到任务业务数据明细（基于表单实例[%s]），请检查设定!!", interfaceName, queryMethodName, instanceId);
		Class<?> returnType = details.getClass();
		
		TemplateEntity template = this.templateService.findDetailsById(templateId);
		Validate.notNull(template, "未找到指定的静态模板信息[%s]，请检查!", templateId);
		Set<String> whiteLists = kuiperToolkitService.buildAllWhiteList(template);
		String[] propertiesFilter = whiteLists.toArray(new String[0]);
		Object resouceObject = kuiperToolkitService
				.copyObjectByWhiteList(details, returnType, LinkedHashSet.class, ArrayList.class,propertiesFilter);
		
		// Converted twice so the undo applied to the target leaves the source as a record of the
		// current state, which defineDiff compares against.
		JSONObject resouceJSONObject = (JSONObject)JSON.toJSON(resouceObject);
		JSONObject targetJSONObject = (JSONObject)JSON.toJSON(resouceObject);
		this.recoveryByStep(targetJSONObject, logJson);
		this.defineDiff(template, resouceJSONObject, targetJSONObject);
		// Write-back follows the reloaded template's type; a dynamic type would go through the
		// dynamic service instead of the update method.
		if (StringUtils.equals(template.getType(), FormTemplateTypeEnum.STATIC.getType())) {
			this.invokeRecoveryStaticService(
				persistentClassName, template, targetJSONObject, interfaceName, updateMethodName
			);
		} else if (StringUtils.equals(template.getType(), FormTemplateTypeEnum.DYNAMIC.getType())) {
			this.invokeRecoveryDynamicService(template, instanceId, targetJSONObject);
		} else {
			throw new IllegalFormatFlagsException("数据恢复功能目前只支持静态模板和动态模板类型的表单");
		}
		
		// The log entity is removed only after the write-back returned, so any failure before this
		// point leaves it in place.
		this.instanceActivityLogRepository.deleteById(instanceActivityLogId);
		// The returned JSON is the restored data, the state before the undone change.
		return targetJSONObject;
	}
	
	/**
	 * 动态类型的日志记录恢复逻辑
	 *
	 * @param instanceId            实例编号
	 * @param templateId            模板编号
	 * @param instanceActivityLogId 活动日志编号
	 * @param logJson               数据记录日志的json格式表达式
	 * @return JSONObject 返回恢复前的JSON数据
	 */
	private JSONObject recoveryByDynamicInstanceActivityLogId(
		String instanceId, 
		String templateId, 
		String instanceActivityLogId, 
		JSONObject logJson
	) {
		Validate.notBlank(instanceActivityLogId, "数据变化日志编号必须传入!!");
		
		// Current data comes straight from the dynamic service as JSON.
		JSONObject resouceJSONObject = this.dynamicInstanceService.findDetailsByFormInstanceId(instanceId);
		Validate.notNull(resouceJSONObject, "未查询到任务业务数据明细（基于表单实例[%s]），请检查设定!!", instanceId);
		
		TemplateEntity template = this.templateService.findDetailsById(templateId);
		Validate.notNull(template, "未找到指定的静态模板信息[%s] ，请检查!!", templateId);
		
		// Serializing and reparsing makes a deep copy, so the undo on the target leaves the source
		// intact for defineDiff.
		String jsonConent = resouceJSONObject.toJSONString();
		JSONObject targetJSONObject = JSON.parseObject(jsonConent);
		this.recoveryByStep(targetJSONObject, logJson);
		this.defineDiff(template, resouceJSONObject, targetJSONObject);
		// Dynamic write-back needs no service names from the log; only the instance id is added to
		// the JSON.
		this.invokeRecoveryDynamicService(template, instanceId, targetJSONObject);
		
		this.instanceActivityLogRepository.deleteById(instanceActivityLogId);
		return targetJSONObject;
	}
	
	/**
	 * 执行静态的数据恢复服务
	 * @param persistentClassName 模型类名
	 * @param template 执行的模板对象
	 * @param targetJSONObject 恢复前的数据
	 * @param interfaceName 服务接口名称
	 * @param updateMethodName 服务方法名称
	 */
	private void invokeRecoveryStaticService(String persistentClassName,
			TemplateEntity template, JSONObject targetJSONObject, String interfaceName, String updateMethodName) {
		/** 基于上述内容**替换**实例内容，应该调用静态的前后业务对接类**进行实例内容的更替** */
		/** 首选需要将上述的内容，转换成为模型数据 */
		Class<?> currentPersistentClass = null;
		// Template class names are resolved through the Spring context's class loader; an unknown
		// name becomes an IllegalArgumentException naming the class.
		ClassLoader springClassLoader = this.applicationContext.getClassLoader();
		try {
			currentPersistentClass = springClassLoader.loadClass(persistentClassName);
		} catch (ClassNotFoundException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException("未发现指定的静态模型类[" + persistentClassName + "]，请检查!!");
		}
		
		Object targetObject = null;
		// The restored JSON becomes a fresh instance of the persistent class, filled only with
		// fields the template describes.
		targetObject = this.convertJSONToObject(targetJSONObject, template, currentPersistentClass);
		Validate.notNull(targetObject, "convertJSONToObject内部方法出现错误，请启动调试模式");
		
		Object bean = null;
		try {
			// The bean is looked up by the interface type; any loading or lookup failure becomes
			// an IllegalArgumentException.
			Class<?> interfaceClass = springClassLoader.loadClass(interfaceName);
			bean = applicationContext.getBean(interfaceClass);
		} catch (Exception e) {
			throw new IllegalArgumentException("在数据恢复时，未找到指定的服务注册[" + interfaceName + "]");
		}
		/** 基于上述服务，寻找到一个方法名称新增或者更改数据的方法，进行实例内容的更改 */
		Method currentUpdateMethod;
		try {
			// getMethod finds only a public method with exactly one parameter declared as the
			// persistent class; a method whose parameter is a supertype or another type is not
			// matched.
			currentUpdateMethod = bean.getClass().getMethod(updateMethodName, currentPersistentClass);
			currentUpdateMethod.invoke(bean, targetObject);
		} catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException e) {
			throw new IllegalArgumentException(
				"在数据恢复时，查找数据更新方法发生错误[" + updateMethodName + "]，很可能设定的方法已经不存在或者参数已改变（指定的方法规定只能穿入一种类型的参数["+persistentClassName+"]），请检查!!"
			);
		} catch (InvocationTargetException e) {
			Throwable targetThrowable = e.getTargetException();
			if (targetThrowable != null) {
				throw new RuntimeException("数据恢复时,出现错误："+targetThrowable.getMessage()+"!如发现当前表单实例的id主键已经没有值，那么说明当前恢复操作已经是当前表单实例的最初步骤，不能再向前恢复!", targetThrowable);
			} else {
				throw new RuntimeException("数据恢复时，出现错误："+e.getMessage()+"!如发现当前表单实例的id主键已经没有值，那么说明当前恢复操作已经是当前表单实例的最初步骤，不能再向前恢复!!", e);
			}
		} catch (Exception e) {
			throw new RuntimeException("数据恢复时，出现错误:" + e.getMessage() + "!如发现当前表单实例的id主键已经没有值，那么说明当前恢复操作已经是当前表单实例的最初步骤，不能再向前恢复!!", e);
		}
	}
	
	/**
	 * 执行动态的数据恢复服务
	 * @param template 执行的模板对象
	 * @param formInstanceId 表单实例id
	 * @param targetJSONObject 恢复前的数据
	 */
	private void invokeRecoveryDynamicService(
		TemplateEntity template, String formInstanceId, JSONObject targetJSONObject
	) {
		// The instance id is written into the restored JSON itself, replacing any formInstanceId
		// key the undo left there, and the whole object goes to the dynamic update.
		targetJSONObject.put("formInstanceId", formInstanceId);
		this.dynamicInstanceService.update(targetJSONObject);
	}

	/**
	 * 运行静态方法获取指定的数据信息
	 * @param interfaceName 服务接口名称
	 * @param queryMethodName 服务方法名称
	 * @param instanceId 表单实例编号
	 * @return Object 返回当前的实体数据
	 */
	private Object invokeQueryDetails(String interfaceName, String queryMethodName, String instanceId) {
		// Resolves the bean by interface type; any loading or lookup failure becomes an
		// IllegalArgumentException naming the interface.
		Object bean = null;
		try {
			ClassLoader springClassLoader = this.applicationContext.getClassLoader();
			Class<?> interfaceClass = springClassLoader.loadClass(interfaceName);
			bean = applicationContext.getBean(interfaceClass);
		} catch (Exception e) {
			throw new IllegalArgumentException("在数据恢复时，未找到指定的服务注册[" + interfaceName + "]");
		}
		Object details = null;
		Class<?> returnType = null;
		try {
			// The query must be a public method taking one String, the instance id, and must
			// declare a non-void return type.
			Method currentMethod = bean.getClass().getMethod(queryMethodName, String.class);
			returnType = currentMethod.getReturnType();
			Validate.isTrue(returnType != null && returnType != Void.class && returnType != void.class, "方法[%s.%s]没有设定返回值，请检查!!", interfaceName, queryMethodName);
			details = currentMethod.invoke(bean, instanceId);
		} catch (Exception e) {
			throw new IllegalArgumentException("在数据恢复时，查找数据明细发生错误[" + queryMethodName + "]，很可能设定的方法已经不存在，请检查!!");
		}
		// The result may be null; callers check it.
		return details;
	}
	
	/**
	 * 将基于JSON格式的数据，变成模型
	 *
	 * @param dataJson              数据源
	 * @param template              模板
	 * @param currentPersistentClass 要将数据转换的类型
	 * @return T 返回转化后的数据
	 */
	@SuppressWarnings("unchecked")
	private <T> T convertJSONToObject(
		JSONObject dataJson, 
		TemplateEntity template, 
		Class<T> currentPersistentClass
	) {
		// The target starts from a no-argument constructor, so fields absent from the JSON or the
		// template keep their default values.
		T targetData = null;
		String className = currentPersistentClass.getName();
		try {
			// 基于类名，使用反向的方式，创建一个指定类型的实例
			targetData = currentPersistentClass.newInstance();
		} catch (Exception e) {
			LOGGER.error("类[{}]未能完成初始化，请检查类中是否保留了默认的构造函数!!", className);
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		
		// Fields are filled in the order properties, relations, child items, groups, all read from
		// the same top-level JSON; empty or null template sets are skipped.
		Set<TemplatePropertyEntity> templateProperties = template.getProperties();
		if (templateProperties != null && !templateProperties.isEmpty()) {
			this.convertJSONToObjectProperties(dataJson, targetData, templateProperties, currentPersistentClass);
		}
		
		//解析引用关系表
		Set<TemplateRelationEntity> relations = template.getRelations();
		if (relations != null && !relations.isEmpty()) {
			this.convertJSONToObjectRelations(dataJson, targetData, relations, currentPersistentClass);
		}
		
		//解析子表
		Set<TemplateItemEntity> templateItems = template.getItemRelations();
		if (templateItems != null && !templateItems.isEmpty()) {
			this.convertJSONToObjectItems(dataJson, targetData, templateItems, currentPersistentClass);
		}
		
		//解析分组关系表
		Set<TemplateGroupEntity> templateGroups = template.getGroupRelations();
		if (templateGroups != null && !templateGroups.isEmpty()) {
			this.convertJSONToObjectGroups(dataJson, targetData, templateGroups, currentPersistentClass);
		}
		
		return targetData;
	}

	/**
	 * 解析json格式数据，构建模型对象下的分组信息
	 *
	 * @param dataJson           数据源
	 * @param targetData         目标数据
	 * @param templateGroups     模板
	 * @param currentPersistentClass 要将数据转换的类型
	 */
	private void convertJSONToObjectGroups(
		JSONObject dataJson, 
		Object targetData, 
		Set<TemplateGroupEntity> templateGroups, 
		Class<?> currentPersistentClass
	) {
		// Each group becomes a new instance of its own class set on the parent's field; groups
		// carry properties, relations and items but no nested groups.
		for (TemplateGroupEntity templateGroup : templateGroups) {
			String propertyName = templateGroup.getPropertyName();
			String propertyClassName = templateGroup.getPropertyClassName();
			
			Class<?> groupClass = null;
			Field propertyField = null;
			Object groupObject = null;
			ClassLoader springClassLoader = this.applicationContext.getClassLoader();
			try {
				// The group object is created before the field check; a missing field only logs a
				// warning and skips the group, while class loading or construction failures throw.
				groupClass = springClassLoader.loadClass(propertyClassName);
				groupObject = groupClass.newInstance();
				propertyField = findField(currentPersistentClass, propertyName);
				if (propertyField == null) {
					LOGGER.warn("未在指定的类[{}]找到属性字段[{}]，请检查!", propertyClassName, propertyName);
					continue;
				}
			} catch (Exception e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			
			// The group's data sits under its property name, for example $['address']; an absent
			// group leaves the parent field untouched, and a non-object value fails the cast.
			JSONObject groupJsonData = (JSONObject)JSONPath.eval(dataJson, InstanceActivityLogServiceImpl.PROPERTIES.replace("properties", propertyName));
			if (groupJsonData == null) {
				continue;
			}
			
			Set<TemplatePropertyEntity> templateGroupProperties = templateGroup.getProperties();
			if (templateGroupProperties != null && !templateGroupProperties.isEmpty()) {
				this.convertJSONToObjectProperties(groupJsonData, groupObject, templateGroupProperties, groupClass);
			}
			
			Set<TemplateRelationEntity> templateGroupRelations = templateGroup.getRelations();
			if (templateGroupRelations != null && !templateGroupRelations.isEmpty()) {
				this.convertJSONToObjectRelations(groupJsonData, groupObject, templateGroupRelations, groupClass);
			}
			
			Set<TemplateItemEntity> templateGroupItems = templateGroup.getItemRelations();
			if (templateGroupItems != null && !templateGroupItems.isEmpty()) {
				this.convertJSONToObjectItems(groupJsonData, groupObject, templateGroupItems, groupClass);
			}
			
			try {
				// setAccessible allows private fields to be written.
				propertyField.setAccessible(true);
				propertyField.set(targetData, groupObject);
			} catch (Exception e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 解析json格式数据，构建模型对象下的子表信息
	 *
	 * @param dataJson           数据源
	 * @param targetData         目标数据
	 * @param templateItems      模板
	 * @param currentPersistentClass 要将数据转换的类型
	 */
	private void convertJSONToObjectItems(
		JSONObject dataJson, 
		Object targetData, 
		Set<TemplateItemEntity> templateItems, 
		Class<?> currentPersistentClass
	) {
		// Each child item property becomes a collection of new item objects built from the JSON
		// array under the property name.
		for (TemplateItemEntity templateItem : templateItems) {
			String propertyName = templateItem.getPropertyName();
			String propertyClassName = templateItem.getPropertyClassName();
			
			Class<?> itemClass = null;
			Field propertyField = null;
			ClassLoader springClassLoader = this.applicationContext.getClassLoader();
			try {
				itemClass = springClassLoader.loadClass(propertyClassName);
				propertyField = findField(currentPersistentClass, propertyName);
				if (propertyField == null) {
					LOGGER.warn("未在指定的类[{}]找到属性字段[{}]，请检查!!", propertyClassName, propertyName);
					continue;
				}
			} catch (Exception e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}

			// A field typed as List or a subtype gets a LinkedList; any other field type, such as
			// Set, gets a LinkedHashSet, and both keep the JSON order.
			boolean isSet = !List.class.isAssignableFrom(propertyField.getType());
			Collection<Object> collection = null;
			if (isSet) {
				collection = new LinkedHashSet<>();
			} else {
				collection = new LinkedList<>();
			}
			
			// A missing or empty array leaves the field as constructed, so an empty collection is
			// never written.
			JSONArray itemJsonArrays = (JSONArray)JSONPath.eval(dataJson, InstanceActivityLogServiceImpl.PROPERTIES.replace("properties", propertyName));
			if (itemJsonArrays == null || itemJsonArrays.isEmpty()) {
				continue;
			}
			
			for (int index = 0; index < itemJsonArrays.size(); index++) {
				// Each element must be a JSON object; item rows get properties and relations but
				// no nested items.
				JSONObject itemJsonData = itemJsonArrays.getJSONObject(index);
				Object itemObject = null;
				try {
					itemObject = itemClass.newInstance();
				} catch (InstantiationException | IllegalAccessException e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
				
				Set<TemplatePropertyEntity> itemProperties = templateItem.getProperties();
				if (itemProperties != null && !itemProperties.isEmpty()) {
					this.convertJSONToObjectProperties(itemJsonData, itemObject, itemProperties, itemClass);
				}
				
				Set<TemplateRelationEntity> itemRelations = templateItem.getRelations();
				if (itemRelations != null && !itemRelations.isEmpty()) {
					this.convertJSONToObjectRelations(itemJsonData, itemObject, itemRelations, itemClass);
				}
				
				collection.add(itemObject);
			}
			
			try {
				propertyField.setAccessible(true);
				propertyField.set(targetData, collection);
			} catch (Exception e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * 解析json格式数据，构建模型对象下的引用属性
	 *
	 * @param dataJson       数据源
	 * @param targetData     目标数据
	 * @param relations      模板
	 * @param currentPersistentClass 要将数据转换的类型
	 */
	@SuppressWarnings("unchecked")
	private void convertJSONToObjectRelations(
		JSONObject dataJson, 
		Object targetData, 
		Set<TemplateRelationEntity> relations, 
		Class<?> currentPersistentClass
	) {
		// Relations are rebuilt as stubs: new instances of the related class with only the id
		// field set from the JSON.
		for (TemplateRelationEntity templateRelation : relations) {
			String propertyClassName = templateRelation.getPropertyClassName();
			String propertyName = templateRelation.getPropertyName();
			String relationType = templateRelation.getRelationType();
			
			Class<?> relationClass = null;
			Field relationIdField = null;
			Field propertyField = null;
			Object propertyValue = null;
			
			ClassLoader springClassLoader = this.applicationContext.getClassLoader();
			try {
				relationClass = springClassLoader.loadClass(propertyClassName);
			} catch (Exception e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}

			// A relation whose field is missing on the target class is skipped with a warning.
			propertyField = findField(currentPersistentClass, propertyName);
			if (propertyField == null) {
				LOGGER.warn("未在指定的类[{}]找到属性字段[{}]，请检查!!", propertyClassName, propertyName);
				continue;
			}
			
			// Many-to-many values must be a JSON array, otherwise the relation is skipped;
			// elements may be objects with an id or bare ids, so [a1, {id: b2}] gives stubs with
			// ids a1 and b2.
			if (StringUtils.equals(relationType, RelationsTypeEnum.MANY_TO_MANY.getRelation())) {
				Object valueObjects = dataJson.get(propertyName);
				if (!(valueObjects instanceof JSONArray)) {
					continue;
				}
				JSONArray values = (JSONArray)valueObjects;
				// Same List versus Set choice as for child items.
				boolean isSet = !List.class.isAssignableFrom(propertyField.getType());
				Collection<Object> collection = null;
				if (isSet) {
					collection = new LinkedHashSet<>();
				} else {
					collection = new LinkedList<>();
				}
				
				for (int index = 0; index < values.size(); index++) {
					Object relationObject = null;
					Object valueItem = values.get(index);
					String idValue = valueItem instanceof JSONObject ? ((JSONObject) valueItem).getString("id") : values.getString(index);
					try {
						// The id field is searched up the class chain and set as a String; when it
						// is absent only this element is skipped.
						relationIdField = findField(relationClass, "id");
						if (relationIdField == null) {
							LOGGER.warn("未在指定的类[{}]找到属性字段[id]，请检查!!", propertyClassName);
							continue;
						}
						relationObject = relationClass.newInstance();
						relationIdField.setAccessible(true);
						relationIdField.set(relationObject, idValue);
					} catch (Exception e) {
						throw new IllegalArgumentException(e.getMessage(), e);
					}
					
					collection.add(relationObject);
				}
				
				propertyValue = collection;
				
			} else {
				// Every other relation type is a single reference: the object under the property
				// name supplies the stub's id, and a missing object or an id-less related class
				// skips the relation.
				JSONObject manyToOneObject = dataJson.getJSONObject(propertyName);
				if (manyToOneObject == null) {
					continue;
				}
				String idValue = manyToOneObject.getString("id");
				Object relationObject = null;
				try {
					relationClass = springClassLoader.loadClass(propertyClassName);
					relationIdField = findField(relationClass, "id");
					if (relationIdField == null) {
						LOGGER.warn("未在指定的类[{}]找到属性字段[id]，请检查!!", propertyClassName);
						continue;
					}
					relationObject = relationClass.newInstance();
					relationIdField.setAccessible(true);
					relationIdField.set(relationObject, idValue);
					
					propertyValue = relationObject;
				} catch (Exception e) {
					throw new IllegalArgumentException(e.getMessage(), e);
				}
			}
			
			// propertyValue is set on every path that reaches here, because each skip case
			// continues first.
			try {
				propertyField.setAccessible(true);
				propertyField.set(targetData, propertyValue);
			} catch (Exception e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
	}

	/**
	 * 解析json格式数据，构建模型对象下的属性
	 *
	 * @param dataJson       数据源
	 * @param targetData     目标数据
	 * @param properties     模板
	 * @param currentPersistentClass 要将数据转换的类型
	 */
	private void convertJSONToObjectProperties(
		JSONObject dataJson, 
		Object targetData, 
		Set<TemplatePropertyEntity> properties, 
		Class<?> currentPersistentClass
	) {
		// Nothing happens for a null or empty property set.
		if (properties == null || properties.isEmpty()) {
			return;
		}
		String className = currentPersistentClass.getName();
		// Each template property names a Java type; the matching fastjson getter converts the JSON
		// value, and a null or absent value leaves the field at its default.
		for (TemplatePropertyEntity propertyItem : properties) {
			String propertyName = propertyItem.getPropertyName();
			String propertyClassName = propertyItem.getPropertyClassName();
			
			Field field = findField(currentPersistentClass, propertyName);
			if (field == null) {
				LOGGER.warn("未在类[{}]以及其父类中找到属性[{}]，请检查类定义.", className, propertyName);
				continue;
			}
			try {
				field.setAccessible(true);
				
				// Types match by exact name: boxed names use Field.set, primitive names the typed
				// setter, and any unlisted type, such as an enum or collection, is skipped without
				// a warning.
				if (StringUtils.equals(propertyClassName, "java.lang.String")) {
					String stringValue = dataJson.getString(propertyName);
					if (stringValue != null) {
						field.set(targetData, stringValue);
					}
				} else if (StringUtils.equals(propertyClassName, "java.lang.Integer")) {
					Integer intValue = dataJson.getInteger(propertyName);
					if (intValue != null) {
						field.set(targetData, intValue);
					}
				} else if (StringUtils.equals(propertyClassName, "int")) {
					Integer intValue = dataJson.getInteger(propertyName);
					if (intValue != null) {
						field.setInt(targetData, intValue);
					}
				} else if (StringUtils.equals(propertyClassName, "java.lang.Short")) {
					Short shortValue = dataJson.getShort(propertyName);
					if (shortValue != null) {
						field.set(targetData, shortValue);
					}
				} else if (StringUtils.equals(propertyClassName, "short")) {
					Short shortValue = dataJson.getShort(propertyName);
					if (shortValue != null) {
						field.setShort(targetData, shortValue);
					}
				} else if (StringUtils.equals(propertyClassName, "java.lang.Byte")) {
					Byte byteValue = dataJson.getByte(propertyName);
					if (byteValue != null) {
						field.set(targetData, byteValue);
					}
				} else if (StringUtils.equals(propertyClassName, "byte")) {
					Byte byteValue = dataJson.getByte(propertyName);
					if (byteValue != null) {
						field.setByte(targetData, byteValue);
					}
				} else if (StringUtils.equals(propertyClassName, "java.lang.Long")) {
					Long longValue = dataJson.getLong(propertyName);
					if (longValue != null) {
						field.set(targetData, longValue);
					}
				} else if (StringUtils.equals(propertyClassName, "long")) {
					Long longValue = dataJson.getLong(propertyName);
					if (longValue != null) {
						field.setLong(targetData, longValue);
					}
				} else if (StringUtils.equals(propertyClassName, "java.lang.Float")) {
					Float floatValue = dataJson.getFloat(propertyName);
					if (floatValue != null) {
						field.set(targetData, floatValue);
					}
				} else if (StringUtils.equals(propertyClassName, "float")) {
					Float floatValue = dataJson.getFloat(propertyName);
					if (floatValue != null) {
						field.setFloat(targetData, floatValue);
					}
				} else if (StringUtils.equals(propertyClassName, "java.lang.Double")) {
					Double doubletValue = dataJson.getDouble(propertyName);
					if (doubletValue != null) {
						field.set(targetData, doubletValue);
					}
				} else if (StringUtils.equals(propertyClassName, "double")) {
					Double doubletValue = dataJson.getDouble(propertyName);
					if (doubletValue != null) {
						field.setDouble(targetData, doubletValue);
					}
				} else if (StringUtils.equals(propertyClassName, "java.util.Date")) {
					Date dateValue = dataJson.getDate(propertyName);
					if (dateValue != null) {
						field.set(targetData, dateValue);
					}
				} else if (StringUtils.equals(propertyClassName, "java.math.BigDecimal")) {
					BigDecimal bigValue = dataJson.getBigDecimal(propertyName);
					if (bigValue != null) {
						field.set(targetData, bigValue);
					}
				} else if (StringUtils.equals(propertyClassName, "java.lang.Boolean")) {
					Boolean booleanValue = dataJson.getBoolean(propertyName);
					if (booleanValue != null) {
						field.set(targetData, booleanValue);
					}
				} else if (StringUtils.equals(propertyClassName, "boolean")) {
					Boolean booleanValue = dataJson.getBoolean(propertyName);
					if (booleanValue != null) {
						field.setBoolean(targetData, booleanValue);
					}
				}
			} catch (IllegalAccessException e) {
				// Only IllegalAccessException is logged and skipped; an IllegalArgumentException
				// from a field whose declared type does not fit the value propagates to the
				// caller.
				LOGGER.warn("类[{}]中属性[{}]在赋值时发现类型错误，请检查类定义.", className, propertyName);
			}
		}
	}
	
	/**
	 * 在当前类或者父类中，查找指定的字段
	 *
	 * @param currentClass          当前类
	 * @param fieldName             字段名称
	 * @return Field 返回当前类中是否找到了指定的属性
	 */
	private Field findField(Class<?> currentClass, String fieldName) {
		// getDeclaredField sees fields of any visibility but on one class only, so the search
		// climbs superclasses; the nearest declaration wins, and null means no class up to Object
		// declares it.
		Field currentField = null;
		try {
			currentField = currentClass.getDeclaredField(fieldName);
		} catch (Exception ex) {
			//no action
		}
		if (currentField != null) {
			return currentField;
		}
		Class<?> parentClass = currentClass.getSuperclass();
		if (parentClass != null) {
			return findField(parentClass, fieldName);
		}
		return null;
	}
	
	/**
	 * @param template 进行差异数据处理的模板信息
	 * @param resouceJSONObject 原始数据对象
	 * @param targetJSONObject 恢复数据对象
	 */
	private void defineDiff(
		TemplateEntity template, 
		JSONObject resouceJSONObject, 
		JSONObject targetJSONObject
	) {
		// Top-level child item lists are compared first, then the item lists inside each group
		// object.
		Validate.notNull(template, "进行差异清理时，模板信息必须传入！！");
		if (resouceJSONObject == null) {
			resouceJSONObject = new JSONObject();
		}
		if (targetJSONObject == null) {
			targetJSONObject = new JSONObject();
		}
		
		Set<TemplateItemEntity> templateItems = template.getItemRelations();
		if (templateItems != null && !templateItems.isEmpty()) {
			this.handleItemIds(templateItems, resouceJSONObject, targetJSONObject);
		}
		
		Set<TemplateGroupEntity> templateGroups = template.getGroupRelations();
		if (templateGroups != null && !templateGroups.isEmpty()) {
			for (TemplateGroupEntity templateGroup : templateGroups) {
				String groupName = templateGroup.getPropertyName();
				JSONObject resouceGroupJSONObject = resouceJSONObject.getJSONObject(groupName);
				JSONObject targetGroupJSONObject = targetJSONObject.getJSONObject(groupName);
				// A group missing on either side is replaced with an empty object; when it is
				// missing from the target, the stripping happens on that detached object and
				// changes nothing.
				if (resouceGroupJSONObject == null) {
					resouceGroupJSONObject = new JSONObject();
				}
				if (targetGroupJSONObject == null) {
					targetGroupJSONObject = new JSONObject();
				}
				
				Set<TemplateItemEntity> groupItems = templateGroup.getItemRelations();
				if (groupItems != null && !groupItems.isEmpty()) {
					this.handleItemIds(groupItems, resouceGroupJSONObject, targetGroupJSONObject);
				}
			}
		}
	}
	
	/**
	 * Strips the id key from target rows whose id is absent from the current snapshot, so a row
	 * the undo re-created is written back without an id; current ids [r1, r2] with target rows r1
	 * and r3 leave r3 without an id.
	 */
	private void handleItemIds(
		Set<TemplateItemEntity> templateItems, 
		JSONObject resouceJSONObject, 
		JSONObject targetJSONObject
	) {
		for (TemplateItemEntity templateItem : templateItems) {
			String templateItemName = templateItem.getPropertyName();
			JSONArray resouceItem = resouceJSONObject.getJSONArray(templateItemName);
			if (resouceItem == null) {
				resouceItem = new JSONArray();
			}
			
			JSONArray targetItem = targetJSONObject.getJSONArray(templateItemName);
			if (targetItem == null) {
				targetItem = new JSONArray();
			}
			
			// 原始数据中不存在的明细项，去除其id
			JSONArray existIds = (JSONArray)JSONPath.eval(resouceItem, "$['id']");
			// The index advances once per row in both branches, because removing a key leaves the
			// array length unchanged.
			for (int index = 0; index < targetItem.size();) {
				JSONObject targetItemObject = targetItem.getJSONObject(index);
				String targetId = targetItemObject.getString("id");
				
				boolean isExists = false;
				for (int idIndex = 0; idIndex < existIds.size(); idIndex++) {
					String existId = existIds.getString(idIndex);
					if (StringUtils.equals(targetId, existId)) {
						isExists = true;
						break;
					}
				}
				
				if (!isExists) {
					targetItemObject.remove("id");
					index++;
				} else {
					index++;
				}
			}
		}
	}

	/**
	 * 进行分步回退数据信息
	 *
	 * @param dataJson 数据源
	 * @param logJson  模板
	 */
	private void recoveryByStep(JSONObject dataJson, JSONObject logJson) {
		// Undo is applied in place on dataJson: property before-values, then relation
		// before-values, then child item changes, then each group, which recurses with the group's
		// own log entry.
		Validate.notNull(dataJson, "进行回复时，数据的json格式表达不能为null");
		Validate.notNull(logJson, "进行回复时，变化日志的json格式表达不能为null");

		/** 进行属性的分步回退 */
		JSONArray propertiesLogJson = (JSONArray) JSONPath.eval(logJson, InstanceActivityLogServiceImpl.PROPERTIES);
		if (propertiesLogJson != null && !propertiesLogJson.isEmpty()) {
			this.recoveryProperties(dataJson, propertiesLogJson);
		}

		/** 进行关联关系的分步回退 */
		JSONArray relationsLogJson = (JSONArray) JSONPath.eval(logJson, InstanceActivityLogServiceImpl.RELATIONS);
		if (relationsLogJson != null && !relationsLogJson.isEmpty()) {
			this.recoveryRelations(dataJson, relationsLogJson);
		}

		/** 进行子表属性的回退 */
		JSONArray itemsLogJsons = (JSONArray) JSONPath.eval(logJson, "$['items']");
		// Each item log names a child list and its change rows under datas; a missing list starts
		// empty, and the result replaces the list under that name.
		for (int index = 0; itemsLogJsons != null && index < itemsLogJsons.size(); index++) {
			JSONObject itemsLogJson = itemsLogJsons.getJSONObject(index);
			String propertyName = itemsLogJson.getString(InstanceActivityLogServiceImpl.PROPERTY_NAME);
			JSONArray itemLogs = itemsLogJson.getJSONArray("datas");

			JSONArray dataArrays = dataJson.getJSONArray(propertyName);
			if(dataArrays == null){
				dataArrays = new JSONArray();
			}

			JSONArray results = this.recoveryItems(propertyName, dataArrays, itemLogs);
			dataJson.put(propertyName, results);
		}

		JSONArray groupsLogJsons = (JSONArray) JSONPath.eval(logJson, "$['groups']");
		// A group log has the same shape as the top-level log; the group's data object must
		// already exist, otherwise recovery fails.
		for (int index = 0; groupsLogJsons != null && index < groupsLogJsons.size(); index++) {
			JSONObject groupsLogJson = groupsLogJsons.getJSONObject(index);
			String propertyName = groupsLogJson.getString(InstanceActivityLogServiceImpl.PROPERTY_NAME);
			JSONObject propertyDataJson = dataJson.getJSONObject(propertyName);
			Validate.notNull(propertyDataJson, "在数据恢复时，未发现分组[%s]的原始数据，请检查!!", propertyName);
			this.recoveryByStep(propertyDataJson, groupsLogJson);
		}
	}

	/**
	 * 基于子表项的操作进行回复
	 * @param propertyName 当前属性字段名称
	 * @param datas 原始数据信息
	 * @param itemLogs 操作历史记录信息
	 * @return 返回经过历史日志记录操作之后的数据信息
	 */
	private JSONArray recoveryItems(String propertyName, JSONArray datas, JSONArray itemLogs){
		// Without change rows the list is returned unchanged.
		if(itemLogs == null || itemLogs.isEmpty()){
			return datas;
		}

		// Rows logged as NEW were added by the change, so they are removed; if any exist, the
		// current list must not be empty.
		JSONArray deleteOpLogs = (JSONArray) JSONPath.eval(itemLogs, "$[?(@.changeType = 'NEW')]");
		if(deleteOpLogs != null && !deleteOpLogs.isEmpty()){
			Validate.isTrue(
				datas != null && !datas.isEmpty(),
				"在恢复操作时，发现数据中的明细编辑项[%s]原始数据和操作日志不匹配，请检查!!",
				propertyName
			);
		}
		for(int index = 0; deleteOpLogs != null && index<deleteOpLogs.size(); index++){
			JSONObject deleteOpLog = deleteOpLogs.getJSONObject(index);

			String idLog = deleteOpLog.getString("id");
			// The scan stops at the first id match, and every row scanned before it must have a
			// non-blank id; a NEW log with no matching row removes nothing.
			for(int itemIndex = 0; itemIndex<datas.size(); itemIndex++){
				JSONObject itemData = datas.getJSONObject(itemIndex);

				String currentId = itemData.getString("id");
				Validate.notBlank(
					currentId,
					"在恢复操作时，明细编辑项[%s]原始数据[%s]未找到，请检查!!",
					propertyName, idLog
				);

				if (StringUtils.equals(idLog, currentId)) {
					// Breaking right after the removal keeps the loop from skipping the element
					// that shifts into this index.
					datas.remove(itemIndex);
					break;
				}
			}
		}

		// Rows logged as DELETE were removed by the change, so each is rebuilt from its logged
		// before-values and appended; this runs after the removals so their id scans see only
		// current rows.
		JSONArray newOpLogs = (JSONArray) JSONPath.eval(itemLogs, "$[?(@.changeType = 'DELETE')]");
		for(int index = 0; newOpLogs != null && index<newOpLogs.size(); index++){
			JSONObject newOpLog = newOpLogs.getJSONObject(index);
			JSONObject newData = new JSONObject();

			JSONArray propertiesLogs = (JSONArray) JSONPath.eval(newOpLog, InstanceActivityLogServiceImpl.PROPERTIES);
			if (propertiesLogs != null && !propertiesLogs.isEmpty()) {
				this.recoveryProperties(newData, propertiesLogs);
			}
			JSONArray relationsLogs = (JSONArray) JSONPath.eval(newOpLog, InstanceActivityLogServiceImpl.RELATIONS);
			if (relationsLogs != null && !relationsLogs.isEmpty()) {
				this.recoveryRelations(newData, relationsLogs);
			}

			datas.add(newData);
		}

		// Rows logged as UPDATE get their properties and relations set back on the row with the
		// logged id; an id with no matching row changes nothing.
		JSONArray updateOpLogs = (JSONArray) JSONPath.eval(itemLogs, "$[?(@.changeType = 'UPDATE')]");
		for(int index = 0; updateOpLogs != null && index<updateOpLogs.size(); index++){
			JSONObject updateOpLog = updateOpLogs.getJSONObject(index);

			String idLog = updateOpLog.getString("id");
			for(int itemIndex = 0; itemIndex<datas.size(); itemIndex++){
				JSONObject itemData = datas.getJSONObject(itemIndex);

				String currentId = itemData.getString("id");
				Validate.notBlank(
					currentId,
					"在恢复操作时，明细编辑项[%s]原始数据[%s]未找到，请检查!!",
					propertyName, idLog
				);

				if (StringUtils.equals(idLog, currentId)) {
					JSONArray propertiesLogs = (JSONArray) JSONPath.eval(updateOpLog, InstanceActivityLogServiceImpl.PROPERTIES);
					if (propertiesLogs != null && !propertiesLogs.isEmpty()) {
						this.recoveryProperties(itemData, propertiesLogs);
					}

					JSONArray relationsLogs = (JSONArray) JSONPath.eval(updateOpLog, InstanceActivityLogServiceImpl.RELATIONS);
					if (relationsLogs != null && !relationsLogs.isEmpty()) {
						this.recoveryRelations(itemData, relationsLogs);
					}

					break;
				}
			}
		}

		// For example, datas [{id: a}, {id: b}] with a NEW log for b and a DELETE log with name
		// before-value x returns [{id: a}, {name: x}].
		return datas;
	}

	/**
	 * 进行数据属性的回复
	 *
	 * @param dataJson         数据源
	 * @param propertiesLogJson 模板
	 */
	private void recoveryProperties(JSONObject dataJson, JSONArray propertiesLogJson) {
		// Each entry writes its before-value under its property name, overwriting the current
		// value; a null before-value is stored as an explicit null, so the key stays present.
		for (int index = 0; propertiesLogJson != null && index < propertiesLogJson.size(); index++) {
			JSONObject propertyLogJson = propertiesLogJson.getJSONObject(index);
			Object beforeValue = propertyLogJson.get("beforeValue");
			String propertyName = propertyLogJson.getString(InstanceActivityLogServiceImpl.PROPERTY_NAME);
			if (beforeValue == null) {
				dataJson.put(propertyName, null);
			} else {
				dataJson.put(propertyName, beforeValue);
			}
		}
	}

	/**
	 * 进行数据关联关系的回复
	 *
	 * @param dataJson          数据源
	 * @param relationsLogJson 模板
	 */
	private void recoveryRelations(JSONObject dataJson, JSONArray relationsLogJson) {
		// Relation before-values are ids: an array becomes id objects, so [u1, u2] gives [{id:
		// u1}, {id: u2}], and any other value, null included, becomes one {id: value}, the shapes
		// convertJSONToObjectRelations reads.
		for (int index = 0; relationsLogJson != null && index < relationsLogJson.size(); index++) {
			JSONObject relationLogJsonItem = relationsLogJson.getJSONObject(index);
			Object beforeValue = relationLogJsonItem.get("beforeValue");
			String propertyName = relationLogJsonItem.getString(InstanceActivityLogServiceImpl.PROPERTY_NAME);
			if (beforeValue instanceof JSONArray) {
				JSONArray beforeValues = (JSONArray) beforeValue;
				JSONArray manyToMany = new JSONArray();
				for (int itemIndex = 0; itemIndex < beforeValues.size(); itemIndex++) {
					JSONObject idObject = new JSONObject();
					idObject.put("id", beforeValues.get(itemIndex));
					manyToMany.add(idObject);
				}
				dataJson.put(propertyName, manyToMany);
			} else {
				JSONObject manyToOne = new JSONObject();
				manyToOne.put("id", beforeValue);
				dataJson.put(propertyName, manyToOne);
			}
		}
	}

	/**
	 * Trial run of batch recovery: errors propagate, and success ends in a plain Exception, so
	 * with rollbackOn Exception the transaction rolls back either way.
	 */
	@Override
	@Transactional(rollbackOn = Exception.class)
	public void validateRecoveryByInstanceActivityId(String targetInstanceActivityId) throws Exception {
		this.recoveryByInstanceActivityId(targetInstanceActivityId);
		throw new Exception();
	}

	/**
	 * Restores the instance of the given activity by undoing the logs chosen by
	 * analysisActivityLogs, then deletes those logs.
	 */
	@Transactional
	@Override
	public JSONObject recoveryByInstanceActivityId(String targetInstanceActivityId) {
		Validate.notBlank(targetInstanceActivityId, "进行批量数据恢复时，请指定目标活动编号!!");

		InstanceActivityEntity currentInstanceActivity = instanceActivityService.findById(targetInstanceActivityId);
		Validate.notNull(currentInstanceActivity, "当前指定的目标活动未找到，请检查!!");

		// The instance and template come from the activity; only STATIC and DYNAMIC templates pass
		// the check.
		InstanceEntity currentInstance = currentInstanceActivity.getInstance();
		String currentInstanceId = currentInstance.getId();

		TemplateEntity template = currentInstance.getTemplate();
		String type = template.getType();
		Validate.isTrue(
			StringUtils.equals(type, FormTemplateTypeEnum.STATIC.getType()) || StringUtils.equals(type, FormTemplateTypeEnum.DYNAMIC.getType()),
			"目前批量数据恢复功能仅支持静态/动态模型，请检查当前表单实例的模板类型!!"
		);

		if (StringUtils.equals(type, FormTemplateTypeEnum.STATIC.getType())) {
			return this.recoveryByStaticInstanceActivityId(template, currentInstanceId, targetInstanceActivityId);
		} else if(StringUtils.equals(type, FormTemplateTypeEnum.DYNAMIC.getType())){
			return this.recoveryByDynamicInstanceActivityId(template, currentInstanceId, targetInstanceActivityId);
		} else {
			throw new IllegalFormatFlagsException("目前数据恢复功能只支持静态/动态表单实例，请确认!!");
		}
	}

	/**
	 * 静态类型实例的活动维度数据恢复
	 * @param template 当前实例的模板
	 * @param currentInstanceId 当前实例
	 * @param targetInstanceActivityId 目标恢复的活动编号
	 * @return 恢复后的JSON数据
	 */
	private JSONObject recoveryByStaticInstanceActivityId(TemplateEntity template, 
														  String currentInstanceId, String targetInstanceActivityId){
		String persistentClassName = template.getPersistentClassName();
		Validate.notBlank(persistentClassName, "未发现指定的静态模型类名，请检查!!");

		// All activities of the instance are needed, in the order the service returns them, to
		// decide which logs to undo.
		Set<InstanceActivityEntity> instanceActivities = instanceActivityService.findByInstanceId(currentInstanceId);
		Validate.isTrue(
			instanceActivities != null && !instanceActivities.isEmpty(),
			"未在指定实例下找到任何活动信息，请检查!!"
		);

		String templateId = template.getId();

		// The returned list is never empty and is undone front to back.
		List<InstanceActivityLogEntity> recoveryLogs = this.analysisActivityLogs(
			currentInstanceId, instanceActivities, targetInstanceActivityId
		);
		Class<?> returnType = null;
		Object details = null;
		String interfaceName = null;
		String queryMethodName = null;
		String updateMethodName = null;
		Validate.notNull(recoveryLogs, "没有发现任何待恢复的日志信息，请联系运维人员上报bug!!");
		template = this.templateService.findDetailsById(templateId);
		Validate.notNull(template, "未找到指定的静态模板信息[%s]，请检查!!", templateId);

		JSONObject resouceJSONObject = null;
		JSONObject targetJSONObject = new JSONObject();

		for (int index = 0; index < recoveryLogs.size(); index++) {
			InstanceActivityLogEntity currentLog = recoveryLogs.get(index);
			String currentLogId = currentLog.getId();

			// Service names, the snapshot and the first copy are taken only from the first log;
			// the service names of later logs are not read.
			if (index == 0) {
				String queryDetailsService = currentLog.getQueryDetailsService();
				String updateDetailsService = currentLog.getUpdateDetailsService();

				ServicableMethodInfo servicableMethod=this.servicableMethodService.findDetailsByName(queryDetailsService);
				Validate.notNull(servicableMethod, "未找到对应的服务方法信息，请检查");
				interfaceName = servicableMethod.getInterfaceName();
				
				try {
					queryMethodName = queryDetailsService.split("\\.")[1];
					updateMethodName = updateDetailsService.split("\\.")[1];
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
					throw new IllegalArgumentException("错误的服务名，请检查服务源配置!!");
				}

				details = this.invokeQueryDetails(interfaceName, queryMethodName, currentInstanceId);
				Validate.notNull(details, "未找到当前表单实例的任何详细信息，请检查服务源接口!!");
				returnType = details.getClass();

				Validate.notNull(details, "根据服务方法[%s.%s]，未查询到任务业务数据明细（基于表单实例[%s]），请检查设定!!", interfaceName, queryMethodName, currentInstanceId);

				Set<String> whiteLists = kuiperToolkitService.buildAllWhiteList(template);
				String[] propertiesFilter = whiteLists.toArray(new String[0]);
				Object resouceObject = kuiperToolkitService
						.copyObjectByWhiteList(details, returnType, LinkedHashSet.class, ArrayList.class,propertiesFilter);

				// As in the single-step path, source and target are separate conversions of the
				// whitelisted copy.
				resouceJSONObject = (JSONObject)JSON.toJSON(resouceObject);
				targetJSONObject = (JSONObject)JSON.toJSON(resouceObject);
			}

			// Each log's body is undone on the same target, so the changes accumulate in list
			// order.
			JSONObject logJSONData = this.findContentById(currentLogId);
			Validate.notNull(logJSONData, "未找到变化日志内容，请检查文件系统!!");
			this.recoveryByStep(targetJSONObject, logJSONData);
		}

		// 清理恢复数据中，原始数据里不存在的明细项id
		this.defineDiff(template, resouceJSONObject, targetJSONObject);
		if (StringUtils.equals(template.getType(), FormTemplateTypeEnum.STATIC.getType())) {
			this.invokeRecoveryStaticService(
				persistentClassName, template, targetJSONObject, interfaceName, updateMethodName
			);
		} else if (StringUtils.equals(template.getType(), FormTemplateTypeEnum.DYNAMIC.getType())) {
			this.invokeRecoveryDynamicService(template, currentInstanceId, targetJSONObject);
		} else {
			throw new IllegalFormatFlagsException("数据批量恢复功能目前只支持静态模板和动态模板类型的表单");
		}

		// All undone logs are deleted after the single write-back.
		for (InstanceActivityLogEntity recoveryLog : recoveryLogs) {
			this.instanceActivityLogRepository.deleteById(recoveryLog.getId());
		}

		return targetJSONObject;
	}

	/**
	 * 动态类型实例的活动维度数据恢复
	 * @param template 当前实例的模板
	 * @param currentInstanceId 当前实例
	 * @param targetInstanceActivityId 目标恢复的活动编号
	 * @return 恢复后的JSON数据
	 */
	private JSONObject recoveryByDynamicInstanceActivityId(TemplateEntity template, String currentInstanceId, 
														   String targetInstanceActivityId){
		Set<InstanceActivityEntity> instanceActivities = instanceActivityService.findByInstanceId(currentInstanceId);
		Validate.isTrue(
			instanceActivities != null && !instanceActivities.isEmpty(),
			"未在指定实例下找到任何活动信息，请检查!!"
		);

		String templateId = template.getId();

		List<InstanceActivityLogEntity> recoveryLogs = this.analysisActivityLogs(
			currentInstanceId, instanceActivities, targetInstanceActivityId
		);
		Validate.notNull(recoveryLogs, "没有发现任何待恢复的日志信息，请联系运维人员上报bug!!");
		template = this.templateService.findDetailsById(templateId);
		Validate.notNull(template, "未找到指定的静态模板信息[%s]，请检查!!", templateId);

		JSONObject resouceJSONObject = null;
		JSONObject targetJSONObject = new JSONObject();

		for (int index = 0; index < recoveryLogs.size(); index++) {
			InstanceActivityLogEntity currentLog = recoveryLogs.get(index);
			String currentLogId = currentLog.getId();

			if (index == 0) {
				// The snapshot is read once, on the first log, and deep-copied by serializing, as
				// in the single-step dynamic path.
				resouceJSONObject = this.dynamicInstanceService.findDetailsByFormInstanceId(currentInstanceId);
				Validate.notNull(resouceJSONObject, "未找到当前表单实例的任何详细信息，请检查服务源接口!!");

				String jsonConent = resouceJSONObject.toJSONString();
				targetJSONObject = JSON.parseObject(jsonConent);
			}

			JSONObject logJSONData = this.findContentById(currentLogId);
			Validate.notNull(logJSONData, "未找到变化日志内容，请检查文件系统!!");
			this.recoveryByStep(targetJSONObject, logJSONData);
		}

		this.defineDiff(template, resouceJSONObject, targetJSONObject);
		this.invokeRecoveryDynamicService(template, currentInstanceId, targetJSONObject);

		for (InstanceActivityLogEntity recoveryLog : recoveryLogs) {
			this.instanceActivityLogRepository.deleteById(recoveryLog.getId());
		}

		return targetJSONObject;
	}

	/**
	 * 批量数据恢复的前置条件
	 * @param currentInstanceId 当前实例
	 * @param instanceActivities 当前实例下的所有活动
	 * @param targetInstanceActivityId 目标恢复的活动编号
	 * @return 需要恢复的日志集合
	 */
	private List<InstanceActivityLogEntity> analysisActivityLogs(String currentInstanceId, 
																 Set<InstanceActivityEntity> instanceActivities, 
																 String targetInstanceActivityId){
		/**
		 * 进行恢复的活动需要在“有日志”的层次下进行数据恢复：
		 * 如果目标活动没有任何日志，则向下顺延，直到找到第一个有日志的活动为止。
		 * */
		Iterator<InstanceActivityEntity> instanceActivityIterator = instanceActivities.iterator();
		// Phase one finds the target in the activity order and, while the current candidate has no
		// logs, moves on to the next activity; running out fails, and a target absent from the set
		// stays unchanged.
		String currnetTargetInstanceActivityId = targetInstanceActivityId;
		while(instanceActivityIterator.hasNext()){
			InstanceActivityEntity instanceActivityItem = instanceActivityIterator.next();
			String instanceActivityItemId = instanceActivityItem.getId();

			if(!StringUtils.equals(instanceActivityItemId, targetInstanceActivityId)){
				continue;
			}
			while(true){
				Set<InstanceActivityLogEntity> logs = this.instanceActivityLogRepository.findByInstanceActivity(
					currnetTargetInstanceActivityId
				);

				if(logs == null || logs.isEmpty()){
					if(logs == null || logs.isEmpty()){
						if(instanceActivityIterator.hasNext()){
							currnetTargetInstanceActivityId = instanceActivityIterator.next().getId();
						} else {
							throw new IllegalArgumentException(
								"未找到任何可用的目标活动日志，因为指定的数据恢复点已经没有任何活动日志，不能再进行回退了!!"
							);
						}
					}
				} else {
					break;
				}
			}
			break;
		}


		// Phase two takes activities from the start of the order up to and including the resolved
		// target; if it is absent, every activity is taken.
		List<String> recoveryActivityIds = new LinkedList<>();
		for(InstanceActivityEntity instanceActivityItem : instanceActivities){
			String instanceActivityItemId = instanceActivityItem.getId();
			recoveryActivityIds.add(instanceActivityItemId);
			if(StringUtils.equals(instanceActivityItemId, currnetTargetInstanceActivityId)){
				break;
			}
		}
		// Phase three maps each taken activity that has logs to its log ids; at least two such
		// activities are required.
		Map<String, Collection<String>> recoveryActivityLogMapping = new HashMap<>();
		for(String recoveryActivityId : recoveryActivityIds){
			Set<InstanceActivityLogEntity> logs = instanceActivityLogRepository.findByInstanceActivity(
				recoveryActivityId
			);
			if(logs == null || logs.isEmpty()){continue;}

			Collection<String> logIds = logs.stream().map(UuidEntity::getId).collect(Collectors.toList());
			recoveryActivityLogMapping.put(recoveryActivityId, logIds);
		}
		Validate.isTrue(
			!recoveryActivityLogMapping.isEmpty(),
			"未发现恢复的目标活动下有任何操作日志，不允许恢复!!"
		);
		Validate.isTrue(
			recoveryActivityLogMapping.size()>1,
			"批量恢复必须跨越至少两个活动，如果是在同一活动内进行恢复，请使用单步恢复"
		);

		// The instance must also have more than one log overall.
		Set<InstanceActivityLogEntity> allLogs = this.instanceActivityLogRepository.findByInstanceId(
			currentInstanceId
		);
		LinkedList<InstanceActivityLogEntity> recoveryLogs = new LinkedList<>();
		Validate.isTrue(
				allLogs != null && allLogs.size() > 1,
			"未发现指定的表单实例有任何数据变化历史，或者仅有一条数据变化历史，不能进行数据恢复操作!!"
		);

		// 依次收集待恢复的日志，直到只剩目标活动的日志尚未处理时停止
		String endActivityLogId = null;
		// Phase four walks all logs of the instance in set order, collecting each and ticking it
		// off the mapping, and stops without collecting at the first log of the resolved target
		// once only its entry remains; as the mapping starts with two or more entries, the first
		// log is always collected.
		for(InstanceActivityLogEntity logItem : allLogs){
			String logItemId = logItem.getId();
			String logActivityId = logItem.getInstanceActivity().getId();
			if(StringUtils.equals(logActivityId, currnetTargetInstanceActivityId) && recoveryActivityLogMapping.size() == 1){
				endActivityLogId = logItemId;
				break;
			}

			recoveryLogs.add(logItem);
			Collection<String> logActivityLogIds = recoveryActivityLogMapping.get(logActivityId);
			if(logActivityLogIds != null){
				logActivityLogIds.remove(logItemId);
				if(logActivityLogIds.isEmpty()){
					recoveryActivityLogMapping.remove(logActivityId);
				}
			}

			// The mapping must never empty, because the stop condition needs the target's entry to
			// remain.
			Validate.isTrue(
				!recoveryActivityLogMapping.isEmpty(),
				"错误的算法过程，请联系管理员!!"
			);
		}
		// For example, activities A3, A2, A1 with logs l5, l4 (A3), l3, l2 (A2), l1 (A1) and
		// target A2: l5 and l4 are collected, which removes A3, and l3 stops the loop, returning
		// [l5, l4].
		Validate.notNull(endActivityLogId, "错误的算法过程，未找到终止日志点，请联系管理员!!");

		return recoveryLogs;
	}

}
