/*
 * Forwards user extent field saves and reads to the remote Feign client and reads each payload
 * back as a list of UserExtentFieldVo. A save checks every entry before the call, and a false
 * success flag raises an exception with the remote message; findAll skips that check and falls
 * back to an empty list.
 */
package com.torvevio.platform.user.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.user.common.service.UserExtentFieldService;
import com.torvevio.platform.user.common.vo.UserExtentFieldVo;
import com.torvevio.platform.user.service.feign.UserExtentFieldFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
* 客户端UserExtentFieldService实现类
*
*/
public class UserExtentFieldServiceImpl implements UserExtentFieldService {

    @Autowired
    private UserExtentFieldFeignClient userExtentFieldFeignClient;

    @Override
    public List<UserExtentFieldVo> save(List<UserExtentFieldVo> userExtentFieldVos) {
        // Validation runs first, so a single incomplete entry stops the whole batch before
        // anything is sent.
        validateUserExtentField(userExtentFieldVos);
        ResponseModel response = userExtentFieldFeignClient.save(userExtentFieldVos);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<UserExtentFieldVo>>() {});
    }

    @Override
    public List<UserExtentFieldVo> findAll() {
        ResponseModel response = userExtentFieldFeignClient.findAll();
        return JsonUtils.convert(response.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<UserExtentFieldVo>>() {});
    }

    private void validateUserExtentField(List<UserExtentFieldVo> userExtentFieldVos){
        // A null or empty list is rejected. After that, every entry needs a non-blank name and
        // comment and a non-null state, showSearch and required, and the first failing check
        // throws with its message.
        Validate.notEmpty(userExtentFieldVos, "配置字段信息不能为空，请检查");
        for(UserExtentFieldVo userExtentFieldVo : userExtentFieldVos){
            Validate.notBlank(userExtentFieldVo.getFieldName(), "字段名称不能为空");
            Validate.notBlank(userExtentFieldVo.getFieldComment(), "字段描述不能为空");
            Validate.notNull(userExtentFieldVo.getState(), "状态不能为空");
            Validate.notNull(userExtentFieldVo.getShowSearch(), "显示框状态不能为空");
            Validate.notNull(userExtentFieldVo.getRequired(), "是否必填不能为空");
        }
    }
}
