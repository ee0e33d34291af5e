/*
 * Manages remote service address records: a paged lookup by code and alias, creation and update
 * from JSON strings, and an enable/disable lifecycle kept in addressStatus. Create and update
 * parse an entity JSON and a test JSON, validate the entity, then send a live HTTP request
 * described by the test JSON to the address, and go on only on a 200 response. valid runs the same
 * checks and call without saving. Status is set to 0 on create, moves from 0 to 1 on enable and
 * from 1 to 2 on disable, and update is allowed only while the stored status is 0.
 */
package com.torvevio.platform.kuiper.starter.service.internal;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.util.ChineseCharUtils;
import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;
import com.torvevio.platform.core.repository.RemoteServiceAddressRepository;
import com.torvevio.platform.kuiper.starter.service.RemoteServiceAddressService;
import com.google.common.collect.Sets;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service("KuiperRemoteServiceAddressServiceImpl")
public class RemoteServiceAddressServiceImpl implements RemoteServiceAddressService {

	/**
	 * 远程地址信息持久化对象
	 */
	@Autowired
	private RemoteServiceAddressRepository remoteServiceAddressRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteServiceAddressServiceImpl.class);

	/**
	 * 请求方法
	 */
	private static final String REQUEST_METHOD = "RequestMethod";
	/**
	 * 相对地址（接口地址）
	 */
	private static final String INTERFACE = "Interface";

	/**
	 * 请求头信息
	 */
	private static final String HEAD = "Head";
	/**
	 * 请求参数(URL参数)
	 */
	private static final String REQUEST_PARAMS = "RequestParams";
	/**
	 * 请求体信息
	 */
	private static final String REQUEST_BODY = "RequestBody";

	@Override
	public Page<RemoteServiceAddressEntity> queryPage(
			String code,
			String alias,
			Pageable pageable) {
		Validate.notNull(pageable, "查询分页信息不能为空!");
		Map<String, Object> conditions = new HashMap<>();
		// Blank filters are left out of the map rather than passed on as empty strings.
		if (!StringUtils.isBlank(code)) {
			conditions.put("code", code);
		}
		if (!StringUtils.isBlank(alias)) {
			conditions.put("alias", alias);
		}
		return this.remoteServiceAddressRepository.findByConditions(pageable, conditions);
	}

	@Override
	public void valid(String entityJson, String testJsonStr) {
		Validate.notBlank(entityJson, "入参远程服务实体JSON不能为空");
		Validate.notBlank(testJsonStr, "入参远程服务参数JSON不能为空");
		RemoteServiceAddressEntity entity;
		JSONObject testJson;
		try {
			entity = JSONObject.parseObject(entityJson, RemoteServiceAddressEntity.class);
			testJson = JSONObject.parseObject(testJsonStr);
		} catch (Exception e) {
			// A parse failure in either JSON is wrapped in one RuntimeException carrying the
			// cause.
			throw new RuntimeException("参数执行转化时发生错误，请检查！", e);
		}
		// Applies the create-side checks, uniqueness included, and makes the live test call, but
		// saves nothing.
		this.validEntity(entity, true);
		this.validConnection(entity, testJson);
	}

	@Transactional(rollbackOn = Exception.class)
	@Override
	public RemoteServiceAddressEntity create(String entityJson, String testJsonStr) {
		Validate.notBlank(entityJson, "入参远程服务实体JSON不能为空");
		Validate.notBlank(testJsonStr, "入参远程服务参数JSON不能为空");

		RemoteServiceAddressEntity entity;
		JSONObject testJson;
		try {
			entity = JSONObject.parseObject(entityJson, RemoteServiceAddressEntity.class);
			testJson = JSONObject.parseObject(testJsonStr);
		} catch (Exception e) {
			throw new RuntimeException("参数执行转化时发生错误，请检查！", e);
		}
		this.validEntity(entity, true);
		this.validConnection(entity, testJson);
		entity.setCreateDate(new Date());
		// Status is forced to 0, although validEntity has already required a non-null status in
		// the JSON.
		entity.setAddressStatus(0);
		return this.remoteServiceAddressRepository.save(entity);
	}

	@Transactional(rollbackOn = Exception.class)
	@Override
	public RemoteServiceAddressEntity update(String entityJson, String testJsonStr) {
		Validate.notBlank(entityJson, "入参远程服务实体JSON不能为空");
		Validate.notBlank(testJsonStr, "入参远程服务参数JSON不能为空");

		RemoteServiceAddressEntity entity;
		JSONObject testJson;
		try {
			entity = JSONObject.parseObject(entityJson, RemoteServiceAddressEntity.class);
			testJson = JSONObject.parseObject(testJsonStr);
		} catch (Exception e) {
			throw new RuntimeException("参数执行转化时发生错误，请检查！", e);
		}
		this.validEntity(entity, false);
		this.validConnection(entity, testJson);

		Optional<RemoteServiceAddressEntity> op = this.remoteServiceAddressRepository.findById(entity.getId());
		Validate.isTrue(op.isPresent(), "未能查询到远程服务信息!!");
		RemoteServiceAddressEntity existEntity = op.get();
		// Only protocol type, connection type, address and description are copied; validEntity has
		// already required code and alias to match the stored row, and status is left unchanged.
		existEntity.setProtocolType(entity.getProtocolType());
		existEntity.setConnectionType(entity.getConnectionType());
		existEntity.setAddress(entity.getAddress());
		existEntity.setAddressDesc(entity.getAddressDesc());
		
		return this.remoteServiceAddressRepository.save(existEntity);
	}

	@Transactional
	@Override
	public RemoteServiceAddressEntity enable(String addressId) {
		Validate.notBlank(addressId, "传入远端调用源ID不能为空!");
		Optional<RemoteServiceAddressEntity> op = this.remoteServiceAddressRepository.findById(addressId);
		Validate.isTrue(op.isPresent(), "传入远端调用源不存在，请检查！");
		RemoteServiceAddressEntity existEntity = op.get();
		// Enabling is allowed only from status 0, so a disabled address with status 2 cannot be
		// enabled again here.
		Validate.isTrue(existEntity.getAddressStatus() == 0,
				"启用的远端调用源状态必须为未启用，请检查！");
		existEntity.setAddressStatus(1);
		return this.remoteServiceAddressRepository.save(existEntity);

	}

	@Transactional
	@Override
	public RemoteServiceAddressEntity disable(String addressId) {
		Validate.notBlank(addressId, "传入远端调用源ID不能为空!");
		Optional<RemoteServiceAddressEntity> op = this.remoteServiceAddressRepository.findById(addressId);
		Validate.isTrue(op.isPresent(), "传入远端调用源不存在，请检查！");
		RemoteServiceAddressEntity existEntity = op.get();
		Validate.isTrue(existEntity.getAddressStatus() == 1,
				"禁用的远端调用源状态必须为启用，请检查！");

		existEntity.setAddressStatus(2);
		return this.remoteServiceAddressRepository.save(existEntity);
	}

	/**
	 * 校验数据信息
	 *
	 * @param entity   远程服务实体
	 * @param isCreate 是否为新增
	 */
	private void validEntity(
			RemoteServiceAddressEntity entity,
			Boolean isCreate) {
		Validate.notNull(entity, "传入远端地址数据不能为空！");
		Validate.notBlank(entity.getCode(), "远端调用源编码不能为空，请检查！");
		Validate.notBlank(entity.getAlias(), "远端调用源别名不能为空，请检查！");
		Validate.isTrue(!ChineseCharUtils.hasChinese(entity.getAlias()),
				"新增远端数据源别名不能含有中文！");
		Validate.isTrue(!ChineseCharUtils.hasChinese(entity.getCode()),
				"新增远端数据源编码不能含有中文！");
		Validate.notNull(entity.getProtocolType(),
				"远端调用源协议类型不能为空，请检查！");
		Validate.notNull(entity.getConnectionType(),
				"远端调用源连接类型不能为空，请检查！");
		Validate.notNull(entity.getAddress(),
				"远端调用源连接地址不能为空，请检查！");
		Validate.isTrue(!entity.getAddress().endsWith("/"),
				"连接地址不能以 / 号结尾，请移除！");

		Validate.notNull(entity.getAddressStatus(),
				"远端调用源状态不能为空，请检查！");
		// On create, the id must be blank and both code and alias must be unused. On update, the
		// row must exist with status 0, and code and alias must be unchanged.
		if (isCreate) {
			RemoteServiceAddressEntity existCodes = this.remoteServiceAddressRepository.findByCode(entity.getCode());
			RemoteServiceAddressEntity existAliases = this.remoteServiceAddressRepository
					.findByAlias(entity.getAlias());
			Validate.isTrue(StringUtils.isBlank(entity.getId()), "新增的远端调用源ID必须为空！");
			Validate.isTrue(null == existAliases, "新增远端数据源别名重复，请更换别名！");
			Validate.isTrue(null == existCodes, "新增远端数据源编码重复，请更换编码！");
		} else {
			Validate.notBlank(entity.getId(), "修改的远端调用源ID不能为空！");
			Optional<RemoteServiceAddressEntity> op = this.remoteServiceAddressRepository.findById(entity.getId());
			Validate.isTrue(op.isPresent(), "传入远端调用源不存在，请检查！");
			RemoteServiceAddressEntity existEntity = op.get();
			Validate.isTrue(existEntity.getAddressStatus() == 0,
					"只能对未启用状态的远程调用源做修改！");
			Validate.isTrue(existEntity.getCode().equals(entity.getCode()),
					"修改时不能修改远端调用源编号！");
			Validate.isTrue(existEntity.getAlias().equals(entity.getAlias()),
					"修改时不能修改远端调用源别名！");
		}
	}

	/**
	 * 验证连接信息的合法性
	 *
	 * @param entity 远程服务实体
	 * @param json   验证信息
	 */
	private void validConnection(
			RemoteServiceAddressEntity entity,
			JSONObject json) {
		Validate.notNull(json, "测试接口数据不能为空！");
		Validate.notBlank(json.getString(REQUEST_METHOD), "测试接口方法不能为空！");
		if (StringUtils.isNotEmpty(json.getString(INTERFACE))) {
			Validate.isTrue(json.getString(INTERFACE).startsWith("/"), "接口地址若不为空，必须以/号开始");
		}
		// A plain Feign client; the two null arguments are its SSL socket factory and hostname
		// verifier.
		Client.Default defaultClient = new Client.Default(null, null);
		String method = json.getString(REQUEST_METHOD);
		// Without an interface path, the request goes to the bare address.
		String url = StringUtils.isEmpty(json.getString(INTERFACE)) ?
				entity.getAddress() :
				entity.getAddress() + json.getString(INTERFACE);
		Map<String, Collection<String>> headers = new HashMap<>();
		if (null != json.getJSONObject(HEAD)) {
			JSONObject heads = json.getJSONObject(HEAD);
			// Each key of the Head object becomes one header with a single value.
			heads.keySet().stream().forEach(o -> {
				headers.put(o, Sets.newHashSet(heads.getString(o)));
			});
		}
		if (null != json.getJSONObject(REQUEST_PARAMS)) {
			JSONObject requestParams = json.getJSONObject(REQUEST_PARAMS);
			Set<String> paramSet = new HashSet<>();
			// Keys and values are URL-encoded as UTF-8, e.g. {"a":"x y"} adds "?a=x+y", and a null
			// value becomes "a=null". Because the pairs sit in a HashSet, their order in the URL
			// is not fixed.
			for (String key: requestParams.keySet()) {
				paramSet.add(String.format("%s=%s", URLEncoder.encode(key, StandardCharsets.UTF_8), URLEncoder.encode(String.valueOf(requestParams.getString(key)), StandardCharsets.UTF_8)));
			}
			String paraUrl = String.format("?%s", StringUtils.join(paramSet, "&"));
			url = url.concat(paraUrl);
		}
		byte[] body = null;
		try {
			JSONObject bodyJson = json.getJSONObject(REQUEST_BODY);
			if (null != bodyJson) {
				String bodyStr = bodyJson.toJSONString();
				body = bodyStr.getBytes("UTF-8");
			}
		} catch (Exception e) {
			throw new RuntimeException("请求体执行转化时发生错误，请检查！", e);
		}

		// Connect and read timeouts of 18000 ms each.
		Request.Options options = new Request.Options(18000, 18000);
		// Enum valueOf needs the exact constant name, so "GET" works but "get" throws
		// IllegalArgumentException.
		Request.HttpMethod httpMethod = Request.HttpMethod.valueOf(method);
		Request request = Request.create(httpMethod, url, headers, body, Charset.defaultCharset());
		try (Response response = defaultClient.execute(request, options)) {
			// Only status 200 passes; any other code, 204 included, fails validation with the
			// status and reason in the message.
			Validate.isTrue(response.status() == 200,
					String.format("连接失败，返回编码：%s,原因：%s", response.status(), response.reason())
			);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			// Network errors are logged and rethrown as IllegalArgumentException, so create and
			// update roll back without saving.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
