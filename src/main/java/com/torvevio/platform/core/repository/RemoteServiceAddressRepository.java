/*
 * Spring Data JPA repository for remote service addresses keyed by String id. It combines derived
 * lookups, specification queries, methods from RemoteServiceAddressRepositoryCustom, and JPQL
 * count and fetch queries over id arrays.
 */
package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;
import com.torvevio.platform.core.repository.internal.RemoteServiceAddressRepositoryCustom;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("RemoteServiceAddressRepository")
public interface RemoteServiceAddressRepository extends JpaRepository<RemoteServiceAddressEntity, String>, JpaSpecificationExecutor<RemoteServiceAddressEntity>, RemoteServiceAddressRepositoryCustom {

  /**
   * A derived query on code. Spring Data returns null when no row matches and throws when more
   * than one does.
   */
  RemoteServiceAddressEntity findByCode(String code);

  RemoteServiceAddressEntity findByAlias(String alias);

  List<RemoteServiceAddressEntity> findByAddressStatus(Integer addressStatus);

  @Query("select count(a) from RemoteServiceAddressEntity a where a.id in (:ids)")
  int countByIds(@Param("ids") String[] ids);

  /**
   * The fetch join loads each address's remoteServices in one query. Distinct folds the repeated
   * rows it yields back to one address each.
   */
  @Query("select distinct a from RemoteServiceAddressEntity a left join fetch a.remoteServices where a.id in (:ids)")
  List<RemoteServiceAddressEntity> findDetailsByIds(@Param("ids") String[] ids);
}
