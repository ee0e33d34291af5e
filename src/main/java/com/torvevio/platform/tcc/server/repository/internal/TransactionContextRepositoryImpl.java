/*
 * Stores each TCC transaction's context as one JSON object in LevelDB under "context_" plus the
 * transaction id, so uuid "abc" maps to key "context_abc". save overwrites the whole value, update
 * merges keys into the stored object, remove deletes the key, and findById parses it back.
 */
package com.torvevio.platform.tcc.server.repository.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.server.repository.TransactionContextRepository;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.iq80.leveldb.DB;

/**
 * <p>
 * leveldb持久化层事务上下文持久化
 * </p>
 */
public class TransactionContextRepositoryImpl implements TransactionContextRepository {

	/**
	 * 字符集
	 */
	private static final Charset CHARSET = Charset.forName("utf-8");
	/**
	 * 表前缀
	 */
	private static final String PREFIX = "context_";

	private DB leveldb;

	/**
	 * Per-transaction counters that update uses to see whether another update of the same uuid ran
	 * between its read and its write; static, so every instance of this class shares them.
	 */
	private static Map<String, AtomicInteger> countMapping = new ConcurrentHashMap<String, AtomicInteger>();

	public TransactionContextRepositoryImpl(DB leveldb) {
		this.leveldb = leveldb;
	}

	@Override
	public void save(String uuid, JSONObject data) {
		Validate.notBlank(uuid, "错误的tcc事务实例编号信息，请检查!!");
		JSONObject currentData = data;
		// A null data is stored as the empty object "{}", so findById later returns an empty
		// JSONObject rather than null.
		if (currentData == null) {
			currentData = new JSONObject();
		}
		String key = StringUtils.join(new String[] { PREFIX, uuid });
		String jsonValue = currentData.toString();
		leveldb.put(key.getBytes(CHARSET), jsonValue.getBytes(CHARSET));
	}

	@Override
	public void remove(String uuid) {
		Validate.notBlank(uuid, "错误的tcc事务实例编号信息，请检查!!");
		String key = StringUtils.join(new String[] { PREFIX, uuid });
		leveldb.delete(key.getBytes(CHARSET));
	}

	@Override
	public void update(String uuid, JSONObject data) {
		Validate.notBlank(uuid, "错误的tcc事务实例编号信息，请检查!!");
		Validate.notNull(data, "要进行增量更新的内容信息，不能为null");
		String queryKey = StringUtils.join(new String[] { PREFIX, uuid });
		while(true) {
			//获取本次的执行计数器
			AtomicInteger currentCounter = countMapping.get(uuid);
			if (currentCounter == null) {
				currentCounter = new AtomicInteger(); 
				countMapping.put(uuid, currentCounter);
			}
			// Any later increment by another thread makes this attempt's count stale.
			int count = currentCounter.incrementAndGet();
			byte[] beforeBytes = leveldb.get(queryKey.getBytes(CHARSET));
			JSONObject jsonData = null;
			// A missing or empty value starts the merge from an empty object, so the first update
			// behaves like save.
			if (beforeBytes == null || beforeBytes.length == 0) {
				jsonData = new JSONObject();
			} else {
				jsonData = JSON.parseObject(new String(beforeBytes, CHARSET));
			}
			
			Set<Map.Entry<String, Object>> items = data.entrySet();
			for (Map.Entry<String, Object> item : items) {
				jsonData.put(item.getKey(), item.getValue());
			}
			// Example: threads A and B increment the same counter, A to 1 and B to 2; A finds 1 !=
			// 2 and retries, B writes and removes the counter, and A's retry rereads B's result
			// before merging.
			synchronized (countMapping) {
				// 计数器被其它线程改动过时，让出执行权后重新读取合并
				if (currentCounter != countMapping.get(uuid) || count != currentCounter.get()) {
					Thread.yield();
					continue;
				}
				try {
					leveldb.put(queryKey.getBytes(CHARSET), jsonData.toJSONString().getBytes(CHARSET));
					break;
				} finally {
					// Removing the counter even when put throws means a waiting attempt sees a
					// different counter object, or none, and retries.
					countMapping.remove(uuid);
				}
			}
		}
	}

	@Override
	public JSONObject findById(String uuid) {
		if (StringUtils.isBlank(uuid)) {
			return null;
		}
		String queryKey = StringUtils.join(new String[] { PREFIX, uuid });
		byte[] result = leveldb.get(queryKey.getBytes(CHARSET));
		// A blank uuid, an absent key or an empty value all yield null.
		if (result == null || result.length == 0) {
			return null;
		}
		return JSONObject.parseObject(new String(result, CHARSET));
	}

}
