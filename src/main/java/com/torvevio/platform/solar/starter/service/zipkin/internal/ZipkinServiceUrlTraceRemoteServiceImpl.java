/*
 * Queries a Zipkin server, whose base URL a RegisterEntity holds, for either a batch of recent
 * traces or the spans of a single trace. Both methods take the same path: they reject a null
 * register, a blank URL or missing arguments, then join the base URL, a ZipkinUrlEnum path and the
 * parameters into one GET URL. They read the body as a string through RestTemplate and bind it
 * with SolarToolkitService.json2Obj. An early exit, a blank response or a runtime exception each
 * returns a fresh empty list.
 */
package com.torvevio.platform.solar.starter.service.zipkin.internal;

import com.torvevio.platform.solar.starter.common.enums.ZipkinUrlEnum;
import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.service.SolarToolkitService;
import com.torvevio.platform.solar.starter.service.zipkin.ZipkinServiceUrlTraceRemoteService;
import com.torvevio.platform.solar.starter.vo.zipkin.TraceVo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * <p>
 * 功      能：服务链路详细信息领域模型表远程接口实现类
 * </p>
 */
@Service("ZipkinServiceUrlTraceRemoteServiceImpl")
public class ZipkinServiceUrlTraceRemoteServiceImpl implements ZipkinServiceUrlTraceRemoteService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ZipkinServiceUrlTraceRemoteServiceImpl.class);

	@Autowired
	private RestTemplate restTemplate;
	@Autowired
	private SolarToolkitService solarToolkitService;

	/**
	 * Binds the response as a list of lists of TraceVo; count 10 and lookBack 3600000 produce the
	 * query ?limit=10&lookback=3600000, with both values passed through unchanged.
	 */
	@Override
	public List<List<TraceVo>> findByCountAndLookBackAndRegister(Integer count, Long lookBack,
			RegisterEntity registerEntity) {
		if (registerEntity == null) {
			return Lists.newArrayList();
		}
		if (StringUtils.isBlank(registerEntity.getZipkinUrl()) || Objects.isNull(lookBack) || Objects.isNull(count)) {
			return Lists.newArrayList();
		}
		String url = StringUtils.join(registerEntity.getZipkinUrl(), ZipkinUrlEnum.SERVICE_ENTITY_URL.getUrl(),
				"?limit=", count, "&lookback=", lookBack);
		try {
			String json = this.restTemplate.getForObject(url, String.class);
			if (StringUtils.isBlank(json)) {
				return Lists.newArrayList();
			}
			return this.solarToolkitService.json2Obj(json, new TypeReference<List<List<TraceVo>>>() {
			});
		} catch (RuntimeException e) {
			LOGGER.warn(e.getMessage(), e);
			return Lists.newArrayList();
		}
	}

	/**
	 * Unlike the batch lookup, this returns a flat list of TraceVo for one trace.
	 */
	@Override
	public List<TraceVo> findDetailsByTraceIdAndRegister(String traceId, RegisterEntity registerEntity) {
		if (registerEntity == null) {
			return Lists.newArrayList();
		}
		if (StringUtils.isBlank(traceId) || StringUtils.isBlank(registerEntity.getZipkinUrl())) {
			return Lists.newArrayList();
		}
		// The trace id goes into the path after a slash, not into the query, so trace id abc
		// yields base URL, detail path, then /abc.
		String url = StringUtils.join(registerEntity.getZipkinUrl(), ZipkinUrlEnum.SERVICE_ENTITY_DETAIL_URL.getUrl(),
				"/", traceId);
		try {
			String json = this.restTemplate.getForObject(url, String.class);
			if (StringUtils.isBlank(json)) {
				return Lists.newArrayList();
			}
			return this.solarToolkitService.json2Obj(json, new TypeReference<List<TraceVo>>() {
			});
		} catch (RuntimeException e) {
			LOGGER.warn(e.getMessage(), e);
			return Lists.newArrayList();
		}
	}
}
