package com.torvevio.platform.mars.service.rule.end;

import com.torvevio.platform.mars.service.rule.Ruleable;

/**
 * 结束规则节点处理器
 *
 */
public interface EndRuleable extends Ruleable {

    /**
     * 描述
     *
     * @return 一个具有表现力的名称
     */
    String description();
}
