/*
 * Declares a JPA entity on demo_order that owns the relation to CustomerEntity through the
 * customer_id column and holds a required, unique code. Its id comes from UuidOpEntity, which the
 * engine test expects the scan to report as the primary key.
 */
package com.torvevio.platform.saturn.demo.entity;

import com.torvevio.platform.common.entity.UuidOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A scanned test entity: an order that belongs to a customer. */
@Entity
@Table(name = "demo_order")
@SaturnEntity(name = "OrderEntity", description = "订单")
public class OrderEntity extends UuidOpEntity {
  private static final long serialVersionUID = 1L;
  /**
   * No length is given here, which is why the generated impl checks the code length against 255.
   */
  @SaturnColumn(description = "订单编号", nullable = false, unique = true)
  private String code;
  /**
   * The customer_id join column makes this the owning side that CustomerEntity.orders maps by.
   */
  @ManyToOne
  @JoinColumn(name = "customer_id")
  @SaturnColumn(description = "客户")
  @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne, master = true)
  private CustomerEntity customer;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public CustomerEntity getCustomer() {
    return customer;
  }

  public void setCustomer(CustomerEntity customer) {
    this.customer = customer;
  }
}
