/*
 * REST endpoint that answers a POST with a check code image. It clamps the requested image size
 * and asks CheckCodeService for a four-character code tied to the caller's HTTP session id. It
 * then writes the returned bytes through the base controller's writeResponseFile. Runtime and IO
 * failures are logged and turned into status 500 instead of propagating.
 */
package com.torvevio.platform.security.local.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.security.sdk.service.ccode.CheckCodeService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 校验码的免授权请求服务的后端控制层接口
 */
@RestController
@RequestMapping(value = "/v1/nebula/checkCodes")
public class CheckCodeController extends BaseController {
    /**
     * 校验码相关服务的服务接口
     */
    @Autowired
    private CheckCodeService checkCodeService;

    /**
     * 本控制层接口的日志输出对象
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckCodeController.class);

    /**
     * 为当前指定用户标识的登录操作，生成一个新的校验码，并将校验码图片进行返回（png格式）
     * 
     * @param request
     *            请求对象
     * @param response
     *            响应对象
     * @param width
     *            校验码图片的宽度
     * @param height
     *            校验码图片的高度
     */
    @ApiOperation(value = "为当前指定用户标识的登录操作，生成一个新的校验码，并将校验码图片进行返回（png格式）", notes = "校验码充最后一次调用该方法生成开始计算有5分钟超时时间")
    @PostMapping(value = "")
    public void generate(HttpServletRequest request, HttpServletResponse response,
            @RequestParam(name = "width", required = false) @ApiParam(name = "width", required = false, value = "验证码图片的宽度（单位像素）") Integer width,
            @RequestParam(name = "height", required = false) @ApiParam(name = "height", required = false, value = "验证码图片的高度（单位像素）") Integer height) {
        int currentWidth;
        // A missing width, or one outside 1 to 1000, falls back to 150: width 0 or 1200 gives 150,
        // and width 300 stays 300.
        if (width != null && width > 0 && width <= 1000) {
            currentWidth = width;
        } else {
            currentWidth = 150;
        }

        int currentHeight;
        // Height follows the same rule with a default of 50, so a missing height gives 50 and 400
        // stays 400.
        if (height != null && height > 0 && height <= 1000) {
            currentHeight = height;
        } else {
            currentHeight = 50;
        }

        try {
            // getSession creates a session when none exists, so every caller has an id to key the
            // code on.
            HttpSession session = request.getSession();
            // The session id serves as the user key for the stored code.
            String userid = session.getId();
            LOGGER.info("当前session id = {}", userid);
            // The 4 is the number of characters in the generated code.
            byte[] contents = checkCodeService.generate(userid, 4, currentWidth, currentHeight);
            this.writeResponseFile(response, 1, contents);
        } catch (RuntimeException | IOException e) {
            LOGGER.error(e.getMessage(), e);
            // Only the status is set here; no error body is written.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
