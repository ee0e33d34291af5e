/*
 * Stores per-activity change logs of form instances as JSON files and uses them to undo changes on
 * static-template instances. Creating a log validates its activity and creator, writes the JSON
 * body through the file service and saves the entity with the file's location, while the lookups
 * read entities or parse the file back. Recovery queries the current business object through a
 * service bean found by reflection, copies it to JSON using the template's whitelist, replays the
 * logged beforeValues onto one copy, strips item ids unknown to the current data, rebuilds a
 * persistent object from template metadata and passes it to an update method on the same bean,
 * then deletes the undone logs. Single-step recovery accepts only the instance's newest log, while
 * batch recovery undoes every log recorded in activities that come before a target activity. The
 * validate variants run a recovery and then throw so the transaction is rolled back.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;
import com.torvevio.platform.formengine.entity.InstanceActivityEntity;
import com.torvevio.platform.formengine.entity.InstanceActivityLogEntity;
import com.torvevio.platform.formengine.entity.InstanceEntity;
import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.entity.TemplateEntity;
import com.torvevio.platform.formengine.entity.TemplateGroupEntity;
import com.torvevio.platform.formengine.entity.TemplateItemEntity;
import com.torvevio.platform.formengine.entity.TemplatePropertyEntity;
import com.torvevio.platform.formengine.entity.TemplateRelationEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.entity.UuidEntity;
import com.torvevio.platform.formengine.starter.repository.InstanceActivityLogRepository;
import com.torvevio.platform.formengine.starter.service.InstanceActivityLogService;
import com.torvevio.platform.formengine.starter.service.InstanceActivityService;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.formengine.starter.service.ServicableMethodService;
import com.torvevio.platform.formengine.starter.service.TemplateService;
import com.torvevio.platform.formengine.starter.service.file.FormEngineFileService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.UserVo;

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
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service under an explicit bean name. Its fields hold only injected
 * collaborators and the logger, so no state is kept between calls.
 */
@Service("InstanceActivityLogServiceImpl")
public class InstanceActivityLogServiceImpl implements InstanceActivityLogService {

    @Autowired
    private TemplateService templateService;
    @Autowired
    private InstanceActivityService instanceActivityService;

    @Autowired
    private InstanceActivityLogRepository instanceActivityLogRepository;

    @Autowired
    private FormEngineFileService formEngineFileService;

    @Autowired
    private UserService userService;

    @Autowired
    private ServicableMethodService servicableMethodService;

