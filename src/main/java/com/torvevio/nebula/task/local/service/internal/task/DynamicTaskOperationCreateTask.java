/*
 * Creates or synchronises dynamic scheduled-task records as a Callable, running one operation
 * chosen by the DynamicTaskOperation passed to its constructor. Each constructor fills only the
 * fields its operation reads, and call() switches on the operation to the matching private method.
 * Both bean-method create variants build a DynamicTaskSchedulerVo from loose arguments and pass it
 * to the VO-based create. That method stamps audit and status fields, validates, optionally
 * registers a groovy script, and saves the task entity and its parameters. It then stores an
 * operator from the first converter that produces one. The sync operation compares an incoming
 * task list against stored tasks by task code, then creates, deletes (logs first) and updates
 * rows.
 */
package com.torvevio.nebula.task.local.service.internal.task;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.script.service.ScriptVoService;
import com.torvevio.platform.script.event.ScriptVo;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.local.entity.DynamicTaskOperatorEntity;
import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.nebula.task.local.repository.DynamicTaskOperatorRepository;
import com.torvevio.nebula.task.local.repository.DynamicTaskSchedulerRepository;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerLogVoService;
import com.torvevio.nebula.task.service.strategy.DynamicTaskOperatorConverter;
import com.torvevio.nebula.task.vo.DynamicTaskOperatorVo;
import com.torvevio.nebula.task.vo.DynamicTaskParamVo;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.redisson.executor.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.CollectionUtils;

/**
 * Holds the arguments for one operation; fields not set by the chosen constructor stay null.
 * call() dereferences the autowired collaborators, so they have to be populated before the task
 * runs.
 */
public class DynamicTaskOperationCreateTask extends AbstractDynamicTaskOperationTask implements Callable<Object> {

    @Autowired
    private ScriptVoService scriptService;

    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;

    @Autowired
    private NebulaToolkitService nebulaToolkitService;

    @Autowired
    private DynamicTaskOperatorRepository dynamicTaskOperatorRepository;

    @Autowired
    private DynamicTaskSchedulerRepository dynamicTaskSchedulerRepository;

    @Autowired
    private DynamicTaskSchedulerLogVoService dynamicTaskSchedulerLogService;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Sorted by sort() on every VO-based create; the first converter returning a non-null operator
     * is the only one whose operator is saved.
     */
    @Autowired
    @Lazy
    private List<DynamicTaskOperatorConverter> dynamicTaskOperatorConverters;

    private final static Logger LOGGER = LoggerFactory.getLogger(DynamicTaskOperationCreateTask.class);

    /**
     * Read only by the createIgnorePrefix operation; its appCode is copied into appCode by the
     * first constructor.
     */
    private DynamicTaskSchedulerVo task;

    private String scriptContent;

    private String taskCode;

    private String invokeBeanName;

    private String method;

    private String executeExpression;

    private Date validityTime;

    private String taskDesc;

    private Object[] args;

    private Integer taskType;

    private Date executePoint;

    /**
     * Used by every operation: the VO-based create overwrites the task's own appCode with this
     * value, and sync compares each item against it.
     */
    private String appCode;

    private Integer invokeType;

    private List<DynamicTaskSchedulerVo> tasks;

    private String applicationName;

    private DynamicTaskOperation dynamicTaskOperation;

    /**
     * Reads task.getAppCode() immediately, so a null task throws a NullPointerException here,
     * before the Validate.notNull check in the create path is reached.
     */
    public DynamicTaskOperationCreateTask(DynamicTaskSchedulerVo task, String scriptContent, DynamicTaskOperation dynamicTaskOperation) {
        this.task = task;
        this.appCode = this.task.getAppCode();
        this.scriptContent = scriptContent;
        this.dynamicTaskOperation = dynamicTaskOperation;
    }

