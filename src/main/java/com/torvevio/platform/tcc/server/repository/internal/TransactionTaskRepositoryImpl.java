/*
 * Stores all tasks of one TCC transaction as a single JSON array under "task_" plus the
 * transaction id; save replaces the whole array and findByInstanceId reads it back into a set.
 */
package com.torvevio.platform.tcc.server.repository.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.pojo.TransactionTask;
import com.torvevio.platform.tcc.server.repository.TransactionTaskRepository;
import com.google.common.collect.Sets;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.iq80.leveldb.DB;

/**
 * <p>
 * leveldb持久层
 * </p>
 */
public class TransactionTaskRepositoryImpl implements TransactionTaskRepository {

	private DB leveldb;
	/**
	 * 字符集
	 */
	private static final Charset CHARSET = Charset.forName("utf-8");
	/**
	 * 表前缀
	 */
	private static final String PREFIX = "task_";

	public TransactionTaskRepositoryImpl(DB leveldb) {
		this.leveldb = leveldb;
	}

	@Override
	public void save(String uuid, Set<TransactionTask> tasks) {
		Validate.notBlank(uuid, "tcc事务实例编号信息必须传入");
		Validate.notNull(tasks, "错误的任务集合");
		// An empty set is rejected, so every stored array held at least one task when written.
		Validate.isTrue(!tasks.isEmpty(), "错误的任务集合");
		String jsonValue = JSONObject.toJSONString(tasks);

		String key = StringUtils.join(new String[] { PREFIX, uuid });
		leveldb.put(key.getBytes(CHARSET), jsonValue.getBytes(CHARSET));
	}

	@Override
	public Set<TransactionTask> findByInstanceId(String uuid) {
		// Unlike save, there is no blank check here; a blank id simply forms a key such as "task_"
		// and is looked up as is.
		String queryKey = PREFIX + uuid;
		byte[] result = leveldb.get(queryKey.getBytes(CHARSET));
		if (result == null || result.length == 0) {
			return null;
		}
		Set<TransactionTask> tasks = null;
		try {
			List<TransactionTask> taskList = JSONObject.parseArray(new String(result, CHARSET), TransactionTask.class);

			// An empty stored array returns null, the same as a missing key.
			if (taskList == null || taskList.isEmpty()) {
				return tasks;
			}
			// LinkedHashSet keeps the stored order and drops any entry equal to an earlier one.
			tasks = Sets.newLinkedHashSet(taskList);
			return tasks;
		} catch (RuntimeException e) {
			// JSON errors become IllegalArgumentException with the parser's message.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

}
