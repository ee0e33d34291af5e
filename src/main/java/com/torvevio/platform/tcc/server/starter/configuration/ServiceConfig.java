/*
 * Builds the server's service layer from repository, tenancy and queue beans defined elsewhere.
 * The transaction context and client-health services are plain singletons. The task service is
 * created from those two and the task repository. The transaction instance service is then
 * assembled from all of these and registered back on the task service, which closes the loop
 * between the two. The notify service combines the health service with the shared priority notify
 * queue.
 */
package com.torvevio.platform.tcc.server.starter.configuration;

import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.AbstractNotify;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;
import com.torvevio.platform.tcc.common.service.NotifyService;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;
import com.torvevio.platform.tcc.common.service.internal.UuidGenerationServiceImpl;
import com.torvevio.platform.tcc.common.tenancy.TenancyProducer;
import com.torvevio.platform.tcc.server.repository.TransactionContextRepository;
import com.torvevio.platform.tcc.server.repository.TransactionInstanceRepository;
import com.torvevio.platform.tcc.server.repository.TransactionTaskRepository;
import com.torvevio.platform.tcc.server.service.ClientActivityHealthService;
import com.torvevio.platform.tcc.server.service.TransactionContextService;
import com.torvevio.platform.tcc.server.service.TransactionTaskService;
import com.torvevio.platform.tcc.server.service.internal.ClientActivityHealthServiceImpl;
import com.torvevio.platform.tcc.server.service.internal.NotifyServiceImpl;
import com.torvevio.platform.tcc.server.service.internal.TransactionContextServiceImpl;
import com.torvevio.platform.tcc.server.service.internal.TransactionTaskServiceImpl;
import com.torvevio.platform.tcc.server.starter.service.ext.TransactionInstanceExtService;
import com.torvevio.platform.tcc.server.starter.service.ext.TransactionInstanceExtServiceImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 服务层配置
 */
@Configuration
public class ServiceConfig {
    /**
     * UUID的定制化service实现的配置
     * 
     * @return
     */
    @Bean
    @ConditionalOnMissingBean
    public UuidGenerationService getUuidGenerationService(){
        // Created only if the application registers no other UuidGenerationService. A custom
        // implementation therefore replaces this one wherever the type is injected, including in
        // NotifyMappingConsumer and the instance service.
        return new UuidGenerationServiceImpl();
    }
    
    /**
     * 通知服务的实现
     * 
     * @return
     */
    @Bean
    @ConditionalOnMissingBean
    public NotifyService getNotifyService(
        ClientActivityHealthService clientActivityHealthService,
        PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> notifyMappingQueue
    ){
        // Created only when no other NotifyService exists. It receives the same singleton priority
        // queue that TccServerConfig defines and that the inbound handler and
        // NotifyMappingConsumer are given, so all of them operate on one queue instance.
        return new NotifyServiceImpl(clientActivityHealthService, notifyMappingQueue);
    }
    
    /**
     * 事务上下文的实现service
     * 
     * @param transactionContextRepository
     * @return
     */
    @Bean
    public TransactionContextService getTccContextService(TransactionContextRepository transactionContextRepository){
        return new TransactionContextServiceImpl(transactionContextRepository);
    }
    
    /**
     * 客户端活动检查
     * 
     * @param tenancyProducer
     * @return
     */
    @Bean
    public ClientActivityHealthService getClientActivityHealthService(TenancyProducer tenancyProducer){
        return new ClientActivityHealthServiceImpl(tenancyProducer);
    }
    
    /**
     * 配置事务实例服务
     * 
     * @param idGenerationService
     * @param transactionTaskService
     * @return
     */
    @Bean
    public TransactionInstanceExtService getTransactionInstanceService(
        UuidGenerationService idGenerationService, 
        TransactionTaskService transactionTaskService, 
        TransactionContextService tccContextService,
        ClientActivityHealthService clientActivityHealthService,
        TransactionInstanceRepository transactionInstanceRepository,
        UuidGenerationService uuidGenerationService,
        NotifyService notifyService
    ){
        // Both idGenerationService and uuidGenerationService are resolved by type to a
        // UuidGenerationService bean. With the single default bean, the implementation gets the
        // same instance in both constructor slots.
        TransactionInstanceExtService transactionInstanceService = new TransactionInstanceExtServiceImpl(
            idGenerationService, 
            transactionTaskService, 
            tccContextService, 
            transactionInstanceRepository, 
            clientActivityHealthService,
            uuidGenerationService,
            notifyService
        );
        // The task service takes no instance service in its constructor, so the reference is set
        // here once both objects exist. This avoids a constructor cycle, because the instance
        // service itself needs the task service. Without this line, the task service would hold no
        // link to the instance service.
        transactionTaskService.setTransactionInstanceService(transactionInstanceService);
        return transactionInstanceService;
    }
    
    /**
     * 事务任务服务
     * 
     * @param tccContextService
     * @param clientActivityHealthService
     * @param transactionTaskRepository
     * @return
     */
    @Bean
    public TransactionTaskService getTransactionTaskService(
        TransactionContextService tccContextService, 
        ClientActivityHealthService clientActivityHealthService,
        TransactionTaskRepository transactionTaskRepository
    ){
        // Built without the instance service; that link is added by the setter call in
        // getTransactionInstanceService.
        return new TransactionTaskServiceImpl(tccContextService, clientActivityHealthService, transactionTaskRepository);
    }
}