    /**
     * Matches createIgnorePrefixForParams; taskType is left null because that path always passes 2
     * (periodic) itself.
     */
    public DynamicTaskOperationCreateTask(String appCode, String taskCode, String invokeBeanName, String method, String executeExpression, Date validityTime, String taskDesc, DynamicTaskOperation dynamicTaskOperation, Object... args) {
        this.appCode = appCode;
        this.taskCode = taskCode;
        this.invokeBeanName = invokeBeanName;
        this.method = method;
        this.executeExpression = executeExpression;
        this.validityTime = validityTime;
        this.taskDesc = taskDesc;
        this.args = args;
        this.dynamicTaskOperation = dynamicTaskOperation;
    }

    /**
     * Matches createIgnorePrefixForTaskType, which also carries a task type and an explicit
     * execution time point.
     */
    public DynamicTaskOperationCreateTask(
            String appCode,
            String taskCode,
            String invokeBeanName,
            String method,
            Integer taskType,
            String executeExpression,
            Date executePoint,
            Date validityTime,
            String taskDesc,
            DynamicTaskOperation dynamicTaskOperation,
            Object... args) {
        this.appCode = appCode;
        this.taskCode = taskCode;
        this.invokeBeanName = invokeBeanName;
        this.method = method;
        this.taskType = taskType;
        this.executeExpression = executeExpression;
        this.executePoint = executePoint;
        this.validityTime = validityTime;
        this.taskDesc = taskDesc;
        this.args = args;
        this.dynamicTaskOperation = dynamicTaskOperation;
    }

    /**
     * Matches saveIgnorePrefix; tasks, invokeType, applicationName and appCode are all checked
     * there for emptiness before use.
     */
    public DynamicTaskOperationCreateTask(List<DynamicTaskSchedulerVo> tasks, Integer invokeType, String applicationName, String appCode, DynamicTaskOperation dynamicTaskOperation) {
        this.tasks = tasks;
        this.invokeType = invokeType;
        this.applicationName = applicationName;
        this.appCode = appCode;
        this.dynamicTaskOperation = dynamicTaskOperation;
    }

    /**
     * The operation must correspond to the constructor used, otherwise the branch reads null
     * fields. Create branches return the saved VO; sync and any unmatched operation return null.
     */
    @Transactional
    @Override
    public Object call() throws Exception {
        switch (this.dynamicTaskOperation) {
            case createIgnorePrefix:
                return this.createIgnorePrefix(task, scriptContent);
            case createIgnorePrefixForParams:
                return this.createIgnorePrefix(taskCode, invokeBeanName, method, executeExpression, validityTime, taskDesc, args);
            case createIgnorePrefixForTaskType:
                return this.createIgnorePrefix(taskCode, invokeBeanName, method, taskType, executeExpression, executePoint, validityTime, taskDesc, args);
            case saveIgnorePrefix:
                this.saveIgnorePrefix(tasks, invokeType, applicationName, appCode);
                return null;
            default:
                return null;
        }
    }

