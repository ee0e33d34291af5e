package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface RemoteServiceAddressRepository extends JpaRepository<RemoteServiceAddressEntity, String>, JpaSpecificationExecutor<RemoteServiceAddressEntity> {
}
