/*
 * Holds the state of one tcc transaction instance: its id, its status, the creating service group,
 * the phase times and, after a cancel, what caused it. The accessors take no lock, so keeping
 * changes from overlapping relies on callers bracketing them with lock and unlock. Each object has
 * its own lock, so two objects carrying the same uuid do not exclude each other.
 */
package com.torvevio.platform.tcc.common.pojo;

import java.time.LocalDateTime;
import java.util.concurrent.locks.ReentrantLock;

/**
 * tcc事务实例信息
 */
public class TransactionInstance {

	/**
	 * 事务实例唯一编号
	 */
	private String uuid;

	/**
	 * 事务实例状态
	 */
	private TransactionInstanceStatus status;

	/**
	 * 引起cancel过程的错误信息
	 */
	private String errorMsg;

	/**
	 * 创建时间
	 */
	private LocalDateTime createTime;

	/**
	 * 进入commit阶段的时间
	 */
	private LocalDateTime commitTime;

	/**
	 * 进入cancel阶段的时间
	 */
	private LocalDateTime cancelTime;

	/**
	 * 创建该事务实例的服务组
	 */
	private String createServiceGroup;

	/**
	 * 引起cancel过程的try method
	 */
	private String cancelMethod;

	/**
	 * 引起cancel过程的服务组
	 */
	private String cancelServiceGroup;

	/**
	 * 事务实例操作锁，transient且没有getter，所以不参与json序列化
	 */
	private final transient ReentrantLock instanceLock = new ReentrantLock();

	/**
	 * 锁定当前事务实例
	 */
	public void lock() {
		// Blocks until the lock is free. The lock is reentrant, so a thread that locks twice must
		// unlock twice before another thread can proceed.
		instanceLock.lock();
	}

	/**
	 * 解锁当前事务实例
	 */
	public void unlock() {
		// Throws IllegalMonitorStateException when the calling thread does not hold the lock, so
		// pair it with lock in a finally block.
		instanceLock.unlock();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public TransactionInstanceStatus getStatus() {
		return status;
	}

	/**
	 * No transition is checked; any status may replace any other.
	 */
	public void setStatus(TransactionInstanceStatus status) {
		this.status = status;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public LocalDateTime getCreateTime() {
		return createTime;
	}

	public void setCreateTime(LocalDateTime createTime) {
		this.createTime = createTime;
	}

	public LocalDateTime getCommitTime() {
		return commitTime;
	}

	public void setCommitTime(LocalDateTime commitTime) {
		this.commitTime = commitTime;
	}

	public LocalDateTime getCancelTime() {
		return cancelTime;
	}

	public void setCancelTime(LocalDateTime cancelTime) {
		this.cancelTime = cancelTime;
	}

	public String getCreateServiceGroup() {
		return createServiceGroup;
	}

	public void setCreateServiceGroup(String createServiceGroup) {
		this.createServiceGroup = createServiceGroup;
	}

	public String getCancelMethod() {
		return cancelMethod;
	}

	public void setCancelMethod(String cancelMethod) {
		this.cancelMethod = cancelMethod;
	}

	public String getCancelServiceGroup() {
		return cancelServiceGroup;
	}

	public void setCancelServiceGroup(String cancelServiceGroup) {
		this.cancelServiceGroup = cancelServiceGroup;
	}
}
