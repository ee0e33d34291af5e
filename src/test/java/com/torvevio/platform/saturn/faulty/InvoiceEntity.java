/*
 * Declares a plain class with no JPA mapping, scanned only by the engine test's faulty-package
 * run. Its customer field refers to another scanned entity without a relation annotation, and the
 * scan has to report that field by name.
 */
package com.torvevio.platform.saturn.faulty;

import com.torvevio.platform.saturn.demo.entity.CustomerEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

/** A scanned test entity with a mistake: a relation field without @SaturnColumnRelation. */
@SaturnEntity(name = "InvoiceEntity", description = "发票")
public class InvoiceEntity {
  /**
   * The key is marked here with pkColumn because, unlike the demo entities, this class does not
   * extend UuidOpEntity.
   */
  @SaturnColumn(description = "主键", pkColumn = true)
  private String id;
  @SaturnColumn(description = "客户")
  private CustomerEntity customer;

  public String getId() {
    return id;
  }

  public CustomerEntity getCustomer() {
    return customer;
  }
}
