/*
 * Sends one sharding scheduler task to an instance of this application, found through the service
 * registry's load balancer, so that it runs there. doRequest first resolves a service name, then
 * picks an instance, copies the task into a sharding DTO and POSTs it with a rebuilt JWT header.
 * The target is a fixed path under the instance URI and the servlet context path. A missing load
 * balancer, service name, instance or response body, or an unsuccessful response, each raises an
 * exception from Validate, so callers see failure as an exception rather than a return value.
 */
package com.torvevio.nebula.task.local.service.strategy;

import com.alibaba.fastjson.JSON;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.security.sdk.AuthenticationJwtTokenService;
import com.torvevio.nebula.task.dto.DynamicTaskShardingDto;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.service.strategy.DynamicTaskShardingRequestStrategy;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 默认的定时任务分片请求接口
 *
 */
@Component("_DefaultDynamicTaskShardingRequestStrategy")
public class DefaultDynamicTaskShardingRequestStrategy implements DynamicTaskShardingRequestStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultDynamicTaskShardingRequestStrategy.class);
    /**
     * Appended after the chosen instance's URI and the optional servlet context path.
     */
    private static final String SHARDING_EXECUTE_URL_PATH = "/v1/task/dynamicTaskSharding/executeShardingTask";

    /**
     * Optional so the bean can start without service discovery; its absence is only reported when
     * a request is actually made.
     */
    @Autowired(required = false)
    private LoadBalancerClient loadBalancerClient;
    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;
    @Autowired
    private AuthenticationJwtTokenService authenticationJwtTokenService;
    @Autowired
    private NebulaToolkitService nebulaToolkitService;
    @Autowired
    private ApplicationContext applicationContext;
    /**
     * A plain, non-load-balanced client, because the URL is built from the concrete URI of the
     * instance already chosen.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    @SuppressWarnings("all")
    @Override
    public void doRequest(DynamicTaskSchedulerVo currentTask) {
        Environment environment = applicationContext.getEnvironment();
        String nacosServiceId = environment.getProperty("spring.cloud.nacos.discovery.service");
        String contextPath = environment.getProperty("server.servlet.context-path");
        Validate.notNull(loadBalancerClient, "无法获取当前应用所在注册中心信息,请检查应用是否已注入注册中心!");

        // Service name precedence is the configured serviceId, then the Nacos discovery service
        // property, then the application name; a blank value counts as missing at each step.
        String serviceId = dynamicTaskProperties.getServiceId();
        if (StringUtils.isBlank(serviceId)) {
            serviceId = nacosServiceId;
        }
        if (StringUtils.isBlank(serviceId)) {
            // 如果已注册中心服务名还是没找到,则采用应用名来获取
            serviceId = dynamicTaskProperties.getApplicationName();
        }
        Validate.notBlank(serviceId, "无法找到当前应用在注册中心服务名");
        // A null result, meaning no instance is known for the name, is rejected on the next line.
        ServiceInstance serviceInstance = this.loadBalancerClient.choose(serviceId);
        Validate.notNull(serviceInstance, "无法找到服务名[%s]在注册中心的节点信息", serviceId);

        String jwt = authenticationJwtTokenService.rebuildJwt();
        HttpHeaders headers = new HttpHeaders();
        headers.add("jwt", jwt);
        headers.add("Content-Type", "application/json");
        // The DTO copy, not the VO itself, becomes the JSON request body.
        DynamicTaskShardingDto shardingDto = nebulaToolkitService.copyObjectByWhiteList(currentTask, DynamicTaskShardingDto.class, LinkedHashSet.class, ArrayList.class);
        HttpEntity<DynamicTaskShardingDto> requestEntity = new HttpEntity<>(shardingDto, headers);

        LOGGER.info("应用程序[{}]租户[{}]分片定时任务[{}]发起执行请求", currentTask.getApplicationName(), currentTask.getAppCode(), currentTask.getTaskCode());
        String url = String.format("%s%s%s", serviceInstance.getUri(), StringUtils.defaultString(contextPath), SHARDING_EXECUTE_URL_PATH);
        // With the default error handler, a 4xx or 5xx reply throws here before the body checks
        // run.
        ResponseEntity<ResponseModel> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, ResponseModel.class);

        ResponseModel responseModel = responseEntity.getBody();
        Validate.notNull(responseModel, "请求定时任务分片异常");
        // A null error message is reported as "未知" so the failure text is never empty.
        Validate.isTrue(responseModel.getSuccess(), "请求定时任务分片发生错误:%s", ObjectUtils.defaultIfNull(responseModel.getErrorMsg(), "未知"));

        LOGGER.info("应用程序[{}]租户[{}]分片定时任务[{}]发起执行结果{}", currentTask.getApplicationName(), currentTask.getAppCode()
                , currentTask.getTaskCode(), JSON.toJSONString(responseModel));
    }
}