    /**
     * Everything is stamped before createValidation runs, because that check requires createTime,
     * modifyTime, applicationName and appCode to be present.
     */
    private DynamicTaskSchedulerVo createIgnorePrefix(DynamicTaskSchedulerVo task, String scriptContent) {
        SecurityContext securityContext = SecurityContextHolder.getContext();
        // Falls back to "admin" when the security context holds no Authentication; the creator and
        // modifier names are always the fixed "超级管理员" whatever the account.
        String userAccount = "admin";
        Authentication authentication = securityContext.getAuthentication();
        if (authentication != null) {
            userAccount = authentication.getName();
        }
        Validate.notBlank(this.appCode, "创建定时任务时，未发现指定的租户信息，请联系管理员!");
        String applicationName = this.dynamicTaskProperties.getApplicationName();
        Date currentTime = new Date();
        Validate.notNull(task, "进行当前操作时，动态任务对象必须传入!!");
        task.setCreateTime(currentTime);
        task.setCreateAccount(userAccount);
        String fullName = "超级管理员";
        task.setCreateName(fullName);
        task.setModifyTime(currentTime);
        task.setModifyAccount(userAccount);
        task.setModifyName(fullName);
        // These overwrite any incoming values, so a new task is always stored with tstatus 1 and
        // workingStatus 0, including tasks built by the bean-method path, which set workingStatus
        // 1.
        task.setTstatus(1);
        task.setWorkingStatus(0);
        task.setAppCode(appCode);
        task.setApplicationName(applicationName);
        this.createValidation(task);
        // createValidation has already rejected a null invokeType, so intValue cannot throw here.
        // For appCode "t1" and task code "job-a", the script is saved as "dynamicTask_t1_job-a".
        if (task.getInvokeType().intValue() == 1) {
            //如果可执行的是groovy脚本的话，要求脚本的内容必须由界面传入
            Validate.notBlank(scriptContent, "当任务类型为groovy脚本时，脚本内容必须传入!!");
            ScriptVo script = new ScriptVo();
            String scriptName = "dynamicTask_" + this.appCode + "_" + task.getTaskCode();
            script.setLanguage("groovy");
            script.setName(scriptName);
            script = this.scriptService.create(script, scriptContent);
            task.setScriptName(scriptName);
        }
        // Blank bean name or method (as on groovy tasks) is stored as an empty string rather than
        // null.
        DynamicTaskSchedulerEntity taskEntity = this.nebulaToolkitService.copyObjectByWhiteList(task, DynamicTaskSchedulerEntity.class, LinkedHashSet.class, ArrayList.class);
        if (StringUtils.isBlank(taskEntity.getInvokeBeanName())) {
            taskEntity.setInvokeBeanName("");
        }
        if (StringUtils.isBlank(taskEntity.getInvokeMethod())) {
            taskEntity.setInvokeMethod("");
        }
        this.dynamicTaskSchedulerRepository.save(taskEntity);
        // The generated id is copied back so the returned VO carries it; parameters are written
        // only after the task row exists.
        task.setId(taskEntity.getId());
        List<DynamicTaskParamVo> taskParams = task.getParams();
        this.createTaskParams(taskEntity, taskParams);
        DynamicTaskOperatorConverter matchedDynamicTaskOperatorConverter = null;
        // Ascending by sort(): converters with sort 5 and 1 are tried in the order 1, then 5.
        List<DynamicTaskOperatorConverter> sortDynamicTaskOperatorConverters = this.dynamicTaskOperatorConverters.stream().sorted((source, target) -> source.sort() - target.sort()).collect(Collectors.toList());
        for (DynamicTaskOperatorConverter dynamicTaskOperatorConverter : sortDynamicTaskOperatorConverters) {
            DynamicTaskOperatorVo dynamicTaskOperator = dynamicTaskOperatorConverter.buildDynamicTaskOperator(task);
            if (dynamicTaskOperator == null) {
                continue;
            }
            matchedDynamicTaskOperatorConverter = dynamicTaskOperatorConverter;
            DynamicTaskOperatorEntity dynamicTaskOperatorEntity = this.nebulaToolkitService.copyObjectByWhiteList(dynamicTaskOperator, DynamicTaskOperatorEntity.class, LinkedHashSet.class, ArrayList.class);
            dynamicTaskOperatorEntity.setRoles(StringUtils.join(dynamicTaskOperator.getRoles(), ","));
            this.dynamicTaskOperatorRepository.save(dynamicTaskOperatorEntity);
            break;
        }
        // A missing operator only logs a warning; the task and its parameters are already saved
        // and the VO is still returned.
        if (matchedDynamicTaskOperatorConverter == null) {
            LOGGER.warn("动态任务{}虽然添加成功，但是并没有找到该任务的操作者，该任务执行时将可能以匿名用户的形式进行运行，请注意!!", task.getTaskCode());
        }
        return task;
    }

