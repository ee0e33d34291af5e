/*
 * Exposes a POST endpoint that takes a phone number and asks ValidateCodeService to send a numeric
 * code to it. The response is built without any value from the service call, so the requester gets
 * only success or error.
 */
package com.torvevio.platform.security.local.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeService;
import com.torvevio.platform.security.sdk.service.vcode.ValidateCodeType;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 校验码的免授权请求服务的后端控制层接口
 */
@RestController
@RequestMapping(value = "/v1/nebula/validateCodes")
public class ValidateCodeController extends BaseController {

    /**
     * 校验码相关服务的服务接口
     */
    @Autowired
    private ValidateCodeService validateCodeService;

    /**
     * 使用业务系统定义的信息发送途径，将生成的验证码发送出去（一次发送一个手机号），但不会通过本次http请求返回给请求者
     * 
     * @param request
     *            请求对象
     * @param phoneNumber
     *            接收验证码的手机号码
     */
    @ApiOperation(value = "使用业务系统定义的信息发送途径，将生成的验证码发送出去（一次发送一个手机号），但不会通过本次http请求返回给请求者", notes = "指定的请求回话在60秒内只能发送一次验证码发送申请——无论手机号如何变；另外，生成的验证码从它生成点开始计算，它的有效期为五分钟，除非被主动覆盖！！")
    @PostMapping(value = "")
    public ResponseModel send(HttpServletRequest request,
            @RequestParam(name = "phoneNumber") @ApiParam(name = "phoneNumber", value = "接收验证码的手机号") String phoneNumber) {
        try {
            // The phone number is passed as both of the first two arguments. The remaining
            // arguments are the same for every request: the "login" string, 6, the numerical type,
            // and 5 * 60 * 1000 = 300000 milliseconds, which is the five minutes stated in the API
            // notes.
            validateCodeService.send(phoneNumber, phoneNumber, "login", 6, ValidateCodeType.NUMERICAL,
                    5 * 60 * 1000);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            // Only a RuntimeException is caught here, and buildHttpResultForException turns it
            // into an error response. Any other throwable propagates out of the controller.
            return this.buildHttpResultForException(e);
        }
    }
}
