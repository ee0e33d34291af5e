/*
 * Implements the dictionary-category service by checking arguments locally and then handing each
 * operation to the remote category client. Create, update, bind and delete check the response
 * success flag with Validate.isTrue, which throws IllegalArgumentException carrying the remote
 * error message. The read methods pass a default to getSuccessDataOrElse and convert the data with
 * JsonUtils, into a DictCategoryVo or a LinkedHashSet of them. Import always throws.
 */
package com.torvevio.platform.dictionary.service.feign.service.internal;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.ChineseCharUtils;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.dictionary.common.service.dictCategory.DictCategoryService;
import com.torvevio.platform.dictionary.common.vo.DictCategoryVo;
import com.torvevio.platform.dictionary.service.feign.DictCategoryFeignClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("DictCategoryServiceImpl")
public class DictCategoryServiceImpl
    implements DictCategoryService {

  @Autowired
  private DictCategoryFeignClient dictCategoryFeignClient;

  @Override
  public DictCategoryVo create(DictCategoryVo dictCategoryVo, String parentId) {
    Validate.notNull(dictCategoryVo, "字典分类不能为空！");
    // A non-blank ID fails here, so create accepts only categories that carry no ID yet.
    Validate.isTrue(StringUtils.isBlank(dictCategoryVo.getId()), "新增时不能填入Id!");
    Validate.notBlank(dictCategoryVo.getCateName(), "字典分类名称不能为空！");
    Validate.notBlank(dictCategoryVo.getCateCode(), "字典分类编码不能为空！");
    // The code may not contain Chinese characters: "gender" passes, but a code holding any Chinese
    // character is rejected.
    Validate.isTrue(!ChineseCharUtils.hasChinese(dictCategoryVo.getCateCode()), "字典分类编码不能含有中文！");

    // parentId is sent unchecked, so it can be null or blank at this point.
    ResponseModel response = dictCategoryFeignClient.create(dictCategoryVo, parentId);
    // A failed remote call surfaces here as IllegalArgumentException with the server's error
    // message, before any conversion happens.
    Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    return JsonUtils.convert(response.getSuccessDataOrElse(null), DictCategoryVo.class);
  }

  @Override
  public DictCategoryVo update(DictCategoryVo dictCategoryVo) {
    Validate.notNull(dictCategoryVo, "字典分类不能为空！");
    // update requires the ID that create forbids, so only existing categories can be updated.
    Validate.notBlank(dictCategoryVo.getId(), "新增时不能填入Id!");

    ResponseModel response = dictCategoryFeignClient.update(dictCategoryVo);
    Validate.isTrue(response.getSuccess(), response.getErrorMsg());
    return JsonUtils.convert(response.getSuccessDataOrElse(null), DictCategoryVo.class);
  }

  @Override
  public void bind(String childId, String parentId) {
    Validate.notBlank(childId, "子级字典分类ID不能为空！");
    Validate.notBlank(parentId, "父级字典分类ID不能为空！");

    ResponseModel response = dictCategoryFeignClient.bind(childId, parentId);
    Validate.isTrue(response.getSuccess(), response.getErrorMsg());
  }

  @Override
  public Set<DictCategoryVo> findAll() {
    ResponseModel response = dictCategoryFeignClient.findAll();

    // No success check happens here. An empty LinkedHashSet is the default handed in. The
    // anonymous TypeReference keeps the generic element type for the conversion, and the
    // LinkedHashSet target keeps the order of the returned items.
    return JsonUtils.convert(response.getSuccessDataOrElse(Sets.newLinkedHashSet()),
        new TypeReference<LinkedHashSet<DictCategoryVo>>() {
        });
  }

  @Override
  public DictCategoryVo findById(String id) {
    Validate.notBlank(id, "字典分类ID不能为空！");

    ResponseModel response = dictCategoryFeignClient.findById(id);

    // The read methods do not check success. They hand null as the default, so a missing result
    // yields whatever JsonUtils.convert returns for null.
    return JsonUtils.convert(response.getSuccessDataOrElse(null), DictCategoryVo.class);
  }

  @Override
  public DictCategoryVo findDetailsById(String id) {
    Validate.notBlank(id, "字典分类ID不能为空！");

    ResponseModel response = dictCategoryFeignClient.findDetailsById(id);

    return JsonUtils.convert(response.getSuccessDataOrElse(null), DictCategoryVo.class);
  }

  @Override
  public DictCategoryVo findByCode(String code) {
    Validate.notBlank(code, "字典分类编码不能为空！");

    ResponseModel response = dictCategoryFeignClient.findByCode(code);

    return JsonUtils.convert(response.getSuccessDataOrElse(null), DictCategoryVo.class);
  }

  @Override
  public void deleteById(String id) {
    Validate.notBlank(id, "字典分类id不能为空！");

    ResponseModel response = dictCategoryFeignClient.deleteById(id);
    Validate.isTrue(response.getSuccess(), response.getErrorMsg());
  }

  @Override
  public String importCategory(String id, Map<String, DictCategoryVo> dictCategoryMap) {
    // Throws UnsupportedOperationException on every call, so no category import goes through this
    // class.
    throw new UnsupportedOperationException("暂不支持");
  }
}
