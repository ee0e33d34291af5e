/*
 * Blocking priority queue built as an array-backed binary heap of Node wrappers, where each
 * element waits until a matching NetworkResponse is attached by key or, if it is a Tenancorable,
 * until it expires. offer and put wrap an element in an unmapped Node and sift it up; mapping
 * finds the node through the keyIndexs TreeMap, attaches the response and sifts it up again;
 * takeNode and take block on the onfill condition until the heap root is mapped or expired, then
 * dequeue it. Every sift keeps keyIndexs in step with each node's array slot, under one
 * ReentrantLock. Mapped nodes rank ahead of unmapped ones, and the supplied comparator orders
 * nodes within each group.
 */
package com.torvevio.platform.tcc.common.network;

import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.SelfKey;
import com.torvevio.platform.tcc.common.pojo.Tenancorable;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.Validate;

/**
 * TCC优先级队列容器, <br/>
 * 注意！！！此队列与普通队列不一样，此队列内存的对象是 {@link SelfKey}，并通过 {@link NetworkResponse} 和{@link CharSequence} 进行匹配  <br/>
 * <br/>
 * 注意！！！此队列只支持take()/takeNode()方法取出元素，只有通过mapping（） 提供NetworkResponse对象或者元素已超时，才能进行下一步的take()操作 <br/>
 * 
 *
 */
