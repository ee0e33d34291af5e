/*
 * Starts the TCC network client at startup. init builds a socket client from the configured server
 * IPs and ports, uses the application name as the client group, and attaches the shared notify
 * mapping queue. It then hands the built proxy to a one-thread executor so that the client runs in
 * the background. The inbound handler is not injected here; it is fetched from the Spring context
 * whenever the client asks for it.
 */
package com.torvevio.platform.tcc.client.starter.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.tcc.client.network.SocketTccClient;
import com.torvevio.platform.tcc.client.network.SocketTccClientBuilder;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.AbstractNotify;
import com.torvevio.platform.tcc.common.network.AbstractTccInboundHandler;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * @comments TCC客户端创建
 * @fileName: TccClientProcess.java
 */
@Component("TccClientProcess")
public class TccClientProcess implements InitProcessService {

    @Autowired
    private ApplicationContext applicationContext;
    /**
     * Spring splits a comma-separated property value into this array, and the whole array is
     * passed to the builder.
     */
    @Value("${tcc.client.serverPorts}")
    private Integer[] serverPorts;
    @Value("${tcc.client.serverIps}")
    private String[] serverIps;
    @Value("${spring.application.name}")
    private String group;
    @Autowired
    private PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> notifyMappingQueue;

    @Override
    public boolean doProcess() {
        return true;
    }

    /**
     * <p>
     * 客户端初始化
     * </p>
     */
    @Override
    public void init() {
        final SocketTccClientBuilder builder = new SocketTccClientBuilder();
        SocketTccClientBuilder.SocketTccClientProxy socketTccClientProxy = builder
                .setHandlerInitializer(new SocketTccClient.TccInboundHandlerInitializer() {

                    @Override
                    public AbstractTccInboundHandler getTccInboundHandler() {
                        // This is a lookup by type on every call, so exactly one
                        // AbstractTccInboundHandler bean must exist or getBean throws.
                        return applicationContext
                                .getBean(AbstractTccInboundHandler.class);
                    }
                }).setClientGroup(this.group).setPorts(this.serverPorts).setServerIp(this.serverIps)
                .setNotifyMappingQueue(this.notifyMappingQueue).build();

        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread currentThread = new Thread(r, "tcc_client_system_daemon_thread");
                // A daemon thread lets the JVM exit even while the client loop is still running.
                currentThread.setDaemon(true);
                return currentThread;
            }
        };
        // Core and maximum size are both 1, so the keep-alive time never removes the single
        // thread; the queue holds up to 10 waiting tasks.
        final ExecutorService tccClientSystem = new ThreadPoolExecutor(1, 1, 10000, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(10), threadFactory);
        // execute returns at once, so init does not wait for the client to connect.
        tccClientSystem.execute(socketTccClientProxy);

    }
}