    /**
     * Supplies the class loader used to load persistent, item, group and relation classes by name,
     * and resolves service beans by interface type during recovery.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Builds the property whitelist from a template and copies the queried business object
     * restricted to it. Both recovery paths use that copy as their JSON starting point.
     */
    @Autowired
    private KuiperToolkitService kuiperToolkitService;

    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceActivityLogServiceImpl.class);

    /**
     * Saves a new log: the JSON body is written to a file and only its location is kept on the
     * entity. Invalid input fails through Validate, which throws NullPointerException for null
     * checks and IllegalArgumentException for isTrue checks. An empty log returns null and saves
     * nothing.
     */
    @Override
    public InstanceActivityLogEntity create(InstanceActivityLogEntity instanceActivityLog, JSONObject log) {
        Validate.notNull(instanceActivityLog, "进行保存操作时，日志描述对象必须传入!!");
        String id = instanceActivityLog.getId();
        Validate.isTrue(StringUtils.isBlank(id), "进行保存操作是，日志描述对象的id编号不能有值");
        // A blank id passes the check above, and it is then forced to null so an empty-string id
        // is never persisted as the key.
        instanceActivityLog.setId(null);

        InstanceActivityEntity instanceActivity = instanceActivityLog.getInstanceActivity();
        Validate.notNull(instanceActivity, "进行保存时，关联的实例活动信息必须传入");
        String instanceActivityId = instanceActivity.getId();
        Validate.isTrue(StringUtils.isNotBlank(instanceActivityId), "进行保存时，关联的实例活动编号信息必须传入!!");
        // The activity and the creator are looked up only to prove they exist; the entity keeps
        // the references that were passed in.
        InstanceActivityEntity currentInstanceActivity = instanceActivityService.findById(instanceActivityId);
        Validate.notNull(currentInstanceActivity, "未找到当前活动日志对应的实例活动信息，请检查传参!!");

        UserEntity creator = instanceActivityLog.getCreator();
        Validate.notNull(creator, "进行保存操作时，必须传入创建者信息!!");
        String creatorId = creator.getId();
        Validate.isTrue(StringUtils.isNotBlank(creatorId), "创建者编号必须传入!!");
        UserVo currentUser = userService.findByUserId(creatorId);
        Validate.notNull(currentUser, "未找到指定的创建人资料，请检查设定!!");

        Validate.notNull(log, "进行保存时，日志内容的json格式表示必须传入!!");
        // The empty check runs after all validation, so an empty log that has a bad activity or
        // creator still fails instead of returning null.
        if (log.isEmpty()) {
            return null;
        }

        Date nowDate = new Date();
        // Files are bucketed by a day folder and a random one-digit subfolder. nextInt(100) gives
        // 0 to 99 and % 10 keeps the last digit, so a draw of 47 yields "/activityLog/" + day
        // folder + "/7". join with no separator concatenates the pieces and turns the integer into
        // its string form.
        String folderName = new SimpleDateFormat("yyyyMMdd").format(nowDate);
        String subSystem = "activityLog";
        String relativePath = StringUtils.join(new Serializable[] { "/", subSystem, "/", folderName, "/",
                (new Random()).nextInt(100) % 10 });
        // A random UUID name keeps files in the same bucket apart; the same value is passed for
        // both name arguments of saveFile.
        String fileName = StringUtils.join(new String[] { UUID.randomUUID().toString(), ".json" });

        // getBytes() encodes with the platform default charset, and findContentById decodes with
        // the same default, so writing and reading must run with matching charset settings.
        formEngineFileService.saveFile(relativePath, log.toJSONString().getBytes(), fileName, fileName);
        // Path and file name are set only after the file write returns, so a failing write leaves
        // nothing saved in the repository.
        instanceActivityLog.setCreateTime(new Date());
        instanceActivityLog.setRelativePath(relativePath);
        instanceActivityLog.setFileName(fileName);
        instanceActivityLogRepository.save(instanceActivityLog);
        return instanceActivityLog;
    }

    /**
     * Blank ids return null without touching the repository; the other finders below follow the
     * same rule.
     */
    @Override
    public Set<InstanceActivityLogEntity> findDetailsByInstanceActivity(String instanceActivityId) {
        if (StringUtils.isBlank(instanceActivityId)) {
            return null;
        }
        return instanceActivityLogRepository.findDetailsByInstanceActivity(instanceActivityId);
    }

    @Override
    public InstanceActivityLogEntity findDetailsById(String instanceActivityLogId) {
        if (StringUtils.isBlank(instanceActivityLogId)) {
            return null;
        }
        return instanceActivityLogRepository.findDetailsById(instanceActivityLogId);
    }

    /**
     * Reads the log's body from the file store and parses it. Returns null when the id is blank,
     * when no entity exists, or when the file yields no bytes. Bytes that are not a JSON object
     * make the parser throw.
     */
    @Override
    public JSONObject findContentById(String instanceActivityLogId) {
        if (StringUtils.isBlank(instanceActivityLogId)) {
            return null;
        }
        InstanceActivityLogEntity currentLog = instanceActivityLogRepository.findDetailsById(instanceActivityLogId);
        if (currentLog == null) {
            return null;
        }
        String relativePath = currentLog.getRelativePath();
        String fileName = currentLog.getFileName();
        byte[] contents = formEngineFileService.readFileContent(relativePath, fileName);
        if (contents == null || contents.length == 0) {
            return null;
        }
        return JSONObject.parseObject(new String(contents));
    }

    /**
     * Returns the id of the instance's newest log as chosen by the repository query; single-step
     * recovery compares it with the log it is asked to undo.
     */
    @Override
    public String findTopByInstanceId(String instanceId) {
        if (StringUtils.isBlank(instanceId)) {
            return null;
        }
        return instanceActivityLogRepository.findTopByInstanceId(instanceId);
    }

    /**
     * Dry run of a single-step recovery. The recovery is called on this, so it runs inside this
     * method's transaction. When it succeeds, the plain Exception thrown afterwards triggers
     * rollback through rollbackOn, which undoes its changes, including the log deletion. A
     * RuntimeException from the recovery is rethrown as it is and also rolls back. Callers
     * therefore always receive an exception, and a checked one means the recovery went through.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public void validateRecoveryByInstanceActivityLogId(String instanceActivityLogId) throws Exception {
        try {
            this.recoveryByInstanceActivityLogId(instanceActivityLogId);
        } catch (RuntimeException e) {
            throw e;
        }
        throw new Exception();
    }

    /**
     * Undoes one log and returns the restored JSON. Only the newest log of a static-template
     * instance is accepted. Each success deletes that log, so repeated calls step back one log at
     * a time, because the previous log then becomes the newest.
     */
    @Override
    @Transactional
    public JSONObject recoveryByInstanceActivityLogId(String instanceActivityLogId) {
        Validate.notBlank(instanceActivityLogId, "数据变化日志编号必须传入!!");
        InstanceActivityLogEntity instanceActivityLog = this.findDetailsById(instanceActivityLogId);
        Validate.notNull(instanceActivityLog, "未找到对应的数据变化日志!!");
        String queryDetailsService = instanceActivityLog.getQueryDetailsService();
        String updateDetailsService = instanceActivityLog.getUpdateDetailsService();
        Validate.notBlank(queryDetailsService, "未发现数据明细查询服务，请检查!!");
        Validate.notBlank(updateDetailsService, "未发现数据更新服务，请检查!!");
        String queryMethodName = null;
        String updateMethodName = null;
        try {
            // Service names are expected as "prefix.method", and only the segment after the first
            // dot is kept. "orderQuery.findDetails" yields "findDetails", and "a.b.c" yields "b".
            // A name without a dot throws ArrayIndexOutOfBoundsException, which is reported as
            // IllegalArgumentException.
            queryMethodName = queryDetailsService.split("\\.")[1];
            updateMethodName = updateDetailsService.split("\\.")[1];
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException("错误的服务名，请检查服务源配置!!");
        }

        InstanceActivityEntity instanceActivity = instanceActivityLog.getInstanceActivity();
        Validate.notNull(instanceActivity, "未发现实例活动信息，请检查!!");
        String instanceActivityId = instanceActivity.getId();
        Validate.notBlank(instanceActivityId, "未找到指定实例活动编号，请检查!!");
        InstanceEntity currentInstance = instanceActivity.getInstance();
        Validate.notNull(currentInstance, "未发现实例信息，请检查!!");

        String instanceId = currentInstance.getId();
        TemplateEntity currentTemplate = currentInstance.getTemplate();
        String templateType = currentTemplate.getType();
        Validate.isTrue(StringUtils.equals(templateType, "static"), "目前数据恢复功能只支持静态表单实例，请确认!!");
        Validate.notNull(currentTemplate, "未发现关联的模板信息，请检查!!");
        String templateId = currentTemplate.getId();

        // Names the class that is rebuilt from the restored JSON and passed to the update method.
        String persistentClassName = currentTemplate.getPersistentClassName();
        Validate.notBlank(persistentClassName, "未说明的模型类定义，请检查设定!!");

        JSONObject logJson = this.findContentById(instanceActivityLogId);
        Validate.notNull(logJson, "未找到变化日志内容，请检查文件系统!!");

        // Refuses any log that is not the one returned by findTopByInstanceId. The comparison is
        // exact, so a null newest id also fails.
        String newestLogId = instanceActivityLogRepository.findTopByInstanceId(instanceId);
        Validate.isTrue(StringUtils.equals(newestLogId, instanceActivityLogId),
                "当前数据变化日志并不是本实例[%s]最近一次数据变动，不允许基于这个日志进行数据恢复!!", new Object[] { instanceId });

        // The bean interface comes from the registration of the query service, and the update
        // method is later looked up on that same bean, so both methods must belong to one service.
        ServicableMethodEntity servicableMethod = servicableMethodService.queryByName(queryDetailsService);
        Validate.notNull(servicableMethod, "未找到对应的服务方法信息，请检查");
        String interfaceName = servicableMethod.getInterfaceName();
        // Precondition: the query method must return a non-null object. The returnType used for
        // copying comes from that object's runtime class, not from the method's declared return
        // type.
        Object details = this.invokeQueryDetails(interfaceName, queryMethodName, instanceId);
        Validate.notNull(details, "根据服务方法[%s.%s]，未查询到任务业务数据明细（基于表单实例[%s]），请检查设定!!",
                new Object[] { interfaceName, queryMethodName, instanceId });
        Class<?> returnType = details.getClass();
        // Reloads the template by id with its details. The whitelist and the later conversion both
        // use this copy, not the template reached through the instance.
        TemplateEntity template = this.templateService.findDetailsById(templateId);
        Validate.notNull(template, "未找到指定的静态模板信息[%s]，请检查!!", new Object[] { templateId });
        // The copy is limited to the template's whitelisted properties, with LinkedHashSet and
        // ArrayList passed as the collection types to use.
        Set<String> wWhiteLists = this.kuiperToolkitService.buildAllWhiteList(template);
        String[] propertiesFilter = wWhiteLists.toArray(new String[0]);
        Object resouceObject = this.kuiperToolkitService.copyObjectByWhiteList(details, returnType, LinkedHashSet.class,
                ArrayList.class, propertiesFilter);
        // Each toJSON call builds its own tree. The first stays as a snapshot of the current data,
        // and the second is rewritten by recoveryByStep, so defineDiff can compare restored items
        // with the items that exist now.
        JSONObject resouceJSONObject = (JSONObject) JSONObject.toJSON(resouceObject);
        JSONObject targetSONObject = (JSONObject) JSONObject.toJSON(resouceObject);
        this.recoveryByStep(targetSONObject, logJson);
        // Drops the id of any restored item whose id is absent from the current data, so that item
        // is rebuilt without an id.
        this.defineDiff(template, resouceJSONObject, targetSONObject);
        this.invokeRecoveryService(persistentClassName, template, targetSONObject, interfaceName, updateMethodName);
        // The log is deleted only after the update call returns. An exception earlier leaves it in
        // place, and the delete belongs to the same transaction as the update.
        this.instanceActivityLogRepository.deleteById(instanceActivityLogId);
        return targetSONObject;
    }

    /**
     * Rebuilds the persistent object from the restored JSON and passes it to the update method.
     * The persistent class is loaded through Spring's class loader and the bean is found by
     * interface type. The method must be public and take exactly one parameter whose type is the
     * persistent class, because getMethod matches parameter types exactly.
     */
    private void invokeRecoveryService(String persistentClassName, TemplateEntity template, JSONObject targetSONObject,
            String interfaceName, String updateMethodName) {
        Class<?> currentPersistentClass = null;
        ClassLoader springClassLoader = this.applicationContext.getClassLoader();
        try {
            currentPersistentClass = springClassLoader.loadClass(persistentClassName);
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException("未发现指定的静态模型类[" + persistentClassName + "]，请检查!!");
        }
        Object targetObject = null;
        targetObject = this.convertJSONToObject(targetSONObject, template, currentPersistentClass);
        // Conversion errors already throw inside convertJSONToObject; this check guards only
        // against a null result.
        Validate.notNull(targetObject, "convertJSONToObject内部方法出现错误，请启动调试模式", new Object[0]);

        Object bean = null;
        try {
            Class<?> interfaceClass = springClassLoader.loadClass(interfaceName);
            // getBean by type fails when no bean, or more than one bean, of that type exists. Any
            // such failure, like a class that cannot be loaded, becomes an
            // IllegalArgumentException naming the interface.
            bean = this.applicationContext.getBean(interfaceClass);
        } catch (Exception e) {
            throw new IllegalArgumentException("在数据恢复时，未找到指定的服务注册[" + interfaceName + "]");
        }
        try {
            Method currentUpdateMethod = bean.getClass().getMethod(updateMethodName,
                    new Class[] { currentPersistentClass });
            currentUpdateMethod.invoke(bean, new Object[] { targetObject });
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException e) {
            throw new IllegalArgumentException("在数据恢复时，查找数据更新方法发生错误[" + updateMethodName + "]，很可能设定的方法已经不存在或者参数已改变（指定的方法规定只能穿入一种类型的参数["
                    + persistentClassName + "]），请检查!!");
        } catch (InvocationTargetException e) {
            InvocationTargetException currentException = e;
            Throwable targetThrowable = currentException.getTargetException();
            if (targetThrowable != null && targetThrowable instanceof NullPointerException) {
                throw new RuntimeException("数据恢复时，出现错误：" + currentPersistentClass.getSimpleName()
                        + "类空指针异常，可能获取到的数据有问题，也可能发现当前表单实例的id主键已经没有值，那么说明当前恢复操作已经是当前表单实例的最初步骤，不能再向前恢复!!", targetThrowable);
            }
            if (targetThrowable != null) {
                throw new RuntimeException(
                        "数据恢复时，出现错误：" + targetThrowable.getMessage() + "!如发现当前表单实例的id主键已经没有值，那么说明当前恢复操作已经是当前表单实例的最初步骤，不能再向前恢复!!",
                        targetThrowable);
            }
            throw new RuntimeException(
                    "数据恢复时，出现错误：" + e.getMessage() + "!如发现当前表单实例的id主键已经没有值，那么说明当前恢复操作已经是当前表单实例的最初步骤，不能再向前恢复!!",
                    e);
        } catch (Exception e) {
            throw new RuntimeException(
                    "数据恢复时，出现错误：" + e.getMessage() + "!如发现当前表单实例的id主键已经没有值，那么说明当前恢复操作已经是当前表单实例的最初步骤，不能再向前恢复!!",
                    e);
        }
    }

    /**
     * Calls the query method on the bean registered for interfaceName, passing the instance id.
     * The method can return null, which callers then reject with their own Validate checks.
     */
    private Object invokeQueryDetails(String interfaceName, String queryMethodName, String instanceId) {
        Method currentMethod = null;
        Object bean = null;
        Object details = null;
        Class<?> returnType = null;
        try {
            ClassLoader springClassLoader = this.applicationContext.getClassLoader();
            Class<?> interfaceClass = springClassLoader.loadClass(interfaceName);
            bean = this.applicationContext.getBean(interfaceClass);
        } catch (Exception e) {
            throw new IllegalArgumentException("在数据恢复时，未找到指定的服务注册[" + interfaceName + "]");
        }
        try {
            // The method is looked up on the bean's runtime class and must be public, with a
            // single String parameter.
            currentMethod = bean.getClass().getMethod(queryMethodName, new Class[] { String.class });
            returnType = currentMethod.getReturnType();
            // This Validate runs inside the try, so a void method, like a missing method or an
            // exception thrown by the call, surfaces as the same IllegalArgumentException naming
            // the method.
            Validate.isTrue((returnType != null && returnType != void.class), "方法[%s.%s]没有设定返回值，请检查!!",
                    new Object[] { interfaceName, queryMethodName });
            details = currentMethod.invoke(bean, new Object[] { instanceId });
        } catch (Exception e) {
            throw new IllegalArgumentException("在数据恢复时，查找数据明细发生错误[" + queryMethodName + "]，很可能设定的方法已经不存在，请检查!!");
        }
        return details;
    }

    /**
     * Builds an instance through the no-arg constructor (Class.newInstance), then fills it in four
     * passes driven by the template: plain properties, relations, items, then groups. A pass whose
     * metadata set is null or empty is skipped, and JSON keys the template does not name are
     * ignored.
     */
    private <T> T convertJSONToObject(JSONObject dataJson, TemplateEntity template, Class<T> currentPersistentClass) {
        T targetData = null;
        String className = currentPersistentClass.getName();
        try {
            targetData = currentPersistentClass.newInstance();
        } catch (Exception e) {
            LOGGER.error("类[" + className + "]未能完成初始化，请检查类中是否保留了默认的构造函数!!");
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        Set<TemplatePropertyEntity> templateProperties = template.getProperties();
        if (templateProperties != null && !templateProperties.isEmpty()) {
            this.convertJSONToObjectProperties(dataJson, targetData, templateProperties, currentPersistentClass);
        }

        Set<TemplateRelationEntity> relations = template.getRelations();
        if (relations != null && !relations.isEmpty()) {
            this.convertJSONToObjectRelations(dataJson, targetData, relations, currentPersistentClass);
        }

        Set<TemplateItemEntity> templateItems = template.getItemRelations();
        if (templateItems != null && !templateItems.isEmpty()) {
            this.convertJSONToObjectItems(dataJson, targetData, templateItems, currentPersistentClass);
        }

        Set<TemplateGroupEntity> templateGroups = template.getGroupRelations();
        if (templateGroups != null && !templateGroups.isEmpty()) {
            this.convertJSONToObjectGroups(dataJson, targetData, templateGroups, currentPersistentClass);
        }

        return targetData;
    }

    /**
     * For each group, the field is looked up on the outer class, a fresh group object is filled
     * from the JSON object stored under the group's property name, and the object is assigned to
     * the field. Group objects receive properties, relations and items; nested groups are not read
     * here. A missing JSON object leaves the field as the constructor set it, and errors loading
     * or instantiating the group class become IllegalArgumentException.
     */
    private void convertJSONToObjectGroups(JSONObject dataJson, Object targetData,
            Set<TemplateGroupEntity> templateGroups, Class<?> currentPersistentClass) {
        for (TemplateGroupEntity templateGroup : templateGroups) {
            String propertyName = templateGroup.getPropertyName();
            String propertyClassName = templateGroup.getPropertyClassName();
            Class<?> groupClass = null;
            Field propertyField = null;
            Object groupObject = null;
            ClassLoader springClassLoader = this.applicationContext.getClassLoader();
            try {
                groupClass = springClassLoader.loadClass(propertyClassName);
                groupObject = groupClass.newInstance();
                propertyField = findField(currentPersistentClass, propertyName);
                if (propertyField == null) {
                    LOGGER.warn("未在指定的类[" + propertyClassName + "]找到属性字段[" + propertyName + "]，请检查!!");
                    continue;
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            // JSONPath with a quoted key reads the group's value directly. A value that is not a
            // JSON object fails the cast with ClassCastException.
            JSONObject groupJsonData = (JSONObject) JSONPath.eval(dataJson, "$['" + propertyName + "']");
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
                propertyField.setAccessible(true);
                propertyField.set(targetData, groupObject);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /**
     * For each item definition, every element of the JSON array becomes a new item instance with
     * its properties and relations filled. The resulting collection then replaces the field on the
     * target.
     */
    private void convertJSONToObjectItems(JSONObject dataJson, Object targetData, Set<TemplateItemEntity> templateItems,
            Class<?> currentPersistentClass) {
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
                    LOGGER.warn("未在指定的类[" + propertyClassName + "]找到属性字段[" + propertyName + "]，请检查!!");
                    continue;
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            // The collection type follows the field's declared type. A List-typed field gets a
            // LinkedList, and any other type, such as Set, gets a LinkedHashSet, which keeps the
            // array order and drops items that are equal by equals.
            boolean isSet = !List.class.isAssignableFrom(propertyField.getType());
            Collection<Object> collection = null;
            if (isSet) {
                collection = new LinkedHashSet();
            } else {
                collection = new LinkedList();
            }
            JSONArray itemJsonArrays = (JSONArray) JSONPath.eval(dataJson, "$['" + propertyName + "']");
            // A null or empty array leaves the field unchanged instead of setting an empty
            // collection, so an empty item list keeps whatever the constructor put there.
            if (itemJsonArrays == null || itemJsonArrays.isEmpty()) {
                continue;
            }
            for (int index = 0; index < itemJsonArrays.size(); index++) {
                JSONObject itemJsonData = itemJsonArrays.getJSONObject(index);
                Object itemObject = null;
                try {
                    // Every element gets a fresh instance. A class without an accessible no-arg
                    // constructor fails the whole conversion.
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
     * Relations are set as stub objects that carry only an id. ManyToMany yields a collection of
     * stubs, using LinkedHashSet or LinkedList chosen as for items. Any other relation type is
     * read as a single reference from a JSON object. A JSON value of the wrong shape skips the
     * relation and leaves the field untouched.
     */
    private void convertJSONToObjectRelations(JSONObject dataJson, Object targetData,
            Set<TemplateRelationEntity> relations, Class<?> currentPersistentClass) {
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
            propertyField = findField(currentPersistentClass, propertyName);
            if (propertyField == null) {
                LOGGER.warn("未在指定的类[" + propertyClassName + "]找到属性字段[" + propertyName + "]，请检查!!");
                continue;
            }
            if (StringUtils.equals(relationType, "ManyToMany")) {
                Object valueObjects = dataJson.get(propertyName);
                if (!(valueObjects instanceof JSONArray)) {
                    continue;
                }
                JSONArray values = (JSONArray) valueObjects;
                boolean isSet = !List.class.isAssignableFrom(propertyField.getType());
                Collection<Object> collection = null;
                if (isSet) {
                    collection = new LinkedHashSet();
                } else {
                    collection = new LinkedList();
                }
                for (int index = 0; index < values.size(); index++) {
                    Object relationObject = null;
                    // An object element gives its "id"; any other element gives its string form.
                    Object valueItem = values.get(index);
                    String idValue = valueItem instanceof JSONObject ? ((JSONObject) valueItem).getString("id") : values.getString(index);
                    try {
                        // The id field is searched for each element, up the superclass chain. When
                        // it is absent, continue skips only this element, not the whole relation.
                        // The id is assigned with Field.set as a String, so an id field of another
                        // type throws IllegalArgumentException. For example, {"id":"r1"} and a
                        // plain "r1" both give "r1", and an object without an id gives a stub with
                        // a null id.
                        relationIdField = findField(relationClass, "id");
                        if (relationIdField == null) {
                            LOGGER.warn("未在指定的类[" + propertyClassName + "]找到属性字段[" + "id" + "]，请检查!!");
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
                // Single references expect {"id": ...}, which is the shape recoveryRelations
                // writes. getString turns a numeric id into its string form, and a missing id
                // yields a stub with a null id.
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
                        LOGGER.warn("未在指定的类[" + propertyClassName + "]找到属性字段[" + "id" + "]，请检查!!");
                        // Here continue skips the whole relation, so the field keeps its current
                        // value.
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
            try {
                propertyField.setAccessible(true);
                propertyField.set(targetData, propertyValue);
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
    }

    /**
     * Copies scalar values according to the class name declared in the template, not the field's
     * real type. A class name outside the listed wrapper, primitive, String, Date, BigDecimal and
     * Boolean types falls through every branch and is ignored. A missing or null JSON value leaves
     * the field untouched, so primitive fields keep their defaults.
     */
    private void convertJSONToObjectProperties(JSONObject dataJson, Object targetData,
            Set<TemplatePropertyEntity> properties, Class<?> currentPersistentClass) {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        String className = currentPersistentClass.getName();
        for (TemplatePropertyEntity propertyItem : properties) {
            String propertyName = propertyItem.getPropertyName();
            String propertyClassName = propertyItem.getPropertyClassName();
            Field field = findField(currentPersistentClass, propertyName);
            if (field == null) {
                LOGGER.warn("未在类[" + className + "]以及其父类中找到属性[" + propertyName + "]，请检查类定义.");
                continue;
            }
            try {
                field.setAccessible(true);
                // Each branch ends with continue, so at most one conversion runs per property.
                // fastjson's typed getters convert compatible values, so a string "12" under a
                // java.lang.Integer property becomes 12.
                if (StringUtils.equals(propertyClassName, "java.lang.String")) {
                    String stringValue = dataJson.getString(propertyName);
                    if (stringValue != null) {
                        field.set(targetData, stringValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "java.lang.Integer")) {
                    Integer intValue = dataJson.getInteger(propertyName);
                    if (intValue != null) {
                        field.set(targetData, intValue);
                    }
                    continue;
                }
                // The primitive branches use typed setters such as setInt. These accept only a
                // field of that primitive type or a wider one, and a mismatch throws
                // IllegalArgumentException, which this method does not catch.
                if (StringUtils.equals(propertyClassName, "int")) {
                    Integer intValue = dataJson.getInteger(propertyName);
                    if (intValue != null) {
                        field.setInt(targetData, intValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "java.lang.Short")) {
                    Short shortValue = dataJson.getShort(propertyName);
                    if (shortValue != null) {
                        field.set(targetData, shortValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "short")) {
                    Short shortValue = dataJson.getShort(propertyName);
                    if (shortValue != null) {
                        field.setShort(targetData, shortValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "java.lang.Byte")) {
                    Byte byteValue = dataJson.getByte(propertyName);
                    if (byteValue != null) {
                        field.set(targetData, byteValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "byte")) {
                    Byte byteValue = dataJson.getByte(propertyName);
                    if (byteValue != null) {
                        field.setByte(targetData, byteValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "java.lang.Long")) {
                    Long longValue = dataJson.getLong(propertyName);
                    if (longValue != null) {
                        field.set(targetData, longValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "long")) {
                    Long longValue = dataJson.getLong(propertyName);
                    if (longValue != null) {
                        field.setLong(targetData, longValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "java.lang.Float")) {
                    Float floatValue = dataJson.getFloat(propertyName);
                    if (floatValue != null) {
                        field.set(targetData, floatValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "float")) {
                    Float floatValue = dataJson.getFloat(propertyName);
                    if (floatValue != null) {
                        field.setFloat(targetData, floatValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "java.lang.Double")) {
                    Double doubletValue = dataJson.getDouble(propertyName);
                    if (doubletValue != null) {
                        field.set(targetData, doubletValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "double")) {
                    Double doubletValue = dataJson.getDouble(propertyName);
                    if (doubletValue != null) {
                        field.setDouble(targetData, doubletValue.doubleValue());
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "java.util.Date")) {
                    Date dateValue = dataJson.getDate(propertyName);
                    if (dateValue != null) {
                        field.set(targetData, dateValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "java.math.BigDecimal")) {
                    BigDecimal bigValue = dataJson.getBigDecimal(propertyName);
                    if (bigValue != null) {
                        field.set(targetData, bigValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "java.lang.Boolean")) {
                    Boolean booleanValue = dataJson.getBoolean(propertyName);
                    if (booleanValue != null) {
                        field.set(targetData, booleanValue);
                    }
                    continue;
                }
                if (StringUtils.equals(propertyClassName, "boolean")) {
                    Boolean booleanValue = dataJson.getBoolean(propertyName);
                    if (booleanValue != null) {
                        field.setBoolean(targetData, booleanValue.booleanValue());
                    }
                }
            } catch (IllegalAccessException e) {
                LOGGER.warn("类[" + className + "]中属性[" + propertyName + "]在赋值时发现类型错误，请检查类定义.");
            }
        }
    }

    /**
     * Searches declared fields of any visibility, starting at the given class and moving up
     * through superclasses until the superclass of Object, which is null. The first match wins, so
     * a subclass field hides a parent field of the same name. NoSuchFieldException is swallowed so
     * the search can continue, and null means no class in the chain declares the field.
     */
    private Field findField(Class<?> currentClass, String fieldName) {
        Field currentField = null;
        try {
            currentField = currentClass.getDeclaredField(fieldName);
        } catch (Exception exception) {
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
     * Runs handleItemIds on the top-level items and on the items of each group, comparing the
     * snapshot taken before the replay with the restored data. A group missing on either side is
     * treated as empty by handleItemIds.
     */
    private void defineDiff(TemplateEntity template, JSONObject resouceJSONObject, JSONObject targetSONObject) {
        Set<TemplateItemEntity> templateItems = template.getItemRelations();
        if (templateItems != null && !templateItems.isEmpty()) {
            this.handleItemIds(templateItems, resouceJSONObject, targetSONObject);
        }

        Set<TemplateGroupEntity> templateGroups = template.getGroupRelations();
        if (templateGroups != null && !templateGroups.isEmpty()) {
            for (TemplateGroupEntity templateGroup : templateGroups) {
                String groupName = templateGroup.getPropertyName();
                JSONObject resouceGroupJSONObject = resouceJSONObject.getJSONObject(groupName);
                JSONObject targetGroupJSONObject = targetSONObject.getJSONObject(groupName);
                Set<TemplateItemEntity> groupItems = templateGroup.getItemRelations();
                if (groupItems != null && !groupItems.isEmpty()) {
                    this.handleItemIds(groupItems, resouceGroupJSONObject, targetGroupJSONObject);
                }
            }
        }
    }

    /**
     * Removes "id" from any restored item whose id does not appear among the current items of the
     * same property. With current ids ["a","b"] and restored items with ids "b" and "c", "b" keeps
     * its id and "c" loses it; an item that has no id stays without one.
     */
    private void handleItemIds(Set<TemplateItemEntity> templateItems, JSONObject resouceJSONObject,
            JSONObject targetSONObject) {
        JSONArray resouceItem;
        JSONObject currentResouceJSONObject = null;
        JSONObject currentTargetSONObject = null;
        if (resouceJSONObject == null) {
            currentResouceJSONObject = new JSONObject();
        } else {
            currentResouceJSONObject = resouceJSONObject;
        }
        if (targetSONObject == null) {
            currentTargetSONObject = new JSONObject();
        } else {
            currentTargetSONObject = targetSONObject;
        }
        for (TemplateItemEntity templateItem : templateItems) {
            String templateItemName = templateItem.getPropertyName();
            resouceItem = currentResouceJSONObject.getJSONArray(templateItemName);
            if (resouceItem == null) {
                resouceItem = new JSONArray();
            }
            JSONArray targetItem = currentTargetSONObject.getJSONArray(templateItemName);
            if (targetItem == null) {
                targetItem = new JSONArray();
            }
            // JSONPath "$['id']" on an array collects the id of each element into a list, in
            // element order.
            JSONArray existIds = (JSONArray) JSONPath.eval(resouceItem, "$['id']");
            int index = 0;
            while (index < targetItem.size()) {
                JSONObject targetItemObject = targetItem.getJSONObject(index);
                String targetId = targetItemObject.getString("id");
                int idIndex = 0;
                // The inner loop is a linear search: it moves idIndex past ids that do not match,
                // breaks on a match, and removes the id only after every existing id has been
                // checked.
                while (true) {
                    if (idIndex < existIds.size()) {
                        String existId = existIds.getString(idIndex);
                        if (!StringUtils.equals(targetId, existId)) {
                            idIndex++;
                            continue;
                        }
                    } else {
                        targetItemObject.remove("id");
                    }
                    break;
                }
                index++;
            }
        }
    }

    /**
     * Replays one log onto dataJson in place, in a fixed order: scalar properties, relations, item
     * collections, then groups. A group entry has the same shape as a whole log, so groups recurse
     * with the group's own data object, which must already exist in dataJson.
     */
    private void recoveryByStep(JSONObject dataJson, JSONObject logJson) {
        Validate.notNull(dataJson, "进行恢复时，数据的json格式表达不能为null");
        Validate.notNull(logJson, "进行恢复时，变化日志的json格式表达不能为null");

        JSONArray propertiesLogJson = (JSONArray) JSONPath.eval(logJson, "$['properties']");
        if (propertiesLogJson != null && !propertiesLogJson.isEmpty()) {
            this.recoveryProperties(dataJson, propertiesLogJson);
        }

        JSONArray relationsLogJson = (JSONArray) JSONPath.eval(logJson, "$['relations']");
        if (relationsLogJson != null && !relationsLogJson.isEmpty()) {
            this.recoveryRelations(dataJson, relationsLogJson);
        }

        JSONArray itemsLogJsons = (JSONArray) JSONPath.eval(logJson, "$['items']");
        // Each items entry names a collection and lists its per-item changes under "datas". The
        // collection is replaced by the array recoveryItems returns, and a missing collection
        // starts as an empty array.
        for (int index = 0; itemsLogJsons != null && index < itemsLogJsons.size(); index++) {
            JSONObject itemsLogJson = itemsLogJsons.getJSONObject(index);
            String propertyName = itemsLogJson.getString("propertyName");
            JSONArray itemLogs = itemsLogJson.getJSONArray("datas");
            JSONArray dataArrays = dataJson.getJSONArray(propertyName);
            if (dataArrays == null) {
                dataArrays = new JSONArray();
            }
            JSONArray results = this.recoveryItems(propertyName, dataArrays, itemLogs);
            dataJson.put(propertyName, results);
        }

        JSONArray groupsLogJsons = (JSONArray) JSONPath.eval(logJson, "$['groups']");
        for (int index = 0; groupsLogJsons != null && index < groupsLogJsons.size(); index++) {
            JSONObject groupsLogJson = groupsLogJsons.getJSONObject(index);
            String propertyName = groupsLogJson.getString("propertyName");
            JSONObject propertyDataJson = dataJson.getJSONObject(propertyName);
            Validate.notNull(propertyDataJson, "在数据恢复时，未发现分组[%s]的原始数据，请检查!!",
                    new Object[] { propertyName });
            recoveryByStep(propertyDataJson, groupsLogJson);
        }
    }

    /**
     * Reverses item changes in three passes: NEW entries first, then DELETE entries, then UPDATE
     * entries, so removals run before rebuilt items are appended. Items are matched by their "id"
     * value. Every item scanned must have a non-blank id or Validate throws, even when it is not
     * the item being sought.
     */
    private JSONArray recoveryItems(String propertyName, JSONArray datas, JSONArray itemLogs) {
        if (itemLogs == null || itemLogs.isEmpty()) {
            return datas;
        }
        // Undoing an added entry removes it from the data
        JSONArray deleteOpLogs = (JSONArray) JSONPath.eval(itemLogs, "$[?(@.changeType = 'NEW')]");
        if (deleteOpLogs != null && !deleteOpLogs.isEmpty()) {
            // A NEW entry against an empty collection is rejected because there is nothing to
            // remove. A NEW id that matches no item is passed over without error.
            Validate.isTrue((datas != null && !datas.isEmpty()),
                    "在恢复操作时，发现数据中的明细编辑项[%s]原始数据和操作日志不匹配，请检查!!", new Object[] { propertyName });
        }
        for (int index = 0; deleteOpLogs != null && index < deleteOpLogs.size(); index++) {
            JSONObject deleteOpLog = deleteOpLogs.getJSONObject(index);
            String idLog = deleteOpLog.getString("id");
            for (int itemIndex = 0; itemIndex < datas.size(); itemIndex++) {
                JSONObject itemData = datas.getJSONObject(itemIndex);
                String currentId = itemData.getString("id");
                Validate.notBlank(currentId, "在恢复操作时，明细编辑项[%s]原始数据[%s]未找到，请检查!!",
                        new Object[] { propertyName, idLog });
                if (StringUtils.equals(idLog, currentId)) {
                    datas.remove(itemIndex);
                    break;
                }
            }
        }

        // Undoing a removed entry adds it back
        JSONArray newOpLogs = (JSONArray) JSONPath.eval(itemLogs, "$[?(@.changeType = 'DELETE')]");
        for (int index = 0; newOpLogs != null && index < newOpLogs.size(); index++) {
            JSONObject newOpLog = newOpLogs.getJSONObject(index);
            // Rebuilt items start empty and hold only the logged properties and relations, so any
            // value not in the log is absent from them.
            JSONObject newData = new JSONObject();
            JSONArray propertiesLogs = (JSONArray) JSONPath.eval(newOpLog, "$['properties']");
            if (propertiesLogs != null && !propertiesLogs.isEmpty()) {
                this.recoveryProperties(newData, propertiesLogs);
            }
            JSONArray relationsLogs = (JSONArray) JSONPath.eval(newOpLog, "$['relations']");
            if (relationsLogs != null && !relationsLogs.isEmpty()) {
                this.recoveryRelations(newData, relationsLogs);
            }
            datas.add(newData);
        }

        JSONArray updateOpLogs = (JSONArray) JSONPath.eval(itemLogs, "$[?(@.changeType = 'UPDATE')]");
        // UPDATE entries revert fields on the first item with the logged id; an id that is not
        // found leaves the data unchanged. Items appended by the DELETE pass are scanned here as
        // well.
        for (int index = 0; updateOpLogs != null && index < updateOpLogs.size(); index++) {
            JSONObject updateOpLog = updateOpLogs.getJSONObject(index);
            String idLog = updateOpLog.getString("id");
            for (int itemIndex = 0; itemIndex < datas.size(); itemIndex++) {
                JSONObject itemData = datas.getJSONObject(itemIndex);
                String currentId = itemData.getString("id");
                Validate.notBlank(currentId, "在恢复操作时，明细编辑项[%s]原始数据[%s]未找到，请检查!!",
                        new Object[] { propertyName, idLog });
                if (StringUtils.equals(idLog, currentId)) {
                    JSONArray propertiesLogs = (JSONArray) JSONPath.eval(updateOpLog, "$['properties']");
                    if (propertiesLogs != null && !propertiesLogs.isEmpty()) {
                        this.recoveryProperties(itemData, propertiesLogs);
                    }
                    JSONArray relationsLogs = (JSONArray) JSONPath.eval(updateOpLog, "$['relations']");
                    if (relationsLogs != null && !relationsLogs.isEmpty()) {
                        this.recoveryRelations(itemData, relationsLogs);
                    }
                    break;
                }
            }
        }
        return datas;
    }

    /**
     * Each entry writes its beforeValue under its propertyName, null included. A property that was
     * empty before the change is therefore set back to JSON null instead of being removed.
     */
    private void recoveryProperties(JSONObject dataJson, JSONArray propertiesLogJson) {
        for (int index = 0; propertiesLogJson != null && index < propertiesLogJson.size(); index++) {
            JSONObject propertyLogJson = propertiesLogJson.getJSONObject(index);
            Object beforeValue = propertyLogJson.get("beforeValue");
            String propertyName = propertyLogJson.getString("propertyName");

            if (beforeValue == null) {
                dataJson.put(propertyName, null);
            } else {
                dataJson.put(propertyName, beforeValue);
            }
        }
    }

    /**
     * Relations are logged as bare ids and turned back into the {"id": ...} objects that
     * convertJSONToObjectRelations reads. A beforeValue of ["a","b"] becomes
     * [{"id":"a"},{"id":"b"}]. Any other value, null included, becomes a single {"id": value}.
     */
    private void recoveryRelations(JSONObject dataJson, JSONArray relationsLogJson) {
        for (int index = 0; relationsLogJson != null && index < relationsLogJson.size(); index++) {
            JSONObject relationLogJsonItem = relationsLogJson.getJSONObject(index);
            Object beforeValue = relationLogJsonItem.get("beforeValue");
            String propertyName = relationLogJsonItem.getString("propertyName");
            if (beforeValue instanceof JSONArray) {
                JSONArray beforeValues = (JSONArray) beforeValue;
                JSONArray manyToMany = new JSONArray();
                for (int itemIndex = 0; beforeValues != null && itemIndex < beforeValues.size(); itemIndex++) {
                    JSONObject idObject = new JSONObject();
                    idObject.put("id", beforeValues.get(itemIndex));
                    manyToMany.add(idObject);
                }
                dataJson.put(propertyName, manyToMany);
                continue;
            }
            JSONObject manyToOne = new JSONObject();
            manyToOne.put("id", beforeValue);
            dataJson.put(propertyName, manyToOne);
        }
    }

    /**
     * Dry run of the batch recovery, using the same rollback mechanism as
     * validateRecoveryByInstanceActivityLogId: a success ends with a checked Exception that rolls
     * back, and failures propagate as RuntimeExceptions.
     */
    @Override
    @Transactional(rollbackOn = Exception.class)
    public void validateRecoveryByInstanceActivityId(String targetInstanceActivityId) throws Exception {
        try {
            this.recoveryByInstanceActivityId(targetInstanceActivityId);
        } catch (RuntimeException e) {
            throw e;
        }
        throw new Exception();
    }

    /**
     * Undoes, in one update, every log recorded in activities that come before the target activity
     * in the order findByInstanceId returns them. The target activity's own logs are kept, so its
     * changes remain. Returns the restored JSON.
     */
    @Override
    @Transactional
    public JSONObject recoveryByInstanceActivityId(String targetInstanceActivityId) {
        Validate.notBlank(targetInstanceActivityId, "进行批量数据恢复时，请指定目标活动编号!!");
        InstanceActivityEntity currentInstanceActivity = this.instanceActivityService.findById(targetInstanceActivityId);
        Validate.notNull(currentInstanceActivity, "当前指定的目标活动未找到，请检查!!");
        InstanceEntity currentInstance = currentInstanceActivity.getInstance();
        String currentInstanceId = currentInstance.getId();
        TemplateEntity template = currentInstance.getTemplate();
        String templateId = template.getId();
        String type = template.getType();
        Validate.isTrue(StringUtils.equals(type, "static"), "目前批量数据恢复功能仅支持静态模型，请检查当前表单实例的模板类型!!");
        String persistentClassName = template.getPersistentClassName();
        Validate.notBlank(persistentClassName, "未发现指定的静态模型类名，请检查!!");

        Set<InstanceActivityEntity> instanceActivities = this.instanceActivityService
                .findByInstanceId(currentInstanceId);
        Validate.isTrue((instanceActivities != null && !instanceActivities.isEmpty()),
                "未在指定实例下找到任何活动信息，请检查!!");
        Iterator<InstanceActivityEntity> instanceActivityIterator = instanceActivities.iterator();
        String currnetTargetInstanceActivityId = targetInstanceActivityId;
        // Finds the target among the instance's activities. When the target has no logs, the
        // shared iterator moves on to the following activities until one has logs, and that one
        // becomes the effective target. Running out of activities throws. If the given id is not
        // among them, the effective target stays the given id.
        while (instanceActivityIterator.hasNext()) {
            InstanceActivityEntity instanceActivityItem = instanceActivityIterator.next();
            String instanceActivityItemId = instanceActivityItem.getId();
            if (StringUtils.equals(instanceActivityItemId, targetInstanceActivityId)) {
                while (true) {
                    Set<InstanceActivityLogEntity> logs = this.instanceActivityLogRepository
                            .findByInstanceActivity(currnetTargetInstanceActivityId);
                    if (logs != null && !logs.isEmpty()) {
                        break;
                    }
                    if (logs == null || logs.isEmpty()) {
                        if (!instanceActivityIterator.hasNext()) {
                            throw new IllegalArgumentException("未找到任何可用的目标活动日志，因为指定的数据恢复点已经没有任何活动日志，不能再进行回退了!!");
                        }
                        currnetTargetInstanceActivityId = instanceActivityIterator.next().getId();
                        continue;
                    }
                }
                break;
            }
        }
        // Collects activity ids from the first activity up to and including the effective target.
        // When the target is absent, every activity is collected.
        List<String> recoveryActivityIds = new LinkedList<>();
        for (InstanceActivityEntity instanceActivityItem : instanceActivities) {
            String instanceActivityItemId = instanceActivityItem.getId();
            recoveryActivityIds.add(instanceActivityItemId);
            if (StringUtils.equals(instanceActivityItemId, currnetTargetInstanceActivityId)) {
                break;
            }
        }
        // Maps each collected activity that has logs to its log ids. At least two entries are
        // required, meaning the logs to undo must come from at least one activity besides the
        // target.
        Map<String, Collection<String>> recoveryActivityLogMapping = new HashMap<>();
        for (String recoveryActivityId : recoveryActivityIds) {
            Set<InstanceActivityLogEntity> logs = this.instanceActivityLogRepository
                    .findByInstanceActivity(recoveryActivityId);
            if (logs == null || logs.isEmpty()) {
                continue;
            }
            Collection<String> logIds = logs.stream().map(UuidEntity::getId).collect(Collectors.toList());
            recoveryActivityLogMapping.put(recoveryActivityId, logIds);
        }
        Validate.isTrue(!recoveryActivityLogMapping.isEmpty(), "未发现恢复的目标活动下有任何操作日志，不允许恢复!!");
        Validate.isTrue((recoveryActivityLogMapping.size() > 1),
                "批量恢复必须跨越至少两个活动，如果是在同一活动内进行恢复，请使用单步恢复");

        Set<InstanceActivityLogEntity> allLogs = this.instanceActivityLogRepository
                .findByInstanceId(currentInstanceId);
        LinkedList<InstanceActivityLogEntity> recoveryLogs = new LinkedList<>();
        Validate.isTrue((allLogs != null && allLogs.size() > 1),
                "未发现指定的表单实例有任何数据变化历史，或者仅有一条数据变化历史，不能进行数据恢复操作!!");
        String endActivityLogId = null;
        // Walks all logs of the instance in repository order, queuing each one for undo and
        // removing it from its activity's list; an activity whose list empties leaves the map. The
        // walk stops at the first log of the effective target once the map holds only that
        // activity. With A3 holding l5 and l4, A2 holding l3 and target A1 holding l2 and l1,
        // walking l5, l4 and l3 empties A3 and A2, and l2 stops the walk. Logs of activities
        // outside the map are queued without changing it.
        for (InstanceActivityLogEntity logItem : allLogs) {
            String logItemId = logItem.getId();
            String logActivityId = logItem.getInstanceActivity().getId();
            if (StringUtils.equals(logActivityId, currnetTargetInstanceActivityId)
                    && recoveryActivityLogMapping.size() == 1) {
                endActivityLogId = logItemId;
                break;
            }
            recoveryLogs.add(logItem);
            Collection<String> logActivityLogIds = recoveryActivityLogMapping.get(logActivityId);
            if (logActivityLogIds == null) {
                continue;
            }
            logActivityLogIds.remove(logItemId);
            if (logActivityLogIds.isEmpty()) {
                recoveryActivityLogMapping.remove(logActivityId);
            }
            // The map must never empty during the walk, because the target's entry has to remain
            // for the stop condition to match.
            Validate.isTrue(!recoveryActivityLogMapping.isEmpty(), "错误的算法过程，请联系管理员!!");
        }
        // endActivityLogId serves only to prove that the walk reached the target.
        Validate.notNull(endActivityLogId, "错误的算法过程，未找到终止日志点，请联系管理员!!");

        Class<?> returnType = null;
        Object details = null;
        String interfaceName = null;
        String queryMethodName = null;
        String updateMethodName = null;
        Validate.notNull(recoveryLogs, "没有发现任何待恢复的日志信息，请联系运维人员上报bug!!");
        // The template is reloaded with details; it supplies the whitelist and the conversion
        // metadata below.
        template = this.templateService.findDetailsById(templateId);
        Validate.notNull(template, "未找到指定的静态模板信息[%s]，请检查!!", new Object[] { templateId });
        JSONObject resouceJSONObject = null;
        JSONObject targetSONObject = null;
        for (int index = 0; recoveryLogs != null && index < recoveryLogs.size(); index++) {
            InstanceActivityLogEntity currentLog = recoveryLogs.get(index);
            String currentLogId = currentLog.getId();
            // Only the first queued log supplies the query and update service names, and the
            // current data is queried only once. Every later log is replayed onto the same
            // targetSONObject, so all logs in the batch are applied through those services.
            if (index == 0) {
                String queryDetailsService = currentLog.getQueryDetailsService();
                String updateDetailsService = currentLog.getUpdateDetailsService();
                ServicableMethodEntity servicableMethod = servicableMethodService.queryByName(queryDetailsService);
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
                Validate.notNull(details, "未找到当前表单实例的任何详细信息，请检查服务源接口!!", new Object[0]);
                returnType = details.getClass();
                Validate.notNull(details, "根据服务方法[%s.%s]，未查询到任务业务数据明细（基于表单实例[%s]），请检查设定!!",
                        new Object[] { interfaceName, queryMethodName, currentInstanceId });

                Set<String> wWhiteLists = this.kuiperToolkitService.buildAllWhiteList(template);
                String[] propertiesFilter = wWhiteLists.toArray(new String[0]);
                Object resouceObject = this.kuiperToolkitService.copyObjectByWhiteList(details, returnType,
                        LinkedHashSet.class, ArrayList.class, propertiesFilter);
                resouceJSONObject = (JSONObject) JSONObject.toJSON(resouceObject);
                targetSONObject = (JSONObject) JSONObject.toJSON(resouceObject);
            }

            // Logs are replayed one by one in queue order, each reversing its own changes on top
            // of the result of the previous ones.
            JSONObject logJSONData = this.findContentById(currentLogId);
            Validate.notNull(logJSONData, "未找到变化日志内容，请检查文件系统!!", new Object[0]);
            this.recoveryByStep(targetSONObject, logJSONData);
        }
        // The id diff and the update run once, after all logs are replayed, so the service
        // receives only the final state.
        this.defineDiff(template, resouceJSONObject, targetSONObject);

        this.invokeRecoveryService(persistentClassName, template, targetSONObject, interfaceName, updateMethodName);

        // Queued logs are deleted only after the update returns; the target activity's logs are
        // left in place.
        for (InstanceActivityLogEntity recoveryLog : recoveryLogs) {
            this.instanceActivityLogRepository.deleteById(recoveryLog.getId());
        }
        return targetSONObject;
    }
}
