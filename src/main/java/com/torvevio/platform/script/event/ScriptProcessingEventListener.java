package com.torvevio.platform.script.event;

import java.util.Map;

/***
 * <p>
 * 脚本执行过程的事件监听
 * <p>
 */
public interface ScriptProcessingEventListener {

	/**
	 * 
	 * <p>
	 * 脚本执行之前
	 * <p>
	 */
	public void onBeforeScriptRunning(Map<String, Object> params);
}
