package com.torvevio.platform.solar.starter.repository;

import com.torvevio.platform.solar.starter.entity.ServiceUrlParameterEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * serviceUrlParameter Repository
 */
@Repository("ServiceUrlParameterRepository")
public interface ServiceUrlParameterRepository extends JpaRepository<ServiceUrlParameterEntity, String>, JpaSpecificationExecutor<ServiceUrlParameterEntity> {

      /**
       * 查询指定服务列表下的所有服务参数
       *
       * @param serviceUrlId
       *          指定服务列表
       * @return 服务参数列表
       */
      @Query("select sup from ServiceUrlParameterEntity sup inner join sup.serviceUrl su where su.id = :serviceUrlId")
      Set<ServiceUrlParameterEntity> findByServiceUrl(@Param("serviceUrlId") String serviceUrlId);

      /**
       * <pre>
       *    清除指定服务URL下的所有URL参数
       * </pre>
       *
       * @param   urlId
       *            服务URL
       */
      @Modifying
      @Query(value = "delete from engine_solar_service_url_parameter "
              + "where service_url_id = :urlId", nativeQuery = true)
      void deleteByUrl(@Param("urlId") String urlId);

      /**
       * <pre>
       *    清除指定注册表下的所有服务URL参数
       * </pre>
       *
       * @param   registerId
       *            注册表ID
       */
      @Modifying
      @Query(value = "delete sup from engine_solar_service_url_parameter sup inner join engine_solar_service_url su ON su.id = sup.service_url_id inner join engine_solar_service s ON s.id = su.service_id "
              + "where s.register_id = :registerId", nativeQuery = true)
      void deleteByRegister(@Param("registerId") String registerId);
}
