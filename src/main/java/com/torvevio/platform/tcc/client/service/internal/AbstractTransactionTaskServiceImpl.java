/*
 * Registers and completes the client side of TCC transaction tasks. joinTry runs under the
 * instance lock. It sends a join request to the server through the inherited parking mechanism,
 * with responseJoinTry passing server responses to unpark, and stores the returned task with its
 * call arguments in a static map. notifiedCommit and notifiedCancel look up that task and load the
 * class named before '#'. They read its EnableTccTransactional annotation and reflectively call
 * the same method signature on the commit or cancel service object the subclass supplies. Then
 * they drop the task and store any non-null result in the transaction context. The try-thread
 * accessors let cancel wait until the try step has finished.
 */
package com.torvevio.platform.tcc.client.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.client.annotation.EnableTccTransactional;
import com.torvevio.platform.tcc.client.service.TransactionContextService;
import com.torvevio.platform.tcc.client.service.TransactionInstanceService;
import com.torvevio.platform.tcc.client.service.TransactionTaskService;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.Notify;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;
import com.torvevio.platform.tcc.common.pojo.TransactionInstanceStatus;
import com.torvevio.platform.tcc.common.pojo.TransactionTask;
import com.torvevio.platform.tcc.common.service.NotifyService;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description task业务逻辑接口实现类
 */
