/*
 * Seeds dictionary data for each application from the classpath file initjsons/dicts.json, a JSON
 * array of categories with nested dicts and items. The file is read in full, decoded as UTF-8 and
 * parsed. Each category is looked up by code and created if absent, then each of its dicts is
 * looked up by code and created under that category if absent. Items are added only to dicts that
 * already existed, and only when neither the item's key nor its value is stored in that dict, so a
 * repeat run skips what is already there.
 */
package com.torvevio.platform.dictionary.service.local.service.init;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.service.init.InitProcessEnvironmentService;
import com.torvevio.platform.dictionary.common.service.dict.DictService;
import com.torvevio.platform.dictionary.common.service.dictItem.DictItemService;
import com.torvevio.platform.dictionary.common.service.dictCategory.DictCategoryService;
import com.torvevio.platform.dictionary.common.vo.DictCategoryVo;
import com.torvevio.platform.dictionary.common.vo.DictItemVo;
import com.torvevio.platform.dictionary.common.vo.DictVo;
import com.torvevio.platform.dictionary.service.local.repository.DictItemRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 字典模块的初始化方法
 *
 */
@Component("DictionaryInitProcess")
public class DictionaryInitProcess implements InitProcessEnvironmentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DictionaryInitProcess.class);

    /**
     * 数据字典模块的初始化数据文件存放的路径
     */
    private static final String INIT_FILE_PATH = "classpath:".concat("initjsons/dicts.json");

    @Autowired
    private DictCategoryService dictCategoryService;

    @Autowired
    private DictService dictService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private DictItemService dictItemService;

    @Autowired
    private DictItemRepository dictItemRepository;

    /**
     * 返回本初始化资源的初始化顺序，序列号越小，越靠前进行资源排列
     *
     * @return
     */
    @Override
    public int sort() {
        return 5;
    }

    /**
     * 是否针对目前应用进行初始化，如果本方法返回true，
     * initForAppCode方法会被执行，用于进行单个应用的资源初始化。
     *
     * @param appCode
     * @return
     */
    @Override
    public boolean doInitForAppCode(String appCode) {
        return true;
    }

    /**
     * 是否容许在初始化发生异常的时候，中断代码的执行，throw exception
     * 不建议所有的业务资源都统一返回 true或false，而是根据实际情况
     * 选择场景，需要必须成功的资源使用true，反之使用false
     *
     * @return
     */
    @Override
    public boolean stopOnException() {
        // Although this asks for exceptions to stop initialization, initForAppCode catches and
        // logs an IOException from reading the file, so that exception does not propagate.
        return true;
    }

    /**
     * 针对应用进行资源初始化的方法，所有该应用需要初始化的资源
     * 都定义在了本方法中
     *
     * @param appCode
     */

    @Override
    public void initForAppCode(String appCode) {
        Resource resource = applicationContext.getResource(INIT_FILE_PATH);
        // A missing file only logs a warning, and nothing is created.
        if (!resource.exists()) {
            LOGGER.warn("init：正在进行数据字典模块的初始化，但未发现对应的初始化文件信息：{}", INIT_FILE_PATH);
        } else {
            try (InputStream inputStream = resource.getInputStream()) {
                // 先读取全部字节再统一解码，避免多字节字符被分块截断
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int len = 0;
                while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, len);
                }
                String dictJson = new String(out.toByteArray(), StandardCharsets.UTF_8);
                if (StringUtils.isBlank(dictJson)) {
                    LOGGER.warn("初始化数据字典json为空！！");
                    return;
                }

                // Each array element maps to one DictCategoryVo, and an empty array ends the run.
                List<DictCategoryVo> dictCategoryVos = JSONArray.parseArray(dictJson, DictCategoryVo.class);
                if (CollectionUtils.isEmpty(dictCategoryVos)) {
                    return;
                }
                dictCategoryVos.forEach(this::initDictCategory);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }

        }
    }

    private void initDictCategory(DictCategoryVo dictCategoryVo) {
        if (dictCategoryVo == null) {
            return;
        }
        // An existing category is not updated from the file; only its id is used for the dicts
        // below. New categories get the fixed admin account as both creator and modifier.
        DictCategoryVo oldDictCategory = dictCategoryService.findByCode(dictCategoryVo.getCateCode());
        if (oldDictCategory == null) {
            dictCategoryVo.setCreateAccount("admin");
            dictCategoryVo.setModifyAccount("admin");
            oldDictCategory = dictCategoryService.create(dictCategoryVo, null);
        }
        initDict(dictCategoryVo.getDicts(), oldDictCategory.getId());
    }

    private void initDict(Set<DictVo> dicts, String categoryId) {
        if (CollectionUtils.isEmpty(dicts)) {
            return;
        }
        dicts.forEach(dict -> {
            // categoryId is used only when the dict is created, so an existing dict keeps its own
            // category. Copying the stored id onto the file's dict lets the item checks below
            // count against it.
            DictVo oldDict = dictService.findByDictCode(dict.getDictCode());
            if (null == oldDict) {
                dictService.create(dict, categoryId);
            } else {
                dict.setId(oldDict.getId());
                initDictItem(dict.getDictItems(), dict);
            }
        });
    }

    private void initDictItem(Set<DictItemVo> dictItems, DictVo dict) {
        if (CollectionUtils.isEmpty(dictItems)) {
            return;
        }
        dictItems.forEach(dictItem -> {
            long dictKeyCount = dictItemRepository.countByDictKeyAndDictId(dictItem.getDictKey(), dict.getId());
            long dictValueCount = dictItemRepository.countByDictValueAndDictId(dictItem.getDictValue(), dict.getId());
            // Both counts must be zero. With a stored item whose key is A and value is 1, a file
            // item with key A and value 2 gives a key count of 1 and is skipped, so this method
            // never changes existing items.
            if (dictKeyCount == 0 && dictValueCount == 0) {
                dictItemService.create(dict.getDictCode(), dictItem);
            }

        });
    }


}
