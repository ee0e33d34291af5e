package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.UserExtentFieldEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * 用户信息扩展类服务接口
 */
@Repository("UserExtentFieldServiceRepository")
public interface UserExtentFieldServiceRepository extends JpaRepository<UserExtentFieldEntity, String>, JpaSpecificationExecutor<UserExtentFieldEntity>{
	
}
