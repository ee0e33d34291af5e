/*
 * Implements the dictionary service interface as a remote proxy over the injected Feign client,
 * converting each ResponseModel payload into dictionary value objects through JsonUtils. The
 * create, update, upgrade, onshelf and delete methods validate inputs locally. They then throw
 * IllegalArgumentException with the remote error message when the success flag is false. The
 * lookup methods skip that check and convert whatever payload comes back, with an empty list, an
 * empty set or null as the fallback. Paged queries are rebuilt into a Spring Page, and data import
 * always throws.
 */
package com.torvevio.platform.dictionary.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.model.MigrateImportModel;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.PageUtils;
import com.torvevio.platform.dictionary.common.service.dict.DictService;
import com.torvevio.platform.dictionary.common.vo.DictVo;
import com.torvevio.platform.dictionary.service.feign.DictFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service("DictServiceImpl")
public class DictServiceImpl implements DictService {

    /**
     * Injected by Spring; all remote work in this class goes through it.
     */
    @Autowired
    private DictFeignClient dictFeignClient;


    @Override
    public List<DictVo> findAll() {
        ResponseModel result = dictFeignClient.findAll();
        return JsonUtils.convert(result.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<DictVo>>() {
        });
    }

    @Override
    public List<DictVo> findByStatus(Boolean dictStatus) {
        ResponseModel result = dictFeignClient.findByStatus(dictStatus);
        return JsonUtils.convert(result.getSuccessDataOrElse(Lists.newArrayList()), new TypeReference<List<DictVo>>() {
        });
    }

    @Override
    public Page<DictVo> findByConditions(String dictCode, String dictTitle, String dictType, Boolean dictStatus, Pageable pageable) {
        // The Pageable is split into page number and page size because the client takes them as
        // separate parameters; its sort is not forwarded.
        ResponseModel result = dictFeignClient.findByConditions(dictCode, dictTitle, dictType, dictStatus, pageable.getPageNumber(), pageable.getPageSize());
        Object obj = result.getSuccessDataOrElse(null);
        // With no payload, the result is an empty page that keeps the caller's pageable. For
        // example, a request for page 2 of size 10 returns no content and a total of 0.
        if (obj == null) {
            return new PageImpl<>(Lists.newArrayList(), pageable, 0L);
        }
        // The payload is turned into a JSON object and passed, with the element type, to
        // PageUtils, which builds the Page from it.
        return PageUtils.convert2Page(JsonUtils.toJSONObject(obj), new TypeReference<List<DictVo>>() {
        });
    }

    @Override
    public Set<DictVo> findDetailsByIds(String[] dictIds) {
        ResponseModel result = dictFeignClient.findDetailsByIds(dictIds);
        return JsonUtils.convert(result.getSuccessDataOrElse(Sets.newHashSet()), new TypeReference<Set<DictVo>>() {
        });
    }

    @Override
    public int countByIds(String[] ids) {
        ResponseModel result = dictFeignClient.countByIds(ids);
        // Reads the raw data rather than the success data and casts it to Integer; a null payload
        // counts as 0.
        return ObjectUtils.defaultIfNull((Integer)result.getData(), 0);
    }

    @Override
    public DictVo create(DictVo dictVo, String categoryId) {
        Validate.notNull(dictVo, "输入字典不可为空!");
        Validate.notBlank(dictVo.getDictCode(), "dict code 不能为空!");
        Validate.notBlank(dictVo.getDictTitle(), "dict title 不能为空!");
        // The category ID is required because the client call sends it alongside the dictionary.
        Validate.notBlank(categoryId, "字典分组ID不能为空");
        ResponseModel result = dictFeignClient.create(dictVo, categoryId);
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictVo.class);
    }

    @Override
    public DictVo update(DictVo dictVo,String categoryId) {
        Validate.notNull(dictVo, "输入字典不可为空!");
        Validate.notBlank(dictVo.getDictCode(), "dict code 不能为空!");
        Validate.notBlank(dictVo.getDictTitle(), "dict title 不能为空!");
        // Same checks as create, so an update must carry the code, the title and the category.
        Validate.notBlank(categoryId, "字典分组ID不能为空");
        ResponseModel result = dictFeignClient.update(dictVo, categoryId);
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictVo.class);
    }

    /**
     * 字典升级
     *
     * @param newDictCode 新字典code
     * @param dictCode    旧字典code
     */
    @Override
    public DictVo upgrade(String newDictCode, String dictCode) {
        // Only the old code is checked; newDictCode is forwarded as given, even when null or
        // blank.
        Validate.notBlank(dictCode, "查询字典编码不能为空");
        ResponseModel result = dictFeignClient.upgrade(newDictCode, dictCode);
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictVo.class);
    }

    @Override
    public DictVo onshelf(String dictCode) {
        Validate.notBlank(dictCode, "查询字典编码不能为空");
        // Calls the client's single-argument update overload, which takes just the code, unlike
        // the two-argument overload used by update.
        ResponseModel result = dictFeignClient.update(dictCode);
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictVo.class);
    }

    @Override
    public void delete(String dictCode) {
        Validate.notBlank(dictCode, "查询字典编码不能为空");
        ResponseModel result = dictFeignClient.delete(dictCode);
        // Nothing is returned, so a failed response shows up only as the thrown exception.
        Validate.isTrue(result.getSuccess(), result.getErrorMsg());
    }

    @Override
    public DictVo findByDictCode(String dictCode) {
        ResponseModel result = dictFeignClient.findByDictCode(dictCode);
        // There is no argument or success check: a blank code still goes to the remote service,
        // and the null fallback is converted when no data comes back.
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictVo.class);

    }

    /**
     * 单个根据编码查询详情
     */
    @Override
    public DictVo findDetailsByDictCode(String dictCode) {
        ResponseModel result = dictFeignClient.findDetailsByDictCode(dictCode);
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictVo.class);
    }

    @Override
    public DictVo findDetailsByCodeAndStatus(String dictCode, Boolean showStatus) {
        ResponseModel result = dictFeignClient.findDetailsByCodeAndStatus(dictCode, showStatus);
        return JsonUtils.convert(result.getSuccessDataOrElse(null), DictVo.class);
    }

    @Override
    public void importData(MigrateImportModel importModel) {
        // Throws UnsupportedOperationException whatever model is passed; no remote call is made.
        throw new UnsupportedOperationException("暂不支持");
    }

    @Override
    public Set<DictVo> findDetailsByDictCodes(String[] dictCodes) {
        ResponseModel result = dictFeignClient.findDetailsByDictCodes(dictCodes);
        // An empty set is the fallback, so a missing payload converts to an empty set rather than
        // null.
        return JsonUtils.convert(result.getSuccessDataOrElse(Sets.newHashSet()), new TypeReference<Set<DictVo>>() {});
    }
}
