package com.torvevio.platform.solar.starter.repository;

import com.torvevio.platform.solar.starter.entity.ServiceRelationEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * ServiceRelation Repository
 */
@Repository("ServiceRelationRepository")
public interface ServiceRelationRepository extends JpaRepository<ServiceRelationEntity, String>, JpaSpecificationExecutor<ServiceRelationEntity> {

      /**
       * 查询指定注册表下的所有服务依赖关系
       * 
       * @param registerId
       *            注册表ID
       * @return 服务引用关系
       */
      @Query("select sr from ServiceRelationEntity sr inner join sr.register r where r.id = :registerId order by sr.id asc")
      Set<ServiceRelationEntity> findByRegister(@Param("registerId") String registerId);

      /**
       * 查询指定服务下的父链或者子链
       * 
       * @param serviceId
       *            指定的服务实体
       * @return Set {@link ServiceRelationEntity}
       */
      @Query("select sr from ServiceRelationEntity sr inner join sr.parent srp inner join sr.child src where srp.id = :serviceId or src.id = :serviceId")
      Set<ServiceRelationEntity> findByParentOrChild(@Param("serviceId") String serviceId);

      /**
       * <pre>
       *    查询指定注册表下的所有服务依赖记录，并将相关实体一并查询出来
       * </pre>
       * 
       * @param registerId
       *            注册表ID
       * @return 服务引用关系
       */
      @Query("select sr from ServiceRelationEntity sr inner join fetch sr.parent inner join fetch sr.child inner join fetch sr.register r where r.id=:registerId")
      Set<ServiceRelationEntity> findDetailsByRegisterId(@Param("registerId") String registerId);

      
      /**
       * <pre>
       *    清除指定注册表下的所有服务依赖关系
       * </pre>
       * 
       * @param registerId
       *            注册表ID
       */
      @Modifying
      @Query(value = "delete sr from engine_solar_service_relation sr "
    		  + "where sr.register_id = :registerId", nativeQuery = true)
      void deleteByRegister(@Param("registerId") String registerId);
}