@SuppressWarnings("unused")
public class PriorityNotifyBlockingMapQueue<K extends CharSequence, V extends SelfKey, M extends NetworkResponse>
		extends AbstractQueue<V> implements BlockingQueue<V>, Serializable {

	/**
	 * 节点对象
	 * 
	 *
	 * @param <V>
	 */
	public static class Node<K extends CharSequence, V extends SelfKey, M extends NetworkResponse> {
		/**
		 * 保存当前节点的key信息，用于索引映射
		 */
		private K key;
		/**
		 * 保存节点的值
		 */
		private V value;
		/**
		 * 此节点保存的映射信息，如果此节点为空，则进行等待映射，如果不为空，则可被取出
		 */
		private M mapping;

		public K getKey() {
			return key;
		}

		public V getValue() {
			return value;
		}

		public M getMapping() {
			return mapping;
		}
	}

	private static final long serialVersionUID = 1198902492793126248L;

	/**
	 * 默认容量
	 */
	private static final int DEFAULT_INITIAL_CAPACITY = 11;

	/**
	 * 元素比较器
	 */
	private transient Comparator<? super V> comparator;

	/**
	 * 强制使用有序的TreeMap来保存key和index之前的关系
	 */
	private volatile TreeMap<K, Integer> keyIndexs = new TreeMap<K, Integer>();

	/**
	 * 队列存储的主要数据
	 */
	private transient volatile Node<K, V, M>[] queue;

	/**
	 * 扩容操作的版本计数
	 */
	private transient AtomicInteger vcount = new AtomicInteger(0);

	/**
	 * 临界区可用锁（递归锁，当有异步执行的工作者线程时）
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * 在非空情况下可被用于等待的条件变量
	 */
	private final transient Condition onfill = lock.newCondition();

	/**
	 * 队列中的元素数量
	 */
	private volatile int size;

	/**
	 * 初始化队列容器，<br/>
	 * 注意！！！必须传入比较器
	 * 
	 * @param comparator
	 */
	@SuppressWarnings("unchecked")
	public PriorityNotifyBlockingMapQueue(Comparator<? super V> comparator) {
		// The comparator is required; Validate.notNull throws NullPointerException when it is
		// null.
		this.queue = new Node[DEFAULT_INITIAL_CAPACITY];
		this.comparator = comparator;
		Validate.notNull(this.comparator, "初始化PriorityNotifyBlockingMapQueue队列容器是，必须设定比较器!!");
	}

	/**
	 * 出队或弹出顶端的元素
	 * 
	 * @return 出出或弹出的元素对象
	 */
	private Node<K, V, M> dequeue() {
		// With size 0, n is -1 and null is returned.
		final int n = size - 1;
		if (n < 0)
			return null;
		else {
			Node<K, V, M>[] array = queue;
			Node<K, V, M> result = array[0];
			Node<K, V, M> x = array[n];
			// The last node leaves its slot and is sifted down from the root, which rewrites
			// keyIndexs for every node it moves; the removed root's key is dropped from keyIndexs
			// first.
			array[n] = null;

			this.keyIndexs.remove(result.key);
			siftDownUsingComparator(0, x, array, n, comparator, keyIndexs);
			size = n;
			return result;
		}
	}

	// BlockingQueue methods

	/**
	 * 取出队列顶端的节点。如果队列为空，或者顶端元素既没有映射数据也没有超时，<br/>
	 * 那么当前线程会进行等待，直到顶端元素已被映射或已超时
	 * 
	 * @return 出队的节点对象
	 * @throws InterruptedException
	 */
	public Node<K, V, M> takeNode() throws InterruptedException {
		lock.lockInterruptibly();

		try {
			// Each pass re-reads the root under the lock: an empty queue waits for a signal from
			// offer or mapping, a mapped root or an expired Tenancorable root is dequeued, and any
			// other root is rechecked after a timed wait. Because precedes ranks mapped nodes
			// first, a mapped node rises above every unmapped one, while expiry is checked only on
			// the root.
			for (;;) {
				// 取出队列顶端位置元素
				Node<K, V, M> result = size == 0 ? null : queue[0];
				// 判断结果是否为空，如果为空，则进行等待
				if (result == null) {
					onfill.await();
				} else {
					// 顶端对象已有映射数据或已超时则出队，否则进行等待唤醒
					if (result != null && result.mapping != null) {
						return dequeue();
					} else if (result != null && result.value instanceof Tenancorable
							&& ((Tenancorable) result.value).expire()) {
						return dequeue();
					} else {
						// 以短间隔轮询等待，以便超时的元素也能被取出
						onfill.await(1, TimeUnit.MICROSECONDS);
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public V take() throws InterruptedException {
		lock.lockInterruptibly();
		try {
			// The lock is reentrant, so takeNode can acquire it again while this method holds it.
			Node<K, V, M> node = takeNode();
			return node.value;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 映射相关信息:<br/>
	 * 通过key在对应的位置进行查找，<br/>
	 * 找到对应的key对象，然后将本方法中的mapping参数传递到相应的实体类<br/>
	 * 对象中
	 * 
	 * @param key
	 * @param mapping
	 */
	public void mapping(K key, M mapping) {
		// Both checks throw before the lock is taken, so a null response or a null or blank key
		// never reaches the heap.
		Validate.notNull(mapping, "进行响应信息映射时，响应信息必须传入");
		Validate.notBlank(key, "进行响应信息映射时，key信息必须传入");

		lock.lock();

		try {
			Integer index = this.keyIndexs.get(key);
			// A key that was never offered or has already been dequeued is ignored without error.
			if (index == null || index < 0) {
				return;
			}

			Validate.isTrue(index >= 0 && index < size, "错误的key索引位!!");
			Node<K, V, M> node = queue[index];
			Validate.notNull(node, "错误的node索引信息!!");
			// The element decides whether the response belongs to it; the response is attached to
			// the node only when its mapping returns true.
			if (node.value.mapping(key, mapping)) {
				node.mapping = mapping;
			}
			// Sifting up is enough: gaining a mapping can only move a node ahead of its previous
			// position, never behind it.
			siftUpUsingComparator(index, node, queue, comparator, keyIndexs);
			// Wakes one thread waiting in takeNode so it re-examines the root.
			onfill.signal();
		} finally {
			lock.unlock();
		}
	}

	public boolean isMapping(K key) {
		if (key == null) {
			return false;
		}

		lock.lock();

		try {
			// Reports whether a node with this key is still queued, not whether a response has
			// been attached to it.
			return this.keyIndexs.containsKey(key);
		} finally {
			lock.unlock();
		}
	}

	public void refresh() {
		lock.lock();
		try {
			// Restores heap order over the current contents, for when queued values no longer
			// compare as they did at insertion.
			heapify();
		} finally {
			lock.unlock();
		}
	}

	public boolean offer(V e) {
		if (e == null)
			throw new NullPointerException();
		final ReentrantLock currentLock = this.lock;
		currentLock.lock();
		int n, cap;
		Node<K, V, M>[] array;
		// tryGrow releases and reacquires the lock, so size and queue are read again on each pass
		// until the new element fits.
		while ((n = size) >= (cap = (array = queue).length))
			tryGrow(array, cap);
		try {
			Node<K, V, M> cnode = new Node<K, V, M>();
			// This key is what mapping later looks up in keyIndexs.
			cnode.key = (K) e.getKey();
			cnode.value = e;
			cnode.mapping = null;
			Comparator<? super V> cmp = comparator;
			// The new node starts in the first free slot n and sifts up; being unmapped, it cannot
			// pass any mapped node.
			siftUpUsingComparator(n, cnode, array, cmp, keyIndexs);
			size = n + 1;
			onfill.signal();
		} finally {
			currentLock.unlock();
		}
		return true;
	}

	@Override
	public void put(V e) throws InterruptedException {
		if (!this.offer(e)) {
			throw new IllegalArgumentException("在进行offer操作时，发现未知场景下的false返回值，请联系管理员!!");
		}
	}

	@Override
	public boolean offer(V e, long timeout, TimeUnit unit) throws InterruptedException {
		// This method, poll, peek, both drainTo variants and iterator all throw
		// NoSuchElementException; elements leave only through take or takeNode.
		throw new NoSuchElementException("PriorityNotifyBlockingMapQueue 不支持offer(E e, long timeout, TimeUnit unit) 方法");
	}

	@Override
	public V poll() {
		throw new NoSuchElementException("PriorityNotifyBlockingMapQueue 不支持poll()方法");
	}

	@Override
	public V peek() {
		throw new NoSuchElementException("PriorityNotifyBlockingMapQueue 不支持peek()方法");
	}

	@Override
	public V poll(long timeout, TimeUnit unit) throws InterruptedException {
		throw new NoSuchElementException("PriorityNotifyBlockingMapQueue 不支持poll(long timeout, TimeUnit unit) 方法");
	}

	@Override
	public int remainingCapacity() {
		// There is no capacity bound; the array grows in offer instead.
		return Integer.MAX_VALUE;
	}

	@Override
	public int drainTo(Collection<? super V> c) {
		throw new NoSuchElementException("PriorityNotifyBlockingMapQueue 不支持drainTo()方法");
	}

	@Override
	public int drainTo(Collection<? super V> c, int maxElements) {
		throw new NoSuchElementException("PriorityNotifyBlockingMapQueue 不支持drainTo()方法");
	}

	@Override
	public Iterator<V> iterator() {
		throw new NoSuchElementException("PriorityNotifyBlockingMapQueue 不支持迭代器");
	}

	@Override
	public int size() {
		lock.lock();
		try {
			return size;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 按照比较其，进行向下排序
	 * 
	 * @param k
	 * @param x
	 * @param array
	 * @param n
	 * @param cmp
	 */
	private static <K extends CharSequence, V extends SelfKey, M extends NetworkResponse> void siftDownUsingComparator(int k,
			Node<K, V, M> x, Node<K, V, M>[] array, int n, Comparator<? super V> cmp, TreeMap<K, Integer> keyIndexs) {
		// n is the heap size and half = n >>> 1 the first leaf slot, e.g. n = 5 gives half 2, so
		// only slots 0 and 1 have children (1,2 and 3,4).
		if (n <= 0)
			return;
		int half = n >>> 1;
		while (k < half) {
			int child = (k << 1) + 1;
			Node<K, V, M> cnode = array[child];
			int right = child + 1;
			// Picks the child that precedes the other, choosing the right one only when it exists.
			if (right < n && precedes(array[right], cnode, cmp)) {
				child = right;
				cnode = array[child];
			}
			if (precedes(cnode, x, cmp)) {
				K ckey = cnode.key;
				// Each child moved up has its new slot recorded at once, so mapping always finds
				// nodes where they are.
				keyIndexs.put(ckey, k);
				array[k] = cnode;
				k = child;
			} else {
				break;
			}
		}
		// 加入或切换元素的键值位置至ksyIndexs映射
		K ckey = x.key;
		keyIndexs.put(ckey, k);
		array[k] = x;
	}

	private static <K extends CharSequence, V extends SelfKey, M extends NetworkResponse> void siftUpUsingComparator(int k,
			Node<K, V, M> x, Node<K, V, M>[] array, Comparator<? super V> cmp, TreeMap<K, Integer> keyIndexs) {
		while (k > 0) {
			// The parent of slot k is (k - 1) >>> 1, e.g. slot 4 has parent 1 and slot 1 has
			// parent 0.
			int parent = (k - 1) >>> 1;
			Node<K, V, M> e = array[parent];
			if (precedes(x, e, cmp)) {
				K ckey = e.key;
				keyIndexs.put(ckey, k);
				array[k] = e;
				k = parent;
			} else {
				break;
			}
		}
		// 加入或切换元素的键值位置至ksyIndexs映射
		K ckey = x.key;
		keyIndexs.put(ckey, k);
		array[k] = x;
	}

	private static <K extends CharSequence, V extends SelfKey, M extends NetworkResponse> boolean precedes(
			Node<K, V, M> a, Node<K, V, M> b, Comparator<? super V> cmp) {
		// A mapped node precedes an unmapped one whatever the comparator says, e.g. mapped a and
		// unmapped b gives true even if cmp ranks b first; within the same group the comparator
		// decides, and ties do not precede.
		if ((a.mapping != null) != (b.mapping != null))
			return a.mapping != null;
		return cmp.compare(a.value, b.value) < 0;
	}

	/**
	 * 按照当前比较器重建堆
	 */
	private void heapify() {
		Node<K, V, M>[] array = queue;
		int n = size;
		// Starts at the last parent slot: n = 5 gives half 1, so slots 1 and then 0 are sifted
		// down.
		int half = (n >>> 1) - 1;
		Comparator<? super V> cmp = comparator;
		for (int i = half; i >= 0; i--)
			siftDownUsingComparator(i, array[i], array, n, cmp, keyIndexs);
	}

	@SuppressWarnings("unchecked")
	private void tryGrow(Object[] array, int oldCap) {
		// The lock is dropped while allocating; vcount detects whether another grow ran in the
		// meantime.
		lock.unlock(); // must release and then re-acquire main lock
		Node<K, V, M>[] newArray = null;
		int vcount = this.vcount.incrementAndGet();
		// Capacity grows by oldCap + 2 below 64 and by half from 64 on: 11 becomes 24, 24 becomes
		// 50, 64 becomes 96.
		int newCap = oldCap + ((oldCap < 64) ? (oldCap + 2) : (oldCap >> 1));
		// overflow-conscious code
		if (newCap > oldCap && queue == array) {
			newArray = new Node[newCap];
		}
		int ccount = this.vcount.get();
		if (vcount != ccount) {
			Thread.yield();
		}
		lock.lock();
		// The new array is installed only if no other grow was counted in between and queue is
		// still the array this call started from; otherwise offer's loop checks capacity again.
		if (vcount == ccount && queue == array) {
			queue = newArray;
			System.arraycopy(array, 0, newArray, 0, oldCap);
		}
	}
}
