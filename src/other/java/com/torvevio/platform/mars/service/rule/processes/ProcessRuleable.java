package com.torvevio.platform.mars.service.rule.processes;

import com.torvevio.platform.mars.service.rule.Ruleable;

/**
 * 流程规则处理
 *
 */
public interface ProcessRuleable extends Ruleable {
}
