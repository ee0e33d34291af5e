package com.torvevio.platform.solar.starter.repository;

import com.torvevio.platform.solar.starter.entity.ServiceUrlTagEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * serviceUrlTag Repository
 */
@Repository("ServiceUrlTagRepository")
public interface ServiceUrlTagRepository extends JpaRepository<ServiceUrlTagEntity, String>, JpaSpecificationExecutor<ServiceUrlTagEntity> {

      /**
       * 根据服务列表查询所有标签
       *
       * @param serviceUrlId
       *          服务列表
       * @return Set<ServiceUrlTagEntity> 返回标签实体集合
       */
      @Query("select sut from ServiceUrlTagEntity sut inner join sut.serviceUrl su where su.id = :serviceUrlId")
      Set<ServiceUrlTagEntity> findByServiceUrl(@Param("serviceUrlId") String serviceUrlId);

      /**
       * <pre>
       * 清除指定服务URL下的所有标签
       * </pre>
       *
       * @param   urlId
       *            服务URL
       */
      @Modifying
      @Query(value = "delete from engine_solar_service_url_tag "
              + "where service_url_id = :urlId", nativeQuery = true)
      void deleteByUrl(@Param("urlId") String urlId);

      /**
       * 清除指定注册表下的所有服务URL标签
       * @param registerId
       *            注册表ID
       */
      @Modifying
      @Query(value = "delete sut from engine_solar_service_url_tag sut inner join engine_solar_service_url su ON su.id = sut.service_url_id inner join engine_solar_service s ON s.id = su.service_id "
              + "where s.register_id = :registerId", nativeQuery = true)
      void deleteByRegister(@Param("registerId") String registerId);
}
