/*
 * A HashMap of client lease entries keyed by "ip:port" strings, with a second index,
 * serviceGroups, that maps each group name to a TreeSet of the entries put under it. put,
 * remove(Object) and clear change the base map and the index together under the write lock of one
 * ReentrantReadWriteLock, and findByServerGroup and findAll copy their results under the read
 * lock. The inherited conditional and bulk writes are overridden to throw NoSuchElementException,
 * so those three methods are the writes that reach the base map. An entry whose group is null or
 * blank is indexed under the empty string.
 */
package com.torvevio.platform.tcc.server.service.internal;

import com.torvevio.platform.tcc.common.pojo.ClientActivityHealth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * 客户端健康管理的存储容器，相对于一般的HashMap本类的增补方法是，在所有操作过程中，
 * 都会确保以下的内容
 * <li>当增加一个ClientActivityHealth到其中时，会根据本ClientActivityHealth类中的serviceGroup的值，将其放入一个
 * 服务组的容器中</li>
 * <li>在执行put、remove、clear和按服务组查询操作的时候，会通过ReentrantReadWriteLock确保读写安全</li>
 * <li>暂不支持的方法（replace、compute、merge、putAll等），都会抛出NoSuchElementException异常</li>
 */
public class ClientActivityHealthMap extends HashMap<String, ClientActivityHealth> {
	private static final long serialVersionUID = 1438716171815965998L;

	/**
	 * Null or blank groups are indexed under this key, so their entries are found with
	 * findByServerGroup("").
	 */
	private static final String DEFAULT_SERVER_GROUP = "";
	private static final String DEFAULT_ERROR = "the method is not supported temporarily!!";

	/**
	 * Group name to entries; changed only while the write lock is held.
	 */
	private HashMap<String, Set<ClientActivityHealth>> serviceGroups = new HashMap<String, Set<ClientActivityHealth>>();
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Package-private, so instances are created only inside this package.
	 */
	ClientActivityHealthMap() {
	}

	/**
	 * This and each override down to remove(Object, Object) throw NoSuchElementException, so none
	 * of these inherited paths can change the base map.
	 */
	@Override
	public boolean replace(String key, ClientActivityHealth oldValue, ClientActivityHealth newValue) {
		throw new NoSuchElementException(DEFAULT_ERROR);
	}

	@Override
	public ClientActivityHealth replace(String key, ClientActivityHealth value) {
		throw new NoSuchElementException(DEFAULT_ERROR);
	}

	@Override
	public ClientActivityHealth computeIfAbsent(String key, Function<? super String, ? extends ClientActivityHealth> mappingFunction) {
		throw new NoSuchElementException(DEFAULT_ERROR);
	}

	@Override
	public ClientActivityHealth computeIfPresent(String key,
			BiFunction<? super String, ? super ClientActivityHealth, ? extends ClientActivityHealth> remappingFunction) {
		throw new NoSuchElementException(DEFAULT_ERROR);
	}

	@Override
	public ClientActivityHealth compute(String key,
			BiFunction<? super String, ? super ClientActivityHealth, ? extends ClientActivityHealth> remappingFunction) {
		throw new NoSuchElementException(DEFAULT_ERROR);
	}

	@Override
	public ClientActivityHealth merge(String key, ClientActivityHealth value,
			BiFunction<? super ClientActivityHealth, ? super ClientActivityHealth, ? extends ClientActivityHealth> remappingFunction) {
		throw new NoSuchElementException(DEFAULT_ERROR);
	}

	@Override
	public void replaceAll(BiFunction<? super String, ? super ClientActivityHealth, ? extends ClientActivityHealth> function) {
		throw new NoSuchElementException(DEFAULT_ERROR);
	}

	@Override
	public void putAll(Map<? extends String, ? extends ClientActivityHealth> m) {
		throw new NoSuchElementException(DEFAULT_ERROR);
	}

	@Override
	public ClientActivityHealth putIfAbsent(String key, ClientActivityHealth value) {
		throw new NoSuchElementException(DEFAULT_ERROR);
	}

