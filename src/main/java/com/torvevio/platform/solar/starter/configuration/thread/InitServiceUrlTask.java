/*
 * Wraps one service's URL initialisation as a Runnable so it can run on another thread. The
 * constructor checks that all three collaborators are present, and run hands the discovery client
 * and the service entity to the URL service.
 */
package com.torvevio.platform.solar.starter.configuration.thread;

import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.service.ServiceUrlService;

import org.apache.commons.lang3.Validate;
import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * 初始化接口数据异步任务
 */
public class InitServiceUrlTask implements Runnable {
    private ServiceUrlService serviceUrlService;

    private DiscoveryClient client;

    private ServiceEntity service;

    public InitServiceUrlTask(ServiceUrlService serviceUrlService, DiscoveryClient client, ServiceEntity service) {
        // Each Validate.notNull throws NullPointerException with its message, so a bad task fails
        // at construction, not later on the worker thread.
        Validate.notNull(serviceUrlService, "url服务不能为空！！");
        Validate.notNull(client, "发现客户端不能为空！！");
        Validate.notNull(service, "服务对象不能为空！！！");
        this.client = client;
        this.service = service;
        this.serviceUrlService = serviceUrlService;
    }

    @Override
    public void run() {
        // Any exception from init propagates out of run.
        this.serviceUrlService.init(client, service);
    }
}
