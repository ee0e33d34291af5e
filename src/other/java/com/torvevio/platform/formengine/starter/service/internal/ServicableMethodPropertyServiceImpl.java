/*
 * Validates and saves one input-parameter record of an exposed service method.
 */
package com.torvevio.platform.formengine.starter.service.internal;

import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.entity.ServicableMethodPropertyEntity;
import com.torvevio.platform.formengine.starter.repository.ServicableMethodPropertyRepository;
import com.torvevio.platform.formengine.starter.service.ServicableMethodPropertyService;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 暴露服务入参属性服务 Service 接口实现
 * </p>
 *
 */
@Service("ServicableMethodPropertyServiceImpl")
public class ServicableMethodPropertyServiceImpl implements ServicableMethodPropertyService {

    /** 注入 servicableMethodPropertyRepository 对象 */
    @Autowired
    private ServicableMethodPropertyRepository servicableMethodPropertyRepository;

    /**
     * Checks run in order, and the first failure throws before anything is saved. The owning
     * service method and paramType must be set, a paramType of 4 also requires a non-blank
     * modelType, and propertyIndex must be set. Any other paramType skips the modelType check, so
     * its modelType may be empty.
     */
    @Override
    public void create(ServicableMethodPropertyEntity kuiperServiceMethodProperty) {
        ServicableMethodEntity serviceMethod = kuiperServiceMethodProperty.getServiceMethod();
        Validate.notNull(serviceMethod, "没有发现当前明细信息的暴露服务，请检查!!");
        Integer paramType = kuiperServiceMethodProperty.getParamType();
        Validate.notNull(paramType, "必须记录当前参数的参数形态类型!!");
        if (paramType == 4) {
            String modelType = kuiperServiceMethodProperty.getModelType();
            Validate.notBlank(modelType, "当参数形态为业务性质的Model Object时，必须记录这个model object的完整类型!!");
        }
        Integer propertyIndex = kuiperServiceMethodProperty.getPropertyIndex();
        Validate.notNull(propertyIndex, "必须给定参数的索引号，请检查!!");
        servicableMethodPropertyRepository.save(kuiperServiceMethodProperty);
    }

}
