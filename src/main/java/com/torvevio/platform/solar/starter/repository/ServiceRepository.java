package com.torvevio.platform.solar.starter.repository;

import com.torvevio.platform.solar.starter.entity.ServiceEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Service Repository
 */
@Repository("ServiceRepository")
public interface ServiceRepository extends JpaRepository<ServiceEntity, String>, JpaSpecificationExecutor<ServiceEntity> {

      /**
       * 查询指定注册表下的所有服务
       *
       * @param registerId 注册表ID
       * @return 服务
       */
      @Query("select s from ServiceEntity  s inner join s.register r where r.id = :registerId")
      Set<ServiceEntity> findByRegister(@Param("registerId") String registerId);

      /**
       * 查询指定注册表下的所有服务，并一并查询服务URL
       *
       * @param registerId 注册表ID
       * @return 服务
       */
      @Query("select s from ServiceEntity  s inner join fetch s.register r left join fetch s.serviceUrls where r.id = :registerId")
      Set<ServiceEntity> findDetailsByRegister(@Param("registerId") String registerId);

      /**
       *服务id查询
       *
       * @param serviceId 服务id
       * @param registerId 注册ID
       * @return 服务
       */
      @Query("select s from ServiceEntity  s inner join fetch s.register r where r.id = :registerId and s.serviceId=:serviceId")
      ServiceEntity findByServiceIdAndRegisterId(@Param("serviceId")String serviceId,@Param("registerId") String registerId);

      /**
       * <pre>
       *    清除指定注册表下的所有服务记录
       * </pre>
       *
       * @param   registerId
       *            注册表ID
       */
      @Modifying
      @Query(value = "delete s from engine_solar_service s "
              + "where s.register_id = :registerId", nativeQuery = true)
      void deleteByRegister(@Param("registerId") String registerId);
}
