/*
 * Spring Data JPA repository for the trace records of service URL calls. The JPQL reads fetch a
 * URL's traces together with each trace's root trace and that root's URL, newest call first; they
 * also find the traces with no parent, count the traces of one trace ID inside one register, and
 * list the traces of one service. The two native statements work per register through a join on
 * the service table. One clears the parent and root links of every trace under the register; the
 * other deletes those traces.
 */
package com.torvevio.platform.solar.starter.repository;

import com.torvevio.platform.solar.starter.entity.ServiceUrlTraceEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 微服务访问Url对应关联信息表 CrudRepository
 * 
 */
@Repository("ServiceUrlTraceRepository")
public interface ServiceUrlTraceRepository extends JpaRepository<ServiceUrlTraceEntity, String>, JpaSpecificationExecutor<ServiceUrlTraceEntity> {

	/**
	 * 根据当期URL查询详细分布
	 * 
	 * @param urlId
	 *            当期URL的ID
	 */
	@Query("select sut from ServiceUrlTraceEntity sut inner join fetch sut.serviceUrl su left join fetch sut.rootTrace sutrt left join fetch sutrt.serviceUrl sutrtsu where su.id = :urlId order by sut.callTime desc")
	Set<ServiceUrlTraceEntity> findDetailsByUrl(@Param("urlId") String urlId);

	/**
	 * 查找跟Span
	 */
	@Query("select t from ServiceUrlTraceEntity t where t.parent is null")
	Set<ServiceUrlTraceEntity> findByParentIsNull();

	/**
	 * 查找对应Trace数量
	 * @param traceId
	 * @param registerId
	 */
	@Query("select count(*) from ServiceUrlTraceEntity cut inner join cut.service s inner join s.register r where cut.traceId = :traceId and r.id = :registerId")
	long countByTraceIdAndRegister(@Param("traceId") String traceId, @Param("registerId") String registerId);

	/**
	 * 根据服务ID查找对应的服务Trace信息
	 * @param serviceId 服务ID
	 * @return 服务ID对应的服务Trace信息，返回集合
	 */
	@Query("select sut from ServiceUrlTraceEntity sut inner join sut.service s where s.id = :serviceId")
	Set<ServiceUrlTraceEntity> findByServiceId(@Param("serviceId") String serviceId);

	/**
	 * 根据注册中心ID，更新对应的父Trace和根Trace
	 * @param registerId 注册中心ID
	 */
	@Modifying
	@Query(value = "update engine_solar_service_url_trace sut, engine_solar_service s set sut.parent_id = null,sut.root_trace_id = null where sut.service_id = s.id and s.register_id = :registerId", nativeQuery = true)
	void updateParentAndRootTraceNullByRegister(@Param("registerId") String registerId);

	@Modifying
	@Query(value = "delete sut from engine_solar_service_url_trace sut inner join engine_solar_service s ON s.id = sut.service_id where s.register_id = :registerId", nativeQuery = true)
	void deleteByRegister(@Param("registerId") String registerId);
}
