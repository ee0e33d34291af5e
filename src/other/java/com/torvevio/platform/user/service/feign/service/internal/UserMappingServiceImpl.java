/*
 * Forwards user mapping update and lookup calls to UserMappingFeignClient and converts the
 * returned data into UserMappingVo with JsonUtils, while refusing initialisation outright.
 */
package com.torvevio.platform.user.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.user.common.service.UserMappingService;
import com.torvevio.platform.user.common.vo.UserMappingVo;
import com.torvevio.platform.user.service.feign.UserMappingFeignClient;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("UserMappingServiceImpl")
public class UserMappingServiceImpl implements UserMappingService {

  @Autowired
  private UserMappingFeignClient userMappingFeignClient;

  @Override
  public UserMappingVo init() {
    // Initialisation is refused on every call with IllegalArgumentException, and nothing reaches
    // the remote client.
    throw new IllegalArgumentException("此服务暂不对外开放");
  }

  @Override
  public UserMappingVo update(UserMappingVo userMappingVo) {
    ResponseModel responseModel = userMappingFeignClient.update(userMappingVo);
    Validate.isTrue(responseModel.getSuccess(), responseModel.getErrorMsg());
    // This converts the raw getData value instead of a value with a fallback, and does so only
    // after the success check above passes.
    return JsonUtils.convert(responseModel.getData(), UserMappingVo.class);
  }

  @Override
  public UserMappingVo findOne() {
    ResponseModel response = this.userMappingFeignClient.findOne();
    // The result of getSuccessDataOrElse with a null fallback is converted without first checking
    // the success flag.
    return JsonUtils.convert(response.getSuccessDataOrElse(null),
        UserMappingVo.class);
  }
}
