/*
 * Starts or extends a client's lease and places it in the shared tenancy queue. Only
 * ClientAdjustInfo records are accepted; any other type, including null in the two-argument
 * method, fails with IllegalArgumentException.
 */
package com.torvevio.platform.tcc.common.tenancy;

import com.torvevio.platform.tcc.common.pojo.Tenancorable;

import org.apache.commons.lang3.Validate;

/**
 * 租期协议简单实现
 */
public class SimpleTenancyProducer implements TenancyProducer {

	public SimpleTenancyProducer() {
	}

	@Override
	public void appendClientTenancy(Tenancorable tenancorable, int nextExpireTime) {
		Validate.isTrue(nextExpireTime > 0, "设定的后续租约到期时间（单位秒）必须大于0");
		Validate.isTrue(tenancorable instanceof ClientAdjustInfo,
				"SimpleTenancyProducer目前只支持ClientAdjustInfo类型的租约");

		ClientAdjustInfo clientInfo = (ClientAdjustInfo) tenancorable;

		long serverExpiredTime = clientInfo.getServerExpiredTime();
		// Seconds are added to the existing expiry, not to now: an expiry of 100000 ms plus 20 s
		// gives 120000 ms. If the result is not after the current time, appendTenancyQueue rejects
		// it.
		long newServerExpiredTime = serverExpiredTime + nextExpireTime * 1000;

		// Through the ClientAdjustInfo override, this setter also repositions the record in the
		// queue while holding the lock, before the enqueue that follows.
		clientInfo.setServerExpiredTime(newServerExpiredTime);
		// Enqueue directly so that the extended expiry is kept.
		TenancyContextHolder.getTenancyContextHolder().appendTenancyQueue(clientInfo);
	}

	@Override
	public void appendClientTenancy(Tenancorable tenancorable) {
		Validate.notNull(tenancorable, "设定客户端租约信息时，客户端信息不能为null");
		Validate.isTrue(tenancorable instanceof ClientAdjustInfo,
				"SimpleTenancyProducer目前只支持ClientAdjustInfo类型的租约");

		ClientAdjustInfo clientInfo = (ClientAdjustInfo) tenancorable;
		long ctime = System.currentTimeMillis();
		// The lease is fixed at 30 s from now and ignores any previous expiry: now = 5000 gives
		// 35000.
		long newServerExpiredTime = ctime + (30 * 1000);

		clientInfo.setServerExpiredTime(newServerExpiredTime);

		TenancyContextHolder tenancyContextHolder = TenancyContextHolder.getTenancyContextHolder();
		tenancyContextHolder.appendTenancyQueue(clientInfo);
	}
}
