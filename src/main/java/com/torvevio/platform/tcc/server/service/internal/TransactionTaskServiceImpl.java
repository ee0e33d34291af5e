/*
 * Tracks which tasks each TCC transaction instance has enlisted, in a static in-memory map keyed
 * by instance uuid, and moves each task from try, through commit or cancel, to done. initTask must
 * run first to create an empty task set for an instance in TRY. joinTry then adds tasks, but only
 * while this node is MASTER and the client holds a health lease. doCommit and doCancel mark a task
 * as in progress. responseCommit and responseCancel record the client's result; once every task of
 * the instance is finished, they save the whole set, close the instance and drop its map entry.
 * Lookups fall back to the repository when the map has no entry, and each change to a task or its
 * set is made while holding the instance's own lock.
 */
package com.torvevio.platform.tcc.server.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.dto.ResponseCode;
import com.torvevio.platform.tcc.common.pojo.ClientActivityHealth;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;
import com.torvevio.platform.tcc.common.pojo.TransactionInstanceStatus;
import com.torvevio.platform.tcc.common.pojo.TransactionTask;
import com.torvevio.platform.tcc.common.pojo.TransactionTaskStatus;
import com.torvevio.platform.tcc.server.elect.NodeStatus;
import com.torvevio.platform.tcc.server.elect.TccServerNodeStatus;
import com.torvevio.platform.tcc.server.repository.TransactionTaskRepository;
import com.torvevio.platform.tcc.server.service.ClientActivityHealthService;
import com.torvevio.platform.tcc.server.service.TransactionContextService;
import com.torvevio.platform.tcc.server.service.TransactionInstanceService;
import com.torvevio.platform.tcc.server.service.TransactionTaskService;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * {@link TransactionTask}的操作接口实现类
 */
public class TransactionTaskServiceImpl extends AbstractElectListener implements TransactionTaskService {

	/**
	 * Shared by every object of this class, since it is static. An entry exists only while its
	 * instance is live: initTask adds it and the response methods remove it. The map is
	 * concurrent, but the inner sets are plain HashSets, so they are changed only under the owning
	 * instance's lock.
	 */
	private static Map<String, Set<TransactionTask>> transactionTaskMapping = new ConcurrentHashMap<String, Set<TransactionTask>>();

	private TransactionContextService tccContextService;

	private TransactionInstanceService transactionInstanceService;

	private TransactionTaskRepository transactionTaskRepository;

	private ClientActivityHealthService clientActivityHealthService;

	/**
	 * transactionInstanceService is not set here. setTransactionInstanceService must be called
	 * before joinTry, doCommit, doCancel or the response methods, because each of them looks up
	 * the instance through it.
	 */
	public TransactionTaskServiceImpl(TransactionContextService tccContextService, ClientActivityHealthService clientActivityHealthService, TransactionTaskRepository transactionTaskRepository) {
		this.tccContextService = tccContextService;
		this.clientActivityHealthService = clientActivityHealthService;
		this.transactionTaskRepository = transactionTaskRepository;
	}

	@Override
	public void initTask(TransactionInstance transactionInstance) {
		// Throws IllegalArgumentException for a blank uuid or a status other than TRY, before any
		// lock is taken.
		Validate.notNull(transactionInstance, "初始化任务集合时，当前tcc事务实例信息不能为null!!");

		String uuid = transactionInstance.getUuid();
		TransactionInstanceStatus status = transactionInstance.getStatus();
		Validate.notBlank(uuid, "初始化任务集合时，当前tcc事务实例的id信息不能为null!!");
		Validate.isTrue(status == TransactionInstanceStatus.TRY, "初始化任务集合时，当前tcc事务实例的状态只能为try!!");

		transactionInstance.lock();
		try {
			// Because findByInstanceId also checks the repository, an instance whose tasks were
			// already saved is not given a fresh empty set. Repeated calls are therefore harmless.
			// Doing the check and the put under the lock keeps two callers on the same instance
			// from both creating a set.
			Set<TransactionTask> existTasks = findByInstanceId(uuid);
			if (existTasks != null) {
				return;
			}
			transactionTaskMapping.put(uuid, new HashSet<>());
		} finally {
			transactionInstance.unlock();
		}
	}

