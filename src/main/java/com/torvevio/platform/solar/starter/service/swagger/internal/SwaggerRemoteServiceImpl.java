/*
 * Fetches a service instance's Swagger document over HTTP and maps the response body to SwaggerVo
 * through the injected RestTemplate. The URL is built from the host, the port and the service's
 * swaggerApi path. Both a blank host and a failed request return null, so callers must treat null
 * as no document.
 */
package com.torvevio.platform.solar.starter.service.swagger.internal;

import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.service.swagger.SwaggerRemoteService;
import com.torvevio.platform.solar.starter.vo.swagger.SwaggerVo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * <p>Title: SwaggerRemoteServiceImpl.java </p>
 * <p>swagger远程接口实现类</p>
 */
@Service("SwaggerRemoteServiceImpl")
public class SwaggerRemoteServiceImpl implements SwaggerRemoteService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SwaggerRemoteServiceImpl.class);

    @Autowired
    private RestTemplate restTemplate;

    @Override
    public SwaggerVo findApiDocs(ServiceEntity service, String host, int port) {
        // Returns null without making any request.
        if (StringUtils.isBlank(host)) {
            return null;
        }

        String url = StringUtils.join("http://" + host, ":", port, service.getSwaggerApi());
        try {
            return this.restTemplate.getForObject(url, SwaggerVo.class);
        } catch (RuntimeException e) {
            LOGGER.warn(e.getMessage(), e);
            return null;
        }
    }
}
