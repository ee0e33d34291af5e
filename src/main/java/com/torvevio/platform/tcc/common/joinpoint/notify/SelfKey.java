package com.torvevio.platform.tcc.common.joinpoint.notify;

import com.torvevio.platform.tcc.common.dto.NetworkResponse;

/**
 * 抽象消息通知
 */
public interface SelfKey {

	/**
	 * 提供异步回调的情况下，异步回调的唯一通知ID等同于重复消费过滤的ID，此时会提供此方法，否者本方法会返回null
	 * 
	 * @return 获取跨服务调用的响应地址
	 */
	public String getKey();

	/**
	 * 往当前服务通知(Notify)中匹配其响应信息，当响应信息匹配一致的情况下，就会结束匹配，并且返回true,否则会返回false
	 * 
	 * @param key
	 *            需要匹配的Key
	 * @param mapping
	 *            需要表匹配的请求响应信息
	 * @return true: 表示匹配成功!
	 */
	public boolean mapping(CharSequence key, NetworkResponse mapping);

}
