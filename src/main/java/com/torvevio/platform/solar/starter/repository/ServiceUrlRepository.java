package com.torvevio.platform.solar.starter.repository;

import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * serviceUrl Repository
 */
@Repository("ServiceUrlRepository")
public interface ServiceUrlRepository extends JpaRepository<ServiceUrlEntity, String>, JpaSpecificationExecutor<ServiceUrlEntity> {

      /**
       * 获取指定服务下所有服务列表
       * @param serviceId 服务id
       * @return 服务列表信息
       */
      @Query("select su from ServiceUrlEntity su inner join su.service s left join fetch su.tags sut where s.id = :serviceId")
      Set<ServiceUrlEntity> findDetailsByService(@Param("serviceId") String serviceId);

      /**
       * 获取指定服务下的 服务列表
       * @param serviceId
       *          服务的主键
       * @return  Set 返回结果集合 {@link ServiceUrlEntity}
       */
      @Query("select su from ServiceUrlEntity su inner join su.service s where s.id = :serviceId")
      Set<ServiceUrlEntity> findByService(@Param("serviceId") String serviceId);

      /**
       * 根据主键，获取详细信息（含参数）
       * @param id
       *          服务列表的主键
       * @return  ServiceUrlEntity 返回服务列表实体
       */
      @Query("select su from ServiceUrlEntity su left join fetch su.parameters sup left join fetch su.tags sut where su.id = :id")
      ServiceUrlEntity findDetailsById(@Param("id") String id);

      /**
       * 获取指定服务下，父对象为指定服务列表下的所有子服务列表
       * @param parentServiceId
       *          指定父服务的主键
       * @param childServiceId
       *          指定子服务的主键
       * @return  返回父子服务列表结果
       */
      @Query("select su from ServiceUrlEntity su inner join fetch su.parents sup inner join fetch su.service sus inner join fetch sup.service sups "
    		  + "where sus.id = :childServiceId and sups.id = :parentServiceId")
      Set<ServiceUrlEntity> findByParentServiceAndChildService(@Param("parentServiceId") String parentServiceId,@Param("childServiceId") String childServiceId);

      /**
       * 根据registerId、serviceId、method、path查询
       *
       * @param registerId
       *          注册表id
       * @param serviceId
       *          服务id
       * @param method
       *          方法
       * @param path
       *           路径
       * @return   ServiceUrlEntity 返回服务列表实体
       */
      @Query("select distinct esu from ServiceUrlEntity esu inner join fetch esu.service es inner join fetch es.register r where r.id=:registerId and es.serviceId=:serviceId and esu.path=:path and esu.method=:method ")
      ServiceUrlEntity findByRegisterIdAndServiceIdAndServiceAndMethodAndPath(@Param("registerId") String registerId,@Param("serviceId") String serviceId,@Param("method") String method,@Param("path") String path);

      /**
       * <pre>
       * 查询指定注册表下的所有服务URL
       * </pre>
       *
       * @param registerId
       *          注册表id
       * @return Set<ServiceUrlEntity>
       */
      @Query("select su from ServiceUrlEntity su inner join su.service s inner join s.register r where r.id = :registerId")
      Set<ServiceUrlEntity> findByRegister(@Param("registerId") String registerId);

      /**
       * 清除指定注册表下的所有服务列表依赖记录
       * @param registerId
       *          注册表ID
       */
      @Modifying
      @Query(value = "delete ssum from engine_solar_service_url_mapping ssum inner join engine_solar_service_url su ON su.id = ssum.parent_id inner join engine_solar_service s ON s.id = su.service_id "
              + "where s.register_id = :registerId", nativeQuery = true)
      void deleteUrlMappingByRegister(@Param("registerId") String registerId);

      /**
       * <pre>
       *    清除指定注册表下的所有服务URL
       * </pre>
       *
       * @param registerId
       *          注册表ID
       */
      @Modifying
      @Query(value = "delete su from engine_solar_service_url su inner join engine_solar_service s ON s.id = su.service_id "
              + "where s.register_id = :registerId", nativeQuery = true)
      void deleteByRegister(@Param("registerId") String registerId);
}
