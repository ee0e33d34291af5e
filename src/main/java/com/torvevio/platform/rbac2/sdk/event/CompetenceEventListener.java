/*
 * Callback contract that receives the competence whenever one is created or deleted.
 */
package com.torvevio.platform.rbac2.sdk.event;

import com.torvevio.platform.rbac2.sdk.vo.CompetenceVo;

public interface CompetenceEventListener {

	public void onCreated(CompetenceVo competence);
	
	public void onDeleted(CompetenceVo competence);
	
}
