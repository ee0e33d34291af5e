/*
 * Wires the client's network side. It declares a notify queue ordered by request time and an
 * inbound handler built from that queue and the join-point holder. A channel initializer is then
 * built around whichever inbound handler is present. Component scanning covers the whole
 * com.torvevio.platform.tcc.client package, including this starter.
 */
package com.torvevio.platform.tcc.client.starter.configuration;

import com.torvevio.platform.tcc.client.network.SocketTccInboundHandler;
import com.torvevio.platform.tcc.client.starter.service.init.SpringAspectJoinPoinContentHolder;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.AbstractNotify;
import com.torvevio.platform.tcc.common.network.AbstractTccInboundHandler;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;
import com.torvevio.platform.tcc.common.network.SocketTccChannelInitializer;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
@EnableAutoConfiguration
@ComponentScan(basePackages = {"com.torvevio.platform.tcc.client"})
public class TccClientConfig {

  // Takes the AbstractTccInboundHandler bean; because the default handler is prototype-scoped,
  // this singleton initializer is given its own handler instance.
  @Bean
  public SocketTccChannelInitializer getSocketTccChannelInitializer(AbstractTccInboundHandler socketTccInboundHandler) {
    return new SocketTccChannelInitializer(socketTccInboundHandler);
  }

  @Bean
  public PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> getPriorityNotifyBlockingMapQueue() {
    // 按请求时间先后排序通知
    PriorityNotifyBlockingMapQueue priorityNotifyBlockingMapQueue = new PriorityNotifyBlockingMapQueue(
        new Comparator<AbstractNotify>() {
          @Override
          public int compare(AbstractNotify resource, AbstractNotify target) {
            LocalDateTime resourceRequestTime = resource.getRequestTime();
            LocalDateTime targetRequestTime = target.getRequestTime();
            // The result is resource time minus target time in milliseconds, so earlier requests
            // sort first: if resource was requested 250 ms before target, compare returns -250 and
            // resource is placed ahead.
            Duration duration = Duration.between(targetRequestTime, resourceRequestTime);
            return (int) duration.toMillis();
          }
        }
    );
    return priorityNotifyBlockingMapQueue;
  }

  // Prototype scope makes Spring create a new handler for each injection point, and the condition
  // lets an application-defined handler replace this default.
  @Bean
  @Scope("prototype")
  @ConditionalOnMissingBean(AbstractTccInboundHandler.class)
  public AbstractTccInboundHandler getTccInboundHandler(
      SpringAspectJoinPoinContentHolder joinPoinContentHolder,
      PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> priorityNotifyBlockingMapQueue) {

    return new SocketTccInboundHandler(joinPoinContentHolder, priorityNotifyBlockingMapQueue);
  }
}
