package com.torvevio.platform.mars.service.rule.mutex;

import com.torvevio.platform.mars.service.rule.Ruleable;

/**
 * 互斥锁规则处理
 *
 */
public interface MutexLockRuleable extends Ruleable {
    
    /**
     * 描述
     *
     * @return 描述
     */
    String description();

}
