/*
 * Keeps the live TCC transaction instances of a master server node and moves each one through TRY,
 * then COMMIT or CANCEL, then SUCCESS_DONE or FAIL_DONE, sending commit or cancel notifications to
 * every client that registered a task in it. Live instances sit in the static uuid-keyed map
 * shared by every object of this class. Lookups fall back to the repository, and only the two Done
 * transitions save an instance there and drop it from the map. Commit and cancel check the status,
 * take the instance's own lock, check again and only then notify and change state. Creation needs
 * a master node and a client lease known to the health service.
 */
package com.torvevio.platform.tcc.server.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.joinpoint.notify.Notify;
import com.torvevio.platform.tcc.common.pojo.ClientActivityHealth;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;
import com.torvevio.platform.tcc.common.pojo.TransactionInstanceStatus;
import com.torvevio.platform.tcc.common.pojo.TransactionTask;
import com.torvevio.platform.tcc.common.service.NotifyService;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;
import com.torvevio.platform.tcc.server.elect.NodeStatus;
import com.torvevio.platform.tcc.server.elect.TccServerNodeStatus;
import com.torvevio.platform.tcc.server.repository.TransactionInstanceRepository;
import com.torvevio.platform.tcc.server.service.ClientActivityHealthService;
import com.torvevio.platform.tcc.server.service.TransactionContextService;
import com.torvevio.platform.tcc.server.service.TransactionInstanceService;
import com.torvevio.platform.tcc.server.service.TransactionTaskService;

import io.netty.channel.Channel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TccServer tcc事务实例 Service
 *
 */