    /**
     * Shortcut for periodic bean-method tasks: fixes taskType at 2 and executePoint at null.
     */
    private DynamicTaskSchedulerVo createIgnorePrefix(String taskCode, String invokeBeanName, String method, String executeExpression, Date validityTime, String taskDesc, Object... args) {
        return this.createIgnorePrefix(
                taskCode,
                invokeBeanName,
                method,
                2,
                executeExpression,
                null,
                validityTime,
                taskDesc,
                args
        );
    }

    /**
     * Checks the loose arguments, converts them into a VO with invokeType 3 (bean method), and
     * hands it to the VO-based create for the remaining checks and saving.
     */
    private DynamicTaskSchedulerVo createIgnorePrefix(
            String taskCode,
            String invokeBeanName,
            String method,
            Integer taskType,
            String executeExpression,
            Date executePoint,
            Date validityTime,
            String taskDesc,
            Object... args) {
        Validate.notBlank(invokeBeanName, "错误的Spring ioc中的bean名称，请检查!!");
        Validate.notBlank(method, "错误的方法信息，请检查!!");
        // Only 1 (one-time) and 2 (periodic) are accepted.
        Validate.inclusiveBetween(
                1L,
                2L,
                taskType.intValue(),
                "必须传入正确的taskType信息（1：一次性任务；2：周期性任务），请检查!!");
        // A one-time task needs either a time point or an expression here; a periodic task always
        // needs an expression.
        if (taskType.intValue() == 1) {
            Validate.isTrue(
                    executePoint != null || !StringUtils.isBlank(executeExpression),
                    "当建立一次性任务时，一次性任务的执行时间点或cron表达式必须传入");
        } else {
            Validate.notBlank(executeExpression, "错误的周期性值设定内容，请检查!!");
        }
        Validate.notBlank(taskDesc, "必须设定任务的说明信息，请检查!!");
        Date now = new Date();
        // An expiry time, when given, must lie strictly after now; null means no expiry check.
        if (validityTime != null) {
            Validate.isTrue(now.getTime() < validityTime.getTime(), "如果设定了过期时间，则过期时间必须大于当前时间");
        }
        String applicationName = this.dynamicTaskProperties.getApplicationName();
        try {
            // Any RuntimeException from the lookup becomes an IllegalArgumentException, and the
            // original cause and message are dropped.
            this.applicationContext.getBean(invokeBeanName);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("指定的方法并不存在于Spring Ioc容器中，请检查!!");
        }

        //若当前的bean验证没问题的话，我们开始创建
        DynamicTaskSchedulerVo dynamicTaskScheduler = new DynamicTaskSchedulerVo();
        dynamicTaskScheduler.setTaskCode(taskCode);
        dynamicTaskScheduler.setAppCode(appCode);
        dynamicTaskScheduler.setApplicationName(applicationName);
        dynamicTaskScheduler.setExecuteExpression(executeExpression);
        dynamicTaskScheduler.setExecutePoint(executePoint);
        dynamicTaskScheduler.setInvokeBeanName(invokeBeanName);
        dynamicTaskScheduler.setInvokeMethod(method);
        dynamicTaskScheduler.setTaskType(taskType);
        // 3 marks a bean-method task; tstatus and workingStatus set here are overwritten when the
        // VO-based create stamps its own values.
        dynamicTaskScheduler.setInvokeType(3);
        dynamicTaskScheduler.setScriptName("");
        dynamicTaskScheduler.setTaskDesc(taskDesc);
        dynamicTaskScheduler.setExpressionDesc(taskDesc);
        dynamicTaskScheduler.setTstatus(1);
        dynamicTaskScheduler.setValidityTime(validityTime);
        dynamicTaskScheduler.setWorkingStatus(1);
        // Each argument becomes a parameter keeping its position: args ("a", null) give {String,
        // "a", index 0} and {Object, no value, index 1}. Null or empty args leave params unset.
        if (args != null && args.length > 0) {
            List<DynamicTaskParamVo> taskParams = Lists.newArrayList();
            for (int index = 0; index < args.length; index++) {
                Object arg = args[index];
                DynamicTaskParamVo param = new DynamicTaskParamVo();
                if (arg != null) {
                    param.setParamType(arg.getClass());
                    param.setParamValue(arg);
                } else {
                    param.setParamType(Object.class);
                }
                param.setParamIndex(index);
                taskParams.add(param);
            }
            dynamicTaskScheduler.setParams(taskParams);
        }
        // A null script content is accepted here because invokeType 3 never enters the groovy
        // branch.
        return this.createIgnorePrefix(dynamicTaskScheduler, null);
    }

