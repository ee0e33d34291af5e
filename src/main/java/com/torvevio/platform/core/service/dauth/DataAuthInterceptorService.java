/*
 * Declares storage for interceptor settings grouped by data-permission id: save, find and delete
 * by auth id, plus findAll returning every configured interception as strings.
 */
package com.torvevio.platform.core.service.dauth;

import com.torvevio.platform.core.entity.dauth.DataAuthInterceptorEntity;

import java.util.List;
import java.util.Set;

public interface DataAuthInterceptorService {
	
	public Set<DataAuthInterceptorEntity> save(String authId, Set<DataAuthInterceptorEntity> entities);
	
	public Set<DataAuthInterceptorEntity> findByAuthId(String authId);
	
	public void deleteByAuthId(String authId);
	
	/**
	 * 返回系统所有的DataAuthInterceptor配置的拦截信息
	 * @return
	 */
	public List<String> findAll();
}
