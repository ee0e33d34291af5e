/*
 * Reads and updates the user-mapping settings at /v1/nebula/user/mapping. PATCH sends the JSON
 * body to UserMappingService.update, and GET returns UserMappingService.findOne, which takes no
 * key. Both handlers wrap the result with BaseController's buildHttpResultW and turn a
 * RuntimeException into buildHttpResultForException's response.
 */
package com.torvevio.platform.user.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user.common.service.UserMappingService;
import com.torvevio.platform.user.common.vo.UserMappingVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "用户关联设置控制类")
@RequestMapping(value = "/v1/nebula/user/mapping")
public class UserMappingController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(UserMappingController.class);

	@Autowired
	private UserMappingService userMappingService;

	@ApiOperation("更新用户关联设置")
	@PatchMapping
	public ResponseModel update(@RequestBody UserMappingVo mappingVo) {
		try {
			// The response carries the service's returned mapping rather than the request body.
			UserMappingVo mapping = userMappingService.update(mappingVo);
			return buildHttpResultW(mapping);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	@ApiOperation("获取用户关联设置")
	@GetMapping()
	public ResponseModel findOne() {
		try{
			UserMappingVo mapping = userMappingService.findOne();
			return buildHttpResultW(mapping);
		}catch(RuntimeException e){
			// Unlike update, this catch returns the error response without logging the exception.
			return buildHttpResultForException(e);
		}
	}
}
