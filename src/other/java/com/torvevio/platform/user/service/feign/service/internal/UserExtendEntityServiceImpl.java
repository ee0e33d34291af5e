/*
 * Implements UserExtendEntityService by delegating to UserExtendEntityFeignClient: arguments are
 * checked locally, one remote call is made, and the ResponseModel payload is converted into a
 * UserExtendVo or a page of UserExtendDetailVo. Create, update, delete, enable and disable reject
 * a failed response through Validate.isTrue. The lookups by id and account, and findByConditions,
 * read the payload without checking the success flag. Blank lookup keys return null before any
 * remote call.
 */
package com.torvevio.platform.user.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.PageUtils;
import com.torvevio.platform.user.common.service.UserExtendEntityService;
import com.torvevio.platform.user.common.vo.UserExtendDetailVo;
import com.torvevio.platform.user.common.vo.UserExtendVo;
import com.torvevio.platform.user.service.feign.UserExtendEntityFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

public class UserExtendEntityServiceImpl implements UserExtendEntityService {

    /**
     * Injected proxy for the user-extend endpoints and the class's only state.
     */
    @Autowired
    private UserExtendEntityFeignClient userExtendEntityFeignClient;

    /**
     * 根据条件查询个人扩展信息列表
     *
     * @param returnUserExtendVo 用户信息
     * @param pageable           分页条件
     * @return 用户列表
     */
    @Override
    public Page<UserExtendDetailVo> findByConditions(UserExtendDetailVo returnUserExtendVo, Pageable pageable) {
        // The criteria object must be non-null because each filter is read from it. The authority
        // role name goes out as the authorityRole parameter, and the Pageable's page index and
        // size go out as page and size.
        ResponseModel response = userExtendEntityFeignClient.findByConditions(returnUserExtendVo.getOrgCode(), returnUserExtendVo.getUserType(),
                                                                                returnUserExtendVo.getAccount(), returnUserExtendVo.getUserName(),
                                                                                returnUserExtendVo.getUseStatus(), returnUserExtendVo.getPositionLevelName(),
                                                                                returnUserExtendVo.getCustom(),returnUserExtendVo.getSuperior(),
                                                                                returnUserExtendVo.getAuthorityRoleName(),
                                                                                pageable.getPageNumber(), pageable.getPageSize());
        // Whether the response yields data, with null as the default, is the only thing that
        // decides the branch below.
        Object data = response.getSuccessDataOrElse(null);
        if (data == null) {
            // With no data, an empty page is built from the caller's Pageable with a total of 0,
            // so callers get an empty page rather than null.
            return (Page<UserExtendDetailVo>) new PageImpl(Lists.newArrayList(), pageable, 0L);
        }
        // The payload is turned into a JSON object and passed to PageUtils.convert2Page with a
        // list type, so the page content is typed as UserExtendDetailVo.
        return PageUtils.convert2Page(JsonUtils.toJSONObject(data), new TypeReference<List<UserExtendDetailVo>>() {
        });
    }

    /**
     * 创建用户扩展信息
     *
     * @param userExtendVo 用户扩展信息
     * @return 创建结果
     */
    @Override
    public UserExtendVo create(UserExtendVo userExtendVo) {
        Validate.notNull(userExtendVo, "用户扩展信息不能为空，请检查");
        // Create needs a blank id and a non-null nested user; update below requires the opposite
        // for the id.
        Validate.isTrue(StringUtils.isBlank(userExtendVo.getId()), "添加用户扩展信息时，不能传入id,请重新添加!!");
        Validate.notNull(userExtendVo.getUser(), "用户基础信息不能为空，请检查!!");

        ResponseModel response = userExtendEntityFeignClient.create(userExtendVo);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return (UserExtendVo) JsonUtils.convert(response.getSuccessDataOrElse(null), UserExtendVo.class);
    }

    /**
     * 修改个人信息
     *
     * @param userExtendVo 个人扩展信息
     * @return 修改结果
     */
    @Override
    public UserExtendVo update(UserExtendVo userExtendVo) {
        Validate.notNull(userExtendVo, "用户扩展信息不能为空，请检查");
        // An update is rejected unless the id is non-blank; an id of "  ", for example, fails here
        // with IllegalArgumentException.
        Validate.isTrue(StringUtils.isNotBlank(userExtendVo.getId()), "修改用户扩展信息时，必须传入id,请重新添加!!");
        Validate.notNull(userExtendVo.getUser(), "用户基础信息不能为空，请检查!!");

        ResponseModel response = userExtendEntityFeignClient.update(userExtendVo);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
        return (UserExtendVo) JsonUtils.convert(response.getSuccessDataOrElse(null), UserExtendVo.class);
    }

    /**
     * 根据主键查询用户详细信息
     *
     * @param id 用户id
     * @return 详细信息
     */
    @Override
    public UserExtendVo findDetailsById(String id) {
        // A blank id returns null without a remote call. Otherwise the payload, with null as its
        // default, is converted and returned without the success flag being checked.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        ResponseModel response = userExtendEntityFeignClient.findDetailsById(id);
        return (UserExtendVo) JsonUtils.convert(response.getSuccessDataOrElse(null), UserExtendVo.class);
    }

    /**
     * 根据主键查询用户信息
     *
     * @param id 用户id
     * @return 用户信息
     */
    @Override
    public UserExtendVo findById(String id) {
        // Same pattern as findDetailsById, but against the findById endpoint.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        ResponseModel response = userExtendEntityFeignClient.findById(id);
        return (UserExtendVo) JsonUtils.convert(response.getSuccessDataOrElse(null), UserExtendVo.class);
    }

    /**
     * 根据用户登录名称查询用户扩展信息
     *
     * @param account 用户登录名称
     * @return 用户详细信息
     */
    @Override
    public UserExtendVo findDetailsByAccount(String account) {
        // A blank account name returns null without calling the remote service.
        if (StringUtils.isBlank(account)) {
            return null;
        }
        ResponseModel response = userExtendEntityFeignClient.findDetailsByAccount(account);
        return (UserExtendVo) JsonUtils.convert(response.getSuccessDataOrElse(null), UserExtendVo.class);
    }

    /**
     * 根据用户ID删除信息
     *
     * @param ids 用户ID集合
     */
    @Override
    public void updateIsDeleteById(String[] ids) {
        // A null or empty id array is rejected before the remote delete call, and a failed
        // response then raises IllegalArgumentException with the remote message.
        Validate.notEmpty(ids, "ID集合不能为空，请检查！");
        ResponseModel response = userExtendEntityFeignClient.updateIsDeleteById(ids);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    /**
     * 根据账号启用个人信息
     *
     * @param accounts 账号ID集合
     */
    @Override
    public void enable(String[] accounts) {
        // A null array throws NullPointerException and a zero-length one throws
        // IllegalArgumentException, so no enable request is sent without accounts.
        Validate.notEmpty(accounts, "账号集合不能为空，请检查！");
        ResponseModel response = userExtendEntityFeignClient.enable(accounts);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }

    /**
     * 根据账号停用个人信息
     *
     * @param accounts 账号ID集合
     */
    @Override
    public void disable(String[] accounts) {
        // Same guard as enable, so disable is never sent with an empty account list; a remote
        // failure is reported the same way.
        Validate.notEmpty(accounts, "账号集合不能为空，请检查！");
        ResponseModel response = userExtendEntityFeignClient.disable(accounts);
        Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    }
}
