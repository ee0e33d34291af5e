/*
 * Gives the generated customer service a JPA repository over CustomerEntity keyed by a String id,
 * with one detail query.
 */
package com.torvevio.platform.saturn.demo.repository;

import com.torvevio.platform.saturn.demo.entity.CustomerEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/** The repository the generated CustomerEntityServiceImpl expects beside the scanned entity. */
public interface CustomerEntityRepository extends JpaRepository<CustomerEntity, String> {

  /**
   * The left fetch join loads the orders in the same query and still returns a customer that has
   * none; Spring Data returns null when no row has the id.
   */
  @Query("select c from CustomerEntity c left join fetch c.orders where c.id = :id")
  CustomerEntity findDetailsById(@Param("id") String id);
}
