/*
 * Serves a GET endpoint under /v1/user/users that loads a user's basic details by id through
 * UserVoService and returns them in a ResponseModel built by helpers inherited from
 * BaseController.
 */
package com.torvevio.platform.user2.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user2.sdk.service.user.UserVoService;
import com.torvevio.platform.user2.sdk.vo.UserVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("UserVoController")
@RestController
@RequestMapping(value = "/v1/user/users")
public class UserVoController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserController.class);

    @Autowired
    private UserVoService userVoService;

    /**
     * Takes the user id from the required userId query parameter, e.g.
     * /v1/user/users/findDetailsById?userId=42.
     */
    @ApiOperation(value = "根据用户id获取基本信息")
    @GetMapping(value = "/findDetailsById")
    public ResponseModel findDetailsById(@ApiParam(name = "userId", value = "指定的用户id信息") @RequestParam("userId") String userId){
        try {
            // The service result goes to the wrapper unchecked, so this method does not itself
            // handle a user that is not found.
            UserVo userVo = userVoService.findById(userId);
            return buildHttpResultW(userVo);
        } catch (RuntimeException e) {
            // Runtime failures are logged with their stack trace, then turned into a
            // ResponseModel, so the caller gets a structured reply instead of a raw error.
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