    /**
     * Throws IllegalArgumentException or NullPointerException from Validate on the first failing
     * rule. The database uniqueness lookup runs last, after all in-memory checks.
     */
    private void createValidation(DynamicTaskSchedulerVo task) {
        // 添加信息时，当期信息的数据编号（主键）不能有值
        Validate.isTrue(StringUtils.isBlank(task.getId()), "添加信息时，当期信息的数据编号（主键）不能有值！");
        // The id is nulled even when blank, so an empty-string id cannot reach the repository
        // save.
        task.setId(null);
        // 只能创建脚本或只能创建bean的方式进行工作，不能两者都有
        Integer invokeType = task.getInvokeType();
        Validate.isTrue(invokeType != null && (invokeType.intValue() == 3 || invokeType.intValue() == 1), "只能创建groovy脚本性质或者全动态性质的任务!!");
        // 任务的唯一编号必须合法
        Validate.notBlank(task.getTaskCode(), "任务唯一编号（只能由大小写字母、数字、“-”）不能为空！");
        // Any underscore is rejected: "job_a" fails while "job-a" passes.
        Validate.isTrue(StringUtils.indexOfAny(task.getTaskCode(), "_") == -1, "任务唯一编号（只能由大小写字母、数字、“-”）不能为空！");
        // 任务的中文说明必须合法
        Validate.notBlank(task.getTaskDesc(), "任务中文说明不能为空！");
        // 任务的类型必须合法
        Validate.notNull(task.getTaskType(), "任务类型不能为空！");
        // 任务的创建时间必须合法
        Validate.notNull(task.getCreateTime(), "创建时间不能为空！");
        // 任务的修改时间必须合法
        Validate.notNull(task.getModifyTime(), "最后修改时间不能为空！");
        // 任务的应用名称必须合法，这个值由程序自己填充
        Validate.notBlank(task.getApplicationName(), "必须为动态任务设定应用程序名!!");
        // 任务的租户编号必须合法
        Validate.notBlank(task.getAppCode(), "必须为动态任务设定顶级租户信息（appCode/tenantCode）!!");
        // 任务的唯一编号不能过长
        Validate.isTrue(task.getTaskCode() == null || task.getTaskCode().length() < 128, "任务唯一编号（只能由英文、数字、下杠构成）,填入值超过了限定长度(128)，请检查!");
        // 任务的中文说明不能过长
        Validate.isTrue(task.getTaskDesc() == null || task.getTaskDesc().length() < 256, "任务中文说明,填入值超过了限定长度(256)，请检查!");
        // The length limits above are strict: a 128-character task code fails and 127 passes;
        // descriptions allow up to 255.
        Date currentTime = new Date();
        // Any taskType other than 1 or 2 falls to the final branch and is rejected.
        if (task.getTaskType().intValue() == 1) {
            Validate.notNull(task.getExecutePoint(), "一次性任务的开始时间必须填写");
            // The start time must be strictly in the future when validation runs.
            Validate.isTrue(task.getExecutePoint().getTime() > currentTime.getTime(), "一次性任务的开始时间，必须设定在当前时间点以后");
        } else if (task.getTaskType().intValue() == 2) {
            // A periodic task needs both the expression and its description, each within the same
            // strict limits.
            Validate.notBlank(task.getExecuteExpression(), "周期性任务必须给定有效的corn表达式!!");
            Validate.notBlank(task.getExpressionDesc(), "周期性任务必须传入corn表达式的中文描述!!");
            Validate.isTrue(task.getExecuteExpression() == null || task.getExecuteExpression().length() < 128, "周期性任务执行表单式,填入值超过了限定长度(128)，请检查!");
            Validate.isTrue(task.getExpressionDesc() == null || task.getExpressionDesc().length() < 256, "周期性表单时的中文,填入值超过了限定长度(256)，请检查!");
        } else {
            throw new IllegalArgumentException("动态任务只能是一次性任务或者周期性任务，请检查!!");
        }
        // 校验动态任务表示表达式合法
        if (StringUtils.isNotBlank(task.getExecuteExpression())) {
            // Parsing happens only for a non-blank expression, so one-time tasks with only a time
            // point skip it; the parser's message is kept inside the rethrown exception.
            try {
                new CronExpression(task.getExecuteExpression());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(String.format("cron表达式有误，请检查!【%s】", e.getMessage()));
            }
        }
        // Uniqueness is per task code within one applicationName and appCode pair; the same code
        // may exist under another pair.
        DynamicTaskSchedulerEntity currentDynamicTaskSchedulerEntity = this.dynamicTaskSchedulerRepository.findByTaskCodeAndApplicationNameAndAppCode(task.getTaskCode(), task.getApplicationName(), task.getAppCode());
        Validate.isTrue(currentDynamicTaskSchedulerEntity == null, "任务唯一编号（只能由英文、数字、下杠构成）已存在,请检查");
    }

