/*
 * Contract for servicable methods: invoking one with input parameters for a login principal,
 * registering methods, clearing them, paged search, and lookup by method code.
 */
package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.starter.service.proxy.model.InputParamsModel;

import java.security.Principal;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * @description 可服务方法服务层接口
 */

public interface ServicableMethodService {

    /**
     * The result is a plain Object, so callers must know what the invoked method returns.
     */
    Object invoke(InputParamsModel params, Principal loginUser);

    void create(ServicableMethodEntity servicableMethod);

    void deleteKuiperServiceMethodAndProperties();

    /**
     * Every filter is a String, status included, and each is passed beside the Pageable.
     */
    Page<ServicableMethodEntity> findByConditions(Pageable page, String methodCode, String methodName, String kuiperTypeCode, String status, String elEntryCode,
                                                  String elEntrySubject, String applicationScope);

    ServicableMethodEntity queryDetailsByName(String methodCode);

    ServicableMethodEntity queryByName(String methodCode);

}