public class TransactionInstanceServiceImpl extends AbstractElectListener implements TransactionInstanceService {
	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionInstanceServiceImpl.class);
	/**
	 * commit通知，请求uri
	 */
	private static final String BASE_REQUEST_URI_NOTIFY_COMMIT = "/client/task/notifyCommit";
	/**
	 * commit通知，应答uri
	 */
	private static final String BASE_RESPONSE_URI_NOTIFY_COMMIT = "/server/task/responseCommit";
	/**
	 * cancel通知，请求uri
	 */
	private static final String BASE_REQUEST_URI_NOTIFY_CANCEL = "/client/task/notifyCancel";
	/**
	 * cancel通知，应答uri
	 */
	private static final String BASE_RESPONSE_URI_NOTIFY_CANCEL = "/server/task/responseCancel";
	/**
	 * 当前正在进行的tcc事务的映射集合
	 */
	private static Map<String, TransactionInstance> transactionMapping = new ConcurrentHashMap<>(65535);

	/**
	 * 创建tcc事务实例全局锁，确保同一时间只能进行一个tcc事务实例的创建
	 */
	private static final ReentrantLock CREATE_LOCK = new ReentrantLock();

	/**
	 * Used only by the create overload that generates the uuid itself; uuidGenerationService, a
	 * separate field of the same type, makes the per-notification request ids in buildNotifies.
	 */
	private UuidGenerationService idGenerationService;
	private TransactionTaskService transactionTaskService;
	private TransactionInstanceRepository transactionInstanceRepository;
	private ClientActivityHealthService clientActivityHealthService;
	private TransactionContextService tccContextService;
	private UuidGenerationService uuidGenerationService;
	private NotifyService notifyService;

	/**
	 * For setter wiring; every service field stays null until set, and only the create methods
	 * check some of them up front with Validate.
	 */
	public TransactionInstanceServiceImpl() {
	}

	/**
	 * The parameter order differs from the field order (tccContextService comes before
	 * transactionInstanceRepository), and both id services have the same type, so positional
	 * wiring must follow this signature exactly.
	 */
	public TransactionInstanceServiceImpl(UuidGenerationService idGenerationService,
			TransactionTaskService transactionTaskService, TransactionContextService tccContextService,
			TransactionInstanceRepository transactionInstanceRepository,
			ClientActivityHealthService clientActivityHealthService, UuidGenerationService uuidGenerationService,
			NotifyService notifyService) {
		this.idGenerationService = idGenerationService;
		this.transactionTaskService = transactionTaskService;
		this.tccContextService = tccContextService;
		this.transactionInstanceRepository = transactionInstanceRepository;
		this.clientActivityHealthService = clientActivityHealthService;
		this.uuidGenerationService = uuidGenerationService;
		this.notifyService = notifyService;
	}

	/**
	 * Idempotent on the caller's uuid: under CREATE_LOCK an instance already known for it is
	 * returned unchanged instead of a new TRY instance. The new instance's own lock is held from
	 * before it is put in the map until its context and tasks are set up, and commit and cancel
	 * take that same lock before changing it.
	 */
	@Override
	public TransactionInstance create(String uuid, String serviceGroup, String clientIp, Integer clientPort,
			JSONObject data) {
		this.checkElectorNotify();
		
		TccServerNodeStatus nodeStatus = TccServerNodeStatus.getTccServerNodeStatus();
		// Validate.isTrue throws IllegalArgumentException, so a non-master node rejects the call
		// before any state is touched.
		Validate.isTrue(nodeStatus.getStatus() == NodeStatus.MASTER, "当前tcc-server结点不是master状态，禁止客户端直接调用!!");

		Validate.notNull(tccContextService, "未设定合法的tcc事务实例上下文内容服务，请检查配置!!");

		// A null service group is stored as an empty string, while a blank non-null group is kept
		// as given.
		String currentServiceGroup = serviceGroup;
		if (currentServiceGroup == null) {
			currentServiceGroup = "";
		}

		// Rejects the call unless the ip is non-blank, the port is in 1..65535 and the health
		// service still holds a record for that ip and port.
		this.validateClientIpAndPort(clientIp, clientPort);

		Validate.notBlank(uuid, "从外部传递的tcc事务实例id（uuid）不能为空，请检查!!");
		// Limits the external id to 64 characters; for example, a 65-character uuid is rejected
		// here, before any lock is taken.
		Validate.isTrue(uuid.length() <= 64, "从外部传递的tcc事务实例id（uuid）的长度不能大于64个字符，请检查!!");

		// Serialises the check-then-put on the map, so two callers with the same uuid cannot both
		// create; the later one receives the earlier one's instance.
		CREATE_LOCK.lock();
		TransactionInstance currentTransactionInstance = null;
		try {
			// Because findByUuid also reads the repository, a uuid whose instance is already
			// finished and removed from the map returns that stored finished instance.
			TransactionInstance exsitInstance = findByUuid(uuid);
			if (exsitInstance != null) {
				return exsitInstance;
			}
			LocalDateTime currentTime = LocalDateTime.now();
			currentTransactionInstance = new TransactionInstance();
			currentTransactionInstance.lock();

			currentTransactionInstance.setUuid(uuid);
			currentTransactionInstance.setStatus(TransactionInstanceStatus.TRY);
			currentTransactionInstance.setErrorMsg(null);
			currentTransactionInstance.setCreateTime(currentTime);
			currentTransactionInstance.setCreateServiceGroup(currentServiceGroup);
			
			transactionMapping.put(uuid, currentTransactionInstance);

			tccContextService.newSet(uuid);
			if (data != null) {
				tccContextService.reset(uuid, data);
			}
			transactionTaskService.initTask(currentTransactionInstance);
		} finally {
			// Null when construction was not reached or the existing-instance branch returned, in
			// which case only CREATE_LOCK is released.
			if (currentTransactionInstance != null) {
				currentTransactionInstance.unlock();
			}

			CREATE_LOCK.unlock();
		}

		return currentTransactionInstance;
	}

	/**
	 * The id comes from idGenerationService. This path takes neither CREATE_LOCK nor the instance
	 * lock, and an id that already exists is rejected instead of returned.
	 */
	@Override
	public TransactionInstance create(String serviceGroup, String clientIp, Integer clientPort, JSONObject data) {
		this.checkElectorNotify();
		
		TccServerNodeStatus nodeStatus = TccServerNodeStatus.getTccServerNodeStatus();
		Validate.isTrue(nodeStatus.getStatus() == NodeStatus.MASTER, "当前tcc-server结点不是master状态，禁止客户端直接调用!!");

		Validate.notNull(idGenerationService, "未设定合法的uuid生成服务，请检查配置!!");
		Validate.notNull(tccContextService, "未设定合法的tcc事务实例上下文内容服务，请检查配置!!");

		String currentServiceGroup = serviceGroup;
		if (currentServiceGroup == null) {
			currentServiceGroup = "";
		}

		this.validateClientIpAndPort(clientIp, clientPort);

		// The raw serviceGroup, which may be null, goes to the generator, while the instance
		// stores the emptied value.
		String uuid = idGenerationService.generate(serviceGroup, clientIp, clientPort, data);
		Validate.notBlank(uuid, "使用系统配置的idGenerationService生成id失败，请检查!!");

		TransactionInstance exsitInstance = findByUuid(uuid);
		Validate.isTrue(exsitInstance == null, "基于内部生成id的指定tcc事务实例已存在，请检查!!");

		LocalDateTime currentTime = LocalDateTime.now();
		TransactionInstance currentTransactionInstance = new TransactionInstance();
		currentTransactionInstance.setUuid(uuid);
		currentTransactionInstance.setStatus(TransactionInstanceStatus.TRY);
		currentTransactionInstance.setErrorMsg(null);
		currentTransactionInstance.setCreateTime(currentTime);
		currentTransactionInstance.setCreateServiceGroup(currentServiceGroup);

		transactionMapping.put(uuid, currentTransactionInstance);

		tccContextService.newSet(uuid);
		if (data != null) {
			tccContextService.reset(uuid, data);
		}
		transactionTaskService.initTask(currentTransactionInstance);

		return currentTransactionInstance;
	}

	/**
	 * Shared by both create overloads; a null health record for the ip and port, which the message
	 * treats as a missing or expired lease, fails the call.
	 */
	private void validateClientIpAndPort(String clientIp, Integer clientPort) {
		Validate.notBlank(clientIp, "错误的客户端ip信息，请检查!!");
		Validate.notNull(clientPort, "错误的客户端端口信息，请检查!!");
		Validate.isTrue(clientPort > 0 && clientPort <= 65535, "客户端端口信息不正确，请检查!!");

		ClientActivityHealth health = clientActivityHealthService.findByIpAndPort(clientIp, clientPort);
		Validate.notNull(health, "未找到当前客户端的租约信息，或者租约已过期，可能是因为网络连接不稳定导致，请检查!!");
	}

	/**
	 * The unlocked checks reject Done and Cancel instances early. In effect only TRY moves to
	 * COMMIT. The status is set only after notification succeeds, so an exception from task
	 * validation, doCommit or notify leaves the status unchanged, and the finally still releases
	 * the lock.
	 */
	@Override
	public TransactionInstance beCommit(String uuid) {
		TransactionInstance transactionInstance = findByUuid(uuid);
		Validate.notNull(transactionInstance, "在进行TCC事务实例Commit状态转换时，未找到指定的TCC事务实例，请检查!!");
		TransactionInstanceStatus status = transactionInstance.getStatus();
		Validate.isTrue(status != TransactionInstanceStatus.FAIL_DONE && status != TransactionInstanceStatus.SUCCESS_DONE,
				"已处于Done（完成）状态的TCC事务实例，不允许进行Commit状态变化，请检查!!");
		Validate.isTrue(status != TransactionInstanceStatus.CANCEL,
				"处于Cancel（取消）状态的TCC事务实例，不允许进行Commit状态变化，请检查!!");

		transactionInstance.lock();
		try {
			// Committing an already committed instance returns it unchanged without a second
			// notification; the status is read again under the lock and the Done and Cancel
			// checks are repeated on it.
			status = transactionInstance.getStatus();
			Validate.isTrue(status != TransactionInstanceStatus.FAIL_DONE && status != TransactionInstanceStatus.SUCCESS_DONE,
					"已处于Done（完成）状态的TCC事务实例，不允许进行Commit状态变化，请检查!!");
			Validate.isTrue(status != TransactionInstanceStatus.CANCEL,
					"处于Cancel（取消）状态的TCC事务实例，不允许进行Commit状态变化，请检查!!");
			if (status == TransactionInstanceStatus.COMMIT) {
				return transactionInstance;
			}
			// An instance with a null or empty task set cannot commit, since no client would be
			// notified.
			Set<TransactionTask> transactionTasks = transactionTaskService.findByInstanceId(uuid);
			Validate.isTrue(transactionTasks != null && !transactionTasks.isEmpty(),
					"当前TCC事务实例没有任何实例任务，不允许进行Commit状态变化，请检查!!");
			this.notifyTaskDoCommit(transactionTasks, uuid);
			transactionInstance.setStatus(TransactionInstanceStatus.COMMIT);
			transactionInstance.setCommitTime(LocalDateTime.now());
		} finally {
			transactionInstance.unlock();
		}
		return transactionInstance;
	}

	/**
	 * All notifies are built and every task validated before any doCommit call, so a malformed
	 * task aborts the batch before any task is marked. Then each task is committed by its method
	 * and the whole batch is sent in one notify call.
	 */
	private void notifyTaskDoCommit(Set<TransactionTask> transactionTasks, String uuid) {
		Set<Notify> notifies = this.buildNotifies(transactionTasks, uuid, BASE_REQUEST_URI_NOTIFY_COMMIT,
				BASE_RESPONSE_URI_NOTIFY_COMMIT);

		for (TransactionTask transactionTask : transactionTasks) {
			transactionTaskService.doCommit(uuid, transactionTask.getMethod());
		}

		notifyService.notify(notifies.toArray(new Notify[0]), true);
	}

	/**
	 * Builds one Notify per task. All of them share a single requestTime, and each gets a fresh
	 * request id from the task's group, ip and port. Only the method is URL-encoded, and the
	 * request and response URIs carry the same query. Example: group "g", uuid "u1", method
	 * "a.b(c)" gives "/client/task/notifyCommit?serviceGroup=g&uuid=u1&method=a.b%28c%29".
	 */
	private Set<Notify> buildNotifies(Set<TransactionTask> transactionTasks, String uuid, String baseRequestUri,
			String baseResponseUri) {
		Set<Notify> notifies = new HashSet<Notify>();
		LocalDateTime requestTime = LocalDateTime.now();
		for (TransactionTask transactionTask : transactionTasks) {
			String ip = transactionTask.getIp();
			Integer port = transactionTask.getPort();
			String serviceGroup = transactionTask.getServiceGroup();
			String transactionId = transactionTask.getTransactionId();
			String method = transactionTask.getMethod();

			Validate.notBlank(ip, "没有发现任务信息中的客户端ip信息，请检查!!");
			Validate.notNull(port, "没有发现任务信息中的客户端port信息，请检查!!");
			// Writes the empty group back onto the task itself, so the task and its Notify agree
			// on the group.
			if (serviceGroup == null) {
				serviceGroup = "";
				transactionTask.setServiceGroup(serviceGroup);
			}
			// Each task must belong to the instance being changed; one mismatch throws and no
			// notification is sent for any task.
			Validate.isTrue(StringUtils.equals(transactionId, uuid), "发现任务中，存在不一致的TCC事务实例编号[%s != %s]，请检查!!", uuid,
					transactionId);
			Validate.notBlank(method, "没有发现任务信息中的完整执行方法信息，请检查!!");

			String requestId = uuidGenerationService.generate(serviceGroup, ip, port, null);
			String currentMethod = null;
			// UTF-8 is a charset every JVM must support, and any failure is rethrown as
			// IllegalArgumentException to match the Validate errors.
			try {
				currentMethod = URLEncoder.encode(method, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				LOGGER.error(e.getMessage(), e);
				throw new IllegalArgumentException(e.getMessage());
			}
			String requestUri = StringUtils.join(baseRequestUri, "?", "serviceGroup=", serviceGroup, "&uuid=",
					transactionId, "&method=", currentMethod);
			String responseUri = StringUtils.join(baseResponseUri, "?", "serviceGroup=", serviceGroup, "&uuid=",
					transactionId, "&method=", currentMethod);

			Notify notify = new Notify();
			notify.setTargetIp(ip);
			notify.setTargetPort(port);
			notify.setRequestId(requestId);
			notify.setRequestTime(requestTime);
			notify.setRequestUri(requestUri);
			notify.setServiceGroup(serviceGroup);
			notify.setResponseUri(responseUri);

			notifies.add(notify);
		}
		return notifies;
	}

	/**
	 * Mirrors beCommit. Done and COMMIT instances are rejected, an instance already in CANCEL is
	 * returned unchanged, and otherwise every task is notified before the status, error message,
	 * method, group and time are recorded.
	 */
	@Override
	public TransactionInstance beCancel(String uuid, String clientIp, Integer clientPort, String method, String errorMsg) {
		TransactionInstance transactionInstance = findByUuid(uuid);
		Validate.notNull(transactionInstance, "在进行TCC事务实例Cancel状态转换时，未找到指定的TCC事务实例，请检查!!");
		TransactionInstanceStatus status = transactionInstance.getStatus();
		Validate.isTrue(status != TransactionInstanceStatus.FAIL_DONE && status != TransactionInstanceStatus.SUCCESS_DONE,
				"已处于Done（完成）状态的TCC事务实例，不允许进行Commit状态变化，请检查!!");
		Validate.isTrue(status != TransactionInstanceStatus.COMMIT,
				"处于Commit（提交）状态的TCC事务实例，不允许进行Cancel状态变化，请检查!!");

		Validate.notBlank(clientIp, "发起cancel过程的客户端ip信息必出传入!!");
		Validate.notNull(clientPort, "发起cancel过程的客户端port信息必须传入!!");
		Validate.notBlank(method, "发起cancel过程涉及到的异常try method信息必须传入!!");
		Validate.notBlank(errorMsg, "发起cancel过程涉及到的可读性异常信息必须传入!!");

		// The failing try method must match a task of this instance; that task's service group
		// becomes the instance's cancel group.
		TransactionTask errorTask = transactionTaskService.findByMehtod(uuid, method);
		Validate.notNull(errorTask, "未在指定的tcc事务实例中，找到指定try method涉及的任务信息[%s]，请检查!!", method);
		String serviceGroup = errorTask.getServiceGroup();

		transactionInstance.lock();
		try {
			// The status is read again under the lock, because another caller may have committed
			// or cancelled after the unlocked checks.
			status = transactionInstance.getStatus();
			Validate.isTrue(status != TransactionInstanceStatus.FAIL_DONE && status != TransactionInstanceStatus.SUCCESS_DONE,
					"已处于Done（完成）状态的TCC事务实例，不允许进行Commit状态变化，请检查!!");
			Validate.isTrue(status != TransactionInstanceStatus.COMMIT,
					"处于Commit（提交）状态的TCC事务实例，不允许进行Cancel状态变化，请检查!!");
			if (status == TransactionInstanceStatus.CANCEL) {
				return transactionInstance;
			}
			Set<TransactionTask> transactionTasks = transactionTaskService.findByInstanceId(uuid);
			Validate.isTrue(transactionTasks != null && !transactionTasks.isEmpty(),
					"当前TCC事务实例没有任何实例任务，不允许进行Commit状态变化，请检查!!");
			this.notifyTaskDoCancel(transactionTasks, uuid);
			transactionInstance.setStatus(TransactionInstanceStatus.CANCEL);
			transactionInstance.setErrorMsg(errorMsg);
			transactionInstance.setCancelMethod(method);
			transactionInstance.setCancelServiceGroup(serviceGroup);
			transactionInstance.setCancelTime(LocalDateTime.now());
		} finally {
			transactionInstance.unlock();
		}
		return transactionInstance;
	}

	private void notifyTaskDoCancel(Set<TransactionTask> transactionTasks, String uuid) {
		Set<Notify> notifies = this.buildNotifies(transactionTasks, uuid, BASE_REQUEST_URI_NOTIFY_CANCEL,
				BASE_RESPONSE_URI_NOTIFY_CANCEL);

		for (TransactionTask transactionTask : transactionTasks) {
			transactionTaskService.doCancel(uuid, transactionTask.getMethod());
		}

		notifyService.notify(notifies.toArray(new Notify[0]), true);
	}

	/**
	 * Returns null without cancelling anything when the client's non-blank service group has any
	 * client, as listed by findByServerGroup, whose data is an active Netty Channel. Otherwise
	 * each in-memory instance with a task at this ip and port that is still in TRY is cancelled
	 * through beCancel. The instances for which beCancel returned non-null are returned.
	 */
	@Override
	public Set<TransactionInstance> beCancelByIpAndPort(String clientIp, Integer clientPort, String errorMsg) {
		Validate.notBlank(errorMsg, "批量发起tcc事务实例的cancel过程时，错误信息不能为null!!");
		
		ClientActivityHealth clientActivity = this.clientActivityHealthService.findByIpAndPort(clientIp, clientPort);
		Validate.notNull(clientActivity, "未找到指定的客户端信息!!");
		String serviceGroup = clientActivity.getServiceGroup();
		if(!StringUtils.isBlank(serviceGroup)) {
			Set<ClientActivityHealth> otherClients = this.clientActivityHealthService.findByServerGroup(serviceGroup);
			if(otherClients != null) {
				for(ClientActivityHealth otherClientItem : otherClients) {
					// The health record's data is cast to a Netty Channel; a record whose data is
					// null does not count as active.
					if(otherClientItem.getData() != null && ((Channel) otherClientItem.getData()).isActive()) {
						return null;
					}
				}
			}
		}
		
		// Scans only the in-memory map, so instances already finished and moved to the repository
		// are not revisited.
		Set<TransactionInstance> transactionInstances = this.findByIpAndPort(clientIp, clientPort);
		Set<TransactionInstance> affectedInstances = new HashSet<>();
		for(TransactionInstance tryInstance: transactionInstances) {
			String uuid = tryInstance.getUuid();
			tryInstance.lock();
			try {
				// Instances already committed, cancelled or done are left alone.
				if(tryInstance.getStatus() != TransactionInstanceStatus.TRY) {
					continue;
				}
				Set<TransactionTask> tasks = this.transactionTaskService.findByInstanceId(uuid);
				// Uses the first task bound to this ip and port; its method is passed to beCancel
				// as the failing try method.
				Optional<TransactionTask> op = tasks.stream().filter(taskItem->{
					return StringUtils.equals(taskItem.getIp(), clientIp) && taskItem.getPort().intValue() == clientPort.intValue();
				}).findFirst();
				TransactionTask currentTask = op.orElse(null);
				Validate.notNull(currentTask, "currentTask is null，please check!!");
				String taskIp = currentTask.getIp();
				Integer taskPort = currentTask.getPort();
				String taskMethod= currentTask.getMethod();
				// Produces a message of the form "[uuid] ... [method](ip:port) ... errorMsg",
				// wrapping the caller's error with the instance and task that triggered the
				// cancel.
				String taskErrorMsg = String.format("当tcc事务实例[%s]正在跟踪实例任务[%s](%s:%d)时，发生错误：%s，导致tcc事务进入cancel阶段", uuid, taskMethod,taskIp, taskPort,errorMsg);
				TransactionInstance task = this.beCancel(uuid, taskIp, taskPort, taskMethod, taskErrorMsg);
				if(task != null) {
					affectedInstances.add(tryInstance);
				}
			}finally {
				tryInstance.unlock();
			}
		}
		return affectedInstances;
	}

	/**
	 * Reachable in effect only from COMMIT: CANCEL, TRY and FAIL_DONE are rejected and
	 * SUCCESS_DONE returns as is. The status tested is the one read before locking. The instance
	 * is saved before it leaves the map, so findByUuid then finds it in the repository.
	 */
	@Override
	public TransactionInstance beDone(String uuid) {
		TransactionInstance transactionInstance = findByUuid(uuid);
		Validate.notNull(transactionInstance, "在进行TCC事务实例Done状态转换时，未找到指定的TCC事务实例，请检查!!");
		TransactionInstanceStatus status = transactionInstance.getStatus();
		Validate.isTrue(
				status != TransactionInstanceStatus.CANCEL && status != TransactionInstanceStatus.TRY
						&& status != TransactionInstanceStatus.FAIL_DONE,
				"已处于CANCEL（取消）、TRY（尝试）状态的TCC事务实例，不允许进行Done状态变化，请检查!!");
		transactionInstance.lock();
		try {
			if (status == TransactionInstanceStatus.SUCCESS_DONE) {
				return transactionInstance;
			}
			transactionInstance.setStatus(TransactionInstanceStatus.SUCCESS_DONE);
			transactionInstanceRepository.save(transactionInstance);
			transactionMapping.remove(uuid);
			return transactionInstance;
		} finally {
			transactionInstance.unlock();
		}
	}

	/**
	 * Allowed from COMMIT or CANCEL; TRY and SUCCESS_DONE are rejected, and FAIL_DONE returns
	 * unchanged. As in beDone, the instance is saved and then removed from the map.
	 */
	@Override
	public TransactionInstance beErrorDone(String uuid) {
		TransactionInstance transactionInstance = findByUuid(uuid);
		Validate.notNull(transactionInstance, "在进行TCC事务实例Error_Done状态转换时，未找到指定的TCC事务实例，请检查!!");
		TransactionInstanceStatus status = transactionInstance.getStatus();
		Validate.isTrue(status != TransactionInstanceStatus.TRY && status != TransactionInstanceStatus.SUCCESS_DONE,
				"已处于TRY（尝试）状态的TCC事务实例，不允许进行Error_Done状态变化，请检查!!");
		transactionInstance.lock();
		try {
			if (status == TransactionInstanceStatus.FAIL_DONE) {
				return transactionInstance;
			}
			transactionInstance.setStatus(TransactionInstanceStatus.FAIL_DONE);
			transactionInstanceRepository.save(transactionInstance);
			transactionMapping.remove(uuid);
		} finally {
			transactionInstance.unlock();
		}
		return transactionInstance;
	}

	/**
	 * Blank ids return null. The map wins over the repository, and a repository hit is not put
	 * back into the map.
	 */
	@Override
	public TransactionInstance findByUuid(String uuid) {
		if (StringUtils.isBlank(uuid)) {
			return null;
		}
		TransactionInstance transactionInstance = transactionMapping.get(uuid);
		if (transactionInstance != null) {
			return transactionInstance;
		}
		transactionInstance = transactionInstanceRepository.findById(uuid);
		return transactionInstance;
	}

	/**
	 * Returns null for a blank ip or null port and an empty set when nothing matches. Each live
	 * instance is included if any of its tasks has the same ip and port, and the task service is
	 * queried once per instance, in parallel.
	 */
	@Override
	public Set<TransactionInstance> findByIpAndPort(final String clientIp, final Integer clientPort) {
		if (StringUtils.isBlank(clientIp) || clientPort == null) {
			return null;
		}
		
		final TransactionTaskService transactionTaskService = this.transactionTaskService;
		final String currentClientIp = clientIp;
		// Unboxed once, so comparing it with each task's port compares numbers rather than Integer
		// references.
		final int currentClientPort = clientPort;
		
		// filled from a parallel stream, so the set has to be thread-safe
		Set<TransactionInstance> affectedInstances = ConcurrentHashMap.newKeySet();
		Collection<TransactionInstance> instances = transactionMapping.values();
		instances.parallelStream().forEach(item->{
			Set<TransactionTask> tasks = transactionTaskService.findByInstanceId(item.getUuid());
			if (tasks == null || tasks.isEmpty()) {
				return;
			}
			long count = tasks.stream().filter(task -> {
				return StringUtils.equals(task.getIp(), currentClientIp) && currentClientPort == task.getPort();
			}).count();
			if (count > 0) {
				affectedInstances.add(item);
			}
		});
		return affectedInstances;
	}

	/**
	 * The setters replace services that every later call uses; create checks only
	 * idGenerationService and tccContextService before use.
	 */
	public void setIdGenerationService(UuidGenerationService idGenerationService) {
		this.idGenerationService = idGenerationService;
	}

	public void setTransactionTaskService(TransactionTaskService transactionTaskService) {
		this.transactionTaskService = transactionTaskService;
	}

	public void setTccContextService(TransactionContextService tccContextService) {
		this.tccContextService = tccContextService;
	}

	public void setTransactionInstanceRepository(TransactionInstanceRepository transactionInstanceRepository) {
		this.transactionInstanceRepository = transactionInstanceRepository;
	}

	public void setClientActivityHealthService(ClientActivityHealthService clientActivityHealthService) {
		this.clientActivityHealthService = clientActivityHealthService;
	}
}
