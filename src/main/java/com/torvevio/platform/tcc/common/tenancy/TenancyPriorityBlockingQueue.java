/*
 * Keeps client leases in a heap ordered by serverExpiredTime and hands out a lease only once its
 * expire() returns true, so take and poll wait for the earliest lease to fall due. Every operation
 * runs under the lock passed to the constructor, so other code holding that lock excludes the
 * queue. The condition made from that lock is signalled by offer and by both refresh methods,
 * waking waiters to recheck the head. offer replaces an equal lease, and refresh re-sorts after
 * expiry times change in place.
 */
package com.torvevio.platform.tcc.common.tenancy;

import com.torvevio.platform.tcc.common.pojo.ClientActivityHealth;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 租约优先级阻塞队列，按照租约到期时间（serverExpiredTime）排序，距离到期最近的租约处于队首。<br/>
 * <ul>
 * <li>offer时，若队列中已存在相等（同一ip:port）的租约，则以新租约替换之；</li>
 * <li>take时，阻塞直至队首的租约已经到期（与DelayQueue类似）；</li>
 * <li>租约到期时间变化后，通过refresh重新调整其在队列中的位置。</li>
 * </ul>
 * 队列使用的锁由{@link TenancyContextHolder}传入，与其lock()/unlock()是同一把锁
 */
class TenancyPriorityBlockingQueue<E extends ClientActivityHealth> extends AbstractQueue<E> implements BlockingQueue<E> {

	private final ReentrantLock lock;

	/**
	 * 队首元素变化或有新元素加入时发出信号
	 */
	private final Condition available;

	private final Comparator<E> comparator = Comparator.comparingLong(ClientActivityHealth::getServerExpiredTime);

	/**
	 * Not final because refresh() swaps in a rebuilt heap; every access goes through the lock.
	 */
	private PriorityQueue<E> queue = new PriorityQueue<>(11, comparator);

	TenancyPriorityBlockingQueue(ReentrantLock lock) {
		this.lock = lock;
		this.available = lock.newCondition();
	}

	/**
	 * 放入租约，已存在同一ip:port的租约时进行替换
	 */
	@Override
	public boolean offer(E e) {
		if (e == null) {
			throw new NullPointerException();
		}
		lock.lock();
		try {
			// PriorityQueue.remove uses equals, which for leases means the same ip and port
			queue.remove(e);
			queue.offer(e);
			// All waiters are woken so each recomputes its wait from a possibly earlier head.
			available.signalAll();
			return true;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void put(E e) {
		offer(e);
	}

	@Override
	public boolean offer(E e, long timeout, TimeUnit unit) {
		return offer(e);
	}

	/**
	 * 阻塞直至队首租约已经到期，然后将其取出
	 */
	@Override
	public E take() throws InterruptedException {
		lock.lockInterruptibly();
		try {
			for (;;) {
				E first = queue.peek();
				if (first == null) {
					available.await();
					continue;
				}
				if (first.expire()) {
					return queue.poll();
				}
				// If expire() is still false although the time has passed, the wait is clamped to
				// 1 ms; a delay of -3 waits 1 ms instead of spinning.
				long delay = first.getServerExpiredTime() - System.currentTimeMillis();
				available.await(Math.max(delay, 1L), TimeUnit.MILLISECONDS);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E poll(long timeout, TimeUnit unit) throws InterruptedException {
		long nanos = unit.toNanos(timeout);
		lock.lockInterruptibly();
		try {
			for (;;) {
				E first = queue.peek();
				if (first != null && first.expire()) {
					return queue.poll();
				}
				if (nanos <= 0) {
					return null;
				}
				long waitNanos = nanos;
				if (first != null) {
					long delay = TimeUnit.MILLISECONDS.toNanos(first.getServerExpiredTime() - System.currentTimeMillis());
					// With 500 ms of timeout left and the head due in 200 ms, the wait is 200 ms;
					// a head already past due waits 1 ms.
					waitNanos = Math.min(nanos, Math.max(delay, TimeUnit.MILLISECONDS.toNanos(1L)));
				}
				long left = available.awaitNanos(waitNanos);
				// Only the time actually spent is subtracted, so an early wakeup keeps the rest of
				// the timeout.
				nanos -= waitNanos - left;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 取出已到期的队首租约，没有到期租约时返回null
	 */
	@Override
	public E poll() {
		lock.lock();
		try {
			E first = queue.peek();
			return (first == null || !first.expire()) ? null : queue.poll();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E peek() {
		lock.lock();
		try {
			return queue.peek();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 按照当前的到期时间重建整个队列的顺序
	 */
	public void refresh() {
		lock.lock();
		try {
			// PriorityQueue orders only on insertion, so keys changed in place leave the heap
			// misordered until it is rebuilt.
			PriorityQueue<E> rebuilt = new PriorityQueue<>(11, comparator);
			rebuilt.addAll(queue);
			queue = rebuilt;
			available.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 到期时间已经变化的租约重新调整其在队列中的位置；不在队列中的对象被忽略
	 */
	public void refresh(Adjustable adjustable) {
		lock.lock();
		try {
			Iterator<E> iterator = queue.iterator();
			while (iterator.hasNext()) {
				E item = iterator.next();
				// Identity, not equals, selects the object; removing and re-offering places it by
				// its current expiry.
				if (item == adjustable) {
					iterator.remove();
					queue.offer(item);
					available.signalAll();
					return;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int size() {
		lock.lock();
		try {
			return queue.size();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 返回当前队列内容的快照迭代器
	 */
	@Override
	public Iterator<E> iterator() {
		lock.lock();
		try {
			// The copy lets callers iterate without the lock, unaffected by later changes.
			return new ArrayList<>(queue).iterator();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public boolean remove(Object o) {
		lock.lock();
		try {
			return queue.remove(o);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void clear() {
		lock.lock();
		try {
			queue.clear();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int remainingCapacity() {
		// Unbounded, so put and the timed offer never wait.
		return Integer.MAX_VALUE;
	}

	@Override
	public int drainTo(Collection<? super E> c) {
		return drainTo(c, Integer.MAX_VALUE);
	}

	@Override
	public int drainTo(Collection<? super E> c, int maxElements) {
		lock.lock();
		try {
			int count = 0;
			E first;
			// Stops at the first unexpired head, so only due leases are drained.
			while (count < maxElements && (first = queue.peek()) != null && first.expire()) {
				c.add(queue.poll());
				count++;
			}
			return count;
		} finally {
			lock.unlock();
		}
	}
}