public abstract class AbstractTransactionTaskServiceImpl extends AbstractParkableService implements TransactionTaskService {
    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTransactionTaskServiceImpl.class);
    /**
     * Shared by every instance of every subclass in the process. joinTry keys entries by the
     * transaction id on the task the server returns. Commit, cancel and the try accessors look
     * them up by their uuid argument. An entry is removed once its last task is committed or
     * cancelled.
     */
    private static Map<String, Set<TransactionTaskNode>> taskMapping = new ConcurrentHashMap<>();

    /**
     * 事务实例包装对象
     */
    private TransactionInstanceService transactionInstanceService;
    /**
     * 通知对象
     */
    private NotifyService notifyService;
    /**
     * uuid生成接口
     */
    private UuidGenerationService uuidGenerationService;

    /**
     * 事务上下文服务
     */
    private TransactionContextService transactionContextService;

    /**
     * 服务组名称
     */
    private String serviceGroup;

    /**
     * A null serviceGroup is replaced by an empty string, so the request URI, the Notify and the
     * uuid generator always get a non-null group.
     */
    public AbstractTransactionTaskServiceImpl(NotifyService notifyService, UuidGenerationService uuidGenerationService, TransactionContextService transactionContextService, String serviceGroup) {
        this.notifyService = notifyService;
        this.uuidGenerationService = uuidGenerationService;
        this.transactionContextService = transactionContextService;
        this.serviceGroup = serviceGroup;

        if (this.serviceGroup == null) {
            this.serviceGroup = "";
        }
    }

    /**
     * No constructor argument sets this service, so it must be set here before joinTry,
     * notifiedCommit or notifiedCancel run, since they call it without a null check.
     */
    public void setTransactionInstanceService(TransactionInstanceService transactionInstanceService) {
        this.transactionInstanceService = transactionInstanceService;
    }

    public void setNotifyService(NotifyService notifyService) {
        this.notifyService = notifyService;
    }

    public void setUuidGenerationService(UuidGenerationService uuidGenerationService) {
        this.uuidGenerationService = uuidGenerationService;
    }

    /**
     * A local copy of the instance is preferred, and the server is asked only when none exists.
     * The instance must be in TRY status and the method must resolve with the chosen class loader
     * before any request is sent.
     */
    @Override
    public TransactionTask joinTry(String uuid, String method, Object[] paramterValues) {
        Validate.notBlank(uuid, "错误的tcc事务实例编号，请检查!!");
        TransactionInstance currentTransactionInstance = transactionInstanceService.findLocalById(uuid);

        // Records whether a local copy existed, so that one is created only after the server has
        // confirmed the join; a failed join leaves no local copy behind.
        boolean hasLocalTransaction = true;
        if (currentTransactionInstance == null) {
            hasLocalTransaction = false;
            currentTransactionInstance = transactionInstanceService.findByUuid(uuid);
            Validate.notNull(currentTransactionInstance, "没有发现本客户端进程中，有任何参与了指定tcc事务实例[%s]的任务信息，请检查!!", uuid);
        }

        Validate.isTrue(currentTransactionInstance.getStatus() == TransactionInstanceStatus.TRY, "指定的tcc事务实例的状态不为try，不能再添加新的task任务，请检查!!");
        Validate.notBlank(method, "错误的tcc事务方法完成名称，请检查!!");

        // 首先检验method的有效性
        ClassLoader currentClassLoader = this.getClassLoader();
        // getClassLoader may return null, in which case the calling thread's context class loader
        // is used; notifiedCommit and notifiedCancel resolve classes the same way.
        if (currentClassLoader == null) {
            currentClassLoader = Thread.currentThread().getContextClassLoader();
        }
        super.validateMethod(method, currentClassLoader);

        TransactionTask transactionTask = null;
        // The lock is held across the whole server round trip and the map update, and is released
        // in finally even when parking or validation throws.
        currentTransactionInstance.lock();
        try {
            Notify notify = new Notify();
            // Every join request gets a fresh id from the generator, scoped by the service group.
            String requestId = uuidGenerationService.generate(this.serviceGroup, null, null, null);
            notify.setRequestId(requestId);
            notify.setRequestTime(LocalDateTime.now());

            String currentMethod = null;
            try {
                // Only the method is URL-encoded; the uuid and the service group are inserted as
                // they are. Example: uuid "u1", method "a.B#m(int)" and group "g" give
                // "/server/task/joinTry?uuid=u1&method=a.B%23m%28int%29&serviceGroup=g".
                currentMethod = URLEncoder.encode(method, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error(e.getMessage(), e);
                throw new IllegalArgumentException(e.getMessage());
            }
            String requestUri = StringUtils.join(new String[]{"/server/task/joinTry?uuid=", uuid, "&method=", currentMethod, "&serviceGroup=", this.serviceGroup});
            notify.setRequestUri(requestUri);

            String responseUri = "/client/task/responseJoinTry?uuid=" + uuid;
            notify.setResponseUri(responseUri);
            notify.setServiceGroup(this.serviceGroup);

            // parking receives the notify and a callback that sends it through notifyService, and
            // yields the server's reply as a TransactionTask.
            transactionTask = super.parking(notify, TransactionTask.class, (item) -> {
                notifyService.notify(notify, false);
            });
            String instanceId = transactionTask.getTransactionId();
            Validate.notBlank(instanceId, "服务端已完成指定过程的join try操作，但是返回的tcc事务实例信息中没有id信息，请检查服务器日志!!");

            if (hasLocalTransaction == false) {
                this.transactionInstanceService.createLocalTransactionInstance(currentTransactionInstance);
            }

            // The node captures the current thread as the try thread, and its try-done flag starts
            // as false until setTryDone is called for the same uuid and method.
            TransactionTaskNode taskNode = new TransactionTaskNode(transactionTask, paramterValues);
            // compute creates the concurrent set atomically on the first task of an instance.
            // Because node equality follows the task, adding an equal task again leaves the set
            // unchanged.
            taskMapping.compute(instanceId, (key, tasks) -> {
                if (tasks == null) {
                    tasks = ConcurrentHashMap.newKeySet();
                }
                tasks.add(taskNode);
                return tasks;
            });
        } finally {
            currentTransactionInstance.unlock();
        }
        return transactionTask;
    }

    @Override
    public void responseJoinTry(NetworkResponse response) {
        super.unpark(response);
    }

    /**
     * Commits one task. After validation it loads the class part of "class#method" and finds the
     * annotation's commitService. It then invokes the same method signature on that service with
     * the arguments saved at join time.
     */
    @Override
    public TransactionTask notifiedCommit(String uuid, String method) {
        Object[] validateResult = this.validateOnProcessing(uuid, method);

        TransactionInstance currentTransactionInstance = (TransactionInstance) validateResult[0];

        TransactionTaskNode currentTaskNode = (TransactionTaskNode) validateResult[1];
        TransactionTask currentTransactionTask = currentTaskNode.getTask();
        ClassLoader currentClassLoader = (ClassLoader) validateResult[2];

        // Example: "a.B#m(int)" gives class name "a.B" and method part "m(int)". The method part
        // is reused on the commit class and also serves as the context key.
        String[] methodValues = method.split("#");
        String classFullName = methodValues[0];
        String methodFullName = methodValues[1];
        Class<?> appService = null;
        try {
            appService = currentClassLoader.loadClass(classFullName);
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }

        currentTransactionInstance.lock();
        Object result = null;
        try {
            EnableTccTransactional ann = appService.getAnnotation(EnableTccTransactional.class);
            Validate.notNull(ann, "未发现指定的class[%s]存在EnableTccTransactional注解", appService.getName());

            Class<?> commitClass = null;
            commitClass = ann.commitService();

            Object commitObject = null;
            Method commitMethod = null;

            // Void.class marks a missing commit service: the early return skips the invocation and
            // refreshContext, but the finally block still removes the task.
            if (commitClass == Void.class) {
                LOGGER.info("正在执行指定tcc事务{}下，特定的method{}并没有commit过程定义，执行过程被忽略", uuid, method);
                return currentTransactionTask;
            }

            // With commitService C, the lookup string becomes "C#m(int)", so the commit method
            // must match the try method's name and parameter types exactly.
            commitObject = this.getTargetObject(commitClass);
            String commitMethodValue = StringUtils.join(new String[]{commitClass.getName(), "#", methodFullName});
            commitMethod = this.validateMethod(commitMethodValue, currentClassLoader);
            LOGGER.info("正在执行指定tcc事务{}[%s]下，特定的method{}[%s]的commit方法为{}，开始执行commit method", uuid, method, commitMethod.toString());
            Object[] currentParameterValues = currentTaskNode.getParameterValues();
            result = commitMethod.invoke(commitObject, currentParameterValues);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            // Runs on success, failure and the Void path, so a task is processed at most once.
            // When the last task is gone, the map entry and the local instance copy are both
            // dropped.
            Set<TransactionTaskNode> remainingNodes = taskMapping.computeIfPresent(uuid, (key, nodes) -> {
                if (currentTaskNode != null) {
                    nodes.remove(currentTaskNode);
                }
                return nodes.isEmpty() ? null : nodes;
            });
            if (remainingNodes == null) {
                transactionInstanceService.removeLocalTransactionInstance(uuid);
            }
            currentTransactionInstance.unlock();
        }

        // Runs outside the lock. The context key is the method with its parameter types.
        this.refreshContext(result, uuid, methodFullName);
        return currentTransactionTask;
    }

    /**
     * Shared checks for commit and cancel. It finds the first task whose method string equals the
     * argument exactly. It re-creates the local instance copy from the server if that copy is
     * missing, and resolves the class loader. The returned array is positional: index 0 holds the
     * instance, 1 the task node and 2 the class loader.
     */
    private Object[] validateOnProcessing(String uuid, String method) {
        Validate.notBlank(method, "未发现指定的tcc事务实例下指定的method信息，请检查!!");
        Validate.notBlank(uuid, "未发现指定的tcc事务实例编号(uuid)信息，请检查!!");

        Set<TransactionTaskNode> transactionTaskNodes = taskMapping.get(uuid);
        Validate.notNull(transactionTaskNodes, "未发现指定的TCC事务实例[%s]信息，在本进程中的任何try任务信息", uuid);

        TransactionTaskNode currentTaskNode = null;
        for (TransactionTaskNode itemTaskNode : transactionTaskNodes) {
            String taskMethodName = itemTaskNode.getTask().getMethod();
            if (StringUtils.equals(taskMethodName, method)) {
                currentTaskNode = itemTaskNode;
                break;
            }
        }
        // Fails when joinTry in this process never registered this method for the uuid, or the
        // task was already committed or cancelled.
        Validate.notNull(currentTaskNode, "未发现指定tcc事务实例任务信息[%s]，请检查", method);

        TransactionInstance currentTransactionInstance = transactionInstanceService.findLocalById(uuid);
        if (currentTransactionInstance == null) {
            currentTransactionInstance = transactionInstanceService.findByUuid(uuid);
            Validate.notNull(currentTransactionInstance, "没有发现本地端进程中，有任何参与了指定tcc事务实例[%s]的任务信息，请检查!!", uuid);
            transactionInstanceService.createLocalTransactionInstance(currentTransactionInstance);
        }

        ClassLoader currentClassLoader = this.getClassLoader();
        if (currentClassLoader == null) {
            currentClassLoader = Thread.currentThread().getContextClassLoader();
        }
        super.validateMethod(method, currentClassLoader);

        return new Object[]{currentTransactionInstance, currentTaskNode, currentClassLoader};
    }

    /**
     * Null results store nothing. Serialization or context-service failures are caught and logged
     * at warn level, so they never undo a completed commit or cancel.
     */
    private void refreshContext(Object result, String uuid, String method) {
        try {
            if (result != null) {
                // Serializing first makes a result that fastjson cannot handle throw before the
                // context is touched. Such failures are only logged. Example: method "run(int)" with
                // result 5 stores {"run(int)":5} under the uuid.
                JSONObject.toJSONString(result);
                String key = method;
                JSONObject value = new JSONObject();
                value.put(key, result);
                this.transactionContextService.set(uuid, value);
            }
        } catch (RuntimeException e) {
            LOGGER.warn(e.getMessage());
        }
    }

    /**
     * Same flow as notifiedCommit using the annotation's cancelService. Before taking the instance
     * lock, it waits until the try step of the same task reports done.
     */
    @Override
    public TransactionTask notifiedCancel(String uuid, String method) {
        Object[] validateResult = this.validateOnProcessing(uuid, method);

        TransactionInstance currentTransactionInstance = (TransactionInstance) validateResult[0];

        TransactionTaskNode currentTaskNode = (TransactionTaskNode) validateResult[1];
        TransactionTask currentTransactionTask = currentTaskNode.getTask();
        ClassLoader currentClassLoader = (ClassLoader) validateResult[2];

        String[] methodValues = method.split("#");
        String classFullName = methodValues[0];
        String methodFullName = methodValues[1];
        Class<?> appService = null;
        try {
            appService = currentClassLoader.loadClass(classFullName);
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }

        // Waiting happens only when a node exists for the task. If the task is already done, the
        // monitor is never entered.
        Thread tryThread = this.getTryThread(uuid, method);
        Boolean isTryDone = this.isTryDone(uuid, method);
        if (tryThread != null && isTryDone != null) {
            synchronized (tryThread) {
                // wait releases the try thread's monitor and wakes on notify or notifyAll on that
                // Thread object; the JVM calls notifyAll when a thread terminates. The flag is
                // re-read after each wakeup, and a null, meaning the task is gone, ends the loop.
                while (isTryDone != null && isTryDone == false) {
                    try {
                        tryThread.wait();
                    } catch (InterruptedException e) {
                        LOGGER.error(e.getMessage(), e);
                        throw new IllegalArgumentException(e);
                    }
                    // 被唤醒后重新读取try过程的完成状态
                    isTryDone = this.isTryDone(uuid, method);
                }
            }
        }

        // The instance lock is taken only after the wait, so a waiting cancel never holds the
        // lock.
        currentTransactionInstance.lock();
        Object result = null;
        try {
            EnableTccTransactional ann = appService.getAnnotation(EnableTccTransactional.class);
            Validate.notNull(ann, "未发现指定的class[%s]存在EnableTccTransactional注解", appService.getName());

            Class<?> cancelClass = null;
            cancelClass = ann.cancelService();

            Object cancelObject = null;
            Method cancelMethod = null;

            if (cancelClass == Void.class) {
                LOGGER.info("正在执行指定tcc事务{}下，特定的method{}并没有cancel过程定义，执行过程被忽略", uuid, method);
                return currentTransactionTask;
            }

            cancelObject = this.getTargetObject(cancelClass);
            String cancelMethodValue = StringUtils.join(new String[]{cancelClass.getName(), "#", methodFullName});
            cancelMethod = this.validateMethod(cancelMethodValue, currentClassLoader);
            LOGGER.info("正在执行指定tcc事务{}下，特定的method{}的cancel方法为{}，开始执行cancel method", uuid, method, cancelMethod.toString());
            Object[] currentParameterValues = currentTaskNode.getParameterValues();
            result = cancelMethod.invoke(cancelObject, currentParameterValues);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            Set<TransactionTaskNode> remainingNodes = taskMapping.computeIfPresent(uuid, (key, nodes) -> {
                if (currentTaskNode != null) {
                    nodes.remove(currentTaskNode);
                }
                return nodes.isEmpty() ? null : nodes;
            });
            if (remainingNodes == null) {
                transactionInstanceService.removeLocalTransactionInstance(uuid);
            }
            currentTransactionInstance.unlock();
        }

        this.refreshContext(result, uuid, methodFullName);
        return currentTransactionTask;
    }

    @Override
    public Thread getTryThread(String uuid, String method) {
        Set<TransactionTaskNode> transactionTaskNodes = taskMapping.get(uuid);
        if (transactionTaskNodes == null) {
            return null;
        }

        for (TransactionTaskNode itemTaskNode : transactionTaskNodes) {
            String taskMethodName = itemTaskNode.getTask().getMethod();
            if (StringUtils.equals(taskMethodName, method)) {
                return itemTaskNode.currentTryThread;
            }
        }
        return null;
    }

    @Override
    public Boolean isTryDone(String uuid, String method) {
        Set<TransactionTaskNode> transactionTaskNodes = taskMapping.get(uuid);
        if (transactionTaskNodes == null) {
            return null;
        }

        for (TransactionTaskNode itemTaskNode : transactionTaskNodes) {
            String taskMethodName = itemTaskNode.getTask().getMethod();
            if (StringUtils.equals(taskMethodName, method)) {
                return itemTaskNode.isTryDone;
            }
        }
        return null;
    }

    @Override
    public void setTryDone(String uuid, String method) {
        Set<TransactionTaskNode> transactionTaskNodes = taskMapping.get(uuid);
        if (transactionTaskNodes == null) {
            return;
        }

        for (TransactionTaskNode itemTaskNode : transactionTaskNodes) {
            String taskMethodName = itemTaskNode.getTask().getMethod();
            if (StringUtils.equals(taskMethodName, method)) {
                itemTaskNode.isTryDone = true;
                return;
            }
        }
    }

    /**
     * Supplies the object on which commit or cancel methods are invoked for the given service
     * class.
     */
    protected abstract Object getTargetObject(Class<?> targetClass);

    /**
     * May return null; callers then fall back to the thread context class loader.
     */
    protected abstract ClassLoader getClassLoader();

    /**
     * Holds one joined task, its call arguments, the thread that joined it and whether its try
     * step has finished. Hash code and equality follow the task only, so set membership and
     * removal depend on TransactionTask's equals.
     */
    private static class TransactionTaskNode {
        /**
         * 任务
         */
        private TransactionTask task;
        /**
         * 方法执行参数信息
         */
        private Object[] parameterValues;

        /**
         * 执行当前TCC事务的方法的线程
         */
        private Thread currentTryThread;
        /**
         * 当前TCC事务的方法是否已经执行完成
         */
        private volatile boolean isTryDone;

        /**
         * Runs inside joinTry, so the captured thread is the one that performed the join. The
         * argument array is stored as given and later passed directly to Method.invoke.
         */
        public TransactionTaskNode(TransactionTask task, Object[] parameterValues) {
            Validate.notNull(task, "错误的task任务信息!!");
            this.task = task;
            this.parameterValues = parameterValues;
            this.currentTryThread = Thread.currentThread();
            this.isTryDone = false;
        }

        public TransactionTask getTask() {
            return task;
        }

        public Object[] getParameterValues() {
            return parameterValues;
        }

        @Override
        public int hashCode() {
            return task.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            TransactionTaskNode other = (TransactionTaskNode) obj;
            return task.equals(other.task);
        }
    }
}
