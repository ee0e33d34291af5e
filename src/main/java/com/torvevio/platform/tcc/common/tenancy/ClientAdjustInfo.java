/*
 * A lease-aware client record: each expiry change is made while holding the shared tenancy lock,
 * and the record is then repositioned in the shared queue.
 */
package com.torvevio.platform.tcc.common.tenancy;

import com.torvevio.platform.tcc.common.pojo.ClientActivityHealth;

public class ClientAdjustInfo extends ClientActivityHealth implements Adjustable {

	public ClientAdjustInfo() {
		
	}

	@Override
	public void setServerExpiredTime(long serverExpiredTime) {
		TenancyContextHolder holder = TenancyContextHolder.getTenancyContextHolder();
		holder.lock();
		try {
			super.setServerExpiredTime(serverExpiredTime);
			// adjust takes the same lock again, which works because a ReentrantLock may be
			// re-entered by the thread that holds it.
			adjust();
		} finally {
			holder.unlock();
		}
	}

	@Override
	public void adjust() {
		TenancyContextHolder holder = TenancyContextHolder.getTenancyContextHolder();
		holder.lock();
		try {
			holder.refresh(this);
		} finally {
			holder.unlock();
		}
	}
}
