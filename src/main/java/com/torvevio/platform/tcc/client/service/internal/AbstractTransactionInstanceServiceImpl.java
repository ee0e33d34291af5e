/*
 * Drives the client side of a transaction instance: create, commit, cancel and remote lookup. Each
 * builds a Notify with a server request URI and a reply URI. It sends the Notify through
 * notifyService inside the parking callback and waits until the matching response method calls
 * unpark. Created instances and instances found remotely by create(uuid) are kept in a static map
 * keyed by uuid, shared by every object of this type in the class loader, until
 * removeLocalTransactionInstance drops them. create(uuid) checks the server, then the local map,
 * and lets only one thread at a time create a given uuid. Subclasses supply the class loader used
 * to check the cancel method.
 */
package com.torvevio.platform.tcc.client.service.internal;

import com.torvevio.platform.tcc.client.service.TransactionInstanceService;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.Notify;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;
import com.torvevio.platform.tcc.common.pojo.TransactionInstanceStatus;
import com.torvevio.platform.tcc.common.service.NotifyService;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tcc事务服务层抽象实现 防止请求重复使用的情况，如果请求重复，那么只能获取到第一次的事务记录
 */
public abstract class AbstractTransactionInstanceServiceImpl extends AbstractParkableService
		implements TransactionInstanceService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractTransactionInstanceServiceImpl.class);

	/**
	 * 编号生成器
	 */
	private UuidGenerationService uuidGenerationService;

	/**
	 * 通知服务
	 */
	private NotifyService notifyService;

	/**
	 * 存储创建流程的事物实例
	 */
	private static Map<String, TransactionInstance> processingTransactionMapping = new ConcurrentHashMap<>();

	/**
	 * Marks uuids whose creation is in progress, and the map is also the monitor that waiters
	 * block on. PRESENT serves only as a non-null marker value.
	 */
	private static volatile Map<String, Object> uuidCreateMapping = new ConcurrentHashMap<String, Object>();

	private static final Object PRESENT = new Object();

	/**
	 * Never null once constructed. It is sent as the group on every Notify and is joined into the
	 * create URIs.
	 */
	private String serviceGroup;

	public AbstractTransactionInstanceServiceImpl(UuidGenerationService uuidGenerationService,
			NotifyService notifyService, String serviceGroup) {
		this.uuidGenerationService = uuidGenerationService;
		this.notifyService = notifyService;
		this.serviceGroup = serviceGroup;
		if (this.serviceGroup == null) {
			this.serviceGroup = "";
		}
	}

	@Override
	public TransactionInstance create(String uuid) {
		// A null uuid fails with NullPointerException, and a blank one fails with
		// IllegalArgumentException.
		Validate.notBlank(uuid, "基于外部唯一标识创建tcc事务实例时，外部唯一标识不能为空!!");

		// 如果事务在远程已经存在，且事务状态为非TRY状态，那么禁止重新创建
		TransactionInstance remoteTransactionInstance = findByUuid(uuid);
		// An existing server record is reused only while it is still in TRY; a committed or
		// cancelled record makes this throw.
		if (remoteTransactionInstance != null) {
			Validate.isTrue(remoteTransactionInstance.getStatus() == TransactionInstanceStatus.TRY,
					"发现指定编号的tcc事务信息[%s]已存在，且已经完成Commit/Cancel动作，不能再重复创建，请检查!!", uuid);
		}

		// 查询本地是否有已经创建的本地事务实例
		TransactionInstance localTransactionInstance = findLocalById(uuid);
		// Remote and local both present returns the local copy. Remote only caches and returns the
		// remote copy. No remote record falls through to creation, even if a local entry exists.
		if (remoteTransactionInstance != null && localTransactionInstance != null) {
			// 如果本地已经存在tcc事务实例，并且远程也已经存在tcc事务实例，
			// 那么就认为请求已经重复，此时列出本地的相关事务实例信息作为返回
			return localTransactionInstance;
		} else if (remoteTransactionInstance != null && localTransactionInstance == null) {
			// 远程给定编号的事务实例存在，但是没有被加载到本地服务层中，此时就将其加载到本地后返回
			createLocalTransactionInstance(remoteTransactionInstance);
			return remoteTransactionInstance;
		}
		// 同一uuid的并发创建请求，只允许一个线程真正进行创建，其余线程等待其完成后从本地取回事务实例
		boolean repeat = true;
		try {
			// Check and mark happen under one lock, so exactly one caller per uuid sets the marker
			// and the rest wait.
			synchronized (uuidCreateMapping) {
				if (uuidCreateMapping.get(uuid) != null) {
					// The loop rechecks after each wake because notifyAll wakes waiters for every
					// uuid, not just this one.
					while (uuidCreateMapping.get(uuid) != null) {
						uuidCreateMapping.wait();
					}
				} else {
					repeat = false;
					uuidCreateMapping.put(uuid, PRESENT);
				}
			}
		} catch (InterruptedException e) {
			LOGGER.error(e.getMessage(), e);
			// An interrupt while waiting aborts this create with an IllegalArgumentException.
			throw new IllegalArgumentException("发生错误的线程终止信号!!");
		}
		TransactionInstance currentInstance = null;
		if (repeat == false) {
			try {
				currentInstance = createTransactionInstance(uuid);
			} finally {
				// This is in finally so waiters are released even if creation throws. The key is
				// removed before notifyAll, so woken waiters see it gone.
				uuidCreateMapping.remove(uuid);
				synchronized (uuidCreateMapping) {
					uuidCreateMapping.notifyAll();
				}
			}
		} else {
			// Waiters read what the creating thread cached. If that creation failed, nothing is
			// there and the check throws.
			currentInstance = findLocalById(uuid);
			Validate.notNull(currentInstance, "错误的tcc事务实例信息，请检查!!");
		}
		return currentInstance;
	}

	@Override
	public TransactionInstance create() {
		// No uuid is passed, so the server assigns the id; there is no server check and no guard
		// against duplicates.
		return createTransactionInstance(null);
	}

	private TransactionInstance createTransactionInstance(String uuid) {
		// 创建请求编号
		String requestId = uuidGenerationService.generate(null, null, null, null);
		// 创建notify对象
		Notify notify = new Notify();
		// 设置请求纯数据
		notify.setRequestData(null);
		// 设置请求编号
		notify.setRequestId(requestId);
		// 设置请求时间
		LocalDateTime requestTime = LocalDateTime.now();
		notify.setRequestTime(requestTime);
		// 设置请求目标地址
		String requestUri;
		// For example, serviceGroup "g" with uuid "u1" gives
		// "/server/transaction/createById?uuid=u1&serviceGroup=g". Without a uuid it gives
		// "/server/transaction/create?serviceGroup=g".
		if (StringUtils.isBlank(uuid)) {
			requestUri = StringUtils.join(new String[] { "/server/transaction/create?serviceGroup=", serviceGroup });
		} else {
			requestUri = StringUtils
					.join(new String[] { "/server/transaction/createById?uuid=", uuid, "&serviceGroup=", serviceGroup });
		}

		notify.setRequestUri(requestUri);
		// 设置回执地址
		String responseUri = "/client/transaction/responseCreate";
		notify.setResponseUri(responseUri);
		notify.setServiceGroup(serviceGroup);
		// The send is not made here; it is passed to NetworkContent.parking as the ParkingReady
		// callback for this request id.
		TransactionInstance transactionInstance = super.parking(notify, TransactionInstance.class,
				item -> notifyService.notify(notify, false));
		// If the server returns empty data, parking gives null and this line throws
		// NullPointerException.
		String instanceId = transactionInstance.getUuid();
		Validate.notBlank(instanceId, "服务端已完成tcc事务创建，但是返回的tcc事务实例信息中没有id信息，请检查服务器日志!!");
		// 这里进行本地实例信息的处理
		createLocalTransactionInstance(transactionInstance);
		return transactionInstance;
	}

	@Override
	public void responseCreate(NetworkResponse response) {
		// Releases the thread waiting in createTransactionInstance. A non-E0 reply also throws
		// here after releasing it.
		super.unpark(response);
	}

	@Override
	public TransactionInstance doCommit(String uuid) {
		Validate.notBlank(uuid, "错误的tcc事务实例编号，请检查!!");
		// 创建notify对象
		Notify notify = new Notify();
		// 创建请求编号
		String requestId = uuidGenerationService.generate(serviceGroup, null, null, null);
		// 设置请求编号
		notify.setRequestId(requestId);
		// 设置请求时间
		notify.setRequestTime(LocalDateTime.now());
		// 设置请求目标地址
		String requestUri = StringUtils.join(new String[] { "/server/transaction/beCommit?uuid=", uuid });
		notify.setRequestUri(requestUri);
		// 设置回执地址
		String responseUri = "/client/transaction/responseCommit?uuid=" + uuid;
		notify.setResponseUri(responseUri);
		notify.setServiceGroup(serviceGroup);
		TransactionInstance transactionInstance = super.parking(notify, TransactionInstance.class,
				item -> notifyService.notify(notify, false));
		// The commit result is only returned; the locally cached instance is not updated.
		String instanceId = transactionInstance.getUuid();
		Validate.notBlank(instanceId, "服务端已完成tcc事务的commit动作，但是返回的tcc事务实例信息中没有id信息，请检查服务器日志!!");
		return transactionInstance;
	}

	@Override
	public void responseCommit(NetworkResponse response) {
		super.unpark(response);

	}

	@Override
	public TransactionInstance doCancel(String uuid, String cancelMethod, String errorMsg) {
		Validate.notBlank(uuid, "错误的tcc事务实例编号，请检查!!");
		Validate.notBlank(errorMsg, "引起cancel过程的具体错误信息没有传入，请检查!!");
		// Uses the subclass loader first and falls back to the thread context loader when it is
		// null.
		ClassLoader currentClassLoader = getClassLoader();

		if (currentClassLoader == null) {
			currentClassLoader = Thread.currentThread().getContextClassLoader();
		}

		// The cancel method must resolve to a declared method before anything is sent; otherwise
		// this throws and no request goes out.
		super.validateMethod(cancelMethod, currentClassLoader);
		// 创建notify对象
		Notify notify = new Notify();
		// 创建请求编号
		String requestId = uuidGenerationService.generate(serviceGroup, null, null, null);
		// 设置请求编号
		notify.setRequestId(requestId);
		// 设置请求时间
		notify.setRequestTime(LocalDateTime.now());
		String currentMethod = null;
		String encodeErrorMsg = null;
		try {
			// Encoding keeps characters such as '#', '(', ',', '&' and '=' from breaking the query
			// string; "a.B#run()" becomes "a.B%23run%28%29".
			currentMethod = URLEncoder.encode(cancelMethod, "UTF-8");
			encodeErrorMsg = URLEncoder.encode(errorMsg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalArgumentException(e.getMessage());
		}
		// 设置请求目标地址
		String requestUri = StringUtils.join(
				new String[] { "/server/transaction/beCancel?uuid=", uuid, "&method=", currentMethod, "&errorMsg=",
						encodeErrorMsg });
		notify.setRequestUri(requestUri);
		// 设置回执地址
		String responseUri = "/client/transaction/responseCancel?uuid=" + uuid;
		notify.setResponseUri(responseUri);
		notify.setServiceGroup(serviceGroup);
		TransactionInstance transactionInstance = super.parking(notify, TransactionInstance.class,
				item -> notifyService.notify(notify, false));
		String instanceId = transactionInstance.getUuid();
		Validate.notBlank(instanceId, "服务端已完成tcc事务的commit动作，但是返回的tcc事务实例信息中没有id信息，请检查服务器日志!!");
		return transactionInstance;
	}

	/**
	 * May return null; doCancel then uses the thread context loader.
	 */
	protected abstract ClassLoader getClassLoader();

	@Override
	public void responseCancel(NetworkResponse response) {
		super.unpark(response);

	}

	/**
	 * This is the only dependency that can be replaced after construction.
	 */
	public void setUuidGenerationService(UuidGenerationService uuidGenerationService) {
		this.uuidGenerationService = uuidGenerationService;
	}

	@Override
	public void createLocalTransactionInstance(TransactionInstance transactionInstance) {
		// A blank uuid is rejected. An existing entry with the same uuid is overwritten, and the
		// map is visible to every object of this type.
		String uuid = transactionInstance.getUuid();
		Validate.notBlank(uuid, "错误的tcc实例id信息，请检查!!");

		processingTransactionMapping.put(transactionInstance.getUuid(), transactionInstance);
	}

	@Override
	public TransactionInstance removeLocalTransactionInstance(String uuid) {
		// Returns the removed instance, or null if that uuid was not cached.
		return processingTransactionMapping.remove(uuid);
	}

	@Override
	public TransactionInstance findByUuid(String uuid) {
		// A blank uuid returns null at once, with no request sent.
		if (StringUtils.isBlank(uuid)) {
			return null;
		}
		// 创建notify对象
		Notify notify = new Notify();
		// 创建请求编号
		String requestId = uuidGenerationService.generate(uuid, null, null, null);
		// 设置请求编号
		notify.setRequestId(requestId);
		// 设置请求时间
		notify.setRequestTime(LocalDateTime.now());
		// 设置请求目标地址
		String requestUri = "/server/transaction/findByUuid?uuid=" + uuid;
		notify.setRequestUri(requestUri);
		// 设置回执地址
		String responseUri = "/client/transaction/responseFindByUuid?uuid=" + uuid;
		notify.setResponseUri(responseUri);

		notify.setServiceGroup(serviceGroup);
		// Null here means the server has no record; create(uuid) takes that to mean it may create
		// one.
		return super.parking(notify, TransactionInstance.class,
				item -> notifyService.notify(notify, false));
	}

	@Override
	public void responseFindByUuid(NetworkResponse response) {
		super.unpark(response);
	}

	@Override
	public TransactionInstance findLocalById(String uuid) {
		if (StringUtils.isBlank(uuid)) {
			return null;
		}
		// This reads only the local map and makes no network call.
		return processingTransactionMapping.get(uuid);
	}
}
