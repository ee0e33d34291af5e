/*
 * Checks transaction-instance ids and context objects, then hands the storage of each
 * transaction's JSON context to a repository. Writes reject a blank id with an exception. Reads
 * return null for a blank id or key and for a missing context. The repository must be supplied
 * through the constructor or the setter before any call, because the no-argument constructor
 * leaves it null.
 */
package com.torvevio.platform.tcc.server.service.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.server.repository.TransactionContextRepository;
import com.torvevio.platform.tcc.server.service.TransactionContextService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * TransactionContextService实现类
 */
public final class TransactionContextServiceImpl implements TransactionContextService {

	/**
	 * Validate.notBlank throws NullPointerException for a null uuid and IllegalArgumentException
	 * for an empty or whitespace-only one, both with this message.
	 */
	private static final String MSG_ERROR = "uuid不允许为null";

	private TransactionContextRepository transactionContextRepository;

	public TransactionContextServiceImpl() {
	}

	public TransactionContextServiceImpl(TransactionContextRepository transactionContextRepository) {
		this.transactionContextRepository = transactionContextRepository;
	}

	@Override
	public void newSet(String uuid) {
		Validate.notBlank(uuid, MSG_ERROR);
		// Stores an empty object as the starting context, using save as reset does rather than
		// update.
		transactionContextRepository.save(uuid, new JSONObject());
	}

	@Override
	public void reset(String uuid, JSONObject data) {
		Validate.notBlank(uuid, MSG_ERROR);
		Validate.notNull(data, "为指定事务实例重设定的上下文信息，不允许设置为null!!");
		transactionContextRepository.save(uuid, data);
	}

	@Override
	public void set(String uuid, JSONObject data) {
		Validate.notBlank(uuid, MSG_ERROR);
		Validate.notNull(data, "为指定事务实例设定的上下文信息，不允许设置为null!!");
		// Unlike reset, this goes through update, so the repository decides how data combines with
		// the stored context.
		transactionContextRepository.update(uuid, data);
	}

	@Override
	public void remove(String uuid) {
		Validate.notBlank(uuid, MSG_ERROR);
		transactionContextRepository.remove(uuid);
	}

	@Override
	public JSONObject findAll(String uuid) {
		if (StringUtils.isBlank(uuid)) {
			// Returns null instead of throwing, so a caller can't tell a blank id from an absent
			// context.
			return null;
		}
		return transactionContextRepository.findById(uuid);
	}

	@Override
	public JSONObject findItem(String uuid, String key) {
		if (StringUtils.isBlank(uuid) || StringUtils.isBlank(key)) {
			return null;
		}
		JSONObject root = transactionContextRepository.findById(uuid);
		// Null when nothing is stored for uuid or the key is absent.
		return root == null ? null : root.getJSONObject(key);
	}

	@Override
	public JSONArray findItems(String uuid, String key) {
		if (StringUtils.isBlank(uuid) || StringUtils.isBlank(key)) {
			return null;
		}
		JSONObject root = transactionContextRepository.findById(uuid);
		return root == null ? null : root.getJSONArray(key);
	}

	/**
	 * Wires the repository after the no-argument constructor.
	 */
	public void setTransactionContextRepository(TransactionContextRepository transactionContextRepository) {
		this.transactionContextRepository = transactionContextRepository;
	}
}
