package com.torvevio.platform.tcc.common.tenancy;

import com.torvevio.platform.tcc.common.pojo.Tenancorable;

/**
 * 可调整结果的租期实现类
 */
public interface Adjustable extends Tenancorable {

	/**
	 * 调整租期队列使用
	 */
	public void adjust();
}
