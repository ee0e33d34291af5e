package com.torvevio.platform.mars.policy.process.cache;

import com.torvevio.platform.mars.entity.RuleNodeEntity;

/**
 * @param <S> 实体类型
 * @param <T> 映射后的对象
 */
public interface Mappable<S extends RuleNodeEntity, T extends RuntimeNode> {

    /**
     * 给定参数类型对象转换为规则接口需要的对象<br>
     *
     * @return 映射后的对象
     * @see RuntimeNode#doMappingTransform(Class, RuleNodeEntity)
     */
    T mappingTransform(S source);
}
