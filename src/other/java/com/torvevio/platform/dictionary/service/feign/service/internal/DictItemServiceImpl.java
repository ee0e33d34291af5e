/*
 * Adapts the dictionary item service interface to remote calls through the injected Feign client:
 * each method forwards its arguments, unwraps the ResponseModel and converts the payload into item
 * value objects with JsonUtils. Most methods check arguments with commons-lang Validate before the
 * call. They then throw IllegalArgumentException carrying the remote error message when the
 * response's success flag is false.
 */
package com.torvevio.platform.dictionary.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.dictionary.common.service.dictItem.DictItemService;
import com.torvevio.platform.dictionary.common.vo.DictItemVo;
import com.torvevio.platform.dictionary.service.feign.DictItemFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("DictItemServiceImpl")
public class DictItemServiceImpl implements DictItemService {

    /**
     * Injected by Spring; every method delegates to it, so the bean must come from the container
     * before any call.
     */
    @Autowired
    private DictItemFeignClient dictItemFeignClient;

    @Override
    public List<DictItemVo> findItemsByCode(String dictCode) {
        // The success flag is not checked here; the payload, with an empty list as fallback, goes
        // straight to JsonUtils. The anonymous TypeReference subclass keeps the List element type
        // available to Jackson at runtime.
        ResponseModel result = dictItemFeignClient.findByCode(dictCode);
        return JsonUtils.convert(result.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<DictItemVo>>() {});
    }

    @Override
    public Set<DictItemVo> save(String dictCode, Set<DictItemVo> items) {
        ResponseModel result = dictItemFeignClient.update(dictCode, items);
        // A false success flag becomes an IllegalArgumentException with the remote error message,
        // so a failed save is never returned as an empty set.
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
        return JsonUtils.convert(result.getSuccessDataOrElse(Sets.newHashSet()), new TypeReference<Set<DictItemVo>>() {
        });
    }

    @Override
    public DictItemVo enable(String dictItemId) {
        // Checked before the remote call: a null ID gives NullPointerException and a blank one
        // gives IllegalArgumentException, so no request is sent for either.
        Validate.notBlank(dictItemId, "字典明细ID不能为空");
        ResponseModel result = dictItemFeignClient.enable(dictItemId);
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictItemVo.class);
    }

    @Override
    public DictItemVo disable(String dictItemId) {
        Validate.notBlank(dictItemId, "字典明细ID不能为空");
        ResponseModel result = dictItemFeignClient.disable(dictItemId);
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictItemVo.class);
    }

    @Override
    public DictItemVo create(String dictCode, DictItemVo dictItem) {
        Validate.notBlank(dictCode, "字典编码不能为空，请检查");
        Validate.notNull(dictItem, "保存对象不存在!");
        // A value object that already has an ID is rejected, so this path only submits items
        // without one. Note the client takes the item first and the code second, the reverse of
        // this method's parameters.
        Validate.isTrue((null == dictItem.getId()), "保存数据ID必须为空!");
        Validate.notBlank(dictItem.getDictKey(), "字典名称不能为空，请检查!");
        Validate.notBlank(dictItem.getDictValue(), "字典值不能为空，请检查!");
        ResponseModel result = dictItemFeignClient.create(dictItem, dictCode);
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictItemVo.class);
    }


    @Override
    public DictItemVo findDetailsById(String id) {
        Validate.notNull(id,"查询字典值明细参数为空，请检查!");
        ResponseModel result = dictItemFeignClient.findDetailsById(id);
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictItemVo.class);
    }

    @Override
    public DictItemVo findByKeyAndDictCode(String dictCode, String key) {
        // A blank code or key returns null without any remote call, so callers must handle null as
        // well as the exception thrown on a failed response.
        if (StringUtils.isBlank(dictCode) || StringUtils.isBlank(key)) {
            return null;
        }
        ResponseModel result = dictItemFeignClient.findByKeyAndDictCode(dictCode, key);
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictItemVo.class);
    }

    @Override
    public void deleteByIds(Set<String> ids) {
        Validate.notEmpty(ids, "传入id信息不能为空");
        // The set is copied into an array for the client; the preceding check has already rejected
        // a null or empty set.
        ResponseModel result = dictItemFeignClient.deleteByIds(ids.toArray(new String[0]));
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
    }
}
