/*
 * After a servicable method call succeeds, records the calling principal as the modifier of the
 * instance activity named in the input parameters. It looks up the method entity by service name
 * and skips methods with READ scope or whose name lacks ".update". It then loads the activity by
 * id and passes that id and the principal to the activity service. Any failure in these steps is
 * logged and copied onto the shared context: this filter, the message, the exception flag and the
 * cause. It is then rethrown as a ServicableException that carries that context.
 */
package com.torvevio.platform.formengine.starter.service.proxy.filter.response;

import com.torvevio.platform.formengine.entity.InstanceActivityEntity;
import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.starter.service.InstanceActivityService;
import com.torvevio.platform.formengine.starter.service.ServicableMethodService;
import com.torvevio.platform.formengine.starter.service.proxy.ServicableResponseFilter;
import com.torvevio.platform.formengine.starter.service.proxy.context.ServicableContext;
import com.torvevio.platform.formengine.starter.service.proxy.exception.ServicableException;
import com.torvevio.platform.formengine.starter.service.proxy.model.InputParamsModel;

import java.security.Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceActivityUpdateResponseFilter implements ServicableResponseFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceActivityUpdateResponseFilter.class);

    private InstanceActivityService instanceActivityService;
    private ServicableMethodService servicableMethodService;

    public InstanceActivityUpdateResponseFilter(InstanceActivityService instanceActivityService, ServicableMethodService servicableMethodService) {
        this.instanceActivityService = instanceActivityService;
        this.servicableMethodService = servicableMethodService;
    }

    @Override
    public int getSortIndex() {
        return 1;
    }

    @Override
    public boolean handleException() {
        // Declares no exception handling, unlike ExceptionResponseFilter.
        return false;
    }

    @Override
    public Object getReturn() {
        return null;
    }

    @Override
    public ChainLogic doFilter(ServicableContext context, Throwable e) {
        try {
            // A context already flagged as failed falls straight through to CONTINUE, so a failed
            // call never updates the modifier.
            if (!context.isException()) {
                Principal principal = context.getPrincipal();
                InputParamsModel model = context.getInputParams();
                ServicableMethodEntity entity = servicableMethodService.queryDetailsByName(model.getServiceName());
                Validate.notNull(entity, "根据服务名%s，没有查询到服务的相关信息，请检查!!", model.getServiceName());
                String usedScope = entity.getUsedScope();
                // 使用范围为READ时，不进行操作员处理
                if (StringUtils.equals(usedScope, "READ")) {
                    return ChainLogic.CONTINUE;
                }
                // 判断是否为update
                if (!StringUtils.contains(entity.getName(), ".update")) {
                    return ChainLogic.CONTINUE;
                }
                // 进行空判断
                Validate.notBlank(model.getInstanceActivityId(), "实例活动id信息不能为空，请检查!!");
                InstanceActivityEntity dbInstanceActivityEntity = instanceActivityService.findById(model.getInstanceActivityId());
                Validate.notNull(dbInstanceActivityEntity, "根据传入的活动id，未能查询到相应活动信息，请检查!!");
                // The id read back from the loaded entity is used rather than the raw input, so
                // the update only runs for an activity that exists.
                instanceActivityService.updateModifyer(dbInstanceActivityEntity.getId(), principal);
            }
            return ChainLogic.CONTINUE;
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage());
            context.setErrFilter(this);
            context.setErrMsg(ex.getMessage());
            context.setException(true);
            context.setException(ex);
            ServicableException excep = new ServicableException(context, ex.getMessage());
            throw excep;
        }
    }
}