	@Override
	public TransactionTask joinTry(String uuid, String serviceGroup, String clientIp, Integer clientPort, String method, JSONObject data) {
		Validate.notBlank(uuid, "uuid信息为null，请检查!!");
		// A null group becomes "", which findByServiceGroup also uses for a null group, so both
		// sides compare the same value.
		if (serviceGroup == null) {
			serviceGroup = "";
		}
		Validate.notBlank(clientIp, "错误的客户端IP");
		Validate.notNull(clientPort, "错误的客户端端口信息!!");
		Validate.notBlank(method, "错误的客户端try方法信息!!");

		this.checkElectorNotify();

		TccServerNodeStatus tccServerNodeStatus = TccServerNodeStatus.getTccServerNodeStatus();
		ClientActivityHealth health = clientActivityHealthService.findByIpAndPort(clientIp, clientPort);
		Validate.notNull(health, "未找到当前客户端的租约信息，或者租约已过期，可能是因为网络连接不稳定导致，请检查!!");
		// Two checks come before the instance is read: the client must hold a current lease, and
		// this node must be MASTER. Otherwise the call fails with IllegalArgumentException.
		Validate.isTrue(tccServerNodeStatus.getStatus() == NodeStatus.MASTER, "错误的tcc-server状态，不接受当前请求!");

		final TransactionInstance currentTransactionInstance = transactionInstanceService.findByUuid(uuid);
		Validate.notNull(currentTransactionInstance, "未找到制定的tcc事务实例，请检查!!");
		Validate.isTrue(currentTransactionInstance.getStatus() == TransactionInstanceStatus.TRY, "错误的tcc事务实例状态，请检查!!");

		// Reads the map directly rather than through findByInstanceId. An instance that has
		// finished and been saved only to the repository is therefore rejected instead of gaining
		// new tasks.
		Set<TransactionTask> tasks = transactionTaskMapping.get(uuid);
		Validate.notNull(tasks, "uuid[%s]所代表的的tcc事务实例并没有任何任务集合，可能该实例不存在或者已完成执行过程，请检查!!", uuid);

		currentTransactionInstance.lock();
		try {
			LocalDateTime now = LocalDateTime.now();

			TransactionTask transactionTask = new TransactionTask();
			transactionTask.setIp(clientIp);
			transactionTask.setMethod(method);
			transactionTask.setPort(clientPort);
			transactionTask.setServiceGroup(serviceGroup);
			transactionTask.setTransactionId(uuid);
			transactionTask.setCreateTime(now);
			// Every new task starts in TRY_PROCESS, the only status doCommit and doCancel accept
			// as a starting point.
			transactionTask.setStatus(TransactionTaskStatus.TRY_PROCESS);

			tasks.add(transactionTask);

			if (data != null) {
				// Context data is stored per transaction uuid, not per task. A later call with
				// data goes to the same uuid.
				tccContextService.set(uuid, data);
			}

			return transactionTask;
		} finally {
			currentTransactionInstance.unlock();
		}
	}

	@Override
	public TransactionTask doCommit(String uuid, String method) {
		Validate.notBlank(uuid, "TCC事务实例的id信息必须传入!!");
		final TransactionInstance currentTransactionInstance = transactionInstanceService.findByUuid(uuid);
		Validate.notNull(currentTransactionInstance, "未找到制定的tcc事务实例，请检查!!");
		Validate.isTrue(currentTransactionInstance.getStatus() == TransactionInstanceStatus.TRY, "错误的tcc事务实例状态，请检查!!");
		Validate.notBlank(method, "涉及的任务方法信息必须传入 ");

		TransactionTask currentTask = findByMehtod(uuid, method);
		Validate.notNull(currentTask, "在指定的tcc事务实例中，未找到指定的任务信息，请检查 ");

		currentTransactionInstance.lock();
		try {
			TransactionTaskStatus taskStatus = currentTask.getStatus();
			// Only TRY_PROCESS or COMMIT_PROCESS may proceed. A task already in CANCEL_PROCESS,
			// DONE or DONE_ERROR makes this throw.
			Validate.isTrue(taskStatus == TransactionTaskStatus.TRY_PROCESS || taskStatus == TransactionTaskStatus.COMMIT_PROCESS, "错误的TCC事务任务状态，对应的TCC事务实例、事务任务不能进入commit状态");

			// A repeated commit returns the task unchanged, so it keeps its first commit time.
			if (taskStatus == TransactionTaskStatus.COMMIT_PROCESS) {
				return currentTask;
			}

			currentTask.setCommitTime(LocalDateTime.now());
			currentTask.setStatus(TransactionTaskStatus.COMMIT_PROCESS);

			return currentTask;
		} finally {
			currentTransactionInstance.unlock();
		}
	}