    /**
     * Replaces the stored set of tasks for one invokeType, applicationName and appCode with the
     * given list, matching items by task code.
     */
    private void saveIgnorePrefix(List<DynamicTaskSchedulerVo> tasks, Integer invokeType, String applicationName, String appCode) {
        Validate.isTrue(!CollectionUtils.isEmpty(tasks), "需要同步的任务信息必须传入");
        Validate.notBlank(applicationName, "applicationName信息必须传入，请检查!!");
        Validate.notBlank(appCode, "appCode信息必须传入，请检查!!");
        Validate.notNull(invokeType, "invokeType信息必须传入，请检查!!");
        // Every item must share the three key values passed in, so the stored set fetched below
        // covers exactly the scope being synchronised.
        for (DynamicTaskSchedulerVo taskItem : tasks) {
            Validate.isTrue(StringUtils.equals(taskItem.getApplicationName(), applicationName), "每一个需要同步任务，都需要保证applicationName(%s)信息一致", applicationName);
            Validate.isTrue(StringUtils.equals(taskItem.getAppCode(), appCode), "每一个需要同步任务，都需要保证appCode/tenantCode(%s)信息一致", appCode);
            Validate.isTrue(invokeType.intValue() == taskItem.getInvokeType().intValue(), "每一个需要同步任务，都需要保证invokeType(%d)信息一致", invokeType.intValue());
        }
        // The list is copied to entities first; these copies feed the comparison and provide the
        // new values for updates.
        Collection<DynamicTaskSchedulerEntity> currentTasks = this.nebulaToolkitService
                .copyCollectionByWhiteList(tasks,
                        DynamicTaskSchedulerVo.class,
                        DynamicTaskSchedulerEntity.class,
                        LinkedHashSet.class,
                        ArrayList.class
                );
        Date currentTime = new Date();
        //1、将库中invokeType、applicationName、appCode一致的任务取出来
        Set<DynamicTaskSchedulerEntity> exsitDynamicTasks = this.dynamicTaskSchedulerRepository.findByInvokeTypeAndApplicationNameAndAppCode(invokeType, applicationName, appCode);
        if (exsitDynamicTasks == null) {
            exsitDynamicTasks = Sets.newHashSet();
        }
        //2、分析出需要被删除、需要更新、需要添加的所有任务
        Set<DynamicTaskSchedulerEntity> deleteCollections = Sets.newHashSet();
        Set<DynamicTaskSchedulerEntity> updateCollections = Sets.newHashSet();
        Set<DynamicTaskSchedulerEntity> createCollections = Sets.newHashSet();
        //这里做数组差异运算
        this.nebulaToolkitService.collectionDiscrepancy(
                currentTasks,
                exsitDynamicTasks,
                DynamicTaskSchedulerEntity::getTaskCode,
                deleteCollections,
                updateCollections,
                createCollections
        );
        //3、进行添加
        if (!createCollections.isEmpty()) {
            // New rows get fixed "admin" audit values, both timestamps set to the same moment,
            // tstatus 1 and workingStatus 0, overriding any incoming values.
            for (DynamicTaskSchedulerEntity createItem : createCollections) {
                createItem.setCreateAccount("admin");
                createItem.setCreateName("超级管理员");
                createItem.setCreateTime(currentTime);
                createItem.setModifyAccount("admin");
                createItem.setModifyName("超级管理员");
                createItem.setModifyTime(currentTime);
                createItem.setTstatus(1);
                createItem.setWorkingStatus(0);
                this.dynamicTaskSchedulerRepository.save(createItem);
            }
        }
        //4、进行删除
        if (!deleteCollections.isEmpty()) {
            // For each task, its log records are deleted by task id and pending changes are
            // flushed before the task row itself is deleted.
            for (DynamicTaskSchedulerEntity deleteItem : deleteCollections) {
                String dynamicTaskSchedulerId = deleteItem.getId();
                this.dynamicTaskSchedulerLogService.deleteByDynamicTaskId(dynamicTaskSchedulerId);
                this.dynamicTaskSchedulerRepository.flush();
                this.dynamicTaskSchedulerRepository.delete(deleteItem);
            }
        }
        //5、进行更新
        if (!updateCollections.isEmpty()) {
            // Keyed by task code; when two incoming items share a code, the merge keeps the one
            // met first, so "job-a" twice maps to the earlier item.
            Map<String, DynamicTaskSchedulerEntity> targetTasksMapping = currentTasks.stream().collect(Collectors.toMap(DynamicTaskSchedulerEntity::getTaskCode, item -> item, (n, o) -> n));
            for (DynamicTaskSchedulerEntity updateItem : updateCollections) {
                String taskCode = updateItem.getTaskCode();
                DynamicTaskSchedulerEntity targetItem = targetTasksMapping.get(taskCode);
                String itemAppCode = targetItem.getAppCode();
                // Every item's appCode was already checked against appCode above, so this check
                // fails only if the copied entity differs from its source.
                if (!StringUtils.equals(itemAppCode, appCode)) {
                    throw new IllegalArgumentException("维护时发现appCode信息不一致，请联系管理员");
                }
                // Only the fields set below change; the stored id, task type, invokeType,
                // scriptName, statuses, creation audit data and modifyName keep their existing
                // values.
                updateItem.setExecuteExpression(targetItem.getExecuteExpression());
                updateItem.setExecutePoint(targetItem.getExecutePoint());
                updateItem.setExpressionDesc(targetItem.getExpressionDesc());
                updateItem.setInvokeBeanName(targetItem.getInvokeBeanName());
                updateItem.setInvokeMethod(targetItem.getInvokeMethod());
                updateItem.setTaskDesc(targetItem.getTaskDesc());
                updateItem.setModifyAccount("admin");
                updateItem.setModifyTime(currentTime);
                updateItem.setAppCode(itemAppCode);
                updateItem.setApplicationName(targetItem.getApplicationName());
                updateItem.setValidityTime(targetItem.getValidityTime());
                this.dynamicTaskSchedulerRepository.save(updateItem);
            }
        }
    }
}
