/*
 * Records one call of a try method inside a transaction: the client address and group that ran it,
 * its status, the phase times, the commit and cancel methods actually run, and any error. Equality
 * and hashing use only the transaction id, method, ip and port, so the mutable status and time
 * fields can change while the task sits in a hash set.
 */
package com.torvevio.platform.tcc.common.pojo;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * tcc事务实例中的一个任务（一次try method的调用）
 */
public class TransactionTask {

	/**
	 * 所属事务实例编号
	 */
	private String transactionId;

	/**
	 * try method完整名称（class#method(types)）
	 */
	private String method;

	/**
	 * 执行try method的客户端ip
	 */
	private String ip;

	/**
	 * 执行try method的客户端端口
	 */
	private Integer port;

	/**
	 * 客户端所属服务组
	 */
	private String serviceGroup;

	/**
	 * 任务状态
	 */
	private TransactionTaskStatus status;

	private LocalDateTime createTime;

	private LocalDateTime commitTime;

	private LocalDateTime cancelTime;

	/**
	 * The four timestamps get no default and stay null until their setters run; none of them takes
	 * part in equality.
	 */
	private LocalDateTime doneTime;

	/**
	 * 实际执行的commit method
	 */
	private String commitMethod;

	/**
	 * 实际执行的cancel method
	 */
	private String cancelMethod;

	private String errorMsg;

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * ip and port are part of the hash, so changing either one while the task is in a hash set
	 * leaves it filed under its old hash, and lookups then miss it.
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getServiceGroup() {
		return serviceGroup;
	}

	/**
	 * serviceGroup is not part of identity, so two tasks that differ only in group count as equal.
	 */
	public void setServiceGroup(String serviceGroup) {
		this.serviceGroup = serviceGroup;
	}

	public TransactionTaskStatus getStatus() {
		return status;
	}

	public void setStatus(TransactionTaskStatus status) {
		this.status = status;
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

	public LocalDateTime getDoneTime() {
		return doneTime;
	}

	public void setDoneTime(LocalDateTime doneTime) {
		this.doneTime = doneTime;
	}

	public String getCommitMethod() {
		return commitMethod;
	}

	public void setCommitMethod(String commitMethod) {
		this.commitMethod = commitMethod;
	}

	public String getCancelMethod() {
		return cancelMethod;
	}

	public void setCancelMethod(String cancelMethod) {
		this.cancelMethod = cancelMethod;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * Identity is (transactionId, method, ip, port) only: tasks sit in hash sets while their
	 * status and times change.
	 */
	@Override
	public int hashCode() {
		// Objects.hash accepts nulls, so a task with all four fields unset still hashes, and two
		// such tasks are equal.
		return Objects.hash(transactionId, method, ip, port);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TransactionTask)) {
			return false;
		}
		TransactionTask other = (TransactionTask) obj;
		// Objects.equals compares the Integer ports by value; == would compare the boxes and could
		// report 8080 and 8080 as different.
		return Objects.equals(transactionId, other.transactionId) && Objects.equals(method, other.method)
				&& Objects.equals(ip, other.ip) && Objects.equals(port, other.port);
	}
}
