package com.torvevio.platform.tcc.common.service;

import com.torvevio.platform.tcc.common.joinpoint.notify.Notify;

/**
 * 通知客户端使用的服务
 */
public interface NotifyService {

	/**
	 * 根据当前的上下文信息和通知的内容信息，通知所有相关的客户端
	 *
	 * @param notify 通知的具体内容
	 */
	public void notify(Notify notify, boolean needProviderTransaction);

	/**
	 * 根据当前的上下文信息和通知的内容信息，通知所有相关的客户端
	 *
	 * @param notify 需要批量通知的通知信息对象
	 */
	public void notify(Notify[] notify, boolean needProviderTransaction);
}
