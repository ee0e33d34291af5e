/*
 * Spring Data JPA repository for remote services keyed by String id. It offers a code lookup, a
 * lookup by owning address, id-array counts and a detail fetch, plus methods from
 * RemoteServiceRepositoryCustom.
 */
package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.RemoteServiceEntity;
import com.torvevio.platform.core.repository.internal.RemoteServiceRepositoryCustom;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("RemoteServiceRepository")
public interface RemoteServiceRepository extends JpaRepository<RemoteServiceEntity, String>, JpaSpecificationExecutor<RemoteServiceEntity>, RemoteServiceRepositoryCustom {

  RemoteServiceEntity findByCode(String code);

  /**
   * Matches on the address foreign-key path. An unknown address id gives an empty set, not null.
   */
  @Query("select s from RemoteServiceEntity s where s.remoteServiceAddress.id = :addressId")
  Set<RemoteServiceEntity> findByRemoteServiceAddressId(@Param("addressId") String addressId);

  @Query("select count(s) from RemoteServiceEntity s where s.id in (:ids)")
  int countByIds(@Param("ids") String[] ids);

  /**
   * Loads each service with its address in one query. Ids with no row are simply absent from the
   * list.
   */
  @Query("select distinct s from RemoteServiceEntity s left join fetch s.remoteServiceAddress where s.id in (:ids)")
  List<RemoteServiceEntity> findDetailsByIds(@Param("ids") String[] ids);
}