	@Override
	public TransactionTask responseCommit(String uuid, String serviceGroup, String method, String commitMethod, NetworkResponse response) {
		TransactionInstance transactionInstance = transactionInstanceService.findByUuid(uuid);
		Validate.notNull(transactionInstance, "未找到指定的tcc事务实例信息，请检查!!");

		TransactionTask transactionTask = findByMehtod(uuid, method);
		Validate.notNull(transactionTask, "未在指定的tcc事务实例中，找到指定的任务信息，请检查!!");

		// A task still in TRY_PROCESS cannot take a commit response; doCommit has to run first.
		Validate.isTrue(transactionTask.getStatus() == TransactionTaskStatus.COMMIT_PROCESS || transactionTask.getStatus() == TransactionTaskStatus.DONE || transactionTask.getStatus() == TransactionTaskStatus.DONE_ERROR,
				"错误的TCC事务任务状态，对应的TCC事务实例、事务任务不能响应commit状态");

		transactionInstance.lock();
		try {
			// A late or repeated response does not change a task that is already finished and does
			// not run the completion check again.
			if (transactionTask.getStatus() == TransactionTaskStatus.DONE || transactionTask.getStatus() == TransactionTaskStatus.DONE_ERROR) {
				return transactionTask;
			}

			// Only a non-null response with code E0 counts as success. A null response is stored
			// as DONE_ERROR with the message "response is null".
			if (response != null && response.getResponseCode() == ResponseCode.E0) {
				transactionTask.setDoneTime(LocalDateTime.now());
				transactionTask.setStatus(TransactionTaskStatus.DONE);
				if (!StringUtils.isBlank(commitMethod)) {
					transactionTask.setCommitMethod(commitMethod);
				}
			} else {
				transactionTask.setDoneTime(LocalDateTime.now());
				transactionTask.setStatus(TransactionTaskStatus.DONE_ERROR);
				transactionTask.setErrorMsg(response == null ? "response is null" : response.getErrorMsg());
			}

			// While the map entry exists, this is the same set that holds transactionTask, so the
			// status just set is included in the count.
			Set<TransactionTask> allTasks = findByInstanceId(uuid);
			boolean isError = false;
			int count = 0;
			for (TransactionTask item : allTasks) {
				if (item.getStatus() == TransactionTaskStatus.DONE_ERROR) {
					isError = true;
					count++;
				} else if (item.getStatus() == TransactionTaskStatus.DONE) {
					count++;
				}
			}

			/*
			 * 所有任务均已完成，且没有任何任务出错
			 */
			if (count == allTasks.size() && !isError) {
				/*
				 * 应该保存的持久化数据有哪些呢？ 1、tcc实例信息（包含状态信息） 2、tcc事务任务（保留错误信息）
				 */
				transactionTaskRepository.save(uuid, allTasks);
				transactionInstanceService.beDone(uuid);
				// Removed only after saving, so later lookups by findByInstanceId still find the
				// tasks in the repository.
				transactionTaskMapping.remove(uuid);
			} else if (count == allTasks.size() && isError) {
				transactionTaskRepository.save(uuid, allTasks);
				transactionInstanceService.beErrorDone(uuid);
				transactionTaskMapping.remove(uuid);
			}

			return transactionTask;
		} finally {
			transactionInstance.unlock();
		}
	}

	@Override
	public TransactionTask doCancel(String uuid, String method) {
		Validate.notBlank(uuid, "TCC事务实例的id信息必须传入!!");

		TransactionInstance currentTransactionInstance = transactionInstanceService.findByUuid(uuid);
		Validate.notNull(currentTransactionInstance, "未找到制定的tcc事务实例，请检查!!");
		Validate.isTrue(currentTransactionInstance.getStatus() == TransactionInstanceStatus.TRY, "错误的tcc事务实例状态，请检查!!");
		Validate.notBlank(method, "涉及的任务方法信息必须传入 ");

		TransactionTask currentTask = findByMehtod(uuid, method);
		Validate.notNull(currentTask, "在指定的tcc事务实例中，未找到指定的任务信息，请检查 ");

		currentTransactionInstance.lock();
		try {
			TransactionTaskStatus taskStatus = currentTask.getStatus();
			// Mirrors doCommit. A task already being committed or already finished cannot be
			// cancelled.
			Validate.isTrue(taskStatus == TransactionTaskStatus.TRY_PROCESS || taskStatus == TransactionTaskStatus.CANCEL_PROCESS, "错误的TCC事务任务状态，对应的TCC事务实例、事务任务不能进入cancel状态");

			if (taskStatus == TransactionTaskStatus.CANCEL_PROCESS) {
				return currentTask;
			}

			currentTask.setCancelTime(LocalDateTime.now());
			currentTask.setStatus(TransactionTaskStatus.CANCEL_PROCESS);

			return currentTask;
		} finally {
			currentTransactionInstance.unlock();
		}
	}

