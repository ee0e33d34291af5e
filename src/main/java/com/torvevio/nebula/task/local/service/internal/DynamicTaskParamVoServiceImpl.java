/*
 * Loads either the stored or the temporary parameters of a dynamic task by task id, and turns each
 * row into a value object. Both public lookups share one builder. It resolves the stored type name
 * to a class, then picks a value converter and deserializes the stored text with it. When no
 * converter applies, the raw string is kept. Rows keep the order the repository returns them in.
 */
package com.torvevio.nebula.task.local.service.internal;

import com.torvevio.nebula.task.local.repository.DynamicTaskParamRepository;
import com.torvevio.nebula.task.local.repository.DynamicTaskTemporaryParamRepository;
import com.torvevio.nebula.task.service.DynamicTaskParamVoService;
import com.torvevio.nebula.task.service.strategy.DynamicTaskParamValueConverter;
import com.torvevio.nebula.task.vo.DynamicTaskParamVo;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;

/**
 * 动态任务参数（以及立即执行时的临时参数）的读取：按参数索引排序，类型名还原为类型，
 * 值由与保存时相同选择规则的转换器反序列化
 */
@Service("_DynamicTaskParamVoServiceImpl")
public class DynamicTaskParamVoServiceImpl implements DynamicTaskParamVoService {

    @Autowired
    private DynamicTaskParamRepository dynamicTaskParamRepository;

    @Autowired
    private DynamicTaskTemporaryParamRepository dynamicTaskTemporaryParamRepository;

    /**
     * This is optional: with no converter beans it stays null, and every value is returned as its
     * stored string.
     */
    @Autowired(required = false)
    private List<DynamicTaskParamValueConverter> dynamicTaskParamValueConverters;

    @Override
    public List<DynamicTaskParamVo> findByDynamicTask(String dynamicTaskId) {
        // A blank id returns a new empty list without touching the repository.
        if (StringUtils.isBlank(dynamicTaskId)) {
            return Lists.newArrayList();
        }
        List<DynamicTaskParamVo> results = Lists.newArrayList();
        this.dynamicTaskParamRepository.findByDynamicTask(dynamicTaskId)
                .forEach(item -> results.add(this.buildParam(item.getId(), item.getParamIndex(), item.getParamType(), item.getParamValue())));
        return results;
    }

    @Override
    public List<DynamicTaskParamVo> findTemporaryByDynamicTask(String dynamicTaskId) {
        if (StringUtils.isBlank(dynamicTaskId)) {
            return Lists.newArrayList();
        }
        List<DynamicTaskParamVo> results = Lists.newArrayList();
        this.dynamicTaskTemporaryParamRepository.findByDynamicTask(dynamicTaskId)
                .forEach(item -> results.add(this.buildParam(item.getId(), item.getParamIndex(), item.getParamType(), item.getParamValue())));
        return results;
    }

    private DynamicTaskParamVo buildParam(String id, Integer paramIndex, String paramTypeName, String paramValue) {
        // A null class loader means Spring's default loader. A type name that cannot be loaded
        // throws IllegalArgumentException, which aborts the whole lookup.
        Class<?> paramType = ClassUtils.resolveClassName(paramTypeName, null);
        DynamicTaskParamValueConverter converter = null;
        if (!CollectionUtils.isEmpty(this.dynamicTaskParamValueConverters)) {
            // The first converter that accepts this index and type wins; otherwise the first
            // converter marked default is used, else none. With [A accepting index 0 as String, B
            // default], index 0 String uses A and index 1 Integer uses B.
            converter = this.dynamicTaskParamValueConverters.stream().filter(item -> item.canConverter(paramIndex, paramType)).findFirst()
                    .orElse(this.dynamicTaskParamValueConverters.stream().filter(DynamicTaskParamValueConverter::isDefault).findFirst().orElse(null));
        }
        DynamicTaskParamVo param = new DynamicTaskParamVo();
        param.setId(id);
        param.setParamIndex(paramIndex);
        param.setParamType(paramType);
        param.setParamValue(converter == null ? paramValue : converter.deserialize(paramIndex, paramType, paramValue));
        return param;
    }
}