	@Override
	public boolean remove(Object key, Object value) {
		throw new NoSuchElementException(DEFAULT_ERROR);
	}

	@Override
	public ClientActivityHealth put(String ipAndPort, ClientActivityHealth value) {
		// The value is checked before the key; a null value or blank key throws before the lock is
		// taken, and nothing is stored.
		Validate.notNull(value, "value not null!!");
		Validate.notBlank(ipAndPort, "key not null!!");
		String currentServiceGroup = value.getServiceGroup();
		// Only blank groups are replaced; a non-blank group is used exactly as given, without
		// trimming.
		if (StringUtils.isBlank(currentServiceGroup)) {
			currentServiceGroup = DEFAULT_SERVER_GROUP;
		}
		Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			// The index and the base map change inside the same write-locked block, so a reader
			// holding the read lock sees either both changes or neither.
			putVal(currentServiceGroup, value);
			return super.put(ipAndPort, value);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Caller must hold the write lock. The group's set is created on first use; as a TreeSet it
	 * orders by the entries' natural ordering, so an entry that compares equal to one already in
	 * the set is not added.
	 */
	private void putVal(String serviceGroup, ClientActivityHealth value) {
		Set<ClientActivityHealth> currentSet = serviceGroups.get(serviceGroup);
		if (currentSet == null) {
			currentSet = new TreeSet<ClientActivityHealth>();
			serviceGroups.put(serviceGroup, currentSet);
		}
		currentSet.add(value);
	}

	@Override
	public ClientActivityHealth remove(Object ipAndPort) {
		Validate.notNull(ipAndPort, "The ipAndPort must not be null");
		// Only CharSequence keys pass; for example an Integer key throws IllegalArgumentException
		// from Validate.
		Validate.isTrue(ipAndPort instanceof CharSequence, "ipAndPort type invalid[%s]", ipAndPort.getClass().getName());
		Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			ClientActivityHealth c = super.remove(ipAndPort);
			// An absent key returns null and leaves serviceGroups untouched.
			if (c == null) {
				return null;
			}
			String currentServiceGroup = c.getServiceGroup();
			// Uses the same blank-to-empty mapping as put, so the entry is removed from the group
			// it was indexed under.
			if (StringUtils.isBlank(currentServiceGroup)) {
				currentServiceGroup = DEFAULT_SERVER_GROUP;
			}
			removeVal(currentServiceGroup, c);
			return c;
		} finally {
			lock.unlock();
		}
	}

	private void removeVal(String serviceGroup, ClientActivityHealth value) {
		// The throwaway TreeSet turns a missing group into a no-op; a group's set stays in
		// serviceGroups even after its last entry is removed.
		Set<ClientActivityHealth> currentSet = serviceGroups.getOrDefault(serviceGroup, new TreeSet<ClientActivityHealth>());
		currentSet.remove(value);
	}

	@Override
	public void clear() {
		Lock lock = this.lock.writeLock();
		lock.lock();
		try {
			// Both maps are cleared under one write lock, so no reader sees one cleared and the
			// other not.
			super.clear();
			serviceGroups.clear();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A null group returns null without taking the lock; an unknown group also returns null. The
	 * returned set is a copy taken under the read lock, not the internal one.
	 */
	public Set<ClientActivityHealth> findByServerGroup(String serviceGroup) {
		if (serviceGroup == null) {
			return null;
		}
		Lock lock = this.lock.readLock();
		lock.lock();
		try {
			Set<ClientActivityHealth> currentSet = serviceGroups.get(serviceGroup);
			return currentSet == null ? null : new TreeSet<ClientActivityHealth>(currentSet);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The returned values are a copy taken under the read lock, so a concurrent put or remove
	 * cannot change them while they are copied.
	 */
	Collection<ClientActivityHealth> findAll() {
		Lock lock = this.lock.readLock();
		lock.lock();
		try {
			return new ArrayList<ClientActivityHealth>(super.values());
		} finally {
			lock.unlock();
		}
	}
}
