package com.torvevio.platform.tcc.common.tenancy;

import com.torvevio.platform.tcc.common.pojo.Tenancorable;

/**
 * 租期协议的生产者，负责为租约设定到期时间并将其放入租约队列
 */
public interface TenancyProducer {

	/**
	 * 为指定的租约追加租期
	 * 
	 * @param tenancorable 租约
	 * @param nextExpireTime 追加的租期（单位秒）
	 */
	public void appendClientTenancy(Tenancorable tenancorable, int nextExpireTime);

	/**
	 * 以默认租期设定指定的租约
	 * 
	 * @param tenancorable 租约
	 */
	public void appendClientTenancy(Tenancorable tenancorable);
}
