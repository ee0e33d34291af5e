/*
 * Callback contract that is told when a button is created or deleted.
 */
package com.torvevio.platform.rbac2.sdk.event;

import com.torvevio.platform.rbac2.sdk.vo.ButtonVo;

public interface ButtonEventListener {

	public void onCreated(ButtonVo button);
	
	public void onDeleted(ButtonVo button);
	
}
