/*
 * Fetches service-to-service relations for a time window from the Zipkin server whose base URL a
 * RegisterEntity holds. The method builds a GET URL and reads the body as a string through the
 * injected RestTemplate. It then passes the body to SolarToolkitService.json2Obj to bind a list of
 * ServiceRelationVo. A rejected input, a blank body or a runtime failure each yields a new empty
 * list rather than null.
 */
package com.torvevio.platform.solar.starter.service.zipkin.internal;

import com.torvevio.platform.solar.starter.common.enums.ZipkinUrlEnum;
import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.service.SolarToolkitService;
import com.torvevio.platform.solar.starter.service.zipkin.ZipkinServiceRelationRemoteService;
import com.torvevio.platform.solar.starter.vo.zipkin.ServiceRelationVo;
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
 * 功      能：服务链路关系信息领域模型表远程接口实现类
 * </p>
 */
@Service("ZipkinServiceRelationRemoteServiceImpl")
public class ZipkinServiceRelationRemoteServiceImpl implements ZipkinServiceRelationRemoteService {
	private static final Logger LOGGER = LoggerFactory.getLogger(ZipkinServiceRelationRemoteServiceImpl.class);

	@Autowired
	private RestTemplate restTemplate;
	@Autowired
	private SolarToolkitService solarToolkitService;

	@Override
	public List<ServiceRelationVo> findByStartAndEndAndRegister(Long start, Long end, RegisterEntity registerEntity) {
		if (registerEntity == null) {
			return Lists.newArrayList();
		}
		// The null checks must run first because end - start below unboxes both Longs.
		if (Objects.isNull(start) || Objects.isNull(end) || StringUtils.isBlank(registerEntity.getZipkinUrl())) {
			return Lists.newArrayList();
		}
		// The window is sent as an end timestamp plus a lookback length: start 1000 and end 5000
		// give endTs=5000&lookback=4000, and start greater than end is passed on as a negative
		// lookback.
		String url = StringUtils.join(registerEntity.getZipkinUrl(),
				ZipkinUrlEnum.SERVICE_ENTITY_RELATION_URL.getUrl(), "?endTs=", end, "&lookback=", (end - start));
		try {
			String json = this.restTemplate.getForObject(url, String.class);
			if (StringUtils.isBlank(json)) {
				return Lists.newArrayList();
			}
			return this.solarToolkitService.json2Obj(json, new TypeReference<List<ServiceRelationVo>>() {
			});
		} catch (RuntimeException e) {
			LOGGER.warn(e.getMessage(), e);
			return Lists.newArrayList();
		}
	}
}
