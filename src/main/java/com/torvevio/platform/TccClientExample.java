package com.torvevio.platform;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.datasource.configuration.MultiAppConfiguration;
import com.torvevio.platform.tcc.client.annotation.EnableTccTransactional;
import com.torvevio.platform.tcc.client.annotation.TccTransactional;
import com.torvevio.platform.tcc.client.service.TransactionContextService;
import com.torvevio.platform.tcc.client.starter.annotation.EnableTccClient;
import com.torvevio.platform.tcc.client.starter.service.TransactionInstanceProcessService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Import;

/**
 * A short tcc client: one service whose try method joins a tcc transaction, with its commit and
 * cancel services. It talks to the tcc server named in tcc-client.properties (127.0.0.1).
 */
@SpringBootConfiguration
@EnableTccClient
@Import({MultiAppConfiguration.class, TccClientExample.PayService.class, TccClientExample.PayCommitService.class,
    TccClientExample.PayCancelService.class})
public class TccClientExample {

  public static void main(String[] args) {
    new SpringApplicationBuilder(TccClientExample.class)
        .properties("spring.config.name=tcc-client").run(args);
  }

  /**
   * The try: records the order in the transaction context and answers the transaction's id; a
   * non-positive amount fails the try, and the transaction is cancelled.
   */
  @EnableTccTransactional(commitService = PayCommitService.class, cancelService = PayCancelService.class)
  public static class PayService {

    @Autowired
    private TransactionInstanceProcessService transactionInstanceProcessService;

    @Autowired
    private TransactionContextService transactionContextService;

    @TccTransactional
    public String pay(String order, int amount) {
      String uuid = this.transactionInstanceProcessService.get().getUuid();
      JSONObject context = new JSONObject();
      context.put("order", order);
      this.transactionContextService.set(uuid, context);
      if (amount <= 0) {
        throw new IllegalArgumentException(String.format("amount %d for %s is not positive (tcc instance %s)", amount, order, uuid));
      }
      return uuid;
    }
  }

  /** Runs when the transaction commits; its answer is kept in the context under "pay(java.lang.String,int)". */
  public static class PayCommitService {

    public String pay(String order, int amount) {
      return "paid " + order + " " + amount;
    }
  }

  /** Runs when the transaction is cancelled; its answer is kept in the context under "pay(java.lang.String,int)". */
  public static class PayCancelService {

    public String pay(String order, int amount) {
      return "refunded " + order + " " + amount;
    }
  }
}
