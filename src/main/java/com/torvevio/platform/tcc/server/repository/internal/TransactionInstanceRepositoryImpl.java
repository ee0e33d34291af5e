/*
 * Persists finished TCC transaction instances in LevelDB as JSON under keys made of "ins_", a
 * 15-digit creation time, "_FAIL_" or "_SUCCESS_", then the uuid. Because the uuid sits at the end
 * of the key, findById cannot build the key directly and instead scans the entries for one that
 * starts with the prefix and ends with the uuid. save calls findById first, so an id already
 * stored is left untouched.
 */
package com.torvevio.platform.tcc.server.repository.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;
import com.torvevio.platform.tcc.common.pojo.TransactionInstanceStatus;
import com.torvevio.platform.tcc.server.repository.TransactionInstanceRepository;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;

/**
 * <p>
 * leveldb持久化实现
 * </p>
 */
public class TransactionInstanceRepositoryImpl implements TransactionInstanceRepository {

	private DB leveldb;
	/**
	 * 字符集
	 */
	private static final Charset CHARSET = Charset.forName("utf-8");
	/**
	 * 表前缀
	 */
	private static final String PREFIX = "ins_";

	/**
	 * Produces a fixed-width 15-character timestamp for the key.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = new DateTimeFormatterBuilder().appendPattern("yyMMddHHmmssSSS").toFormatter();

	/**
	 * LVEVELDB中保存的key的格式 ins_创建时间_状态_编号
	 */
	public TransactionInstanceRepositoryImpl(DB leveldb) {
		this.leveldb = leveldb;
	}

	@Override
	public void save(TransactionInstance transactionInstance) {
		Validate.notNull(transactionInstance, "保存持久层时，事务实例必须传入");
		String uuid = transactionInstance.getUuid();
		Validate.notBlank(uuid, "保存持久层时，事务实例的id信息必须传入");
		// A uuid already present returns silently, before the status checks, so the first stored
		// version wins and later saves with any status are ignored.
		if (findById(uuid) != null) {
			return;
		}
		TransactionInstanceStatus status = transactionInstance.getStatus();
		Validate.notNull(status, "错误的事务实例状态信息，请检查!!");
		// Only FAIL_DONE and SUCCESS_DONE are persisted; any other status makes Validate.isTrue
		// throw IllegalArgumentException.
		Validate.isTrue(status == TransactionInstanceStatus.FAIL_DONE || status == TransactionInstanceStatus.SUCCESS_DONE, "错误的事务实例状态，不能进行持久化存储！！");
		LocalDateTime createTime = transactionInstance.getCreateTime();
		if (createTime == null) {
			// The fallback time only shapes the key; the JSON value below is still serialized from
			// the instance as given.
			createTime = LocalDateTime.now();
		}
		String key = null;
		String createTimeValue = DATE_TIME_FORMATTER.format(createTime);
		if (status == TransactionInstanceStatus.FAIL_DONE) {
			key = StringUtils.join(new String[] { PREFIX, createTimeValue, "_FAIL_", uuid });
		} else {
			key = StringUtils.join(new String[] { PREFIX, createTimeValue, "_SUCCESS_", uuid });
		}

		String jsonValue = JSONObject.toJSONString(transactionInstance);
		leveldb.put(key.getBytes(CHARSET), jsonValue.getBytes(CHARSET));
	}

	@Override
	public TransactionInstance findById(String uuid) {
		
		if (StringUtils.isBlank(uuid)) {
			return null;
		}
		final StringBuilder currentKey = new StringBuilder();
		// The iterator walks every entry in the database, context and task keys included, so a
		// lookup costs time in proportion to the whole store.
		DBIterator iterator = leveldb.iterator();
		try {
			iterator.forEachRemaining(item -> {
				byte[] byteKey = item.getKey();
				String key = new String(byteKey, CHARSET);
				if (StringUtils.startsWith(key, PREFIX) && StringUtils.endsWith(key, uuid)) {
					currentKey.append(key);
					return;
				}
			});
		} finally {
			// Closing in finally releases the iterator even if a callback throws.
			closeQuietly(iterator);
		}

		if (StringUtils.isBlank(currentKey)) {
			return null;
		}

		TransactionInstance transactionInstance = null;
		byte[] result = leveldb.get(currentKey.toString().getBytes(CHARSET));
		try {
			transactionInstance = JSONObject.parseObject(new String(result, CHARSET), TransactionInstance.class);
		} catch (RuntimeException e) {
			// Parse failures surface as IllegalArgumentException carrying the parser's message.
			throw new IllegalArgumentException(e.getMessage(), e);
		}

		return transactionInstance;
	}

	/**
	 * Close errors are ignored because the matching key has already been collected.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// the scan has already completed; nothing else to do
		}
	}

	@Override
	public Set<TransactionInstance> findByCreateTime(String beginTime, String endTime, int page, int maxCount) {
		return null;
	}

	@Override
	public Set<TransactionInstance> findByCreateTimeAndState(String beginTime, String endTime, String type, int page, int maxCount) {
		return null;
	}

}
