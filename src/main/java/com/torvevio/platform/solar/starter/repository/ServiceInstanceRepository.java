package com.torvevio.platform.solar.starter.repository;

import com.torvevio.platform.solar.starter.entity.ServiceInstanceEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * ServiceInstance repository
 */
@Repository("ServiceInstanceRepository")
public interface ServiceInstanceRepository extends JpaRepository<ServiceInstanceEntity, String>, JpaSpecificationExecutor<ServiceInstanceEntity> {

      /**
       * 查询指定服务下的所有实例
       * @param serviceId 服务id
       * @return ServiceInstanceEntity
       */
      @Query("select si from ServiceInstanceEntity si inner join si.service s where s.id = :serviceId")
      Set<ServiceInstanceEntity> findByService(@Param("serviceId")String serviceId);

      /**
       * <pre>
       *    清除指定注册表下的所有服务实例记录
       * </pre>
       *
       * @param   registerId
       *            注册表ID
       */
      @Modifying
      @Query(value = "delete si from engine_solar_service_instance si inner join engine_solar_service  s ON s.id = si.service_id inner join engine_solar_register r ON r.id = s.register_id " +
              "where r.id = :registerId", nativeQuery = true)
      void deleteByRegister(@Param("registerId") String registerId);
}
