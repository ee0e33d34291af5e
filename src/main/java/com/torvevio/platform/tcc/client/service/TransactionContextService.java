/*
 * Declares storing a JSON context under an instance id, fetching a context by id, and handling the
 * server's reply to that fetch.
 */
package com.torvevio.platform.tcc.client.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.tcc.common.dto.NetworkResponse;

public interface TransactionContextService {

	void set(String instanceId, JSONObject context);

	JSONObject findByInstanceId(String parentInstanceId);

	void responseFindByInstanceId(NetworkResponse response);
}
