package com.torvevio.platform;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.datasource.configuration.MultiAppConfiguration;
import com.torvevio.platform.tcc.client.annotation.EnableTccTransactional;
import com.torvevio.platform.tcc.client.annotation.TccTransactional;
import com.torvevio.platform.tcc.client.service.TransactionContextService;
import com.torvevio.platform.tcc.client.service.TransactionInstanceService;
import com.torvevio.platform.tcc.client.starter.annotation.EnableTccClient;
import com.torvevio.platform.tcc.client.starter.service.TransactionInstanceProcessService;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;
import com.torvevio.platform.tcc.common.pojo.TransactionInstanceStatus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;

/**
 * A short tcc client: one service whose try method joins a tcc transaction, with its commit and
 * cancel services. It talks to the tcc server named in tcc-client.properties (127.0.0.1). Its start
 * pays once (the transaction commits) and once with amount 0 (it is cancelled), prints each
 * transaction's id and outcome as the server tells them, and ends.
 */
@SpringBootConfiguration
@EnableTccClient
@Import({MultiAppConfiguration.class, TccClientExample.PayService.class, TccClientExample.PayCommitService.class,
    TccClientExample.PayCancelService.class})
public class TccClientExample {

  public static void main(String[] args) throws InterruptedException {
    ConfigurableApplicationContext context = new SpringApplicationBuilder(TccClientExample.class)
        .properties("spring.config.name=tcc-client").run(args);
    PayService payService = context.getBean(PayService.class);
    String committed = payService.pay("order-1", 10);
    String cancelled;
    try {
      cancelled = payService.pay("order-2", 0);
    } catch (IllegalArgumentException e) {
      cancelled = e.getMessage().replaceAll(".*tcc instance (\\S+)\\)$", "$1");
    }
    System.out.println(outcome(context, committed));
    System.out.println(outcome(context, cancelled));
    System.exit(SpringApplication.exit(context));
  }

  /** Asks the server until the transaction is done: its id, status and the answer of its commit or cancel service. */
  private static String outcome(ConfigurableApplicationContext context, String uuid) throws InterruptedException {
    TransactionInstanceService instances = context.getBean(TransactionInstanceService.class);
    TransactionInstance instance = instances.findByUuid(uuid);
    for (int wait = 0; wait < 120 && (instance == null || instance.getStatus() != TransactionInstanceStatus.SUCCESS_DONE
        && instance.getStatus() != TransactionInstanceStatus.FAIL_DONE); wait++) {
      Thread.sleep(500);
      instance = instances.findByUuid(uuid);
    }
    JSONObject answers = context.getBean(TransactionContextService.class).findByInstanceId(uuid);
    return String.format("tcc transaction %s: %s, %s", uuid, instance == null ? null : instance.getStatus(),
        answers == null ? null : answers.getString("pay(java.lang.String,int)"));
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
