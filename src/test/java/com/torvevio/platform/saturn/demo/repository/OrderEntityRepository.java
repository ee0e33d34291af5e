/*
 * Gives the generated order service JPA access over OrderEntity keyed by a String id: detail loads
 * that fetch the customer, a lookup by customer id and a derived lookup by code.
 */
package com.torvevio.platform.saturn.demo.repository;

import com.torvevio.platform.saturn.demo.entity.OrderEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** The repository the generated OrderEntityServiceImpl expects beside the scanned entity. */
public interface OrderEntityRepository extends JpaRepository<OrderEntity, String> {

  /**
   * The left join keeps an order that has no customer, and its customer is loaded in the same
   * query.
   */
  @Query("select o from OrderEntity o left join fetch o.customer where o.id = :id")
  OrderEntity findDetailsById(@Param("id") String id);

  /**
   * The where clause on c.id drops orders with no customer despite the left join, and returns an
   * empty set when none match.
   */
  @Query("select o from OrderEntity o left join fetch o.customer c where c.id = :customer")
  Set<OrderEntity> findDetailsByCustomer(@Param("customer") String customer);

  /**
   * The query is derived from the method name; since code is declared unique, at most one order
   * matches.
   */
  OrderEntity findByCode(String code);
}
