package com.torvevio.platform.core.repository.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.entity.dauth.DataAuthInterceptorEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 数据解释器仓储
 *
 */
@Repository("DataAuthInterceptorRepository")
public interface DataAuthInterceptorRepository extends JpaRepository<DataAuthInterceptorEntity, String>, JpaSpecificationExecutor<DataAuthInterceptorEntity> {

	/**
	 * 根据权限实体寻找其下面挂载的权限解释器实体对象
	 *
	 * @param auth
	 *            required，权限实体对象
	 * @return 返回权限实体对象下面挂载的权限解释器实体对象集合
	 */
	@Query("select i from DataAuthInterceptorEntity i where i.dataAuth = :auth order by i.sort asc")
	public Set<DataAuthInterceptorEntity> findByAuth(@Param("auth") DataAuthEntity auth);
}