	@Override
	public TransactionTask responseCancel(String uuid, String serviceGroup, String method, String cancelMethod, NetworkResponse response) {
		TransactionInstance transactionInstance = transactionInstanceService.findByUuid(uuid);
		Validate.notNull(transactionInstance, "未找到指定的tcc事务实例信息，请检查!!");

		TransactionTask transactionTask = findByMehtod(uuid, method);
		Validate.notNull(transactionTask, "未在指定的tcc事务实例中，找到指定的任务信息，请检查!!");

		Validate.isTrue(transactionTask.getStatus() == TransactionTaskStatus.CANCEL_PROCESS || transactionTask.getStatus() == TransactionTaskStatus.DONE || transactionTask.getStatus() == TransactionTaskStatus.DONE_ERROR,
				"错误的TCC事务任务状态，对应的TCC事务实例、事务任务不能响应cancel状态");

		transactionInstance.lock();
		try {
			if (transactionTask.getStatus() == TransactionTaskStatus.DONE || transactionTask.getStatus() == TransactionTaskStatus.DONE_ERROR) {
				return transactionTask;
			}

			transactionTask.setDoneTime(LocalDateTime.now());
			// Unlike the commit path, the cancel method is recorded whether or not the client
			// reported success.
			if (!StringUtils.isBlank(cancelMethod)) {
				transactionTask.setCancelMethod(cancelMethod);
			}
			if (response != null && response.getResponseCode() == ResponseCode.E0) {
				transactionTask.setStatus(TransactionTaskStatus.DONE);
			} else {
				transactionTask.setStatus(TransactionTaskStatus.DONE_ERROR);
				transactionTask.setErrorMsg(response == null ? "response is null" : response.getErrorMsg());
			}

			Set<TransactionTask> allTasks = findByInstanceId(uuid);
			int count = 0;
			for (TransactionTask item : allTasks) {
				if (item.getStatus() == TransactionTaskStatus.DONE_ERROR || item.getStatus() == TransactionTaskStatus.DONE) {
					count++;
				}
			}

			int size = allTasks.size();
			// Once every task is DONE or DONE_ERROR, the instance is always closed with
			// beErrorDone, even when all tasks succeeded. Example: with two tasks, one DONE and
			// one CANCEL_PROCESS, count 1 of 2 leaves the instance open.
			if (count == size) {
				transactionTaskRepository.save(uuid, allTasks);
				transactionInstanceService.beErrorDone(uuid);
				transactionTaskMapping.remove(uuid);
			}

			return transactionTask;
		} finally {
			transactionInstance.unlock();
		}
	}

	@Override
	public Set<TransactionTask> findByServiceGroup(String uuid, String serviceGroup) {
		if (StringUtils.isBlank(uuid)) {
			// A blank uuid, or an instance known to neither the map nor the repository, yields
			// null rather than an empty set.
			return null;
		}
		Set<TransactionTask> existTasks = findByInstanceId(uuid);
		if (existTasks == null || existTasks.isEmpty()) {
			// An empty set is returned as is, not copied.
			return existTasks;
		}
		if (serviceGroup == null) {
			serviceGroup = "";
		}
		final String targetServiceGroup = serviceGroup;
		// Otherwise returns a new set holding only the tasks whose group equals the target, with
		// null matched as "".
		return existTasks.stream().filter(item -> {
			return StringUtils.equals(targetServiceGroup, item.getServiceGroup());
		}).collect(Collectors.toSet());
	}

	@Override
	public Set<TransactionTask> findByInstanceId(String uuid) {
		if (StringUtils.isBlank(uuid)) {
			return null;
		}
		Set<TransactionTask> existTasks = transactionTaskMapping.get(uuid);
		if (existTasks != null) {
			// Returns the live set from the map, not a copy, so callers that change it change the
			// shared state.
			return existTasks;
		}
		/*
		 * 如果内存中没有指定的任务信息，则去数据存储仓库中检索对应的数据，
		 * 如果此时数据库中并不存在指定的数据，则返回原始的null的信息
		 */
		return transactionTaskRepository.findByInstanceId(uuid);
	}

	@Override
	public TransactionTask findByMehtod(String uuid, String method) {
		if (StringUtils.isBlank(uuid) || StringUtils.isBlank(method)) {
			return null;
		}
		Set<TransactionTask> transactionTasks = this.findByInstanceId(uuid);
		if (transactionTasks == null || transactionTasks.isEmpty()) {
			return null;
		}

		final String currentMethod = method;
		// Takes the first task whose method matches. The set is a HashSet, so if two tasks share a
		// method, which one comes first is not fixed.
		Optional<TransactionTask> op = transactionTasks.stream().filter(item -> {
			return StringUtils.equals(item.getMethod(), currentMethod);
		}).findFirst();

		return op.orElse(null);
	}

	public void setTccContextService(TransactionContextService tccContextService) {
		this.tccContextService = tccContextService;
	}

	/**
	 * Part of the TransactionTaskService contract. This is the only way the instance service is
	 * supplied, since the constructor does not take it.
	 */
	@Override
	public void setTransactionInstanceService(TransactionInstanceService transactionInstanceService) {
		this.transactionInstanceService = transactionInstanceService;
	}

	public void setClientActivityHealthService(ClientActivityHealthService clientActivityHealthService) {
		this.clientActivityHealthService = clientActivityHealthService;
	}

}
