/*
 * Declares a JPA entity on demo_customer that the Saturn scanner also reads, holding a required
 * name, a form instance column and the inverse side of the order relation. The engine test scans
 * it together with OrderEntity and compiles the code generated for it against
 * CustomerEntityRepository.
 */
package com.torvevio.platform.saturn.demo.entity;

import com.torvevio.platform.common.entity.UuidOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/** A scanned test entity: a customer with its orders; formInstanceId makes it a main form. */
@Entity
@Table(name = "demo_customer")
@SaturnEntity(name = "CustomerEntity", description = "客户")
public class CustomerEntity extends UuidOpEntity {
  private static final long serialVersionUID = 1L;
  /**
   * nullable false marks the name as required in the Saturn model.
   */
  @SaturnColumn(description = "客户名称", nullable = false)
  private String name;
  @SaturnColumn(description = "表单实例")
  private String formInstanceId;
  /**
   * mappedBy customer names OrderEntity.customer in both the JPA and the Saturn annotation, so
   * renaming that field means updating both here.
   */
  @OneToMany(mappedBy = "customer")
  @SaturnColumn(description = "订单")
  @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany, mappedBy = "customer")
  private Set<OrderEntity> orders;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFormInstanceId() {
    return formInstanceId;
  }

  public void setFormInstanceId(String formInstanceId) {
    this.formInstanceId = formInstanceId;
  }

  public Set<OrderEntity> getOrders() {
    return orders;
  }

  public void setOrders(Set<OrderEntity> orders) {
    this.orders = orders;
  }
}
