/*
 * Spring MVC interceptor that ties an incoming request to an existing TCC instance. For a request
 * carrying a tcc-instance header, it first rejects a thread that already holds a process and then
 * checks the id against TransactionInstanceService. It then stores a TccTransactionInstanceProcess
 * marked as not created locally, with cycles reset to zero. postHandle and afterCompletion both
 * clear that process, so the instance is not left bound to the thread after the request.
 */
package com.torvevio.platform.tcc.client.starter.interceptor;

import com.torvevio.platform.tcc.client.service.TransactionInstanceService;
import com.torvevio.platform.tcc.client.starter.service.TransactionInstanceProcessService;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * Binds the TCC instance named in the tcc-instance header to the current thread for the request,
 * and releases it in postHandle, or in afterCompletion when postHandle is skipped.
 */
@Component(value = "TccTransactionInstanceInterceptor")
public class TccTransactionInstanceInterceptor implements HandlerInterceptor {

  @Autowired
  private TransactionInstanceProcessService transactionInstanceProcessService;
  @Autowired
  private TransactionInstanceService transactionInstanceService;
  private static final Logger LOGGER = LoggerFactory.getLogger(TccTransactionInstanceInterceptor.class);
  private static final String HEAD_NAME = "tcc-instance";

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
    String tccInstance = request.getHeader(HEAD_NAME);
    if (StringUtils.isBlank(tccInstance)) {
      // Requests without the header, or with only whitespace in it, pass through and no process is
      // created.
      return true;
    }
    // The header is already known to be non-blank here, so this only fails when the thread still
    // holds a process; the request is then rejected before any lookup.
    if (transactionInstanceProcessService.hasProcess() && !StringUtils.isBlank(tccInstance)) {
//      线程上下文中存在已绑定的实例，且当前再进行一次实例信息注册，这个属于紊乱，应该立刻抛出异常
//      注意，也有一种可能性，在tcc事务中，绑定实例信息的时候，已经将整个的tcc事务链路信息都给注册完毕，理论上
//      不应该在此处再进过该拦截器。
      throw new IllegalArgumentException("当前进程上下文中已发现正在工作的tcc事务实例信息，这一般是因为技术问题导致的，请联系管理员!!");
    }

    TransactionInstance transactionInstance = transactionInstanceService.findByUuid(tccInstance);
    // An id that findByUuid does not find makes Validate throw a NullPointerException with this
    // message, so the handler never runs.
    Validate.notNull(transactionInstance, "未在tcc集群中发现指定的tcc事务信息，请检查!!");
    LOGGER.info("拦截到的http请求中含有tcc事务实例信息{}，本地tcc事务过程被拦截器托管!! local create = false", tccInstance);
    // The returned process is given cycles 0, localCreate false and the header id, recording that
    // this instance was not created by the local node.
    TccTransactionInstanceProcess tccTransactionInstanceProcess = transactionInstanceProcessService.getAndCreate(false);
    tccTransactionInstanceProcess.setCycles(0);
    tccTransactionInstanceProcess.setLocalCreate(false);
    tccTransactionInstanceProcess.setUuid(tccInstance);
    return true;
  }

  @Override
  public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView)
      throws Exception {
    if (!transactionInstanceProcessService.hasProcess()){
      return;
    }
    // The process is read before clear so its uuid can still be logged.
    TccTransactionInstanceProcess process = transactionInstanceProcessService.get();
    transactionInstanceProcessService.clear();
    LOGGER.info("本地tcc事务过程结束{}", process.getUuid());
  }

  @Override
  public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
      throws Exception {
    // postHandle is skipped when the handler throws, so the process is cleared here as well.
    if (transactionInstanceProcessService.hasProcess()) {
      transactionInstanceProcessService.clear();
    }
  }
}
