/*
 * Presents the engine context's flags as a future and lets a caller block until the engine thread
 * marks the context completed and notifies this object.
 */
package com.torvevio.platform.saturn.engine;

import com.torvevio.platform.saturn.context.SaturnContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SaturnFutureImpl implements SaturnFuture {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(SaturnFutureImpl.class);

  /**
   * 上下文对象
   */
  private SaturnContext saturnContext;

  public SaturnFutureImpl(SaturnContext saturnContext) {
    this.saturnContext = saturnContext;
  }
  
  @Override
  public SaturnContext getSaturnContext() {
    return saturnContext;
  }

  @Override
  public Boolean isInitiated() {
    return this.saturnContext.getInited();
  }

  @Override
  public Boolean isException() {
    return this.saturnContext.getException();
  }

  @Override
  public String errorMgs() {
    return this.saturnContext.getErrorMgs();
  }

  @Override
  public void waitForCompleted() {
    // Fast path: a finished run returns without taking the monitor.
    if (this.saturnContext.getCompleted()) {
      return;
    }
    synchronized (this) {
      // The loop rechecks the flag after every wakeup, because the engine sets completed before it
      // notifies.
      while (!this.saturnContext.getCompleted()) {
        try {
          this.wait();
        } catch (InterruptedException e) {
          LOGGER.error(e.getMessage(), e);
          // Restores the interrupt flag and returns, so the caller may get control back before the
          // run has completed.
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

}
