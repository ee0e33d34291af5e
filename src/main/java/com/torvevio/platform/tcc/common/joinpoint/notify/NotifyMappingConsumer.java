/*
 * Runs as an endless worker that takes notification nodes from a blocking priority queue and turns
 * each one into a response passed to the content holder's resolve. An expired notification gets a
 * built E500 failure response with a newly generated response ID. A notification still in time
 * passes on the response stored by its mapping call. The queue, holder and ID service must be set,
 * by the constructor or the setters, before run starts.
 */
package com.torvevio.platform.tcc.common.joinpoint.notify;

import com.torvevio.platform.tcc.common.dto.NetworkResponse;
import com.torvevio.platform.tcc.common.dto.ResponseCode;
import com.torvevio.platform.tcc.common.joinpoint.AbstractJoinPoinContentHolder;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;
import com.torvevio.platform.tcc.common.pojo.Tenancorable;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyMappingConsumer implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(NotifyMappingConsumer.class);

	private PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> queue;

	private AbstractJoinPoinContentHolder joinPoinContentHolder;

	private UuidGenerationService idGenerationService;

	public NotifyMappingConsumer() {
	}

	public NotifyMappingConsumer(PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> queue,
			AbstractJoinPoinContentHolder joinPoinContentHolder, UuidGenerationService idGenerationService) {
		this.queue = queue;
		this.joinPoinContentHolder = joinPoinContentHolder;
		this.idGenerationService = idGenerationService;
	}

	@Override
	public void run() {
		// The loop only stops through System.exit. A runtime failure is logged and the next node
		// is taken, while an interrupt ends the whole process with exit code -1.
		while (true) {
			try {
				PriorityNotifyBlockingMapQueue.Node<String, AbstractNotify, JoinPointerResponse> responseNode = this.queue
						.takeNode();
				AbstractNotify anotify = responseNode.getValue();
				// Expiry is checked only for values that are Tenancorable; any other value is
				// treated as still current.
				boolean expire = false;
				if (anotify instanceof Tenancorable) {
					expire = ((Tenancorable) anotify).expire();
				}
				if (anotify instanceof Notify) {
					this.handleNotify((Notify) anotify, expire);
				} else {
					// A value of any type other than Notify is rejected. The RuntimeException
					// handler below logs it and the loop goes on, so that node is dropped.
					throw new IllegalArgumentException("错误的消息通知类型被提取");
				}
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage(), e);
				// The interrupt flag is restored before the process exits.
				Thread.currentThread().interrupt();
				System.exit(-1);
			} catch (RuntimeException e) {
				LOGGER.warn(e.getMessage(), e);
			}
		}
	}

	private void handleNotify(Notify notify, boolean expire) {
		if (expire) {
			// Builds a failure response for a notification whose 30-second window has passed,
			// copying the request ID, request time and response URI from the notification.
			NetworkResponse networkResponse = new NetworkResponse();
			networkResponse.setErrorMsg("client response timeout");
			networkResponse.setRequestId(notify.getRequestId());
			networkResponse.setRequestTime(notify.getRequestTime());
			networkResponse.setResponseCode(ResponseCode.E500);
			networkResponse.setResponseData(null);

			// The response ID is generated for the notification's service group; the other
			// generator arguments are passed as null.
			String responseId = idGenerationService.generate(notify.getServiceGroup(), null, null, null);
			networkResponse.setResponseId(responseId);
			networkResponse.setResponseTime(LocalDateTime.now());
			networkResponse.setResponseUri(notify.getResponseUri());
			networkResponse.setSuccess(false);
			joinPoinContentHolder.resolve(networkResponse);
		} else {
			// This is null if no mapping call stored a response; it is passed to resolve as it is.
			NetworkResponse networkResponse = notify.getMapping();
			joinPoinContentHolder.resolve(networkResponse);
		}
	}

	public void setQueue(PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> queue) {
		this.queue = queue;
	}

	public void setJoinPoinContentHolder(AbstractJoinPoinContentHolder joinPoinContentHolder) {
		this.joinPoinContentHolder = joinPoinContentHolder;
	}

	public void setIdGenerationService(UuidGenerationService idGenerationService) {
		this.idGenerationService = idGenerationService;
	}

}
