/*
 * Exposes one POST endpoint that calls a registered service by name and returns its result as a
 * ResponseModel. The service name in the request body is first resolved to a
 * ServicableMethodEntity through ServicableMethodService. The call itself is then delegated to the
 * same service together with the caller's Principal. The entity's comma-separated return filter
 * becomes the property names handed to the response builder. Any exception, including an unknown
 * service name, is logged and turned into an error ResponseModel instead of propagating.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.ServicableMethodEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.ServicableMethodService;
import com.torvevio.platform.formengine.starter.service.proxy.model.InputParamsModel;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.security.Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 第三方系统或者模块暴露HTTP之间的调用控制器
 *
 */
@Api(value = "ProxyInvokeServicableMethodController", tags = "暴露的服务调用接口")
@RestController
@RequestMapping(value = "/v1/formengine/proxy")
public class ProxyInvokeServicableMethodController extends BaseController {

    /**
     * 日志输出
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyInvokeServicableMethodController.class);
    /**
     * 默认空字符串数组
     */
    private static final String[] EMPTY_STRING_ARR = new String[0];

    /**
     * 可暴露服务方法的管理服务
     */
    @Autowired
    private ServicableMethodService servicableMethodService;

    /**
     * 根据所暴露的服务源，用动态代理的方式调用接口，该功能会使用缓存机制
     *
     * @param model  封装的传入参数，一般数据会需要指定返回属性
     * @param opUser 操作者
     * @param <T>    泛型
     * @return
     */
    @ApiOperation(value = "根据所暴露的服务源，用动态代理的方式调用接口，该功能会使用缓存机制",
        notes = "该方法必须包含serviceName的值。model参数包含4部分：serviceName服务名(必传)，params是k-v结构的，" +
            "customData也是k-v结构，formData是表单数据。"
    )
    @ApiImplicitParams({
        @ApiImplicitParam(name = "model", value = "封装的传入参数（serviceName必传）", required = true),
        @ApiImplicitParam(name = "opUser", value = "操作者信息(不用传，自动识别)", required = false)
    })
    @RequestMapping(value = "/servicableMethodInvoke", method = RequestMethod.POST)
    public <T> ResponseModel servicableMethodInvoke(@RequestBody InputParamsModel model, Principal opUser) {
        try {
            // The lookup runs before invoke, so an unknown name stops the request before any call
            // is made; the entity is also kept for its return filter below.
            ServicableMethodEntity entity = this.servicableMethodService.queryByName(model.getServiceName());
            // On a null entity Validate.notNull throws NullPointerException with the service name
            // formatted into %s, and the catch block turns it into an error response.
            Validate.notNull(entity, "根据服务名%s，没有查询到服务的相关信息，请检查!!", model.getServiceName());
            Object result = servicableMethodService.invoke(model, opUser);
            // A null result yields a response without data and skips the filter handling entirely.
            if (result == null) {
                return buildHttpReslut();
            }
            // Collections are passed with static type Iterable and everything else as Object, so
            // each branch binds to buildHttpReslutW by that static type. The filter is split on
            // commas without trimming: "id,name" gives ["id","name"] and "id, name" gives ["id","
            // name"], while a blank or null filter gives an empty array.
            if (Iterable.class.isAssignableFrom(result.getClass())) {
                Iterable<?> iterable = (Iterable<?>) result;
                return buildHttpReslutW(iterable, StringUtils.isBlank(entity.getReturnPropertiesFilter())
                    ? EMPTY_STRING_ARR
                    : entity.getReturnPropertiesFilter().split(","));
            } else {
                return buildHttpReslutW(result, StringUtils.isBlank(entity.getReturnPropertiesFilter())
                    ? EMPTY_STRING_ARR
                    : entity.getReturnPropertiesFilter().split(","));
            }
        } catch (Exception e) {
            // The full stack trace is logged before the exception is turned into the ResponseModel
            // the client receives.
            LOGGER.error(e.getMessage(), e);
            ResponseModel result = buildHttpReslutForException(e);
            return result;
        }
    }
}
