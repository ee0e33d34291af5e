/*
 * Registers the client-side TCC services as Spring beans, reading the application name once into
 * group and passing it to the health, instance and task services. UuidGenerationService and
 * NotifyService are created only when the context holds no bean of that type. The other services
 * take those two as parameters, so an application-supplied replacement reaches all of them.
 * NotifyService wraps the priority notify queue bean declared in TccClientConfig. The task service
 * also depends on the instance and context services, so Spring must build those two first.
 */
package com.torvevio.platform.tcc.client.starter.configuration;

import com.torvevio.platform.tcc.client.service.ClientActivityHealthService;
import com.torvevio.platform.tcc.client.service.TransactionContextService;
import com.torvevio.platform.tcc.client.service.TransactionInstanceService;
import com.torvevio.platform.tcc.client.service.TransactionTaskService;
import com.torvevio.platform.tcc.client.service.internal.ClientActivityHealthServiceImpl;
import com.torvevio.platform.tcc.client.service.internal.NotifyServiceImpl;
import com.torvevio.platform.tcc.client.service.internal.TransactionContextServiceImpl;
import com.torvevio.platform.tcc.client.starter.service.TransactionInstanceProcessService;
import com.torvevio.platform.tcc.client.starter.service.internal.TransactionInstanceProcessServiceImpl;
import com.torvevio.platform.tcc.client.starter.service.internal.TransactionInstanceServiceImpl;
import com.torvevio.platform.tcc.client.starter.service.internal.TransactionTaskServiceImpl;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.AbstractNotify;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;
import com.torvevio.platform.tcc.common.service.NotifyService;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;
import com.torvevio.platform.tcc.common.service.internal.UuidGenerationServiceImpl;
import com.torvevio.platform.tcc.common.tenancy.TenancyProducer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ServiceConfig {
    /**
     * Resolved from spring.application.name when this configuration is created; without that
     * property the placeholder cannot be resolved and startup fails.
     */
    @Value("${spring.application.name}")
    private String group;
    @Bean
    @ConditionalOnMissingBean
    public UuidGenerationService getUuidGenerationService() {
        return new UuidGenerationServiceImpl();
    }
    @Bean
    @ConditionalOnMissingBean
    public NotifyService getNotifyService(PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> notifyMappingQueue) {
        return new NotifyServiceImpl(notifyMappingQueue);
    }
    /**
     * Registered unconditionally, unlike the two beans above; it receives whatever TenancyProducer
     * bean exists, which TenancyConfig declares as a SimpleTenancyProducer.
     */
    @Bean
    public ClientActivityHealthService getClientActivityHealthService(TenancyProducer tenancyProducer) {
        return new ClientActivityHealthServiceImpl(tenancyProducer, group);
    }
    @Bean
    public TransactionInstanceService getTransactionInstanceServiceImpl(
            UuidGenerationService uuidGenerationService,
            NotifyService notifyService) {
        return new TransactionInstanceServiceImpl(uuidGenerationService, notifyService, group);
    }
    @Bean
    public TransactionTaskService getTransactionTaskService(
            UuidGenerationService uuidGenerationService,
            TransactionInstanceService transactionInstanceService,
            TransactionContextService transactionContextService,
            NotifyService notifyService) {
        // The instance service is not a constructor argument and is attached by the setter on the
        // next line, so tts is only fully wired once that call has run.
        TransactionTaskServiceImpl tts = new TransactionTaskServiceImpl(notifyService, uuidGenerationService, transactionContextService, group);
        tts.setTransactionInstanceService(transactionInstanceService);
        return tts;
    }
    @Bean
    public TransactionContextService getTransactionContextService(
            UuidGenerationService uuidGenerationService,
            NotifyService notifyService) {
        // Unlike the instance and task services, the context service is built without group.
        return new TransactionContextServiceImpl(notifyService, uuidGenerationService);
    }

    @Bean
    public TransactionInstanceProcessService getTransactionInstanceProcessService(){
        // Has no constructor dependencies; the interceptor uses this bean to check, read and clear
        // the per-request process.
        return new TransactionInstanceProcessServiceImpl();
    }
}
